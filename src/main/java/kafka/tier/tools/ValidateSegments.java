/*
 * Checks that every segment a partition's tier state file marks as fully uploaded still has its
 * required files in tiered object storage. main parses the arguments and hands them to run. run
 * sets up logging, loads the upload-complete entries from the tier state file in the log
 * directory, builds an object store client from a properties file, and lists each segment's remote
 * directory. Segments with missing files are printed as JSON, while segments whose check threw are
 * only counted in the log. The static backend and startTime fields are set during run and read
 * again before it returns.
 */
package kafka.tier.tools;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.confluent.kafka.storage.checksum.CheckedFileIO;
import io.confluent.kafka.storage.tier.domain.TierObjectMetadata;
import io.confluent.kafka.storage.tier.state.Header;
import io.confluent.kafka.storage.tier.store.objects.FragmentType;
import io.confluent.kafka.storage.tier.store.objects.ObjectType;
import io.confluent.kafka.storage.tier.store.objects.metadata.ObjectMetadata;

import java.io.File;
import java.io.IOException;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.logging.ConsoleHandler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import kafka.restore.RestoreUtil;
import kafka.server.KafkaConfig;
import kafka.tier.state.FileTierPartitionIterator;
import kafka.tier.state.FileTierPartitionState;
import kafka.tier.store.TierObjectStore;
import kafka.tier.store.TierObjectStoreConfig;
import kafka.tier.store.TierObjectStoreUtils;
import kafka.tier.store.VersionInformation;

import net.sourceforge.argparse4j.ArgumentParsers;
import net.sourceforge.argparse4j.inf.ArgumentParser;
import net.sourceforge.argparse4j.inf.ArgumentParserException;
import net.sourceforge.argparse4j.inf.Namespace;
import net.sourceforge.argparse4j.internal.HelpScreenException;

import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.utils.Time;
import org.apache.kafka.common.utils.Utils;
import org.apache.kafka.storage.internals.log.MergedLogUtils;

/**
 * Every member is static, so run uses the shared backend and startTime fields and is not meant to
 * run concurrently in one JVM.
 */
public class ValidateSegments {
    private static final Logger LOGGER = Logger.getLogger("ValidateSegments");
    public static final String DESCRIPTION = "Validate segments in FTPS from tiered storage";

    private static final String LOGGING_LEVEL = "logging.level";
    private static final String LOGGING_LEVEL_DOC = "Logging level for the tool. Valid values: SEVERE, WARNING, INFO, CONFIG, FINE, FINER, FINEST, ALL";

    private static final String LOG_DIR = "log.dir";
    private static final String LOG_DIR_DOC = "Fully qualified path for log directory where tier state file is located";

    private static final String DEFAULT_KAFKA_PROPS_FILE = "/mnt/config/kafka.properties";

    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    /**
     * Stays null until getObjectStore assigns it; run later passes it to closeBackendInstance.
     */
    private static TierObjectStore.Backend backend = null;

    /**
     * Set at the start of run so the final report can give the elapsed seconds.
     */
    private static Instant startTime;
    private static final Time TIME = Time.SYSTEM;

    /**
     * File suffixes that must each appear in a segment's remote directory; any suffix not found is
     * reported as missing for that segment.
     */
    private static final Set<String> REQUIRED_FILE_TYPES = new HashSet<>(Arrays.asList(ObjectType.SEGMENT.suffix(),
            ObjectType.OFFSET_INDEX.suffix(),
            ObjectType.TIMESTAMP_INDEX.suffix(),
            ObjectType.PRODUCER_STATE.suffix(),
            ObjectType.EPOCH_STATE.suffix()));

    /**
     * Only these keys are taken from the config file, which covers the settings for the S3, GCS
     * and Azure backends.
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

    public static void run(Namespace args) throws ArgumentParserException, IOException {
        startTime = Instant.ofEpochMilli(TIME.milliseconds());
        // Both paths are trimmed, but the logging level is not, so stray whitespace around it
        // makes Level.parse fail.
        String objectStoreConfigFile = args.getString("tier.config").trim();
        String loggingLevel = args.getString("logging.level");
        String logDir = args.getString("log.dir").trim();

        setupLogger(loggingLevel);

        // The tier state file is read before any object store client is built, so a bad log
        // directory fails without contacting the backend.
        Map<UUID, ObjectMetadata> objectMetadataMap = objectMetadata(logDir);
        getInconsistentSegments(objectStore(objectStoreConfigFile), objectMetadataMap);

        // Reached only when nothing above throws; an exception from loading or validation skips
        // closing the backend.
        TierObjectStoreFactory.closeBackendInstance(backend);
    }

    /**
     * Reads the Tier State file and returns map of objectIds to ObjectMetadata
     */
    private static Map<UUID, ObjectMetadata> objectMetadata(String logDir) throws IOException {
        Map<UUID, ObjectMetadata> objectMetadataMap;
        File dir = new File(logDir);
        // The topic and partition are parsed from the log directory's own name, so the path must
        // point at a partition directory.
        TopicPartition topicPartition = MergedLogUtils.parseTopicPartitionName(dir);
        LOGGER.info("====== TopicPartition " + topicPartition + " ======");
        // listFiles returns null when the path is not a readable directory, which requireNonNull
        // turns into a NullPointerException. Only the first matching tier state file is used, and
        // listFiles gives no fixed order.
        final Optional<File> tierStateFile = Arrays.stream(Objects.requireNonNull(dir.listFiles()))
                .filter(f -> f.isFile() && MergedLogUtils.isTierStateFile(f))
                .findFirst();
        if (!tierStateFile.isPresent()) {
            throw new IllegalArgumentException("No Tier state file found at the log directory");
        }
        try {
            objectMetadataMap = loadObjectMetadata(topicPartition, tierStateFile.get());
        } catch (IOException e) {
            LOGGER.severe("IO Exception while reading tier state file");
            throw e;
        }
        return objectMetadataMap;
    }

    /**
     * Reads the Tier State file and returns map of objectIds to ObjectMetadata
     */
    private static Map<UUID, ObjectMetadata> loadObjectMetadata(TopicPartition topicPartition, File tierStateFile) throws IOException {
        // Stays empty when the header or the iterator is absent, and validation then reports that
        // no inconsistent segments were found.
        Map<UUID, ObjectMetadata> objectMetadataMap = new HashMap<>();
        // try-with-resources closes the checked file channel on every return path, including the
        // early empty-map returns.
        try (final CheckedFileIO fileChannel = CheckedFileIO.open(tierStateFile.toPath(), StandardOpenOption.READ)) {
            final Optional<Header> headerOpt = FileTierPartitionState.readHeader(fileChannel);
            if (!headerOpt.isPresent()) {
                LOGGER.severe("Empty header at the tier state file");
                return objectMetadataMap;
            }
            LOGGER.fine("====== Printing header ======" + "\n" + headerOpt.get());
            final Optional<FileTierPartitionIterator> iteratorOpt = FileTierPartitionState.iterator(topicPartition, fileChannel);
            if (!iteratorOpt.isPresent()) {
                LOGGER.warning("Empty tier state file");
                return objectMetadataMap;
            }
            while (iteratorOpt.get().hasNext()) {
                final TierObjectMetadata metadata = iteratorOpt.get().next();
                // Only entries in SEGMENT_UPLOAD_COMPLETE are kept. A later entry with the same
                // object id replaces an earlier one, so each segment is checked once.
                if (metadata.state().equals(TierObjectMetadata.State.SEGMENT_UPLOAD_COMPLETE)) {
                    objectMetadataMap.put(metadata.objectId(), new ObjectMetadata(metadata));
                }
            }
        } catch (IOException e) {
            LOGGER.severe("IO Exception while reading tier state file");
            throw e;
        }
        return objectMetadataMap;
    }

    /**
     * Validates if all the Segment files and its corresponding metadata files is present on the Object store.
     */
    private static void getInconsistentSegments(final TierObjectStore tierObjectStore,
                                                final Map<UUID, ObjectMetadata> objectMetadataMap) throws IOException {

        LOGGER.info("Total segments in SEGMENT_UPLOAD_COMPLETE state: " + objectMetadataMap.size());
        // response holds one detail per segment that has missing files, and unvalidatedSegments
        // holds the ids whose check threw.
        final Response response = new Response();
        final Set<UUID> unvalidatedSegments = new HashSet<>();

        objectMetadataMap.forEach((segmentId, objectMetadata) -> {
            try {
                // Builds the SEGMENT fragment location with an empty prefix, then cuts the file
                // name off its path to get the directory listed below. An empty Optional makes
                // get() throw, and the catch below handles that.
                final String segmentDirectoryPath = getSegmentDirectoryPath(objectMetadata.toFragmentLocation("", FragmentType.SEGMENT).get().objectPath());
                final Map<String, List<VersionInformation>> objectMapWithoutVersion = tierObjectStore.listObject(segmentDirectoryPath, false);
                LOGGER.fine("====== Listing files for Segment: " + segmentId + " ======");
                LOGGER.fine(objectMapWithoutVersion.keySet().toString());
                // Compares the listed object names against REQUIRED_FILE_TYPES and returns the
                // suffixes that are not found.
                final List<String> missingFiles = RestoreUtil.getMissingFiles(objectMapWithoutVersion, REQUIRED_FILE_TYPES);
                if (!missingFiles.isEmpty()) {
                    LOGGER.fine("Found missing files: " + missingFiles);
                    final ValidateFtpsSegmentsResponse.SegmentDetail segmentDetail = new ValidateFtpsSegmentsResponse.SegmentDetail(segmentDirectoryPath, segmentId);
                    segmentDetail.getFiles().addAll(missingFiles);
                    response.getMissingFiles().add(segmentDetail);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                LOGGER.info("Unable to validate files for segment: " + segmentId);
                unvalidatedSegments.add(segmentId);
            }
        });

        // Three outcomes. With nothing missing and nothing failed it reports success. With only
        // failures it logs the failed count against the total. Whenever any files are missing, it
        // prints those files and does not state the failure count.
        if (response.getMissingFiles().isEmpty() && unvalidatedSegments.isEmpty()) {
            LOGGER.info("No inconsistent segments found.");
        } else if (response.getMissingFiles().isEmpty()) {
            LOGGER.severe("Unable to validate " + unvalidatedSegments.size() + " of " + objectMetadataMap.size() + " segments");
        } else {
            // getSeconds truncates, so a run of 2.9 seconds is reported as 2.
            LOGGER.info("Found " + response.getTotalMissingFiles() + " missing files across " + response.getMissingFiles().size() + " segments in " +
                    Duration.between(startTime, Instant.ofEpochMilli(TIME.milliseconds())).getSeconds() + " seconds" + "\n");
            // The JSON goes to standard output, while log lines go through the ConsoleHandler to
            // standard error, so the report can be redirected on its own.
            System.out.println
                    (OBJECT_MAPPER.writerWithDefaultPrettyPrinter()
                            .writeValueAsString(response.getMissingFiles())
                    );
        }
    }

    /**
     * Get the directory path for this segment.
     */
    private static String getSegmentDirectoryPath(String segmentPath) {
        // Keeps everything before the last slash, for example "p/t/3/obj/file" becomes
        // "p/t/3/obj". A path with no slash makes lastIndexOf return -1, and substring then
        // throws, which the caller records as an unvalidated segment.
        return segmentPath.substring(0, segmentPath.lastIndexOf('/'));
    }

    /**
     * Method to create instance of TierObjectStore based on the provided properties in the config file
     * @param objectStoreConfigFile property file (typically kafka.properties)
     */
    private static TierObjectStore objectStore(String objectStoreConfigFile) throws IOException {
        Properties props;
        try {
            List<String> allProps = new ArrayList<>(OBJECT_STORE_REQUIRED_PROPERTIES);
            // Loads the file but keeps only the keys in OBJECT_STORE_REQUIRED_PROPERTIES, and a
            // read failure is logged with the file name and rethrown.
            props = Utils.loadProps(objectStoreConfigFile, allProps);
        } catch (IOException e) {
            LOGGER.severe("Can not load object store properties from file: " + objectStoreConfigFile);
            throw e;
        }
        // Overrides any GCS prefix from the file with an empty string before the backend config is
        // generated.
        props.put(KafkaConfig.TierGcsPrefixProp(), "");

        LOGGER.fine("====== Loaded the following properties to access object store ======");
        props.forEach((k, v) -> LOGGER.fine(k + " -> " + v));

        final TierObjectStore objectStore = getObjectStore(props);
        LOGGER.fine("Successfully created an instance to object store. Backend: " + objectStore.getBackend().getName());
        return objectStore;
    }

    /**
     * Method to create an instance of ObjectStore based on the provided properties.
     */
    private static TierObjectStore getObjectStore(Properties props) {
        // The tier backend property must exactly match a Backend constant name. An unknown value
        // makes valueOf throw IllegalArgumentException, and a missing one throws
        // NullPointerException. Storing it statically lets run close this backend instance later.
        backend = TierObjectStore.Backend.valueOf(props.getProperty(KafkaConfig.TierBackendProp()));
        TierObjectStoreConfig config = TierObjectStoreUtils.generateBackendConfig(backend, props);
        return TierObjectStoreFactory.getObjectStoreInstance(TIME, backend, config);
    }

    /**
     * Method to create argument parser
     */
    private static ArgumentParser createArgParser() {
        // Defines three options: a required log directory, an optional properties file defaulting
        // to DEFAULT_KAFKA_PROPS_FILE, and an optional logging level defaulting to INFO.
        ArgumentParser parser = ArgumentParsers.newArgumentParser(ValidateAndRestoreSegments.class.getName())
                .defaultHelp(true)
                .description(DESCRIPTION);

        parser.addArgument(RecoveryUtils.makeArgument("log.dir")).dest("log.dir").type(String.class)
                .required(true)
                .help(LOG_DIR_DOC);
        parser.addArgument(RecoveryUtils.makeArgument("tier.config")).dest("tier.config").type(String.class)
                .required(false)
                .setDefault(DEFAULT_KAFKA_PROPS_FILE)
                .help("The path to a configuration file containing the required properties");
        parser.addArgument(RecoveryUtils.makeArgument("logging.level")).dest("logging.level").type(String.class)
                .required(false)
                .setDefault("INFO")
                .help(LOGGING_LEVEL_DOC);
        return parser;
    }

    /**
     * Method to set up the logger
     */
    private static void setupLogger(String level) {
        ConsoleHandler handler = new ConsoleHandler();
        handler.setFormatter(new SimpleFormatter() {
            // Left-pads the level name in a 7-character field, so an INFO record prints as "[INFO
            // ] message" with no timestamp or source.
            private static final String format = "[%1$-7s] %2$s %n";

            @Override
            public synchronized String format(LogRecord lr) {
                return String.format(format,
                        lr.getLevel().getLocalizedName(),
                        lr.getMessage());
            }
        });
        // Level.parse accepts level names or integers and throws IllegalArgumentException
        // otherwise. Both the handler and the logger get the level, because a record must pass
        // both to be printed.
        handler.setLevel(Level.parse(level));
        LOGGER.addHandler(handler);
        // Turning off parent handlers stops each record from also being printed by the root
        // logger's default console handler.
        LOGGER.setUseParentHandlers(false);
        LOGGER.setLevel(Level.parse(level));
    }

    public static void main(String[] args) throws Exception {
        ArgumentParser parser = createArgParser();
        try {
            run(parser.parseArgs(args));
        } catch (ArgumentParserException e) {
            // handleError prints the error or help text. The help screen ends the program quietly,
            // and any other parse error is rethrown after printing.
            parser.handleError(e);
            if (!(e instanceof HelpScreenException)) {
                throw e;
            }
        }
    }

    /**
     * Response class to create JSON output. All missing files are grouped by each segment.
     */
    final static class Response {
        /**
         * Filled in the order the metadata map is iterated, which HashMap leaves unspecified, and
         * serialized as a plain JSON array by getInconsistentSegments.
         */
        List<ValidateFtpsSegmentsResponse.SegmentDetail> missingFiles;

        Response() {
            missingFiles = new ArrayList<>();
        }

        public List<ValidateFtpsSegmentsResponse.SegmentDetail> getMissingFiles() {
            return missingFiles;
        }

        /**
         * Sums the missing file counts over all segments, for example segments missing 2 and 3
         * files give 5.
         */
        public int getTotalMissingFiles() {
            int totalMissingFiles = 0;
            for (ValidateFtpsSegmentsResponse.SegmentDetail segmentDetail : missingFiles) {
                totalMissingFiles += segmentDetail.getFiles().size();
            }
            return totalMissingFiles;
        }
    }
}
