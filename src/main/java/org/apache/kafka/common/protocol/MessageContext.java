/*
 * A singleton with a private constructor, so IDENTITY is the only instance.
 */
package org.apache.kafka.common.protocol;

/**
 * The context a message is read, written and sized in. The records only hand it on; IDENTITY is
 * the plain context, which changes nothing in how a message is encoded.
 */
public final class MessageContext {
    public static final MessageContext IDENTITY = new MessageContext();

    private MessageContext() {
    }
}
