package com.lanretro.lib.stats;

import com.lanretro.lib.msg.Settings;

import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Counts the events that a forwarder sent and failed to send.
 */
public final class ForwarderStatistics {
    private final AtomicLong successful = new AtomicLong();
    private final AtomicLong unsuccessful = new AtomicLong();
    private final String prefix;

    /**
     * @param settings the forwarder's settings; the counters are named after its {@code name}, if any
     */
    public ForwarderStatistics(Settings settings) {
        this.prefix = settings.getString("name", "events") + '.';
    }

    public void successful() {
        successful(1);
    }

    public void successful(int count) {
        successful.addAndGet(count);
    }

    public void unsuccessful() {
        unsuccessful(1);
    }

    public void unsuccessful(int count) {
        unsuccessful.addAndGet(count);
    }

    /**
     * Adds the counters to the module's statistics.
     *
     * @param statistics the module's statistics
     */
    public void register(Map<String, Object> statistics) {
        statistics.put(prefix + "successful", successful);
        statistics.put(prefix + "unsuccessful", unsuccessful);
    }
}
