/*
 * Runs a consumer-based ingester that reads an internal topic and turns each consumed message into
 * a controller change record. startWorker asks the controller for the stored offsets, keeps them
 * in topicOffsets and completes initialLoad. It then builds and starts an ingester for the
 * RBAC_AUTH topic type, which takes its starting positions from topicPartitionOffsets. The
 * ingester passes batches to handle, which forwards each record to the controller and returns one
 * future joining them all. shutDownWorker closes the ingester and clears the field, so a later
 * startWorker builds a new one.
 */
package org.apache.kafka.controller;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.concurrent.CompletableFuture;

import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.config.internals.ConfluentConfigs;
import org.apache.kafka.common.metrics.Metrics;
import org.apache.kafka.common.utils.LogContext;
import org.apache.kafka.metadata.InternalTopicType;
import org.apache.kafka.metadata.ingester.Ingester;
import org.apache.kafka.metadata.ingester.IngesterRecord;
import org.apache.kafka.metadata.ingester.IngestionHandler;
import org.apache.kafka.metadata.ingester.KafkaConsumerIngestionWorker;
import org.slf4j.Logger;

public class ConfluentKeyValueStreamsIngesterManager implements IngestionHandler {

    private final Logger log;

    private final Controller controller;

    /**
     * This field is assigned inside the offsets future's completion callback, which can run on
     * whichever thread completes that future, and it is read by other calls.
     */
    private volatile Ingester ingester;

    /**
     * Stays null until the offsets future completes. The outer key is the topic type value, and
     * the inner map goes from partition to offset.
     */
    private Map<Short, Map<Short, Long>> topicOffsets;

    private final LogContext logContext;

    /**
     * Completed before the ingester is built, and the same future is returned by every startWorker
     * call.
     */
    private final CompletableFuture<Void> initialLoad;

    Map<String, ?> interBrokerClientConfig;

    /**
     * Prefix passed to ConfluentConfigs.clientConfigs to pick the consumer settings out of the
     * inter-broker client config.
     */
    private static String configPrefix = "confluent.metadata.";

    private final int nodeId;

    private Metrics metrics;

    public ConfluentKeyValueStreamsIngesterManager(Controller controller, Map<String,?> interBrokerClientConfig, int nodeId, Metrics metrics) {
        this.logContext = new LogContext("[ConfluentKeyValueStreams id=" + nodeId + "]");
        this.log = logContext.logger(ConfluentKeyValueStreamsIngesterManager.class);
        this.controller = controller;
        this.interBrokerClientConfig = interBrokerClientConfig;
        this.nodeId = nodeId;
        this.metrics = metrics;
        this.initialLoad = new CompletableFuture<>();
    }

    /**
     * Wraps the inter-broker client config in an AbstractConfig with an empty ConfigDef, derives
     * the consumer settings for the topic and this node, and then overrides a few of them.
     */
    public Map<String, Object> consumerConfigs(String topic) {
        AbstractConfig absConfig = new AbstractConfig(new ConfigDef(), interBrokerClientConfig);
        Map<String, Object> configs = ConfluentConfigs.clientConfigs(absConfig,
                configPrefix,
                ConfluentConfigs.ClientType.CONSUMER,
                topic,
                String.valueOf(nodeId));
        configs.remove("interceptor.classes");
        // consumer interceptor not added here
        configs.put("auto.offset.reset", "earliest");
        configs.put("enable.auto.commit", "false");
        configs.put("allow.auto.create.topics", "false");
        return configs;
    }

    /**
     * If an ingester already exists, it returns the existing future without reading offsets again.
     */
    public CompletableFuture<Void> startWorker() {
        if (this.ingester != null) {
            log.info("ingester already started");
            return initialLoad;
        }

        CompletableFuture<Map<Short, Map<Short, Long>>> offsetsFuture = controller.readKeyValueStreamsTopicOffsets();
        // whenComplete also runs on failure, and then offsets is null. topicPartitionOffsets
        // treats null as having no stored positions, so every partition starts empty.
        offsetsFuture.whenComplete((offsets, e) -> {
            this.topicOffsets = offsets;
            initialLoad.complete(null);
            log.info("starting ingester worker");
            createWorker(InternalTopicType.RBAC_AUTH);
        });
        return initialLoad;
    }

    /**
     * The field is cleared only after a successful close. If close is interrupted, the ingester
     * stays set and the thread's interrupt flag is restored.
     */
    public void shutDownWorker() {
        log.info("shut down worker");
        if (ingester != null) {
            try {
                ingester.close();
                ingester = null;
            } catch (InterruptedException e) {
                log.error("caught interrupted exception during shut down ingester worker: " + e);
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Registers this object as the handler, so consumed batches arrive in handle. The ingester
     * starts at the controller's current claim epoch.
     */
    public void createWorker(InternalTopicType type) {

        KafkaConsumerIngestionWorker.Factory factory =
                new KafkaConsumerIngestionWorker.Factory(
                        "confluent-topic-ingester-worker",
                        consumerConfigs(type.topicName()));

        this.ingester = new Ingester.Builder()
                .setLogContext(this.logContext)
                .setHandler(this)
                .setWorkerFactory(factory)
                .setMetrics(metrics)
                .setInternalTopicType(type)
                .build();

        ingester.start(epoch(), topicPartitionOffsets(type));
        log.info("starting ingester worker");
    }

    /**
     * Example: for a type with 3 partitions and stored offsets {1:42}, this gives p0 empty, p1
     * Optional.of(42) and p2 empty. A stored partition id at or beyond numberOfPartitions is still
     * added.
     */
    Map<TopicPartition, Optional<Long>> topicPartitionOffsets(InternalTopicType type) {
        Map<TopicPartition, Optional<Long>> partitionOffset = new HashMap<>();
        for (int i=0; i < type.numberOfPartitions(); i++) {
            partitionOffset.put(new TopicPartition(type.topicName(), i), Optional.empty());
        }

        if (topicOffsets != null && topicOffsets.containsKey(type.value())) {
            Map<Short, Long> offset = topicOffsets.get(type.value());
            for (Map.Entry<Short, Long> e : offset.entrySet()) {
                partitionOffset.put(new TopicPartition(type.topicName(), e.getKey()), Optional.of(e.getValue()));
            }
        }
        log.info("read topicPartitionOffsets: " + partitionOffset);
        return partitionOffset;
    }

    protected void setTopicOffsets(Map<Short, Map<Short, Long>> topicOffsets) {
        this.topicOffsets = topicOffsets;
    }

    public LogContext logContext() {
        return logContext;
    }

    /**
     * Returns the controller's current claim epoch, which is passed to the ingester when it
     * starts.
     */
    public long epoch() {
        return controller.curClaimEpoch();
    }

    @Override
    public CompletableFuture<Void> handle(long epoch, List<IngesterRecord> records) {
        log.info("handle records size:" + records.size());
        List<CompletableFuture<Void>> futureList = new ArrayList<>();
        for (IngesterRecord r : records) {
            futureList.add(controller.addConfluentKeyValueStreamChangeRecord(OptionalLong.empty(),
                    InternalTopicType.fromTopicName(r.topicPartition().topic()),
                    r.key(), r.value() == null ? new byte[0] : r.value(), (short) r.topicPartition().partition(), r.offset()));
        }
        return CompletableFuture.allOf(futureList.stream().toArray(CompletableFuture[]::new));
    }
}
