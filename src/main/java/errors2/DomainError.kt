/*
 * Base for coded errors: keeps a code and domain privately and passes the cause to Throwable.
 */
package errors2

abstract class DomainError(private val code: Int, private val domain: String, cause: Throwable? = null) : Throwable(cause)
