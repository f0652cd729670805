/*
 * Closed set of four message kinds, each a singleton object.
 */
package com.amazon.sidewalk.message

public sealed class MessageType {
    public object Get : MessageType()
    public object Set : MessageType()
    public object Notify : MessageType()
    public object Response : MessageType()
}
