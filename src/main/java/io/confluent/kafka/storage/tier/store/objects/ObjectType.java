/*
 * Each kind's suffix ends its key after a "."; each ordinal is also the second byte of a stored
 * layout pair, so constants must keep their order.
 */
package io.confluent.kafka.storage.tier.store.objects;

/** The kinds of object kept in the object store; each object's key ends with "." + suffix(). */
public enum ObjectType {
    SEGMENT("segment"),
    OFFSET_INDEX("offset-index"),
    TIMESTAMP_INDEX("timestamp-index"),
    TRANSACTION_INDEX("transaction-index"),
    PRODUCER_STATE("producer-state"),
    EPOCH_STATE("epoch-state"),
    DA_OFFSET_MAP("da-offset-map");

    private final String suffix;

    ObjectType(String suffix) {
        this.suffix = suffix;
    }

    public String suffix() {
        return suffix;
    }
}
