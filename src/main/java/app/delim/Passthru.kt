/*
 * Builds a Diplomat by running the lambda on a MessageBuilder that holds the id, source and
 * context, then copying its fields.
 */
package app.delim

import com.amazon.sidewalk.internal.api.halo.Diplomat

fun createDiplomat(
    messageId: Int,
    src: String,
    context: Diplomat.Context,
    lambda: MessageBuilder.() -> Unit
): Diplomat {
    return MessageBuilder(
        messageId = messageId,
        src = src,
        context = context
    ).apply(lambda).let {
        // messageId becomes seq. Unless the lambda changes them, msg is "Passthru" and datatype is
        // "PassthruType".
        Diplomat(
            msg = it.message,
            datatype = it.datatype,
            seq = it.messageId,
            src = it.src,
            body = it.body,
            context = it.context
        )
    }
}
