/*
 * A function object that returns UnexpectedCommandCountError each time it is called.
 */
package app.telemetry

import errors2.ServerError

object UnexpectedCommandCountErrorProvider : () -> ServerError {

    /**
     * Always gives the same UnexpectedCommandCountError, whoever calls it.
     */
    override fun invoke(): ServerError = ServerError.UnexpectedCommandCountError
}
