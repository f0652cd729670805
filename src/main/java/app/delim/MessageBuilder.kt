package app.delim

import com.amazon.sidewalk.internal.api.halo.Diplomat

/**
 * body accumulates across buildBodies calls and is never cleared; createDiplomat reads this list,
 * not the returned copies.
 */
class MessageBuilder(
    val messageId: Int,
    val src: String,
    val context: Diplomat.Context,
    var message: String = "Passthru",
    var datatype: String = "PassthruType",
    var body: MutableList<Diplomat.Body> = mutableListOf()
) {
    /**
     * Adds a Body for each lambda and returns a copy of all collected Bodies.
     */
    fun buildBodies(vararg lambdas: BodyBuilder.() -> Unit): List<Diplomat.Body> {
        lambdas.forEach { configureBodyBuilder ->
            // Create a separate builder for this Body.
            val builder = BodyBuilder().apply(configureBodyBuilder)
            // Throws if the lambda never called configureData.
            this.body.add(
                Diplomat.Body(
                    data = builder.data,
                    type = builder.type,
                    target = builder.target,
                    zid = builder.zid
                )
            )
        }
        return body.toList()
    }
}
