/*
 * Adapts Netty HTTP/2 streams to the Selectable contract by keeping all selector state on the
 * polling thread. Netty callbacks never touch the collections directly: stream creation, finished
 * sends, received messages and closes each queue a Runnable on pollTasks, and poll drains and runs
 * them. Those tasks fill connected, disconnected, completedSends and completedReceives, which
 * callers read until the next poll clears them. Both connect and addReverseStream put a
 * StreamChannel into streams before its stream exists and attach the stream later on the polling
 * thread. An identity check at that point closes streams whose channel was removed or replaced in
 * the meantime.
 */
package org.apache.kafka.common.network.netty;

import io.netty.buffer.ByteBuf;
import io.netty.channel.EventLoopGroup;
import io.netty.handler.codec.http2.DefaultHttp2Headers;
import io.netty.handler.codec.http2.Http2Headers;
import io.netty.handler.ssl.SslContext;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.common.network.ChannelState;
import org.apache.kafka.common.network.NetworkReceive;
import org.apache.kafka.common.network.NetworkSend;
import org.apache.kafka.common.network.Selectable;
import org.apache.kafka.common.utils.LogContext;
import org.slf4j.Logger;

/**
 * An asynchronous implementation of {@link org.apache.kafka.common.network.Selectable} using Netty.
 */
public class NettyHttp2Selector implements Selectable, AutoCloseable {

    private final LogContext logContext;
    private final Logger log;
    private final NettyClient nettyClient;
    private final Runnable wakeupCallback;
    /**
     * Maps a connection id to its current channel, from registration until doClose; identity
     * comparisons against the mapped value decide whether a late callback still applies.
     */
    private final Map<String, StreamChannel> streams = new HashMap<>();
    /**
     * The only hand-off point from other threads, so the collections below are changed only by
     * code running on the polling thread.
     */
    private final BlockingQueue<Runnable> pollTasks;
    private final List<String> connected = new ArrayList<>();
    private final Map<String, ChannelState> disconnected = new HashMap<>();
    private final List<NetworkSend> completedSends = new ArrayList<>();
    private final List<NetworkReceive> completedReceives = new ArrayList<>();
    private boolean wokenUp = false;
    /**
     * Queued by wakeup rather than set directly, so the flag changes only inside poll, and a poll
     * blocked on the queue returns when it arrives.
     */
    private final Runnable WAKEUP = () -> wokenUp = true;

    /**
     * Without a wakeup callback, scheduleOnPollThread only enqueues, and a waiting poll is
     * released by the queue itself.
     */
    NettyHttp2Selector(
        EventLoopGroup eventLoopGroup,
        SslContext sslContext,
        LogContext logContext,
        boolean flowControlEnabled,
        BlockingQueue<Runnable> pollTasks) {
        this.logContext = logContext;
        this.log = logContext.logger(NettyHttp2Selector.class);
        this.nettyClient = new NettyClient(
            sslContext,
            eventLoopGroup,
            logContext,
            flowControlEnabled);
        this.wakeupCallback = null;
        this.pollTasks = pollTasks;
    }

    public NettyHttp2Selector(
        EventLoopGroup eventLoopGroup,
        SslContext sslContext,
        LogContext logContext,
        boolean flowControlEnabled) {
        this(eventLoopGroup, sslContext, logContext, flowControlEnabled, new LinkedBlockingQueue<>());
    }

    public NettyHttp2Selector(
        EventLoopGroup eventLoopGroup,
        SslContext sslContext,
        LogContext logContext) {
        this(eventLoopGroup, sslContext, logContext, true);
    }

    /**
     * Has no client, so connect always throws; streams arrive only through addReverseStream, and
     * close shuts each channel down individually.
     */
    public NettyHttp2Selector(Runnable wakeupCallback, LogContext logContext) {
        this.logContext = logContext;
        this.log = logContext.logger(NettyHttp2Selector.class);
        this.nettyClient = null;
        this.wakeupCallback = wakeupCallback;
        this.pollTasks = new LinkedBlockingQueue<>();
    }

    @Override
    public void connect(
        String id, InetSocketAddress address, int sendBufferSize, int receiveBufferSize) {
        if (nettyClient == null) {
            throw new IllegalStateException("New connections cannot be created in " + this);
        }
        if (streams.containsKey(id)) {
            throw new IllegalStateException("There is already a connection for id " + id);
        }

        // Registered before the stream exists, so isChannelReady is false and send throws until
        // the poll-thread task below attaches it.
        StreamChannel streamChannel = new StreamChannel(id, logContext);
        streams.put(id, streamChannel);
        NettyClient.CreateStreamRequest request = new NettyClient.CreateStreamRequest(
            address, sendBufferSize, receiveBufferSize, streamChannel, streamCreationHeaders(id));
        CompletableFuture<NettyStream> streamFuture = nettyClient.createStream(request);
        // The future may complete on a Netty thread; hopping to the polling thread keeps streams
        // and connected single-threaded.
        streamFuture.whenComplete((stream, t) -> scheduleOnPollThread(() -> {
            if (t != null) {
                log.error(
                    "Unable to create connection to endpoint {} for connection id {}",
                    address,
                    id,
                    t);
                // Reports NOT_CONNECTED through disconnected; doClose does nothing if the id was
                // already closed or now maps to another channel.
                doClose(streamChannel, ChannelState.NOT_CONNECTED);
            } else {
                // If close(id) ran, or a new connect reused the id, while creation was pending,
                // the new stream has no owner and is closed instead of attached.
                if (streams.get(id) == streamChannel) {
                    streamChannel.stream(stream);
                    connected.add(id);
                } else {
                    stream.closeStream();
                }
            }
        }));
    }

    /**
     * The header is added only when nodeId parses to a non-negative int: "3" sends x-k2p-broker-id
     * 3, while "-1", null or blank send empty headers. A non-numeric id makes Integer.parseInt
     * throw NumberFormatException.
     */
    protected Http2Headers streamCreationHeaders(String nodeId) {
        if (nodeId == null
            || nodeId.isBlank()
            || Integer.parseInt(nodeId) < 0) {
            return new DefaultHttp2Headers();
        }
        return new DefaultHttp2Headers()
            .setInt("x-k2p-broker-id", Integer.parseInt(nodeId));
    }

    @Override
    public void close() {
        if (nettyClient != null) {
            // In this branch channels are dropped without doClose, so no disconnected entries are
            // reported and no close listeners run. The shutdown result is only logged, and close
            // does not wait for it.
            this.streams.clear();
            nettyClient.shutdown()
                .whenComplete(
                    (ignore, throwable) -> {
                        if (throwable == null) {
                            log.info("Successfully closed http client.");
                        } else {
                            log.error("Failed to close http client.", throwable);
                        }
                    });
        } else {
            // Copied because doClose removes entries from streams, which would break iteration
            // over the live values view.
            List<StreamChannel> allStreamChannels = new ArrayList<>(streams.values());
            for (StreamChannel channel : allStreamChannels) {
                doClose(channel, ChannelState.LOCAL_CLOSE);
            }
        }
    }

    /**
     * remove(id, channel) succeeds only while the id still maps to this exact channel. That makes
     * repeated closes no-ops and keeps a stale channel from closing its replacement.
     */
    private void doClose(StreamChannel channel, ChannelState reason) {
        String id = channel.connectionId;
        if (!streams.remove(id, channel)) {
            return;
        }
        // The stream is null when the close happens before creation finished or after handleClose
        // cleared it.
        if (channel.stream() != null) {
            channel.stream().closeStream()
                .addListener(
                    AsyncExceptionHandler.safe(
                        listener -> {
                            if (listener.isSuccess()) {
                                log.info("Successfully closed stream with id {}", id);
                            } else {
                                log.error("Failed to close stream with id {}", id, listener.cause());
                            }
                        }));
        }
        disconnected.put(id, reason);
        channel.runCloseListener();
    }

    @Override
    public void close(String id) {
        StreamChannel channel = streams.get(id);
        if (channel == null) {
            return;
        }
        doClose(channel, ChannelState.LOCAL_CLOSE);
    }

    @Override
    public void send(NetworkSend send) {
        String connectionId = send.destinationId();
        // Throws NullPointerException for an unknown id and IllegalStateException while the stream
        // is not yet attached.
        streams.get(connectionId)
            .checkInitialized()
            .startSend(send);
    }

    @Override
    public void poll(long timeoutMs) {
        // Results from the previous poll are cleared first, so the returned collections are valid
        // only until the next call.
        wokenUp = false;
        completedSends.clear();
        completedReceives.clear();
        connected.clear();
        disconnected.clear();
        List<Runnable> tasks = new ArrayList<>();
        // drainTo takes a snapshot; tasks queued while these run wait for the timed wait below or
        // the next poll.
        pollTasks.drainTo(tasks);
        tasks.forEach(Runnable::run);
        // Blocks only when the drained tasks produced nothing. The wait ends at the first new task
        // and runs only that one; for example, a wakeup() arriving mid-wait returns WAKEUP, which
        // runs, and poll returns.
        if (!wokenUp
            && completedSends.isEmpty()
            && completedReceives.isEmpty()
            && connected.isEmpty()
            && disconnected.isEmpty()) {
            try {
                Runnable op = pollTasks.poll(timeoutMs, TimeUnit.MILLISECONDS);
                if (op != null) {
                    op.run();
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the caller can still see the interruption.
                Thread.currentThread().interrupt();
            }
        }
    }

    @Override
    public void wakeup() {
        pollTasks.add(WAKEUP);
    }

    @Override
    public List<NetworkSend> completedSends() {
        return completedSends;
    }

    @Override
    public Collection<NetworkReceive> completedReceives() {
        return completedReceives;
    }

    @Override
    public Map<String, ChannelState> disconnected() {
        return disconnected;
    }

    @Override
    public List<String> connected() {
        return connected;
    }

    @Override
    public void mute(String id) {
        // not supported
    }

    @Override
    public void unmute(String id) {
        // not supported
    }

    @Override
    public void muteAll() {
        // not supported
    }

    @Override
    public void unmuteAll() {
        // not supported
    }

    @Override
    public boolean isChannelReady(String id) {
        // Ready means registered and with its stream attached; isChannelOpen below is true as soon
        // as the id is registered.
        return streams.containsKey(id) && streams.get(id).isInitialized();
    }

    public boolean isChannelOpen(String id) {
      return streams.containsKey(id);
    }

    /**
     * Registers a stream opened from the other side. On a duplicate id the incoming stream is
     * closed and its listener run before throwing, so the caller is left holding nothing.
     */
    public void addReverseStream(String id, NettyStream stream, Runnable closeListener) {
        if (streams.containsKey(id)) {
            stream.closeStream();
            closeListener.run();
            throw new IllegalStateException("There is already a connection for id " + id);
        }
        StreamChannel streamChannel = new StreamChannel(id, logContext, closeListener);
        streams.put(id, streamChannel);
        // Runs on the stream's event loop. If the stream is already closed, handleClose schedules
        // doClose, which removes the channel and runs closeListener. Otherwise the handler is
        // installed and the stream attached on the polling thread, with the same identity check as
        // connect; unlike connect, the id is never added to connected.
        stream.runOnEventLoop(
            () -> {
                if (!stream.isOpen()) {
                    streamChannel.handleClose();
                    return;
                }
                stream.setStreamHandler(streamChannel);
                scheduleOnPollThread(
                    () -> {
                        if (streams.get(id) == streamChannel) {
                            streamChannel.stream(stream);
                        } else {
                            stream.closeStream();
                        }
                    });
            },
            false);
    }

    private void scheduleOnPollThread(Runnable op) {
        pollTasks.add(op);
        // The task is queued before the callback runs, so whatever the callback wakes already
        // finds it.
        if (wakeupCallback != null) {
            wakeupCallback.run();
        }
    }

    Map<String, StreamChannel> streams() {
        return streams;
    }

    BlockingQueue<Runnable> pollTasks() {
        return pollTasks;
    }

    /**
     * Bridges one connection between threads: pendingSend and pendingReceive change on the
     * stream's event loop, and every result reaches the selector only through
     * scheduleOnPollThread.
     */
    class StreamChannel implements NettyStream.StreamHandler {

        private final Logger log;
        private final String connectionId;
        private final Runnable closeListener;
        private NettyStream nettyStream;
        private NetworkSend pendingSend;
        private ByteBufReceive pendingReceive;

        public StreamChannel(String id, LogContext logContext) {
            this(id, logContext, () -> {});
        }

        public StreamChannel(String id, LogContext logContext, Runnable closeListener) {
            this.connectionId = id;
            this.log = logContext.logger(StreamChannel.class);
            this.closeListener = closeListener;
        }

        public void runCloseListener() {
            closeListener.run();
        }

        public void startSend(NetworkSend send) {
            // Only one send may be in flight; a second one is logged and dropped, with no
            // completion or disconnect reported. If the stream is not writable yet, a later
            // handleReadyForSend call resumes it.
            nettyStream.runOnEventLoop(
                () -> {
                    if (pendingSend != null) {
                        String errMsg =
                            "Attempt to begin a send operation with prior send operation still in"
                                + " progress for connection "
                                + connectionId;
                        log.error(errMsg, new IllegalStateException(errMsg));
                        return;
                    }

                    pendingSend = send;
                    if (nettyStream.isReadyForSending()) {
                        handleReadyForSend();
                    }
                },
                true);
        }

        @Override
        public void handleReadyForSend() {
            if (pendingSend == null) {
                return;
            }
            try {
                pendingSend.writeTo(nettyStream.transferableChannel());
                if (pendingSend.completed()) {
                    NetworkSend completedSend = pendingSend;
                    pendingSend = null;
                    scheduleOnPollThread(() -> completedSends.add(completedSend));
                }
            } catch (IOException e) {
                // pendingSend is cleared so later readiness callbacks do nothing while the
                // FAILED_SEND close waits on the polling thread.
                scheduleOnPollThread(() -> doClose(this, ChannelState.FAILED_SEND));
                pendingSend = null;
            }
        }

        @Override
        public void handleData(ByteBuf data) {
            // Loops because one buffer can hold the end of one message and the start of the next;
            // each ByteBufReceive consumes only its own message, and the Integer.MAX_VALUE limit
            // means no size cap here.
            while (data.isReadable()) {
                if (pendingReceive == null) {
                    pendingReceive = new ByteBufReceive(data.alloc(), Integer.MAX_VALUE);
                }
                pendingReceive.readFrom(data);
                if (pendingReceive.complete()) {
                    ReadableByteBuf payload = pendingReceive.payload();
                    NetworkReceive completedReceive =
                        new NetworkReceive(connectionId, payload.nioBuffer());
                    payload.close();
                    pendingReceive.close();
                    pendingReceive = null;
                    scheduleOnPollThread(() -> completedReceives.add(completedReceive));
                }
            }
            // Called after the whole buffer is consumed, so the flow-control credit returned
            // covers everything just delivered.
            nettyStream.receiveMore();
        }

        @Override
        public void handleException(Throwable t) {
            scheduleOnPollThread(
                () -> {
                    log.error("Closing channel {}, error: {}", connectionId, t.getMessage(), t);
                    // Any stream error is reported as LOCAL_CLOSE, not FAILED_SEND.
                    doClose(this, ChannelState.LOCAL_CLOSE);
                });
        }

        @Override
        public void handleClose() {
            scheduleOnPollThread(
                () -> {
                    // Clearing the stream first makes doClose skip closeStream on a stream that
                    // has already closed.
                    stream(null);
                    doClose(this, ChannelState.LOCAL_CLOSE);
                });
        }

        public NettyStream stream() {
            return nettyStream;
        }

        ByteBufReceive pendingReceive() {
            return pendingReceive;
        }

        NetworkSend pendingSend() {
            return pendingSend;
        }

        public void stream(NettyStream nettyStream) {
            this.nettyStream = nettyStream;
        }

        /**
         * Returns this so the check can be chained straight into startSend.
         */
        public StreamChannel checkInitialized() {
            if (nettyStream == null) {
                throw new IllegalStateException("Stream is not yet initialized.");
            }
            return this;
        }

        public boolean isInitialized() {
            return nettyStream != null;
        }
    }
}
