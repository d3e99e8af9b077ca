/*
 * Keeps, for each internal topic type and partition, the last source offset recorded in the
 * controller metadata log, and builds the change records that carry those offsets.
 * updateConfluentKeyValueStreamChangeRecord checks the metadata version and returns one change
 * record for the caller to commit. The replay methods then apply committed change and topic
 * records to a nested snapshot-aware map, so the offsets roll back together with the snapshot
 * registry. getCurrentOffsets copies that map into plain hash maps. maybeConfigInitialOffsets
 * completes the initial-load future with such a copy, and getInitialOffsets and
 * isInitialOffsetLoadFinished expose that future.
 */
package org.apache.kafka.controller;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.apache.kafka.common.metadata.ConfluentKeyValueStreamChangeRecord;
import org.apache.kafka.common.metadata.ConfluentKeyValueStreamEntryRecord;
import org.apache.kafka.common.metadata.ConfluentKeyValueStreamTopicRecord;
import org.apache.kafka.common.utils.LogContext;
import org.apache.kafka.metadata.InternalTopicType;
import org.apache.kafka.server.common.ApiMessageAndVersion;
import org.apache.kafka.timeline.SnapshotRegistry;
import org.apache.kafka.timeline.TimelineHashMap;
import org.slf4j.Logger;

/**
 * Metadata:
 * 1) switch on metadata version
 * 2) allow records to be committed without transaction
 * 3) store source offsets under TimelineHashMap
 */
public class ConfluentKeyValueStreamsControlManager {

    private final Logger log;

    private final SnapshotRegistry snapshotRegistry;

    private final FeatureControlManager featureControl;

    /**
     * Outer key is the record's type value, inner key is the partition id, and the value is the
     * last replayed offset. Both levels are TimelineHashMaps on the same registry, so reverting a
     * snapshot undoes puts at both levels.
     */
    private final TimelineHashMap<Short, TimelineHashMap<Short, Long>> perTopicOffsets;

    /**
     * Completed at most once, with a copy of the offsets at that moment; replays after completion
     * do not change the map it holds.
     */
    private final CompletableFuture<Map<Short, Map<Short, Long>>> offsetInitialLoadFutureMap;

    public ConfluentKeyValueStreamsControlManager(
            LogContext parentLogContext,
            SnapshotRegistry snapshotRegistry,
            FeatureControlManager featureControl,
            int nodeId
    ) {
        // Adds the node id to the parent's prefix so that this manager's log lines can be told
        // apart.
        LogContext lgCtx = new LogContext(parentLogContext.logPrefix() + "[ConfluentKeyValueStreams id=" + nodeId + "]");
        this.log = lgCtx.logger(ConfluentKeyValueStreamsControlManager.class);
        this.snapshotRegistry = snapshotRegistry;
        this.featureControl = featureControl;
        this.perTopicOffsets = new TimelineHashMap<>(snapshotRegistry, 0);
        this.offsetInitialLoadFutureMap = new CompletableFuture<>();
    }

    /**
     * Only the first call completes the future; each later call just logs. The value is a copy of
     * whatever had been replayed when the call was made.
     */
    public void maybeConfigInitialOffsets() {
        if (!offsetInitialLoadFutureMap.isDone()) {
            log.info("finish configuring initial offsets, current offsets: " + getCurrentOffsets());
            this.offsetInitialLoadFutureMap.complete(getCurrentOffsets());
        } else {
            log.info("already configured initial offsets, current offsets: " + getCurrentOffsets());
        }
    }

    /**
     * Leaves in-memory state untouched, because the offset takes effect only when the returned
     * record is replayed. If the metadata version lacks support it throws, and no record is
     * produced. The result has a null response and is not atomic.
     */
    ControllerResult<Void> updateConfluentKeyValueStreamChangeRecord(
            InternalTopicType recordType,
            byte[] key,
            byte[] value,
            short partitionId,
            long offset
    ) {
        if (!featureControl.metadataVersionOrThrow().isConfluentKeyValueStreamsSupported()) {
            throw new RuntimeException("confluent key value streams is not supported under this mv version");
        }

        List<ApiMessageAndVersion> records = new ArrayList<>();
        ConfluentKeyValueStreamChangeRecord record = new ConfluentKeyValueStreamChangeRecord()
                .setType(recordType.value())
                .setPartition(partitionId)
                .setOffset(offset)
                .setEntryKeyBytes(key)
                .setEntryValueBytes(value);
        records.add(new ApiMessageAndVersion(record, (short) 1));
        return new ControllerResult<>(records, null, false);
    }

    public void replay(ConfluentKeyValueStreamChangeRecord record) {

        TimelineHashMap<Short, Long> offsets;
        // A type seen for the first time gets a fresh inner map. Putting an existing map back at
        // the end of the method changes nothing.
        if (perTopicOffsets.containsKey(record.type())) {
            offsets = perTopicOffsets.get(record.type());
        } else {
            offsets = new TimelineHashMap<>(snapshotRegistry, 0);
        }
        // The last replayed record for a partition wins, whatever its offset value.
        offsets.put(record.partition(), record.offset());
        perTopicOffsets.put(record.type(), offsets);
        log.info("Replayed ConfluentKeyValueStreamChangeRecord. TopicType:"
                + InternalTopicType.from(record.type()) + " Partition: "
                + record.partition() + " Offset: " + record.offset());
    }

    /**
     * Merges a batch of partitions into the type's map, and partitions missing from the record
     * keep their previous offsets. For example, existing {0:5, 1:7} plus a record with partition 1
     * at offset 9 gives {0:5, 1:9}.
     */
    public void replay(ConfluentKeyValueStreamTopicRecord record) {

        TimelineHashMap<Short, Long> offsets;
        if (perTopicOffsets.containsKey(record.type())) {
            offsets = perTopicOffsets.get(record.type());
        } else {
            offsets = new TimelineHashMap<>(snapshotRegistry, 0);
        }
        for (ConfluentKeyValueStreamTopicRecord.Partition p : record.partitions()) {
            offsets.put(p.id(), p.offset());
        }
        perTopicOffsets.put(record.type(), offsets);
        log.info("Replayed ConfluentKeyValueStreamChangeRecord. TopicType:"
                + InternalTopicType.from(record.type()) + " Partitions: "
                + record.partitions());
    }

    /**
     * Entry records are only logged and do not affect the offsets.
     */
    public void replay(ConfluentKeyValueStreamEntryRecord record) {
        log.info("Replayed ConfluentKeyValueStreamEntryRecord");
    }

    public boolean isInitialOffsetLoadFinished() {
        return this.offsetInitialLoadFutureMap.isDone();
    }

    public CompletableFuture<Map<Short, Map<Short, Long>>> getInitialOffsets() {
        return this.offsetInitialLoadFutureMap;
    }

    /**
     * Copies each inner map so that callers get a point-in-time view that later replays or
     * snapshot reverts do not change.
     */
    public Map<Short, Map<Short, Long>> getCurrentOffsets() {
        Map<Short, Map<Short, Long>> results = new HashMap<>();
        for (Map.Entry<Short, TimelineHashMap<Short, Long>> topicEntry : this.perTopicOffsets.entrySet()) {
            HashMap<Short, Long> offsets = new HashMap<>(topicEntry.getValue());
            results.put(topicEntry.getKey(), offsets);
        }
        return results;
    }
}
