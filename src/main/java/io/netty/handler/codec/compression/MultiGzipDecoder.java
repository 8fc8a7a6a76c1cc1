package io.netty.handler.codec.compression;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A gzip decoder that can handle multipart streams.
 * <p>
 * The main work is in the {@link #decode(ChannelHandlerContext, ByteBuf, List)} method. It treats the compressed
 * data in the input buffer as an unlimited length stream: if the underlying decoder signals the stream has ended,
 * this method drops the decoder and creates another one.
 */
public class MultiGzipDecoder extends ByteToMessageDecoder {
    private static final Logger logger = LoggerFactory.getLogger(MultiGzipDecoder.class);

    private JdkZlibDecoder decoder = null;


    @Override
    protected void decode(final ChannelHandlerContext ctx, final ByteBuf in, final List<Object> out) throws Exception {
        if (decoder == null) {
            // Create a decoder if one has not already been created
            if (logger.isDebugEnabled()) {
                logger.debug("Creating new gzip decoder on context {}", ctx);
            }
            decoder = new JdkZlibDecoder(ZlibWrapper.GZIP);
        } else if (decoder.isClosed()) {
            // If the decoder is closed, remove it and create a new one.
            if (logger.isDebugEnabled()) {
                logger.debug("Gzip decoder is closed; creating new gzip decoder on context {}", ctx);
            }
            decoder = new JdkZlibDecoder(ZlibWrapper.GZIP);
        }

        decoder.decode(ctx, in, out);
    }

    @Override
    protected void handlerRemoved0(final ChannelHandlerContext ctx) throws Exception {
        super.handlerRemoved0(ctx);
        if (this.decoder != null) {
            this.decoder.handlerRemoved0(ctx);
        }
    }

}
