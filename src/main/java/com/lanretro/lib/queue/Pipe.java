package com.lanretro.lib.queue;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The queue that joins two modules: one module puts on it as a {@link Sink}, the next takes from it as a
 * {@link Source}.
 *
 * @param <T> the type of the items
 */
public final class Pipe<T> implements Sink<T>, Source<T> {
    private static final Object CLOSED = new Object();

    private final BlockingQueue<Object> queue = new LinkedBlockingQueue<>();

    @Override
    public void put(T item) throws InterruptedException {
        queue.put(item);
    }

    @Override
    public void close() {
        queue.add(CLOSED);
    }

    @Override
    @SuppressWarnings("unchecked")
    public T take() throws InterruptedException {
        Object item = queue.take();
        if (item == CLOSED) {
            // leave the mark for whoever takes next
            queue.add(CLOSED);
            return null;
        }
        return (T) item;
    }
}
