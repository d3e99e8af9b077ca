/*
 * Helpers for a versioned listing (key to versions): which required suffixes no key has, the
 * newest live version of a key, and the listing as text for messages.
 */
package kafka.restore;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kafka.tier.store.S3VersionInformation;
import kafka.tier.store.VersionInformation;

public final class RestoreUtil {
    /** The version id by which the Mock store marks a deletion. */
    public static final String DELETE_MARKER_ID = "delete-marker";

    private RestoreUtil() {
    }

    /** The required suffixes that no key of the listing ends with (after a "."). */
    public static List<String> getMissingFiles(Map<String, List<VersionInformation>> objects, Set<String> suffixes) {
        return suffixes.stream()
            .filter(suffix -> objects.keySet().stream().noneMatch(key -> key.endsWith("." + suffix)))
            .sorted()
            .collect(Collectors.toList());
    }

    /** The newest of the key's versions (listed newest first) that is no delete marker, or null. */
    public static String getLastLiveVersionId(String key, List<VersionInformation> versions) {
        for (VersionInformation version : versions) {
            // S3 versions carry their own flag; any other store's marker is known only by its
            // version id.
            boolean deleteMarker = version instanceof S3VersionInformation
                ? ((S3VersionInformation) version).isDeleteMarker()
                : DELETE_MARKER_ID.equals(version.getVersionId());
            if (!deleteMarker) {
                return version.getVersionId();
            }
        }
        // Reached when the list is empty or holds only delete markers.
        return null;
    }

    public static String versionListMapToString(Map<String, List<VersionInformation>> objects) {
        // One line per key, each version shown through its own toString.
        return objects.entrySet().stream()
            .map(entry -> entry.getKey() + " -> " + entry.getValue())
            .collect(Collectors.joining("\n"));
    }
}
