/*
 * Holds one decoded tier state entry, built by FileTierPartitionIterator. ObjectMetadata reads its
 * flags and layout to decide which objects the segment has, and the layout takes precedence over
 * the flags when present.
 */
package io.confluent.kafka.storage.tier.domain;

import java.util.Optional;
import java.util.UUID;

import io.confluent.kafka.storage.tier.TopicIdPartition;
import io.confluent.kafka.storage.tier.store.objects.SegmentAndMetadataLayout;

/**
 * One tiered segment as the tier state file records it: its object id, the state its upload or
 * deletion has reached, its base offset, which optional fragments were uploaded with it, and,
 * where the upload gave one, the layout saying which object holds each fragment.
 */
public record TierObjectMetadata(TopicIdPartition topicIdPartition,
                                 UUID objectId,
                                 State state,
                                 long baseOffset,
                                 boolean hasAbortedTxns,
                                 boolean hasProducerState,
                                 boolean hasEpochState,
                                 Optional<SegmentAndMetadataLayout> segmentAndMetadataLayout) {
    /** The states a tiered segment passes through, in that order. */
    public enum State {
        /**
         * A state's ordinal is the byte stored in each entry, so reordering or inserting constants
         * changes how existing files decode.
         */
        SEGMENT_UPLOAD_INITIATE,
        SEGMENT_UPLOAD_COMPLETE,
        SEGMENT_DELETE_INITIATE,
        SEGMENT_DELETE_COMPLETE,
        SEGMENT_FENCED
    }
}
