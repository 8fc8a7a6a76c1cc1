package com.lanretro.lib.app;

/**
 * A part of an app that the host creates, starts with {@link #init()} and stops with {@link #shutdown()}.
 */
public interface Module {
    void init() throws Exception;

    void shutdown();

    /**
     * Marks a module that brings messages into the app from outside, rather than taking them from a source.
     */
    interface Producer {
    }
}
