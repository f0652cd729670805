/*
 * Models four transport operation kinds, each a subclass with a fixed code from 0x0 to 0x3 and one
 * shared instance in its companion. The shared factory turns a received integer code back into the
 * matching instance.
 */
package app.transport

abstract class Operation(
    val code: Int
) {

    class OperationFactory {

        /**
         * Compares the code with each instance's code in turn, so 0x2 yields
         * NotifyOperation.instance; any other value throws RuntimeException.
         */
        fun forCode(code: Int): Operation {
            return when (code) {
                GetOperation.instance.code -> GetOperation.instance
                SetOperation.instance.code -> SetOperation.instance
                NotifyOperation.instance.code -> NotifyOperation.instance
                ResponseOperation.instance.code -> ResponseOperation.instance
                else -> throw RuntimeException("Invalid operation code: $code")
            }
        }
    }

    class GetOperation : Operation(0x0) {
        companion object {
            val instance = GetOperation()
        }
    }

    class SetOperation : Operation(0x1) {
        companion object {
            val instance = SetOperation()
        }
    }

    class NotifyOperation : Operation(0x2) {
        companion object {
            val instance = NotifyOperation()
        }
    }

    class ResponseOperation : Operation(0x3) {
        companion object {
            val instance = ResponseOperation()
        }
    }

    companion object {
        val factory = OperationFactory()
    }

}
