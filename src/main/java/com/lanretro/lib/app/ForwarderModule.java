package com.lanretro.lib.app;

import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.MessageBatch;
import com.lanretro.lib.msg.MessageList;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.queue.Source;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The base of modules that send the app's messages out: it takes each message from the source and calls the form
 * of {@code forward} that fits it. A forward that throws an Error ends the app.
 */
public abstract class ForwarderModule extends SimpleModule {
    private static final Logger logger = LoggerFactory.getLogger(ForwarderModule.class);

    private final Source<Message> source;
    private final Map<String, Object> statistics = new ConcurrentHashMap<>();

    protected ForwarderModule(Settings settings, Source<Message> source) {
        super(settings);
        this.source = ensure(source);
    }

    @Override
    public void init() throws Exception {
        super.init();
        consume(source, null, this::dispatch);
    }

    private void dispatch(Message message) throws InterruptedException {
        if (message instanceof MessageBatch) {
            forward((MessageBatch) message);
        } else if (message instanceof MessageList) {
            forward((MessageList) message);
        } else {
            forward(message.toMap(), message.meta());
        }
    }

    protected abstract void forward(MessageBatch batch) throws InterruptedException;

    protected abstract void forward(MessageList list) throws InterruptedException;

    protected abstract void forward(Map<String, Object> data, Map<String, Object> meta) throws InterruptedException;

    /**
     * @return the module's counters by name, logged at shutdown
     */
    public Map<String, Object> statistics() {
        return statistics;
    }

    @Override
    public void shutdown() {
        super.shutdown();
        logger.info("{} statistics: {}", name, statistics);
    }
}
