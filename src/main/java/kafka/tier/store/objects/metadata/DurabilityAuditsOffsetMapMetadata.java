/*
 * Places a durability audit's offset map under the same segment-style key layout, using its own
 * partition and object id. Every other fragment type gives empty, so callers must ask for
 * DA_OFFSET_MAP.
 */
package kafka.tier.store.objects.metadata;

import java.util.Optional;
import java.util.UUID;

import io.confluent.kafka.storage.tier.TopicIdPartition;
import io.confluent.kafka.storage.tier.store.objects.FragmentLocation;
import io.confluent.kafka.storage.tier.store.objects.FragmentType;
import io.confluent.kafka.storage.tier.store.objects.ObjectType;
import io.confluent.kafka.storage.tier.store.objects.metadata.ObjectStoreMetadata;

/** Places a durability audit's offset map, the only fragment such an object has. */
public record DurabilityAuditsOffsetMapMetadata(TopicIdPartition topicIdPartition, UUID objectId) implements ObjectStoreMetadata {
    public String objectIdAsBase64() {
        return ObjectStoreMetadata.uuidToBase64(objectId);
    }

    @Override
    public Optional<FragmentLocation> toFragmentLocation(String keyPrefix, FragmentType fragmentType) {
        // Any other type, even SEGMENT, gives empty.
        if (fragmentType != FragmentType.DA_OFFSET_MAP) {
            return Optional.empty();
        }
        return Optional.of(new FragmentLocation(
            ObjectStoreMetadata.objectKey(keyPrefix, topicIdPartition, objectId, ObjectType.DA_OFFSET_MAP)));
    }
}
