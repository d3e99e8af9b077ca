package io.confluent.kafka.storage.tier.store.objects;

/** Where a fragment lies: the key of the object that holds it. */
public record FragmentLocation(String objectPath) {
}
