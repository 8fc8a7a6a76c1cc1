package com.lanretro.elff.server;

import com.lanretro.elff.parser.EntryCallback;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.logging.LogLevel;
import io.netty.handler.logging.LoggingHandler;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.net.ssl.SSLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A server to parse incoming events in ELFF format. Each event is parsed and sent to a user supplied callback. This
 * server can handle both uncompressed and gzip compressed incoming events, which are sniffed from the magic numbers in
 * the stream. It can also be configured for SSL.
 * <p>
 * This server is based on Netty.
 */
public class ELFFServer {
    private static final Logger logger = LoggerFactory.getLogger(ELFFServer.class);

    private final boolean useSSL;
    private final String keyCertChainFilename;
    private final String keyFilename;
    private final String keyPassword;
    private final int port;
    private final int maxFrameLength;
    private final EntryCallback entryCallback;

    /**
     * Netty is organized by using multiple {@link io.netty.channel.EventLoopGroup}s, which handle and may create
     * several {@link io.netty.channel.EventLoop}s. Thread management is handled by {@code EventLoopGroup}s. Here
     * we keep references to the {@code EventLoopGroup}s so that we can shut them down cleanly.
     */
    private final List<EventLoopGroup> eventLoopGroups = new ArrayList<>(2);

    private volatile boolean isShutdown = false;


    /**
     * Constructs a new server. For security reasons, SSL should always be used in a production setting.
     *
     * @param useSSL whether to use SSL to encrypt inbound event data
     * @param keyCertChainFilename the name of the SSL certificate chain file
     * @param keyFilename the name of the SSL key file
     * @param keyPassword the SSL key password
     * @param port the port to bind to
     * @param maxFrameLength the maximum length in bytes of a single input data record
     * @param entryCallback the user-supplied callback for records that have been successfully parsed
     */
    public ELFFServer(final boolean useSSL, final String keyCertChainFilename, final String keyFilename,
            final String keyPassword, final int port, final int maxFrameLength,
            final EntryCallback entryCallback) {
        this.useSSL = useSSL;
        this.keyCertChainFilename = keyCertChainFilename;
        this.keyFilename = keyFilename;
        this.keyPassword = keyPassword;
        this.port = port;
        this.maxFrameLength = maxFrameLength;
        this.entryCallback = Objects.requireNonNull(entryCallback, "entryCallback");

        if (useSSL) {
            // Validate SSL configuration
            if (keyCertChainFilename == null) {
                throw new IllegalArgumentException("keyCertChainFilename must supplied when using SSL");
            }
            if (keyFilename == null) {
                throw new IllegalArgumentException("keyFilename must supplied when using SSL");
            }
        }

        if (logger.isInfoEnabled()) {
            logger.info(toString());
        }
    }


    /**
     * Starts the server.
     *
     * @throws SSLException if a problem occurs with SSL setup
     * @throws InterruptedException if interrupted while waiting for the server to bind
     */
    public void start() throws SSLException, InterruptedException {
        final SslContext sslContext;
        if (this.useSSL) {
            // Create an SslContext for SSL. Throw an SSLException if any part goes bad.
            sslContext = SslContextBuilder.forServer(
                    new File(this.keyCertChainFilename), new File(this.keyFilename), this.keyPassword
            ).build();
            if (logger.isInfoEnabled()) {
                logger.info("Starting server with SSL on port {}", this.port);
            }
        } else {
            sslContext = null;
            if (logger.isInfoEnabled()) {
                logger.info("Starting server on port {}", this.port);
            }
        }

        // A boss event loop group and a worker event loop group.
        final NioEventLoopGroup bossGroup = new NioEventLoopGroup(1);
        final NioEventLoopGroup workerGroup = new NioEventLoopGroup();

        // Save the event loop groups (threads) so they can be shut down cleanly
        synchronized (eventLoopGroups) {
            eventLoopGroups.add(bossGroup);
            eventLoopGroups.add(workerGroup);
        }

        // Configure and start the server.
        final ServerBootstrap serverBootstrap = new ServerBootstrap();
        // Setup the server parameters
        serverBootstrap
            .group(bossGroup, workerGroup)
            .channel(NioServerSocketChannel.class)
            .handler(new LoggingHandler(LogLevel.INFO))
            .childHandler(new ELFFServerInitializer(sslContext, this.maxFrameLength, this.entryCallback));

        // Bind and start to accept incoming connections
        serverBootstrap.bind(this.port).sync();
        logger.debug("Server started");
    }


    /**
     * Shuts the server down.
     *
     * @throws ExecutionException if an event loop group fails to shut down
     * @throws InterruptedException if the current thread was interrupted while waiting
     */
    public void shutdown() throws ExecutionException, InterruptedException {
        if (isShutdown) {
            logger.debug("Server already shut down");
            return;
        }
        isShutdown = true;
        logger.info("Starting server shutdown");

        final List<Future<?>> futures = new ArrayList<>(2);
        synchronized (eventLoopGroups) {
            // Initiate a graceful shutdown of the EventLoopGroup
            for (final EventLoopGroup eventLoopGroup : eventLoopGroups) {
                futures.add(eventLoopGroup.shutdownGracefully());
            }
            // No need to keep references
            eventLoopGroups.clear();
        }

        // Wait for the event loop groups to finish shutting down
        logger.info("Waiting for event loop groups to shut down gracefully");
        for (final Future<?> future : futures) {
            future.get();
        }
        logger.info("Server shutdown complete");
    }


    private static String doubleQuote(final String s) {
        if (s == null) {
            return "null";
        }
        return '"' + s + '"';
    }


    @Override
    public String toString()
    {
        return "ELFFServer{"
                + "useSSL=" + this.useSSL
                + ", keyCertChainFilename=" + doubleQuote(this.keyCertChainFilename)
                + ", keyFilename=" + doubleQuote(this.keyFilename)
                + ", keyPassword " + (this.keyPassword == null ? "not set" : "set (not shown)")
                + ", port=" + this.port
                + ", maxFrameLength=" + this.maxFrameLength
                + '}';
    }
}
