/*
 * Declares the group coordinator's extra settings, all keyed under the "confluent." prefix, and
 * turns a parsed configuration into typed values. Each setting has a key, a doc string and a
 * default constant. CONFIG_DEF binds them to types, validators and importance, and fromProps
 * parses a raw map against it. The constructor copies most settings once into final fields, while
 * the nine assignor settings listed in RECONFIGURABLE_CONFIGS are read from the wrapped
 * AbstractConfig on every accessor call. Two accessors derive their results instead of returning a
 * raw value: the offsets topic message size comes back as an OptionalInt, and slow event logging
 * counts as enabled only when its interval and its count both allow it.
 */
package org.apache.kafka.coordinator.group;

import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;

import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.config.ConfluentTopicConfig;
import org.apache.kafka.metadata.TopicPlacement;

import static org.apache.kafka.common.config.ConfigDef.Importance.HIGH;
import static org.apache.kafka.common.config.ConfigDef.Importance.MEDIUM;
import static org.apache.kafka.common.config.ConfigDef.Range.atLeast;
import static org.apache.kafka.common.config.ConfigDef.Range.between;
import static org.apache.kafka.common.config.ConfigDef.Type.BOOLEAN;
import static org.apache.kafka.common.config.ConfigDef.Type.DOUBLE;
import static org.apache.kafka.common.config.ConfigDef.Type.INT;
import static org.apache.kafka.common.config.ConfigDef.Type.LONG;
import static org.apache.kafka.common.config.ConfigDef.Type.STRING;

/**
 * Every field is final and set in the constructor, so picking up new values for the cached
 * settings needs a new instance; only the assignor accessors go back to the wrapped config.
 */
public class ConfluentGroupCoordinatorConfig {
    /**
     * Prepended to every key below, so each key reads as "confluent." followed by its own suffix.
     */
    public static final String CONFLUENT_PREFIX = "confluent.";
    /**
     * Validated as at least 1. This is one of five keys declared with define rather than
     * defineInternal.
     */
    public static final String GROUP_METADATA_LOAD_THREADS_CONFIG = CONFLUENT_PREFIX + "group.metadata.load.threads";
    public static final String GROUP_METADATA_LOAD_THREADS_DOC = "The number of threads group metadata load / unload can use to concurrently load / unload metadata.";
    public static final int GROUP_METADATA_LOAD_THREADS_DEFAULT = 32;

    /**
     * Validated as at least 1 and marked HIGH importance, like the executor thread count further
     * down.
     */
    public static final String GROUP_COORDINATOR_OFFSET_WRITER_THREADS_CONFIG = CONFLUENT_PREFIX + "group.coordinator.offsets.writer.threads";
    public static final String GROUP_COORDINATOR_OFFSET_WRITER_THREADS_DOC = "The number of offset commit batching writer threads.";
    public static final int GROUP_COORDINATOR_OFFSET_WRITER_THREADS_DEFAULT = 2;

    public static final String GROUP_COORDINATOR_OFFSETS_BATCHING_ENABLE_CONFIG = CONFLUENT_PREFIX + "group.coordinator.offsets.batching.enable";
    public static final String GROUP_COORDINATOR_OFFSETS_BATCHING_ENABLE_DOC = "Enables offset commit batching in the group coordinator.";
    public static final boolean GROUP_COORDINATOR_OFFSETS_BATCHING_ENABLE_DEFAULT = false;

    public static final String GROUP_SUBSCRIPTION_PATTERN_LOG_INTERVAL_MS_CONFIG = CONFLUENT_PREFIX + "group.subscription.pattern.log.interval.ms";
    public static final String GROUP_SUBSCRIPTION_PATTERN_LOG_INTERVAL_MS_DOC = "The minimum interval between logging groups with heterogeneous subscription patterns. -1 disables logging.";
    /**
     * The default of -1 disables logging, per the doc string. The definition has no validator, so
     * any int, including other negative numbers, passes parsing.
     */
    public static final int GROUP_SUBSCRIPTION_PATTERN_LOG_INTERVAL_MS_DEFAULT = -1;

    public static final String GROUP_HIGHEST_OFFSET_COMMIT_RATES_LOG_ENABLE_CONFIG = CONFLUENT_PREFIX + "group.highest.offset.commit.rates.log.enable";
    public static final String GROUP_HIGHEST_OFFSET_COMMIT_RATES_LOG_ENABLE_DOC = "Enables periodic logging of groups with the highest offset commit rates.";
    public static final boolean GROUP_HIGHEST_OFFSET_COMMIT_RATES_LOG_ENABLE_DEFAULT = false;

    public static final String GROUP_HIGHEST_OFFSET_COMMIT_RATES_LOG_INTERVAL_MS_CONFIG = CONFLUENT_PREFIX + "group.highest.offset.commit.rates.log.interval.ms";
    public static final String GROUP_HIGHEST_OFFSET_COMMIT_RATES_LOG_INTERVAL_MS_DOC = "The interval between logging groups with the highest offset commit rates.";
    /**
     * Validated as at least 1, so zero or a negative interval fails parsing rather than turning
     * the feature off; the separate enable flag is the only switch.
     */
    public static final int GROUP_HIGHEST_OFFSET_COMMIT_RATES_LOG_INTERVAL_MS_DEFAULT = 300_000; // 5 minutes

    public static final String GROUP_HIGHEST_OFFSET_COMMIT_RATES_LOG_COUNT_CONFIG = CONFLUENT_PREFIX + "group.highest.offset.commit.rates.log.count";
    public static final String GROUP_HIGHEST_OFFSET_COMMIT_RATES_LOG_COUNT_DOC = "The number of groups with the highest offset commit rates to log.";
    /**
     * Validated as at least 1, so at least one group is named whenever this logging is enabled.
     */
    public static final int GROUP_HIGHEST_OFFSET_COMMIT_RATES_LOG_COUNT_DEFAULT = 10;

    public static final String GROUP_COORDINATOR_TXN_OFFSET_VALIDATION_ENABLE = CONFLUENT_PREFIX + "group.coordinator.txn.offset.validation.enable";
    public static final String GROUP_COORDINATOR_TXN_OFFSET_VALIDATION_ENABLE_DOC = "Enables validation of transactional offsets in the group coordinator.";
    /**
     * Defined without a validator and read once into txnOffsetValidationEnable.
     */
    public static final boolean GROUP_COORDINATOR_TXN_OFFSET_VALIDATION_ENABLE_DEFAULT = false;
    public static final String GROUP_COORDINATOR_DYNAMIC_APPEND_LINGER_ENABLE_CONFIG = CONFLUENT_PREFIX + "group.coordinator.dynamic.append.linger.enable";
    public static final String GROUP_COORDINATOR_DYNAMIC_APPEND_LINGER_ENABLE_DOC = "Whether to use a dynamic linger time. When set, the append linger duration is " +
        "ignored. Instead, the coordinator will add a flush operation at the back of the " +
        "coordinator queue when starting a new batch of writes, so that the batch captures " +
        "all currently queued writes.";
    /**
     * Only read once and exposed through dynamicAppendLingerEnable; the behaviour described in the
     * doc string is carried out by whatever code consumes that accessor.
     */
    public static final boolean GROUP_COORDINATOR_DYNAMIC_APPEND_LINGER_ENABLE_DEFAULT = false;
    public static final String GROUP_COORDINATOR_MAX_PARTITION_QUEUE_SIZE_CONFIG = CONFLUENT_PREFIX + "group.coordinator.max.partition.queue.size";
    public static final String GROUP_COORDINATOR_MAX_PARTITION_QUEUE_SIZE_DOC = "The maximum number of events that can be queued for a partition.";
    /**
     * The default is -1 and there is no validator. The constructor copies the raw int, so
     * maxPartitionQueueSize hands -1 back unchanged and callers must interpret it.
     */
    public static final int GROUP_COORDINATOR_MAX_PARTITION_QUEUE_SIZE_DEFAULT = -1;
    public static final String OFFSETS_TOPIC_MAX_MESSAGE_BYTES_CONFIG = CONFLUENT_PREFIX + "offsets.topic.max.message.bytes";
    public static final String OFFSETS_TOPIC_MAX_MESSAGE_BYTES_DOC = "The max.message.bytes used for the __consumer_offsets topic.";
    /**
     * The default is -1 and there is no validator. Unlike the queue size, the constructor passes
     * this value through Utils.ofSentinel and exposes it as an OptionalInt.
     */
    public static final int OFFSETS_TOPIC_MAX_MESSAGE_BYTES_DEFAULT = -1;
    public static final String GROUP_COORDINATOR_SLOW_EVENT_LOG_INTERVAL_MS_CONFIG = CONFLUENT_PREFIX + "group.coordinator.slow.event.log.interval.ms";
    public static final String GROUP_COORDINATOR_SLOW_EVENT_LOG_INTERVAL_MS_DOC = "The interval between logging slow events.";
    /**
     * Validated as at least -1, so -1 is the lowest accepted value;
     * groupCoordinatorSlowEventLogEnable treats a negative interval as off.
     */
    public static final int GROUP_COORDINATOR_SLOW_EVENT_LOG_INTERVAL_MS_DEFAULT = -1;
    public static final String GROUP_COORDINATOR_SLOW_EVENT_LOG_COUNT_CONFIG = CONFLUENT_PREFIX + "group.coordinator.slow.event.log.count";
    public static final String GROUP_COORDINATOR_SLOW_EVENT_LOG_COUNT_DOC = "The number of slow events to log.";
    /**
     * Validated as at least 0. A count of 0 passes parsing but makes
     * groupCoordinatorSlowEventLogEnable return false.
     */
    public static final int GROUP_COORDINATOR_SLOW_EVENT_LOG_COUNT_DEFAULT = 10;
    public static final String GROUP_COORDINATOR_NUM_EXECUTOR_THREADS_CONFIG = CONFLUENT_PREFIX + "group.coordinator.executor.threads";
    public static final String GROUP_COORDINATOR_NUM_EXECUTOR_THREADS_DOC = "The number of executor threads.";
    public static final int GROUP_COORDINATOR_NUM_EXECUTOR_THREADS_DEFAULT = 1;

    public static final String OFFSET_TOPIC_PLACEMENT_CONSTRAINTS_CONFIG = CONFLUENT_PREFIX + "offsets.topic.placement.constraints";
    /**
     * Reuses the topic-level placement constraints doc string so both settings describe the same
     * format. The value is checked by TopicPlacement.VALIDATOR when the map is parsed.
     */
    public static final String OFFSET_TOPIC_PLACEMENT_CONSTRAINTS_DOC = ConfluentTopicConfig.TOPIC_PLACEMENT_CONSTRAINTS_DOC;
    public static final String OFFSET_TOPIC_PLACEMENT_CONSTRAINTS_DEFAULT = "";
    public static final String OFFSETS_LOG_CLEANER_DELETE_RETENTION_MS_CONFIG = CONFLUENT_PREFIX + "offsets.log.cleaner.delete.retention.ms";
    public static final String OFFSETS_LOG_CLEANER_DELETE_RETENTION_MS_DOC = "The delete retention timeout for the log cleaner compacting the __consumer_offsets topic.";
    /**
     * 86,400,000 ms is 86,400 seconds, which is 24 hours. Validated as at least 1.
     */
    public static final long OFFSETS_LOG_CLEANER_DELETE_RETENTION_MS_DEFAULT = 86_400_000L;
    public static final String OFFSETS_LOG_CLEANER_MIN_CLEANABLE_DIRTY_RATIO_CONFIG = CONFLUENT_PREFIX + "offsets.log.cleaner.min.cleanable.dirty.ratio";
    public static final String OFFSETS_LOG_CLEANER_MIN_CLEANABLE_DIRTY_RATIO_DOC = "The minimum cleanable dirty ratio config for the __consumer_offsets topic.";
    /**
     * Validated as at least 0. This definition sets no upper bound.
     */
    public static final double OFFSETS_LOG_CLEANER_MIN_CLEANABLE_DIRTY_RATIO_DEFAULT = 0.5;
    public static final String OFFSETS_LOG_CLEANER_MAX_COMPACTION_LAG_MS_CONFIG = CONFLUENT_PREFIX + "offsets.log.cleaner.max.compaction.lag.ms";
    public static final String OFFSETS_LOG_CLEANER_MAX_COMPACTION_LAG_MS_DOC = "The maximum time a message will remain ineligible for compaction in the log. Only applicable for __consumer_offsets logs that are being compacted.";
    /**
     * With atLeast(1) as the validator, any positive duration up to this Long.MAX_VALUE default is
     * accepted.
     */
    public static final long OFFSETS_LOG_CLEANER_MAX_COMPACTION_LAG_MS_DEFAULT = Long.MAX_VALUE;

    public static final String GROUP_COORDINATOR_OFFSETS_REFRESH_INTERVAL_MS_CONFIG = CONFLUENT_PREFIX + "group.coordinator.offsets.refresh.interval.ms";
    public static final String GROUP_COORDINATOR_OFFSETS_REFRESH_INTERVAL_MS_DOC = "The interval at which the group coordinator writes new record "
        + "for a committed offset regardless of whether it's the same as the previous value. "
        + "Set it to -1 to disable this feature.";
    /**
     * Declared in CONFIG_DEF with type LONG and read back with getLong. -1 is the lowest value the
     * atLeast(-1) validator accepts, and the doc string gives it the meaning of off.
     */
    public static final int GROUP_COORDINATOR_OFFSETS_REFRESH_INTERVAL_MS_DEFAULT = -1;

    public static final String CONSUMER_GROUP_ASSIGNOR_CPU_LIMIT_CONFIG = CONFLUENT_PREFIX + "group.consumer.assignor.cpu.limit";
    public static final String CONSUMER_GROUP_ASSIGNOR_CPU_LIMIT_DOC = "The maximum CPU time a single consumer group's assignment may consume, " +
            "in CPU seconds per wall clock second. Delays may be introduced before subsequent assignment updates to ensure " +
            "that the limit is not exceeded.";
    /**
     * The limit is a ratio of CPU time to elapsed time: 0.5 would allow half a CPU second of
     * assignment work per wall clock second for one group. CONFIG_DEF restricts it to between 0.0
     * and 1.0 inclusive, and this default sits at the upper bound.
     */
    public static final double CONSUMER_GROUP_ASSIGNOR_CPU_LIMIT_DEFAULT = 1.0;
    public static final String CONSUMER_GROUP_MIN_ASSIGNOR_INTERVAL_MS_CONFIG = CONFLUENT_PREFIX + "group.consumer.min.assignor.interval.ms";
    public static final String CONSUMER_GROUP_MIN_ASSIGNOR_INTERVAL_MS_DOC = "The minimum interval between assignment updates for a consumer group.";
    /**
     * Zero, the default, is the lowest value the atLeast(0) validator accepts.
     */
    public static final int CONSUMER_GROUP_MIN_ASSIGNOR_INTERVAL_MS_DEFAULT = 0;
    public static final String CONSUMER_GROUP_ASSIGNOR_OFFLOAD_ENABLE_CONFIG = CONFLUENT_PREFIX + "group.consumer.assignor.offload.enable";
    public static final String CONSUMER_GROUP_ASSIGNOR_OFFLOAD_ENABLE_DOC = "Whether to offload consumer group assignment to a group coordinator executor thread.";
    /**
     * Defined without a validator. Like the other eight assignor keys, it has no cached field and
     * is read through the wrapped config.
     */
    public static final boolean CONSUMER_GROUP_ASSIGNOR_OFFLOAD_ENABLE_DEFAULT = false;

    /**
     * Share and streams groups repeat the consumer group trio of CPU limit, minimum interval and
     * offload flag, with the same types, defaults and validators.
     */
    public static final String SHARE_GROUP_ASSIGNOR_CPU_LIMIT_CONFIG = CONFLUENT_PREFIX + "group.share.assignor.cpu.limit";
    public static final String SHARE_GROUP_ASSIGNOR_CPU_LIMIT_DOC = "The maximum CPU time a single share group's assignment may consume, " +
            "in CPU seconds per wall clock second. Delays may be introduced before subsequent assignment updates to ensure " +
            "that the limit is not exceeded.";
    public static final double SHARE_GROUP_ASSIGNOR_CPU_LIMIT_DEFAULT = 1.0;
    public static final String SHARE_GROUP_MIN_ASSIGNOR_INTERVAL_MS_CONFIG = CONFLUENT_PREFIX + "group.share.min.assignor.interval.ms";
    public static final String SHARE_GROUP_MIN_ASSIGNOR_INTERVAL_MS_DOC = "The minimum interval between assignment updates for a share group.";
    public static final int SHARE_GROUP_MIN_ASSIGNOR_INTERVAL_MS_DEFAULT = 0;
    public static final String SHARE_GROUP_ASSIGNOR_OFFLOAD_ENABLE_CONFIG = CONFLUENT_PREFIX + "group.share.assignor.offload.enable";
    public static final String SHARE_GROUP_ASSIGNOR_OFFLOAD_ENABLE_DOC = "Whether to offload share group assignment to a group coordinator executor thread.";
    public static final boolean SHARE_GROUP_ASSIGNOR_OFFLOAD_ENABLE_DEFAULT = false;

    public static final String STREAMS_GROUP_ASSIGNOR_CPU_LIMIT_CONFIG = CONFLUENT_PREFIX + "group.streams.assignor.cpu.limit";
    public static final String STREAMS_GROUP_ASSIGNOR_CPU_LIMIT_DOC = "The maximum CPU time a single streams group's assignment may consume, " +
            "in CPU seconds per wall clock second. Delays may be introduced before subsequent assignment updates to ensure " +
            "that the limit is not exceeded.";
    public static final double STREAMS_GROUP_ASSIGNOR_CPU_LIMIT_DEFAULT = 1.0;
    public static final String STREAMS_GROUP_MIN_ASSIGNOR_INTERVAL_MS_CONFIG = CONFLUENT_PREFIX + "group.streams.min.assignor.interval.ms";
    public static final String STREAMS_GROUP_MIN_ASSIGNOR_INTERVAL_MS_DOC = "The minimum interval between assignment updates for a streams group.";
    public static final int STREAMS_GROUP_MIN_ASSIGNOR_INTERVAL_MS_DEFAULT = 0;
    public static final String STREAMS_GROUP_ASSIGNOR_OFFLOAD_ENABLE_CONFIG = CONFLUENT_PREFIX + "group.streams.assignor.offload.enable";
    public static final String STREAMS_GROUP_ASSIGNOR_OFFLOAD_ENABLE_DOC = "Whether to offload streams group assignment to a group coordinator executor thread.";
    public static final boolean STREAMS_GROUP_ASSIGNOR_OFFLOAD_ENABLE_DEFAULT = false;

    /**
     * Holds exactly the nine assignor keys, three for each group type. Each one is read through
     * the wrapped config in its accessor rather than copied into a field, so these accessors never
     * return a value cached at construction.
     */
    public static final Set<String> RECONFIGURABLE_CONFIGS = Set.of(
            CONSUMER_GROUP_ASSIGNOR_CPU_LIMIT_CONFIG,
            CONSUMER_GROUP_MIN_ASSIGNOR_INTERVAL_MS_CONFIG,
            CONSUMER_GROUP_ASSIGNOR_OFFLOAD_ENABLE_CONFIG,
            SHARE_GROUP_ASSIGNOR_CPU_LIMIT_CONFIG,
            SHARE_GROUP_MIN_ASSIGNOR_INTERVAL_MS_CONFIG,
            SHARE_GROUP_ASSIGNOR_OFFLOAD_ENABLE_CONFIG,
            STREAMS_GROUP_ASSIGNOR_CPU_LIMIT_CONFIG,
            STREAMS_GROUP_MIN_ASSIGNOR_INTERVAL_MS_CONFIG,
            STREAMS_GROUP_ASSIGNOR_OFFLOAD_ENABLE_CONFIG
    );

    /**
     * Binds each key to its type, default, validator, importance and doc string. There are 28 keys
     * in all: five use define and the other 23 use defineInternal, which Kafka's ConfigDef treats
     * as internal and keeps out of generated documentation. A null validator accepts any value of
     * the declared type.
     */
    public static final ConfigDef CONFIG_DEF = new ConfigDef()
        .define(
            GROUP_METADATA_LOAD_THREADS_CONFIG,
            INT,
            GROUP_METADATA_LOAD_THREADS_DEFAULT,
            atLeast(1),
            MEDIUM,
            GROUP_METADATA_LOAD_THREADS_DOC
        ).defineInternal(
            GROUP_COORDINATOR_OFFSET_WRITER_THREADS_CONFIG,
            INT,
            GROUP_COORDINATOR_OFFSET_WRITER_THREADS_DEFAULT,
            atLeast(1),
            HIGH,
            GROUP_COORDINATOR_OFFSET_WRITER_THREADS_DOC
        ).defineInternal(
            GROUP_COORDINATOR_OFFSETS_BATCHING_ENABLE_CONFIG,
            BOOLEAN,
            GROUP_COORDINATOR_OFFSETS_BATCHING_ENABLE_DEFAULT,
            null,
            HIGH,
            GROUP_COORDINATOR_OFFSETS_BATCHING_ENABLE_DOC
        ).defineInternal(
            GROUP_SUBSCRIPTION_PATTERN_LOG_INTERVAL_MS_CONFIG,
            INT,
            GROUP_SUBSCRIPTION_PATTERN_LOG_INTERVAL_MS_DEFAULT,
            null,
            MEDIUM,
            GROUP_SUBSCRIPTION_PATTERN_LOG_INTERVAL_MS_DOC
        ).defineInternal(
            GROUP_HIGHEST_OFFSET_COMMIT_RATES_LOG_ENABLE_CONFIG,
            BOOLEAN,
            GROUP_HIGHEST_OFFSET_COMMIT_RATES_LOG_ENABLE_DEFAULT,
            null,
            MEDIUM,
            GROUP_HIGHEST_OFFSET_COMMIT_RATES_LOG_ENABLE_DOC
        ).defineInternal(
            GROUP_HIGHEST_OFFSET_COMMIT_RATES_LOG_INTERVAL_MS_CONFIG,
            INT,
            GROUP_HIGHEST_OFFSET_COMMIT_RATES_LOG_INTERVAL_MS_DEFAULT,
            atLeast(1),
            MEDIUM,
            GROUP_HIGHEST_OFFSET_COMMIT_RATES_LOG_INTERVAL_MS_DOC
        ).defineInternal(
            GROUP_HIGHEST_OFFSET_COMMIT_RATES_LOG_COUNT_CONFIG,
            INT,
            GROUP_HIGHEST_OFFSET_COMMIT_RATES_LOG_COUNT_DEFAULT,
            atLeast(1),
            MEDIUM,
            GROUP_HIGHEST_OFFSET_COMMIT_RATES_LOG_COUNT_DOC
        ).defineInternal(
            GROUP_COORDINATOR_TXN_OFFSET_VALIDATION_ENABLE,
            BOOLEAN,
            GROUP_COORDINATOR_TXN_OFFSET_VALIDATION_ENABLE_DEFAULT,
            null,
            MEDIUM,
            GROUP_COORDINATOR_TXN_OFFSET_VALIDATION_ENABLE_DOC
        ).defineInternal(
            GROUP_COORDINATOR_DYNAMIC_APPEND_LINGER_ENABLE_CONFIG,
            BOOLEAN,
            GROUP_COORDINATOR_DYNAMIC_APPEND_LINGER_ENABLE_DEFAULT,
            null,
            MEDIUM,
            GROUP_COORDINATOR_DYNAMIC_APPEND_LINGER_ENABLE_DOC
        ).defineInternal(
            GROUP_COORDINATOR_MAX_PARTITION_QUEUE_SIZE_CONFIG,
            INT,
            GROUP_COORDINATOR_MAX_PARTITION_QUEUE_SIZE_DEFAULT,
            null,
            MEDIUM,
            GROUP_COORDINATOR_MAX_PARTITION_QUEUE_SIZE_DOC
        ).defineInternal(
            OFFSETS_TOPIC_MAX_MESSAGE_BYTES_CONFIG,
            INT,
            OFFSETS_TOPIC_MAX_MESSAGE_BYTES_DEFAULT,
            null,
            MEDIUM,
            OFFSETS_TOPIC_MAX_MESSAGE_BYTES_DOC
        ).defineInternal(
            GROUP_COORDINATOR_SLOW_EVENT_LOG_INTERVAL_MS_CONFIG,
            INT,
            GROUP_COORDINATOR_SLOW_EVENT_LOG_INTERVAL_MS_DEFAULT,
            atLeast(-1),
            MEDIUM,
            GROUP_COORDINATOR_SLOW_EVENT_LOG_INTERVAL_MS_DOC
        ).defineInternal(
            GROUP_COORDINATOR_SLOW_EVENT_LOG_COUNT_CONFIG,
            INT,
            GROUP_COORDINATOR_SLOW_EVENT_LOG_COUNT_DEFAULT,
            atLeast(0),
            MEDIUM,
            GROUP_COORDINATOR_SLOW_EVENT_LOG_COUNT_DOC
        ).defineInternal(
            GROUP_COORDINATOR_NUM_EXECUTOR_THREADS_CONFIG,
            INT,
            GROUP_COORDINATOR_NUM_EXECUTOR_THREADS_DEFAULT,
            atLeast(1),
            HIGH,
            GROUP_COORDINATOR_NUM_EXECUTOR_THREADS_DOC
        ).defineInternal(
            GROUP_COORDINATOR_OFFSETS_REFRESH_INTERVAL_MS_CONFIG,
            LONG,
            GROUP_COORDINATOR_OFFSETS_REFRESH_INTERVAL_MS_DEFAULT,
            atLeast(-1),
            MEDIUM,
            GROUP_COORDINATOR_OFFSETS_REFRESH_INTERVAL_MS_DOC
        ).define(
            OFFSET_TOPIC_PLACEMENT_CONSTRAINTS_CONFIG,
            STRING,
            OFFSET_TOPIC_PLACEMENT_CONSTRAINTS_DEFAULT,
            TopicPlacement.VALIDATOR,
            HIGH,
            OFFSET_TOPIC_PLACEMENT_CONSTRAINTS_DOC
        ).define(
            OFFSETS_LOG_CLEANER_DELETE_RETENTION_MS_CONFIG,
            LONG,
            OFFSETS_LOG_CLEANER_DELETE_RETENTION_MS_DEFAULT,
            atLeast(1),
            HIGH,
            OFFSETS_LOG_CLEANER_DELETE_RETENTION_MS_DOC
        ).define(
            OFFSETS_LOG_CLEANER_MIN_CLEANABLE_DIRTY_RATIO_CONFIG,
            DOUBLE,
            OFFSETS_LOG_CLEANER_MIN_CLEANABLE_DIRTY_RATIO_DEFAULT,
            atLeast(0),
            HIGH,
            OFFSETS_LOG_CLEANER_MIN_CLEANABLE_DIRTY_RATIO_DOC
        ).define(
            OFFSETS_LOG_CLEANER_MAX_COMPACTION_LAG_MS_CONFIG,
            LONG,
            OFFSETS_LOG_CLEANER_MAX_COMPACTION_LAG_MS_DEFAULT,
            atLeast(1),
            HIGH,
            OFFSETS_LOG_CLEANER_MAX_COMPACTION_LAG_MS_DOC
        ).defineInternal(
            CONSUMER_GROUP_ASSIGNOR_CPU_LIMIT_CONFIG,
            DOUBLE,
            CONSUMER_GROUP_ASSIGNOR_CPU_LIMIT_DEFAULT,
            between(0.0, 1.0),
            MEDIUM,
            CONSUMER_GROUP_ASSIGNOR_CPU_LIMIT_DOC
        ).defineInternal(
            CONSUMER_GROUP_MIN_ASSIGNOR_INTERVAL_MS_CONFIG,
            INT,
            CONSUMER_GROUP_MIN_ASSIGNOR_INTERVAL_MS_DEFAULT,
            atLeast(0),
            MEDIUM,
            CONSUMER_GROUP_MIN_ASSIGNOR_INTERVAL_MS_DOC
        ).defineInternal(
            CONSUMER_GROUP_ASSIGNOR_OFFLOAD_ENABLE_CONFIG,
            BOOLEAN,
            CONSUMER_GROUP_ASSIGNOR_OFFLOAD_ENABLE_DEFAULT,
            null,
            MEDIUM,
            CONSUMER_GROUP_ASSIGNOR_OFFLOAD_ENABLE_DOC
        ).defineInternal(
            SHARE_GROUP_ASSIGNOR_CPU_LIMIT_CONFIG,
            DOUBLE,
            SHARE_GROUP_ASSIGNOR_CPU_LIMIT_DEFAULT,
            between(0.0, 1.0),
            MEDIUM,
            SHARE_GROUP_ASSIGNOR_CPU_LIMIT_DOC
        ).defineInternal(
            SHARE_GROUP_MIN_ASSIGNOR_INTERVAL_MS_CONFIG,
            INT,
            SHARE_GROUP_MIN_ASSIGNOR_INTERVAL_MS_DEFAULT,
            atLeast(0),
            MEDIUM,
            SHARE_GROUP_MIN_ASSIGNOR_INTERVAL_MS_DOC
        ).defineInternal(
            SHARE_GROUP_ASSIGNOR_OFFLOAD_ENABLE_CONFIG,
            BOOLEAN,
            SHARE_GROUP_ASSIGNOR_OFFLOAD_ENABLE_DEFAULT,
            null,
            MEDIUM,
            SHARE_GROUP_ASSIGNOR_OFFLOAD_ENABLE_DOC
        ).defineInternal(
            STREAMS_GROUP_ASSIGNOR_CPU_LIMIT_CONFIG,
            DOUBLE,
            STREAMS_GROUP_ASSIGNOR_CPU_LIMIT_DEFAULT,
            between(0.0, 1.0),
            MEDIUM,
            STREAMS_GROUP_ASSIGNOR_CPU_LIMIT_DOC
        ).defineInternal(
            STREAMS_GROUP_MIN_ASSIGNOR_INTERVAL_MS_CONFIG,
            INT,
            STREAMS_GROUP_MIN_ASSIGNOR_INTERVAL_MS_DEFAULT,
            atLeast(0),
            MEDIUM,
            STREAMS_GROUP_MIN_ASSIGNOR_INTERVAL_MS_DOC
        ).defineInternal(
            STREAMS_GROUP_ASSIGNOR_OFFLOAD_ENABLE_CONFIG,
            BOOLEAN,
            STREAMS_GROUP_ASSIGNOR_OFFLOAD_ENABLE_DEFAULT,
            null,
            MEDIUM,
            STREAMS_GROUP_ASSIGNOR_OFFLOAD_ENABLE_DOC
        );


    /**
     * Kept so the assignor accessors can read values on demand; every other setting is copied out
     * of it once in the constructor.
     */
    private final AbstractConfig config;
    /**
     * Parsed once from the constraints string, which CONFIG_DEF's validator has already checked
     * when the config was built from CONFIG_DEF.
     */
    private final Optional<TopicPlacement> offsetsTopicPlacementConstraints;
    private final long offsetsLogCleanerDeleteRetentionMs;
    private final double offsetsLogCleanerMinCleanableDirtyRatio;
    private final long offsetsLogCleanerMaxCompactionLagMs;
    private final int groupMetadataLoadThreads;
    private final int groupCoordinatorOffsetWriterThreads;
    private final boolean groupCoordinatorOffsetsBatchingEnable;
    private final int groupSubscriptionPatternLogIntervalMs;
    private final boolean groupHighestOffsetCommitRatesLogEnable;
    private final int groupHighestOffsetCommitRatesLogIntervalMs;
    private final int groupHighestOffsetCommitRatesLogCount;
    private final boolean txnOffsetValidationEnable;
    private final boolean dynamicAppendLingerEnable;
    private final int maxPartitionQueueSize;
    /**
     * Holds the max message bytes setting after Utils.ofSentinel has wrapped it, not the raw int.
     */
    private final OptionalInt offsetsTopicMaxMessageBytes;
    private final int groupCoordinatorSlowEventLogIntervalMs;
    private final int groupCoordinatorSlowEventLogCount;
    private final int numExecutorThreads;
    private final long groupCoordinatorOffsetsRefreshIntervalMs;

    /**
     * Reads the cached settings eagerly, so a config whose definition lacks any of those keys
     * fails here. The assignor keys are looked up only later, by their accessors, so a missing one
     * would surface at the first such call instead. The wrapped config is therefore expected to be
     * built from CONFIG_DEF or from a definition that includes it.
     */
    public ConfluentGroupCoordinatorConfig(AbstractConfig config) {
        this.config = config;
        // TopicPlacement.parse turns the validated string into an Optional placement, which is
        // stored as-is for the accessor.
        this.offsetsTopicPlacementConstraints = TopicPlacement.parse(config.getString(OFFSET_TOPIC_PLACEMENT_CONSTRAINTS_CONFIG));
        this.offsetsLogCleanerDeleteRetentionMs = config.getLong(OFFSETS_LOG_CLEANER_DELETE_RETENTION_MS_CONFIG);
        this.offsetsLogCleanerMinCleanableDirtyRatio = config.getDouble(OFFSETS_LOG_CLEANER_MIN_CLEANABLE_DIRTY_RATIO_CONFIG);
        this.offsetsLogCleanerMaxCompactionLagMs = config.getLong(OFFSETS_LOG_CLEANER_MAX_COMPACTION_LAG_MS_CONFIG);
        this.groupMetadataLoadThreads = config.getInt(GROUP_METADATA_LOAD_THREADS_CONFIG);
        this.groupCoordinatorOffsetWriterThreads = config.getInt(GROUP_COORDINATOR_OFFSET_WRITER_THREADS_CONFIG);
        this.groupCoordinatorOffsetsBatchingEnable = config.getBoolean(GROUP_COORDINATOR_OFFSETS_BATCHING_ENABLE_CONFIG);
        this.groupSubscriptionPatternLogIntervalMs = config.getInt(GROUP_SUBSCRIPTION_PATTERN_LOG_INTERVAL_MS_CONFIG);
        this.groupHighestOffsetCommitRatesLogEnable = config.getBoolean(GROUP_HIGHEST_OFFSET_COMMIT_RATES_LOG_ENABLE_CONFIG);
        this.groupHighestOffsetCommitRatesLogIntervalMs = config.getInt(GROUP_HIGHEST_OFFSET_COMMIT_RATES_LOG_INTERVAL_MS_CONFIG);
        this.groupHighestOffsetCommitRatesLogCount = config.getInt(GROUP_HIGHEST_OFFSET_COMMIT_RATES_LOG_COUNT_CONFIG);
        this.txnOffsetValidationEnable = config.getBoolean(GROUP_COORDINATOR_TXN_OFFSET_VALIDATION_ENABLE);
        this.dynamicAppendLingerEnable = config.getBoolean(GROUP_COORDINATOR_DYNAMIC_APPEND_LINGER_ENABLE_CONFIG);
        this.maxPartitionQueueSize = config.getInt(GROUP_COORDINATOR_MAX_PARTITION_QUEUE_SIZE_CONFIG);
        // The only setting passed through Utils.ofSentinel; its default input is -1.
        this.offsetsTopicMaxMessageBytes = Utils.ofSentinel(config.getInt(OFFSETS_TOPIC_MAX_MESSAGE_BYTES_CONFIG));
        this.groupCoordinatorSlowEventLogIntervalMs = config.getInt(GROUP_COORDINATOR_SLOW_EVENT_LOG_INTERVAL_MS_CONFIG);
        this.groupCoordinatorSlowEventLogCount = config.getInt(GROUP_COORDINATOR_SLOW_EVENT_LOG_COUNT_CONFIG);
        this.numExecutorThreads = config.getInt(GROUP_COORDINATOR_NUM_EXECUTOR_THREADS_CONFIG);
        this.groupCoordinatorOffsetsRefreshIntervalMs = config.getLong(GROUP_COORDINATOR_OFFSETS_REFRESH_INTERVAL_MS_CONFIG);
    }

    /**
     * Parses and validates the raw map against CONFIG_DEF before wrapping it. A value outside a
     * validator's range, such as 0 load threads or a CPU limit of 1.5, makes this call throw
     * instead of producing an instance.
     */
    public static ConfluentGroupCoordinatorConfig fromProps(Map<?, ?> props) {
        return new ConfluentGroupCoordinatorConfig(new AbstractConfig(ConfluentGroupCoordinatorConfig.CONFIG_DEF, props));
    }

    public Optional<TopicPlacement> offsetsTopicPlacementConstraints() {
        return offsetsTopicPlacementConstraints;
    }

    public long offsetsLogCleanerDeleteRetentionMs() {
        return offsetsLogCleanerDeleteRetentionMs;
    }

    public double offsetsLogCleanerMinCleanableDirtyRatio() {
        return offsetsLogCleanerMinCleanableDirtyRatio;
    }

    public long offsetsLogCleanerMaxCompactionLagMs() {
        return offsetsLogCleanerMaxCompactionLagMs;
    }

    public int groupMetadataLoadThreads() {
        return groupMetadataLoadThreads;
    }

    public int groupCoordinatorOffsetWriterThreads() {
        return groupCoordinatorOffsetWriterThreads;
    }

    public boolean groupCoordinatorOffsetsBatchingEnable() {
        return groupCoordinatorOffsetsBatchingEnable;
    }

    /**
     * Returns the subscription pattern log interval as configured, including the default of -1.
     */
    public int classicGroupSubscriptionPatternLogIntervalMs() {
        return groupSubscriptionPatternLogIntervalMs;
    }

    public boolean groupHighestOffsetCommitRatesLogEnable() {
        return groupHighestOffsetCommitRatesLogEnable;
    }

    public int groupHighestOffsetCommitRatesLogIntervalMs() {
        return groupHighestOffsetCommitRatesLogIntervalMs;
    }

    public int groupHighestOffsetCommitRatesLogCount() {
        return groupHighestOffsetCommitRatesLogCount;
    }

    public boolean txnOffsetValidationEnable() {
        return txnOffsetValidationEnable;
    }

    public boolean dynamicAppendLingerEnable() {
        return dynamicAppendLingerEnable;
    }

    public int maxPartitionQueueSize() {
        return maxPartitionQueueSize;
    }

    /**
     * Returns the OptionalInt built in the constructor; nothing is recomputed per call.
     */
    public OptionalInt offsetsTopicMaxMessageBytes() {
        return offsetsTopicMaxMessageBytes;
    }

    /**
     * Both conditions must hold. With the defaults of -1 ms and 10 the result is false; an
     * interval of 0 with count 10 gives true; an interval of 60,000 with count 0 gives false.
     */
    public boolean groupCoordinatorSlowEventLogEnable() {
        return groupCoordinatorSlowEventLogIntervalMs >= 0 && groupCoordinatorSlowEventLogCount > 0;
    }

    /**
     * Returns the raw interval even when logging is off, so callers should check
     * groupCoordinatorSlowEventLogEnable first.
     */
    public int groupCoordinatorSlowEventLogIntervalMs() {
        return groupCoordinatorSlowEventLogIntervalMs;
    }

    public int groupCoordinatorSlowEventLogCount() {
        return groupCoordinatorSlowEventLogCount;
    }

    public int numExecutorThreads() {
        return numExecutorThreads;
    }

    /**
     * Returns the long as configured, -1 included; interpreting -1 as off is left to the caller.
     */
    public long groupCoordinatorOffsetsRefreshIntervalMs() {
        return groupCoordinatorOffsetsRefreshIntervalMs;
    }

    /**
     * Reads the wrapped config on every call instead of a field. When the config was built from
     * CONFIG_DEF, the result lies between 0.0 and 1.0.
     */
    public double consumerGroupAssignorCpuLimit() {
        return config.getDouble(CONSUMER_GROUP_ASSIGNOR_CPU_LIMIT_CONFIG);
    }

    /**
     * Read on every call. When the config was built from CONFIG_DEF, the result is 0 or more.
     */
    public int consumerGroupMinAssignorIntervalMs() {
        return config.getInt(CONSUMER_GROUP_MIN_ASSIGNOR_INTERVAL_MS_CONFIG);
    }

    /**
     * Read on every call; the flag has no validator beyond its boolean type.
     */
    public boolean consumerGroupAssignorOffloadEnable() {
        return config.getBoolean(CONSUMER_GROUP_ASSIGNOR_OFFLOAD_ENABLE_CONFIG);
    }

    /**
     * Share group counterpart of consumerGroupAssignorCpuLimit, read on every call with the same
     * 0.0 to 1.0 range.
     */
    public double shareGroupAssignorCpuLimit() {
        return config.getDouble(SHARE_GROUP_ASSIGNOR_CPU_LIMIT_CONFIG);
    }

    /**
     * Share group minimum interval, read on every call; at least 0 when built from CONFIG_DEF.
     */
    public int shareGroupMinAssignorIntervalMs() {
        return config.getInt(SHARE_GROUP_MIN_ASSIGNOR_INTERVAL_MS_CONFIG);
    }

    /**
     * Share group offload flag, read on every call rather than cached.
     */
    public boolean shareGroupAssignorOffloadEnable() {
        return config.getBoolean(SHARE_GROUP_ASSIGNOR_OFFLOAD_ENABLE_CONFIG);
    }

    /**
     * Streams group counterpart of the CPU limit, read on every call with the same 0.0 to 1.0
     * range.
     */
    public double streamsGroupAssignorCpuLimit() {
        return config.getDouble(STREAMS_GROUP_ASSIGNOR_CPU_LIMIT_CONFIG);
    }

    /**
     * Streams group minimum interval, read on every call; at least 0 when built from CONFIG_DEF.
     */
    public int streamsGroupMinAssignorIntervalMs() {
        return config.getInt(STREAMS_GROUP_MIN_ASSIGNOR_INTERVAL_MS_CONFIG);
    }

    /**
     * Streams group offload flag; like the other eight assignor accessors, it reads the wrapped
     * config instead of a cached field.
     */
    public boolean streamsGroupAssignorOffloadEnable() {
        return config.getBoolean(STREAMS_GROUP_ASSIGNOR_OFFLOAD_ENABLE_CONFIG);
    }
}
