/*
 * Supplies the empty-response error for Halo calls returning no body.
 */
package cloud

import errors2.ServerError

internal object EmptyHaloResponseSupplier: () -> ServerError {

	override fun invoke() = ServerError.EmptyResponseError

}
