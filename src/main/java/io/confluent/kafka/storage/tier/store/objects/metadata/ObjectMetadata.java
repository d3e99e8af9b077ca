/*
 * Answers, for one tiered segment, which object type holds a given fragment and under which key.
 * toFragmentLocation asks objectTypeForFragment, then builds the key from the segment's partition
 * and object id through ObjectStoreMetadata.objectKey. A recorded layout decides alone; otherwise
 * fixed defaults and the entry's flags decide.
 */
package io.confluent.kafka.storage.tier.store.objects.metadata;

import java.util.Optional;

import io.confluent.kafka.storage.tier.domain.TierObjectMetadata;
import io.confluent.kafka.storage.tier.store.objects.FragmentDescriptionWrapper;
import io.confluent.kafka.storage.tier.store.objects.FragmentLocation;
import io.confluent.kafka.storage.tier.store.objects.FragmentType;
import io.confluent.kafka.storage.tier.store.objects.ObjectType;
import io.confluent.kafka.storage.tier.store.objects.SegmentAndMetadataLayout;

/**
 * Places a tiered segment's objects (key layout: {@link ObjectStoreMetadata}). A segment with a
 * layout has the objects its layout names; one without has its segment, offset index and
 * timestamp index, and the transaction index, producer state and epoch state only when it was
 * uploaded with them.
 */
public record ObjectMetadata(TierObjectMetadata metadata) implements ObjectStoreMetadata {
    public String objectIdAsBase64() {
        return ObjectStoreMetadata.uuidToBase64(metadata.objectId());
    }

    public Optional<SegmentAndMetadataLayout> segmentAndMetadataLayout() {
        return metadata.segmentAndMetadataLayout();
    }

    public Optional<ObjectType> objectTypeForFragment(FragmentType fragmentType) {
        // With a layout the flags are ignored: a fragment the layout does not list gives empty,
        // and if a type is listed twice the first pair wins.
        if (metadata.segmentAndMetadataLayout().isPresent()) {
            return metadata.segmentAndMetadataLayout().get().fragmentDescriptionsList().stream()
                .filter(description -> description.fragmentType() == fragmentType)
                .map(FragmentDescriptionWrapper::objectType)
                .findFirst();
        }
        // Example: a segment without layout and with hasAbortedTxns false has no TRANSACTION_INDEX
        // object, so that fragment gives empty.
        switch (fragmentType) {
            case SEGMENT:
                return Optional.of(ObjectType.SEGMENT);
            case OFFSET_INDEX:
                return Optional.of(ObjectType.OFFSET_INDEX);
            case TIMESTAMP_INDEX:
                return Optional.of(ObjectType.TIMESTAMP_INDEX);
            case TRANSACTION_INDEX:
                return metadata.hasAbortedTxns() ? Optional.of(ObjectType.TRANSACTION_INDEX) : Optional.empty();
            case PRODUCER_STATE:
                return metadata.hasProducerState() ? Optional.of(ObjectType.PRODUCER_STATE) : Optional.empty();
            case EPOCH_STATE:
                return metadata.hasEpochState() ? Optional.of(ObjectType.EPOCH_STATE) : Optional.empty();
            // DA_OFFSET_MAP lands here, so without a layout it is never located for a segment.
            default:
                return Optional.empty();
        }
    }

    @Override
    public Optional<FragmentLocation> toFragmentLocation(String keyPrefix, FragmentType fragmentType) {
        // An empty object type gives an empty location; with prefix "tier/" and partition 3 the
        // segment key is "tier/<topic>/3/<object>/<object>.segment".
        return objectTypeForFragment(fragmentType).map(objectType -> new FragmentLocation(
            ObjectStoreMetadata.objectKey(keyPrefix, metadata.topicIdPartition(), metadata.objectId(), objectType)));
    }
}
