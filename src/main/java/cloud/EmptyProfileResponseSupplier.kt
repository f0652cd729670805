/*
 * Supplies the empty-response error for profile calls returning no body.
 */
package cloud

import errors2.ServerError

internal object EmptyProfileResponseSupplier: () -> ServerError {

	override fun invoke() = ServerError.EmptyResponseError

}
