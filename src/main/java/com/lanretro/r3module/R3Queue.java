/*
 * Takes RabbitMQ deliveries that name a reply-to queue, decodes each body into a Message and puts
 * it on a sink for downstream processing. A decoded message gets a 202 reply, while a body that
 * cannot be decoded gets a 400 reply. The reply carries the status in a header built by
 * makeStatusHeader. Deliveries without reply-to are rejected. When the module terminates, the sink
 * is closed before the base module finishes.
 */
package com.lanretro.r3module;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Envelope;
import com.lanretro.lib.app.Module;
import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.queue.Sink;
import com.lanretro.lib.util.Maps;
import com.lanretro.lib.util.Pair;
import com.lanretro.rabbit.RabbitListenerModule;
import com.lanretro.rabbit.RabbitModule;

import java.io.IOException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A producer for a R3 Sink. A reply 202 is sent when an instance of {@link Message}
 * is queued on the sink, a reply 400 when the body can't be decoded.
 *
 */
public class R3Queue extends RabbitListenerModule implements Module.Producer {
    private static final Logger logger = LoggerFactory.getLogger(R3Queue.class);

    private final Sink<Message> sink;

    public R3Queue(Settings config, Sink<Message> sink) throws IOException {
        super(config);
        this.sink = ensure(sink);
    }

    @Override
    public final void handleDelivery(String consumerTag, Envelope env, AMQP.BasicProperties props, byte[] body) throws IOException {
        long mem = Runtime.getRuntime().freeMemory();
        if (logger.isTraceEnabled()) {
            logger.trace("{} handleDelivery: {}, data size: {}, avail memory: {} MB",
                    name, props, body.length, mem / 1024 / 1024);
        }

        // Example: a 50 MB body against 400 MB free triggers this, since 400 is less than 500; it
        // measures free space only in the heap already allocated.
        if (mem < body.length * 10) {
            logger.warn("{} handleDelivery: low avail memory: {} MB", name, mem / 1024 / 1024);
            System.gc();
        }
        // A null pair means the delivery had no reply-to queue.
        Pair<String, String> reply = validateHeaders(props);
        if (reply != null) {
            try {
                String encoding = props.getContentType();
                Message msg = decode(encoding, body, props.getHeaders());
                if (msg != null) {
                    // The put can be interrupted, which is handled by the catch below instead of
                    // replying.
                    sink.put(RabbitModule.contentEncoding(msg, props.getContentEncoding()));
                    replyTo(reply, 202);
                } else {
                    // body could not be decoded into a message
                    replyTo(reply, 400);
                }
                // Acked after both the 202 and the 400 reply, so an undecodable body is not
                // redelivered.
                ack(env);
            } catch (InterruptedException e) {
                // The delivery is passed back without an ack, and the interrupt flag is set again
                // so the calling thread can see it.
                pushBack(env);
                Thread.currentThread().interrupt();
            }
        } else {
            // no reply-to
            logger.warn("{} missing reply-to in {}", name, props);
            // reject
            reject(env);
        }
    }

    private static Pair<String, String> validateHeaders(AMQP.BasicProperties bp) {
        Pair<String, String> pair = null;
        String replyTo = bp.getReplyTo();

        if (replyTo != null) {
            // The correlation id may be null; the pair is kept as long as reply-to exists.
            pair = new Pair<>(replyTo, bp.getCorrelationId());
        }

        return pair;
    }

    private static Message decode(final String encoding, final byte[] body, Map<String, Object> header) throws IOException {
        return message(encoding, body, header);
    }

    @Override
    protected final Map<String, Object> makeStatusHeader(int status) {
        // The status goes out as a string, e.g. 202 becomes "202".
        return Maps.create(R3Constants.HEADER_RESPONSE_STATUS, String.valueOf(status));
    }

    @Override
    protected void terminated() {
        // Closing the sink here stops further puts before the base module terminates.
        this.sink.close();
        super.terminated();
    }
}
