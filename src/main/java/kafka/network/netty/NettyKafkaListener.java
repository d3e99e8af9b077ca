/*
 * Accepts Kafka client traffic arriving as HTTP/2 streams on one listener endpoint and turns
 * accepted streams into broker connections. configure builds the SSL context, channel builder and
 * Netty server from the listener configs, and it must run before start, which binds the port and
 * completes startedFuture. For each new stream the server calls the creator from
 * buildStreamHandlerCreator. That creator checks the stream headers against this broker, applies
 * connection quotas, and wires up a stream handler, a SASL transport and a request handler that
 * feeds the shared RequestChannel. Per-thread selector metrics and connection counts live in
 * concurrent maps keyed by the calling Thread. They are raised when a request handler is built and
 * lowered by the stream's close callback, and beginShutdown releases everything once.
 */
package kafka.network.netty;

import io.confluent.cloud.protobuf.traffic.networkcontext.v1.NetworkContext;
import io.confluent.kafka.common.network.CloudProxyTlvParser;
import io.confluent.kafka.multitenant.InetAddressToTenantContext;
import io.confluent.kafka.multitenant.InetAddressToTenantMapping;
import io.confluent.kafka.multitenant.KafkaLogicalClusterMetadata;
import io.netty.channel.ChannelOption;
import io.netty.handler.codec.http2.Http2Headers;
import io.netty.handler.codec.http2.Http2Settings;
import io.netty.handler.codec.http2.Http2StreamChannel;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiFunction;
import java.util.function.Supplier;

import kafka.network.ConcurrentScheduledOperationLimiter;
import kafka.network.ConnectionQuotas;
import kafka.network.KafkaListener;
import kafka.network.RequestChannel;
import kafka.server.KafkaConfig;
import kafka.server.QuotaFactory;

import org.apache.kafka.common.Endpoint;
import org.apache.kafka.common.config.ConfigException;
import org.apache.kafka.common.config.internals.ConfluentConfigs;
import org.apache.kafka.common.errors.InvalidConfigurationException;
import org.apache.kafka.common.memory.MemoryPool;
import org.apache.kafka.common.metrics.Metrics;
import org.apache.kafka.common.metrics.internals.ConfluentMetricsContextProvider;
import org.apache.kafka.common.network.Authenticator;
import org.apache.kafka.common.network.ChannelBuilder;
import org.apache.kafka.common.network.ChannelBuilders;
import org.apache.kafka.common.network.ChannelMetadataRegistry;
import org.apache.kafka.common.network.CipherInformation;
import org.apache.kafka.common.network.ClientInformation;
import org.apache.kafka.common.network.ConnectionMode;
import org.apache.kafka.common.network.ListenerName;
import org.apache.kafka.common.network.PlaintextChannelBuilder;
import org.apache.kafka.common.network.ProduceConsumeAuditLogTracker;
import org.apache.kafka.common.network.ProxyProtocol;
import org.apache.kafka.common.network.ProxyTlv;
import org.apache.kafka.common.network.ProxyTlvParser;
import org.apache.kafka.common.network.ProxyTlvParserUtil;
import org.apache.kafka.common.network.PublicCredential;
import org.apache.kafka.common.network.RequestCallback;
import org.apache.kafka.common.network.ReverseChannel;
import org.apache.kafka.common.network.ReverseNode;
import org.apache.kafka.common.network.SaslChannelBuilder;
import org.apache.kafka.common.network.Selector;
import org.apache.kafka.common.network.SslChannelBuilder;
import org.apache.kafka.common.network.netty.K2PStreamMetadata;
import org.apache.kafka.common.network.netty.NettyServer;
import org.apache.kafka.common.network.netty.NettyStream;
import org.apache.kafka.common.network.netty.StreamIdUtils;
import org.apache.kafka.common.network.netty.ssl.Http2SslContext;
import org.apache.kafka.common.requests.RequestLogFilter;
import org.apache.kafka.common.security.auth.SecurityProtocol;
import org.apache.kafka.common.security.authenticator.PathAwareSniHostName;
import org.apache.kafka.common.security.authenticator.SaslNettyTransport;
import org.apache.kafka.common.utils.LogContext;
import org.apache.kafka.common.utils.Time;
import org.apache.kafka.common.utils.UniqueIdGenerator;
import org.apache.kafka.common.utils.Utils;
import org.apache.kafka.network.TooManyConnectionsException;
import org.apache.kafka.security.CredentialProvider;
import org.apache.kafka.server.ApiVersionManager;
import org.apache.kafka.server.audit.AuditLogProvider;
import org.apache.kafka.server.interceptor.BrokerInterceptor;
import org.apache.kafka.server.multitenant.MultiTenantMetadata;
import org.slf4j.Logger;

/**
 * Serves as its own single ProcessorMetrics entry, so the listener metric tags and the delayed
 * throttled-connection count come from this object rather than from separate processor objects.
 */
public class NettyKafkaListener extends KafkaListener implements KafkaListener.ProcessorMetrics {
    public static final String LISTENER_METRIC_TAG = "listener";
    public static final String LISTENER_METRIC_GROUP_PREFIX = "socket-server";
    static final String NETWORK_PROCESSOR_METRIC_TAG = "networkProcessor";
    private final LogContext logContext;
    private final Logger log;
    private final int nodeId;
    private final KafkaConfig brokerConfig;
    private final Time time;
    private final RequestChannel requestChannel;
    private final Optional<MultiTenantMetadata> multiTenantMetadata;
    private final MemoryPool memoryPool;
    private final ApiVersionManager apiVersionManager;
    private final AuditLogProvider auditLogProvider;
    private final RequestLogFilter requestLogFilter;
    private final RequestCallback requestCallback;
    private final ConfluentMetricsContextProvider confluentMetricsContextProvider;
    private final CredentialProvider credentialProvider;
    private final ConnectionQuotas connectionQuotas;
    private final QuotaFactory.QuotaManagers quotaManagers;
    private final UniqueIdGenerator uniqueIdGenerator;

    /**
     * One-shot guards. Once start or beginShutdown has flipped its flag, later calls only log a
     * warning, even when the first attempt failed.
     */
    private final AtomicBoolean started = new AtomicBoolean(false);
    private final AtomicBoolean closed = new AtomicBoolean(false);

    private final Metrics metrics;
    private final Map<String, String> metricTags;
    private final NettyKafkaListenerMetrics listenerMetrics;
    /**
     * Filled lazily by selectorMetrics() with one metric set for each thread that has built a
     * request handler. It is cleared only after the server's shutdown future completes.
     */
    private final Map<Thread, Selector.SelectorMetrics> selectorMetrics = new ConcurrentHashMap<>();
    private final ConcurrentScheduledOperationLimiter scheduledOperationLimiter;
    /**
     * Open connections per thread. The entry is seeded with 0 when that thread's metrics are
     * created, incremented in buildKafkaRequestHandler, decremented in the close callback, and
     * read by that thread's connection-count gauge.
     */
    private final Map<Thread, Integer> eventLoopConnectionCount = new ConcurrentHashMap<>();

    private NettyServer nettyServer;
    private NettyServerMetrics nettyServerMetrics;

    /**
     * Starts as the configured port and is replaced by the port the server reports as bound in
     * start. It is volatile so that a value written by the starting thread is visible to callers
     * of localPort on other threads.
     */
    private volatile int boundPort;
    private Http2SslContext sslContext;

    private ChannelBuilder channelBuilder;
    private int gracefulCloseTimeoutMs;
    private ProxyTlvParser proxyTlvParser;
    private ConnectionMaxAgeManager connectionMaxAgeManager;
    /**
     * Each stream draws one sequence id. Paired with its creation time, it identifies the stream
     * to connectionMaxAgeManager, so the track and untrack calls for a stream carry the same pair.
     */
    private final AtomicLong sequenceIdGenerator = new AtomicLong(0L);
    /**
     * Set in configure and copied into each stream handler when the handler is created, so a new
     * value reaches only streams opened after it was set.
     */
    private final AtomicLong connectionMaxIdleMs = new AtomicLong(0L);

    private final ListenerName listenerName;
    private final InetAddressToTenantContext inetAddressToTenantContext;
    private final Optional<ReverseNode.ReverseCallback> reverseCallback;

    /**
     * Both flags are passed to connection-rate throttling as its IP and tenant switches. The
     * constructor sets them true only when the listener's proxy protocol version is NONE.
     */
    private boolean shouldEnforceIpQuota;
    private boolean shouldEnforceTenantQuota;
    private String subdomainPrefix;
    private boolean enableIPFilteringForLoopbackAddress;

    /**
     * Listener configs kept from configure. newBrokerInterceptor reads them for every request
     * handler, so configure must run before streams arrive.
     */
    private Map<String, ?> configs;

    public NettyKafkaListener(int nodeId,
                              Endpoint endpoint,
                              KafkaConfig brokerConfig,
                              Time time,
                              RequestChannel requestChannel,
                              Optional<MultiTenantMetadata> multiTenantMetadata,
                              Metrics metrics,
                              CredentialProvider credentialProvider,
                              MemoryPool memoryPool,
                              ApiVersionManager apiVersionManager,
                              ConnectionQuotas connectionQuotas,
                              QuotaFactory.QuotaManagers quotaManagers,
                              AuditLogProvider auditLogProvider,
                              RequestCallback requestCallback,
                              ConfluentMetricsContextProvider confluentMetricsContextProvider,
                              Optional<ReverseNode.ReverseCallback> reverseCallback) {
        this(
                nodeId, 
                endpoint,
                brokerConfig,
                time,
                requestChannel,
                multiTenantMetadata,
                metrics,
                credentialProvider,
                new LogContext(String.format("[listenerType=%s, nodeId=%d]", apiVersionManager.listenerType(), nodeId)),
                memoryPool,
                apiVersionManager,
                connectionQuotas,
                quotaManagers,
                auditLogProvider,
                requestCallback,
                confluentMetricsContextProvider,
                reverseCallback
        );
    }

    NettyKafkaListener(int nodeId,
                       Endpoint endPoint,
                       KafkaConfig brokerConfig,
                       Time time,
                       RequestChannel requestChannel,
                       Optional<MultiTenantMetadata> multiTenantMetadata,
                       Metrics metrics,
                       CredentialProvider credentialProvider,
                       LogContext logContext,
                       MemoryPool memoryPool,
                       ApiVersionManager apiVersionManager,
                       ConnectionQuotas connectionQuotas,
                       QuotaFactory.QuotaManagers quotaManagers,
                       AuditLogProvider auditLogProvider,
                       RequestCallback requestCallback,
                       ConfluentMetricsContextProvider confluentMetricsContextProvider,
                       Optional<ReverseNode.ReverseCallback> reverseCallback) {
        super(endPoint);
        this.boundPort = endPoint.port();
        this.logContext = logContext;
        this.log = logContext.logger(NettyKafkaListener.class);
        this.nodeId = nodeId;
        this.brokerConfig = brokerConfig;
        this.time = time;
        this.requestChannel = requestChannel;
        this.multiTenantMetadata = multiTenantMetadata;
        this.metrics = metrics;
        this.credentialProvider = credentialProvider;
        this.memoryPool = memoryPool;
        this.apiVersionManager = apiVersionManager;
        this.connectionQuotas = connectionQuotas;
        this.quotaManagers = quotaManagers;
        this.auditLogProvider = auditLogProvider;
        // The request audit log filter is built once here and shared by every request handler of
        // this listener.
        this.requestLogFilter = brokerConfig.newDetailedRequestAuditLogFilter();
        this.requestCallback = requestCallback;
        this.confluentMetricsContextProvider = confluentMetricsContextProvider;
        this.reverseCallback = reverseCallback;
        this.uniqueIdGenerator = new UniqueIdGenerator();
        this.listenerName = ListenerName.normalised(endPoint.listener());

        // Listener-prefixed values override broker-wide ones, so a per-listener proxy protocol
        // version or subdomain prefix takes precedence over the global setting.
        final Map<String, Object> listenerConfigs = brokerConfig.valuesWithPrefixOverride(listenerName.configPrefix());
        String proxyProtocolVersion = (String) listenerConfigs.getOrDefault(KafkaConfig.ProxyProtocolVersionProp(), ConfluentConfigs.PROXY_PROTOCOL_VERSION_DEFAULT);
        // This is an exact, case-sensitive match against ProxyProtocol.NONE's string. A version
        // equal to it makes both quota flags true, and any other string makes both false.
        this.shouldEnforceIpQuota = isProxyProtocolNone(proxyProtocolVersion);
        this.shouldEnforceTenantQuota = this.shouldEnforceIpQuota;
        this.subdomainPrefix = (String) listenerConfigs.getOrDefault("confluent.subdomain.prefix", ConfluentConfigs.SUBDOMAIN_PREFIX_DEFAULT);

        this.inetAddressToTenantContext = new InetAddressToTenantContext(
                brokerConfig::trackTenantIDPerIP, brokerConfig::trackAPIKeyPerIP, brokerConfig::trackIpMappingMaxSize);
        // Built from the broker's max delayed operations setting. It schedules the delayed close
        // of throttled streams, and its pending count is registered as a listener gauge below.
        this.scheduledOperationLimiter = new ConcurrentScheduledOperationLimiter(brokerConfig.maxDelayedOperations(), logContext);

        // The LinkedHashMap keeps the listener tag first. Per-thread metrics copy this map and add
        // the network processor tag, while the listener-level metrics use it as is.
        metricTags = new LinkedHashMap<>();
        metricTags.put(LISTENER_METRIC_TAG, endPoint.listener());
        this.listenerMetrics = new NettyKafkaListenerMetrics(metrics, metricTags, logContext);
        listenerMetrics.registerScheduledOperationCountMetric(
                () -> scheduledOperationLimiter.getCurrentDelayedCount());
    }

    @Override
    public void start() {
        if (started.compareAndSet(false, true)) {
            // nettyServer is created only by configure. Starting before configure fails
            // startedFuture and throws, and the started flag stays set, so a later start only
            // warns.
            if (nettyServer == null) {
                RuntimeException exception = new IllegalStateException("NettyServer is not configured yet");
                startedFuture.completeExceptionally(exception);
                throw exception;
            }
            try {
                // Blocks until the server reports its bound port, then stores that port so
                // localPort returns it from then on.
                this.boundPort = nettyServer.start(endpoint.port()).get();
                log.info("Started netty server on port {}", boundPort);
                startedFuture.complete(null);
            } catch (Throwable e) {
                log.error("Failed to start netty server", e);
                startedFuture.completeExceptionally(e);
            }
        } else {
            log.warn("Netty server is already started, ignoring");
        }
    }

    @Override
    public void beginShutdown() {
        // The Netty server shuts down asynchronously. Per-thread selector metrics are closed and
        // both per-thread maps cleared only when its future completes, while everything after this
        // block is closed at once without waiting.
        if (closed.compareAndSet(false, true)) {
            try {
                if (nettyServer != null) {
                    nettyServer.shutdown()
                            .thenRun(() -> {
                                selectorMetrics.values()
                                        .stream()
                                        .filter(Objects::nonNull)
                                        .forEach(Selector.SelectorMetrics::close);
                                selectorMetrics.clear();
                                eventLoopConnectionCount.clear();
                            });
                }
                // The listener and server metric groups are closed before the Metrics instance
                // they were registered in. The shared Metrics passed to the constructor is closed
                // here too.
                Utils.closeQuietly(listenerMetrics, "listenerMetrics");
                if (nettyServerMetrics != null) {
                    Utils.closeQuietly(nettyServerMetrics, "nettyServerMetrics");
                    nettyServerMetrics = null;
                }
                Utils.closeQuietly(metrics, "metrics");
                if (channelBuilder != null) {
                    Utils.closeQuietly(channelBuilder, "channelBuilder");
                    channelBuilder = null;
                }
                if (sslContext != null) {
                    sslContext.close();
                }
                if (connectionMaxAgeManager != null) {
                    connectionMaxAgeManager.close();
                    connectionMaxAgeManager = null;
                }
            } catch (Exception e) {
                log.error("Error shutting down netty server", e);
                // Any failure skips the remaining closes and is rethrown unchecked. The closed
                // flag stays set, so calling again only logs a warning.
                throw new RuntimeException(e);
            }
        } else {
            log.warn("Netty server is already shutting down, ignoring");
        }
    }

    @Override
    public void close() {
        // Delegates to beginShutdown, so close and beginShutdown together release resources once.
        beginShutdown();
    }

    @Override
    public void closeConnectionsWithCredential(PublicCredential credential) {
        // A null credential is ignored with a warning. Otherwise nettyServer must already exist,
        // which means configure has run.
        if (credential == null) {
            log.warn("Received null matching credential to close connections, ignoring");
            return;
        }
        // The request is delivered as a pipeline user event to every tracked HTTP/2 stream
        // channel. Matching the credential is left to whatever handles that event in each stream's
        // pipeline, and channels that are not streams are skipped.
        CloseStreamWithPublicCredentialEvent userEvent = new CloseStreamWithPublicCredentialEvent(credential);
        nettyServer.trackedChannels()
                .stream()
                .filter(Http2StreamChannel.class::isInstance)
                .forEach(channel -> channel.pipeline().fireUserEventTriggered(userEvent));
    }

    @Override
    protected int localPort() {
        // A port of 0 or below means the real port is not known yet, so the server is started
        // here. If start already ran, it only warns and the stored port is returned unchanged.
        if (boundPort <= 0) {
            start();
        }
        return boundPort;
    }

    @Override
    protected void reverseAndAdd(ReverseChannel reverseChannel) {
    }

    @Override
    protected List<KafkaListener.ProcessorMetrics> processorMetrics() {
        return List.of(this);
    }

    ConcurrentScheduledOperationLimiter getScheduledOperationLimiter() {
        return scheduledOperationLimiter;
    }

    @Override
    public ListenerName listenerName() {
        // Derived from the endpoint on every call, giving the same normalised name as the
        // listenerName field.
        return ListenerName.normalised(endpoint.listener());
    }

    @Override
    public Set<String> reconfigurableConfigs() {
        // Only SSL-based listeners that have been configured expose reconfigurable settings. All
        // other listeners report an empty set.
        return sslContext != null ? sslContext.reconfigurableConfigs() : Collections.emptySet();
    }

    @Override
    public void validateReconfiguration(Map<String, ?> configs) throws ConfigException {
        // Without an SSL context there is nothing to check, so any config map passes validation.
        if (sslContext != null) {
            log.debug("Validating reconfiguration for listener {}", listenerName);
            sslContext.validateReconfiguration(configs);
        }
    }

    @Override
    public void reconfigure(Map<String, ?> configs) {
        // Only the SSL context takes new values. Other settings read in configure, such as thread
        // counts or idle time, keep their values.
        if (sslContext != null) {
            log.debug("Reconfiguring listener {}", listenerName);
            sslContext.reconfigure(configs);
        }
    }

    @Override
    public void configure(Map<String, ?> configs) {
        // The SSL context must exist before newNettyServer below, because the server builder
        // receives it.
        if (isSslListener()) {
            sslContext = Http2SslContext.forServer(clientAuthConfigOverride());
            sslContext.configure(configs);
        }
        if (isSaslListener()) {
            // Each rejected SASL case throws before the channel builder and server are built. A
            // bad SASL config therefore leaves nettyServer null, and start will then fail.
            Boolean asyncAuthEnable = (Boolean) configs.get("sasl.server.authn.async.enable");
            if (asyncAuthEnable != null && asyncAuthEnable) {
                throw new InvalidConfigurationException("HTTP/2 listener does not support async SASL authentication");
            }
            List<String> enabledMechanisms = (List<String>) configs.get("sasl.enabled.mechanisms");
            if (enabledMechanisms == null) {
                throw new InvalidConfigurationException("SASL enabled mechanism can not be null for SASL listener");
            }
            if (enabledMechanisms.contains("GSSAPI")) {
                throw new InvalidConfigurationException("HTTP/2 listener does not support GSSAPI SASL mechanism");
            }
        }

        this.configs = configs;
        // The version lambda passes whether the requested version is below 4. For example, version
        // 3 gives true and version 4 gives false.
        this.channelBuilder = ChannelBuilders.serverChannelBuilder(
                listenerName,
                false,
                endpoint.securityProtocol(),
                brokerConfig,
                credentialProvider.credentialCache,
                credentialProvider.tokenCache,
                time,
                logContext,
                version -> apiVersionManager.apiVersionResponse(0, version < 4, true, true),
                requestCallback,
                metrics);

        // The listener setting takes precedence; otherwise the broker's default graceful close
        // timeout is used for every stream handler.
        gracefulCloseTimeoutMs = ConfluentConfigs.getIntValueOrDefault(
                configs, "confluent.protocol.netty.http2.stream.graceful.close.timeout.ms", ConfluentConfigs.HTTP2_STREAM_GRACEFUL_CLOSE_TIMEOUT_MS_DEFAULT);
        // The listener value takes precedence. Otherwise the broker-wide connections.max.idle.ms
        // is used.
        connectionMaxIdleMs.set(ConfluentConfigs.getLongValueOrDefault(
                configs, "connections.max.idle.ms", brokerConfig.getLong("connections.max.idle.ms")));
        // Order matters here. The server needs sslContext and the stream handler creator, and
        // NettyServerMetrics needs the server built just before it.
        this.nettyServer = newNettyServer(configs);
        setupConnectionMaxAgeManager(configs);
        this.nettyServerMetrics = new NettyServerMetrics(configs, metrics, metricTags, nettyServer, time, logContext);
        // Each request handler's TLV provider uses this parser to decode the proxy TLVs forwarded
        // in the stream headers.
        this.proxyTlvParser = ProxyTlvParserUtil.proxyTlvParser(configs);

        // Defaults to false and is handed to each stream's SASL transport.
        enableIPFilteringForLoopbackAddress = ConfluentConfigs.getBooleanValueOrDefault(
                configs, "confluent.k2proxy.enable.ip.filtering.on.loopback", false);
    }

    public Map<String, ?> configs() {
        return configs;
    }

    private BrokerInterceptor newBrokerInterceptor() {
        // A new interceptor is built for every request handler from the stored configs. When quota
        // managers exist, the interceptor is given the broker's request-rate quota manager.
        BrokerInterceptor brokerInterceptor = ConfluentConfigs.buildBrokerInterceptor(ConnectionMode.SERVER, configs);
        if (quotaManagers != null && brokerInterceptor != null) {
            brokerInterceptor.setRequestRateQuotaManager(quotaManagers.requestRate());
        }
        return brokerInterceptor;
    }

    private String clientAuthConfigOverride() {
        // Resolves any listener-specific SSL client authentication setting, so the HTTP/2 SSL
        // context applies the same client-auth rule as the regular channel builders.
        Map<String, Object> configs = ChannelBuilders.channelBuilderConfigs(brokerConfig, listenerName);
        return ChannelBuilders.getSslClientAuthOverride(
                endpoint.securityProtocol(), brokerConfig, listenerName, configs);
    }

    private boolean isSslListener() {
        return endpoint.securityProtocol() == SecurityProtocol.SSL
                || endpoint.securityProtocol() == SecurityProtocol.SASL_SSL;
    }

    private boolean isSaslListener() {
        return endpoint.securityProtocol() == SecurityProtocol.SASL_PLAINTEXT
                || endpoint.securityProtocol() == SecurityProtocol.SASL_SSL;
    }

    private boolean isProxyProtocolNone(String proxyProtocolVersion) {
        return ProxyProtocol.NONE.toString().equals(proxyProtocolVersion);
    }

    NettyServer newNettyServer(Map<String, ?> configs) {
        // Defaults to one thread for accepting connections.
        int numBossThreads = ConfluentConfigs.getIntValueOrDefault(
                configs, "confluent.protocol.netty.num.boss.threads", 1);

        int numWorkerThreads = ConfluentConfigs.getIntValueOrDefault(
                configs, "confluent.protocol.netty.num.worker.threads", 0);
        // 0 means "derive from the number of available processors"
        if (numWorkerThreads == 0) {
            // For example, with 8 available processors this gives 16 worker threads.
            numWorkerThreads = 2 * Runtime.getRuntime().availableProcessors();
        }

        boolean threadAffinityEnabled = ConfluentConfigs.getBooleanValueOrDefault(
                configs, "confluent.protocol.netty.thread.affinity.enabled", false);
        boolean http2FlowControlEnabled = ConfluentConfigs.getBooleanValueOrDefault(
                configs, "confluent.protocol.netty.http2.flow.control.enabled", true);
        // The default of 31457280 bytes is 30 MiB (30 × 1048576) for the connection-level
        // flow-control window.
        int http2ConnectionWindowSize = ConfluentConfigs.getIntValueOrDefault(
                configs, "confluent.protocol.netty.http2.connection.window.size", 31457280);
        int fileTransferChunkSize = ConfluentConfigs.getIntValueOrDefault(
                configs, "confluent.protocol.netty.http2.stream.channel.file.transfer.chunk.size", 8192);
        int byteBufferTransferChunkSize = ConfluentConfigs.getIntValueOrDefault(
                configs, "confluent.protocol.netty.http2.stream.channel.byte.buffer.transfer.chunk.size", 8192);
        // Defaults to 0, and the value is passed through to the server builder unchanged.
        int maxDataTransferPerSendSize = ConfluentConfigs.getIntValueOrDefault(
                configs, "confluent.protocol.netty.http2.stream.channel.max.data.transfer.per.send.size", 0);
        log.info("Creating NettyServer for listener {} with numBossThreads={}, numWorkerThreads={}, " +
                        "threadAffinityEnabled={}, http2FlowControlEnabled={}, http2ConnectionWindowSize={}, " +
                        "fileTransferChunkSize={}, byteBufferTransferChunkSize={}, maxDataTransferPerSendSize={}",
                endpoint.listener(), numBossThreads, numWorkerThreads, threadAffinityEnabled, http2FlowControlEnabled,
                http2ConnectionWindowSize, fileTransferChunkSize, byteBufferTransferChunkSize,
                maxDataTransferPerSendSize);

        // SO_BACKLOG 1024 sets the length of the queue of pending accepted connections on the
        // listening socket.
        return NettyServer.Builder.newServerBuilder(logContext, endpoint.listener(), sslContext, buildStreamHandlerCreator(), NettyServer.NettyServerProtocol.HTTP2)
                .withBossThreads(numBossThreads)
                .withWorkerThreads(numWorkerThreads)
                .withThreadAffinityEnabled(threadAffinityEnabled)
                .withHttp2Settings(createHttp2Settings(configs))
                .withFlowControlEnabled(http2FlowControlEnabled)
                .withHttp2ConnectionWindowSize(http2ConnectionWindowSize)
                .withFileTransferChunkSize(fileTransferChunkSize)
                .withByteBufferTransferChunkSize(byteBufferTransferChunkSize)
                .withMaxDataTransferPerSendSize(maxDataTransferPerSendSize)
                .withOption(ChannelOption.SO_BACKLOG, 1024)
                .build();
    }

    BiFunction<NettyStream, Http2Headers, NettyStream.StreamHandler> buildStreamHandlerCreator() {
        // All per-thread state for a stream is keyed by the thread that runs this creator.
        // buildKafkaRequestHandler, selectorMetrics and the close callback must therefore see the
        // same Thread.currentThread().
        return (stream, headers) -> {
            final K2PStreamMetadata streamMetadata = new K2PStreamMetadata(headers);
            // Header checks run first. An exception thrown here aborts stream creation before any
            // quota is charged.
            validatePhysicalClusterId(streamMetadata);
            validateBrokerId(streamMetadata);
            // InetAddress.getByName(null) returns a loopback address, so a missing client address
            // only logs a warning and the stream proceeds as if it came from loopback.
            if (streamMetadata.clientAddress() == null) {
                log.warn("Client address is not provided in the stream metadata from k2proxy.");
            }

            final InetAddress clientAddress;
            try {
                clientAddress = InetAddress.getByName(streamMetadata.clientAddress());
            } catch (UnknownHostException e) {
                // Without a resolvable address, no per-address quota can be applied, so the stream
                // is rejected.
                throw new RuntimeException("Unable to get client address. No connection quota can be enforced, aborting stream creation.", e);
            }

            // Null when the stream carries no SNI hostname. In that case no tenant id is passed to
            // rate throttling and the connection id gets no bracketed part.
            String lkcId = extractLkcIdFromSni(streamMetadata.sniHostname());
            // Besides throwing TooManyConnectionsException, this can return a throttled handler.
            // In that case the stream gets no authenticator, request handler or per-thread
            // connection count.
            NettyStream.StreamHandler quotaHandler = enforceConnectionQuota(
                stream, clientAddress, lkcId
            );
            if (quotaHandler != null) {
                return quotaHandler;
            }

            Integer clientPort = streamMetadata.clientPort();
            final SaslNettyTransport saslNettyTransport = new SaslNettyTransport(
                    logContext,
                    stream,
                    clientAddress,
                    clientPort,
                    this.enableIPFilteringForLoopbackAddress
            );
            // Creation time and sequence id are captured once and reused by max-age tracking and
            // the close callback, so untracking matches the tracked entry.
            long creationTimeMs = time.milliseconds();
            long seqId = sequenceIdGenerator.getAndIncrement();
            Thread eventLoopThread = Thread.currentThread();

            // Connection id shown in logs: "<clientConnectionId>(<lkcId>)-<remote address and stream number>"
            String composedConnectionId = stream.streamId();
            // For example, with client connection id c1, lkcId x and remote part R, the id is
            // c1(x)-R. Without an lkcId it is c1-R, and without a client id the plain stream id is
            // used.
            if (streamMetadata.clientConnectionId() != null && !streamMetadata.clientConnectionId().isEmpty()) {
                StringBuilder composedConnectionIdBuilder = new StringBuilder(streamMetadata.clientConnectionId());
                if (lkcId != null && !lkcId.isEmpty()) {
                    composedConnectionIdBuilder.append("(").append(lkcId).append(")");
                }
                composedConnectionIdBuilder.append("-").append(StreamIdUtils.remoteAddressAndStreamNumber(stream));
                composedConnectionId = composedConnectionIdBuilder.toString();
            }
            // Every "]" in the prefix is replaced. For example, "[listenerType=T, nodeId=3]"
            // becomes "[listenerType=T, nodeId=3, connectionId=c1(x)-R] ", so every log line of
            // this stream carries its id.
            LogContext streamHandlerLogContext = new LogContext(logContext.logPrefix()
                    .replace("]", ", connectionId=" + composedConnectionId + "] "));
            BrokerServerStreamHandler streamHandler =
                    new BrokerServerStreamHandler(
                            stream,
                            clientAddress,
                            brokerConfig.requestPipeliningMaxInFlightRequestsPerConnection(),
                            gracefulCloseTimeoutMs,
                            listenerMetrics,
                            nettyServerMetrics,
                            brokerConfig.failedAuthenticationDelayMs(),
                            inetAddressToTenantContext,
                            scheduledOperationLimiter,
                            time,
                            brokerConfig.confluentConfig().tenantLatencyMetricEnabled(),
                            connectionMaxIdleMs.get(),
                            brokerConfig.idlenessIgnoredApiKeys(),
                            reverseCallback,
                            streamHandlerLogContext
                    );
            streamHandler.initIdlenessCheck();
            // The handler must exist before the SASL transport receives it and before it is passed
            // as the request handler's proxy channel.
            saslNettyTransport.sendTransport(streamHandler);
            BrokerKafkaRequestHandler kafkaRequestHandler = buildKafkaRequestHandler(stream, clientAddress,
                    streamMetadata, saslNettyTransport, streamHandler, streamHandlerLogContext);
            Runnable onCloseCompleteCallback = onCloseCompleteCallback(stream, eventLoopThread, clientAddress, creationTimeMs,
                    seqId, kafkaRequestHandler);
            // selectorMetrics.get is non-null here because buildKafkaRequestHandler created this
            // thread's entry on the same thread. init runs last, once the request handler and
            // close callback exist.
            streamHandler.init(kafkaRequestHandler, selectorMetrics.get(eventLoopThread), onCloseCompleteCallback);
            if (connectionMaxAgeManager != null) {
                // Registers closeGracefully as the action the max-age manager holds for this
                // stream, using the same id, time and sequence pair that the close callback later
                // untracks.
                connectionMaxAgeManager.trackConnectionAsync(stream.streamId(), creationTimeMs, seqId, streamHandler::closeGracefully);
            }

            return streamHandler;
        };
    }

    private Runnable onCloseCompleteCallback(NettyStream stream, Thread eventLoopThread, InetAddress clientAddress,
                                             long creationTimeMs, long seqId, BrokerKafkaRequestHandler kafkaRequestHandler) {
        // Undoes what stream setup recorded: the thread's connection count and closed-connection
        // metric, the per-address quota entry, the tenant's authenticated count when a tenant was
        // authenticated, and the max-age entry.
        return () -> {
            eventLoopConnectionCount.compute(eventLoopThread, (__, count) -> count - 1);
            selectorMetrics.get(eventLoopThread).connectionClosed.record();
            connectionQuotas.dec(this.listenerName, clientAddress, inetAddressToTenantContext);
            if (kafkaRequestHandler.getAuthenticatedTenantId() != null) {
                connectionQuotas.decAuthenticatedConnectionCount(kafkaRequestHandler.getAuthenticatedTenantId(),
                        connectionQuotas.tenantConnectionQuota());
            }
            if (connectionMaxAgeManager != null) {
                connectionMaxAgeManager.untrackConnectionAsync(stream.streamId(), creationTimeMs, seqId);
            }
        };
    }

    private void validatePhysicalClusterId(K2PStreamMetadata streamMetadata) {
        Optional<String> pkc = brokerPkc();
        final String k2proxyPkc = streamMetadata.pkc();
        // A missing value on either side is tolerated with a warning. Only two present values that
        // differ reject the stream.
        if (pkc.isEmpty() || k2proxyPkc == null || k2proxyPkc.isBlank()) {
            log.warn("Pkc value is not found. broker pkc: {}, k2proxy pkc: {}", pkc.orElse("null"), k2proxyPkc);
            return;
        }
        if (!pkc.get().equals(k2proxyPkc)) {
            // The exception propagates out of the stream handler creator, so a stream addressed to
            // another cluster is never set up.
            throw new IllegalArgumentException(
                    "Invalid physical cluster ID: expected '" + pkc.get() + "' but received '" + k2proxyPkc + "'");
        }
    }

    private void validateBrokerId(K2PStreamMetadata streamMetadata) {
        final Integer k2proxyBrokerId = streamMetadata.brokerId();
        // Streams that carry no broker id are accepted without a check.
        if (k2proxyBrokerId == null) {
            log.debug("Broker ID value is not found. broker ID: {}, k2proxy broker ID: null", nodeId);
            return;
        }
        // Objects.equals boxes nodeId and compares values. For example, nodeId 3 against a header
        // value of 4 throws and aborts the stream.
        if (!Objects.equals(nodeId, k2proxyBrokerId)) {
            throw new IllegalArgumentException(
                    "Invalid broker ID: expected '" + nodeId + "' but received '" + k2proxyBrokerId + "'");
        }
    }

    private Optional<String> brokerPkc() {
        // Empty when there is no multi-tenant metadata or when none of its logical clusters has
        // Kafka metadata. Otherwise it is the physical cluster id of the first such cluster in
        // logicalClusterIds order.
        return multiTenantMetadata
                .stream()
                .flatMap(mtMetadata -> mtMetadata.logicalClusterIds().stream())
                .map(logicalClusterId -> multiTenantMetadata.get().metadata(logicalClusterId))
                .filter(logicalCluster -> logicalCluster instanceof KafkaLogicalClusterMetadata)
                .findFirst()
                .map(logicalCluster -> (KafkaLogicalClusterMetadata) logicalCluster)
                .map(KafkaLogicalClusterMetadata::physicalClusterId);
    }

    private BrokerKafkaRequestHandler buildKafkaRequestHandler(NettyStream nettyStream,
                                                               InetAddress clientAddress,
                                                               K2PStreamMetadata streamMetadata,
                                                               SaslNettyTransport saslNettyTransport,
                                                               RequestChannel.ProxyChannel proxyChannel,
                                                               LogContext streamHandlerLogContext) {
        // On first use this also seeds the thread's connection count with 0. The increment below
        // depends on that seed, because compute on a missing key would unbox a null count.
        Selector.SelectorMetrics sensors = selectorMetrics(channelBuilder.securityMechanisms());
        ChannelMetadataRegistry metadataRegistry = new NettyMetadataRegistry(sensors);
        metadataRegistry.registerClientInformation(ClientInformation.EMPTY);
        final NettyProxyTlvProvider proxyTlvProvider = new NettyProxyTlvProvider(log, proxyTlvParser);
        // TLV type 227 carries the network context forwarded by k2proxy
        proxyTlvProvider.addTlv(227, streamMetadata.pp2Cfltv2NetworkContext());

        // The TLV is read back through the provider, so this listener's parser decides the decoded
        // value. computedValue is then cast to NetworkContext, so any other type there would fail
        // with a ClassCastException.
        ProxyTlv networkContextTlv = proxyTlvProvider.tlv(CloudProxyTlvParser.NETWORK_CONTEXT_TLV_TYPE);
        if (networkContextTlv != null) {
            NetworkContext networkContext = (NetworkContext) networkContextTlv.computedValue();
            // Cipher information is registered only when the network context carries a TLS result.
            // Otherwise the registry keeps none.
            if (networkContext.hasConnectionContext() && networkContext.getConnectionContext().hasTlsResult()) {
                String cipherSuite = networkContext.getConnectionContext().getTlsResult().getCipherSuite();
                String tlsVersion = networkContext.getConnectionContext().getTlsResult().getTlsVersion();
                CipherInformation cipherInformation = new CipherInformation(cipherSuite, tlsVersion);
                metadataRegistry.registerCipherInformation(cipherInformation);
            } else {
                log.debug("No TLS result found in the NetworkContext TLV");
            }
        } else {
            log.debug("No NetworkContext TLV found in the proxy protocol TLVs");
        }

        // A supplier defers building the authenticator until the request handler asks for one.
        // SASL builders use the SASL transport, while SSL and plaintext builders build
        // authenticators from the stream and the client address.
        final Supplier<Authenticator> authenticatorCreator;
        if (channelBuilder instanceof SaslChannelBuilder saslChannelBuilder) {
            authenticatorCreator = () -> saslChannelBuilder.buildServerAuthenticator(
                    nettyStream.streamId(),
                    metadataRegistry,
                    saslNettyTransport
            );
        } else if (channelBuilder instanceof SslChannelBuilder sslChannelBuilder) {
            log.warn("Authentication isn't setup to use SASL. Defaulting to Netty ssl authenticator");
            authenticatorCreator = () -> sslChannelBuilder.buildNettyAuthenticator(nettyStream, clientAddress);
        } else if (channelBuilder instanceof PlaintextChannelBuilder plaintextChannelBuilder) {
            log.warn("Authentication isn't setup to use SASL. Defaulting to Netty plaintext authenticator");
            authenticatorCreator = () -> plaintextChannelBuilder.buildNettyAuthenticator(nettyStream, clientAddress);
        } else {
            // Any other builder type rejects the stream from inside the creator.
            throw new IllegalStateException("Unsupported channel builder type: " + channelBuilder.getClass().getName());
        }

        Thread eventLoopThread = Thread.currentThread();
        // Raises the thread's connection count and connection-created metric. The close callback
        // lowers both again when the stream finishes closing.
        eventLoopConnectionCount.compute(eventLoopThread, (__, count) -> count + 1);
        selectorMetrics.get(eventLoopThread).connectionCreated.record();
        // Request ids come from a generator shared by all streams of this listener and seeded with
        // the current time.
        return new BrokerKafkaRequestHandler(
                nodeId,
                nettyStream,
                time,
                brokerConfig.socketRequestMaxBytes(),
                () -> uniqueIdGenerator.generate(time.milliseconds()),
                newBrokerInterceptor(),
                metrics,
                sensors,
                listenerMetrics,
                inetAddressToTenantContext,
                streamMetadata.sniHostname(),
                apiVersionManager,
                new ProduceConsumeAuditLogTracker(),
                memoryPool,
                requestChannel,
                requestCallback,
                auditLogProvider,
                requestLogFilter,
                authenticatorCreator,
                saslNettyTransport,
                metadataRegistry,
                proxyChannel,
                connectionQuotas,
                quotaManagers,
                proxyTlvProvider,
                confluentMetricsContextProvider,
                streamHandlerLogContext
        );
    }

    private Selector.SelectorMetrics selectorMetrics(Set<String> securityMechanisms) {
        Thread eventLoopThread = Thread.currentThread();
        Selector.SelectorMetrics eventLoopMetrics = selectorMetrics.get(eventLoopThread);
        if (eventLoopMetrics == null) {
            // The count entry is created together with the metrics, which keeps the per-thread
            // maps in step for the increments and decrements elsewhere.
            eventLoopConnectionCount.put(eventLoopThread, 0);
            Map<String, String> metricTags = new HashMap<>(this.metricTags);
            // For example, with listener EXTERNAL and thread w-1, the tags become
            // listener=EXTERNAL and networkProcessor=w-1, giving each thread its own metric set.
            metricTags.put(NETWORK_PROCESSOR_METRIC_TAG, eventLoopThread.getName());
            // The connection-count supplier reads this thread's live count, so the gauge follows
            // later changes without being re-registered. The next supplier always reports 0.
            eventLoopMetrics = new Selector.SelectorMetrics(
                    metrics,
                    LISTENER_METRIC_GROUP_PREFIX,
                    metricTags,
                    false,
                    false,
                    log,
                    time,
                    new HashSet<>(),
                    securityMechanisms,
                    () -> eventLoopConnectionCount.get(eventLoopThread),
                    () -> 0
            );
            selectorMetrics.put(eventLoopThread, eventLoopMetrics);
        }
        return eventLoopMetrics;
    }

    /**
     * On the first call the manager is created with both values. Later calls update only the
     * maximum age and keep the original minimum expire interval.
     */
    private void setupConnectionMaxAgeManager(Map<String, ?> configs) {
        long connectionMaxAgeMs = ConfluentConfigs.getLongValueOrDefault(
                configs, "connections.max.age.ms", ConfluentConfigs.CONNECTIONS_MAX_AGE_MS_DEFAULT);
        long connectionMinExpireIntervalMs = ConfluentConfigs.getLongValueOrDefault(
                configs, "connection.min.expire.interval.ms", ConfluentConfigs.CONNECTIONS_MIN_EXPIRE_INTERVAL_DEFAULT);
        if (connectionMaxAgeManager == null) {
            connectionMaxAgeManager = new ConnectionMaxAgeManager(
                    listenerMetrics, time, connectionMaxAgeMs, connectionMinExpireIntervalMs);
        } else {
            connectionMaxAgeManager.setConnectionMaxAgeTime(connectionMaxAgeMs);
        }
    }

    /**
     * The defaults are 153600 bytes (150 × 1024) for the initial stream window, 16384 bytes for
     * the maximum frame size, and 2147483647 (Integer.MAX_VALUE) concurrent streams.
     */
    static Http2Settings createHttp2Settings(Map<String, ?> configs) {
        int initialWindowSize = ConfluentConfigs.getIntValueOrDefault(
                configs, "confluent.protocol.netty.http2.initial.window.size", 153600);
        int maxFrameSize = ConfluentConfigs.getIntValueOrDefault(
                configs, "confluent.protocol.netty.http2.max.frame.size", 16384);
        long maxConcurrentStreams = ConfluentConfigs.getLongValueOrDefault(
                configs, "confluent.protocol.netty.http2.max.concurrent.streams", 2147483647L);
        return new Http2Settings()
                .initialWindowSize(initialWindowSize)
                .maxFrameSize(maxFrameSize)
                .maxConcurrentStreams(maxConcurrentStreams);
    }

    @Override
    public Map<String, String> metricTags() {
        // Returns the listener-level tag map only. Per-thread tags live in copies made in
        // selectorMetrics.
        return metricTags;
    }

    @Override
    public int delayedThrottledNewConnectionCount() {
        return 0;
    }

    private String extractLkcIdFromSni(String sniHostname) {
        // A null or empty hostname yields no logical cluster id. Any other hostname is parsed
        // using the listener's subdomain prefix.
        if (sniHostname == null || sniHostname.isEmpty()) {
            return null;
        }
        
        PathAwareSniHostName pathAwareSniHostName = new PathAwareSniHostName(sniHostname,subdomainPrefix);
        return pathAwareSniHostName.logicalClusterId();
    }

    private NettyStream.StreamHandler enforceConnectionQuota(
            NettyStream stream,
            InetAddress clientAddress,
            String lkcId) {

        // The hard connection-count limit is checked before rate throttling. Exceeding it throws,
        // which aborts stream creation with no handler.
        if (connectionQuotas.violateConnectionCountQuota(listenerName, clientAddress)) {
            log.debug("Stream from {} is rejected due to violating connection quota", clientAddress);
            throw new TooManyConnectionsException(clientAddress.toString());
        }

        // Rate throttling receives both quota flags and the lkcId, which may be null when no SNI
        // was sent.
        long throttleTimeMs = connectionQuotas.incrementAndGetConnectionRateThrottleTime(
            this.listenerName, clientAddress, this.shouldEnforceIpQuota,
            lkcId, this.shouldEnforceTenantQuota
        );

        // A throttle time of 0 or less returns null, and the caller then builds a full handler.
        if (throttleTimeMs > 0) {
            return createThrottledStreamHandler(
                    stream,
                    clientAddress,
                    throttleTimeMs,
                    "connection quota",
                    inetAddressToTenantContext);

        }

        return null;
    }

    private NettyStream.StreamHandler createThrottledStreamHandler(
            NettyStream stream,
            InetAddress clientAddress,
            long throttleTimeMs,
            String quotaType,
            InetAddressToTenantMapping tenantMapping) {

        log.warn("Stream from {} throttled for {} ms due to {}", clientAddress, throttleTimeMs, quotaType);
        // The stream is not closed now. The limiter closes it after throttleTimeMs (for example
        // 500), so the client sees a delayed close rather than an immediate rejection.
        scheduledOperationLimiter.handleDelayedOperation(stream, throttleTimeMs, stream::closeStream);

        // The no-op handler ignores traffic. Its handleClose releases the per-address quota entry,
        // which a throttled stream would otherwise never release because it has no close callback.
        return new NettyStream.NoOpStreamHandler() {
            @Override
            public void handleClose() {
                NettyKafkaListener.this.connectionQuotas.dec(NettyKafkaListener.this.listenerName,
                                                             clientAddress,
                                                             tenantMapping);
            }
        };
    }


}
