package com.lanretro.rabbit;

import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.SimpleMessage;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Helpers for messages that come from RabbitMQ.
 */
public final class RabbitModule {
    /**
     * The meta key of the content encoding that the message came with.
     */
    public static final String CONTENT_ENCODING = "content_encoding";

    private RabbitModule() {
    }

    /**
     * @param message a message decoded from a delivery
     * @param encoding the delivery's content encoding, or null
     * @return the message with the content encoding in its meta, or the message itself when there is none
     */
    public static Message contentEncoding(Message message, String encoding) {
        if (encoding == null) {
            return message;
        }
        Map<String, Object> meta = new LinkedHashMap<>(message.meta());
        meta.put(CONTENT_ENCODING, encoding);
        return new SimpleMessage(message.toMap(), meta);
    }
}
