/*
 * Sets up the Netty pipeline of each accepted connection so that the whole connection carries one
 * raw-bytes stream rather than multiplexed streams. Under SOCKET_PPV2, a PROXY protocol v2 decoder
 * and a one-shot handler go first, and the stream is only created once the proxy message arrives,
 * with its TLV values turned into headers. Any TLS handler is appended after them, so the PROXY
 * header is read in cleartext before the handshake. Under SOCKET, the stream is created at once
 * with empty headers. Under any other protocol value, this initializer creates no stream. Every
 * channel is then added to the tracked group.
 */
package org.apache.kafka.common.network.netty;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.group.ChannelGroup;
import io.netty.handler.codec.haproxy.HAProxyMessage;
import io.netty.handler.codec.haproxy.HAProxyMessageDecoder;
import io.netty.handler.codec.http2.DefaultHttp2Headers;
import io.netty.handler.codec.http2.Http2Headers;
import io.netty.handler.ssl.SslContext;

import java.util.function.BiFunction;

import org.apache.kafka.common.utils.LogContext;
import org.slf4j.Logger;

public class NettyRawBytesConnectionInitializer extends AbstractConnectionInitializer<Channel> {

    private final BiFunction<NettyStream, Http2Headers, NettyStream.StreamHandler> handlerCreator;
    private final SslContext sslContext;
    private final LogContext logContext;
    private final boolean flowControlEnabled;
    private final NettyServer.NettyServerProtocol protocol;
    private final Logger log;

    public NettyRawBytesConnectionInitializer(
            final ChannelGroup trackedChannels,
            final SslContext sslContext,
            final BiFunction<NettyStream, Http2Headers, NettyStream.StreamHandler> handlerCreator,
            final LogContext logContext,
            boolean flowControlEnabled,
            NettyServer.NettyServerProtocol protocol
    ) {
        super(trackedChannels);

        if (handlerCreator == null)
            throw new IllegalArgumentException("Handler creator cannot be null.");

        this.handlerCreator = handlerCreator;
        this.sslContext = sslContext;
        this.logContext = logContext;
        this.flowControlEnabled = flowControlEnabled;
        this.protocol = protocol;
        this.log = logContext.logger(NettyRawBytesConnectionInitializer.class);
    }

    @Override
    public void initChannel(Channel channel) {
        final ChannelPipeline pipeline = channel.pipeline();
        // Built before the protocol branch so the PPV2 callback can capture it; with flow control
        // on, its constructor turns auto-read off on this channel.
        NettyRawBytesStream nettyRawBytesStream = new NettyRawBytesStream(channel, 8192, 8192, logContext, flowControlEnabled);
        if (protocol.equals(NettyServer.NettyServerProtocol.SOCKET_PPV2)) {
            pipeline.addLast(new HAProxyMessageDecoder());
            pipeline.addLast(new SimpleChannelInboundHandler<HAProxyMessage>() {
                @Override
                protected void channelRead0(ChannelHandlerContext channelHandlerContext, HAProxyMessage proxyMessage) {
                    // Removing itself first means only the first proxy message creates a stream;
                    // later inbound data flows past to the TLS and stream handlers.
                    channelHandlerContext.pipeline().remove(this);
                    createStream(channel, nettyRawBytesStream, HAProxyTlvUtil.parseProxyPpv2Headers(log, proxyMessage));
                }

                @Override
                public void channelActive(ChannelHandlerContext ctx) throws Exception {
                    super.channelActive(ctx);
                    // Auto-read may already be off for flow control, and without an explicit read
                    // request the PROXY header would never be delivered.
                    Utils.triggerReadIfNeeded(ctx);
                }
            });
        }
        if (sslContext != null) {
            pipeline.addLast(sslContext.newHandler(channel.alloc()));
        }
        if (NettyServer.NettyServerProtocol.SOCKET.equals(protocol)) {
            createStream(channel, nettyRawBytesStream, new DefaultHttp2Headers());
        }
        trackedChannels.add(channel);
        trackPhysicalConnection(channel);
    }

    /**
     * Setting the pipeline handler on the stream before calling handlerCreator lets the creator
     * call setStreamHandler on the stream during creation. setAbstractStreamHandler throws off the
     * channel's event loop, so this method must run there.
     */
    private void createStream(
            Channel channel,
            NettyRawBytesStream nettyRawBytesStream,
            Http2Headers headers) {
        NettyRawBytesStream.NettyRawBytesStreamHandler pipelineHandler = new NettyRawBytesStream.NettyRawBytesStreamHandler(
                nettyRawBytesStream, logContext);
        nettyRawBytesStream.setAbstractStreamHandler(pipelineHandler);
        NettyStream.StreamHandler streamHandler = handlerCreator.apply(nettyRawBytesStream, headers);
        // A handler installed by the creator through setStreamHandler wins over the returned one,
        // so it is not overwritten.
        if (pipelineHandler.streamHandler() == null) {
            pipelineHandler.streamHandler(streamHandler);
        }
        channel.pipeline().addLast(pipelineHandler);
    }
}
