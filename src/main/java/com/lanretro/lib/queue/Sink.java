package com.lanretro.lib.queue;

/**
 * Where a module puts what it produces, for the next module to take.
 *
 * @param <T> the type of the items
 */
public interface Sink<T> {
    /**
     * Puts an item, waiting for room if need be.
     *
     * @param item the item
     * @throws InterruptedException if interrupted while waiting
     */
    void put(T item) throws InterruptedException;

    /**
     * Tells the reader that nothing more will come.
     */
    void close();
}
