/*
 * Periodically computes the share lag of every partition assigned in the share groups this
 * coordinator serves, and hands the results to ShareLagMetrics. start schedules emitShareLag at a
 * fixed interval. Each enabled run lists and describes groups, reads persisted state summaries for
 * stable groups, fetches latest offsets in one batch, writes lags into the shared shareLags map
 * and then prunes that map in expireGroups. A second scheduler bounds each run through
 * withTimeout. When share groups are disabled, a run only clears the map and closes the metrics.
 */
package org.apache.kafka.coordinator.group.metrics;

import io.confluent.kafka.common.utils.Interner;
import io.confluent.kafka.multitenant.TenantUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.kafka.common.GroupState;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.errors.NotCoordinatorException;
import org.apache.kafka.common.message.ListGroupsRequestData;
import org.apache.kafka.common.message.ListGroupsResponseData;
import org.apache.kafka.common.message.ReadShareGroupStateSummaryRequestData;
import org.apache.kafka.common.message.ShareGroupDescribeResponseData;
import org.apache.kafka.common.network.ClientInformation;
import org.apache.kafka.common.network.ListenerName;
import org.apache.kafka.common.protocol.ApiKeys;
import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.common.requests.RequestContext;
import org.apache.kafka.common.requests.RequestHeader;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.apache.kafka.common.security.auth.SecurityProtocol;
import org.apache.kafka.common.utils.Time;
import org.apache.kafka.common.utils.Utils;
import org.apache.kafka.coordinator.group.Group;
import org.apache.kafka.coordinator.group.GroupCoordinator;
import org.apache.kafka.coordinator.group.NetworkPartitionMetadataClient;
import org.apache.kafka.coordinator.group.PartitionMetadataClient;
import org.apache.kafka.metadata.MetadataCache;
import org.apache.kafka.server.common.ShareVersion;
import org.apache.kafka.server.share.persister.PartitionStateSummaryData;
import org.apache.kafka.server.share.persister.Persister;
import org.apache.kafka.server.share.persister.ReadShareGroupStateSummaryParameters;
import org.apache.kafka.server.share.persister.TopicData;
import org.apache.kafka.server.util.KafkaScheduler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class calculates the share lag for the share partitions and updates them to the metrics.
 * Share groups are listed and described through the {@link GroupCoordinator}, the share partitions
 * assigned to their members are extracted and passed to the
 * {@link Persister#readSummary(ReadShareGroupStateSummaryParameters)} method to fetch
 * the {@link PartitionStateSummaryData#startOffset()} and {@link PartitionStateSummaryData#deliveryCompleteCount()}
 * for them. Further with the {@link #partitionMetadataClient} the latest offsets are fetched for the
 * same share partitions. The lag is then computed for each share partition using the formula:
 * <code>lag = latestOffset - startOffset - deliveryCompleteCount</code>. Lags of groups and partitions
 * that are no longer present are expired.
 */
public class CloudShareLagCalculator {
    /**
     * Used both as the initial delay and as the period of the emit task in start.
     */
    private final Long emitIntervalMs;
    /**
     * Base time limit for one run; withTimeout adds 0 to 99 ms of random jitter on top.
     */
    private final Long timeoutMs;
    /**
     * Read again on every run by isShareGroupEnabled, so a change to this value takes effect at
     * the next interval.
     */
    private final Supplier<Boolean> shareGroupConfigEnabledSupplier;
    /**
     * Only consulted together with the finalized share.version feature level, never on its own.
     */
    private final boolean isShareGroupRollOutReady;
    private final GroupCoordinator groupCoordinator;
    private final PartitionMetadataClient<CompletableFuture<NetworkPartitionMetadataClient.OffsetResponse>> partitionMetadataClient;
    private final Persister persister;
    private final ShareLagMetrics shareLagMetrics;
    private final Time time;
    /**
     * Runs the periodic emitShareLag task.
     */
    private final KafkaScheduler shareLagTaskScheduler;
    /**
     * Runs only the one-shot timeout tasks created by withTimeout, on a thread separate from the
     * emit task.
     */
    private final KafkaScheduler timeoutTaskScheduler;
    /**
     * Group id to (partition to lag), kept across runs. Entries are added by lag callbacks,
     * removed only by expireGroups or cleanup, and read by ShareLagMetrics.update. It is
     * concurrent because callbacks of different futures write to it.
     */
    private final Map<String, Map<TopicPartition, Long>> shareLags;
    private final MetadataCache metadataCache;
    /**
     * Cleared at the start of each run, fed each described group's member count, and asked to log
     * after all stable groups are processed.
     */
    private final LargestGroupsLogger largestGroupsLogger = new LargestGroupsLogger();
    /**
     * Seeded with the clock at construction; used only for the timeout jitter.
     */
    private final Random random;
    /**
     * Incremented once per enabled run; the value is threaded through the methods only to tag log
     * lines.
     */
    private final AtomicLong run = new AtomicLong(0);

    private static final Logger LOG = LoggerFactory.getLogger(CloudShareLagCalculator.class);
    /**
     * Static, so interned values are shared by every instance and across runs, and map keys for
     * the same group or partition reuse one object.
     */
    private static final Interner<String> STRING_INTERNER = new Interner<>();
    private static final Interner<TopicPartition> TOPIC_PARTITION_INTERNER = new Interner<>();
    private static final Interner<Uuid> UUID_INTERNER = new Interner<>();

    /**
     * Creates the two schedulers with one thread each and delegates to the package-private
     * constructor.
     */
    public CloudShareLagCalculator(final Long emitIntervalMs,
                                   final Long timeoutMs,
                                   final Supplier<Boolean> shareGroupConfigEnabledSupplier,
                                   final boolean isShareGroupRollOutReady,
                                   final GroupCoordinator groupCoordinator,
                                   final PartitionMetadataClient<CompletableFuture<NetworkPartitionMetadataClient.OffsetResponse>> partitionMetadataClient,
                                   final Persister persister,
                                   final ShareLagMetrics shareLagMetrics,
                                   final Time time,
                                   final MetadataCache metadataCache) {
        this(emitIntervalMs,
                timeoutMs,
                shareGroupConfigEnabledSupplier,
                isShareGroupRollOutReady,
                groupCoordinator,
                partitionMetadataClient,
                persister,
                shareLagMetrics,
                time,
                new KafkaScheduler(1, true, "share-lag-calculator-scheduler-", false),
                new KafkaScheduler(1, true, "share-lag-timeout-scheduler-", false),
                metadataCache
        );
    }

    /**
     * Takes the schedulers explicitly; the two schedulers and metadataCache are checked for null
     * here, and the other arguments are stored unchecked.
     */
    CloudShareLagCalculator(final Long emitIntervalMs,
                            final Long timeoutMs,
                            final Supplier<Boolean> shareGroupConfigEnabledSupplier,
                            final boolean isShareGroupRollOutReady,
                            final GroupCoordinator groupCoordinator,
                            final PartitionMetadataClient<CompletableFuture<NetworkPartitionMetadataClient.OffsetResponse>> partitionMetadataClient,
                            final Persister persister,
                            final ShareLagMetrics shareLagMetrics,
                            final Time time,
                            final KafkaScheduler shareLagTaskScheduler,
                            final KafkaScheduler timeoutTaskScheduler,
                            final MetadataCache metadataCache) {
        this.emitIntervalMs = emitIntervalMs;
        this.timeoutMs = timeoutMs;
        this.shareGroupConfigEnabledSupplier = shareGroupConfigEnabledSupplier;
        this.isShareGroupRollOutReady = isShareGroupRollOutReady;
        this.shareLagMetrics = shareLagMetrics;
        this.groupCoordinator = groupCoordinator;
        this.partitionMetadataClient = partitionMetadataClient;
        this.persister = persister;
        // Created once and reused across runs; the same instance is what shareLags() exposes and
        // what metrics updates read.
        this.shareLags = new ConcurrentHashMap<>();
        this.time = time;
        this.shareLagTaskScheduler = Objects.requireNonNull(shareLagTaskScheduler, "shareLagTaskScheduler should not be null");
        this.timeoutTaskScheduler = Objects.requireNonNull(timeoutTaskScheduler, "timeoutTaskScheduler should not be null");
        this.metadataCache = Objects.requireNonNull(metadataCache, "metadataCache should not be null");
        // Seeding from the injected Time makes the jitter sequence repeatable when a controllable
        // Time is supplied.
        this.random = new Random(time.milliseconds());
    }

    /**
     * Starts either scheduler only if it is not running yet, then registers the periodic emit
     * task.
     */
    public void start() {
        LOG.info("Share lag calculator starting up.");
        if (!shareLagTaskScheduler.isStarted()) {
            shareLagTaskScheduler.startup();
        }
        if (!timeoutTaskScheduler.isStarted()) {
            timeoutTaskScheduler.startup();
        }
        // The first run happens after one interval, then every emitIntervalMs; for example, 60000
        // gives runs at 60 s, 120 s and so on.
        shareLagTaskScheduler.schedule("emit-share-lag", this::emitShareLag, emitIntervalMs, emitIntervalMs);
    }

    /**
     * Closes the metrics first; closeQuietly logs and swallows any exception so both schedulers
     * are still shut down.
     */
    public void close() throws InterruptedException {
        LOG.info("Share lag calculator shutting down.");
        Utils.closeQuietly(shareLagMetrics, "share lag metrics", LOG);
        if (shareLagTaskScheduler.isStarted()) {
            shareLagTaskScheduler.shutdown();
        }
        if (timeoutTaskScheduler.isStarted()) {
            timeoutTaskScheduler.shutdown();
        }
        LOG.info("Share lag calculator shutdown complete.");
    }

    /**
     * One lag run. It checks enablement, wraps the whole asynchronous computation in withTimeout,
     * and on success stamps the execution time and pushes the summary and current lags to the
     * metrics.
     */
    public void emitShareLag() {
        // Checked on every run, so disabling share groups clears all stored lags and re-enabling
        // starts from an empty map.
        if (!isShareGroupEnabled()) {
            cleanup();
            return;
        }
        // Only enabled runs consume a run number.
        final long currentRun = run.incrementAndGet();
        // Setup the metrics
        shareLagMetrics.setup();
        LOG.debug("Run {}: Share groups are enabled, calculating lags", currentRun);
        // High-resolution start time; the difference taken at completion becomes the summary's
        // executionTime.
        final long startTime = time.hiResClockMs();
        // fetchOffsetsAndRecordLag starts work immediately; withTimeout only bounds how long this
        // caller waits and cancels that future on expiry.
        withTimeout(
                currentRun,
                fetchOffsetsAndRecordLag(currentRun, LagCalculatorConstants.VALID_NONEMPTY_GROUP_STATES))
                .whenComplete((result, error) -> {
                    // On failure or timeout the metrics are not updated. Lags already written into
                    // shareLags by callbacks that finished earlier stay in the map and are
                    // published by the next successful run.
                    if (error != null) {
                        LOG.debug("Run {}: Could not fetch offsets and record share lag.", currentRun, error);
                        return;
                    }
                    // The builder arrives with every field set except executionTime, which is only
                    // known here.
                    final ShareLagCalculatorSummary summary = result.executionTime(time.hiResClockMs() - startTime).build();
                    // Update the metrics
                    shareLagMetrics.update(summary, shareLags);
                    LOG.info("Run {}: Updated lag for {} groups, {} groups failed due to errors, and {} groups expired.",
                            currentRun, summary.updatedGroupSize(), summary.failedGroupSize(), summary.expiredGroupSize());
                }
        );
    }

    /**
     * Immutable counters of one run, built in fetchOffsetsAndRecordLag and emitShareLag and passed
     * to ShareLagMetrics.update.
     */
    static class ShareLagCalculatorSummary {
        private final int updatedGroupSize;

        private final int failedGroupSize;

        private final int expiredGroupSize;

        private final long metricsSize;

        private final long executionTime;

        private final Set<String> expiredGroups;

        /**
         * Unset numeric fields default to zero and an unset expiredGroups to null, which the
         * constructor replaces.
         */
        static class Builder {
            private int updatedGroupSize;
            private int failedGroupSize;
            private int expiredGroupSize;
            private long metricsSize;
            private long executionTime;
            private Set<String> expiredGroups;

            public Builder() {
            }

            public Builder updatedGroupSize(int updatedGroupSize) {
                this.updatedGroupSize = updatedGroupSize;
                return this;
            }

            public Builder failedGroupSize(int failedGroupSize) {
                this.failedGroupSize = failedGroupSize;
                return this;
            }

            public Builder expiredGroupSize(int expiredGroupSize) {
                this.expiredGroupSize = expiredGroupSize;
                return this;
            }

            public Builder metricsSize(long metricsSize) {
                this.metricsSize = metricsSize;
                return this;
            }

            public Builder executionTime(long executionTime) {
                this.executionTime = executionTime;
                return this;
            }

            public Builder expiredGroups(Set<String> expiredGroups) {
                this.expiredGroups = expiredGroups;
                return this;
            }

            public ShareLagCalculatorSummary build() {
                return new ShareLagCalculatorSummary(updatedGroupSize, failedGroupSize, expiredGroupSize,
                        metricsSize, executionTime, expiredGroups);
            }
        }

        private ShareLagCalculatorSummary(int updatedGroupSize, int failedGroupSize,
                                          int expiredGroupSize, long metricsSize,
                                          long executionTime, Set<String> expiredGroups) {
            this.updatedGroupSize = updatedGroupSize;
            this.failedGroupSize = failedGroupSize;
            this.expiredGroupSize = expiredGroupSize;
            this.metricsSize = metricsSize;
            this.executionTime = executionTime;
            // A null set becomes an empty immutable set, so expiredGroups() never returns null.
            this.expiredGroups = expiredGroups != null ? expiredGroups : Set.of();
        }

        public int updatedGroupSize() {
            return updatedGroupSize;
        }

        public int failedGroupSize() {
            return failedGroupSize;
        }

        public int expiredGroupSize() {
            return expiredGroupSize;
        }

        public long metricsSize() {
            return metricsSize;
        }

        public long executionTime() {
            return executionTime;
        }

        public Set<String> expiredGroups() {
            return expiredGroups;
        }
    }

    /**
     * If TenantUtils finds a prefix in the group id, the topic name is prefixed with it and the
     * result is interned. Otherwise topicName is returned unchanged; compileSharePartitions
     * interns that case itself.
     */
    static String maybePrefixTopicNameWithTenantFunction(String groupId, String topicName) {
        String prefix = TenantUtils.extractTenantPrefix(groupId, true);
        if (prefix != null) {
            return internString(TenantUtils.prefixTopicNameWithTenant(prefix, topicName));
        }
        return topicName;
    }

    /**
     * Runs on the timeout scheduler. The flag is set before the cancel because cancelling
     * completes the original future and fires the whenComplete callback in withTimeout
     * synchronously. That callback must see the flag and return, or it would complete result with
     * the cancellation instead of the TimeoutException.
     */
    void handleTimeout(Long currentRun, AtomicBoolean hasTimeoutTaskExecuted, CompletableFuture<?> future, CompletableFuture<?> result) {
        hasTimeoutTaskExecuted.set(true);
        // The timeout has been reached, so the original future is cancelled
        future.cancel(true);
        result.completeExceptionally(new TimeoutException("Timeout after " + timeoutMs + " " + TimeUnit.MILLISECONDS));
        LOG.info("Run {}: Share lag calculation timed out after {} ms.", currentRun, timeoutMs);
    }

    /**
     * Returns the live map rather than a copy, so callers see later updates.
     */
    Map<String, Map<TopicPartition, Long>> shareLags() {
        return shareLags;
    }

    <T> CompletableFuture<T> withTimeout(Long currentRun, CompletableFuture<T> future) {
        // Returns a new future that mirrors the given one unless the timeout task fires first.
        // Whichever completes result first wins, since a CompletableFuture ignores later
        // completions. For example, with timeoutMs 30000 and a jitter draw of 42, the task fires
        // at 30042 ms unless the original finishes sooner.
        final CompletableFuture<T> result = new CompletableFuture<>();
        AtomicBoolean hasTimeoutTaskExecuted = new AtomicBoolean(false);
        // nextInt(0, 100) yields 0 to 99, so concurrent runs do not all time out on the same
        // millisecond.
        long timeoutWithJitter = timeoutMs + random.nextInt(0, 100);
        // A period of 0 makes this a one-shot task.
        final ScheduledFuture<?> cancelAfterTimeoutTask = timeoutTaskScheduler.schedule(
                "timeout task",
                () -> handleTimeout(currentRun, hasTimeoutTaskExecuted, future, result),
                timeoutWithJitter,
                0
        );
        future.whenComplete((value, throwable) -> {
            // Once the original future is done, the pending timeout is cancelled without
            // interrupting, so it does not fire later.
            cancelAfterTimeoutTask.cancel(false);
            // The timeout already failed result; returning here also skips the success and failure
            // logging.
            if (hasTimeoutTaskExecuted.get()) {
                return;
            }
            if (throwable == null) {
                LOG.debug("Run {}: Original future completed successfully before timeout.", currentRun);
                result.complete(value);
            } else {
                LOG.debug("Run {}: Original future failed before timeout.", currentRun);
                result.completeExceptionally(throwable);
            }
        });
        return result;
    }

    /**
     * Called on every interval while share groups are disabled, so the metrics may be closed
     * repeatedly. Close failures are logged at debug and swallowed.
     */
    void cleanup() {
        LOG.debug("Share groups are not enabled. Closing the metrics and Skipping share lag calculation.");
        try {
            shareLags.clear();
            shareLagMetrics.close();
        } catch (Exception e) {
            LOG.debug("Error while closing share lag metrics.", e);
        }
    }

    /**
     * Interns a string to reduce memory usage.
     */
    private static String internString(String str) {
        return str == null ? null : STRING_INTERNER.intern(str);
    }

    /**
     * Interns a TopicPartition to reduce memory usage.
     */
    private static TopicPartition internTopicPartition(TopicPartition tp) {
        return tp == null ? null : TOPIC_PARTITION_INTERNER.intern(tp);
    }

    /**
     * Interns a UUID to reduce memory usage.
     */
    private static Uuid internUuid(Uuid id) {
        return id == null ? null : UUID_INTERNER.intern(id);
    }

    /**
     * Uses the groupCoordinator.listGroups and groupCoordinator.shareGroupDescribe APIs
     * to list groups and then describe them.
     *
     * @return The described share groups without errors.
     */
    private CompletableFuture<List<ShareGroupDescribeResponseData.DescribedGroup>> describeShareGroups(
            Long currentRun, Set<String> validGroupStates, Set<String> failedGroups) {
        // One context, built for LIST_GROUPS, is reused for both the list and the describe call.
        RequestContext requestContext;
        try {
            // InetAddress.getLocalHost can throw, and that fails the whole run before any group is
            // listed.
            requestContext = makeRequestContext(ApiKeys.LIST_GROUPS);
        } catch (UnknownHostException e) {
            LOG.debug("Run {}: Failed to create RequestContext for listing and describing share groups", currentRun, e);
            return CompletableFuture.failedFuture(e);
        }
        // The coordinator filters by the given states and by the share group type, so only
        // matching groups come back.
        return groupCoordinator.listGroups(requestContext,
                new ListGroupsRequestData()
                        .setStatesFilter(List.copyOf(validGroupStates))
                        .setTypesFilter(List.of(Group.GroupType.SHARE.toString()))
        ).thenCompose(listGroupsResult -> {
            // A top-level list error fails the chain and is handled by the exceptionally stage
            // below.
            if (listGroupsResult.errorCode() != Errors.NONE.code()) {
                return CompletableFuture.failedFuture(
                        Errors.forCode(listGroupsResult.errorCode()).exception());
            }
            // An empty list lets the run continue with zero groups. expireGroups will then drop
            // every stored group and count it as expired.
            if (listGroupsResult.groups() == null || listGroupsResult.groups().isEmpty()) {
                LOG.debug("Run {}: No share groups found to describe", currentRun);
                return CompletableFuture.completedFuture(List.of());
            }
            LOG.trace("Run {}: Listed {} share groups for description", currentRun,
                    listGroupsResult.groups());
            // Only the ids are kept; all listed groups are described in a single call.
            List<String> shareGroupIds = listGroupsResult.groups().stream()
                    .map(ListGroupsResponseData.ListedGroup::groupId)
                    .toList();
            return groupCoordinator.shareGroupDescribe(requestContext, shareGroupIds)
                    .thenApply(describedGroups -> {
                                if (describedGroups == null || describedGroups.isEmpty()) {
                                    return List.of();
                                }
                                ArrayList<ShareGroupDescribeResponseData.DescribedGroup> result = new ArrayList<>();
                                describedGroups.forEach(group -> {
                                    // Groups with errors are dropped here; only non-coordinator
                                    // errors are recorded in failedGroups.
                                    if (isValidDescribedGroup(currentRun, group.groupId(), group.errorCode(), failedGroups)) {
                                        LOG.trace("Run {}: Described share group {} with {} members", currentRun,
                                                group.groupId(), group.members().size());
                                        result.add(group);
                                    } else {
                                        LOG.debug("Run {}: Skipping share group {} due to error code {}", currentRun,
                                                group.groupId(), group.errorCode());
                                    }
                                });
                                return result;
                            }
                    );
        }).exceptionally(e -> {
            // Failures reaching this stage arrive wrapped, so the cause is inspected. If this
            // broker is not the coordinator, an empty list makes the run treat it as hosting no
            // groups.
            if (e.getCause() instanceof NotCoordinatorException) {
                LOG.debug("Run {}: The group coordinator is not leader", currentRun, e.getCause());
                return List.of();
            }
            LOG.error("Run {}: Failed to list and describe share groups", currentRun, e);
            // Any other error fails the run; emitShareLag then logs it and skips the metrics
            // update.
            throw new RuntimeException(e);
        });
    }

    /**
     * Creates a map between the group and it's share partitons
     *
     * @param describedGroup the group received in the results of groupCoordinator.shareGroupDescribe
     * @return A {@link SharePartitionInfo} record containing partitions grouped by topic ID and topic ID to topic name mapping
     */
    private SharePartitionInfo compileSharePartitions(ShareGroupDescribeResponseData.DescribedGroup describedGroup) {
        // Use locally scoped maps to avoid sharing across calls
        Map<Uuid, Set<Integer>> partitionsByTopicId = new HashMap<>();
        Map<Uuid, String> topicIdToName = new HashMap<>();
        // Assignments from all members are merged per topic into a set, so a partition listed
        // twice counts once. For example, member A with topic T partitions [0, 1] and member B
        // with [1, 2] give T mapped to {0, 1, 2}.
        for (ShareGroupDescribeResponseData.Member member : describedGroup.members()) {
            if (member.assignment() == null || member.assignment().topicPartitions() == null) {
                continue;
            }
            for (ShareGroupDescribeResponseData.TopicPartitions topicPartition : member.assignment().topicPartitions()) {
                Uuid topicId = internUuid(topicPartition.topicId());
                // Entries lacking a topic id or name are skipped entirely.
                if (topicPartition.topicId() == null || topicPartition.topicName() == null) {
                    continue;
                }
                // The name is recorded even when the partition list below is null; for a repeated
                // topic id the last put wins.
                topicIdToName.put(topicId, internString(maybePrefixTopicNameWithTenantFunction(describedGroup.groupId(), topicPartition.topicName())));
                if (topicPartition.partitions() == null) {
                    continue;
                }
                partitionsByTopicId.computeIfAbsent(topicId, __ -> new HashSet<>()).addAll(topicPartition.partitions());
            }
        }
        return new SharePartitionInfo(partitionsByTopicId, topicIdToName);
    }

    /**
     * Read the summary of the share partitions of a group
     *
     * @param currentRun        the current run
     * @param groupId           the group id
     * @param partitionsByTopicId the share partitions of the group that are currently assigned to the members
     * @param topicIdToName       mapping between topic id to it's name
     * @param failedGroups      a set of groups which failed
     * @return a map of share partition and it's summary
     */
    private CompletableFuture<Map<TopicPartition, PartitionStateSummaryData>> readSharePartitionSummaries(
            Long currentRun,
            String groupId,
            Map<Uuid, Set<Integer>> partitionsByTopicId,
            Map<Uuid, String> topicIdToName,
            Set<String> failedGroups) {
        // One request per group, with one ReadStateSummaryData entry per topic listing each
        // assigned partition index.
        ReadShareGroupStateSummaryRequestData requestData = new ReadShareGroupStateSummaryRequestData()
                .setGroupId(groupId);
        List<ReadShareGroupStateSummaryRequestData.ReadStateSummaryData> topics = new ArrayList<>();
        partitionsByTopicId.forEach((topicId, partitions) -> {
            ReadShareGroupStateSummaryRequestData.ReadStateSummaryData topicData =
                    new ReadShareGroupStateSummaryRequestData.ReadStateSummaryData()
                            .setTopicId(topicId)
                            .setPartitions(partitions.stream()
                                    .map(partitionIndex -> new ReadShareGroupStateSummaryRequestData.PartitionData()
                                            .setPartition(partitionIndex)
                                    ).toList()
                            );
            topics.add(topicData);
        });
        requestData.setTopics(topics);

        // Summaries come back keyed by topic id and are re-keyed to TopicPartition using the
        // (possibly tenant-prefixed) names from topicIdToName.
        return persister.readSummary(ReadShareGroupStateSummaryParameters.from(requestData))
                .thenApply(result -> {
                    LOG.trace("Run {}: Read share group summaries for group {} for {} topics", currentRun, groupId,
                            result.topicsData().size());
                    Map<TopicPartition, PartitionStateSummaryData> partitionSummaries = new HashMap<>();
                    for (TopicData<PartitionStateSummaryData> topicData : result.topicsData()) {
                        Uuid topicId = topicData.topicId();
                        String topicName = topicIdToName.get(topicId);
                        for (PartitionStateSummaryData partitionData : topicData.partitions()) {
                            final TopicPartition topicPartition;
                            // A partition-level error skips only that partition; the other
                            // partitions of the group are still used.
                            if (partitionData.errorCode() != Errors.NONE.code()) {
                                LOG.debug("Run {}: Could not read summary for share partition {}-{} of group {} due to {}.",
                                        currentRun, topicName, partitionData.partition(), groupId,
                                        Errors.forCode(partitionData.errorCode()));
                                continue;
                            }
                            int partition = partitionData.partition();
                            topicPartition = internTopicPartition(new TopicPartition(topicName, partition));
                            partitionSummaries.put(topicPartition, partitionData);
                        }
                    }
                    // If no partition succeeded, the group is marked failed. Its stored lags are
                    // then removed by expireGroups without being counted as expired.
                    if (partitionSummaries.isEmpty()) {
                        failedGroups.add(groupId);
                    }
                    return partitionSummaries;
                })
                .exceptionally(e -> {
                    // Returning null without marking the group failed leaves it out of both
                    // groupsToSharePartitions and failedGroups, so expireGroups removes its stored
                    // lags and counts it as expired.
                    if (e.getCause() instanceof NotCoordinatorException) {
                        LOG.debug("Run {}: Ignoring group {} because it is not hosted on this coordinator anymore.",
                                currentRun, groupId, e.getCause());
                        return null;
                    }
                    LOG.debug("Run {}: Could not read summaries for share partitions of group {} due to {}.",
                            currentRun, groupId, e.getCause());
                    // Any other failure marks the group failed; null tells processStableGroup to
                    // record nothing.
                    failedGroups.add(groupId);
                    return null;
                });
    }

    /**
     * Container class to hold information about share partitions.
     */
    private record SharePartitionInfo(
            Map<Uuid, Set<Integer>> partitionsByTopicId,
            Map<Uuid, String> topicIdToName) {
    }

    /**
     * Process a stable group and return its share partition summaries.
     *
     * @param currentRun                 the current run
     * @param groupId                    the group id
     * @param describedGroup             the described group
     * @param groupsToSharePartitions    map to store the group to share partitions mapping
     * @param failedGroups               set to track failed groups
     * @return A completable future which completes when the group processing is done
     */
    private CompletableFuture<Void> processStableGroup(
            Long currentRun,
            String groupId,
            ShareGroupDescribeResponseData.DescribedGroup describedGroup,
            Map<String, Map<TopicPartition, PartitionStateSummaryData>> groupsToSharePartitions,
            Set<String> failedGroups) {

        // Only called for groups in the STABLE state, one future per group.
        SharePartitionInfo sharePartitionInfo = compileSharePartitions(describedGroup);
        // A stable group with no assigned partitions is counted as failed and gets no persister
        // call.
        if (sharePartitionInfo.partitionsByTopicId().isEmpty()) {
            LOG.trace("Run {}: No share partitions found in member assignments for share group {}", currentRun, groupId);
            failedGroups.add(groupId);
            return CompletableFuture.completedFuture(null);
        }
        // The guard keeps the map from being built when trace logging is off.
        if (LOG.isTraceEnabled()) {
            LOG.trace("Run {}: Share group {} had the following share partitions in member assignments: {}",
                    currentRun, groupId, sharePartitionInfo.partitionsByTopicId().
                            entrySet().stream().
                            collect(Collectors.toMap(e -> sharePartitionInfo.topicIdToName().get(e.getKey()), Map.Entry::getValue)));
        }

        // Callbacks for different groups may complete on different threads, which is why the
        // caller passes a ConcurrentHashMap. Only non-empty results are stored.
        return readSharePartitionSummaries(currentRun, groupId, sharePartitionInfo.partitionsByTopicId(), sharePartitionInfo.topicIdToName(), failedGroups)
                .thenApply(partitionSummaries -> {
                    if (partitionSummaries == null || partitionSummaries.isEmpty()) {
                        return null;
                    }
                    groupsToSharePartitions.put(groupId, partitionSummaries);
                    return null;
                });
    }

    /**
     * Invokes the partition metadata client to fetch the latest offsets of the current share partitions.
     * It then uses the latest offsets and partition summaries of each share partition to calculate the lag for that partition.
     *
     * @param currentRun                  the current run
     * @param groupsToSharePartitions     the groups to share partitions map
     * @param failedTopicPartitions       the failed topic partitions
     * @param failedSharePartitions       the failed share partitions
     * @return A completable future which completes when the lag for topic partitions has been computed
     */
    private CompletableFuture<Void> processLatestOffsetsAndComputeLag(
            Long currentRun,
            Map<String, Map<TopicPartition, PartitionStateSummaryData>> groupsToSharePartitions,
            Set<TopicPartition> failedTopicPartitions,
            Map<String, Set<TopicPartition>> failedSharePartitions) {
        // With no groups left there is nothing to look up, and the offset client is not called.
        if (groupsToSharePartitions.isEmpty()) {
            return CompletableFuture.completedFuture(null);
        }

        // Get all topic partitions for latest offset fetching
        Set<TopicPartition> allTopicPartitions = new HashSet<>();
        // The set union means a partition assigned in two groups is requested only once.
        groupsToSharePartitions.values().forEach(partitionSummaries ->
                allTopicPartitions.addAll(partitionSummaries.keySet()));

        // Make a single call to get latest offsets for all collected topic partitions
        Map<TopicPartition, CompletableFuture<NetworkPartitionMetadataClient.OffsetResponse>> latestOffsets =
                partitionMetadataClient.listLatestOffsets(allTopicPartitions);

        // One future per (group, partition) pair. A partition missing from latestOffsets gets no
        // future, so its lag is neither updated nor marked failed in this run.
        List<CompletableFuture<Void>> lagComputationFutures = new ArrayList<>();
        groupsToSharePartitions.forEach((groupId, partitionSummaries) ->
                partitionSummaries.forEach((topicPartition, summary) -> {
                    TopicPartition sharePartition = internTopicPartition(topicPartition);
                    CompletableFuture<NetworkPartitionMetadataClient.OffsetResponse> offsetResponseFuture = latestOffsets.get(topicPartition);
                    if (offsetResponseFuture != null) {
                        CompletableFuture<Void> lagFuture = offsetResponseFuture.thenAccept(offsetResponse -> {
                            // An error response marks the partition failed for every group,
                            // because failedTopicPartitions is later removed from all groups.
                            if (offsetResponse.error() != Errors.NONE) {
                                LOG.debug("Run {}: Could not fetch latest offset for topic partition {} due to {}.",
                                        currentRun, topicPartition, offsetResponse.error().exception());
                                failedTopicPartitions.add(topicPartition);
                                return;
                            }
                            long startOffset = summary.startOffset();
                            int deliveryCompleteCount = summary.deliveryCompleteCount();
                            // A value of -1 in either field makes the partition unusable for this
                            // group only. It is recorded per group in failedSharePartitions.
                            if (startOffset == -1L || deliveryCompleteCount == -1) {
                                LOG.debug("Run {}: The startOffset or deliveryCompleteCount for share partition {} in group {} is -1." +
                                                " startOffset: {}, deliveryCompleteCount: {}.",
                                        currentRun, sharePartition, groupId, startOffset, deliveryCompleteCount);
                                failedSharePartitions.computeIfAbsent(groupId, __ -> ConcurrentHashMap.newKeySet()).add(sharePartition);
                                return;
                            }
                            // For example, latest offset 1000, start offset 900 and delivery
                            // complete count 30 give a lag of 70.
                            long shareLag = offsetResponse.offset() - startOffset - deliveryCompleteCount;
                            // A negative result is clamped; for example, latest offset 100 with
                            // start offset 900 records 0.
                            if (shareLag < 0) {
                                LOG.warn("Run {}: Share lag of partition {} is negative. Latest offset is {}," +
                                                " start offset is {}, delivery complete count is {}." +
                                                " The topic may have been recreated. Setting lag to 0.",
                                        currentRun, topicPartition, offsetResponse.offset(), startOffset, deliveryCompleteCount);
                                shareLag = 0;
                            } else {
                                LOG.trace("Run {}: For group {}, topic partition {}, latest offset is {}," +
                                                " start offset is {}, delivery complete count is {}, computed share lag is {}.",
                                        currentRun, groupId, topicPartition, offsetResponse.offset(),
                                        startOffset, deliveryCompleteCount, shareLag);
                            }
                            // The inner map is created on the group's first lag and is concurrent
                            // because several partition callbacks of one group may write to it.
                            Map<TopicPartition, Long> groupShareLags = shareLags.computeIfAbsent(groupId, __ -> new ConcurrentHashMap<>());
                            groupShareLags.put(sharePartition, shareLag);
                            LOG.debug("Run {}: Updated lag for {} in group {} to {}", currentRun, sharePartition, groupId, shareLag);
                        }).exceptionally(e -> {
                            LOG.debug("Run {}: Could not fetch latest offset for topic partition {} due to {}",
                                    currentRun, topicPartition, e);
                            failedTopicPartitions.add(topicPartition);
                            return null;
                        });
                        lagComputationFutures.add(lagFuture);
                    }
                }));

        // Each future handles its own errors, so the combined future completes normally once all
        // lookups finish.
        return CompletableFuture.allOf(lagComputationFutures.toArray(new CompletableFuture[0]));
    }

    /**
     * Reconciles shareLags with this run's surviving groups and returns the ids counted as
     * expired. Partitions that failed this run were already removed from groupsToSharePartitions,
     * so their previously stored lags are dropped here as well.
     */
    private Set<String> expireGroups(Map<String, Map<TopicPartition, PartitionStateSummaryData>> groupsToSharePartitions, Set<String> failedGroups) {

        Set<String> expiredGroups = new HashSet<>();

        // Remove stale lags and collect the groups that expired
        shareLags.entrySet().removeIf(entry -> {
            String groupId = entry.getKey();
            Map<TopicPartition, Long> groupShareLags = entry.getValue();

            boolean shouldRemove;

            // If the group is still present, drop its partitions that are gone and remove the group once it has none left
            if (groupsToSharePartitions.containsKey(groupId)) {
                Set<TopicPartition> currentSharePartitions = groupsToSharePartitions.get(groupId).keySet();
                // For example, stored {p0, p1} with current {p1} removes p0 and keeps the group.
                // If current were {p2}, both would go and the group would expire.
                Set<TopicPartition> expiredPartitions = new HashSet<>(groupShareLags.keySet());
                expiredPartitions.removeAll(currentSharePartitions);
                expiredPartitions.forEach(groupShareLags::remove);

                if (groupShareLags.isEmpty()) {
                    expiredGroups.add(entry.getKey());
                    shouldRemove = true;
                } else {
                    shouldRemove = false;
                }
            } else {
                // The group is removed either way, but a failed group is not counted as expired
                shouldRemove = true;
                // Failed groups are removed from shareLags so stale lags are not reported, but
                // they are left out of the expired count.
                if (!failedGroups.contains(groupId)) {
                    expiredGroups.add(entry.getKey());
                }
            }
            return shouldRemove;
        });
        return expiredGroups;
    }

    /**
     * Fetch offsets and record lag.
     *
     * @param currentRun        the current run
     * @param validGroupStates  valid states a group should be in to calculate lag
     * @return                  A completable future which completes with the summary metadata for the total lag calculation
     */
    private CompletableFuture<ShareLagCalculatorSummary.Builder> fetchOffsetsAndRecordLag(
            Long currentRun, Set<String> validGroupStates) {

        // Concurrent because groups are added from describe, persister and validation callbacks.
        Set<String> failedGroups = ConcurrentHashMap.newKeySet();

        // Clear metrics for the current run
        shareLagMetrics.clearMemberSizeMetrics();
        largestGroupsLogger.clear();

        return describeShareGroups(currentRun, validGroupStates, failedGroups).thenCompose(describedGroups -> {
            LOG.debug("Run {}: Found {} described share groups", currentRun, describedGroups.size());

            // Map to track all share partitions for valid groups
            ConcurrentHashMap<String, Map<TopicPartition, PartitionStateSummaryData>> groupsToSharePartitions = new ConcurrentHashMap<>();
            List<CompletableFuture<Void>> groupFutures = new ArrayList<>();

            describedGroups.forEach(describedGroup -> {
                final String groupId = describedGroup.groupId();
                // Member sizes are recorded for every described group whatever its state.
                // Non-stable groups get no lag work, and since they are not marked failed, their
                // stored lags count as expired.
                final int memberSize = describedGroup.members().size();

                // Update memberSize metrics
                largestGroupsLogger.updateGroup(groupId, memberSize);
                shareLagMetrics.updateMemberSizeMetrics(groupId, memberSize, Group.GroupType.SHARE.toString(), false);

                if (GroupState.STABLE.toString().equals(describedGroup.groupState())) {
                    groupFutures.add(processStableGroup(currentRun, groupId, describedGroup, groupsToSharePartitions, failedGroups));
                }
            });

            // Waits for every stable group's summary read. Those futures handle their own errors,
            // so one group's failure does not stop the others.
            return CompletableFuture.allOf(groupFutures.toArray(new CompletableFuture[0])).thenCompose(v -> {
                // Calculate and log partition summaries count once for all groups
                int numPartitionSummaries = groupsToSharePartitions.values()
                        .stream()
                        .filter(Objects::nonNull)
                        .mapToInt(Map::size)
                        .sum();

                LOG.trace("Run {}: Found {} partition summaries: {}", currentRun, numPartitionSummaries, groupsToSharePartitions);

                largestGroupsLogger.logLargestGroups();

                Set<TopicPartition> failedTopicPartitions = ConcurrentHashMap.newKeySet();
                Map<String, Set<TopicPartition>> failedSharePartitions = new ConcurrentHashMap<>();

                return processLatestOffsetsAndComputeLag(currentRun, groupsToSharePartitions, failedTopicPartitions, failedSharePartitions)
                        .thenApply(v2 -> {
                            // A partition whose latest offset failed is removed from every group
                            // that holds it.
                            groupsToSharePartitions.forEach((groupId, partitionSummaries) ->
                                            failedTopicPartitions.forEach(partitionSummaries::remove)
                            );
                            // Unusable summaries are removed only from the group that reported
                            // them.
                            failedSharePartitions.forEach((groupId, partitions) -> {
                                        Map<TopicPartition, PartitionStateSummaryData> partitionSummaries =
                                                groupsToSharePartitions.get(groupId);
                                        if (partitionSummaries != null) {
                                            partitions.forEach(partitionSummaries::remove);
                                        }
                                    }
                            );
                            // Groups emptied by these removals are dropped, so expireGroups
                            // removes their lags and, unless they are in failedGroups, counts them
                            // as expired.
                            groupsToSharePartitions.entrySet().removeIf(
                                    entry -> entry.getValue().isEmpty()
                            );

                            Set<String> expiredGroups = expireGroups(groupsToSharePartitions, failedGroups);

                            int numSuccessfulPartitions = groupsToSharePartitions.values()
                                    .stream()
                                    .filter(Objects::nonNull)
                                    .mapToInt(Map::size)
                                    .sum();

                            LOG.trace("Run {}: Lag Calculations for {} share partitions are complete.",
                                    currentRun, numSuccessfulPartitions);

                            // updatedGroupSize counts groups with at least one partition left, and
                            // metricsSize is taken after expiry.
                            return new ShareLagCalculatorSummary.Builder()
                                    .updatedGroupSize(groupsToSharePartitions.size())
                                    .failedGroupSize(failedGroups.size())
                                    .expiredGroupSize(expiredGroups.size())
                                    .metricsSize(currentMetricsSize())
                                    .expiredGroups(expiredGroups);
                        });
            }).exceptionally(e -> {
                // Any failure in the offset and lag stage fails the run, so emitShareLag skips the
                // metrics update.
                LOG.debug("Run {}: Could not process latest offsets and compute share lag due to", currentRun, e.getCause());
                throw new RuntimeException(e);
            });
        });
    }

    /*
     * Get the current number of metrics that are being tracked
     */
    private long currentMetricsSize() {
        // Counts stored lag entries across all groups; for example, groups holding 3 and 5
        // partitions give 8.
        long totalSize = 0L;
        for (Map<TopicPartition, Long> groupShareLags : shareLags.values()) {
            // Add each partition lag in the group
            totalSize += groupShareLags.size();
        }
        return totalSize;
    }

    /**
     * Validate the described group.
     *
     * @param currentRun the current run
     * @param groupId    the group
     * @param errorCode  the error code
     * @return true if the group is valid, false otherwise
     */
    private static boolean isValidDescribedGroup(Long currentRun, String groupId, short errorCode, Set<String> failedGroups) {
        // NOT_COORDINATOR drops the group without marking it failed, so any stored lags for it are
        // expired.
        if (errorCode == Errors.NOT_COORDINATOR.code()) {
            LOG.debug("Run {}: Ignoring group {} because it is not hosted on this coordinator anymore.", currentRun, groupId);
            return false;
        }
        // Any other error marks the group failed, which removes its stored lags without counting
        // it as expired.
        if (errorCode != Errors.NONE.code()) {
            LOG.debug("Run {}: Could not describe group {} due to {}. Will retry in the next run.", currentRun, groupId, Errors.forCode(errorCode));
            failedGroups.add(groupId);
            return false;
        }
        return true;
    }

    private boolean isShareGroupEnabled() {
        // The config supplier is checked first and short-circuits the rest. Otherwise share groups
        // count as enabled only when the finalized share.version level supports share groups and
        // the rollout flag is set; a missing feature is read as level 0.
        return shareGroupConfigEnabledSupplier.get()
                || (ShareVersion.fromFeatureLevel(metadataCache.features().finalizedFeatures().getOrDefault("share.version", (short) 0)).supportsShareGroups() && isShareGroupRollOutReady);
    }

    /**
     * Create a request context for the given api key.
     *
     * @param apiKey the api key
     * @return the request context
     * @throws UnknownHostException the unknown host exception
     */
    private RequestContext makeRequestContext(ApiKeys apiKey) throws UnknownHostException {
        // Builds a fixed context for the latest version of the API, with client id lag-emitter,
        // correlation id 0, the local host address, the anonymous principal and a PLAINTEXT
        // listener.
        return new RequestContext(
                new RequestHeader(apiKey, apiKey.latestVersion(), "lag-emitter", 0),
                "-1",
                InetAddress.getLocalHost(),
                KafkaPrincipal.ANONYMOUS,
                ListenerName.forSecurityProtocol(SecurityProtocol.PLAINTEXT),
                SecurityProtocol.PLAINTEXT,
                ClientInformation.EMPTY,
                null,
                false);
    }
}
