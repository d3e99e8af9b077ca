/*
 * Collects validate's findings in two lists that callers fill through the getters, since both
 * lists are mutable. Each SegmentDetail groups one segment's missing keys under its directory and
 * object id. Serialization relies on field names matching the getter property names, so renaming
 * either breaks round trips.
 */
package kafka.tier.tools;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * What validate found: the segments with files that an older live version can bring back, and
 * those with files that nothing can. Jackson writes it through the getters and Gson reads it
 * through the fields, so each field is named as its property.
 */
public class ValidateFtpsSegmentsResponse {
    /**
     * Created empty, so a segment with nothing missing leaves both lists empty rather than null.
     */
    private final List<SegmentDetail> canBeRestored = new ArrayList<>();
    private final List<SegmentDetail> cannotBeRestored = new ArrayList<>();

    public List<SegmentDetail> getCanBeRestored() {
        return canBeRestored;
    }

    public List<SegmentDetail> getCannotBeRestored() {
        return cannotBeRestored;
    }

    /** A segment's directory in the store, its object id and the keys of its missing files. */
    public static class SegmentDetail {
        private final String prefix;
        private final UUID objectId;
        /**
         * Filled by callers through getFiles; starts empty.
         */
        private final List<String> files = new ArrayList<>();

        public SegmentDetail(String prefix, UUID objectId) {
            this.prefix = prefix;
            this.objectId = objectId;
        }

        public String getPrefix() {
            return prefix;
        }

        public UUID getObjectId() {
            return objectId;
        }

        public List<String> getFiles() {
            return files;
        }
    }
}
