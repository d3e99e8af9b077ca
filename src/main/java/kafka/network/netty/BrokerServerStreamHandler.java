/*
 * Runs the broker side of one HTTP/2 stream that carries Kafka requests. Incoming ByteBuf chunks
 * are queued and reassembled into whole requests, and each request is submitted to the request
 * handler with a sequence id that only grows. Responses arrive through receiveResponseFromKafka
 * and are moved onto the event loop. They are written in the order of their sequence ids; a
 * response that arrives early is parked in pipelinedResponses until the earlier ones complete. The
 * fields processingRequestId, pipelinedRequests, throttled and state together decide when the next
 * buffer may be parsed, and response completion, processed notifications and unmute each reopen
 * that gate. Authentication failures and throttling mute parsing and defer a close or an unmute
 * through a shared limiter, and a stream can also be handed off as a reverse channel.
 */
package kafka.network.netty;

import io.confluent.kafka.multitenant.InetAddressToTenantContext;
import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.http2.Http2ResetFrame;
import io.netty.util.ReferenceCountUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import kafka.network.ConcurrentScheduledOperationLimiter;
import kafka.network.RequestChannel;

import org.apache.kafka.common.errors.AuthenticationException;
import org.apache.kafka.common.network.CommonConnectionThrottledException;
import org.apache.kafka.common.network.DelayedResponseAuthenticationException;
import org.apache.kafka.common.network.InvalidReceiveException;
import org.apache.kafka.common.network.ProduceQuotaConnectionThrottledException;
import org.apache.kafka.common.network.PublicCredential;
import org.apache.kafka.common.network.ReverseChannel;
import org.apache.kafka.common.network.ReverseNode;
import org.apache.kafka.common.network.Selector;
import org.apache.kafka.common.network.TransferableChannel;
import org.apache.kafka.common.network.netty.AbstractDirectSendTransport;
import org.apache.kafka.common.network.netty.ByteBufReceive;
import org.apache.kafka.common.network.netty.NettyStream;
import org.apache.kafka.common.network.netty.PendingResponse;
import org.apache.kafka.common.network.netty.State;
import org.apache.kafka.common.protocol.ApiKeys;
import org.apache.kafka.common.protocol.ReadableBuf;
import org.apache.kafka.common.requests.RequestHeader;
import org.apache.kafka.common.utils.LogContext;
import org.apache.kafka.common.utils.Time;
import org.slf4j.Logger;

import scala.Option;

/**
 * Stream handler for Kafka broker server connections over netty-http2 with Kafka request/response processing.
 * This extends AbstractDirectSendTransport to leverage the generic send handling infrastructure,
 * while adding Kafka-specific request processing, authentication, throttling, and pipelining support.
 */
public class BrokerServerStreamHandler extends AbstractDirectSendTransport implements NettyStream.StreamHandler,
    RequestChannel.ProxyChannel {

    /**
     * Set by init and null until then; processReceivedBuffers and handleUserEvent use it without a
     * null check, so init has to run before data or events arrive.
     */
    private BrokerKafkaRequestHandler kafkaRequestHandler;
    private Runnable onCloseCompleteCallback;

    /**
     * When empty, reverseStream closes the stream instead of handing it off.
     */
    private Optional<ReverseNode.ReverseCallback> reverseCallback;

    private final NettyKafkaListenerMetrics listenerMetrics;
    private final NettyServerMetrics nettyServerMetrics;
    /**
     * Passed through to every request-metrics update made by this handler and by
     * SendResponsePendingResponse.
     */
    private final boolean tenantLatencyMetricEnabled;
    /**
     * incrementAndGet makes the first id 1 and later ids grow by one, so an id never equals the -1
     * sentinel used by processingRequestId.
     */
    private final AtomicLong sequenceIdGenerator = new AtomicLong(0L);
    // Queue to store pending received buffers read from the socket before processing them
    private final Queue<ByteBuf> receivedBufs = new ArrayDeque<>();
    /**
     * The request being assembled across chunks. It is created lazily when parsing starts and
     * reset to null once a request completes or on cleanup.
     */
    private ByteBufReceive pendingRequestBuf = null;
    // Id of the request for which response is being processed, -1 if none
    private long processingRequestId = -1;
    /**
     * Set by mute and cleared by unmute. While true, canProcessRequest is false, so chunks keep
     * piling up in receivedBufs unparsed.
     */
    private boolean throttled = false;
    /**
     * Set only by reverseStream. From then on handleData throws and handleClose does nothing,
     * because the underlying stream now belongs to the reverse channel.
     */
    private boolean reversed = false;
    /**
     * Upper bound on pipelinedRequests.size() for parsing to continue. With a value of 1, a new
     * request is parsed only while no earlier one is waiting for its response.
     */
    private final int pipeliningMaxInflight;
    /**
     * Ids of requests whose processing has been acknowledged but whose responses are not sent yet,
     * kept in arrival order. The head is the only id whose response may be written next.
     */
    private final Queue<Long> pipelinedRequests; // sequenceIds
    /**
     * Responses that are ready but not at the head of pipelinedRequests, keyed by sequence id,
     * until handleCompletedResponse promotes them.
     */
    private final Map<Long, PendingResponse> pipelinedResponses;
    /**
     * Delay after which closeGracefully forces closeImmediately if work is still pending.
     */
    private final int gracefulCloseTimeoutMs;

    // Kafka-specific security controls
    private final int failedAuthenticationDelayMs;
    /**
     * A null value turns off the address-to-key tracking in handleAuthenticationFailure.
     */
    private final InetAddressToTenantContext inetAddressToTenantContext; // can be null
    private final InetAddress clientAddress;
    /**
     * Shared by all three deferred actions here: the delayed authentication-failure close, the
     * throttled close and the produce-quota unmute.
     */
    private final ConcurrentScheduledOperationLimiter scheduledOperationLimiter;
    /**
     * Once the peer has reset the stream, handleException treats the failure as expected: it logs
     * at debug and skips the failedConnection sensor.
     */
    private boolean receivedRstStream = false;

    // Idleness tracking
    private final long connectionMaxIdleNanos;
    /**
     * Requests with these API keys do not refresh lastActiveTimeNanos, so they cannot keep an
     * otherwise idle connection open.
     */
    private final Set<ApiKeys> idlenessIgnoredApiKeys;

    /**
     * Time the last counted request was submitted.
     */
    private long lastActiveTimeNanos;
    /**
     * Time parsing last resumed after activity. lastIdleTimeNanos < lastActiveTimeNanos means a
     * counted request is still holding up parsing.
     */
    private long lastIdleTimeNanos;

    /**
     * Only stores configuration. The request handler, sensors and close callback come later
     * through init, and the idleness timers start in initIdlenessCheck.
     */
    public BrokerServerStreamHandler(NettyStream nettyStream,
                             InetAddress clientAddress,
                             int pipeliningMaxInflight,
                             int gracefulCloseTimeoutMs,
                             NettyKafkaListenerMetrics listenerMetrics,
                             NettyServerMetrics nettyServerMetrics,
                             int failedAuthenticationDelayMs,
                             InetAddressToTenantContext inetAddressToTenantContext,
                             ConcurrentScheduledOperationLimiter scheduledOperationLimiter,
                             Time time,
                             boolean tenantLatencyMetricEnabled,
                             long connectionMaxIdleMs,
                             Set<ApiKeys> idlenessIgnoredApiKeys,
                             Optional<ReverseNode.ReverseCallback> reverseCallback,
                             LogContext logContext) {
        super(nettyStream, time, logContext);
        this.gracefulCloseTimeoutMs = gracefulCloseTimeoutMs;
        this.listenerMetrics = listenerMetrics;
        this.nettyServerMetrics = nettyServerMetrics;
        this.tenantLatencyMetricEnabled = tenantLatencyMetricEnabled;
        this.pipeliningMaxInflight = pipeliningMaxInflight;
        // The capacity hint matches the most ids canProcessRequest allows before parsing stops.
        this.pipelinedRequests = new ArrayDeque<>(pipeliningMaxInflight);
        this.pipelinedResponses = new HashMap<>();
        this.failedAuthenticationDelayMs = failedAuthenticationDelayMs;
        this.inetAddressToTenantContext = inetAddressToTenantContext;
        this.clientAddress = clientAddress;
        this.scheduledOperationLimiter = scheduledOperationLimiter;
        // For example, 600000 ms becomes 600,000,000,000 ns. A value of zero or less disables idle
        // tracking, because both initIdlenessCheck and the activity update require it to be
        // positive.
        this.connectionMaxIdleNanos = TimeUnit.NANOSECONDS.convert(connectionMaxIdleMs, TimeUnit.MILLISECONDS);
        this.idlenessIgnoredApiKeys = idlenessIgnoredApiKeys;
        this.reverseCallback = reverseCallback;
    }

    /**
     * Supplies the collaborators that parsing and closing rely on. The sensors set here feed the
     * failedConnection and idleConnectionClosed records.
     */
    void init(BrokerKafkaRequestHandler kafkaRequestHandler,
              Selector.SelectorMetrics sensors,
              Runnable onCloseCompleteCallback) {
        this.kafkaRequestHandler = kafkaRequestHandler;
        this.onCloseCompleteCallback = onCloseCompleteCallback;
        sensors(sensors);
    }

    @Override
    public void handleData(ByteBuf data) {
        // Data after a reversal is a protocol violation, since the reverse channel now owns the
        // stream.
        if (reversed) {
            throw new IllegalStateException("Received request on reversed stream");
        }
        // When the state is not open the chunk is not retained, so it is never queued and is left
        // to its caller.
        if (!state.isOpen()) {
            log.debug("Stream is closed or closing, ignoring data of size {}", data.readableBytes());
            return;
        }
        log.debug("Processing request chunk of size {}", data.readableBytes());
        nettyServerMetrics.recordReceiveSize(data.readableBytes());
        // retain keeps the chunk valid after this call returns. It is balanced by the release once
        // the chunk is fully read, or by safeRelease during cleanup.
        receivedBufs.add(data.retain());
        processReceivedBuffers();
    }

    @Override
    public void handleReadyForSend() {
        // Send any pending response if available
        try {
            // Hand off response writes to the event loop to prevent race conditions
            nettyStream.runOnEventLoop(this::sendResponse, true);
        } catch (Throwable t) {
            // A failure to schedule the write closes the stream through the normal exception path.
            handleException(t);
        }
    }

    @Override
    public void handleException(Throwable t) {
        if (receivedRstStream) {
            log.debug("Client has closed the stream, connection {} is no longer active", nettyStream.streamId());
        } else {
            sensors().failedConnection.record();
            log.error("Exception occurred, closing connection {}", nettyStream.streamId(), t);
        }
        // Both branches close the stream; only the logging and the metrics differ.
        closeImmediately();
    }

    @Override
    public void handleClose() {
        // Returning here stops cleanup after the reverse channel has taken over nettyStream.
        if (reversed) {
            return;
        }
        log.debug("Stream is closed, cleaning up resources");
        // CLOSED is set before cleanup, so a response that arrives later takes the closed branch
        // of processKafkaResponse and releases its buffer.
        this.state = State.CLOSED;
        cleanupPendingRequests();
        // Already in the event loop, so cleanup pending responses here without scheduling task
        cleanupPendingResponses(true);
        // Notify request handler of disconnection
        if (kafkaRequestHandler != null) {
            kafkaRequestHandler.notifyAuthenticatedDisconnection(nettyStream.streamId());
        }
        if (onCloseCompleteCallback != null) {
            // Invoke callback to perform any cleanup related stuff...
            try {
                // A failing callback is only logged, so the pipelining gauge below is still
                // adjusted.
                onCloseCompleteCallback.run();
            } catch (Throwable t) {
                log.error("Exception occurred while running onCloseCompleteCallback", t);
            }
        }
        // cleanup leaves pipelinedRequests untouched, so a size of two or more here means the
        // connection is still counted in the pipelined-connections gauge that
        // handleCompletedResponse would otherwise decrease.
        if (pipelinedRequests.size() >= 2) {
            listenerMetrics.decreaseConnectionsWithRequestPipelinedCount();
        }
    }

    @Override
    public boolean canHandleUserEvent(Object userEvent) {
        // Only these two event types reach handleUserEvent.
        return userEvent instanceof CloseStreamWithPublicCredentialEvent ||
            userEvent instanceof Http2ResetFrame;
    }

    @Override
    public void handleUserEvent(Object evt) {
        if (evt instanceof CloseStreamWithPublicCredentialEvent publicCredentialEvent) {
            PublicCredential matchingCredential = publicCredentialEvent.credential();
            // A null credential matches nothing, so the event is ignored instead of closing the
            // stream.
            if (matchingCredential == null) {
                log.warn("Received CloseStreamWithPublicCredentialEvent with null matching credential, ignoring");
                return;
            }
            // The stream closes only if this connection's credential matches the one in the event.
            kafkaRequestHandler.publicCredential()
                    .filter(cred -> cred.matches(matchingCredential))
                    .ifPresent(cred -> {
                        log.debug("Closing stream {} with public credential {} immediately", nettyStream.streamId(), matchingCredential);
                        closeImmediately();
                    });
        } else if (evt instanceof Http2ResetFrame resetFrame) {
            log.debug("Received RESET frame for connection {} with error code {} from the peer, closing stream immediately",
                    nettyStream.streamId(),
                    resetFrame.errorCode());
            // The flag is set before closing, so a handleException that follows is logged at debug
            // and not counted as a failed connection.
            receivedRstStream = true;
            closeImmediately();
        }
    }

    /**
     * Drains queued chunks into pendingRequestBuf until one request is complete and submitted,
     * then stops, so at most one request is in flight. It returns early when the stream is closed
     * or the gate is shut. It is re-entered after each response, notification, NoOp or unmute.
     */
    private void processReceivedBuffers() {
        if (state.isClosed() || !canProcessRequest()) {
            return;
        }
        // Example: lastActive at 100 and lastIdle at 50 means a counted request was pending.
        // Resuming at 130 sets lastIdle to 130, and checkIdleTimeout measures idleness from there.
        if (lastIdleTimeNanos < lastActiveTimeNanos) {
            lastIdleTimeNanos = time.nanoseconds();
        }

        while (!receivedBufs.isEmpty()) {
            ByteBuf byteBuf = receivedBufs.peek();
            if (pendingRequestBuf == null) {
                // The receive is sized by the handler's maxReceiveSize, which the handler may
                // change as authentication proceeds.
                pendingRequestBuf = new ByteBufReceive(nettyStream.alloc(), kafkaRequestHandler.maxReceiveSize());
            }
            try {
                // readFrom consumes only what the current request needs. For example, a 10-byte
                // chunk that completes a request needing 6 bytes keeps 4 readable bytes for the
                // next request.
                pendingRequestBuf.readFrom(byteBuf);
            } catch (InvalidReceiveException e) {
                if (kafkaRequestHandler.isAuthenticationComplete()) {
                    // Once the client is authenticated, an invalid size is rethrown to the caller
                    // instead of being turned into a delayed authentication failure.
                    throw e;
                }
                // Delay and close the connection for invalid receive size before authentication
                // to prevent unauthenticated network scanning from exhausting server resources
                handleAuthenticationFailure(new DelayedResponseAuthenticationException(
                    new AuthenticationException("Failing authentication due to invalid receive size", e)));
                return;
            }
            // A partly read chunk stays at the head of the queue, so the next ByteBufReceive
            // continues from where this one stopped.
            if (!byteBuf.isReadable()) {
                receivedBufs.poll();
                byteBuf.release();
            }
            if (pendingRequestBuf.complete()) {
                long sequenceId = sequenceIdGenerator.incrementAndGet();
                // The payload is taken before the receive is closed. From here this method owns it
                // until it is handed to the request handler.
                ReadableBuf readableBuf = pendingRequestBuf.payload();
                try {
                    pendingRequestBuf.close();
                    pendingRequestBuf = null;
                    // Marks the stream busy. canProcessRequest stays false until a completed
                    // response, a RequestProcessedNotification or a NoOpResponse for this id
                    // clears it.
                    processingRequestId = sequenceId;
                    // A request parsed while earlier ones still await responses counts as
                    // pipelined. When exactly one was waiting, the connection also becomes a
                    // pipelined connection.
                    if (!pipelinedRequests.isEmpty()) {
                        if (pipelinedRequests.size() == 1) {
                            listenerMetrics.increaseConnectionsWithRequestPipelinedCount();
                        }
                        listenerMetrics.increaseRequestPipelinedCount();
                    }
                    // The header may be null, for example when parsing fails; such a request still
                    // counts as activity below.
                    RequestHeader header = kafkaRequestHandler.parseAndSubmitKafkaRequest(readableBuf, nettyStream.streamId(), sequenceId);
                    // Ownership has passed to the handler, so the finally block must not close the
                    // buffer.
                    readableBuf = null;

                    // Update lastActiveTimeNanos only for non-filtered API request to ensure client idleness is accurately tracked,
                    // even if the request is later deemed invalid or fails authentication (thus remaining inactive).
                    if (connectionMaxIdleNanos > 0 && (header == null || !idlenessIgnoredApiKeys.contains(header.apiKey()))) {
                        lastActiveTimeNanos = time.nanoseconds();
                    }
                    break; // Stop processing this batch; either a produce request will be processed or in case of failures, respond/close
                } catch (DelayedResponseAuthenticationException e) {
                    handleAuthenticationFailure(e);
                    return; // Stop processing; SASL authentication has failed and the response will be sent and connection closed
                } catch (CommonConnectionThrottledException e) {
                    // When throttleTimeMs is positive the handler clears receivedBufs, so the loop
                    // ends at its next check.
                    handleConnectionThrottledException(e);
                    // Continue processing other batched requests
                } catch (ProduceQuotaConnectionThrottledException e) {
                    handleProduceQuotaConnectionThrottledException(e);
                    // Continue processing other batched requests
                } catch (RequestBufferAlreadyReleasedButNotHandledException e) {
                    // The handler has already released this buffer, so it is nulled to keep the
                    // finally block from closing it a second time.
                    readableBuf = null;
                    handleException(e.getCause());
                    return;
                } catch (Throwable t) {
                    handleException(t);
                    return;
                } finally {
                    // Closes the payload on every path where it was not handed to the request
                    // handler.
                    if (readableBuf != null) {
                        readableBuf.close();
                    }
                }
            }
        }
        // More data is requested only once every queued chunk is used up. Stopping with chunks
        // left applies back-pressure until the current request is answered.
        if (state.isOpen() && receivedBufs.isEmpty()) {
            nettyStream.receiveMore();
        }
    }

    private boolean canProcessRequest() {
        // Example: with a limit of 5 and five ids queued, parsing waits until
        // handleCompletedResponse removes the head.
        return !throttled && processingRequestId == -1 && pipelinedRequests.size() < pipeliningMaxInflight;
    }

    /*
    Response flow:
    1. As requests are processed, RequestChannel sends either SendResponse/CloseConnectionResponse or
    RequestProcessedNotification in case of no response (acks=0) to the connection.
    2. The SendResponse is sent immediately to the client (pending sends are queued); CloseConnectionResponse closes the connection.
    3. If response is RequestProcessedNotification, any subsequent buffers (new requests) on the same stream are processed.
    4. Once the response is actually sent to socket, the next response is dequeued and processed (see handleCompletedResponse).
     */
    @Override
    public void receiveResponseFromKafka(RequestChannel.Response response) {
        // Callers may be request threads. Moving the work onto the event loop keeps all state in
        // this handler on one thread.
        nettyStream.runOnEventLoop(() -> processKafkaResponse(response), true);
    }

    // Must be called on the event loop
    private void processKafkaResponse(RequestChannel.Response response) {
        // After close no write will happen, so the send buffer is released here and the response
        // is recorded against a disconnected client with no send I/O time.
        if (state.isClosed()) {
            if (response instanceof RequestChannel.SendResponse) {
                log.info("Attempting to send response via channel for which there is no open connection, connection id {}",
                        nettyStream.streamId());
                ((RequestChannel.SendResponse) response).responseSend().release();
            }
            else
                log.error("After close received unexpected response type: {} for request correlation id {} ",
                        response.getClass().getName(), response.request().header().correlationId());

            listenerMetrics.recordResponseOnDisconnectedClient();
            updateRequestMetrics(response, true, false, tenantLatencyMetricEnabled, time, log);
            return;
        }

        // updateRequestMetrics later subtracts this timestamp to get the send I/O time.
        response.request().responseDequeueTimeNanos_$eq(time.nanoseconds());

        long responseRequestSequenceId = response.request().sequenceId();
        // The response is first handled as an ordinary SendResponse. reverseStream then closes the
        // stream instead of reversing it if that send, or any other request state, is still
        // pending.
        if (response instanceof RequestChannel.SendResponseAndReverse sendResponseAndReverse) {
            processKafkaResponse(new RequestChannel.SendResponse(
                sendResponseAndReverse.request(),
                sendResponseAndReverse.responseSend(),
                sendResponseAndReverse.onCompleteCallback()
            ));
            reverseStream(sendResponseAndReverse.request().context().connectionId(), sendResponseAndReverse.reverseNode());
        } else if (response instanceof RequestChannel.SendResponse sendResponse) {
            // Wraps the send so the base class's write logic and the ordering in maybeSendResponse
            // can treat it as a PendingResponse.
            PendingResponse pendingResponse = new SendResponsePendingResponse(sendResponse, tenantLatencyMetricEnabled, log);
            maybeSendResponse(pendingResponse);
        } else if (response instanceof RequestChannel.StartThrottlingResponse) {
            mute();
        } else if (response instanceof RequestChannel.EndThrottlingResponse) {
            unmute();
        } else if (response instanceof RequestChannel.RequestProcessedNotification) {
            // A notification must belong to the request currently being processed; any mismatch
            // closes the stream.
            if (processingRequestId != responseRequestSequenceId) {
                handleUnexpectedResponse(response);
                return;
            }
            // Reserves this id's place in the response order, frees the processing slot and
            // resumes parsing.
            enqueuePipelinedRequestAndProcessReceivedBuffers(responseRequestSequenceId);
        } else if (response instanceof RequestChannel.CloseConnectionResponse) {
            log.debug("Received CloseConnectionResponse (api key = {}) for seqId = {}, correlation id = {}",
                    response.request().header().apiKey(),
                    responseRequestSequenceId,
                    response.request().header().correlationId());
            // Send I/O time is recorded because no write will follow for this request.
            updateRequestMetricsRecordIoTime(response);
            closeImmediately();
        } else if (response instanceof RequestChannel.CloseConnectionForSwitchoverResponse) {
            log.debug("Received CloseConnectionForSwitchoverResponse (api key = {}) for seqId = {}, correlation id = {}",
                    response.request().header().apiKey(),
                    responseRequestSequenceId,
                    response.request().header().correlationId());
            updateRequestMetricsRecordIoTime(response);
            // Unlike CloseConnectionResponse, pending responses get up to gracefulCloseTimeoutMs
            // to go out first.
            closeGracefully();
        } else if (response instanceof RequestChannel.NoOpResponse) {
            log.debug("Received NoOpResponse for request (api key = {}), correlation id {}, continuing processing",
                    response.request().header().apiKey(),
                    response.request().header().correlationId());
            updateRequestMetricsRecordIoTime(response);
            // The id check happens after the metrics are recorded, so a mismatched NoOp is still
            // counted before the stream closes.
            if (processingRequestId != responseRequestSequenceId) {
                handleUnexpectedResponse(response);
                return;
            }
            // Drops the id from the head if it was queued, so the response order does not wait on
            // a request that produces no response.
            if (!pipelinedRequests.isEmpty() && pipelinedRequests.peek().equals(responseRequestSequenceId)) {
                pipelinedRequests.poll();
            }
            processingRequestId = -1;
            processReceivedBuffers();
        } else {
            handleUnexpectedResponse(response);
        }
    }

    /*
     * Send the response now if it is next in order, otherwise keep it until the earlier pipelined responses are sent
     */
    @Override
    protected void maybeSendResponse(PendingResponse pendingResponse) {
        // Example: with pipelinedRequests [3,4], a response for 4 is parked and a response for 3
        // is written at once. When the queue is empty, the response belongs to the single
        // sequential request and is written immediately.
        long responseRequestSequenceId = pendingResponse.sequenceId();
        if (!pipelinedRequests.isEmpty() && !pipelinedRequests.peek().equals(responseRequestSequenceId)) {
            pipelinedResponses.put(responseRequestSequenceId, pendingResponse);
            // The expected pipelined response is ready, continue processing the next request buffer
            if (processingRequestId == responseRequestSequenceId) {
                enqueuePipelinedRequestAndProcessReceivedBuffers(responseRequestSequenceId);
            }
        } else {
            // if there are no pipelined requests, the response is for the current request
            if (pendingSendResponse != null) {
                // There are two modes of operation:
                // 1. Sequential processing: only one request is processed at a time (acks=-1)
                // 2. Pipelined processing: multiple requests can be processed at the same time (acks=1 or 0)
                // In either case, this branch should not be hit.
                throw new IllegalStateException("Cannot send new response while another response is pending. This may indicate a concurrency or pipelining issue.");
            }
            // sendResponse in the base class writes pendingSendResponse, and once the write
            // finishes handleCompletedResponse runs.
            this.pendingSendResponse = pendingResponse;
            // Try to send the response immediately
            sendResponse();
        }
    }

    // Add the processed request to the pipelined requests and process the next request buffers
    private void enqueuePipelinedRequestAndProcessReceivedBuffers(long responseRequestSequenceId) {
        // Appending keeps pipelinedRequests in parse order, because ids are queued one at a time
        // as each request is acknowledged.
        pipelinedRequests.offer(responseRequestSequenceId); // If acks = 1 or 0, add to pipelined requests
        processingRequestId = -1; // Processing of the current request is now complete as acks=0 or 1
        processReceivedBuffers();
    }

    /**
     * The message includes the expected and received sequence ids. The stream is then closed
     * through handleException.
     */
    private void handleUnexpectedResponse(RequestChannel.Response response) {
        // This should not happen, but if it does, we need to handle it properly
        handleException(new IllegalStateException("Received unexpected " + response.getClass().getSimpleName() +
                        " for request (api key = " + response.request().header().apiKey()  + ") correlation id " + response.request().header().correlationId() +
                        ", expected seqId = " + processingRequestId +
                        ", got seqId = " + response.request().sequenceId()));
    }

    /*
    Once the response is sent, the next response is dequeued and processed.
    If the next response is in response to an acks=0 request, the subsequent processing also continues.
     */
    @Override
    protected void handleCompletedResponse() {
        // Runs the response's completion callback first, then advances the response order and
        // resumes parsing.
        pendingSendResponse.notifyCompletion();
        long completedRequestId = pendingSendResponse.sequenceId();
        log.debug("Completed response {} (api key = {}) for seqId = {}, correlation id = {}",
            pendingSendResponse,
            pendingSendResponse.apiKey(),
            pendingSendResponse.sequenceId(),
            pendingSendResponse.correlationId());
        pendingSendResponse = null;
        // Process next pipelined response if available
        if (!pipelinedRequests.isEmpty() && pipelinedRequests.peek().equals(completedRequestId)) {
            // A queued id must already have released the processing slot, since queuing it cleared
            // processingRequestId.
            if (processingRequestId == completedRequestId) {
                throw new IllegalStateException("There are pipelined requests and processing request id is same as completed request. "
                    + "RequestProcessedNotification for the pipelined request (seqId=" + completedRequestId + ") should have cleared the processing request id.");
            }
            pipelinedRequests.poll(); // The response corresponding to the topmost pipelined request has been sent, remove it
            if (!pipelinedRequests.isEmpty()) {
                // One id left means the connection is no longer pipelined, which matches the
                // increase made when a second request was parsed.
                if (pipelinedRequests.size() == 1) {
                    listenerMetrics.decreaseConnectionsWithRequestPipelinedCount();
                }
                var nextResponse = pipelinedResponses.remove(pipelinedRequests.peek());
                if (nextResponse != null) {
                    // If the next pipelined response is available, process it
                    pendingSendResponse = nextResponse;
                    sendResponse();
                }
            }
        }
        // If the current completed response is related to the buffer being processed, reset the processing request id
        if (processingRequestId == completedRequestId) {
            processingRequestId = -1;
        }
        processReceivedBuffers();
    }

    @Override
    protected boolean hasNoPendingRequestsResponses() {
        // Received but unparsed chunks are not considered, so queued input alone does not delay a
        // graceful close.
        return pendingSendResponse == null &&
                pipelinedResponses.isEmpty() &&
                pipelinedRequests.isEmpty() &&
                processingRequestId == -1;
    }

    /*
    Close the stream gracefully after sending any pending responses
     */
    void closeGracefully() {
        // Runs on the event loop with a false flag. When nothing is outstanding it closes at once;
        // otherwise it moves to CLOSING and arms a timer that forces closeImmediately after
        // gracefulCloseTimeoutMs.
        nettyStream.runOnEventLoop(() -> {
            if (!state.isOpen()) {
                log.debug("Stream is already closed or closing, ignoring graceful close request");
                return;
            }

            if (hasNoPendingRequestsResponses()) {
                log.debug("Stream is closing immediately due to send failure or no pending requests or responses");
                closeImmediately();
            } else {
                log.debug("Stream is gracefully closing with timeout {}ms", gracefulCloseTimeoutMs);
                try {
                    // CLOSING is not open, so handleData drops any new chunks from this point on.
                    state = State.CLOSING;
                    // Schedule immediate close after timeout
                    nettyStream.scheduleWithDelayOnEventLoop(() -> {
                        log.debug("Graceful close timeout reached, closing stream immediately");
                        closeImmediately();
                    }, gracefulCloseTimeoutMs, TimeUnit.MILLISECONDS);

                } catch (Throwable e) {
                    log.warn("Failed to schedule close, closing immediately", e);
                    closeImmediately();
                }
            }
        }, false);
    }

    private void reverseStream(String connectionId, ReverseNode reverseNode) {
        // Reversal requires no unsent response, no queued ids and no partial or queued input;
        // otherwise the stream closes.
        if (pendingSendResponse != null
            || !pipelinedRequests.isEmpty()
            || pendingRequestBuf != null
            || !receivedBufs.isEmpty()
        ) {
            log.error("Cannot reverse stream {} with pending state", this);
            closeImmediately();
            return;
        }
        if (reverseCallback.isEmpty()) {
            log.error("Cannot reverse stream {} because callback is not set", this);
            closeImmediately();
            return;
        }
        // handleClose sets CLOSED, releases any leftovers, notifies the handler of the
        // disconnection and runs the close callback before the handoff.
        handleClose();
        reversed = true; // this must be after handleClose, which returns early on reversed streams
        try {
            // The callback receives the same nettyStream, wrapped as a ReverseChannel; on failure
            // the underlying stream is closed directly.
            reverseCallback.get().onReverseConnection(new ReverseChannel(nettyStream, reverseNode));
        } catch (Exception e) {
            log.error("Exception occurred while reversing stream {}", this, e);
            nettyStream.closeStream();
        }
    }

    /**
     * Releases the unsent response and every parked response, optionally counting each as sent to
     * a disconnected client. Errors are logged so that close continues. pipelinedRequests is left
     * as it is, and handleClose reads its size afterwards.
     */
    private void cleanupPendingResponses(boolean recordDisconnectedMetrics) {
        try {
            if (pendingSendResponse != null) {
                if (recordDisconnectedMetrics) {
                    recordMetricsOnCloseWithPendingResponse(pendingSendResponse);
                }
                pendingSendResponse.release();
                pendingSendResponse = null;
            }
            for (PendingResponse response : pipelinedResponses.values()) {
                if (recordDisconnectedMetrics) {
                    recordMetricsOnCloseWithPendingResponse(response);
                }
                response.release();
            }
            pipelinedResponses.clear();
        } catch (Throwable t) {
            log.error("Error while releasing pending responses", t);
        }
    }

    /**
     * Records the response with the disconnected-client flag set and without send I/O time.
     */
    private void recordMetricsOnCloseWithPendingResponse(PendingResponse pendingResponseForMetrics) {
        log.info("Connection id {} disconnected while trying to send response.", nettyStream.streamId());
        listenerMetrics.recordResponseOnDisconnectedClient();
        pendingResponseForMetrics.updateMetrics(time, true, false);
    }

    // cleanup pending requests and received buffers
    private void cleanupPendingRequests() {
        // Clean up any pending parsing state
        if (pendingRequestBuf != null) {
            try {
                // Closing the partial receive frees whatever part of a request was already read.
                pendingRequestBuf.close();
                pendingRequestBuf = null;
            } catch (Throwable t) {
                log.error("Error while releasing request buffer", t);
            }
        }

        // Clean up any pending received buffers
        while (!receivedBufs.isEmpty()) {
            // safeRelease reports failures instead of throwing, so every queued chunk is still
            // released.
            ReferenceCountUtil.safeRelease(receivedBufs.poll());
        }
    }

    /**
     * Mutes parsing, optionally records the client address against the failing identifier, and
     * drops all input and responses without counting disconnect metrics. It then lets the limiter
     * send the failure response and close after failedAuthenticationDelayMs.
     */
    private void handleAuthenticationFailure(DelayedResponseAuthenticationException e) {
        mute(); // Reads on the channel will be muted
        // Track the API key used by this client address if enabled
        if (inetAddressToTenantContext != null && inetAddressToTenantContext.isTrackInetAddressToAPIKeyEnabled()) {
            inetAddressToTenantContext.trackAPIKeyByInetAddress(clientAddress, e.errorInfo().identifier());
        }
        cleanupPendingRequests();
        cleanupPendingResponses(false);
        kafkaRequestHandler.logAuthenticationFailureMetrics(nettyStream.streamId(), e);
        // Delay the authentication failure response by scheduling the send of the response and close connection
        scheduledOperationLimiter.handleDelayedOperation(
            nettyStream,
            failedAuthenticationDelayMs,
            () -> kafkaRequestHandler.sendAuthenticationFailureResponseAndClose(nettyStream.streamId()));
    }

    /**
     * Mutes parsing and asks the limiter to close the stream after throttleTimeMs. Input and
     * responses are dropped first only when that time is positive.
     */
    private void handleConnectionThrottledException(CommonConnectionThrottledException e) {
        mute();
        // Consume the current pending received buffers to avoid processing new requests after throttling
        if (e.throttleTimeMs > 0) {
            cleanupPendingRequests();
            cleanupPendingResponses(true);
        }
        // Reads stay muted until the scheduled operation closes the connection after the throttle delay
        scheduledOperationLimiter.handleDelayedOperation(nettyStream, e.throttleTimeMs, this::closeImmediately);
    }

    /**
     * Mutes parsing, then either closes at once when the limiter has a positive cap that is
     * already reached, or has the limiter unmute after throttleTimeMs, which resumes parsing. A
     * cap of zero or less means no limit is checked.
     */
    private void handleProduceQuotaConnectionThrottledException(ProduceQuotaConnectionThrottledException e) {
        mute();
        // Check if we can schedule this operation without exceeding the maximum concurrent limit
        if (scheduledOperationLimiter.getMaxConcurrentScheduledOperations() > 0 &&
            scheduledOperationLimiter.getCurrentDelayedCount() >= scheduledOperationLimiter.getMaxConcurrentScheduledOperations()) {
            log.debug("Closing stream {} due to scheduled operations limit exceeded during produce quota throttling (current: {}, max: {})",
                nettyStream.streamId(), scheduledOperationLimiter.getCurrentDelayedCount(),
                scheduledOperationLimiter.getMaxConcurrentScheduledOperations());
            closeImmediately();
        } else {
            scheduledOperationLimiter.handleDelayedOperation(nettyStream, e.throttleTimeMs, this::unmute);
        }
    }

    /**
     * Used for responses that end without a write, so send I/O time runs from dequeue to now.
     */
    private void updateRequestMetricsRecordIoTime(RequestChannel.Response response) {
        updateRequestMetrics(response, false, true, tenantLatencyMetricEnabled, time, log);
    }

    /**
     * Example: dequeued at 1,000 ns and updated at 4,500 ns gives a send I/O time of 3,500 ns;
     * without the flag it stays 0. Failures are only logged, so metric errors never break response
     * handling.
     */
    private static void updateRequestMetrics(RequestChannel.Response response,
                                             boolean isDisconnectedClient,
                                             boolean shouldRecordSendIoTime,
                                             boolean tenantLatencyMetricEnabled,
                                             Time time,
                                             Logger log) {
        try {
            long responseSendIoTimeNanos = 0;
            if (shouldRecordSendIoTime) {
                responseSendIoTimeNanos = time.nanoseconds() - response.request().responseDequeueTimeNanos();
            }
            response.request().updateRequestMetrics(
                0,
                responseSendIoTimeNanos,
                response,
                Option.empty(),
                null,
                tenantLatencyMetricEnabled,
                isDisconnectedClient);
        } catch (Throwable t) {
            log.error("Error while updating request metrics of (api key = {}) for seqId = {}",
                response.request().header().apiKey(),
                response.request().sequenceId(),
                t);
        }
    }

    /**
     * Startup connection idleness monitoring.
     */
    void initIdlenessCheck() {
        // Both timestamps start equal, so the first check measures idleness from setup.
        log.debug("Init idleness check for connection {}", nettyStream.streamId());

        // Start with the assumption that the connection is active
        lastActiveTimeNanos = lastIdleTimeNanos = time.nanoseconds();

        // With a positive limit, the first check fires one full idle period after setup.
        if (connectionMaxIdleNanos > 0) {
            scheduleIdlenessCheck(connectionMaxIdleNanos);
        }
    }

    /**
     * Example: with a 10 s limit, being idle for 4 s reschedules the check in 6 s, and being idle
     * for 12 s closes the stream and records idleConnectionClosed. The timer chain ends once the
     * stream is no longer open.
     */
    private void checkIdleTimeout() {
        if (!state.isOpen()) {
            log.debug("Stream is closed or closing, skipping reader idle timeout check");
            return;
        }

        long currentTimeNanos = time.nanoseconds();

        // lastIdleTimeNanos < lastActiveTimeNanos means a request was submitted and its processing has not
        // yet let the stream process further buffers, so the connection is not idle; check again later.
        if (lastIdleTimeNanos < lastActiveTimeNanos) {
            // The full period is used because idle time only starts counting once parsing resumes.
            scheduleIdlenessCheck(connectionMaxIdleNanos);
            return;
        }

        long idleTimeNanos = currentTimeNanos - lastIdleTimeNanos; //last time we process any packet
        if (idleTimeNanos >= connectionMaxIdleNanos) {
            log.debug("About to close the idle connection from {} due to being idle for {} millis",
                    nettyStream.streamId(),
                    TimeUnit.MILLISECONDS.convert(idleTimeNanos, TimeUnit.NANOSECONDS));
            closeImmediately();
            sensors().idleConnectionClosed.record();
        } else {
            long remainingIdleTimeNanos = connectionMaxIdleNanos - idleTimeNanos;
            log.debug("Connection {} has been idle for {} millis, rescheduling idleness check for {} millis",
                    nettyStream.streamId(),
                    TimeUnit.MILLISECONDS.convert(idleTimeNanos, TimeUnit.NANOSECONDS),
                    TimeUnit.MILLISECONDS.convert(remainingIdleTimeNanos, TimeUnit.NANOSECONDS));
            scheduleIdlenessCheck(remainingIdleTimeNanos);
        }
    }

    private void scheduleIdlenessCheck(long delayNanos) {
        // Every check runs on the event loop, so it reads the timestamps on the same thread that
        // writes them.
        nettyStream.scheduleWithDelayOnEventLoop(this::checkIdleTimeout, delayNanos, TimeUnit.NANOSECONDS);
    }

    private void mute() {
        // This only sets the flag: handleData still accepts and queues chunks, and only parsing
        // stops.
        throttled = true;
    }

    private void unmute() {
        throttled = false;
        // Process the pending received buffers if any
        processReceivedBuffers();
    }

    /**
     * Adapts a SendResponse to PendingResponse. Writing, sizing and releasing go to its
     * responseSend, and identity comes from its request.
     */
    private record SendResponsePendingResponse(RequestChannel.SendResponse sendResponse, boolean tenantLatencyMetricEnabled, Logger log) implements PendingResponse {
        @Override
        public void notifyCompletion() {
            // onComplete is a Scala Option, so the callback runs only when one is present, and it
            // receives the send that finished.
            sendResponse.onComplete().foreach(c -> c.apply(sendResponse.responseSend()));
        }

        @Override
        public long sequenceId() {
            return sendResponse.request().sequenceId();
        }

        @Override
        public Optional<ApiKeys> apiKey() {
            return Optional.of(sendResponse.request().header().apiKey());
        }

        @Override
        public int correlationId() {
            return sendResponse.request().header().correlationId();
        }

        @Override
        public boolean completed() {
            return sendResponse.responseSend().completed();
        }

        @Override
        public long size() {
            return sendResponse.responseSend().size();
        }

        @Override
        public void release() {
            sendResponse.responseSend().release();
        }

        @Override
        public void updateMetrics(Time time, boolean isDisconnectedClient, boolean recordIoTime) {
            // Goes through the shared static helper so pending and direct responses are recorded
            // the same way.
            BrokerServerStreamHandler.updateRequestMetrics(sendResponse, isDisconnectedClient, recordIoTime, tenantLatencyMetricEnabled, time, log);
        }

        @Override
        public long writeTo(TransferableChannel channel) throws IOException {
            return sendResponse.responseSend().writeTo(channel);
        }

        @Override
        public String toString() {
            return sendResponse.toString();
        }
    };

    /**
     * Read-only accessors into the handler's internal state for code in this package.
     */
    boolean reversed() {
        return reversed;
    }

    Collection<Long> pipelinedRequests() {
        // Unmodifiable views, not copies, so they reflect later changes to the queue and the map.
        return Collections.unmodifiableCollection(pipelinedRequests);
    }

    Map<Long, PendingResponse> pipelinedResponses() {
        return Collections.unmodifiableMap(pipelinedResponses);
    }

    long processingRequestId() {
        return processingRequestId;
    }

    PendingResponse pendingSendResponse() {
        return pendingSendResponse;
    }

    /**
     * Replaces the pending response directly, without the ordering checks in maybeSendResponse.
     */
    void pendingSendResponse(PendingResponse pendingSendResponse) {
        this.pendingSendResponse = pendingSendResponse;
    }

    State state() {
        return state;
    }

    /**
     * Overwrites the state directly, skipping the cleanup that handleClose and the close methods
     * perform.
     */
    void setState(State testState) {
        this.state = testState;
    }

    boolean hasReceivedBufs() {
        return !receivedBufs.isEmpty();
    }

    boolean isThrottled() {
        return throttled;
    }

    boolean receivedRstStream() {
        return receivedRstStream;
    }
}
