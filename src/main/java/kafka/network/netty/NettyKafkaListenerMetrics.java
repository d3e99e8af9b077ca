/*
 * Keeps per-listener socket-server counters and gauges in a shared Kafka Metrics registry, all
 * under the socket server group and tagged with the listener's tags. The constructor registers six
 * metrics up front, and network code updates them through the increase, decrease, set and record
 * methods. A seventh gauge, for scheduled operations, is added only when
 * registerScheduledOperationCountMetric is called. close removes every registered name, the
 * optional gauge only when it exists, which frees those names in the registry.
 */
package kafka.network.netty;

import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

import kafka.network.SocketServer$;

import org.apache.kafka.common.MetricName;
import org.apache.kafka.common.metrics.Gauge;
import org.apache.kafka.common.metrics.Metrics;
import org.apache.kafka.common.metrics.stats.CumulativeCount;
import org.apache.kafka.common.metrics.stats.CumulativeSum;
import org.apache.kafka.common.metrics.stats.Value;
import org.apache.kafka.common.utils.LogContext;
import org.slf4j.Logger;

/**
 * This class implements per-listener metrics for the Kafka Server's network layer,
 * such as Request Pipelining (also known as Pipelined Requests or simply
 * Pipelining), aged and expired connections and responses on disconnected clients.
 */
class NettyKafkaListenerMetrics implements AutoCloseable {
    private static final String SOCKET_SERVER_METRICS_GROUP = SocketServer$.MODULE$.MetricsGroup();
    private final Logger log;
    private final Metrics metrics;
    private final Map<String, String> metricTags;

    private final CumulativeSum requestPipelinedCount;
    private final MetricName requestPipelinedCountMetricName;
    /**
     * Live number of connections currently pipelining; the Value metric below only mirrors it,
     * because a Value holds just the last recorded number and cannot itself be incremented.
     */
    private final AtomicLong connectionsWithRequestPipelined = new AtomicLong(0);
    private final Value connectionsWithRequestPipelinedCount;
    private final MetricName connectionsWithRequestPipelinedCountMetricName;

    private final CumulativeSum agedConnectionsKilledCount;
    private final MetricName agedConnectionsKilledCountMetricName;
    private final Value oldestConnectionAgeMs;
    private final MetricName oldestConnectionMsMetricName;

    private final CumulativeCount responsesOnDisconnectedClientsCount;
    private final MetricName responsesOnDisconnectedClientsCountMetricName;

    private final CumulativeSum expiredConnectionsKilledCount;
    private final MetricName expiredConnectionsKilledCountMetricName;

    /**
     * Not final and left null until registerScheduledOperationCountMetric runs; close checks the
     * name for null to tell whether this gauge was ever registered.
     */
    private Gauge<Integer> scheduledOperationCount;
    private MetricName scheduledOperationCountMetricName;

    /**
     * Each metric name is built from the shared group and the caller's tag map, so two instances
     * on one registry need different tags, since the registry rejects a second metric with an
     * identical name.
     */
    NettyKafkaListenerMetrics(Metrics metrics, Map<String, String> metricTags, LogContext logContext) {
        this.log = logContext.logger(NettyKafkaListenerMetrics.class);
        this.metrics = metrics;
        this.metricTags = metricTags;

        requestPipelinedCount = new CumulativeSum();
        requestPipelinedCountMetricName = metrics.metricName(SocketServer$.MODULE$.RequestPipelinedCountMetricName(), SOCKET_SERVER_METRICS_GROUP, metricTags);
        metrics.addMetric(requestPipelinedCountMetricName, requestPipelinedCount);

        connectionsWithRequestPipelinedCount = new Value();
        connectionsWithRequestPipelinedCountMetricName = metrics.metricName(
                SocketServer$.MODULE$.ConnectionsWithRequestPipelinedCountMetricName(),
                SOCKET_SERVER_METRICS_GROUP,
                metricTags);
        metrics.addMetric(connectionsWithRequestPipelinedCountMetricName, connectionsWithRequestPipelinedCount);

        agedConnectionsKilledCount = new CumulativeSum();
        agedConnectionsKilledCountMetricName = metrics.metricName(SocketServer$.MODULE$.AgedConnectionsKilledCountMetricName(), SOCKET_SERVER_METRICS_GROUP, metricTags);
        this.metrics.addMetric(agedConnectionsKilledCountMetricName, agedConnectionsKilledCount);

        oldestConnectionAgeMs = new Value();
        oldestConnectionMsMetricName = metrics.metricName(SocketServer$.MODULE$.OldestConnectionAgeMsMetricName(), SOCKET_SERVER_METRICS_GROUP, metricTags);
        this.metrics.addMetric(oldestConnectionMsMetricName, oldestConnectionAgeMs);

        responsesOnDisconnectedClientsCount = new CumulativeCount();
        responsesOnDisconnectedClientsCountMetricName = metrics.metricName(SocketServer$.MODULE$.ResponsesOnDisconnectedClientsCountMetricName(), SOCKET_SERVER_METRICS_GROUP, metricTags);
        metrics.addMetric(responsesOnDisconnectedClientsCountMetricName, responsesOnDisconnectedClientsCount);

        expiredConnectionsKilledCount = new CumulativeSum();
        expiredConnectionsKilledCountMetricName = metrics.metricName(SocketServer$.MODULE$.ExpiredConnectionsKilledCountMetricName(), SOCKET_SERVER_METRICS_GROUP, metricTags);
        metrics.addMetric(expiredConnectionsKilledCountMetricName, expiredConnectionsKilledCount);
    }

    void increaseRequestPipelinedCount() {
        // The config argument is passed as null and the time as 0, because a cumulative sum
        // ignores both when recording. Network threads call this concurrently, and the sum's
        // read-add-write is not atomic.
        synchronized (requestPipelinedCount) {
            requestPipelinedCount.record(null, 1, 0);
        }
        log.trace("RequestPipeliningMetrics - INCREMENTING requestPipelinedCount to {}", requestPipelinedCount);
    }

    void increaseConnectionsWithRequestPipelinedCount() {
        // The counter is incremented atomically first, and then the new total is published; for
        // example, two connections starting to pipeline move the counter from 0 to 1 to 2, and the
        // gauge then reads 2.
        connectionsWithRequestPipelinedCount.record(null, connectionsWithRequestPipelined.incrementAndGet(), 0);
        log.trace("RequestPipeliningMetrics - INCREMENTING connectionsWithRequestPipelined to {}", connectionsWithRequestPipelinedCount);
    }

    void decreaseConnectionsWithRequestPipelinedCount() {
        // Mirror of the increase path: if one of those two connections stops pipelining, the
        // counter drops to 1 and that value replaces the gauge's reading.
        connectionsWithRequestPipelinedCount.record(null, connectionsWithRequestPipelined.decrementAndGet(), 0);
        log.trace("RequestPipeliningMetrics - DECREMENTING connectionsWithRequestPipelined to {}", connectionsWithRequestPipelinedCount);
    }

    void increaseAgedConnectionsKilledCount() {
        // Each call adds exactly one to a running total that never resets while the metric stays
        // registered.
        agedConnectionsKilledCount.record(null, 1, 0);
    }

    void setOldestConnectionAgeMs(double ageMs) {
        // Overwrites rather than accumulates: the gauge reports only the most recent age passed
        // in, in milliseconds, until the next call.
        oldestConnectionAgeMs.record(null, ageMs, 0);
    }

    void recordResponseOnDisconnectedClient() {
        // A cumulative count adds one per record whatever value is passed, so the argument here
        // does not change the step.
        responsesOnDisconnectedClientsCount.record(null, 1, 0);
    }

    void recordExpiredConnectionKilled() {
        // Each expired connection that is killed adds one to the running total.
        expiredConnectionsKilledCount.record(null, 1, 0);
    }

    void registerScheduledOperationCountMetric(Supplier<Integer> scheduledOperationCountSupplier) {
        // The gauge ignores its config and timestamp and asks the supplier on every read, so it
        // reports the live count rather than a snapshot taken at registration.
        scheduledOperationCount = (config, now) -> {
            return scheduledOperationCountSupplier.get();
        };
        scheduledOperationCountMetricName = metrics.metricName(SocketServer$.MODULE$.ScheduledOperationCountMetricName(), SOCKET_SERVER_METRICS_GROUP, metricTags);
        // Call at most once per instance: a second call builds the same name, which the registry
        // refuses.
        metrics.addMetric(scheduledOperationCountMetricName, scheduledOperationCount);
    }

    @Override
    public void close() {
        metrics.removeMetric(requestPipelinedCountMetricName);
        metrics.removeMetric(connectionsWithRequestPipelinedCountMetricName);
        metrics.removeMetric(oldestConnectionMsMetricName);
        metrics.removeMetric(agedConnectionsKilledCountMetricName);
        metrics.removeMetric(responsesOnDisconnectedClientsCountMetricName);
        metrics.removeMetric(expiredConnectionsKilledCountMetricName);

        // The guard is needed because the scheduled-operation gauge exists only if registration
        // was called, whereas the six constructor metrics are always present.
        if (scheduledOperationCountMetricName != null) {
            metrics.removeMetric(scheduledOperationCountMetricName);
        }
    }
}
