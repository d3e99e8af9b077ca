package io.confluent.kafka.storage.tier.store.objects;

/** One fragment of a segment's layout and the kind of object it is stored in. */
public record FragmentDescriptionWrapper(FragmentType fragmentType, ObjectType objectType) {
}
