/*
 * Stand-in for the versioned cloud object stores (S3, GCS, Azure Blob) that tiered segments live
 * in: no such server can be reached here. It is the store that the tools' factory builds for
 * Backend.Mock, and it keeps versioned objects in a local directory, named by the JVM system
 * property mock.tier.object.store.dir. On disk:
 *
 *   <dir>/<key>/                     one directory per object key; the '/' of the key are folders
 *   <dir>/<key>/<n>.<versionId>      version n of the object (1, 2, ...; the highest is the newest)
 *   <dir>/<key>/<n>.delete-marker    an empty file: the key was deleted at version n
 *
 * For example: mkdir -p "$D/KEY" && cp 0.log "$D/KEY/1.v1" && touch "$D/KEY/2.delete-marker".
 * A directory that holds files is a key; its versions are its files. The key prefix is the
 * config's, which generateBackendConfig leaves "" for Mock.
 */
package kafka.tier.store;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import io.confluent.kafka.storage.tier.store.objects.FragmentType;
import io.confluent.kafka.storage.tier.store.objects.metadata.ObjectMetadata;
import io.confluent.kafka.storage.tier.store.objects.metadata.ObjectStoreMetadata;
import kafka.restore.RestoreUtil;

public class MockTierObjectStore implements TierObjectStore {
    public static final String ROOT_DIR_PROPERTY = "mock.tier.object.store.dir";

    private final Path root;
    private final String keyPrefix;

    public MockTierObjectStore(TierObjectStoreConfig config) {
        String dir = System.getProperty(ROOT_DIR_PROPERTY);
        if (dir == null) {
            throw new IllegalStateException("Set -D" + ROOT_DIR_PROPERTY + "=DIR to the Mock object store's directory");
        }
        this.root = Paths.get(dir);
        this.keyPrefix = config.keyPrefix();
    }

    @Override
    public Backend getBackend() {
        return Backend.Mock;
    }

    @Override
    public String keyPrefix() {
        return keyPrefix;
    }

    @Override
    public Map<String, List<VersionInformation>> listObject(String prefix, boolean withVersions) {
        Map<String, List<VersionInformation>> objects = new TreeMap<>();
        if (!Files.isDirectory(root)) {
            return objects;
        }
        try (Stream<Path> dirs = Files.walk(root)) {
            for (Path dir : dirs.filter(Files::isDirectory).collect(Collectors.toList())) {
                List<VersionInformation> versions = versions(dir).stream()
                    .map(file -> new VersionInformation(versionId(file))).collect(Collectors.toList());
                String key = root.relativize(dir).toString().replace(dir.getFileSystem().getSeparator(), "/");
                if (versions.isEmpty() || !key.startsWith(prefix)) {
                    continue;
                }
                if (withVersions) {
                    objects.put(key, versions);
                } else if (!RestoreUtil.DELETE_MARKER_ID.equals(versions.get(0).getVersionId())) {
                    objects.put(key, versions.subList(0, 1));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return objects;
    }

    @Override
    public TierObjectStoreResponse getObjectStoreFragment(ObjectStoreMetadata metadata,
                                                          FragmentType fragmentType,
                                                          Long startPosition,
                                                          Long endPosition,
                                                          VersionInformation versionInformation) throws IOException {
        String key = metadata.toFragmentLocation(keyPrefix, fragmentType)
            .orElseThrow(() -> new IllegalArgumentException("No " + fragmentType + " object for " + metadata))
            .objectPath();
        byte[] bytes = Files.readAllBytes(version(key, versionInformation));
        int start = startPosition == null ? 0 : startPosition.intValue();
        int end = endPosition == null ? bytes.length : endPosition.intValue();
        return new TierObjectStoreResponse(new ByteArrayInputStream(bytes, start, end - start));
    }

    @Override
    public void restoreObjectByCopy(ObjectMetadata metadata, String key, VersionInformation versionInformation) throws IOException {
        Path source = version(key, versionInformation);
        int next = versionNumber(versions(source.getParent()).get(0)) + 1;
        Files.copy(source, source.resolveSibling(next + ".v" + next));
    }

    @Override
    public void close() {
    }

    /** The file of the given version, or of the newest one when none is given, which must be live. */
    private Path version(String key, VersionInformation versionInformation) throws IOException {
        List<Path> versions = versions(root.resolve(key));
        Path file = versions.stream()
            .filter(f -> versionInformation == null ? f.equals(versions.get(0)) : versionId(f).equals(versionInformation.getVersionId()))
            .findFirst()
            .orElseThrow(() -> new FileNotFoundException("No version " + versionInformation + " of " + key));
        if (versionId(file).equals(RestoreUtil.DELETE_MARKER_ID)) {
            throw new FileNotFoundException(key + " is deleted");
        }
        return file;
    }

    /** The version files of a key's directory, newest first; none for a directory that is no key. */
    private static List<Path> versions(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) {
            return List.of();
        }
        try (Stream<Path> files = Files.list(dir)) {
            return files.filter(Files::isRegularFile)
                .sorted(Comparator.comparingInt(MockTierObjectStore::versionNumber).reversed())
                .collect(Collectors.toList());
        }
    }

    private static int versionNumber(Path file) {
        String name = file.getFileName().toString();
        return Integer.parseInt(name.substring(0, name.indexOf('.')));
    }

    private static String versionId(Path file) {
        String name = file.getFileName().toString();
        return name.substring(name.indexOf('.') + 1);
    }
}
