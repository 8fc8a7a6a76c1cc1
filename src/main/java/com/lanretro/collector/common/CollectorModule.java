package com.lanretro.collector.common;

import com.lanretro.lib.app.SimpleModule;
import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.msg.SimpleMessage;
import com.lanretro.lib.queue.Sink;
import com.lanretro.lib.queue.Source;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The base of the modules that turn a product's events into ICDx events: each event taken from the source is
 * translated, stamped with the product's UUID and put on the sink.
 */
public abstract class CollectorModule extends SimpleModule {
    /**
     * The field that holds the UUID of the product that the event comes from.
     */
    public static final String PRODUCT_UUID = "product_uid";

    private final Source<Message> source;
    private final Sink<Message> sink;

    protected CollectorModule(Settings settings, Source<Message> source, Sink<Message> sink) {
        super(settings);
        this.source = ensure(source);
        this.sink = ensure(sink);
    }

    protected abstract String ProductUUID();

    /**
     * @param in a copy of the event, which may be changed
     * @return the translated event
     */
    protected abstract Map<String, Object> translate(Map<String, Object> in);

    @Override
    public void init() throws Exception {
        super.init();
        consume(source, sink, message -> {
            Map<String, Object> event = translate(new LinkedHashMap<>(message.toMap()));
            event.put(PRODUCT_UUID, ProductUUID());
            sink.put(new SimpleMessage(event, message.meta()));
        });
    }
}
