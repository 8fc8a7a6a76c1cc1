/*
 * Keeps this R3 instance's routes registered with a route map by sending messages to a route map
 * exchange while listening on a broadcast exchange for R3 commands. Once the RabbitMQ consumer is
 * confirmed, it sends a registerroutes message with no target. When a broadcast says a new R3
 * instance has started, it sends the same routes again, aimed at that instance. On shutdown it
 * sends unregisterroutes before the base module closes down. The routes, the exchange settings and
 * the instance id are read once in the constructor and shared by every send.
 */
package com.lanretro.r3module;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Envelope;
import com.lanretro.lib.msg.MutableMessage;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.msg.SimpleSettings;
import com.lanretro.rabbit.RabbitExchange;
import com.lanretro.rabbit.RabbitListenerModule;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This module maintains registration of endpoints for one instance of R3
 * against a single route map.
 */
public class R3Module extends RabbitListenerModule {
    private static final Logger logger = LoggerFactory.getLogger(R3Module.class);

    private static final String Routes = "routes";
    private static final String RouteBroadcastExchange = "route_broadcast_exchange";
    private static final String RouteMapExchange = "route_map_exchange";
    
    /** routemap rabbitmq exchange to send (un)registerroutes messages */
    private final Settings routeMapExchange;
    
    /** routes to send along in the route map */
    private final Object routes;

    // configs and defaults
    private static final String InstanceId = "instance_id";
    /**
     * Generated once per class load, so every module in the same JVM without an instance_id
     * setting gets the same default.
     */
    private static final String INSTANCE_ID = UUID.randomUUID().toString();
    
    // unique id for this instance of R3
    private final String instanceId;

    public R3Module(Settings config) throws IOException {
        // The listener itself is set up from the route_broadcast_exchange sub-map, while the
        // route_map_exchange sub-map is kept only for outgoing sends.
        super(new SimpleSettings((Map<String, Object>) config.get(RouteBroadcastExchange)));

        String instanceId = config.getString(InstanceId, INSTANCE_ID);

        try {
            // With host web1 and id abc this gives event.web1.abc; if the hostname lookup fails,
            // the bare id is kept.
            instanceId = "event." + InetAddress.getLocalHost().getHostName() + "." + instanceId;
        } catch (UnknownHostException e) {
            logger.warn("Local hostname does not resolve to an IP address.");
        }

        this.instanceId = instanceId;
        this.routes = config.get(Routes);
        this.routeMapExchange = new SimpleSettings((Map<String, Object>) config.get(RouteMapExchange));

        if (logger.isInfoEnabled()) {
            logger.info("{} configured routes: {}", name, routes);
        }
    }

    @Override
    public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body) throws IOException {
        if (logger.isInfoEnabled()) {
            logger.info("{} received R3 broadcast message: {}", name, properties);
        }

        Map<String, Object> headers = properties.getHeaders();
        // Missing headers or a missing command header both give a null command, which becomes
        // "null" below and falls to the default branch.
        Object command = (headers == null) ? null : headers.get(R3Constants.HEADER_REQUEST_R3_COMMAND);

        switch (String.valueOf(command).toLowerCase()) {
        case R3Constants.COMMAND_ON_NEW_R3_INSTANCE:
            // a new instance of an r3 process completed startup. register
            // these routes specifically with that instance.
            Object target = headers.get(R3Constants.HEADER_REQUEST_R3_INSTANCE_ID);
            registerRoutes(String.valueOf(target));
            
            // With auto-ack the broker already treats the delivery as done, so an explicit ack is
            // sent only in manual mode.
            if (!autoAck) {
                channel.basicAck(envelope.getDeliveryTag(), false);
            }
            break;

        default:
            logger.warn("Unknown command: {}", command);

            if (!autoAck) {
                // Rejected without requeue, so the broker does not redeliver the unknown command.
                channel.basicReject(envelope.getDeliveryTag(), false);
            }
            break;
        }
    }

    private void registerRoutes() {
        // A null target puts a null targetr3instanceid in the message.
        registerRoutes(null);
    }
    
    /**
     * push the router map to the routemap exchange
     */
    private void registerRoutes(String target) {
        if (logger.isInfoEnabled()) {
            logger.info("{} register routes: {} with {}", name, routes, target);
        }

        try {
            RabbitExchange.send(channel,
                    routeMapExchange,
                    MutableMessage.create()
                            .put("command", "registerroutes")
                            .put("instanceid", instanceId)
                            .put("targetr3instanceid", target)
                            .put(Routes, routes));
        } catch (IOException e) {
            // A failed send is only logged; nothing retries it.
            logger.warn("{} unable to register routes: {}. Error: {}", name, routes, e.getMessage());
        }
    }

    /**
     * unregister this instance from the routemap exchange
     */
    private void unregisterRoutes() {
        if (logger.isInfoEnabled()) {
            logger.info("{} unregister routes: {}", name, routes);
        }

        // No send is tried when no channel exists.
        if (channel != null) {
            try {
                RabbitExchange.send(channel,
                        routeMapExchange,
                        MutableMessage.create()
                                .put("command", "unregisterroutes")
                                .put("instanceid", instanceId)
                                .put(Routes, routes));
            } catch (IOException e) {
                logger.warn("{} unable to unregister the routes: {}. Error: {}", name, routes, e);
            }
        }
    }

    @Override
    public void shutdown() {
        // Unregistering first, while the base module has not yet shut down, lets the message still
        // go out on the channel.
        unregisterRoutes();
        super.shutdown();
    }

    @Override
    public void handleConsumeOk(String consumerTag) {
        super.handleConsumeOk(consumerTag);
        // Routes are announced only after the consumer is active, so this module can already
        // receive new-instance broadcasts that follow.
        registerRoutes();
    }
}
