/*
 * Carries one coverage session id, and @Keep stops code shrinking from removing it.
 */
package com.amazon.sidewalk.internal.api.coverage

import androidx.annotation.Keep

@Keep
class CoverageSessionObj(
    val sessionId: String
)
