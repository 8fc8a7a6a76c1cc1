package com.lanretro.elff.server;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPipeline;
import io.netty.handler.codec.ByteToMessageDecoder;
import io.netty.handler.codec.compression.MultiGzipDecoder;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class handles adding the gzip decoder to the pipeline, as well as removing it when not required.
 */
public class OptionalGzipDecoder extends ByteToMessageDecoder {
    private static final Logger logger = LoggerFactory.getLogger(OptionalGzipDecoder.class);

    @Override
    protected void decode(final ChannelHandlerContext ctx, final ByteBuf in, final List<Object> out) throws Exception {
        // Peek into the inbound data to determine if it is gzipped. If it is, replace this handler with a gzip
        // decoder, if not, remove this handler. This handler does not write anything to the output. The decoder that is
        // put into the pipeline will handle passing data on to the rest of the pipeline.
        final boolean isGzip;
        if (in.readableBytes() >= 2) {
            // Gzip streams start with the magic bytes 0x1f 0x8b
            final int magic1 = in.getUnsignedByte(in.readerIndex());
            // getUnsignedByte reads at an absolute index without moving readerIndex, so both magic
            // bytes stay buffered for whichever handler comes next.
            final int magic2 = in.getUnsignedByte(in.readerIndex() + 1);
            isGzip = magic1 == 0x1f && magic2 == 0x8b;
        } else {
            // Too few bytes to tell yet; wait for more
            return;
        }

        // Setup the decoder so the next time it is called, it handles decoding.
        final ChannelPipeline pipeline = ctx.pipeline();
        if (isGzip) {
            // Use a decoder that treats the data as an unlimited length stream and creates a new gzip decoder
            // whenever one is completed, so multi-part gzip streams are handled.
            if (logger.isDebugEnabled()) {
                logger.debug("Detected and enabling gzip decoder on context {}", ctx);
            }
            // Because nothing was consumed, the bytes accumulated here are handed to the
            // replacement decoder when this one leaves the pipeline, so the gzip header is not
            // lost.
            pipeline.replace(this, "Multi Gzip Decoder", new MultiGzipDecoder());
        } else {
            // Gzip not required; remove this decoder so subsequent reads don't look for it
            if (logger.isDebugEnabled()) {
                logger.debug("Gzip not detected on context {}", ctx);
            }
            // Any buffered bytes are passed on unchanged to the next handler when this decoder is
            // removed, so the first read is not dropped.
            pipeline.remove(this);
        }
    }
}
