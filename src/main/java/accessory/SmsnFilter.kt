/*
 * Resolves the token by looking up auth material for smsnFilter and returning its deviceRef.
 */
package accessory

import app.auth.AuthMaterialRepository

class SmsnFilter(val smsnFilter: String, val authMaterialsSyncer: AuthMaterialRepository) : TokenProvider {
    override suspend fun fetchToken(): String = authMaterialsSyncer.findAuthMaterial(smsnFilter).deviceRef
}
