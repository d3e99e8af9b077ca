/*
 * A version id as a store lists it; RestoreUtil treats "delete-marker" as a deletion for non-S3
 * stores.
 */
package kafka.tier.store;

/** One version of an object in a versioned store. */
public class VersionInformation {
    private final String versionId;

    public VersionInformation(String versionId) {
        this.versionId = versionId;
    }

    public String getVersionId() {
        return versionId;
    }

    @Override
    public String toString() {
        return versionId;
    }
}
