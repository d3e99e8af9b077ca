/*
 * Command-line tool that copies one fragment type of chosen tiered objects from the configured
 * object store into a local directory. main parses the arguments, builds a TierObjectStore from a
 * properties file, and then reads the partition's tier state file to build the metadata that
 * addresses each requested object id. Each id with metadata is then downloaded in turn, optionally
 * pinned to a stored version chosen by getVersionForObject. A failure on one id is printed and the
 * loop moves on, and ids with no metadata are reported and skipped.
 */
package kafka.tier.tools;

import io.confluent.kafka.storage.checksum.CheckedFileIO;
import io.confluent.kafka.storage.tier.TopicIdPartition;
import io.confluent.kafka.storage.tier.domain.TierObjectMetadata;
import io.confluent.kafka.storage.tier.state.Header;
import io.confluent.kafka.storage.tier.store.objects.FragmentType;
import io.confluent.kafka.storage.tier.store.objects.ObjectType;
import io.confluent.kafka.storage.tier.store.objects.metadata.ObjectMetadata;
import io.confluent.kafka.storage.tier.store.objects.metadata.ObjectStoreMetadata;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import kafka.server.KafkaConfig;
import kafka.tier.state.FileTierPartitionIterator;
import kafka.tier.state.FileTierPartitionState;
import kafka.tier.store.S3VersionInformation;
import kafka.tier.store.TierObjectStore;
import kafka.tier.store.TierObjectStoreConfig;
import kafka.tier.store.TierObjectStoreResponse;
import kafka.tier.store.TierObjectStoreUtils;
import kafka.tier.store.VersionInformation;
import kafka.tier.store.objects.metadata.DurabilityAuditsOffsetMapMetadata;

import net.sourceforge.argparse4j.ArgumentParsers;
import net.sourceforge.argparse4j.inf.ArgumentParser;
import net.sourceforge.argparse4j.inf.Namespace;

import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.utils.Time;
import org.apache.kafka.common.utils.Utils;
import org.apache.kafka.storage.internals.log.MergedLogUtils;

public class DownloadTieredObject {
    private static final String LOG_DIR = "log.dir";
    private static final String LOG_DIR_DOC =
        "Fully qualified path for log directory where tier state file is located." +
            " For example, /mnt/data/data0/logs/lkc-pgngzy_tier_soak_large_topic-0";
    private static final String OBJECT_IDS = "objects";
    private static final String OBJECT_ID_DOC = "Comma separated Base64 encoded id of the objects to downloaded";
    private static final String VERSION_GET = "version";
    private static final String VERSION_GET_DOC = "whether to download versioned object";
    private static final String FRAGMENT_TYPE = "type";
    private static final String FRAGMENT_TYPE_DOC =
        "Fragment type of the fragment to download. It could be: SEGMENT, OFFSET_INDEX, TIMESTAMP_INDEX, " +
            "TRANSACTION_INDEX, PRODUCER_STATE, EPOCH_STATE or DA_OFFSET_MAP";
    private static final String DEST_PATH = "dest";
    private static final String DEST_PATH_DOC = "Destination directory path where the files will be downloaded. For example, /tmp";

    private static final String DEFAULT_KAFKA_PROPS_FILE = "/mnt/config/kafka.properties";

    /**
     * Passed to Utils.loadProps as the keys to load, so any other property in the file is ignored
     * when the backend config is built.
     */
    private static final List<String> OBJECT_STORE_REQUIRED_PROPERTIES = Arrays.asList(
        KafkaConfig.TierMetadataNamespaceProp(),
        KafkaConfig.TierBackendProp(),
        KafkaConfig.TierS3RegionProp(),
        KafkaConfig.TierS3BucketProp(),
        KafkaConfig.TierS3PrefixProp(),
        KafkaConfig.TierS3AssumeRoleArnProp(),
        KafkaConfig.TierS3CredFilePathProp(),
        KafkaConfig.TierGcsRegionProp(),
        KafkaConfig.TierGcsBucketProp(),
        KafkaConfig.TierGcsPrefixProp(),
        KafkaConfig.TierGcsCredFilePathProp(),
        KafkaConfig.TierGcsWriteChunkSizeProp(),
        KafkaConfig.TierAzureBlockBlobContainerProp(),
        KafkaConfig.TierAzureBlockBlobCredFilePathProp(),
        KafkaConfig.TierAzureBlockBlobEndpointProp(),
        KafkaConfig.TierAzureBlockBlobPrefixProp(),
        KafkaConfig.TierAzureBlockBlobAutoAbortThresholdBytesProp(),
        KafkaConfig.TierS3V2EnabledProp()
    );

    /**
     * Work runs in a fixed order: parse arguments, create the store, resolve metadata, download. A
     * bad argument, config or tier state file aborts the run before any download starts.
     */
    public static void main(String[] args) throws Exception {

        System.out.println();
        System.out.println("!!! WARN !!!");
        System.out.println("!!! DO NOT copy downloaded objects out of cluster broker node. !!!");
        System.out.println("!!! DELETE the downloaded objects after investigation. !!!");
        System.out.println();

        System.out.println("Received cmdline args: " + Arrays.toString(args));

        ArgumentParser cliParser = createArgumentParser();
        Namespace res = cliParser.parseArgs(args);

        String logDir = res.getString(LOG_DIR).trim();
        String objectIdString = res.getString(OBJECT_IDS);
        String[] objectIds = splitCommaAndTrim(objectIdString);
        String strFragmentType = res.getString(FRAGMENT_TYPE);
        // The name must match a FragmentType constant exactly, including case; otherwise valueOf
        // throws and the tool stops.
        FragmentType fragmentType = FragmentType.valueOf(strFragmentType);
        String destPath = res.getString(DEST_PATH);
        Boolean version = res.getBoolean(VERSION_GET);
        String objectStoreConfigFile = res.getString("tier.config").trim();

        // The store is created before the tier state file is read, so a config error is reported
        // even when the log directory is fine.
        TierObjectStore objectStore = objectStore(objectStoreConfigFile);

        // Collecting ids into a set means an id given twice is downloaded once; the download order
        // follows the HashSet, not the command line.
        HashSet<UUID> objectIdSet = new HashSet<>();

        for (String objectId: objectIds) {
            objectIdSet.add(ObjectStoreMetadata.uuidFromBase64(objectId));
        }

        Map<UUID, ObjectStoreMetadata> objectIdToObjectMetadata = getObjectMetadata(logDir, objectIdSet, fragmentType);

        for (UUID objectId : objectIdSet) {
            ObjectStoreMetadata objectMetadata = objectIdToObjectMetadata.get(objectId);
            // getObjectMetadata leaves out ids that have no matching entry, so a null here means
            // the id was not in the tier state file.
            if (objectMetadata != null) {
                try {
                    downloadFragment(objectStore, objectMetadata, fragmentType, destPath, version);
                } catch (Exception e) {
                    System.err.println("Exception while downloading object " + objectId);
                    e.printStackTrace();
                }
            } else {
                System.err.println("Couldn't find the object " + objectId + " in tierState file");
            }
            // Pauses 100 ms after every id, including ones that were skipped or failed.
            Thread.sleep(100);
        }
    }

    /**
     * For example, "a, b ,c" becomes ["a", "b", "c"]; String.split drops trailing empty pieces, so
     * "a,b," yields two tokens.
     */
    static String[] splitCommaAndTrim(String str) {
        return Arrays.stream(str.split(",")).map(String::trim).toArray(String[]::new);
    }

    private static ArgumentParser createArgumentParser() {
        ArgumentParser parser = ArgumentParsers.newArgumentParser(DownloadTieredObject.class.getName())
            .defaultHelp(true)
            .description("Download a tiered object");
        parser.addArgument(RecoveryUtils.makeArgument(LOG_DIR)).dest(LOG_DIR).type(String.class).required(true).help(LOG_DIR_DOC);
        parser.addArgument(RecoveryUtils.makeArgument(OBJECT_IDS)).dest(OBJECT_IDS).type(String.class).required(true).help(OBJECT_ID_DOC);
        // Typed as Boolean and required, so the caller must always pass an explicit true or false
        // value.
        parser.addArgument(RecoveryUtils.makeArgument(VERSION_GET)).dest(VERSION_GET).type(Boolean.class).required(true).help(VERSION_GET_DOC);
        parser.addArgument(RecoveryUtils.makeArgument(FRAGMENT_TYPE)).dest(FRAGMENT_TYPE).type(String.class).required(true).help(FRAGMENT_TYPE_DOC);
        parser.addArgument(RecoveryUtils.makeArgument(DEST_PATH)).dest(DEST_PATH).type(String.class).required(true).help(DEST_PATH_DOC);
        // Only optional argument; it falls back to the broker's default properties path when
        // omitted.
        parser.addArgument(RecoveryUtils.makeArgument("tier.config")).dest("tier.config").type(String.class).required(false).setDefault(DEFAULT_KAFKA_PROPS_FILE).help("The path to a configuration file containing the required properties");
        return parser;
    }

    /**
     * The backend property must name a TierObjectStore.Backend constant exactly, or valueOf
     * throws. The same Properties then supply the backend-specific config for the factory.
     */
    private static TierObjectStore getObjectStore(Properties props) {
        TierObjectStore.Backend backend = TierObjectStore.Backend.valueOf(props.getProperty(KafkaConfig.TierBackendProp()));
        TierObjectStoreConfig config = TierObjectStoreUtils.generateBackendConfig(backend, props);
        return TierObjectStoreFactory.getObjectStoreInstance(Time.SYSTEM, backend, config);
    }

    private static TierObjectStore objectStore(String objectStoreConfigFile) throws IOException {
        Properties props;
        try {
            // The file name is printed before the IOException is rethrown, so the caller still
            // fails while the user can see which file was at fault.
            props = Utils.loadProps(objectStoreConfigFile, OBJECT_STORE_REQUIRED_PROPERTIES);
        } catch (IOException e) {
            System.err.println("Exception while loading object store properties from file: " + objectStoreConfigFile);
            throw e;
        }
        TierObjectStore objectStore = getObjectStore(props);
        System.out.println("Successfully created an instance to object store. Backend: " + objectStore.getBackend().getName());
        return objectStore;
    }

    /**
     * Topic and partition come from the log directory name, and the topic id comes from the tier
     * state file header. Only requested ids with metadata appear in the returned map.
     */
    private static Map<UUID, ObjectStoreMetadata> getObjectMetadata(
            String logDir, Set<UUID> objectIdSet, FragmentType fragmentType) throws IOException {
        Map<UUID, ObjectStoreMetadata> objectIdToObjectMetadata = new HashMap<>();

        File dir = new File(logDir);
        TopicPartition topicPartition = MergedLogUtils.parseTopicPartitionName(dir);
        System.out.println("TopicPartition: " + topicPartition);

        // Only the first tier state file in the listing is used; listFiles gives no defined order.
        Optional<File> tierStateFileOpt = Arrays.stream(dir.listFiles())
            .filter(f -> f.isFile() && MergedLogUtils.isTierStateFile(f)).findFirst();
        if (!tierStateFileOpt.isPresent()) {
            throw new IllegalArgumentException("No Tier state file found at the log directory: " + logDir);
        }

        File tierStateFile = tierStateFileOpt.get();

        try (CheckedFileIO fileChannel = CheckedFileIO.open(tierStateFile.toPath(), StandardOpenOption.READ)) {
            Optional<Header> headerOpt = FileTierPartitionState.readHeader(fileChannel);
            // A missing header makes the topic id unknown, so the lookup fails instead of
            // guessing.
            if (!headerOpt.isPresent()) {
                throw new IllegalArgumentException("Empty header at the tier state file: " + tierStateFile.getAbsolutePath());
            }

            // Combines the name and partition parsed from the directory with the topic id read
            // from the header.
            TopicIdPartition topicIdPartition = new TopicIdPartition(topicPartition.topic(), headerOpt.get().topicId(), topicPartition.partition());
            // construct object store metadata
            if (fragmentType == FragmentType.DA_OFFSET_MAP) {
                // Offset-map metadata needs only the partition and the id, so every requested id
                // gets an entry without scanning the file's entries.
                for (UUID objectId : objectIdSet) {
                    objectIdToObjectMetadata.put(objectId, new DurabilityAuditsOffsetMapMetadata(topicIdPartition, objectId));
                }
            } else {
                // The iteration starts after the header, using the size the header records.
                FileTierPartitionIterator iterator = FileTierPartitionState.iterator(
                    topicIdPartition, fileChannel, headerOpt.get().size());
                while (iterator.hasNext()) {
                    TierObjectMetadata metadata = iterator.next();
                    if (!objectIdSet.contains(metadata.objectId()))
                        continue;
                    // If the same object id appears in more than one entry, the later entry
                    // replaces the earlier one.
                    objectIdToObjectMetadata.put(metadata.objectId(), new ObjectMetadata(metadata));
                }
            }
        } catch (IOException e) {
            // Names the file before rethrowing; the channel is closed by try-with-resources in
            // both cases.
            System.err.println("IO Exception while reading tier state file: " + tierStateFile.getAbsolutePath());
            throw e;
        }

        return objectIdToObjectMetadata;
    }

    /**
     * Writes one fragment to destFilePath as a file named "<base64 id>.<object type suffix>". If
     * versionGet is true, it first looks up a version to request. Any failure during the copy is
     * printed with the object path and then rethrown to main.
     */
    private static void downloadFragment(
            TierObjectStore objectStore,
            ObjectStoreMetadata objectMetadata,
            FragmentType fragmentType,
            String destFilePath,
            Boolean versionGet) throws Exception {
        VersionInformation versionInformation = null;
        if (versionGet) {
            versionInformation =  getVersionForObject(objectStore, objectMetadata, fragmentType);
            // A missing version only prints a warning, and the download still goes ahead with
            // versionInformation left null.
            if (versionInformation == null) {
                System.out.println("!!! WARN, No Versioned object found for " + objectMetadata + " !!!");
            }
        }
        //if dest does not exist make sure to create it
        Path destinationPath = Paths.get(destFilePath);
        if (Files.exists(destinationPath)) {
            // An existing regular file at the destination makes this method return without
            // downloading. main calls it per id, so every id is skipped the same way.
            if (Files.isRegularFile(destinationPath)) {
                System.out.println("The specified path points to an existing file: " + destinationPath);
                return;
            }
        } else {
            // Creates any missing parent directories as well.
            Files.createDirectories(destinationPath);
        }
        final Path outFile;
        if (fragmentType == FragmentType.DA_OFFSET_MAP) {
            // The cast holds because getObjectMetadata builds DurabilityAuditsOffsetMapMetadata
            // for this fragment type and ObjectMetadata for every other type.
            DurabilityAuditsOffsetMapMetadata metadata = (DurabilityAuditsOffsetMapMetadata) objectMetadata;
            String identifier = metadata.objectIdAsBase64();
            outFile = destinationPath.resolve(identifier + "." + ObjectType.DA_OFFSET_MAP.suffix());
        } else {
            ObjectMetadata metadata = (ObjectMetadata) objectMetadata;
            String identifier = metadata.objectIdAsBase64();
            // Optional.get throws NoSuchElementException if the object has no object type for this
            // fragment, and that case lands in main's catch.
            outFile = destinationPath.resolve(identifier + "." + metadata.objectTypeForFragment(fragmentType).get().suffix());
        }
        // No byte range is passed, and the response is closed by try-with-resources after the
        // copy.
        try (final TierObjectStoreResponse response = objectStore.getObjectStoreFragment(objectMetadata, fragmentType, null, null, versionInformation)) {
            final InputStream stream = response.getInputStream();
            // A file with the same name that is already in the directory is overwritten.
            Files.copy(stream, outFile, StandardCopyOption.REPLACE_EXISTING);
            System.out.println("Successfully copied the blob " + objectMetadata.toFragmentLocation(objectStore.keyPrefix(), fragmentType).get().objectPath() + " to " + outFile);
        } catch (Exception ex) {
            // The full object path is built from the store's key prefix, which makes the message
            // match the key used for the download.
            System.err.println("Exception while downloading object " + objectMetadata.toFragmentLocation(objectStore.keyPrefix(), fragmentType).get().objectPath());
            throw ex;
        }
    }

    /**
     * Lists all stored versions at the fragment's object path and returns the first usable one in
     * the order listObject returns them. S3 delete markers are skipped, and so are Mock versions
     * whose id is "delete-marker". Any other backend takes the first entry as it is.
     */
    private static VersionInformation getVersionForObject(TierObjectStore objectStore,
                                                          ObjectStoreMetadata objectMetadata,
                                                          FragmentType fragmentType) {
        Map<String, List<VersionInformation>> allVersions =
                objectStore.listObject(objectMetadata.toFragmentLocation("", fragmentType).get().objectPath(), true);
        for (java.util.Map.Entry<String, List<VersionInformation>> mapEntry
                : allVersions.entrySet()) {
            for (VersionInformation entry: mapEntry.getValue()) {
                if (objectStore.getBackend() == TierObjectStore.Backend.S3) {
                    S3VersionInformation versionInfo = (S3VersionInformation) entry;
                    // A delete marker holds no data to download, so the search moves on to the
                    // next version.
                    if (versionInfo.isDeleteMarker()) {
                        continue;
                    }
                    return versionInfo;
                } else if (objectStore.getBackend() == TierObjectStore.Backend.Mock) {
                    if (entry.getVersionId().equals("delete-marker")) {
                        continue;
                    }
                    return entry;
                } else {
                    // Other backends have no marker check here, so the first listed version is
                    // returned whatever it is.
                    return entry;
                }
            }
        }
        // Reached when nothing is listed or every version is a delete marker; downloadFragment
        // then warns and downloads without a version.
        return null;
    }
}
