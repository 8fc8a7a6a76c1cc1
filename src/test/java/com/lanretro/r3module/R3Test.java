/*
 * Runs R3Module and R3Queue inside an examples Host against a live broker, and checks through that
 * broker what they publish and reply. Each test opens its own connection and channel, names its
 * exchanges and queues with a random id, and starts a host with one module entry. It then
 * publishes to the module and reads the results with polled basicGet. The first test follows route
 * registration through start, broadcasts and shutdown; the second checks the status each request
 * body earns and which bodies reach the host's output.
 */
package com.lanretro.r3module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.lanretro.lib.parser.JsonParser;
import com.lanretro.lib.util.Json;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.GetResponse;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import examples.Host;

/**
 * Runs against the RabbitMQ broker on localhost (guest/guest), as .ci/run starts it.
 */
public class R3Test {
    @Rule
    public TemporaryFolder home = new TemporaryFolder();
    private final String id = UUID.randomUUID().toString();
    private Connection connection;
    private Channel channel;

    @Before
    public void connect() throws Exception {
        connection = new ConnectionFactory().newConnection();
        channel = connection.createChannel();
    }

    @After
    public void disconnect() throws Exception {
        // Closing the connection also closes the channel and drops the server-named queues, which
        // queueDeclare() with no arguments makes exclusive to this connection.
        connection.close();
    }

    private Host start(Map<String, Object> module) throws Exception {
        return new Host(Map.of("home", home.getRoot().toString(), "modules", List.of(module)));
    }

    /**
     * Polls up to 100 times, 50 ms apart, so a queue gets about five seconds before the test
     * fails; auto-acknowledge removes each message as it is fetched.
     */
    private GetResponse get(String queue) throws Exception {
        for (int i = 0; i < 100; i++) {
            GetResponse response = channel.basicGet(queue, true);
            if (response != null) {
                return response;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("nothing on " + queue);
    }

    private Map<String, Object> getJson(String queue) throws Exception {
        return com.lanretro.lib.msg.Message.cast(JsonParser.parse(get(queue).getBody()));
    }

    private void broadcast(String exchange, String command) throws Exception {
        channel.basicPublish(exchange, "", new AMQP.BasicProperties.Builder()
                .headers(Map.of("r3_command", command, "r3_instanceid", "other")).build(), new byte[0]);
    }

    @Test(timeout = 30000)
    public void registersRoutesOnStartAndForNewInstancesAndUnregistersOnShutdown() throws Exception {
        String broadcast = "broadcast-" + id;
        String routeMap = "routemap-" + id;
        channel.exchangeDeclare(routeMap, "fanout", true);
        String routes = channel.queueDeclare().getQueue();
        channel.queueBind(routes, routeMap, "");
        List<Object> routeList = List.of(Map.of("path", "/events"));
        Host host = start(Map.of("class", R3Module.class.getName(), "settings", Map.of("instance_id", "i1", "routes", routeList,
                "route_broadcast_exchange", Map.of("exchange", broadcast),
                "route_map_exchange", Map.of("exchange", routeMap))));
        // The expected instance id, e.g. "event.myhost.i1" for host name myhost and instance_id
        // i1.
        String instance = "event." + InetAddress.getLocalHost().getHostName() + ".i1";
        assertEquals(Map.of("command", "registerroutes", "instanceid", instance, "routes", routeList), getJson(routes));

        // The test never declares the broadcast exchange, so this publish relies on the module
        // having declared it, since AMQP closes the channel on a publish to a missing exchange.
        // This headerless message must produce no route message, or the next one read would lack
        // targetr3instanceid.
        channel.basicPublish(broadcast, "", null, new byte[0]);
        // A new-instance broadcast from "other" must be answered with the routes addressed back to
        // it through targetr3instanceid.
        broadcast(broadcast, "R3_OnNewR3Instance");
        assertEquals(Map.of("command", "registerroutes", "instanceid", instance, "targetr3instanceid", "other",
                "routes", routeList), getJson(routes));

        broadcast(broadcast, "unknown");
        Thread.sleep(500);
        assertNull(channel.basicGet(routes, true));
        host.shutdown();
        assertEquals(Map.of("command", "unregisterroutes", "instanceid", instance, "routes", routeList), getJson(routes));
        channel.exchangeDelete(broadcast);
        channel.exchangeDelete(routeMap);
    }

    @Test(timeout = 30000)
    public void queuesRequestsAndReplies() throws Exception {
        // The test doesn't declare this queue, and queueDeclarePassive below throws if it is
        // missing, so the test relies on R3Queue declaring it.
        String requests = "requests-" + id;
        String replies = channel.queueDeclare().getQueue();
        Host host = start(Map.of("class", R3Queue.class.getName(), "settings", Map.of("queue", requests)));
        for (String body : List.of("{\"a\":1}", "not json", "{\"alert\": 1} junk")) {
            channel.basicPublish("", requests, new AMQP.BasicProperties.Builder().replyTo(replies).correlationId(body)
                    .contentType("application/json").contentEncoding("identity").build(), body.getBytes(StandardCharsets.UTF_8));
            AMQP.BasicProperties reply = get(replies).getProps();
            assertEquals(body, reply.getCorrelationId());
            // toString lets the comparison hold whether the header arrives as the client's
            // LongString or as a number.
            assertEquals(body.equals("{\"a\":1}") ? "202" : "400", reply.getHeaders().get("x-rest-status").toString());
        }
        assertEquals(Map.of("a", 1), host.out.take().toMap());
        channel.basicPublish("", requests, null, "{\"no\":\"reply-to\"}".getBytes(StandardCharsets.UTF_8));
        Thread.sleep(500);
        host.shutdown();
        // Null after shutdown shows the request without reply-to was not passed to the host's
        // output.
        assertNull(host.out.take());
        // A count of zero shows every request, including the one without reply-to, was taken off
        // the queue.
        assertEquals(0, channel.queueDeclarePassive(requests).getMessageCount());
        channel.queueDelete(requests);
    }
}
