/*
 * Declares how an object names its fragments' locations and holds the shared key and id helpers.
 * Implementations decide which fragments exist and build keys only through objectKey, so every
 * object of a segment shares one directory.
 */
package io.confluent.kafka.storage.tier.store.objects.metadata;

import java.util.Optional;
import java.util.UUID;

import io.confluent.kafka.storage.tier.TopicIdPartition;
import io.confluent.kafka.storage.tier.store.objects.FragmentLocation;
import io.confluent.kafka.storage.tier.store.objects.FragmentType;
import io.confluent.kafka.storage.tier.store.objects.ObjectType;
import org.apache.kafka.common.Uuid;

/**
 * What places an object's fragments in the object store. Every object of one segment lies under a
 * directory of its own:
 * <pre>
 *   &lt;keyPrefix&gt;&lt;topicId&gt;/&lt;partition&gt;/&lt;objectId&gt;/&lt;objectId&gt;.&lt;ObjectType suffix&gt;
 * </pre>
 * where the ids are written in base64 ({@link #uuidToBase64}) and the key prefix is the store's
 * own, "" for none.
 */
public interface ObjectStoreMetadata {
    /** The location of the object that holds the fragment, or empty when there is none. */
    Optional<FragmentLocation> toFragmentLocation(String keyPrefix, FragmentType fragmentType);

    static String objectKey(String keyPrefix, TopicIdPartition topicIdPartition, UUID objectId, ObjectType objectType) {
        String objectIdBase64 = uuidToBase64(objectId);
        // The prefix is joined as is, so "tier/" gives "tier/<topic>/..." but "tier" runs straight
        // into the topic id; the partition is written as a decimal int.
        return keyPrefix + uuidToBase64(topicIdPartition.topicId()) + "/" + topicIdPartition.partition() + "/"
            + objectIdBase64 + "/" + objectIdBase64 + "." + objectType.suffix();
    }

    /** The 16 bytes of the id in URL-safe base64 without padding: 22 characters. */
    static String uuidToBase64(UUID id) {
        // The same two halves in the same order, so uuidFromBase64 gives back an equal UUID.
        return new Uuid(id.getMostSignificantBits(), id.getLeastSignificantBits()).toString();
    }

    /** The inverse of {@link #uuidToBase64}; refuses text that is not such an id. */
    static UUID uuidFromBase64(String base64) {
        Uuid id = Uuid.fromString(base64);
        return new UUID(id.getMostSignificantBits(), id.getLeastSignificantBits());
    }
}
