package com.lanretro.elff.server;

import com.lanretro.elff.parser.EntryCallback;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.LineBasedFrameDecoder;
import io.netty.handler.codec.string.StringDecoder;
import io.netty.handler.ssl.SslContext;

import java.nio.charset.StandardCharsets;
import java.util.Objects;

/**
 * Used to setup the ELFF server pipeline. It sets up the following:
 * <dl>
 *     <dt>{@link io.netty.handler.ssl.SslHandler}</dt>
 *     <dd>Set up if SSL is to be used.</dd>
 *
 *     <dt>{@link OptionalGzipDecoder}</dt>
 *     <dd>Determines whether or not to uncompress the data and handles it.</dd>
 *
 *     <dt>{@link LineBasedFrameDecoder}</dt>
 *     <dd>Decodes incoming data into lines of text.</dd>
 *
 *     <dt>{@link StringDecoder}</dt>
 *     <dd>Handles decoding incoming text data into strings.</dd>
 *
 *     <dt>{@link ELFFServerHandler}</dt>
 *     <dd>Handles each line of ELFF data - parses the input and sends it to the user supplied callback.</dd>
 * </dl>
 */
class ELFFServerInitializer extends ChannelInitializer<SocketChannel> {
    private static final StringDecoder DECODER = new StringDecoder(StandardCharsets.UTF_8);

    private final SslContext sslContext;
    private final int maxFrameLength;
    private final EntryCallback entryCallback;

    ELFFServerInitializer(final SslContext sslContext, final int maxFrameLength, final EntryCallback entryCallback) {
        this.sslContext = sslContext;
        this.maxFrameLength = maxFrameLength;
        this.entryCallback = Objects.requireNonNull(entryCallback, "entryCallback");
    }

    @Override
    protected void initChannel(final SocketChannel channel) throws Exception {
        // Get the pipeline for the connection.
        final ChannelPipeline pipeline = channel.pipeline();

        // If SSL is enabled, set it up.
        if (this.sslContext != null) {
            pipeline.addLast("SSL Handler", this.sslContext.newHandler(channel.alloc()));
        }

        // Add in the optional gzip decoder.
        pipeline.addLast("Optional Gzip Decoder", new OptionalGzipDecoder());

        pipeline.addLast("Line Decoder", new LineBasedFrameDecoder(this.maxFrameLength, true, true));

        pipeline.addLast("String Decoder", DECODER);

        // Setup the parser
        pipeline.addLast("Server Handler", new ELFFServerHandler(this.entryCallback));
    }
}
