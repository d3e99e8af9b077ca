package kafka.network.netty;

import io.confluent.kafka.multitenant.InetAddressToTenantContext;
import io.opentelemetry.context.Context;

import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;

import kafka.network.ConnectionQuotas;
import kafka.network.RequestChannel;
import kafka.server.QuotaFactory;

import org.apache.kafka.common.errors.InvalidRequestException;
import org.apache.kafka.common.memory.MemoryPool;
import org.apache.kafka.common.metrics.Metrics;
import org.apache.kafka.common.metrics.internals.ConfluentMetricsContextProvider;
import org.apache.kafka.common.network.Authenticator;
import org.apache.kafka.common.network.ChannelMetadataRegistry;
import org.apache.kafka.common.network.ClientInformation;
import org.apache.kafka.common.network.CommonConnectionThrottledException;
import org.apache.kafka.common.network.ListenerName;
import org.apache.kafka.common.network.ProduceConsumeAuditLogTracker;
import org.apache.kafka.common.network.ProduceQuotaConnectionThrottledException;
import org.apache.kafka.common.network.ProxyTlvProvider;
import org.apache.kafka.common.network.RequestCallback;
import org.apache.kafka.common.network.Selector;
import org.apache.kafka.common.network.netty.AbstractNettyAuthenticatorHandler;
import org.apache.kafka.common.network.netty.NettyChannelMetrics;
import org.apache.kafka.common.network.netty.NettyStream;
import org.apache.kafka.common.protocol.ApiKeys;
import org.apache.kafka.common.protocol.ReadableBuf;
import org.apache.kafka.common.requests.AbstractRequest;
import org.apache.kafka.common.requests.ApiVersionsRequest;
import org.apache.kafka.common.requests.RequestContext;
import org.apache.kafka.common.requests.RequestHeader;
import org.apache.kafka.common.requests.RequestLogFilter;
import org.apache.kafka.common.security.auth.AuthenticationContext;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.apache.kafka.common.security.auth.KafkaPrincipalSerde;
import org.apache.kafka.common.security.authenticator.SaslNettyTransport;
import org.apache.kafka.common.security.authenticator.SaslServerAuthenticator;
import org.apache.kafka.common.utils.LogContext;
import org.apache.kafka.common.utils.Time;
import org.apache.kafka.network.ConnectionThrottledException;
import org.apache.kafka.network.Session;
import org.apache.kafka.server.ApiVersionManager;
import org.apache.kafka.server.audit.AuditLogProvider;
import org.apache.kafka.server.interceptor.BrokerInterceptor;

import scala.Option;
import scala.reflect.ClassTag;

public class BrokerKafkaRequestHandler extends AbstractNettyAuthenticatorHandler {

  private final NettyKafkaListenerMetrics listenerMetrics;
  private final Supplier<Long> requestIdGenerator;
  private final ApiVersionManager apiVersionManager;
  private final ProduceConsumeAuditLogTracker produceConsumeAuditLogTracker;
  private final MemoryPool memoryPool;
  private final RequestChannel requestChannel;
  private final RequestCallback requestCallback;
  private final RequestLogFilter requestLogFilter;
  private final RequestChannel.ProxyChannel proxyChannel;
  private final ConnectionQuotas connectionQuotas;
  private final QuotaFactory.QuotaManagers quotaManagers;
  private final ProxyTlvProvider proxyTlvProvider;
  private final ConfluentMetricsContextProvider confluentMetricsContextProvider;
  /**
   * Tenant ID whose connection passed the tenant connection quota check. This is set during the
   * onAuthenticatedTenantConnection callback.
   */
  private String authenticatedTenantId;

  public BrokerKafkaRequestHandler(
      int socketServerId, NettyStream stream, Time time, int socketRequestMaxBytes,
      Supplier<Long> requestIdGenerator,
      BrokerInterceptor interceptor,
      Metrics metrics,
      Selector.SelectorMetrics sensors,
      NettyKafkaListenerMetrics listenerMetrics,
      InetAddressToTenantContext inetAddressToTenantContext,
      String sniHostName,
      ApiVersionManager apiVersionManager,
      ProduceConsumeAuditLogTracker produceConsumeAuditLogTracker,
      MemoryPool memoryPool,
      RequestChannel requestChannel,
      RequestCallback requestCallback,
      AuditLogProvider auditLogProvider,
      RequestLogFilter requestLogFilter,
      Supplier<Authenticator> authenticatorCreator,
      SaslNettyTransport saslNettyTransport,
      ChannelMetadataRegistry metadataRegistry,
      RequestChannel.ProxyChannel proxyChannel,
      ConnectionQuotas connectionQuotas,
      QuotaFactory.QuotaManagers quotaManagers,
      ProxyTlvProvider proxyTlvProvider,
      ConfluentMetricsContextProvider confluentMetricsContextProvider,
      LogContext logContext) {
    super(logContext, time, stream, saslNettyTransport, authenticatorCreator,
        socketRequestMaxBytes, interceptor, Optional.ofNullable(auditLogProvider), metadataRegistry,
        inetAddressToTenantContext, sniHostName, metrics, sensors, new NettyChannelMetrics());
    this.listenerMetrics = listenerMetrics;
    this.requestIdGenerator = requestIdGenerator;
    this.apiVersionManager = apiVersionManager;
    this.produceConsumeAuditLogTracker = produceConsumeAuditLogTracker;
    this.memoryPool = memoryPool;
    this.requestChannel = requestChannel;
    this.requestCallback = requestCallback;
    this.requestLogFilter = requestLogFilter;
    this.proxyChannel = proxyChannel;
    this.connectionQuotas = connectionQuotas;
    this.quotaManagers = quotaManagers;
    this.proxyTlvProvider = proxyTlvProvider;
    this.confluentMetricsContextProvider = confluentMetricsContextProvider;
    // Registers the per-connection metrics as soon as the stream id is known, before any request
    // is handled.
    this.sensors.maybeRegisterConnectionMetrics(stream.streamId());
  }

  /**
   * Hook called when a tenant connection is successfully authenticated. Enforces tenant connection
   * quota using ConnectionQuotas, then runs the produce quota precheck.
   *
   * @param tenantPrefix The tenant ID of the authenticated connection
   * @param connectionId The connection ID
   * @throws CommonConnectionThrottledException if the tenant connection quota is exceeded
   */
  @Override
  protected void onAuthenticatedTenantConnection(String tenantPrefix, String connectionId) {
    // A default of zero or below turns off tenant connection counting, and only the produce quota
    // precheck runs.
    double tenantQuotaDouble = connectionQuotas.tenantConnectionQuota().defaultMaxConnections();

    if (tenantQuotaDouble > 0) {
      try {
        // Use ConnectionQuotas to count the connection and throttle if the quota is exceeded
        connectionQuotas.incAuthenticatedConnectionCountMaybeThrottle(
            tenantPrefix,
            connectionQuotas.tenantConnectionQuota());

        // Remember the tenant whose connection passed the quota check
        authenticatedTenantId = tenantPrefix;

        log.debug(
            "Tenant connection quota check passed for tenantId={}, connectionId={}",
            tenantPrefix, connectionId);

      } catch (ConnectionThrottledException e) {
        log.debug(
            "Tenant connection quota exceeded for tenantId={}, connectionId={}, throttling "
                + "connection for {} ms: {}",
            tenantPrefix, connectionId, e.throttleTimeMs, e.getMessage());

        // Convert the generic ConnectionThrottledException to our specific Common
        // exception type
        throw new CommonConnectionThrottledException(e.entity, e.startThrottleTimeMs,
            e.throttleTimeMs);
      } catch (Exception e) {
        log.debug(
            "Unexpected error during tenant connection quota check for tenantId={}, "
                + "connectionId={}, closing connection: {}",
            tenantPrefix, connectionId, e.getMessage());
        // Any other failure is logged and rethrown, so the connection is not admitted and
        // authenticatedTenantId stays unset.
        throw e;
      }
    }

    // Check if we should throttle this connection due to produce quota violations
    enforceProduceQuotaPrecheck(tenantPrefix, connectionId);
  }

  /**
   * Proactively enforce produce quota at connection establishment time.
   *
   * @param tenantPrefix The tenant ID of the authenticated connection
   * @param connectionId The connection ID
   */
  private void enforceProduceQuotaPrecheck(String tenantPrefix, String connectionId) {
    // With no quota managers there is nothing to check, and the connection is allowed.
    if (quotaManagers == null) {
      return;
    }

    // Stays zero if the lookup throws, so a failed check allows the connection instead of
    // throttling it.
    long throttleTimeMs = 0;
    try {
      // Create a session for quota checking
      Session session = new Session(
          authenticator.principal(),
          authenticator.authenticationContext().clientAddress());

      // Extract client ID from metadata registry for quota tracking.
      // Fall back to an empty string when no client ID has been registered.
      String clientId = Optional.ofNullable(metadataRegistry.clientId())
          .orElse("");
      // For the synchronous precheck only the throttle time returned by the produce quota
      // manager is used.
      throttleTimeMs = quotaManagers.produce().getThrottleTimeMs(session, clientId, time.milliseconds());
    } catch (IllegalArgumentException e) {
      // Metric system error. Allow connection with logging.
      log.warn("Quota check failed due to metric system error for tenantId={}, connectionId={}, "
              + "allowing connection",
          tenantPrefix, connectionId, e);
    } catch (Exception e) {
      log.warn("Unexpected error during quota check for tenantId={}, connectionId={}, "
          + "allowing connection", tenantPrefix, connectionId, e);
    }

    // If quota is exceeded, reject the connection with a throttling exception
    if (throttleTimeMs > 0) {
      log.debug(
          "Produce quota precheck failed for tenantId={}, connectionId={}, throttling "
              + "connection for {} ms",
          tenantPrefix, connectionId, throttleTimeMs);

      // The start time is read again here, so it can come slightly after the time used for the
      // quota lookup.
      throw new ProduceQuotaConnectionThrottledException(
          tenantPrefix, time.milliseconds(), throttleTimeMs);
    }

    log.debug("Produce quota precheck passed for tenantId={}, connectionId={}", tenantPrefix,
        connectionId);
  }

  /**
   * Check if the given API is enabled based on the API version manager.
   *
   * @param header The request header to check
   * @return true if the API is enabled, false otherwise
   */
  @Override
  public boolean isApiEnabled(RequestHeader header) {
    return apiVersionManager.isApiEnabled(header.apiKey(), header.apiVersion());
  }

  /**
   * Handle the received request. This includes checking the header, building the request
   * context and sending the request to the request channel.
   */
  @Override
  protected void handleRequest(ReadableBuf requestBuffer,
                               RequestHeader requestHeader,
                               String streamId,
                               long seqId,
                               boolean isProxyMode,
                               long currentTimeMs) {
    if (requestHeader == null) {
      // Copies the unread bytes into the exception message. For a large buffer this makes a long
      // message.
      byte[] byteArray = new byte[requestBuffer.remaining()];
      requestBuffer.nioBuffer().get(byteArray);
      throw new InvalidRequestException("Invalid request, unable to parse request header. "
          + "Bytes: " + Arrays.toString(byteArray));
    } else {
      // The registered id is compared with the header afterwards, because the registry can keep an
      // earlier client id. A mismatch is only logged.
      metadataRegistry.registerClientId(requestHeader.clientId());
      if (!Objects.equals(metadataRegistry.clientId(), requestHeader.clientId())) {
        log.debug("Detected multiple client ids sent in the connection: stream id - {} "
                + "registered client id - {} received client id - {}", streamId,
            metadataRegistry.clientId(), requestHeader.clientId());
      }
    }

    // Build request context
    RequestContext requestContext = newRequestContext(requestHeader, streamId, isProxyMode,
        authenticator.principalSerde(), authenticator.principal(),
        authenticator.authenticationContext(), metadataRegistry.clientInformation());

    // Build and send Request to topic handlers
    RequestChannel.Request request = createRequest(requestBuffer, seqId, requestContext);
    try {
      requestCallback.onRequest(requestContext.principal(),
          request.body(ClassTag.apply(AbstractRequest.class)),
          Optional.ofNullable(requestHeader.data().clientId()), Optional.of(requestContext.listenerName()));
      // ApiVersions reports the client software name and version directly. Other requests report
      // what is already known only once, on the first request after authentication.
      if (requestHeader.apiKey() == ApiKeys.API_VERSIONS) {
        // Parse ApiVersions request to extract client information, if valid
        ApiVersionsRequest apiVersionsRequest = request.body(ClassTag
            .apply(ApiVersionsRequest.class));
        // An invalid ApiVersions request still goes to the request channel, but its client
        // information is not registered.
        if (apiVersionsRequest.isValid()) {
          ClientInformation clientInformation = new ClientInformation(
              apiVersionsRequest.data().clientSoftwareName(),
              apiVersionsRequest.data().clientSoftwareVersion());
          metadataRegistry.registerClientInformation(clientInformation);

          interceptor.onApiVersionsRequest(clientInformation, requestHeader.clientId(), requestContext.principal(), metrics);
        }
      } else if (seqId == firstRequestIdAfterAuthentication()) {
        maybeReportClientInformation(metrics);
      }

      log.debug("Sending request (api key = {}) for seqId = {} on stream {}, correlation id = {}",
          requestHeader.apiKey(),
          request.sequenceId(),
          streamId,
          requestHeader.correlationId());
      // The receive is recorded before the request is sent, so the metric counts requests that
      // were handed off.
      sensors.recordCompletedReceive(streamId, request.sizeInBytes(), currentTimeMs);
      requestChannel.sendRequest(request);
    } catch (Throwable t) {
      log.error("Error while handling request (api key = {}) for seqId = {} on stream {}, correlation id = {}",
          requestHeader.apiKey(), seqId, streamId, requestHeader.correlationId(), t);
      // The wrapper tells the caller that the request buffer already belongs to the request, so it
      // must not release it again.
      throw new RequestBufferAlreadyReleasedButNotHandledException(t);
    }
  }

  /**
   * Create a Request object to be sent to the request channel for topic handlers.
   *
   * @param requestBuffer the request buffer to be processed
   * @param seqId sequence number for the request
   * @param requestContext the request context containing headers and other metadata
   * @return a Request object containing the request and its metadata
   */
  private RequestChannel.Request createRequest(ReadableBuf requestBuffer, long seqId, RequestContext requestContext) {
    // The request is tagged with the root tracing context and no envelope. The first argument is
    // fixed at -1.
    return new RequestChannel.Request(-1,
        requestContext, time.nanoseconds(), memoryPool, requestBuffer, requestChannel.metrics(),
        Option.empty(), Context.root(), metrics.eventEmitter(),
        auditLogProvider.orElse(null), requestLogFilter, seqId, proxyChannel);
  }

  /** Build the request context. */
  private RequestContext newRequestContext(
      RequestHeader header,
      String channelId,
      boolean isProxyMode,
      Optional<KafkaPrincipalSerde> kafkaPrincipalSerde,
      KafkaPrincipal principal,
      AuthenticationContext auth,
      ClientInformation clientInformation) {
    // Each context takes a new id from requestIdGenerator, so the generator is called once per
    // request.
    BrokerInterceptor.RequestContextOptions requestContextOptions = new BrokerInterceptor.RequestContextOptions(header,
      channelId,
      requestIdGenerator.get(),
      auth.clientAddress(),
      Optional.ofNullable(saslNettyTransport).map(SaslNettyTransport::clientPort),
      principal,
      ListenerName.normalised(auth.listenerName()),
      auth.securityProtocol(),
      clientInformation,
      metrics,
      null,
      false, kafkaPrincipalSerde, auth, produceConsumeAuditLogTracker,
      isProxyMode,
      null, false, confluentMetricsContextProvider, proxyTlvProvider);
    return interceptor.newContext(requestContextOptions);
  }

  /** Get the maximum request size. */
  public int maxReceiveSize() {
    // Before authentication completes, a SASL authenticator's own buffer limit applies. Once it
    // completes, the configured socket request maximum applies.
    if (authenticator.complete()) {
      return socketRequestMaxBytes;
    } else {
      return authenticator instanceof SaslServerAuthenticator
          ? ((SaslServerAuthenticator) authenticator).maxNetInBufferSize()
          : socketRequestMaxBytes;
    }
  }

  @Override
  protected void onAuthenticatedSessionExpired(String connectionId) {
    log.debug("Session expired for connectionId: {}", connectionId);
    // Counts connections closed because their authenticated session expired.
    listenerMetrics.recordExpiredConnectionKilled();
  }

  private void maybeReportClientInformation(Metrics metrics) {
    ClientInformation clientInformation = metadataRegistry.clientInformation();
    String clientId = metadataRegistry.clientId();
    // Applies the same rule as isSomeClientInformationAvailable: either non-empty client
    // information or a non-empty client id.
    final boolean someInformationAvailable =
        !ClientInformation.isNullOrEmpty(clientInformation)
            || (clientId != null && !clientId.isEmpty());

    // Call onApiVersionsRequest also when some of the important information is available.
    if (someInformationAvailable) {
      interceptor.onApiVersionsRequest(clientInformation, clientId, principal(), metrics);
    }
  }

  public static boolean isSomeClientInformationAvailable(
      ClientInformation clientInformation, String clientId) {
    return !ClientInformation.isNullOrEmpty(clientInformation)
        || (clientId != null && !clientId.isEmpty());
  }

  /**
   * Get the tenant ID associated with this handler's connection.
   * Returns null if the tenant connection quota check has not passed for this connection.
   *
   * @return The tenant ID for this connection, or null if not available
   */
  public String getAuthenticatedTenantId() {
    // Stays null when the tenant quota is disabled, when the check fails or throws, or before
    // authentication.
    return authenticatedTenantId;
  }

  /**
   * Notify the interceptor about an authenticated disconnection when a channel is closed.
   *
   * @param connectionId the connection ID (channel ID)
   */
  public void notifyAuthenticatedDisconnection(String connectionId) {
    // Only authenticated connections are reported, so every report follows an authentication.
    if (interceptor != null && isAuthenticationComplete()) {
      // Call the interceptor method
      try {
        interceptor.onAuthenticatedDisconnection(
            connectionId,
            authenticator.authenticationContext().clientAddress(),
            authenticator.principal(),
            metrics);
      } catch (Exception e) {
        // Interceptor errors are logged and swallowed, so a failing interceptor cannot stop the
        // channel from closing.
        log.warn("Error notifying interceptor about authenticated disconnection for connection {}", connectionId, e);
      }
    }
  }
}
