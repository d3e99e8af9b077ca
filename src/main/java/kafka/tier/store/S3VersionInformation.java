/*
 * A version carrying S3's own delete-marker flag, which RestoreUtil reads instead of comparing the
 * version id; toString tags markers in listings.
 */
package kafka.tier.store;

/** A version as S3 lists it, which tells whether it is a delete marker. */
public class S3VersionInformation extends VersionInformation {
    private final boolean deleteMarker;

    public S3VersionInformation(String versionId, boolean deleteMarker) {
        super(versionId);
        this.deleteMarker = deleteMarker;
    }

    public boolean isDeleteMarker() {
        return deleteMarker;
    }

    @Override
    public String toString() {
        return getVersionId() + (deleteMarker ? " (delete marker)" : "");
    }
}
