/*
 * Passes each message from the source to the sink unchanged, on the worker thread that consume
 * starts, and counts each one put; the count is logged at shutdown. The shutdown message and a
 * closed source are dealt with by consume and never counted.
 */
package com.lanretro.lib.app;

import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.queue.Sink;
import com.lanretro.lib.queue.Source;

import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Passes the app's messages on, and keeps its status: how many messages went through.
 */
public class ApplicationStatusModule extends SimpleModule {
    private static final Logger logger = LoggerFactory.getLogger(ApplicationStatusModule.class);

    private final Source<Message> source;
    private final Sink<Message> sink;
    private final AtomicLong passed = new AtomicLong();

    public ApplicationStatusModule(Settings settings, Source<Message> source, Sink<Message> sink) {
        super(settings);
        this.source = ensure(source);
        this.sink = ensure(sink);
    }

    @Override
    public void init() throws Exception {
        super.init();
        consume(source, sink, message -> {
            sink.put(message);
            // Counted only after put returns, so a put cut short by an interrupt is not counted.
            passed.incrementAndGet();
        });
    }

    @Override
    public void shutdown() {
        super.shutdown();
        logger.info("{} passed {} message(s)", name, passed);
    }
}
