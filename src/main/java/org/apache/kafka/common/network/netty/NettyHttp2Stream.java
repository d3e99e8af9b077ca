/*
 * Wraps a Netty HTTP/2 child stream channel as a NettyRawBytesStream: outgoing bytes become DATA
 * frames, headers become a HEADERS frame, and with manual flow control receiveMore hands window
 * credit back once data has been consumed. The nested handler dispatches inbound frames. The first
 * HEADERS frame builds a StreamHandler through handlerCreator, and DATA frames are passed to that
 * handler. Failures either go through the pipeline's exceptionCaught or close the stream channel.
 * Work that touches the channel is submitted with runOnEventLoop, and results come back as Netty
 * futures and promises.
 */
package org.apache.kafka.common.network.netty;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.WriteBufferWaterMark;
import io.netty.handler.codec.http2.DefaultHttp2DataFrame;
import io.netty.handler.codec.http2.DefaultHttp2HeadersFrame;
import io.netty.handler.codec.http2.DefaultHttp2WindowUpdateFrame;
import io.netty.handler.codec.http2.Http2Connection;
import io.netty.handler.codec.http2.Http2DataFrame;
import io.netty.handler.codec.http2.Http2Headers;
import io.netty.handler.codec.http2.Http2HeadersFrame;
import io.netty.handler.codec.http2.Http2LocalFlowController;
import io.netty.handler.codec.http2.Http2Stream;
import io.netty.handler.codec.http2.Http2StreamChannel;
import io.netty.handler.codec.http2.Http2StreamChannelOption;
import io.netty.handler.codec.http2.Http2StreamFrame;
import io.netty.handler.codec.http2.Http2WindowUpdateFrame;
import io.netty.util.concurrent.Future;
import io.netty.util.concurrent.Promise;

import java.util.Optional;
import java.util.function.BiFunction;

import javax.net.ssl.SSLSession;

import org.apache.kafka.common.utils.LogContext;
import org.apache.kafka.common.utils.Time;
import org.slf4j.Logger;

public final class NettyHttp2Stream extends NettyRawBytesStream {

    private final Logger log;
    private final Http2StreamChannel streamChannel;
    private final boolean flowControlEnabled;
    private final Http2Connection http2Connection;
    /**
     * Resolved lazily by http2Stream and kept once found.
     */
    private Http2Stream currentStream;
    /**
     * The channel's string form, taken at construction and refreshed after a successful headers
     * write; streamId and toString return it without touching the channel.
     */
    private String cachedStreamId;
    /**
     * Pushes failed write futures into the pipeline's exceptionCaught, so asynchronous write
     * errors reach the handlers instead of being lost.
     */
    private final ChannelFutureListener fireExceptionOnFailure = new ChannelFutureListener() {
        @Override
        public void operationComplete(ChannelFuture future) {
            if (!future.isSuccess()) {
                streamChannel.pipeline().fireExceptionCaught(future.cause());
            }
        }
    };

    public NettyHttp2Stream(
        Http2StreamChannel streamChannel,
        LogContext logContext,
        boolean flowControlEnabled,
        int fileTransferChunkSize,
        int byteBufferTransferChunkSize,
        int maxDataTransferPerSendSize) {
        this(streamChannel,
            logContext,
            Time.SYSTEM,
            flowControlEnabled,
            fileTransferChunkSize,
            byteBufferTransferChunkSize,
            maxDataTransferPerSendSize);
    }

    public NettyHttp2Stream(
        Http2StreamChannel streamChannel,
        LogContext logContext,
        Time time,
        boolean flowControlEnabled,
        int fileTransferChunkSize,
        int byteBufferTransferChunkSize,
        int maxDataTransferPerSendSize) {
        super(
            streamChannel,
            fileTransferChunkSize,
            byteBufferTransferChunkSize,
            logContext,
            time,
            false);
        this.streamChannel = streamChannel;
        this.http2Connection = NettyHttp2ConnectionInitializer.getHttp2Connection(streamChannel);
        this.log = logContext.logger(NettyHttp2Stream.class);
        this.cachedStreamId = streamChannel.toString();
        if (flowControlEnabled) {
            // setOption returns false when the channel does not accept the option; construction
            // then fails rather than quietly staying on automatic window updates.
            this.flowControlEnabled =
                streamChannel
                    .config()
                    .setOption(Http2StreamChannelOption.AUTO_STREAM_FLOW_CONTROL, false);
            if (!this.flowControlEnabled) {
                throw new IllegalArgumentException(
                    "Manual stream flow control is not supported on "
                        + streamChannel.getClass().getName());
            }
        } else {
            this.flowControlEnabled = false;
        }

        // A size of 0 leaves the channel's write buffer water marks unchanged.
        if (maxDataTransferPerSendSize != 0) {
            // The low mark is half the high one, using integer division: 1048576 gives
            // 524288/1048576, and 3 gives 1/3. Writability flips at these pending-byte levels.
            streamChannel
                .config()
                .setWriteBufferWaterMark(
                    new WriteBufferWaterMark(
                        maxDataTransferPerSendSize / 2, maxDataTransferPerSendSize));
        }
    }

    public NettyHttp2Stream(
        Http2StreamChannel streamChannel,
        LogContext logContext,
        boolean flowControlEnabled) {
        // Defaults: 8192-byte chunks for files and byte buffers, and 0 to keep the channel's water
        // marks.
        this(
            streamChannel, logContext, flowControlEnabled, 8192, 8192, 0);
    }

    public NettyHttp2Stream(Http2StreamChannel streamChannel, LogContext logContext) {
        this(streamChannel, logContext, true);
    }

    @Override
    public NettyStream.Priority priority() {
        return Priority.NORMAL;
    }

    @Override
    public NettyTransferableChannel nettyTransferableChannel() {
        return this;
    }

    public Future<NettyHttp2Stream> sendHeaders(Http2Headers http2Headers) {
        // The promise belongs to the channel's event loop and completes only after the HEADERS
        // frame write finishes.
        Promise<NettyHttp2Stream> streamPromise = streamChannel.eventLoop().newPromise();
        runOnEventLoop(
            () -> {
                ChannelFuture channelFuture =
                    streamChannel.writeAndFlush(new DefaultHttp2HeadersFrame(http2Headers));
                channelFuture.addListener(
                    AsyncExceptionHandler.safeWithCompletion(
                        streamPromise,
                        cFuture -> {
                            if (cFuture.isSuccess()) {
                                // The cache is refreshed before the promise completes, so
                                // listeners already see the updated identifier.
                                refreshStreamIdCache();
                                streamPromise.setSuccess(this);
                            } else {
                                streamPromise.setFailure(cFuture.cause());
                            }
                        }));
            },
            false);
        return streamPromise;
    }

    void refreshStreamIdCache() {
        cachedStreamId = streamChannel.toString();
    }

    @Override
    public String streamId() {
        return cachedStreamId;
    }

    @Override
    public String toString() {
        return cachedStreamId;
    }

    @Override
    public Future<Void> send(ByteBuf data, boolean flush) {
        log.debug("Writing {} bytes to stream {}", data.readableBytes(), streamChannel);
        // The frame takes data as its content and has no end-of-stream flag, so the stream stays
        // open for more frames.
        Http2DataFrame http2DataFrame = new DefaultHttp2DataFrame(data);
        return sendMessage(http2DataFrame, flush);
    }

    @Override
    public void receiveMore() {

        if (!flowControlEnabled) {
            log.debug(
                "This stream {} is not using HTTP/2 flow control, skipping", streamChannel);
            return;
        }
        runOnEventLoop(
            () -> {
                try {
                    Http2LocalFlowController inboundFlowController =
                        (Http2LocalFlowController)
                            http2Connection.local().flowController();
                    int unconsumedBytes = inboundFlowController.unconsumedBytes(http2Stream());

                    if (unconsumedBytes > 0) {
                        Http2WindowUpdateFrame windowUpdateFrame =
                            new DefaultHttp2WindowUpdateFrame(unconsumedBytes)
                                .stream(streamChannel.stream());
                        // A write failure is routed through fireExceptionOnFailure; the explicit
                        // flush sends the frame right away.
                        streamChannel.write(windowUpdateFrame).addListener(fireExceptionOnFailure);
                        streamChannel.flush();
                        log.debug(
                            "Refilled flow control window for stream {} with increment: {}",
                            streamChannel,
                            unconsumedBytes);
                    } else {
                        log.debug(
                            "No unconsumed bytes for stream {}, skip refilling", streamChannel);
                    }
                } catch (Throwable e) {
                    log.error(
                        "Failed to update flow control window for stream {}, closing stream",
                        streamChannel,
                        e);
                    streamChannel.pipeline().fireExceptionCaught(e);
                }
            },
            false);
    }

    public boolean flowControlEnabled() {
        return flowControlEnabled;
    }

    public Http2Connection connection() {
        return http2Connection;
    }

    public Http2Stream http2Stream() {
        // A null lookup result is not cached, so the connection is queried again on the next call.
        if (currentStream == null) {
            currentStream = http2Connection.stream(streamChannel.stream().id());
        }
        return currentStream;
    }

    @Override
    public Optional<SSLSession> sslSession() {
        // Taken from the parent, the HTTP/2 connection channel, because TLS applies to the
        // connection rather than to each stream.
        return Utils.sslSession(streamChannel.parent());
    }

    public int http2StreamId() {
        return streamChannel.stream().id();
    }

    /**
     * Routes inbound stream frames to a StreamHandler, which is either given at construction or
     * built from the first HEADERS frame by handlerCreator.
     */
    public static class NettyHttp2StreamHandler extends AbstractStreamHandler<Http2StreamFrame> {

        private final Logger log;
        private final NettyHttp2Stream nettyStream;
        private final BiFunction<NettyStream, Http2Headers, StreamHandler> handlerCreator;

        NettyHttp2StreamHandler(
            NettyHttp2Stream nettyStream,
            BiFunction<NettyStream, Http2Headers, StreamHandler> handlerCreator,
            StreamHandler handler,
            LogContext logContext) {
            super(nettyStream, handler, logContext);
            this.nettyStream = nettyStream;
            this.handlerCreator = handlerCreator;
            this.log = logContext.logger(NettyRawBytesStreamHandler.class);
        }

        public NettyHttp2StreamHandler(
            NettyHttp2Stream nettyStream,
            BiFunction<NettyStream, Http2Headers, StreamHandler> handlerCreator,
            LogContext logContext) {
            this(nettyStream, handlerCreator, null, logContext);
        }

        public NettyHttp2StreamHandler(
            NettyHttp2Stream nettyStream,
            StreamHandler handler,
            LogContext logContext) {
            this(nettyStream, null, handler, logContext);
        }

        @Override
        protected void channelRead0(ChannelHandlerContext ctx, Http2StreamFrame frame)
            throws Exception {

            // Dispatch runs inside measureEventLoopTime; only HEADERS and DATA frames are handled,
            // and any other frame is logged and skipped.
            stream()
                .measureEventLoopTime(
                    () -> {
                        if (frame instanceof Http2HeadersFrame) {
                            onHeadersRead(ctx, (Http2HeadersFrame) frame);
                        } else if (frame instanceof Http2DataFrame) {
                            onDataRead(ctx, (Http2DataFrame) frame);
                        } else {
                            log.error("Received unexpected frame: {}", frame);
                        }
                    });
        }

        private void onHeadersRead(ChannelHandlerContext ctx, Http2HeadersFrame headersFrame) {
            // Only the first HEADERS frame can create a handler. Later ones, and all HEADERS
            // frames when a handler was supplied up front, are logged and ignored.
            if (headersFrame.headers().status() != null) {
                log.debug("Received response with status: {}", headersFrame.headers().status());
            }
            if (streamHandler() != null) {
                if (headersFrame.stream() != null) {
                    log.warn(
                        "Handler is already initialized, ignoring headers frame on stream {}",
                        headersFrame.stream().id());
                } else {
                    log.warn("Handler is already initialized.");
                }
                return;
            }
            try {
                if (handlerCreator != null) {
                    // HTTP/2 stream ids are positive, and 0 refers to the connection itself, so a
                    // non-positive id means the stream was never properly opened.
                    if (nettyStream != null && nettyStream.http2StreamId() <= 0) {
                        throw new IllegalStateException(
                            "Invalid stream id " + nettyStream.http2StreamId());
                    }
                    log.debug("Creating handler for stream {}", nettyStream);
                    StreamHandler streamHandler =
                        handlerCreator.apply(nettyStream, headersFrame.headers());
                    // If a handler was installed while the creator ran, that one is kept and the
                    // newly created handler is not installed.
                    if (this.streamHandler() == null) {
                        streamHandler(streamHandler);
                    }
                }
            } catch (Throwable t) {
                log.error("Failed to create stream handler, closing channel", t);
                // Any failure while creating the handler closes the whole stream channel.
                ctx.channel().close();
            }
        }

        private void onDataRead(ChannelHandlerContext ctx, Http2DataFrame dataFrame) {
            log.debug(
                "Received buffer size {}, initFlowControl {} on stream {}",
                dataFrame.content().readableBytes(),
                dataFrame.initialFlowControlledBytes(),
                nettyStream);
            StreamHandler handler = streamHandler();
            // DATA arriving before any handler exists has nowhere to go, so the stream channel is
            // closed.
            if (handler == null) {
                log.error(
                    "Stream handler is not initialized, cannot handle data frame, closing channel");
                ctx.channel().close();
                return;
            }
            try {
                handler.handleData(dataFrame.content());
            } catch (Throwable t) {
                log.error("Failed to handle data frame", t);
                // Handler errors go back to the same handler rather than up the pipeline;
                // StreamChannel, for instance, schedules a LOCAL_CLOSE in response.
                handler.handleException(t);
            }
        }
    }
}
