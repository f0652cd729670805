/*
 * Exposes the auth provider, HaloService and logger as public properties; the Context argument is
 * accepted but not kept.
 */
package app.halo

import android.content.Context
import com.amazon.sidewalk.SidewalkLogging
import com.amazon.sidewalk.authentication.SidewalkAuthProvider
import cloud.HaloService

class CoverageTestRepository(
    context: Context,
    val authProvider: SidewalkAuthProvider,
    val haloService: HaloService,
    val logger: SidewalkLogging
) {

}
