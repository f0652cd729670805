package app.transport

abstract class Operation(
    val code: Int
) {

    class OperationFactory {

        /**
         * Maps a code from 0x0 to 0x3 to its shared instance; any other code throws.
         */
        fun forCode(code: Int): Operation {
            return when (code) {
                SelectOperation.instance.code -> SelectOperation.instance
                ReadOperation.instance.code -> ReadOperation.instance
                WriteOperation.instance.code -> WriteOperation.instance
                EraseOperation.instance.code -> EraseOperation.instance
                else -> throw RuntimeException("Invalid operation code: $code")
            }
        }
    }

    /**
     * Each subclass keeps one shared instance, which the factory always returns for its code.
     */
    class SelectOperation : Operation(0x0) {
        companion object {
            val instance = SelectOperation()
        }
    }

    class ReadOperation : Operation(0x1) {
        companion object {
            val instance = ReadOperation()
        }
    }

    class WriteOperation : Operation(0x2) {
        companion object {
            val instance = WriteOperation()
        }
    }

    class EraseOperation : Operation(0x3) {
        companion object {
            val instance = EraseOperation()
        }
    }

    companion object {
        val factory = OperationFactory()
    }

}
