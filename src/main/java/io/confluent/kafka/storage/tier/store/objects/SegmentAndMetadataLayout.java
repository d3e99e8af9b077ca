package io.confluent.kafka.storage.tier.store.objects;

import java.util.List;

/** The fragments a segment was uploaded with, each with the object that holds it. */
public record SegmentAndMetadataLayout(List<FragmentDescriptionWrapper> fragmentDescriptionsList) {
}
