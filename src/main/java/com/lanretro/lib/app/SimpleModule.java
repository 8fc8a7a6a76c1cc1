package com.lanretro.lib.app;

import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.msg.SimpleMessage;
import com.lanretro.lib.queue.Sink;
import com.lanretro.lib.queue.Source;
import com.lanretro.lib.util.Exceptions;

import java.util.Collections;
import java.util.Objects;
import java.util.function.IntConsumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The base of the modules: a name (the {@code name} setting, or the class's name), and the means to take messages
 * from a source, to stop the modules down the line, and to end the app.
 */
public abstract class SimpleModule implements Module {
    private static final Logger logger = LoggerFactory.getLogger(SimpleModule.class);

    /**
     * The message that stops the modules down the line: each passes it on to its sink and stops.
     */
    public static final Message SHUTDOWN = new SimpleMessage(Collections.singletonMap("shutdown", true));

    /**
     * How the app ends, with its exit code; the host (or a test) may set its own.
     */
    public static volatile IntConsumer exitAction = System::exit;

    private static final long WORKER_STOP_MILLIS = 5000;

    protected final String name;
    private Thread worker;

    protected SimpleModule(Settings settings) {
        this.name = settings.getString("name", getClass().getSimpleName());
    }

    @Override
    public void init() throws Exception {
        logger.info("{} init", name);
    }

    /**
     * Waits a while for the module's messages to be handled up to the shutdown message, then interrupts.
     */
    @Override
    public void shutdown() {
        logger.info("{} shutdown", name);
        if (worker != null) {
            try {
                worker.join(WORKER_STOP_MILLIS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            worker.interrupt();
        }
    }

    protected <T> T ensure(T value) {
        return Objects.requireNonNull(value, name + ": missing value");
    }

    /**
     * Logs the reason and ends the app with the code, on a thread of its own so that the caller goes on and the
     * host can still shut every module down.
     */
    protected void initiateExit(int code, String reason) {
        logger.error("{} ends the app with code {}: {}", name, code, reason);
        new Thread(() -> exitAction.accept(code), name + " exit").start();
    }

    /**
     * Ends the app with code 1, for the reason given as a format and its arguments.
     */
    protected void initiateAbnormalExit(String format, Object... args) {
        initiateExit(1, args.length == 0 ? format : String.format(format, args));
    }

    protected void sendShutdownMessage(Sink<Message> sink) {
        try {
            sink.put(SHUTDOWN);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Handles one message taken from a source.
     */
    protected interface Handler {
        void handle(Message message) throws InterruptedException;
    }

    /**
     * Starts a thread that takes each message from the source and hands it to the handler, until the shutdown
     * message, which goes on to the sink, or until the source is closed, which closes the sink. A message that the
     * handler can't handle is logged and dropped; an Error ends the app.
     *
     * @param source where the messages come from
     * @param sink where the shutdown message goes, or null
     * @param handler what is done with each message
     */
    protected void consume(Source<Message> source, Sink<Message> sink, Handler handler) {
        worker = new Thread(() -> {
            try {
                for (Message message = source.take(); message != SHUTDOWN; message = source.take()) {
                    if (message == null) {
                        if (sink != null) {
                            sink.close();
                        }
                        return;
                    }
                    try {
                        handler.handle(message);
                    } catch (RuntimeException e) {
                        logger.warn("{} dropped a message: {}", name, Exceptions.details(e));
                    }
                }
                if (sink != null) {
                    sink.put(SHUTDOWN);
                }
            } catch (InterruptedException e) {
                logger.info("{} interrupted", name);
            } catch (Error e) {
                initiateAbnormalExit("%s", Exceptions.details(e));
            }
        }, name);
        worker.start();
    }
}
