/*
 * Exposes one whole Netty Channel as a single NettyStream, used by the raw-bytes initializer in
 * place of a multiplexed sub-stream. Writes, flushes, read requests and closes are handed to the
 * channel's event loop through runOnEventLoop, and the handler accessors refuse to run anywhere
 * else. An optional recorder measures event-loop time: maybeStartEventLoopTimer,
 * stopEventLoopTimer and measureEventLoopTime share the timer fields, so only the outermost timed
 * call on the loop opens a window and nested calls are not counted twice. With flow control on,
 * auto-read is off and data is read only when receiveMore asks. The nested handler passes each
 * inbound ByteBuf to the current StreamHandler inside such a window.
 */
package org.apache.kafka.common.network.netty;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.channel.EventLoop;
import io.netty.util.concurrent.Future;

import java.net.SocketAddress;
import java.util.Optional;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

import javax.net.ssl.SSLSession;

import org.apache.kafka.common.network.TransferableChannel;
import org.apache.kafka.common.utils.LogContext;
import org.apache.kafka.common.utils.Time;
import org.slf4j.Logger;

public class NettyRawBytesStream extends NettyStreamChannel implements NettyStream {

    private final Logger log;
    private final Time time;
    private final Channel streamChannel;
    private final boolean flowControlEnabled;
    /**
     * Captured once from the channel's toString, so it stays the same for the stream's whole life,
     * including after close.
     */
    private final String streamId;
    private BiConsumer<Long, Long> eventLoopTimeRecorder;
    private long eventLoopTimerStartNanos;
    /**
     * True while a timing window is open on the event loop; these timer fields are only touched
     * there, so they are not synchronized.
     */
    private boolean eventLoopTimerStarted;

    /**
     * Null until setAbstractStreamHandler runs; setStreamHandler and getStreamHandler dereference
     * it, so it must be set first.
     */
    AbstractStreamHandler<?> pipelineStreamHandler;

    public NettyRawBytesStream(Channel streamChannel, LogContext logContext) {
        // Defaults: 8192-byte file and buffer chunk sizes, with flow control on.
        this(streamChannel, 8192, 8192, logContext, true);
    }

    public NettyRawBytesStream(
            Channel streamChannel,
            final int fileTransferChunkSize,
            final int byteBufferTransferChunkSize,
            LogContext logContext,
            boolean flowControlEnabled
    ) {
        this(streamChannel, fileTransferChunkSize, byteBufferTransferChunkSize, logContext, Time.SYSTEM, flowControlEnabled);
    }

    public NettyRawBytesStream(
            Channel streamChannel,
            final int fileTransferChunkSize,
            final int byteBufferTransferChunkSize,
            LogContext logContext,
            Time time,
            boolean flowControlEnabled
    ) {
        super(logContext, fileTransferChunkSize, byteBufferTransferChunkSize);
        this.streamChannel = streamChannel;
        this.log = logContext.logger(NettyRawBytesStream.class);
        this.time = time;
        this.flowControlEnabled = flowControlEnabled;
        this.streamId = streamChannel.toString();
        if (flowControlEnabled) {
            // Inbound bytes are then read only when receiveMore or an explicit read request asks
            // for them.
            streamChannel.config().setAutoRead(false);
        }

        log.debug("Created stream {}", streamChannel);
        streamChannel.closeFuture().addListener(AsyncExceptionHandler.safe(future -> {
            if (future.isSuccess())
                log.debug("Stream channel closed successfully {}", streamChannel);
            else
                log.error("Failed to close stream channel {}", streamChannel, future.cause());
        }));
    }

    @Override
    protected NettyStream nettyStream() {
        return this;
    }

    @Override
    public NettyTransferableChannel nettyTransferableChannel() {
        return this;
    }

    @Override
    public TransferableChannel transferableChannel() {
        return this;
    }

    public void setAbstractStreamHandler(AbstractStreamHandler<?> newPipelineStreamHandler) {
        if (inEventLoop()) {
            this.pipelineStreamHandler = newPipelineStreamHandler;
        } else {
            throw new IllegalStateException("setAbstractStreamHandler must be called on the event loop of the stream: " + streamId());
        }
    }

    @Override
    public void setStreamHandler(StreamHandler newHandler) {
        if (inEventLoop()) {
            pipelineStreamHandler.streamHandler(newHandler);
        } else {
            throw new IllegalStateException("setStreamHandler must be called on the event loop of the stream: " + streamId());
        }
    }

    @Override
    public StreamHandler getStreamHandler() {
        if (inEventLoop()) {
            return pipelineStreamHandler.streamHandler();
        } else {
            throw new IllegalStateException("getStreamHandler must be called on the event loop of the stream: " + streamId());
        }
    }

    @Override
    public void setEventLoopTimeRecorder(BiConsumer<Long, Long> recorder) {
        // Assigned on the event loop so it is read and written by the same thread as the timer
        // code.
        runOnEventLoop(() -> eventLoopTimeRecorder = recorder, false);
    }

    @Override
    public void registerCloseListener(Runnable closeListener) {
        // Runs the listener on close whether or not the close succeeded.
        streamChannel.closeFuture().addListener(AsyncExceptionHandler.safe(future -> closeListener.run()));
    }

    public Channel channel() {
        return streamChannel;
    }

    @Override
    public String streamId() {
        return streamId;
    }

    @Override
    public SocketAddress remoteAddress() {
        return streamChannel.remoteAddress();
    }

    @Override
    public SocketAddress localAddress() {
        return streamChannel.localAddress();
    }

    @Override
    public boolean isReadyForSending() {
        return streamChannel.isWritable();
    }

    @Override
    public boolean isOpen() {
        return streamChannel.isOpen();
    }

    @Override
    public Priority priority() {
        return Priority.NORMAL;
    }

    @Override
    public ByteBufAllocator alloc() {
        return streamChannel.alloc();
    }

    @Override
    public Future<Void> send(final ByteBuf data, final boolean flush) {
        log.debug("Writing {} bytes to stream {}", data.readableBytes(), streamChannel);
        return sendMessage(data, flush);
    }

    /**
     * The promise is created on the caller's thread and returned at once, while the write itself
     * happens on the event loop. With flush false, the data stays buffered in the channel until
     * flush() is called.
     */
    protected Future<Void> sendMessage(Object msg, boolean flush) {
        ChannelPromise promise = streamChannel.newPromise();
        runOnEventLoop(() -> {
            if (flush) {
                streamChannel.writeAndFlush(msg, promise);
            } else {
                streamChannel.write(msg, promise);
            }
        }, false);
        return promise;
    }

    @Override
    public void flush() {
        runOnEventLoop(streamChannel::flush, false);
    }

    @Override
    public void receiveMore() {
        // Without flow control, auto-read already delivers data, so there is nothing to request.
        if (flowControlEnabled) {
            log.debug("Requesting more data on stream {}", streamChannel);
            runOnEventLoop(streamChannel::read, false);
        }
    }

    @Override
    public void setPriority(NettyStream.Priority priority) {
        throw new UnsupportedOperationException("Setting priority of raw bytes stream is not supported.");
    }

    @Override
    public Future<Void> closeStream() {
        log.debug("Closing stream channel {}", streamChannel);
        // On the loop, the channel's own close future is returned directly. Otherwise a separate
        // promise is returned straight away and completed from the close future's result once the
        // close has run on the loop.
        if (inEventLoop()) {
            return streamChannel.close();
        } else {
            ChannelPromise promise = streamChannel.newPromise();
            runOnEventLoop(() -> streamChannel.close().addListener(AsyncExceptionHandler.safeWithCompletion(promise, future -> {
                if (future.isSuccess()) {
                    promise.setSuccess();
                } else {
                    promise.setFailure(future.cause());
                }
            })), true);
            return promise;
        }
    }

    @Override
    public void runOnEventLoop(Runnable op, boolean forceReschedule) {
        // The op runs inline only when already on the loop and not forced; otherwise it is queued.
        // The warning marks an inline call that arrives with a recorder set but no timing window
        // open; the op still runs and is timed as its own window.
        if (forceReschedule || !inEventLoop()) {
            streamChannel.eventLoop().execute(() -> measureEventLoopTime(op));
        } else {
            if (eventLoopTimeRecorder != null && !eventLoopTimerStarted)
                log.warn("Instrumentation bug", new RuntimeException("Running on event loop without tracking time"));
            measureEventLoopTime(op);
        }
    }

    @Override
    public ScheduledFuture<?> scheduleWithDelayOnEventLoop(Runnable op, long delay, TimeUnit unit) {
        // The op is timed when it runs, not when it is scheduled.
        return streamChannel.eventLoop().schedule(() -> measureEventLoopTime(op), delay, unit);
    }

    @Override
    public boolean inEventLoop() {
        return streamChannel.eventLoop().inEventLoop();
    }

    @Override
    public EventLoop eventLoop() {
        return streamChannel.eventLoop();
    }

    @Override
    public Optional<SSLSession> sslSession() {
        return Utils.sslSession(streamChannel);
    }

    @Override
    public String toString() {
        return streamId;
    }


    /**
     * Returns true only to the caller that opened the window, which must then call
     * stopEventLoopTimer; nested callers get false.
     */
    boolean maybeStartEventLoopTimer() {
        if (eventLoopTimeRecorder != null && !eventLoopTimerStarted) {
            eventLoopTimerStarted = true;
            eventLoopTimerStartNanos = time.nanoseconds();
            return true;
        }
        return false;
    }

    /**
     * Example: start 1_000 ns and now 1_500 ns give the recorder (1_500, 500). The state is reset
     * before the recorder runs, so a recorder that throws leaves no window open.
     */
    void stopEventLoopTimer() {
        long nowNanos = time.nanoseconds();
        long elapsedNanos = nowNanos - eventLoopTimerStartNanos;
        eventLoopTimerStarted = false;
        eventLoopTimerStartNanos = 0;
        if (eventLoopTimeRecorder != null)
            eventLoopTimeRecorder.accept(nowNanos, elapsedNanos);
    }

    /**
     * The finally block closes the window even when the op throws.
     */
    void measureEventLoopTime(Runnable op) {
        if (maybeStartEventLoopTimer()) {
            try {
                op.run();
            } finally {
                stopEventLoopTimer();
            }
        } else {
            op.run();
        }
    }

    /**
     * Inbound handler at the pipeline's tail that times each event it handles on the stream's
     * loop.
     */
    public static class NettyRawBytesStreamHandler extends AbstractStreamHandler<ByteBuf> {
        public NettyRawBytesStreamHandler(NettyRawBytesStream stream, LogContext logContext) {
            this(stream, null, logContext);
        }

        public NettyRawBytesStreamHandler(NettyRawBytesStream stream, StreamHandler handler, LogContext logContext) {
            super(stream, handler, logContext);
        }

        @Override
        public void handlerAdded(ChannelHandlerContext ctx) throws Exception {
            boolean startedTimer = stream().maybeStartEventLoopTimer();
            try {
                super.handlerAdded(ctx);
                // When this handler is added after the channel has become active, as after a PROXY
                // header, its channelActive never fires, so the read is triggered here instead.
                if (ctx.channel().isActive()) {
                    Utils.triggerReadIfNeeded(ctx);
                }
            } finally {
                if (startedTimer)
                    stream().stopEventLoopTimer();
            }
        }

        @Override
        public void channelActive(ChannelHandlerContext ctx) throws Exception {
            boolean startedTimer = stream().maybeStartEventLoopTimer();
            try {
                super.channelActive(ctx);
                Utils.triggerReadIfNeeded(ctx);
            } finally {
                if (startedTimer)
                    stream().stopEventLoopTimer();
            }
        }

        @Override
        protected void channelRead0(ChannelHandlerContext ctx, ByteBuf msg) {
            // Each inbound buffer goes to whichever StreamHandler is current at the moment it
            // arrives.
            stream().measureEventLoopTime(() -> streamHandler().handleData(msg));
        }
    }
}
