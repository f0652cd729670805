/*
 * Pairs a message type with an optional numeric id and renders both as readable text.
 */
package com.amazon.sidewalk.message

public class MessageDescriptor(
    public val type: MessageType,
    public val id: Int? = null,
) {
    override fun toString(): String {
        // The when has no else branch because it covers every MessageType subtype, so adding a
        // subtype forces a new branch here.
        val typeName = when (type) {
            MessageType.Get -> "Get"
            MessageType.Set -> "Set"
            MessageType.Notify -> "Notify"
            MessageType.Response -> "Response"
        }

        // A missing id prints as null, for example Type=Get, id=null.
        return "Type=$typeName, id=$id"
    }
}
