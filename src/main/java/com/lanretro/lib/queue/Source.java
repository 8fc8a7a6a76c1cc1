package com.lanretro.lib.queue;

/**
 * Where a module takes what the module before it produced.
 *
 * @param <T> the type of the items
 */
public interface Source<T> {
    /**
     * Takes the next item, waiting for one.
     *
     * @return the item, or null once the sink side was closed and every item was taken
     * @throws InterruptedException if interrupted while waiting
     */
    T take() throws InterruptedException;
}
