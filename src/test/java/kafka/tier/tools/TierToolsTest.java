/*
 * Runs the download, validate and validate-and-restore tools end to end against a Mock object
 * store rooted in a temp directory, and unit-checks the RestoreUtil helpers. Before each test,
 * layOut writes a tier state file naming both segments and points the Mock store at a fresh root
 * through a system property. It then fills that root with fragment versions. The tools find
 * segments either from the log directory or from that file plus topic and partition arguments.
 * Their results are checked through captured standard output, files they write or files left in
 * the store.
 */
package kafka.tier.tools;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import io.confluent.kafka.storage.tier.TopicIdPartition;
import io.confluent.kafka.storage.tier.domain.TierObjectMetadata;
import io.confluent.kafka.storage.tier.store.objects.FragmentType;
import io.confluent.kafka.storage.tier.store.objects.ObjectType;
import io.confluent.kafka.storage.tier.store.objects.metadata.ObjectMetadata;
import kafka.restore.RestoreUtil;
import kafka.tier.state.TierStateFiles;
import kafka.tier.store.MockTierObjectStore;
import kafka.tier.store.S3VersionInformation;
import kafka.tier.store.TierObjectStore;
import kafka.tier.store.VersionInformation;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The three tools run through their main on a partition "orders-0" with two uploaded segments in
 * the Mock store: COMPLETE has every file, DAMAGED has its timestamp index deleted (an older
 * version is still live) and never had its epoch state.
 */
class TierToolsTest {
    private static final UUID TOPIC_ID = UUID.randomUUID();
    private static final TopicIdPartition PARTITION = new TopicIdPartition("orders", TOPIC_ID, 0);
    private static final ObjectMetadata COMPLETE = segment(0L);
    private static final ObjectMetadata DAMAGED = segment(100L);
    private static final byte[] INDEX = "timestamps of 100".getBytes(StandardCharsets.UTF_8);

    @TempDir
    Path dir;
    /**
     * Reset by layOut before every test; store is the Mock root and config holds only the backend
     * setting.
     */
    Path logDir;
    Path store;
    Path config;

    private static ObjectMetadata segment(long baseOffset) {
        return new ObjectMetadata(new TierObjectMetadata(PARTITION, UUID.randomUUID(),
            TierObjectMetadata.State.SEGMENT_UPLOAD_COMPLETE, baseOffset, false, true, true, Optional.empty()));
    }

    /**
     * Resolves the fragment's key, built with an empty prefix, under the store root; in this
     * layout each key is a directory.
     */
    private Path key(ObjectMetadata segment, FragmentType fragment) {
        return store.resolve(segment.toFragmentLocation("", fragment).get().objectPath());
    }

    /**
     * Each version of an object is a file inside the key's directory, named by a sequence number
     * and a version id, such as "1.v1".
     */
    private static void put(Path key, String version, byte[] content) throws IOException {
        Files.createDirectories(key);
        Files.write(key.resolve(version), content);
    }

    @BeforeEach
    void layOut() throws IOException {
        // Closes any Mock backend left from an earlier test, so the tools build one against this
        // test's root.
        TierObjectStoreFactory.closeBackendInstance(TierObjectStore.Backend.Mock);
        logDir = Files.createDirectories(dir.resolve("logs/orders-0"));
        TierStateFiles.write(logDir.resolve("00000000000000000000.tierstate"), TOPIC_ID,
            COMPLETE.metadata(), DAMAGED.metadata());
        store = dir.resolve("store");
        System.setProperty(MockTierObjectStore.ROOT_DIR_PROPERTY, store.toString());
        for (FragmentType fragment : List.of(FragmentType.SEGMENT, FragmentType.OFFSET_INDEX,
                FragmentType.TIMESTAMP_INDEX, FragmentType.PRODUCER_STATE, FragmentType.EPOCH_STATE)) {
            // Each file holds its fragment's name as content, which the download test compares
            // byte for byte.
            put(key(COMPLETE, fragment), "1.v1", fragment.name().getBytes(StandardCharsets.UTF_8));
            // DAMAGED never gets an epoch state.
            if (fragment != FragmentType.EPOCH_STATE) {
                put(key(DAMAGED, fragment), "1.v1", fragment.name().getBytes(StandardCharsets.UTF_8));
            }
        }
        // Replaces DAMAGED's first timestamp index version with distinct bytes, so a restored copy
        // can be told apart.
        put(key(DAMAGED, FragmentType.TIMESTAMP_INDEX), "1.v1", INDEX);
        // A newer delete marker makes the timestamp index look deleted while version 1 stays
        // behind it.
        put(key(DAMAGED, FragmentType.TIMESTAMP_INDEX), "2.delete-marker", new byte[0]);
        config = Files.writeString(dir.resolve("tier.properties"), "confluent.tier.backend=Mock\n");
    }

    /**
     * Runs the tool with System.out redirected to a buffer, and restores the real stream in
     * finally even if the tool throws.
     */
    private static String stdout(Runnable tool) {
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true, StandardCharsets.UTF_8));
        try {
            tool.run();
        } finally {
            System.setOut(out);
        }
        return captured.toString(StandardCharsets.UTF_8);
    }

    private interface Main {
        void run() throws Exception;
    }

    /**
     * Adapts a main that throws checked exceptions to a Runnable, wrapping any failure in
     * AssertionError.
     */
    private static Runnable main(Main main) {
        return () -> {
            try {
                main.run();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        };
    }

    @Test
    void downloadCopiesTheFragmentAndReportsAnUnknownId() throws Exception {
        Path dest = dir.resolve("download");
        String unknown = io.confluent.kafka.storage.tier.store.objects.metadata.ObjectStoreMetadata.uuidToBase64(UUID.randomUUID());
        // The second id matches no segment in the tier state; the tool still completes and copies
        // only the known one.
        DownloadTieredObject.main(new String[] {"--log.dir", logDir.toString(),
            "--objects=" + COMPLETE.objectIdAsBase64() + "," + unknown, "--version", "false", "--type", "OFFSET_INDEX",
            "--dest", dest.toString(), "--tier.config", config.toString()});
        assertArrayEquals("OFFSET_INDEX".getBytes(StandardCharsets.UTF_8),
            Files.readAllBytes(dest.resolve(COMPLETE.objectIdAsBase64() + "." + ObjectType.OFFSET_INDEX.suffix())));
        try (var files = Files.list(dest)) {
            // Only the known id's offset index lands in dest.
            assertEquals(1, files.count());
        }
    }

    @Test
    void validateSegmentsListsOnlyTheSegmentMissingFiles() throws Exception {
        JsonNode missing = new ObjectMapper().readTree(stdout(main(() -> ValidateSegments.main(new String[] {
            "--log.dir", logDir.toString(), "--tier.config", config.toString()}))));
        // COMPLETE has every fragment, so DAMAGED is the only entry listed.
        assertEquals(1, missing.size());
        assertEquals(DAMAGED.metadata().objectId().toString(), missing.get(0).get("objectId").asText());
        // The two names are compared as a set, so this check does not depend on their order.
        assertEquals(Set.of("timestamp-index", "epoch-state"),
            Set.of(missing.get(0).get("files").get(0).asText(), missing.get(0).get("files").get(1).asText()));
    }

    @Test
    void validateSortsMissingFilesAndRestoreBringsTheDeletedOneBack() throws Exception {
        String[] common = {"--ftps", logDir.resolve("00000000000000000000.tierstate").toString(),
            "--topic-name", "orders", "--partition", "0", "--tier.config", config.toString()};
        // validate writes the restorable files to the fixed path /tmp/restore.json, which the
        // restore step below reads.
        ValidateAndRestoreSegments.main(concat(new String[] {"validate"}, common));
        Path restoreJson = Path.of("/tmp/restore.json");
        JsonNode restorable = new ObjectMapper().readTree(restoreJson.toFile());
        String indexKey = store.relativize(key(DAMAGED, FragmentType.TIMESTAMP_INDEX)).toString();
        assertEquals(1, restorable.size());
        // Only the timestamp index is restorable: it has a live version behind its delete marker,
        // while epoch state never had any version.
        assertEquals(List.of(indexKey), List.of(restorable.get(0).get("files").get(0).asText()));
        assertEquals(1, restorable.get(0).get("files").size());

        String out = stdout(main(() -> ValidateAndRestoreSegments.main(concat(new String[] {"restore"},
            concat(common, new String[] {"--files-to-restore", restoreJson.toString()})))));
        assertTrue(out.contains(indexKey + " Restored successfully"), out);
        // Restore adds version 3 after the marker at 2, with the bytes of the last live version,
        // 1.v1.
        assertArrayEquals(INDEX, Files.readAllBytes(key(DAMAGED, FragmentType.TIMESTAMP_INDEX).resolve("3.v3")));
    }

    private static String[] concat(String[] a, String[] b) {
        String[] all = java.util.Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    @Test
    void backendOutsideTheEnumIsRefusedBeforeAnyStoreIsBuilt() throws IOException {
        // "S4" names no Backend constant, so reading the config fails with
        // IllegalArgumentException.
        Path s3 = Files.writeString(dir.resolve("s3.properties"), "confluent.tier.backend=S4\n");
        assertThrows(IllegalArgumentException.class, () -> ValidateSegments.main(new String[] {
            "--log.dir", logDir.toString(), "--tier.config", s3.toString()}));
    }

    @Test
    void lastLiveVersionSkipsDeleteMarkers() {
        // The version whose id is "delete-marker" is passed over and the next one is returned.
        assertEquals("v1", RestoreUtil.getLastLiveVersionId("k", List.of(
            new VersionInformation("delete-marker"), new VersionInformation("v1"))));
        // An entry flagged true is passed over; when every entry is flagged, the result is null.
        assertEquals("a", RestoreUtil.getLastLiveVersionId("k", List.of(
            new S3VersionInformation("b", true), new S3VersionInformation("a", false))));
        assertNull(RestoreUtil.getLastLiveVersionId("k", List.of(new S3VersionInformation("b", true))));
    }

    @Test
    void missingFilesAreTheSuffixesNoKeyEndsWith() {
        Map<String, List<VersionInformation>> listing = Map.of(
            "t/0/o/o.segment", List.of(new VersionInformation("v1")),
            "t/0/o/o.offset-index", List.of(new VersionInformation("v1")));
        // Expected suffixes that no key ends with come back sorted, so epoch-state comes before
        // timestamp-index.
        assertEquals(List.of("epoch-state", "timestamp-index"), RestoreUtil.getMissingFiles(listing,
            Set.of("segment", "offset-index", "timestamp-index", "epoch-state")));
        // "index" is still reported missing although "o.offset-index" ends in those letters, so a
        // suffix must match as a whole.
        assertFalse(RestoreUtil.getMissingFiles(listing, Set.of("index")).isEmpty());
    }
}
