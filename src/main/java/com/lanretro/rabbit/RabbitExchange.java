package com.lanretro.rabbit;

import com.lanretro.lib.msg.MutableMessage;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.util.Json;
import com.lanretro.lib.util.Strings;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;

import java.io.IOException;

/**
 * Publishes to the exchange that settings name: {@code exchange} (declared durable, of {@code exchange_type},
 * fanout by default) with {@code routing_key} (empty by default).
 */
public final class RabbitExchange {
    private RabbitExchange() {
    }

    /**
     * Declares the exchange that the settings name.
     *
     * @return its name, or null when the settings name none
     */
    static String declare(Channel channel, Settings settings) throws IOException {
        String exchange = settings.getString("exchange", null);
        if (Strings.isEmpty(exchange)) {
            return null;
        }
        channel.exchangeDeclare(exchange, settings.getString("exchange_type", "fanout"), true);
        return exchange;
    }

    /**
     * Publishes the message as JSON.
     */
    public static void send(Channel channel, Settings settings, MutableMessage message) throws IOException {
        String exchange = declare(channel, settings);
        AMQP.BasicProperties properties = new AMQP.BasicProperties.Builder().contentType("application/json").build();
        channel.basicPublish(exchange == null ? "" : exchange, settings.getString("routing_key", ""), properties,
                Json.toBytes(message.toMap()));
    }
}
