package com.lanretro.rabbit;

import com.lanretro.lib.app.SimpleModule;
import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.msg.SimpleMessage;
import com.lanretro.lib.parser.JsonParser;
import com.lanretro.lib.util.Maps;
import com.lanretro.lib.util.Pair;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.Consumer;
import com.rabbitmq.client.Envelope;
import com.rabbitmq.client.LongString;
import com.rabbitmq.client.ShutdownSignalException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The base of modules that consume from RabbitMQ. At init it connects ({@code host}, {@code port},
 * {@code username}, {@code password}, {@code virtual_host}), declares the exchange (see {@link RabbitExchange}) and
 * the queue ({@code queue}, durable; a server-named exclusive one when it is not set), binds them with
 * {@code binding}, and consumes, acknowledging by hand unless {@code auto_ack} is true.
 */
public abstract class RabbitListenerModule extends SimpleModule implements Consumer {
    private static final Logger logger = LoggerFactory.getLogger(RabbitListenerModule.class);

    private final Settings settings;
    protected final boolean autoAck;
    protected volatile Channel channel;
    private Connection connection;

    protected RabbitListenerModule(Settings settings) {
        super(settings);
        this.settings = settings;
        this.autoAck = settings.get("auto_ack", false);
    }

    @Override
    public void init() throws Exception {
        super.init();
        ConnectionFactory factory = new ConnectionFactory();
        factory.setHost(settings.getString("host", factory.getHost()));
        factory.setPort(settings.get("port", factory.getPort()));
        factory.setUsername(settings.getString("username", factory.getUsername()));
        factory.setPassword(settings.getString("password", factory.getPassword()));
        factory.setVirtualHost(settings.getString("virtual_host", factory.getVirtualHost()));
        connection = factory.newConnection(name);
        channel = connection.createChannel();
        String exchange = RabbitExchange.declare(channel, settings);
        String queue = settings.getString("queue", "");
        queue = queue.isEmpty() ? channel.queueDeclare().getQueue()
                : channel.queueDeclare(queue, true, false, false, null).getQueue();
        if (exchange != null) {
            channel.queueBind(queue, exchange, settings.getString("binding", ""));
        }
        logger.info("{} consuming from queue {}", name, queue);
        channel.basicConsume(queue, autoAck, this);
    }

    @Override
    public void shutdown() {
        if (connection != null && connection.isOpen()) {
            try {
                connection.close();
            } catch (IOException e) {
                logger.warn("{} failed to close its connection", name, e);
            }
        }
        super.shutdown();
    }

    /**
     * Called once the broker no longer delivers to this module.
     */
    protected void terminated() {
        logger.info("{} no longer consuming", name);
    }

    @Override
    public void handleConsumeOk(String consumerTag) {
        logger.info("{} consumer {} registered", name, consumerTag);
    }

    @Override
    public void handleCancelOk(String consumerTag) {
        terminated();
    }

    @Override
    public void handleCancel(String consumerTag) {
        terminated();
    }

    @Override
    public void handleShutdownSignal(String consumerTag, ShutdownSignalException sig) {
        logger.info("{} channel shut down: {}", name, sig.getMessage());
        terminated();
    }

    @Override
    public void handleRecoverOk(String consumerTag) {
        logger.info("{} consumer {} recovered", name, consumerTag);
    }

    protected void ack(Envelope envelope) throws IOException {
        if (!autoAck) {
            channel.basicAck(envelope.getDeliveryTag(), false);
        }
    }

    protected void reject(Envelope envelope) throws IOException {
        if (!autoAck) {
            channel.basicReject(envelope.getDeliveryTag(), false);
        }
    }

    /**
     * Gives the delivery back to the queue, to be delivered again.
     */
    protected void pushBack(Envelope envelope) throws IOException {
        if (!autoAck) {
            channel.basicReject(envelope.getDeliveryTag(), true);
        }
    }

    /**
     * Replies to a request with an empty body and the status in the headers.
     *
     * @param reply the reply-to queue and the correlation id
     * @param status the status
     */
    protected void replyTo(Pair<String, String> reply, int status) throws IOException {
        AMQP.BasicProperties properties = new AMQP.BasicProperties.Builder()
                .correlationId(reply.second)
                .headers(makeStatusHeader(status))
                .build();
        channel.basicPublish("", reply.first, properties, new byte[0]);
    }

    protected Map<String, Object> makeStatusHeader(int status) {
        return Maps.create("status", status);
    }

    /**
     * Decodes a delivery's body: a JSON object becomes a message whose meta holds the headers.
     *
     * @return the message, or null when the body is not a JSON object or the content type is not JSON
     */
    protected static Message message(String contentType, byte[] body, Map<String, Object> headers) {
        if (contentType != null && !contentType.contains("json")) {
            return null;
        }
        Object data;
        try {
            data = JsonParser.parse(body);
        } catch (IOException e) {
            return null;
        }
        if (!(data instanceof Map)) {
            return null;
        }
        Map<String, Object> meta = new HashMap<>();
        if (headers != null) {
            headers.forEach((key, value) -> meta.put(key, value instanceof LongString ? value.toString() : value));
        }
        return new SimpleMessage(Message.cast(data), meta);
    }
}
