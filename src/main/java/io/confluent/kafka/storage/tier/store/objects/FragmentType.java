/*
 * Each constant's ordinal is the first byte of a stored layout pair.
 */
package io.confluent.kafka.storage.tier.store.objects;

/** The parts a tiered segment is uploaded in. */
public enum FragmentType {
    SEGMENT,
    OFFSET_INDEX,
    TIMESTAMP_INDEX,
    TRANSACTION_INDEX,
    PRODUCER_STATE,
    EPOCH_STATE,
    DA_OFFSET_MAP
}
