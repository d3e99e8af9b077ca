/*
 * Registers netty server metrics in a Kafka Metrics registry: per-event-loop gauges for pending
 * tasks and physical connections, plus one receive-size histogram. The constructor walks the
 * server's worker threads, keeps each gauge name it registers in a list, and adds the histogram
 * through a named sensor. recordReceiveSize feeds that histogram afterwards. close removes the
 * listed gauges and then the sensor, which is why the names are collected as they are created.
 */
package kafka.network.netty;

import io.confluent.kafka.replication.push.metrics.KafkaMetricHistogram;
import io.netty.util.concurrent.EventExecutor;
import io.netty.util.concurrent.SingleThreadEventExecutor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import kafka.network.SocketServer$;

import org.apache.kafka.common.MetricName;
import org.apache.kafka.common.config.internals.ConfluentConfigs;
import org.apache.kafka.common.metrics.Measurable;
import org.apache.kafka.common.metrics.Metrics;
import org.apache.kafka.common.network.netty.NettyServer;
import org.apache.kafka.common.utils.LogContext;
import org.apache.kafka.common.utils.Time;
import org.slf4j.Logger;

/**
 * NettyServerMetrics manages all KafkaMetrics for the netty server. After setting up, {@link #close} should be
 * called to clean up the registered metrics.
 */
public class NettyServerMetrics implements AutoCloseable {
    private static final String SOCKET_SERVER_METRICS_GROUP = SocketServer$.MODULE$.MetricsGroup();

    static final String METRIC_TAG_NAME_KEY = "name";
    static final String PENDING_TASKS = "event-loop-pending-tasks";
    static final String PHYSICAL_CONNECTIONS = "event-loop-physical-connections";
    static final String NETTY_RECV_SIZE = "netty-recv-size";

    private final Logger log;
    private final Metrics metrics;
    private final Time time;

    private final List<MetricName> metricNames = new ArrayList<>();

    private final KafkaMetricHistogram nettyReceiveSizeHistogram;

    NettyServerMetrics(Map<String, ?> configs,
                       Metrics metrics,
                       Map<String, String> metricTags,
                       NettyServer nettyServer,
                       Time time,
                       LogContext logContext) {
        this.log = logContext.logger(NettyServerMetrics.class);
        this.metrics = metrics;
        this.time = time;

        // setup metrics for each netty event loop thread
        for (EventExecutor eventExecutor : nettyServer.workerGroup()) {
            // Only executors that are SingleThreadEventExecutor instances get metrics, and any
            // other executor in the group is skipped silently. With four event loops, eight gauges
            // are registered.
            if (eventExecutor instanceof SingleThreadEventExecutor eventLoop) {
                // The tags are copied so each thread gets its own networkProcessor tag without
                // changing the caller's map or another thread's tags.
                final Map<String, String> networkProcessorTags = new HashMap<>(metricTags);
                String threadName = eventLoop.threadProperties().name();
                networkProcessorTags.put("networkProcessor", threadName);

                // pending tasks
                setupMetric(
                        metrics,
                        PENDING_TASKS,
                        "The current number of pending tasks in event loop thread",
                        networkProcessorTags,
                        (config, now) -> eventLoop.pendingTasks());

                // physical connections
                long threadId = eventLoop.threadProperties().id();
                // The supplier is looked up once per thread by its thread id and kept by the
                // gauge, which calls it on each read.
                Supplier<Integer> physicalConnectionCountSupplier = nettyServer.physicalConnectionCountSupplier(threadId);
                setupMetric(
                        metrics,
                        PHYSICAL_CONNECTIONS,
                        "The current number of physical (tcp/http2) connections",
                        networkProcessorTags,
                        (config, now) -> physicalConnectionCountSupplier.get());
            }
        }

        Map<String, String> nettyRecvSizeTags = new HashMap<>(metricTags);
        nettyRecvSizeTags.put(METRIC_TAG_NAME_KEY, NETTY_RECV_SIZE);
        // The largest value the histogram covers is the configured http2 max frame size, which is
        // 16384 when the key is absent.
        int httpMaxFrameSize = ConfluentConfigs.getIntValueOrDefault(configs, "confluent.protocol.netty.http2.max.frame.size", 16384);
        nettyReceiveSizeHistogram = KafkaMetricHistogram.newLatencyHistogram(
                histogramMetricSuffix -> nettyRecvSizeMetricName(histogramMetricSuffix, nettyRecvSizeTags),
                httpMaxFrameSize);
        // Registered through a sensor rather than addMetric, so close removes it with removeSensor
        // instead of through the name list.
        metrics.sensor(NETTY_RECV_SIZE).add(nettyReceiveSizeHistogram);

        // The extra one counts the histogram sensor; with four event loops this logs 9.
        log.debug("Initialized {} with {} metrics", NettyServerMetrics.class.getSimpleName(), metricNames.size() + 1);
    }

    @Override
    public void close() {
        log.debug("Closing {}", NettyServerMetrics.class.getSimpleName());
        // Removes only the names collected by setupMetric; the histogram sensor is removed
        // separately by its name.
        metricNames.forEach(metrics::removeMetric);
        metrics.removeSensor(NETTY_RECV_SIZE);
    }

    @SuppressWarnings("SameParameterValue")
    private void setupMetric(Metrics metrics,
                             String metricName,
                             String description,
                             Map<String, String> tags,
                             Measurable measurable) {
        MetricName name = metrics.metricName(metricName, SOCKET_SERVER_METRICS_GROUP, description, tags);
        metrics.addMetric(name, measurable);
        // The name is appended only after addMetric returns, so close never tries to remove a name
        // that failed to register.
        metricNames.add(name);
    }

    List<MetricName> metricNames() {
        // Returns the internal list itself, not a copy, so a caller sees the same names that close
        // will remove.
        return metricNames;
    }

    private MetricName nettyRecvSizeMetricName(String histogramMetricSuffix,
                                               Map<String, String> nettyRecvSizeTags) {
        // The histogram calls this once for each suffix it needs; each suffix becomes a metric
        // name that shares the group, the description and the name=netty-recv-size tag.
        return metrics.metricName(histogramMetricSuffix, SOCKET_SERVER_METRICS_GROUP,
                "Histogram of the netty receive size in bytes",
                nettyRecvSizeTags);
    }

    public void recordReceiveSize(int receiveSize) {
        // Records with the registry's current config and the injected clock's time in
        // milliseconds.
        nettyReceiveSizeHistogram.record(metrics.config(), receiveSize, time.milliseconds());
    }
}
