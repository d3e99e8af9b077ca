/*
 * Finds and downloads tiered-storage snapshots from an object store for a restore: per-partition
 * tier state snapshots (FTPS) and tier topic snapshots (TTPS). The locate methods list object keys
 * under `keyPrefix`, parse each key into snapshot metadata, and keep only snapshots that fit a
 * timestamp. The download methods then fetch those snapshots on the shared thread pool into a
 * local tree that mirrors the object-store paths. Every listing and download goes through one
 * `ObjectStoreUtilsContext` with the shared `RetryPolicy`, and records its latency in
 * `RestoreMetricsManager`. An interruption during object-store I/O is rethrown as
 * `TierObjectStoreFatalException`.
 */
package kafka.restore.snapshot;

import io.confluent.kafka.storage.cloud.LinkedCloudObject;
import io.confluent.kafka.storage.cloud.SequencedObject;
import io.confluent.kafka.storage.tier.TopicIdPartition;
import io.confluent.kafka.storage.tier.domain.AbstractTierMetadata;
import io.confluent.kafka.storage.tier.domain.TierPartitionForceRestore;
import io.confluent.kafka.storage.tier.state.FileTierPartitionStateSnapshotObject;
import io.confluent.kafka.storage.tier.store.DataTypePathPrefix;
import io.confluent.kafka.storage.tier.store.objects.FragmentType;
import io.confluent.kafka.storage.tier.store.objects.metadata.ObjectStoreMetadata;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kafka.restore.RestoreMetricsManager;
import kafka.restore.db.PartitionRestoreContext;
import kafka.tier.backupObjectLifecycle.ObjectStoreUtils;
import kafka.tier.backupObjectLifecycle.ObjectStoreUtilsContext;
import kafka.tier.backupObjectLifecycle.RetryPolicy;
import kafka.tier.exceptions.TierMetadataFatalException;
import kafka.tier.exceptions.TierObjectStoreFatalException;
import kafka.tier.snapshot.TierTopicSnapshotManager;
import kafka.tier.snapshot.TierTopicSnapshotObject;
import kafka.tier.store.TierObjectStore;
import kafka.tier.store.TierObjectStoreResponse;
import kafka.tier.store.VersionInformation;
import kafka.tier.store.objects.metadata.TierPartitionStateSnapshotMetadata;
import kafka.tier.store.objects.metadata.TierTopicSnapshotMetadata;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.utils.Time;
import org.apache.kafka.common.utils.Utils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no mutable state beyond its constructor arguments, so one instance can serve all the pool
 * tasks it submits.
 */
public class SnapshotObjectStoreUtils {

    private static final Logger log = LoggerFactory.getLogger(SnapshotObjectStoreUtils.class);
    /**
     * Relative to `keyPrefix`; the day directory name from `TierTopicSnapshotObject` is appended
     * to it for each listed day.
     */
    private static final String TIER_TOPIC_SNAPSHOT_PREFIX =
            DataTypePathPrefix.TIER_TOPIC_SNAPSHOT.prefix() + "/";
    /**
     * Built once per instance because it embeds `keyPrefix`; it only matches full object keys, not
     * keys relative to the prefix.
     */
    private final Pattern ftpsSnapshotPathPattern;
    private final String keyPrefix;

    private final ObjectStoreUtilsContext storeCtx;
    private final RetryPolicy retryPolicy;
    private final ThreadPoolExecutor pool;
    private final Time time;
    private final RestoreMetricsManager metricsManager;

    public SnapshotObjectStoreUtils(TierObjectStore store,
                                    ThreadPoolExecutor pool,
                                    RetryPolicy retryPolicy,
                                    String keyPrefix,
                                    Time time,
                                    RestoreMetricsManager metricsManager) {
        this.pool = pool;
        this.retryPolicy = retryPolicy;
        this.keyPrefix = keyPrefix;
        this.time = time;
        this.metricsManager = metricsManager;
        this.storeCtx = new ObjectStoreUtilsContext(store, () -> true, () -> false);
        // The literal part is quoted so that any regex characters in `keyPrefix` match as
        // themselves. For keyPrefix K, snapshot prefix P and key "K" + "P/abc/3/name_v1", the
        // groups are topicId "abc", partition "3" and snapshotName "name". Because `.*` is greedy,
        // snapshotName runs up to the last "_v" in the key.
        this.ftpsSnapshotPathPattern = Pattern.compile(Pattern.quote(
                keyPrefix + DataTypePathPrefix.TIER_PARTITION_STATE_METADATA_SNAPSHOT.prefix() + "/")
                + "(?<topicId>[^/]+)/(?<partition>\\d+)/(?<snapshotName>.*)_v.*");
    }

    /**
     * Fetches one fragment through the retrying store helper and streams it to `destination`. An
     * interruption is logged and rethrown as `TierObjectStoreFatalException`.
     */
    private void downloadFragmentToFile(ObjectStoreMetadata metadata,
                                        FragmentType fragmentType,
                                        Path destination) throws IOException, InterruptedException {
        try {
            // Try-with-resources closes the input stream before the response, on both success and
            // failure.
            try (TierObjectStoreResponse response = ObjectStoreUtils.getObjectStoreFragment(
                    storeCtx, metadata, fragmentType, retryPolicy);
                 InputStream in = response.getInputStream()) {
                // `REPLACE_EXISTING` is required because both download methods first create an
                // empty file at this path; without it `Files.copy` would throw
                // `FileAlreadyExistsException`.
                Files.copy(in, destination, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (InterruptedException e) {
            log.error("Execution of downloadObjectToFile cancelled", e);
            throw new TierObjectStoreFatalException("Execution of downloadObjectToFile cancelled", e);
        }
    }

    /**
     * Returns the key set of the version listing under `keyPrefix + key`. The time taken is
     * recorded in the list-versions metric. Callers receive the full keys, which
     * `decodeFtpsSnapshotPath` needs.
     */
    protected Set<String> listFilenames(String key) {
        try {
            long startTimeMs = time.hiResClockMs();
            Set<String> fileNames = ObjectStoreUtils.listObject(storeCtx, keyPrefix + key, false,
                    retryPolicy).keySet();
            // Uses the high-resolution clock so the recorded duration does not depend on
            // wall-clock changes.
            long timeToListObjectsMs = time.hiResClockMs() - startTimeMs;
            metricsManager.restoreListVersionsMs().record(timeToListObjectsMs);

            for (String filename : fileNames) {
                log.debug("found file: " + filename);
            }
            return fileNames;
        } catch (InterruptedException e) {
            log.error("Execution of listObject cancelled", e);
            throw new TierObjectStoreFatalException("Execution of listObject cancelled", e);
        }
    }

    /**
     * List TTPS objects from the startTimestamp to the day of the call.
     * @param startTimestamp Start searching from the earliest day of the startTimestamp.
     */
    protected List<String> listTtpsSnapshotsByStartTimestamp(final long startTimestamp) {
        // Collects the chosen objects of every listed day before any conversion, so the result
        // keeps day order.
        List<SequencedObject> ttpsObjects = new ArrayList<>();

        // Fixes today's day number once, so the loop's end does not move if the call crosses
        // midnight.
        long daysFromEpochNow = TierTopicSnapshotObject.getDaysFromEpoch(time.milliseconds());

        // Steps one day at a time and stops after the day that contains the current time. For
        // example, if the start falls on day D and now falls on day D+2, the prefixes for D, D+1
        // and D+2 are listed, three in all.
        for (long ts = startTimestamp; TierTopicSnapshotObject.getDaysFromEpoch(ts) <= daysFromEpochNow; ts += TimeUnit.DAYS.toMillis(1)) {
            String ttpsSnapshotDayPrefix = TIER_TOPIC_SNAPSHOT_PREFIX + TierTopicSnapshotObject.getDirNameWithDayPrefix(ts);
            List<SequencedObject> snapshotObjects = listTtpsSnapshotsByPrefix(ttpsSnapshotDayPrefix);
            log.debug(String.format("found ttps objects, {timestamp: %s, prefix: %s, ttps snapshot count: %s",
                    ts, ttpsSnapshotDayPrefix, snapshotObjects.size()));
            ttpsObjects.addAll(snapshotObjects);
        }

        // Each object is cast to `TierTopicSnapshotObject`, and its path is built with an empty
        // key prefix. The returned paths are therefore relative to `keyPrefix`, and
        // `TierTopicSnapshotMetadata.fromPath` later parses them.
        List<String> ttpsSnapshots = ttpsObjects.stream()
                .map(snapshot -> new TierTopicSnapshotMetadata((TierTopicSnapshotObject) snapshot)
                        .toFragmentLocation("", FragmentType.TIER_TOPIC_SNAPSHOT).get().objectPath())
                .collect(Collectors.toList());
        return ttpsSnapshots;
    }


    /**
     * Lists all versions under one day's prefix and records the latency in the same list metric.
     * `LinkedCloudObject.getOptimalChain` then reduces the sequenced objects to the chain it
     * selects.
     */
    private List<SequencedObject> listTtpsSnapshotsByPrefix(String prefix) {
        try {
            long startTimeMs = time.hiResClockMs();
            Map<String, List<VersionInformation>> objects = ObjectStoreUtils.listObject(
                    storeCtx, keyPrefix + prefix, false, retryPolicy);
            long timeToListObjectsMs = time.hiResClockMs() - startTimeMs;
            metricsManager.restoreListVersionsMs().record(timeToListObjectsMs);
            return LinkedCloudObject.getOptimalChain(
                    TierTopicSnapshotManager.convertObjListToSeqList(objects));
        } catch (InterruptedException e) {
            log.error("Execution of listObject cancelled", e);
            throw new TierObjectStoreFatalException("Execution of listObject cancelled", e);
        }
    }

    /**
     * Download Tier Partition State Snapshots in parallel to the given toLocalDir in local,
     * using the thread pool.
     * @param ftpsSnapshots ftps snapshots metadata keyed by tpid; entries with null metadata are skipped
     * @param toLocalDir copy snapshot file to folder with same name as object store
     * @return futures of downloaded files, keyed by tpid
     */
    public Map<TopicIdPartition, Future<Path>> downloadFtpsSnapshotsInParallel(
            Map<TopicIdPartition, TierPartitionStateSnapshotMetadata> ftpsSnapshots,
            Path toLocalDir) {
        // Partitions with null metadata get no entry, so the returned map may be smaller than the
        // input.
        final Map<TopicIdPartition, Future<Path>> snapshotFileFutures =
                new HashMap<>(ftpsSnapshots.size());

        ftpsSnapshots.forEach((tpid, snapshotMetadata) -> {
            // The `return` only ends this lambda call; the remaining partitions are still
            // processed.
            if (snapshotMetadata == null) {
                log.warn("Tier Partition Snapshot for TopicIdPartition " + tpid
                        + " not found in object store");
                return;
            }
            // Each partition's download runs as its own pool task. The future yields the local
            // path, null on a logged store failure, or an `ExecutionException` on an
            // `IOException`.
            snapshotFileFutures.put(tpid, pool.submit(() -> {
                final String snapshotPathInCloud =
                        snapshotMetadata.toFragmentLocation(keyPrefix,
                                FragmentType.TIER_PARTITION_STATE_METADATA_SNAPSHOT).get().objectPath();
                // In the "toLocalDir", we use the same path as in the object store.
                final Path snapshotPathInLocal = Paths.get(toLocalDir.toString(), snapshotPathInCloud);
                // The result of `mkdirs` is ignored; if the directory still does not exist,
                // `createNewFile` below throws `IOException`.
                if (!snapshotPathInLocal.getParent().toFile().exists()) {
                    snapshotPathInLocal.getParent().toFile().mkdirs();
                }
                // Creating the file first makes sure the target exists before the copy replaces
                // its content.
                snapshotPathInLocal.toFile().createNewFile();
                try {
                    log.debug(String.format("[%s]: download snapshot and store it to %s",
                            tpid.topicPartition(), snapshotPathInLocal));
                    long startTimeMs = time.hiResClockMs();
                    downloadFragmentToFile(snapshotMetadata, FragmentType.TIER_PARTITION_STATE_METADATA_SNAPSHOT, snapshotPathInLocal);
                    long timeToFetchFtpsMs = time.hiResClockMs() - startTimeMs;
                    metricsManager.restoreFetchFtpsMs().record(timeToFetchFtpsMs);
                    return snapshotPathInLocal;
                } catch (TierObjectStoreFatalException | InterruptedException e) {
                    log.error(String.format("[%s]: getObject failed, related snapshot metadata: %s",
                            tpid.topicPartition(), snapshotMetadata), e);
                    return null;
                }
            }));
        });
        return snapshotFileFutures;
    }

    /**
     * Download TTPS files to local and return a list of futures
     */
    public List<Future<Path>> downloadTierTopicSnapshotsInParallel(
            List<TierTopicSnapshotMetadata> allObjectMetadata, Path toLocalDir) {
        // Futures are in the same order as the input list. Unlike the FTPS download, no failure is
        // caught, so every error reaches the caller as an `ExecutionException` from `Future.get`.
        List<Future<Path>> tierTopicSnapshotFileFutures = new ArrayList<>(allObjectMetadata.size());
        for (TierTopicSnapshotMetadata objectMetadata : allObjectMetadata) {
            tierTopicSnapshotFileFutures.add(pool.submit(() -> {
                // The path includes `keyPrefix`, so the local tree mirrors the full object key
                // under `toLocalDir`.
                final String filePathInCloud = objectMetadata.toFragmentLocation(
                        keyPrefix, FragmentType.TIER_TOPIC_SNAPSHOT).get().objectPath();
                final Path filePathInLocal = Paths.get(toLocalDir.toString(), filePathInCloud);
                if (!filePathInLocal.getParent().toFile().exists()) {
                    filePathInLocal.getParent().toFile().mkdirs();
                }
                filePathInLocal.toFile().createNewFile();
                log.debug(String.format("download tier topic snapshot and store it to %s",
                        filePathInLocal.toString()));
                long startMs = time.hiResClockMs();
                downloadFragmentToFile(objectMetadata, FragmentType.TIER_TOPIC_SNAPSHOT, filePathInLocal);
                long timeToDownloadTierTopicSnapshotsMs = time.hiResClockMs() - startMs;
                metricsManager.restoreFetchTierTopicSnapshotMs().record(timeToDownloadTierTopicSnapshotsMs);
                return filePathInLocal;
            }));
        }
        return tierTopicSnapshotFileFutures;
    }

    /**
     * Search for the latest FTPS snapshot of each partition taken at or before its revert timestamp.
     */
    public PointInTimeTierPartitionStateBuilder.FtpsSnapshotsMetadata locateFtpsSnapshotsByTimestamp(
            final Map<TopicPartition, PartitionRestoreContext> partitionRestoreContextMap) {

        // Holds one future per partition, each yielding at most one entry keyed by that partition.
        final List<Future<Map<TopicIdPartition, TierPartitionStateSnapshotMetadata>>> futures =
                new ArrayList<>(partitionRestoreContextMap.size());

        partitionRestoreContextMap.values().forEach(pCtx -> {
            final TopicIdPartition topicIdPartition = pCtx.topicIdPartition();
            // Gives one directory per partition: the snapshot prefix, then the Base64 topic id,
            // then the partition number. It is relative because `listFilenames` prepends
            // `keyPrefix`.
            final String snapshotDir = DataTypePathPrefix.TIER_PARTITION_STATE_METADATA_SNAPSHOT.prefix()
                    + "/" + topicIdPartition.topicIdAsBase64() + "/" + topicIdPartition.partition() + "/";
            // Each partition is filtered by its own cutoff, so partitions in one call may use
            // different timestamps.
            final long timestamp = pCtx.revertCompactionSinceTimestamp;
            // The listing runs on the pool. Keys that fail to parse are dropped, and the remaining
            // snapshots are kept if taken at or before the cutoff. For snapshots at 100, 200 and
            // 300 with a cutoff of 250, the merge leaves the one at 200.
            futures.add(pool.submit(() -> listFilenames(snapshotDir).stream()
                    .map(filename -> parseTierPartitionSnapshotFilename(topicIdPartition.topic(), filename))
                    .filter(Optional::isPresent)
                    .map(Optional::get)
                    .filter(metadata -> metadata.snapshotObject().snapshotTimestampMs() <= timestamp)
                    .collect(
                            Collectors.toMap(TierPartitionStateSnapshotMetadata::topicIdPartition,
                                    Function.identity(),
                                    (oldMetadata, newMetadata) -> {
                                        // On equal timestamps the snapshot seen first is kept, so
                                        // which of two tied keys wins depends on listing order.
                                        if (newMetadata.snapshotObject().snapshotTimestampMs()
                                                > oldMetadata
                                                .snapshotObject().snapshotTimestampMs()) {
                                            return newMetadata;
                                        } else {
                                            return oldMetadata;
                                        }
                                    }
                            ))));
        });

        // Collect results. Initialize the "results" with null, this ensures all topic partitions are
        // present in the final result.
        final Map<TopicIdPartition, TierPartitionStateSnapshotMetadata> results = new HashMap<>();
        // Because of this prefill, a partition that has no snapshot at or before its timestamp
        // keeps a null value.
        partitionRestoreContextMap.values().forEach(pCtx -> results.put(pCtx.topicIdPartition(), null));

        // Futures are awaited in submission order. `putAll` overwrites the prefilled null only for
        // partitions where a snapshot was found.
        for (Future<Map<TopicIdPartition, TierPartitionStateSnapshotMetadata>> fut : futures) {
            try {
                Map<TopicIdPartition, TierPartitionStateSnapshotMetadata> topicMetadata = fut.get();
                results.putAll(topicMetadata);
            } catch (InterruptedException | ExecutionException e) {
                // A failed or interrupted listing fails the whole search, so a partition whose
                // snapshots could not be listed is never reported as having none.
                log.error("Parallel execution interrupted", e);
                // Restores the interrupt flag that `Future.get` cleared, so code further up can
                // still see the interruption.
                if (e instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
                throw new TierObjectStoreFatalException("Parallel execution interrupted", e);
            }
        }

        // The result has exactly one key per partition in the input, with null where no snapshot
        // qualified.
        return new PointInTimeTierPartitionStateBuilder.FtpsSnapshotsMetadata(results);
    }


    /**
     * Returns tier topic snapshots whose time range overlaps the requested window, ordered by the
     * comparator below. An empty list means none were found, the range is empty, or coverage does
     * not reach back to `startTimestamp`.
     */
    public List<TierTopicSnapshotMetadata> locateTierTopicSnapshotsByTimestamp(
            long startTimestamp, OptionalLong endTimestamp) {
        // The range is half-open: equal start and end timestamps count as empty and return an
        // empty list without listing the store.
        if (endTimestamp.isPresent() && startTimestamp >= endTimestamp.getAsLong()) {
            log.warn("Attempted to fetch range of Tier Topic Snapshots with starting timestamp " +
                    ">= ending timestamp");
            return Collections.emptyList();
        }

        // find snapshotting events
        long endTs = endTimestamp.orElse(Long.MAX_VALUE);

        // Listing covers the days from `startTimestamp` up to today, even when an end timestamp is
        // given; the end only filters the parsed results.
        List<TierTopicSnapshotMetadata> snapshotMetadatas = listTtpsSnapshotsByStartTimestamp(startTimestamp).stream()
                .map(this::parseTierTopicSnapshotFilename)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .filter(metadata -> {
                    long minTs = metadata.snapshotObject().startTimestampMs();
                    long maxTs = metadata.snapshotObject().endTimestampMs();
                    // Keeps well-formed ranges that overlap [startTimestamp, endTs], bounds
                    // included. With start 1000 and end 2000, [500, 1200] is kept, [2100, 3000] is
                    // dropped, and [1500, 1400] is dropped as inverted.
                    return minTs <= maxTs && startTimestamp <= maxTs && minTs <= endTs;
                }).sorted(new TierTopicSnapshotMetadataComparator())
                .collect(Collectors.toList());

        if (log.isDebugEnabled()) {
            for (TierTopicSnapshotMetadata snapshot : snapshotMetadatas) {
                log.debug("found snapshot: " + snapshot.snapshotObject());
            }
        }

        // An empty list skips the gap check and is returned as is.
        if (snapshotMetadatas.size() != 0) {
            // Verify that there's no gap between FTPS and TTPS events
            TierTopicSnapshotMetadata firstSnapshotMetadata = snapshotMetadatas.get(0);
            // The first element is the lowest epoch and sequence number, not necessarily the
            // earliest start. If it starts after `startTimestamp` (say it covers [1200, 5000]
            // while the request starts at 1000), events from 1000 to 1200 are missing and the
            // whole list is discarded.
            if (firstSnapshotMetadata.snapshotObject().startTimestampMs() > startTimestamp) {
                log.warn("there is a gap between events of ttps snapshots and the ftps snapshots, return empty ttps list");
                return new ArrayList<>();
            }
        }
        return snapshotMetadatas;
    }

    /**
     * Orders snapshots by current epoch and sequence number, then by start timestamp, then by end
     * timestamp. Only equal values in all three compare as equal.
     */
    private static class TierTopicSnapshotMetadataComparator implements Comparator<TierTopicSnapshotMetadata> {
        @Override
        public int compare(TierTopicSnapshotMetadata o1, TierTopicSnapshotMetadata o2) {
            // `Objects.equals` keeps the first test null-tolerant when both epoch-and-sequence
            // values are null; the ordering call below still needs a non-null left side.
            if (Objects.equals(o1.snapshotObject().currentEpochAndSeqNumber(), o2.snapshotObject().currentEpochAndSeqNumber())) {
                if (Objects.equals(o1.snapshotObject().startTimestampMs(), o2.snapshotObject().startTimestampMs()))
                    return Long.compare(o1.snapshotObject().endTimestampMs(), o2.snapshotObject().endTimestampMs());
                return Long.compare(o1.snapshotObject().startTimestampMs(), o2.snapshotObject().startTimestampMs());
            } else {
                return o1.snapshotObject().currentEpochAndSeqNumber()
                        .compareTo(o2.snapshotObject().currentEpochAndSeqNumber());
            }
        }
    }

    /**
     * Turns a key that does not match the FTPS layout into an empty result plus a warning, so one
     * bad key does not stop a partition's search.
     */
    protected Optional<TierPartitionStateSnapshotMetadata> parseTierPartitionSnapshotFilename(String topicName,
                                                                                              String filename) {
        try {
            TierPartitionStateSnapshotMetadata metadata =
                    decodeFtpsSnapshotPath(filename, topicName);
            return Optional.of(metadata);
        } catch (IllegalArgumentException e) {
            log.warn("Invalid tier metadata snapshot filename: " + filename, e);
            return Optional.empty();
        }
    }

    /**
     * Catches every `Exception` from `fromPath`, so any key that cannot be parsed is just logged
     * and skipped.
     */
    private Optional<TierTopicSnapshotMetadata> parseTierTopicSnapshotFilename(String filename) {
        try {
            TierTopicSnapshotMetadata metadata = TierTopicSnapshotMetadata.fromPath(filename);
            return Optional.of(metadata);
        } catch (Exception e) {
            log.warn("Invalid tier topic snapshot filename: " + filename, e);
            return Optional.empty();
        }
    }

    /**
     * Expects the full object key, including `keyPrefix`. The topic name cannot be read from the
     * path and comes from the caller. A key that does not match throws `IllegalArgumentException`.
     */
    public TierPartitionStateSnapshotMetadata decodeFtpsSnapshotPath(String path, String topicName) {
        Matcher m = ftpsSnapshotPathPattern.matcher(path);
        if (!m.matches()) {
            throw new IllegalArgumentException("Invalid tier partition state snapshot filename: " + path);
        }
        // The pattern only guarantees digits, so a value above `Integer.MAX_VALUE` still throws
        // here.
        int partition = Integer.parseInt(m.group("partition"));
        UUID topicId = Utils.uuidFromBase64(m.group("topicId"));
        TopicIdPartition tpid = new TopicIdPartition(topicName, topicId, partition);
        FileTierPartitionStateSnapshotObject snapshotObject = FileTierPartitionStateSnapshotObject.decodeSnapshotName(m.group("snapshotName"));
        return new TierPartitionStateSnapshotMetadata(tpid, snapshotObject);
    }

    /**
     * Delegates to the shared helper with this instance's store context and retry policy;
     * interruption is passed to the caller unchanged.
     */
    public ByteBuffer fetchRecoverSnapshot(TierPartitionForceRestore forceRestoreEvent) throws InterruptedException {
        return ObjectStoreUtils.fetchRecoverSnapshot(storeCtx, forceRestoreEvent, retryPolicy);
    }

    /**
     * Decodes a consumed tier-topic record from its key, value and timestamp. A record of a type
     * that cannot be deserialized throws `TierMetadataFatalException`, whose message gives the
     * decoded key and the type id.
     */
    public static AbstractTierMetadata deserializeRecord(ConsumerRecord<byte[], byte[]> record) {
        Optional<AbstractTierMetadata> entryOpt = AbstractTierMetadata.deserialize(record.key(), record.value(), record.timestamp());
        if (!entryOpt.isPresent()) {
            throw new TierMetadataFatalException(String.format("Fatal Exception message for %s and unknown type: %d cannot be deserialized.",
                    AbstractTierMetadata.deserializeKey(record.key()), AbstractTierMetadata.getTypeId(record.value())));
        }
        return entryOpt.get();
    }
}
