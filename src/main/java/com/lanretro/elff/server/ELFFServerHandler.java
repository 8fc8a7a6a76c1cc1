package com.lanretro.elff.server;

import com.lanretro.elff.parser.ELFFParseException;
import com.lanretro.elff.parser.EntryCallback;
import com.lanretro.elff.parser.ExtendedLogFileFormatParser;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.timeout.ReadTimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class handles parsed incoming ELFF data. It parses each line of incoming data and handles sending it to the
 * user-defined callback.
 */
class ELFFServerHandler extends SimpleChannelInboundHandler<String> {
    private static final Logger logger = LoggerFactory.getLogger(ELFFServerHandler.class);

    private final ExtendedLogFileFormatParser parser;

    ELFFServerHandler(final EntryCallback entryCallback) {
        this.parser = new ExtendedLogFileFormatParser(entryCallback);
    }

    @Override
    protected void channelRead0(final ChannelHandlerContext ctx, final String line) throws Exception {
        // The incoming data has been filtered from bytes into lines of text by a line decoder
        if (logger.isTraceEnabled()) {
            logger.trace("channelRead0 - Read line on context {}: \u00ab{}\u00bb", ctx, line);
        }
        this.parser.parse(line);
    }

    @Override
    public void channelReadComplete(final ChannelHandlerContext ctx) {
        if (logger.isTraceEnabled()) {
            logger.trace("channelReadComplete - Context {}", ctx);
        }
        ctx.flush();
    }

    @Override
    public void exceptionCaught(final ChannelHandlerContext ctx, final Throwable cause) {
        if (cause instanceof ReadTimeoutException) {
            // This exception is thrown when there is a read timeout; the data stream is terminated.
            if (logger.isDebugEnabled()) {
                logger.debug("exceptionCaught - Read timeout on context {}", ctx);
            }
        } else if (cause instanceof ELFFParseException) {
            // This exception is thrown when there is a problem with the data stream format, and cannot be recovered
            // from.
            if (logger.isInfoEnabled()) {
                logger.info("exceptionCaught - ELFF parser problem on context {}", ctx, cause);
            }
        } else {
            // Unexpected exception
            logger.warn("exceptionCaught - Context {}", ctx, cause);
        }
        ctx.close();
    }

}
