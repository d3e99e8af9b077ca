/*
 * Authenticates one Netty connection and then forwards its requests. Each request buffer is parsed
 * into a header. Until the authenticator reports completion, the raw bytes go through the SASL
 * transport into the authenticator. After that, requests go to the subclass's handleRequest,
 * unless a SASL handshake starts a server re-authentication or the session has expired. The
 * success and failure paths record authentication timing and counts by mechanism, tenant and PROXY
 * protocol, and they also fire interceptor callbacks, track tenants by client address and write
 * audit events. Re-authentication replaces the authenticator field with a fresh instance from the
 * supplier, so every later call reads the new one. Subclasses decide which APIs are enabled and
 * how authenticated requests are handled.
 */
package org.apache.kafka.common.network.netty;

import io.confluent.kafka.multitenant.InetAddressToTenantContext;
import io.confluent.kafka.multitenant.MultiTenantPrincipal;
import io.confluent.kafka.multitenant.TenantMetadata;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;

import javax.security.sasl.SaslServer;

import org.apache.kafka.common.KafkaException;
import org.apache.kafka.common.errors.AuthenticationException;
import org.apache.kafka.common.errors.AuthenticationTimeoutException;
import org.apache.kafka.common.errors.InvalidRequestException;
import org.apache.kafka.common.errors.SslAuthenticationException;
import org.apache.kafka.common.metrics.Metrics;
import org.apache.kafka.common.metrics.Sensor;
import org.apache.kafka.common.network.Authenticator;
import org.apache.kafka.common.network.ChannelMetadataRegistry;
import org.apache.kafka.common.network.CipherInformation;
import org.apache.kafka.common.network.ClientInformation;
import org.apache.kafka.common.network.CommonConnectionThrottledException;
import org.apache.kafka.common.network.DelayedResponseAuthenticationException;
import org.apache.kafka.common.network.NetworkReceive;
import org.apache.kafka.common.network.ProxyProtocol;
import org.apache.kafka.common.network.PublicCredential;
import org.apache.kafka.common.network.ReauthenticationContext;
import org.apache.kafka.common.network.Selector;
import org.apache.kafka.common.protocol.ApiKeys;
import org.apache.kafka.common.protocol.ReadableBuf;
import org.apache.kafka.common.requests.RequestHeader;
import org.apache.kafka.common.security.auth.AuthenticationContext;
import org.apache.kafka.common.security.auth.ConfluentPrincipal;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.apache.kafka.common.security.auth.SaslAuthenticationContext;
import org.apache.kafka.common.security.auth.SecurityProtocol;
import org.apache.kafka.common.security.authenticator.SaslNettyTransport;
import org.apache.kafka.common.security.authenticator.SaslServerAuthenticator;
import org.apache.kafka.common.utils.LogContext;
import org.apache.kafka.common.utils.Time;
import org.apache.kafka.server.audit.AuditEventStatus;
import org.apache.kafka.server.audit.AuditLogProvider;
import org.apache.kafka.server.audit.DefaultAuthenticationEvent;
import org.apache.kafka.server.interceptor.BrokerInterceptor;
import org.slf4j.Logger;

public abstract class AbstractNettyAuthenticatorHandler {
    /**
     * Sentinel sequence value; validateParameters rejects any sequence id at or below zero, so
     * this value can never be passed to parseAndSubmitKafkaRequest.
     */
    public static final long NO_SEQUENCE = -1L;
    /**
     * Controls the minimum interval between successive server-side re-authentications (one second)
     */
    protected static final long MIN_REAUTH_INTERVAL_ONE_SECOND_NANOS = 1000L * 1000L * 1000L;

    /**
     * Key names for the data map attached to successful authentication audit events in
     * auditAuthenticationSuccess.
     */
    protected static final String CLIENT_SOFTWARE = "CLIENT_SOFTWARE";
    protected static final String CLIENT_SOFTWARE_VERSION = "CLIENT_SOFTWARE_VERSION";
    protected static final String TLS_VERSION = "TLS_VERSION";
    protected static final String CIPHER_SUITE = "CIPHER_SUITE";

    protected final Logger log;
    protected final Time time;
    protected final NettyStream stream;
    protected final SaslNettyTransport saslNettyTransport;
    protected final Supplier<Authenticator> authenticatorCreator;
    /**
     * Not final because maybeBeginServerReauthentication swaps in a new instance; completion,
     * principal, mechanism and expiry checks all read whichever instance is current.
     */
    protected Authenticator authenticator;

    /**
     * Nanosecond time at which the last server-side re-authentication started.
     */
    protected long lastReauthenticationStartNanos;
    /**
     * Zero means no attempt is being timed; it is set on the first authentication round and
     * cleared back to zero when the attempt ends, either way.
     */
    protected long authenticationStartTimeNanos;

    protected final BrokerInterceptor interceptor;
    protected final Optional<AuditLogProvider> auditLogProvider;

    protected final ChannelMetadataRegistry metadataRegistry;
    protected final InetAddressToTenantContext inetAddressToTenantContext;
    private final String sniHostname;

    protected final Metrics metrics;
    protected final Selector.SelectorMetrics sensors;
    protected final NettyChannelMetrics channelMetrics;
    protected final int socketRequestMaxBytes;

    /**
     * Holds -1 until the first request arrives after authentication completes, and is set only
     * once; re-authentication does not reset it.
     */
    private long firstRequestIdAfterAuthentication = -1L;

    public AbstractNettyAuthenticatorHandler(LogContext logContext, Time time, NettyStream stream,
                                             SaslNettyTransport saslNettyTransport,
                                             Supplier<Authenticator> authenticatorCreator,
                                             int socketRequestMaxBytes, BrokerInterceptor interceptor,
                                             Optional<AuditLogProvider> auditLogProvider,
                                             ChannelMetadataRegistry metadataRegistry,
                                             InetAddressToTenantContext inetAddressToTenantContext,
                                             String sniHostname, Metrics metrics,
                                             Selector.SelectorMetrics sensors, NettyChannelMetrics channelMetrics) {
        this.log = logContext.logger(getClass());
        this.time = time;
        this.stream = stream;
        this.saslNettyTransport = saslNettyTransport;
        this.authenticatorCreator = authenticatorCreator;
        // The first authenticator is created eagerly, and construction fails with a
        // NullPointerException if the supplier returns null.
        this.authenticator = Objects.requireNonNull(authenticatorCreator.get());
        this.interceptor = interceptor;
        this.auditLogProvider = auditLogProvider;
        this.metadataRegistry = metadataRegistry;
        this.inetAddressToTenantContext = inetAddressToTenantContext;
        this.sniHostname = sniHostname;
        this.socketRequestMaxBytes = socketRequestMaxBytes;
        this.metrics = metrics;
        this.sensors = sensors;
        this.channelMetrics = channelMetrics;
    }

    /**
     * When this returns false for a parsed header, parseRequestHeader throws
     * InvalidRequestException, both before and after authentication.
     */
    protected abstract boolean isApiEnabled(RequestHeader header);

    /**
     * May receive a null header when the header could not be parsed on an already authenticated
     * connection; the buffer has then been rewound.
     */
    protected abstract void handleRequest(ReadableBuf requestBuffer, final RequestHeader requestHeader , String connectionId,
                                          long sequenceId, boolean isProxyModeLocal, long currentTimeMs) throws InvalidRequestException;

    /**
     * Called only on the first successful authentication, never on re-authentication, and only
     * when the principal carries a tenant cluster id.
     */
    protected void onAuthenticatedTenantConnection(String tenantId, String connectionId) {
        this.log.debug("Authenticated tenant connection: tenantId={}, connectionId={}", tenantId, connectionId);
    }

    /**
     * Called after an asynchronous close has been requested for a request that arrived past the
     * session expiration.
     */
    protected void onAuthenticatedSessionExpired(String connectionId) {
        this.log.debug("Authenticated session expired for connection: {}", connectionId);

    }

    /**
     * Returns -1 until a request has been submitted after authentication completed.
     */
    public long firstRequestIdAfterAuthentication() {
        return this.firstRequestIdAfterAuthentication;
    }

    /**
     * Parses the request header and either passes the request to the authenticator or, once
     * authentication is complete, submits it for processing.
     * @param requestBuffer The request buffer to parse and submit
     * @param connectionId The ID of the connection from which this request was received
     * @param sequenceId Sequence number of the request on this connection
     * @return the parsed request header, or null if it could not be parsed
     */
    public RequestHeader parseAndSubmitKafkaRequest(ReadableBuf requestBuffer, String connectionId, long sequenceId) {
        // Fails fast with IllegalArgumentException on a null buffer or connection id, or a
        // sequence id of zero or less.
        validateParameters(requestBuffer, connectionId, sequenceId);

        final long currentTimeMs = time.milliseconds();
        // Always false on this path; it is still threaded through to the SASL transport and
        // handleRequest.
        final boolean isProxyModeLocal = false;
        // Bytes are counted before parsing, so requests whose header cannot be parsed are still
        // included in the received-bytes metric.
        sensors.recordBytesReceived(connectionId, requestBuffer.remaining(), currentTimeMs);
        RequestHeader requestHeader = parseRequestHeader(requestBuffer, connectionId);

        // During authentication the header may be null; authenticate then passes correlation id -1
        // and a null api key to the transport.
        if (!isAuthenticationComplete()) {
            authenticate(requestBuffer, requestHeader, connectionId, sequenceId, isProxyModeLocal);
        } else {
            // Captures the sequence id of the first post-authentication request; the debug line
            // prints "null" for the api key when the header was unparsable.
            if (firstRequestIdAfterAuthentication == -1) {
                firstRequestIdAfterAuthentication = sequenceId;
                log.debug("For connection {}, first request id after authentication is " +
                        "{} with api key {}",
                    connectionId, firstRequestIdAfterAuthentication, requestHeader != null ? requestHeader.apiKey() : "null");
            }

            // An unparsable header after authentication skips the re-authentication and expiry
            // checks and still reaches handleRequest, and the method returns null.
            if (requestHeader == null) {
                handleRequest(requestBuffer, null, connectionId, sequenceId, isProxyModeLocal, currentTimeMs);
                return null;
            }

            // A SASL_HANDSHAKE starts re-authentication only if maybeBeginServerReauthentication
            // returns true; if it returns false (re-auth disabled, or within one second of the
            // last start), the handshake falls through to the expiry check and is handled as an
            // ordinary request.
            if (requestHeader.apiKey() == ApiKeys.SASL_HANDSHAKE &&
                maybeBeginServerReauthentication(requestBuffer,
                                                 time::nanoseconds,
                                                 requestHeader,
                                                 connectionId,
                                                 sequenceId,
                                                 isProxyModeLocal)) {
                log.debug("Re-authentication started for connection {}, sequence id {}, api key {}",
                          connectionId, sequenceId, requestHeader.apiKey());
            } else {
                long nowNanos = time.nanoseconds();
                // The expiry check applies only to requests that did not start re-authentication;
                // an expired session's request is dropped rather than handled, yet its header is
                // still returned.
                if (authenticationSessionExpired(nowNanos)) {
                    log.debug("Disconnecting expired stream: {}", connectionId);
                    // The close is asynchronous; its outcome is only logged by the listener in
                    // closeStream.
                    closeStream("session expiration", connectionId);
                    onAuthenticatedSessionExpired(connectionId);
                } else {
                    handleRequest(requestBuffer, requestHeader, connectionId, sequenceId, isProxyModeLocal, currentTimeMs);
                }
            }
        }
        return requestHeader;
    }

    public RequestHeader parseRequestHeader(ReadableBuf requestBuffer, String connectionId) {
        RequestHeader requestHeader = null;
        try {
            // Parsing advances the buffer, and any Throwable is swallowed, so a malformed header
            // yields null instead of an exception.
            requestHeader = RequestHeader.parse(requestBuffer);
            log.debug("Parsed request header for connection {}: {}", connectionId, requestHeader);
        } catch (Throwable e) {
            // Rewinding restores the start of the buffer so the authenticator or handleRequest can
            // read the request from the beginning.
            requestBuffer.rewind();
            log.debug("Failed to parse request header for connection {} {}", connectionId, e.getMessage());
        }
        // Only a parsed header can be rejected as disabled; the exception propagates out of
        // parseAndSubmitKafkaRequest without closing the stream here.
        if (requestHeader != null && !isApiEnabled(requestHeader)) {
            throw new InvalidRequestException("Received request api key " + requestHeader.apiKey() +
                " with version " + requestHeader.apiVersion() + " which is not enabled.");
        }

        return requestHeader;
    }

    public boolean isAuthenticationComplete() {
        return this.authenticator.complete();
    }

    private void authenticate(ReadableBuf requestBuffer, final RequestHeader requestHeader , String connectionId,
                                                  long sequenceId, boolean isProxyModeLocal) {

        // The start time is marked only when none is pending, so a multi-round SASL exchange is
        // timed from its first round until it succeeds or fails.
        maybeMarkAuthenticationStartTime();
        try {
            // authn send/receive will read the buffer
            requestBuffer.rewind();
            // The header parse had advanced the position, so after the rewind the copied array
            // holds the whole request, header included.
            final byte[] requestBytes = requestBuffer.readArray(requestBuffer.remaining());
            int correlationId = -1;
            ApiKeys apiKeys = null;
            if(requestHeader != null) {
                correlationId = requestHeader.correlationId();
                apiKeys = requestHeader.apiKey();
            }
            // requestInfo runs before authenticate() so the authenticator's exchange has this
            // request's bytes, sequence and correlation ids available.
            saslNettyTransport.requestInfo(sequenceId, correlationId, apiKeys, requestBytes, isProxyModeLocal);
            this.authenticator.authenticate();
            // Completion is checked after every round, so success metrics fire only on the round
            // that finishes the exchange.
            if (isAuthenticationComplete()) {
                recordAuthenticationSuccessfulMetrics(connectionId);
            }
        } catch (AuthenticationException e) {
            // AuthenticationException is rethrown wrapped rather than handled, so this method
            // neither records failure metrics nor closes the stream for it.
            throw new DelayedResponseAuthenticationException(e);
        } catch (CommonConnectionThrottledException e) {
            // throttling exceptions propagate to the caller
            throw e;
        } catch (Exception e) {
            // Any other exception is logged, counted as a failure, and ends with an error response
            // attempt and a stream close.
            handleAuthenticationFailure(connectionId, e);
        }

        // The buffer is closed only when no exception escapes; the rethrown cases skip this line.
        requestBuffer.close();
    }

    /**
     * Failure metrics are recorded before the error response is attempted and the stream is
     * closed.
     */
    public void handleAuthenticationFailure(String connectionId, Exception e) {
        logAuthenticationFailureMetrics(connectionId, e);
        sendAuthenticationFailureResponseAndClose(connectionId);
    }

    public void logAuthenticationFailureMetrics(String connectionId, Exception e) {
        this.log.info("Stream failed authentication for connection {}, exception: {}", connectionId, e.getMessage());
        recordAuthenticationFailureMetrics(connectionId, e);
    }

    public void sendAuthenticationFailureResponseAndClose(String connectionId) {
        try {
            // The authenticator sends the error response; an IOException here only means the
            // client did not get it, and the finally block closes the stream in every case.
            this.authenticator.handleAuthenticationFailure();
        } catch (IOException ex) {
            // Exception indicates that we were unable to send the error response to the client
            this.log.error("Unable to handle authn failure, closing stream", ex);
        } finally {
            closeStream("authentication failure", connectionId);
        }
    }

    /**
     * A null expiration means the session never expires. The difference is compared with zero
     * instead of comparing the raw values, so it stays correct if nanoTime wraps. Example:
     * expiration 1000 and now 1000 gives 0, not expired; now 1001 gives 1, expired.
     */
    public boolean authenticationSessionExpired(long nowNanos) {
        Long sessionExpirationTimeNanos = authenticator.serverSessionExpirationTimeNanos();
        return sessionExpirationTimeNanos != null && nowNanos - sessionExpirationTimeNanos > 0;
    }

    public boolean maybeBeginServerReauthentication(ReadableBuf requestBuffer, Supplier<Long> nowNanosSupplier,
                                                    final RequestHeader requestHeader , String connectionId,
                                                    long sequenceId, boolean isProxyModeLocal) {
        // Returning false here leaves the current authenticator untouched, so the handshake
        // proceeds as a normal request.
        if (authenticator.serverSessionExpirationTimeNanos() == null) {
            // Re-authentication is disabled
            return false;
        }
        long nowNanos = nowNanosSupplier.get();
        // Zero means no re-authentication has started yet. Example: last start 5_000_000_000 and
        // now 5_500_000_000 gives a difference of 0.5 s, under the one-second minimum, so the call
        // returns false.
        if (lastReauthenticationStartNanos != 0 && nowNanos - lastReauthenticationStartNanos < MIN_REAUTH_INTERVAL_ONE_SECOND_NANOS) {
            return false;
        }
        // Stamped before the attempt, so even a failed re-authentication starts a new one-second
        // window.
        lastReauthenticationStartNanos = nowNanos;
        try {
            // authn send/receive will read the buffer
            requestBuffer.rewind();
            // The handshake request, rewound to its start, is wrapped as a NetworkReceive so the
            // new authenticator can read it through the context.
            NetworkReceive saslHandshakeNetworkReceive = new NetworkReceive(connectionId, requestBuffer.nioBuffer());
            // The context is built from the old authenticator before the field is replaced, so the
            // new one can draw on the previous session.
            ReauthenticationContext reauthenticationContext = new ReauthenticationContext(authenticator,
                    saslHandshakeNetworkReceive, nowNanos);
            // No request bytes are passed here, unlike in authenticate, because the handshake
            // travels inside the reauthentication context.
            saslNettyTransport.requestInfo(sequenceId, requestHeader.correlationId(), requestHeader.apiKey(), null, isProxyModeLocal);
            // Once replaced, isAuthenticationComplete reflects the new authenticator, so later
            // requests go through authenticate() until it completes.
            authenticator = authenticatorCreator.get();
            authenticator.reauthenticate(reauthenticationContext);
        } catch (AuthenticationException e) {
            throw new DelayedResponseAuthenticationException(e);
        } catch (Exception ex) {
            handleAuthenticationFailure(connectionId, ex);
        }

        requestBuffer.close();

        // Returns true even when a handled failure has closed the stream; the caller then only
        // logs that re-authentication started.
        return true;
    }

    /**
     * Sequence ids must be strictly positive, so both 0 and NO_SEQUENCE are rejected.
     */
    private static void validateParameters(ReadableBuf requestBuffer, String connectionId, long sequenceId) {
        if (requestBuffer == null) {
            throw new IllegalArgumentException("Request buffer cannot be null");
        }
        if (connectionId == null) {
            throw new IllegalArgumentException("Connection id cannot be null");
        }
        if (sequenceId <= 0) {
            throw new IllegalArgumentException("Invalid sequence id: " + sequenceId);
        }
    }

    /**
     * The stream close completes asynchronously; success and failure are only logged, and nothing
     * waits on the future.
     */
    private void closeStream(String cause, String connectionId) {
        this.stream.closeStream()
                .addListener(AsyncExceptionHandler.safe(future -> {
                    if (future.isSuccess()) {
                        log.info("Closed stream {} on {}.", connectionId, cause);
                    } else {
                        log.info("Failure when closing stream {} on {}.", connectionId, cause,
                                future.cause());
                    }
                }));
    }

    /**
     * Successful authentications are counted per channel before being classified. Example: the
     * first completion raises the count to 1 and is an initial login; the next completion raises
     * it to 2 and counts as a re-authentication.
     */
    private void recordAuthenticationSuccessfulMetrics(String connectionId) {
        maybeMarkAuthenticationEndTime();
        this.channelMetrics.increaseSuccessfulAuthentications(1);
        long readyTimeMs = time.milliseconds();
        boolean isReauthentication = this.channelMetrics.successfulAuthentications() > 1;
        if (isReauthentication) {
            sensors.successfulReauthentication.record(1.0, readyTimeMs);
            if (authenticator.reauthenticationLatencyMs() == null)
                this.log.warn("Should never happen: re-authentication latency for a re-authenticated channel was null; continuing...");
            else
                sensors.reauthenticationLatency.record(
                        (double) authenticator.reauthenticationLatencyMs(), readyTimeMs);
        } else {
            // Only the initial authentication fires the tenant hook, the interceptor notification,
            // tenant-by-address tracking, the no-reauth sensor and the success audit.
            sensors.successfulAuthentication.record(1.0, readyTimeMs);

            if (hasMultiTenantPrincipal()) {
                onAuthenticatedTenantConnection(authenticatedLkcId(), connectionId);
            }
            maybeNotifyConnectionAdded(connectionId);
            maybeTrackInetAddressToTenant();

            if (!authenticator.connectedClientSupportsReauthentication()) {
                sensors.successfulAuthenticationNoReauth.record(1.0, readyTimeMs);
            }
            auditAuthenticationSuccess(connectionId);
        }
        this.log.debug("Successfully {}authenticated with {}", isReauthentication ? "re-" : "",
                connectionId);
        // Runs for both initial and re-authentication, passing the tenant cluster id or an empty
        // string when the principal has none.
        maybeRecordNewConnectionMetrics(true, hasMultiTenantPrincipal() ? authenticatedLkcId() : "");
    }

    private void recordAuthenticationFailureMetrics(String connectionId, Exception e) {
        maybeMarkAuthenticationEndTime();
        if (e instanceof AuthenticationException) {
            AuthenticationException authException = (AuthenticationException) e;
            // The tenant id for the new-connection metrics comes from the exception's error info.
            maybeRecordNewConnectionMetrics(false, authException.errorInfo().logicalClusterId());
            // Uses > 0, unlike the success path's > 1, because failures do not increment the
            // success count; any earlier success makes this a failed re-authentication.
            boolean isReauthentication = this.channelMetrics.successfulAuthentications() > 0;
            if (isReauthentication) {
                sensors.failedReauthentication.record();
            } else {
                sensors.failedAuthentication.record();

                if (interceptor != null) {
                    interceptor.onFailedAuthentication(connectionId, saslNettyTransport.clientAddress(), metrics);
                }

                if (e instanceof SslAuthenticationException)
                    sensors.failedHandshake.record();
            }

            // A delayed-response wrapper is unwrapped so that the timeout check, log message and
            // audit event all use the underlying exception.
            AuthenticationException originalException = authException instanceof DelayedResponseAuthenticationException ? ((DelayedResponseAuthenticationException) authException).getCause() : authException;
            if (originalException instanceof AuthenticationTimeoutException)
                sensors.timedOutAuthentication.record();
            String exceptionMessage = originalException.logMessage();
            auditAuthenticationFailure(originalException);
            this.log.info("Failed {}authentication with {} ({})", isReauthentication ? "re-" : "", connectionId, exceptionMessage);
        } else if (e instanceof IOException) {
            maybeRecordNewConnectionMetrics(false, "");
            this.log.debug("Connection with {} disconnected", connectionId, e);
            sensors.failedConnection.record();
        } else {
            // Any other exception is counted only as a failed connection; no new-connection
            // metrics are recorded for it.
            this.log.warn("Unexpected error from {}; closing connection", connectionId, e);
            sensors.failedConnection.record();
        }
    }

    public void maybeRecordNewConnectionMetrics(boolean success, String logicalClusterId) {
        channelMetrics.maybeRecordRegisterTime(sensors.connectionRegisterTime);
        channelMetrics.maybeRecordHandshakeTime(sensors.transportHandshakeTime);
        // The register, handshake and authentication-time recorders are each conditional, so
        // repeated calls on one channel do not double-record a duration already reset.
        maybeRecordAuthenticationTime(sensors.connectionAuthenticationTime, sensors.connectionAuthenticationTimeMapByMechanism);
        if (success) {
            // A missing SNI hostname is counted only for successful logins that carry a tenant id;
            // connections without one are not counted.
            if (sniHostname == null || sniHostname.isEmpty()) {
                if (!logicalClusterId.isEmpty()) {
                    Sensor missingSniSensor = sensors.missingSniByTenant.get(logicalClusterId);
                    // The per-tenant sensor is created lazily the first time a tenant id is seen,
                    // stored in sensors.missingSniByTenant, and later calls reach it through the
                    // same map.
                    if (missingSniSensor == null) {
                        missingSniSensor = sensors.createSensor(logicalClusterId + "-missing-sni-hostname:");
                        sensors.missingSniByTenant.put(logicalClusterId, missingSniSensor);

                        Map<String, String> metricsTagsWithTenant = new LinkedHashMap<>(sensors.tags());
                        metricsTagsWithTenant.put("tenant", logicalClusterId);
                        // The authenticationId tag comes from whichever connection first creates
                        // this tenant's sensor; later connections record into that sensor whatever
                        // their own id.
                        metricsTagsWithTenant.put("authenticationId",getAuthenticationId());
                        missingSniSensor.add(sensors.createMeter(metricsTagsWithTenant,
                                "missing-sni-hostname",
                                "connections with missing SNI hostname"));
                    }
                    missingSniSensor.record(1.0, time.milliseconds(), false);
                }
            }

            ProxyProtocol proxyProtocol = metadataRegistry.proxyProtocol();
            // Connections without a PROXY protocol header are not counted; each protocol version
            // gets its own lazily created, cached sensor.
            if (proxyProtocol != ProxyProtocol.NONE) {
                Sensor proxyProtocolSensor = sensors.connectionsByProxyProtocol.get(proxyProtocol);
                if (proxyProtocolSensor == null) {
                    proxyProtocolSensor = sensors.createSensor(proxyProtocol.name() + "-connections-created");
                    sensors.connectionsByProxyProtocol.put(proxyProtocol, proxyProtocolSensor);

                    Map<String, String> metricsTagsWithProxyProtocol =
                            new LinkedHashMap<>(sensors.tags());
                    metricsTagsWithProxyProtocol.put("proxyProtocolVersion", proxyProtocol.name());
                    proxyProtocolSensor.add(sensors.createMeter(metricsTagsWithProxyProtocol,
                            "proxy-protocol-connections-created",
                            "connections by PROXY protocol"));
                }
                proxyProtocolSensor.record();
            }
            // Success and failure counts are kept per SASL mechanism, with the DEFAULT entry as
            // fallback.
            maybeRecordAuthenticationCount(sensors.connectionAuthenticationSuccessMapByMechanism, time);
        } else {
            maybeRecordAuthenticationCount(sensors.connectionAuthenticationFailureMapByMechanism, time);

            // A failure with a non-empty cluster id counts toward that tenant's LKC
            // validation-failure meter, which is created lazily once per tenant id.
            if (!logicalClusterId.isEmpty()) {
                Sensor sensor = sensors.connectionLkcValidationFailureMapByTenant.get(logicalClusterId);
                if (sensor == null) {
                    sensor = sensors.createSensor(logicalClusterId + "-lkc-validation-failure:");
                    sensors.connectionLkcValidationFailureMapByTenant.put(logicalClusterId, sensor);

                    Map<String, String> metricsTagsWithTenant = new LinkedHashMap<>(sensors.tags());
                    metricsTagsWithTenant.put("tenant", logicalClusterId);
                    sensor.add(sensors.createMeter(metricsTagsWithTenant,
                            "failed-lkc-validation",
                            "connections with failed LKC validation"));
                }
                sensor.record(1.0, time.milliseconds(), false);
            }
        }
    }

    /**
     * Looks up the current authenticator's mechanism and falls back to the "DEFAULT" entry, so the
     * map needs a DEFAULT sensor for any mechanism it lacks.
     */
    public void maybeRecordAuthenticationCount(Map<String, Sensor> authenticationCountMapByMechanism, Time time) {
        authenticationCountMapByMechanism
                .getOrDefault(authenticator.securityMechanism(), authenticationCountMapByMechanism.get("DEFAULT"))
                .record(1.0, time.milliseconds(), false);
    }

    public void maybeRecordAuthenticationTime(Sensor authenticationTime, Map<String, Sensor> authenticationTimeMapByMechanism) {
        // A recorded time of zero means nothing is pending; resetting to zero afterwards ensures
        // each measured duration is recorded once.
        if (channelMetrics.authenticationTimeNanos() > 0) {
            authenticationTime.record(channelMetrics.authenticationTimeNanos());
            authenticationTimeMapByMechanism
                    .getOrDefault(authenticator.securityMechanism(), authenticationTimeMapByMechanism.get("DEFAULT"))
                    .record(channelMetrics.authenticationTimeNanos());
            channelMetrics.authenticationTimeNanos(0L);
        }
    }

    /**
     * Only the first call of an attempt sets the start, so later rounds do not move it.
     */
    private void maybeMarkAuthenticationStartTime() {
        if (authenticationStartTimeNanos == 0) {
            authenticationStartTimeNanos = time.nanoseconds();
        }
    }

    /**
     * Stores the elapsed time for maybeRecordAuthenticationTime and clears the start, so the next
     * authentication attempt is timed from scratch.
     */
    private void maybeMarkAuthenticationEndTime() {
        if (authenticationStartTimeNanos != 0) {
            channelMetrics.authenticationTimeNanos(time.nanoseconds() - authenticationStartTimeNanos);
            authenticationStartTimeNanos = 0;
        }
    }

    /**
     * With failOnError any Throwable becomes a KafkaException naming the connection; otherwise
     * null is returned after logging.
     */
    private KafkaPrincipal channelPrincipal(boolean failOnError, String connectionId) {
        try {
            return authenticator.principal();
        } catch (Throwable t) {
            log.error("Could not determine channel principal", t);
            if (failOnError)
                throw new KafkaException("Could not determine KafkaPrincipal for " + connectionId, t);
            else
                return null;
        }
    }

    /**
     * True only after completion, with a SASL server authenticator, and a principal that is a
     * MultiTenantPrincipal with a non-null cluster id.
     */
    public boolean hasMultiTenantPrincipal() {
        return this.authenticator.complete()
                && this.authenticator instanceof SaslServerAuthenticator
                && this.authenticatedLkcId() != null;
    }

    public KafkaPrincipal principal() {
        return this.authenticator.principal();
    }

    /**
     * Returns an empty string for principals that are not ConfluentPrincipal; it is used as the
     * authenticationId metric tag.
     */
    public String getAuthenticationId() {
        return principal() instanceof ConfluentPrincipal ? ((ConfluentPrincipal)principal()).authenticationId() : "";
    }

    /**
     * Returns null for any principal that is not a MultiTenantPrincipal; callers treat null as "no
     * tenant".
     */
    public String authenticatedLkcId() {
        if (this.principal() instanceof MultiTenantPrincipal) {
            MultiTenantPrincipal multiTenantPrincipal = (MultiTenantPrincipal) this.principal();
            return multiTenantPrincipal.tenantMetadata().clusterId;
        }
        return null;
    }

    /**
     * Empty before completion or when no principal exists. Non-Confluent principals use getName
     * and no network id. A SASL context with no SaslServer is reported as "MTLS", and a non-SASL
     * context leaves the mechanism null.
     */
    public Optional<PublicCredential> publicCredential() {
        if (!this.authenticator.complete()) return Optional.empty();
        final KafkaPrincipal principal = this.authenticator.principal();
        if (principal == null) return Optional.empty();
        final String authenticationId = principal instanceof ConfluentPrincipal
                ? ((ConfluentPrincipal)principal).authenticationId()
                : principal.getName();
        final Optional<String> networkId = principal instanceof ConfluentPrincipal
                ? ((ConfluentPrincipal)principal).networkId()
                : Optional.empty();
        final AuthenticationContext authenticationContext = this.authenticator.authenticationContext();
        final SecurityProtocol securityProtocol = authenticationContext.securityProtocol();
        String saslMechanism = null;
        if (authenticationContext instanceof SaslAuthenticationContext) {
            SaslServer saslServer = ((SaslAuthenticationContext) authenticationContext).server();
            saslMechanism = saslServer != null ? saslServer.getMechanismName() : "MTLS";
        }
        return Optional.of(PublicCredential.authenticatedCredential(authenticationId, networkId, securityProtocol, saslMechanism));
    }

    /**
     * Logs a successful authentication event if an audit log provider is present.
     */
    private void auditAuthenticationSuccess(String connectionId) {
        // The principal is fetched outside the try, so a KafkaException from channelPrincipal
        // propagates instead of being logged as an audit error.
        auditLogProvider.ifPresent(logProvider -> {
            KafkaPrincipal principal = channelPrincipal(true, connectionId);
            try {
                ClientInformation clientInformation = metadataRegistry.clientInformation();
                CipherInformation cipherInformation = metadataRegistry.cipherInformation();
                DefaultAuthenticationEvent authenticationEvent = new DefaultAuthenticationEvent(
                        principal, authenticator.authenticationContext(), AuditEventStatus.SUCCESS);

                Map<String, Object> dataMap = new HashMap<>();
                // TLS and client-software keys are added only when the registry has that
                // information, so the data map may be empty.
                if (cipherInformation != null) {
                    dataMap.put(TLS_VERSION, cipherInformation.protocol());
                    dataMap.put(CIPHER_SUITE, cipherInformation.cipher());
                }
                if (clientInformation != null) {
                    dataMap.put(CLIENT_SOFTWARE, clientInformation.softwareName());
                    dataMap.put(CLIENT_SOFTWARE_VERSION, clientInformation.softwareVersion());
                }
                authenticationEvent.setData(dataMap);
                logProvider.logEvent(authenticationEvent, saslNettyTransport.isProxyModeLocal());
            } catch (Exception exception) {
                // on failure the authentication event is not logged
                log.error("Unexpected error while authentication success audit event for principal: {}", principal, exception);
            }
        });
    }

    /**
     * Logs a failed authentication event if an audit log provider is present.
     */
    private void auditAuthenticationFailure(final AuthenticationException authenticationException) {
        auditLogProvider.ifPresent(logProvider -> {
            try {
                // Failure events carry no principal, only the authentication context and the
                // underlying exception.
                DefaultAuthenticationEvent authenticationEvent = new DefaultAuthenticationEvent(null,
                        authenticator.authenticationContext(), authenticationException);
                logProvider.logEvent(authenticationEvent, saslNettyTransport.isProxyModeLocal());
            } catch (Exception exception) {
                // on failure the authentication event is not logged
                log.error("Unexpected error while authentication failure audit event. ", exception);
            }
        });
    }

    private void maybeNotifyConnectionAdded(String connectionId) {
        // With no interceptor configured the notification is skipped; otherwise a principal lookup
        // failure throws KafkaException.
        if (this.interceptor != null) {
            interceptor.onAuthenticatedConnection(connectionId, this.saslNettyTransport.clientAddress(),
                    this.channelPrincipal(true, connectionId),
                    this.metrics,
                    this.metadataRegistry);
        }
    }

    /**
     * Records the authenticated tenant against the client address when tracking is enabled.
     */
    public void maybeTrackInetAddressToTenant() {
        // Tracking requires a non-null context with tracking enabled, a SASL server authenticator,
        // and a MultiTenantPrincipal whose metadata and cluster id are both non-null; otherwise
        // nothing is recorded.
        if (this.inetAddressToTenantContext != null && this.inetAddressToTenantContext.isTrackInetAddressToTenantEnabled() && this.authenticator instanceof SaslServerAuthenticator) {
            KafkaPrincipal kafkaPrincipal = principal();
            if (kafkaPrincipal instanceof MultiTenantPrincipal) {
                MultiTenantPrincipal multiTenantPrincipal = (MultiTenantPrincipal) kafkaPrincipal;
                TenantMetadata tenantMetadata = multiTenantPrincipal.tenantMetadata();
                if (tenantMetadata != null) {
                    String tenantId = tenantMetadata.clusterId;

                    if (tenantId != null) {
                        this.inetAddressToTenantContext.trackTenantIdByInetAddress(this.saslNettyTransport.clientAddress(), tenantId);
                    }
                }
            }
        }
    }
}
