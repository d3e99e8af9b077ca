/*
 * The store interface the restore tools use: list keys under a prefix with or without versions,
 * and read a fragment's bytes given object metadata. It can also restore an older version by
 * copying. Fragment keys come from the metadata's toFragmentLocation, given the store's keyPrefix.
 * TierObjectStoreFactory keeps at most one store per Backend.
 */
package kafka.tier.store;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import io.confluent.kafka.storage.tier.store.objects.FragmentType;
import io.confluent.kafka.storage.tier.store.objects.metadata.ObjectMetadata;
import io.confluent.kafka.storage.tier.store.objects.metadata.ObjectStoreMetadata;

/** A versioned object store that tiered segments are kept in. */
public interface TierObjectStore {
    /**
     * getName equals the constant's own name and is what messages such as the factory's show.
     */
    enum Backend {
        S3("S3"),
        GCS("GCS"),
        AzureBlockBlob("AzureBlockBlob"),
        Mock("Mock");

        private final String name;

        Backend(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    Backend getBackend();

    /** Prepended to every key the store builds from object metadata; "" for none. */
    String keyPrefix();

    /**
     * Every key that starts with the prefix, at any depth. With versions, each key's versions,
     * newest first and delete markers included; without, only the keys whose newest version is
     * live, each with that version.
     */
    Map<String, List<VersionInformation>> listObject(String prefix, boolean withVersions);

    /**
     * Reads the object holding the fragment, at the given version or else at its live one, from
     * byte startPosition (inclusive, null for 0) to endPosition (exclusive, null for its end).
     */
    TierObjectStoreResponse getObjectStoreFragment(ObjectStoreMetadata metadata,
                                                   FragmentType fragmentType,
                                                   Long startPosition,
                                                   Long endPosition,
                                                   VersionInformation versionInformation) throws IOException;

    /** Copies the given version of the key to be the key's newest, live version. */
    void restoreObjectByCopy(ObjectMetadata metadata, String key, VersionInformation versionInformation) throws IOException;

    /**
     * Called by TierObjectStoreFactory.closeBackendInstance after the store leaves its cache;
     * declares no checked exception.
     */
    void close();
}
