/*
 * Command-line tool that checks the segment objects recorded in a tier partition state file
 * against the object store, and restores objects that still have a live version. main builds an
 * argparse4j parser with validate and restore subcommands, and run dispatches on the chosen one.
 * Both paths copy the arguments into static fields, configure the console logger, read the state
 * file into a map from object id to ObjectMetadata, and build an object store from a properties
 * file. Validate logs segments whose objects cannot be restored and writes the restorable ones as
 * JSON to a fixed path. Restore reads such a JSON list and copies each listed object's last live
 * version back. The static backend field is set while the store is built and is read afterward to
 * close it, so objectStore must run before closeBackendInstance.
 */
package kafka.tier.tools;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;

import io.confluent.kafka.storage.checksum.CheckedFileIO;
import io.confluent.kafka.storage.tier.domain.TierObjectMetadata;
import io.confluent.kafka.storage.tier.state.Header;
import io.confluent.kafka.storage.tier.store.objects.FragmentDescriptionWrapper;
import io.confluent.kafka.storage.tier.store.objects.FragmentType;
import io.confluent.kafka.storage.tier.store.objects.ObjectType;
import io.confluent.kafka.storage.tier.store.objects.metadata.ObjectMetadata;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.logging.ConsoleHandler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.stream.Collectors;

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
import net.sourceforge.argparse4j.inf.Subparser;
import net.sourceforge.argparse4j.inf.Subparsers;
import net.sourceforge.argparse4j.internal.HelpScreenException;

import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.utils.Time;
import org.apache.kafka.common.utils.Utils;

public class ValidateAndRestoreSegments {
    /**
     * Gets its console handler and level only from setupLogger, which both subcommands call before
     * anything else logs.
     */
    private static final Logger LOGGER = Logger.getLogger(ValidateAndRestoreSegments.class.getSimpleName());

    public static final String DESCRIPTION =
            "Validate and restore inconsistent segment in FTPS from tiered storage";
    public static final String VALIDATE = "validate";
    public static final String VALIDATE_DOC =
            "Returns list of segment and metadata files which are not present in tiered storage";
    public static final String RESTORE = "restore";
    public static final String RESTORE_DOC =
            "Restores the given list of segment and metadata files from tiered storage";
    public static final String FTPS = "ftps";
    public static final String FTPS_DOC = "Path of the tier partition state file";
    public static final String FILES_TO_RESTORE = "files-to-restore";
    public static final String FILES_TO_RESTORE_DOC = "Path of the file containing files to restore";
    public static final String TOPIC_NAME = "topic-name";
    public static final String TOPIC_NAME_DOC = "Topic name";
    public static final String PARTITION = "partition";
    public static final String PARTITION_DOC = "Partition number";
    private static final String LOGGING_LEVEL = "logging.level";
    private static final String LOGGING_LEVEL_DOC = "Logging level for the tool. Valid values: SEVERE, WARNING, "
            + "INFO, CONFIG, FINE, FINER, FINEST, ALL";
    /**
     * Default for tier.config in both subcommands when no config path is given.
     */
    private static final String DEFAULT_KAFKA_PROPS_FILE = "/mnt/config/kafka.properties";
    /**
     * Validate overwrites this file with the restorable SegmentDetail list; restore takes a JSON
     * array of SegmentDetail through files-to-restore.
     */
    private static final String DEFAULT_FILE_TO_RESTORE_JSON = "/tmp/restore.json";

    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    /**
     * Set by getObjectStore when the store is created, then passed to closeBackendInstance at the
     * end of run.
     */
    private static TierObjectStore.Backend backend = null;
    /**
     * These argument fields are filled by loadArgumentsAndSetupLogger; filesToRestore is set only
     * for the restore subcommand.
     */
    private static String objectStoreConfigFile;
    private static String ftps;
    private static String topicName;
    private static Integer partition;
    private static String filesToRestore;

    /**
     * Default object suffixes a segment is expected to have, used only when an entry's metadata
     * carries no segment-and-metadata layout.
     */
    private static final Set<String> REQUIRED_OBJECT_TYPES = new HashSet<>(Arrays.asList(
        ObjectType.SEGMENT.suffix(),
        ObjectType.OFFSET_INDEX.suffix(),
        ObjectType.TIMESTAMP_INDEX.suffix(),
        ObjectType.PRODUCER_STATE.suffix(),
        ObjectType.EPOCH_STATE.suffix()));
    /**
     * Passed to Utils.loadProps so that only these keys, covering the S3, GCS and Azure backends,
     * are kept from the config file.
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
        KafkaConfig.TierS3V2EnabledProp());

    /**
     * Reads the subcommand name stored under the "option" dest by createArgParser; any other value
     * falls through and does nothing. Validate keeps only entries in SEGMENT_UPLOAD_COMPLETE
     * state. Restore loads every entry, so an object id from the restore list can be looked up
     * whatever its state.
     */
    public static void run(Namespace args) throws ArgumentParserException, IOException {
        final String option = args.getString("option");
        switch (option) {
            case VALIDATE:
                loadArgumentsAndSetupLogger(args, option);
                Map<UUID, ObjectMetadata> objectMetadataMap =
                        loadObjectMetadata(new File(ftps), new TopicPartition(topicName,
                                partition), Optional.of(TierObjectMetadata.State.SEGMENT_UPLOAD_COMPLETE));
                getInconsistentSegments(objectStore(objectStoreConfigFile), objectMetadataMap);
                TierObjectStoreFactory.closeBackendInstance(backend);
                break;
            case RESTORE:
                loadArgumentsAndSetupLogger(args, option);
                objectMetadataMap = loadObjectMetadata(new File(ftps),
                        new TopicPartition(topicName, partition), Optional.empty());
                restoreFiles(objectStore(objectStoreConfigFile), objectMetadataMap, filesToRestore);
                TierObjectStoreFactory.closeBackendInstance(backend);
                break;
            default:
                break;
        }
    }

    /**
     * Every value read here except files-to-restore is declared for both subparsers under the same
     * dest, so one method serves both; tier.config and logging.level fall back to their parser
     * defaults.
     */
    private static void loadArgumentsAndSetupLogger(Namespace args, String option) {
        objectStoreConfigFile = args.getString("tier.config").trim();
        ftps = args.getString(ValidateAndRestoreSegments.FTPS).trim();
        topicName = args.getString(ValidateAndRestoreSegments.TOPIC_NAME).trim();
        partition = args.getInt(ValidateAndRestoreSegments.PARTITION);
        final String loggingLevel = args.getString(ValidateAndRestoreSegments.LOGGING_LEVEL);
        // The restore subparser is the only one that declares files-to-restore.
        if (option.equals(ValidateAndRestoreSegments.RESTORE)) {
            filesToRestore = args.getString(ValidateAndRestoreSegments.FILES_TO_RESTORE);
        }
        // Runs after the level is read, so the chosen level applies to every later log line,
        // including the state-file header printout.
        setupLogger(loggingLevel);
    }

    /**
     * For each SegmentDetail in the JSON file, lists that segment's directory with versions and
     * maps each object name to its last live version id. It copies back every requested file that
     * has one. Requested files with no live version are passed over without counting as a failure.
     */
    private static void restoreFiles(final TierObjectStore tierObjectStore,
                                     final Map<UUID, ObjectMetadata> objectMetadataMap,
                                     final String filesToBeRestored) throws IOException {
        try (final JsonReader reader = new JsonReader(new FileReader(filesToBeRestored))) {
            int totalObjectStoreFilesRestored = 0;
            int totalSegmentsRestored = 0;
            int totalSegmentsFailed = 0;
            final Gson gson = new Gson();
            final ValidateFtpsSegmentsResponse.SegmentDetail[] segmentDetails =
                    gson.fromJson(reader, ValidateFtpsSegmentsResponse.SegmentDetail[].class);
            final int totalSegmentsRequested = segmentDetails.length;
            for (final ValidateFtpsSegmentsResponse.SegmentDetail segmentDetail : segmentDetails) {
                final String dir = segmentDetail.getPrefix();
                final UUID objectId = segmentDetail.getObjectId();
                final Map<String, List<VersionInformation>> objectMapWithVersion =
                        tierObjectStore.listObject(getSegmentDirectoryPath(dir), true);
                // The filter drops names whose last live version id is null, so every value in
                // versionMap is non-null; keys come from a map, so Collectors.toMap sees no
                // duplicate keys.
                final Map<String, String> versionMap = objectMapWithVersion.entrySet().stream()
                        .filter(entry -> RestoreUtil.getLastLiveVersionId(entry.getKey(), entry.getValue()) != null)
                        .collect(Collectors.toMap(Map.Entry::getKey,
                                entry -> RestoreUtil.getLastLiveVersionId(entry.getKey(), entry.getValue())));
                boolean allFilesForSegmentRestoredSuccessfully = true;
                // Names are matched exactly against the keys returned by listObject, the same keys
                // validate puts into each SegmentDetail.
                for (final String file : segmentDetail.getFiles()) {
                    if (versionMap.containsKey(file)) {
                        try {
                            // Metadata is looked up by object id in the unfiltered map that run
                            // loaded for restore; the copy uses the version id picked above.
                            tierObjectStore.restoreObjectByCopy(objectMetadataMap.get(objectId), file,
                                    new VersionInformation(versionMap.get(file)));
                            totalObjectStoreFilesRestored++;
                            System.out.println(file + " Restored successfully");
                        } catch (final Exception e) {
                            allFilesForSegmentRestoredSuccessfully = false;
                            LOGGER.info(file + "Failed to restore");
                        }
                        try {
                            // Puts a 100 ms pause after each copy attempt. An interrupt aborts the
                            // whole restore with a RuntimeException instead of being swallowed.
                            Thread.sleep(100L);
                        } catch (InterruptedException e) {
                            throw new RuntimeException("Thread interrupted during sleep. Will exit", e);
                        }
                    }
                }
                // A segment counts as restored unless a copy threw, so a segment whose files had
                // no live version is still counted here.
                if (allFilesForSegmentRestoredSuccessfully) {
                    totalSegmentsRestored++;
                } else {
                    totalSegmentsFailed++;
                }
                // Logs running totals after each segment. For example, if segment A copies 3 files
                // and segment B copies 2 and fails 1, the last line reads "Successfully restored 1
                // segments (5 files) from total 2 ... Segments failed: 1".
                LOGGER.info("Successfully restored " + totalSegmentsRestored + " segments (" + totalObjectStoreFilesRestored + " files) from total " + totalSegmentsRequested + " segments requested. Segments failed: " + totalSegmentsFailed);
            }
        } catch (final FileNotFoundException fnfe) {
            // A missing input file is logged and then rethrown to the caller.
            LOGGER.severe(String.format("File %s does not exist", filesToBeRestored));
            throw fnfe;
        }
    }

    /**
     * For each segment, compares a versioned and an unversioned listing of its directory and sorts
     * absent objects into restorable and unrestorable sets. Any exception for one segment is
     * caught, so the remaining segments are still checked and the failed id is counted as
     * unchecked.
     */
    private static void getInconsistentSegments(final TierObjectStore tierObjectStore,
                                                final Map<UUID, ObjectMetadata> objectMetadataMap) throws IOException {
        LOGGER.info("Total segments found to check: " + objectMetadataMap.size());
        final ValidateFtpsSegmentsResponse response = new ValidateFtpsSegmentsResponse();
        final Set<UUID> uncheckedSegments = new HashSet<>();
        // Map keys are object ids, so each segment is checked once.
        objectMetadataMap.forEach((segmentId, objectMetadata) -> {
            try {
                // The segment fragment location is built with an empty prefix and its file name is
                // cut off to get the directory to list; an absent location makes get() throw, and
                // the catch below handles it.
                final String segmentDirectoryPath = getSegmentDirectoryPath(
                        objectMetadata.toFragmentLocation("", FragmentType.SEGMENT).get().objectPath());
                // Both details share the directory and id; each is added to the response only if
                // it ends up with files.
                final ValidateFtpsSegmentsResponse.SegmentDetail canBeRestored =
                        new ValidateFtpsSegmentsResponse.SegmentDetail(segmentDirectoryPath, segmentId);
                final ValidateFtpsSegmentsResponse.SegmentDetail cannotBeRestored =
                        new ValidateFtpsSegmentsResponse.SegmentDetail(segmentDirectoryPath, segmentId);
                // Get list of objects with version
                final Map<String, List<VersionInformation>> objectMapWithVersion =
                        tierObjectStore.listObject(segmentDirectoryPath, true);
                LOGGER.fine("objectMapWithVersion:\n" + RestoreUtil.versionListMapToString(objectMapWithVersion));
                // Get list of object without version
                final Map<String, List<VersionInformation>> objectMapWithoutVersion =
                        tierObjectStore.listObject(segmentDirectoryPath, false);
                LOGGER.fine("objectMapWithoutVersion:\n" + objectMapWithoutVersion.toString());

                // Get list of suffixes for required files from object metadata state if present else use defaults
                final Set<String> requiredObjects =
                        objectMetadata.segmentAndMetadataLayout().isPresent()
                                ? objectMetadata.segmentAndMetadataLayout().get().fragmentDescriptionsList().stream()
                                        .map(FragmentDescriptionWrapper::objectType)
                                        .map(ObjectType::suffix)
                                        .collect(Collectors.toSet())
                                        : REQUIRED_OBJECT_TYPES;
                // requiredObjects uses the suffixes of the fragment types in the entry's layout
                // when present, else REQUIRED_OBJECT_TYPES. Files that getMissingFiles reports
                // from the versioned listing have no version to copy back, so they are marked
                // unrestorable.
                final List<String> missingFiles = RestoreUtil.getMissingFiles(objectMapWithVersion, requiredObjects);
                if (!missingFiles.isEmpty()) {
                    LOGGER.fine("Found missing files: " + missingFiles);
                    cannotBeRestored.getFiles().addAll(missingFiles);
                }
                // An object found among versions but absent from the unversioned listing has no
                // current copy. For example, a segment file listed with versions v1 and v2 but
                // missing without versions is restorable if getLastLiveVersionId finds a live one,
                // and unrestorable otherwise.
                objectMapWithVersion.forEach((filePath, versionInfo) -> {
                    LOGGER.fine("filePath: " + filePath);
                    if (!objectMapWithoutVersion.containsKey(filePath)) {
                        if (RestoreUtil.getLastLiveVersionId(filePath, versionInfo) != null) {
                            LOGGER.fine("filePath: " + filePath + " can be restored");
                            canBeRestored.getFiles().add(filePath);
                        } else {
                            LOGGER.fine("filePath: " + filePath + " cannot be restored");
                            cannotBeRestored.getFiles().add(filePath);
                        }
                    }
                });
                if (!canBeRestored.getFiles().isEmpty()) {
                    response.getCanBeRestored().add(canBeRestored);
                }
                if (!cannotBeRestored.getFiles().isEmpty()) {
                    response.getCannotBeRestored().add(cannotBeRestored);
                }
            } catch (final Exception ex) {
                // Prints the stack trace and records the id, so the summary below can report how
                // many segments went unchecked.
                ex.printStackTrace();
                System.out.printf("Unable to get inconsistent files for segment: %s", segmentId);
                uncheckedSegments.add(segmentId);
            }
        });
        // Three outcomes: nothing missing and all segments checked, nothing missing but some
        // unchecked, or something missing, which takes the last branch whatever the unchecked
        // count.
        final boolean noneMissing = response.getCannotBeRestored().isEmpty() && response.getCanBeRestored().isEmpty();
        if (noneMissing && uncheckedSegments.isEmpty()) {
            LOGGER.info("No inconsistent segments found.");
        } else if (noneMissing) {
            LOGGER.severe("Unable to check " + uncheckedSegments.size() + " of " + objectMetadataMap.size() + " segments");
        } else {
            // Unrestorable segments are only logged as pretty-printed JSON, never written to a
            // file.
            if (!response.getCannotBeRestored().isEmpty()) {
                LOGGER.info("Files missing from object store and cannot be restored\n");
                LOGGER.info(OBJECT_MAPPER.writerWithDefaultPrettyPrinter()
                        .writeValueAsString(response.getCannotBeRestored()));
            }
            if (!response.getCanBeRestored().isEmpty()) {
                LOGGER.info("Files missing from object store and can be restored\n");
                try {
                    // Writes the restorable list as a JSON array of SegmentDetail, overwriting any
                    // earlier run's file. If writing fails, the same JSON is logged so the list is
                    // still shown.
                    final FileWriter writer = new FileWriter(DEFAULT_FILE_TO_RESTORE_JSON);
                    writer.write(OBJECT_MAPPER.writerWithDefaultPrettyPrinter()
                            .writeValueAsString(response.getCanBeRestored()));
                    writer.close();
                    LOGGER.info("Files missing and can be restored can be found in " + DEFAULT_FILE_TO_RESTORE_JSON);
                } catch (final IOException ioException) {
                    LOGGER.severe("Error writing to " + DEFAULT_FILE_TO_RESTORE_JSON);
                    LOGGER.info(OBJECT_MAPPER.writerWithDefaultPrettyPrinter()
                            .writeValueAsString(response.getCanBeRestored()));
                }
            }
        }
    }

    /**
     * Returns the text before the last '/', e.g. "a/b/c.segment" gives "a/b". A path with no '/'
     * makes lastIndexOf return -1, and substring then throws StringIndexOutOfBoundsException.
     */
    private static String getSegmentDirectoryPath(final String segmentPath) {
        return segmentPath.substring(0, segmentPath.lastIndexOf('/'));
    }

    /**
     * Load {@link ObjectMetadata}s from the given tier partition state file. If a state filter is given, only the
     * ones with that state will be loaded.
     *
     * @param stateFile the tier state file
     * @param topicPartition the topic partition to load
     * @param stateFilter the state filter for metadata in ftps file
     * @return the metadata in topic partition state
     */
    private static Map<UUID, ObjectMetadata> loadObjectMetadata(final File stateFile,
                                                                final TopicPartition topicPartition,
                                                                final Optional<TierObjectMetadata.State> stateFilter) throws IOException {
        // Opens the file read-only through CheckedFileIO, which try-with-resources closes on every
        // return. The header must be read first, and the iterator is then taken from the same
        // channel.
        LOGGER.info("Reading ftps file: " + stateFile.getAbsolutePath());
        final Map<UUID, ObjectMetadata> objectMetadataMap = new HashMap<>();
        try (final CheckedFileIO stateFileChannel = CheckedFileIO.open(stateFile.toPath(), StandardOpenOption.READ)) {
            final Optional<Header> headerOpt = FileTierPartitionState.readHeader(stateFileChannel);
            // A missing header or missing iterator returns an empty map, so validate logs zero
            // segments to check and restore finds no metadata for any id.
            if (!headerOpt.isPresent()) {
                LOGGER.severe("Empty header at the tier state file");
                return objectMetadataMap;
            }
            // Print header from file tier partition state
            LOGGER.info("====== Printing header ======\n" + headerOpt.get());
            final Optional<FileTierPartitionIterator> iteratorOpt =
                    FileTierPartitionState.iterator(topicPartition, stateFileChannel);
            if (!iteratorOpt.isPresent()) {
                LOGGER.warning("Empty tier state file");
                return objectMetadataMap;
            }
            // If two entries share an object id, the later entry replaces the earlier one in the
            // map.
            while (iteratorOpt.get().hasNext()) {
                final TierObjectMetadata metadata = iteratorOpt.get().next();
                // With an empty filter, every entry is kept.
                if (stateFilter.isPresent() && !metadata.state().equals(stateFilter.get())) {
                    continue;
                }
                objectMetadataMap.put(metadata.objectId(), new ObjectMetadata(metadata));
            }
        } catch (final IOException e) {
            LOGGER.severe("IO Exception while reading tier state file");
            throw e;
        }
        return objectMetadataMap;
    }

    /**
     * Creates object store instance
     *
     * @param objectStoreConfigFile file that contains the object store configuration
     * @return the object store instance
     * @throws IOException if the object store properties can't be loaded from the file
     */
    private static TierObjectStore objectStore(final String objectStoreConfigFile) throws IOException {
        // Loads the filtered properties, forces the GCS prefix, logs all loaded properties and
        // then builds the store; a load failure is logged and rethrown, so run stops before any
        // store is created.
        final Time time = Time.SYSTEM;
        Properties props;
        try {
            List<String> allProps = new ArrayList<>(OBJECT_STORE_REQUIRED_PROPERTIES);
            props = Utils.loadProps(objectStoreConfigFile, allProps);
        } catch (final IOException e) {
            LOGGER.severe("Can not load object store properties from file: " + objectStoreConfigFile);
            throw e;
        }
        // Override the GCS prefix with an empty value
        props.put(KafkaConfig.TierGcsPrefixProp(), "");
        // Print properties loaded from file
        LOGGER.info("====== Loaded the following properties to access object store ======");
        props.forEach((k, v) -> LOGGER.info(k + " -> " + v));
        final TierObjectStore objectStore = getObjectStore(time, props);
        LOGGER.info("Successfully created an instance to object store. Backend: " + objectStore.getBackend().getName());
        return objectStore;
    }

    /**
     * Get a new object store instance.
     * @param time time
     * @param props the properties for the configuration of the object store
     * @return a new object store instance
     */
    private static TierObjectStore getObjectStore(Time time, Properties props) {
        // Enum.valueOf requires the backend property to match a constant name exactly. A missing
        // property gives null, which makes valueOf throw NullPointerException; an unknown name
        // throws IllegalArgumentException. The static field is set before the config is built, so
        // run can close this backend later.
        backend = TierObjectStore.Backend.valueOf(props.getProperty(KafkaConfig.TierBackendProp()));
        final TierObjectStoreConfig config = TierObjectStoreUtils.generateBackendConfig(backend, props);
        return TierObjectStoreFactory.getObjectStoreInstance(time, backend, config);
    }

    /**
     * Builds two subparsers that declare the same dests, except that files-to-restore belongs to
     * restore only. The subcommand name goes under the "option" dest that run switches on, and
     * defaultHelp shows the defaults for tier.config and logging.level in help output.
     */
    private static ArgumentParser createArgParser() {
        ArgumentParser parser = ArgumentParsers.newArgumentParser(ValidateAndRestoreSegments.class.getName())
                .defaultHelp(true)
                .description(DESCRIPTION);

        // The "option" dest must match the key read by run.
        Subparsers subParsers = parser.addSubparsers().dest("option").help("valid options: validate, restore");

        Subparser validateParser = subParsers.addParser(VALIDATE)
                .help(VALIDATE_DOC);
        validateParser.addArgument(RecoveryUtils.makeArgument(FTPS))
                .dest(FTPS)
                .type(String.class)
                .required(true)
                .help(FTPS_DOC);
        validateParser.addArgument(RecoveryUtils.makeArgument(TOPIC_NAME))
                .dest(TOPIC_NAME)
                .type(String.class)
                .required(true)
                .help(TOPIC_NAME_DOC);
        validateParser.addArgument(RecoveryUtils.makeArgument(PARTITION))
                .dest(PARTITION)
                .type(Integer.class)
                .required(true)
                .help(PARTITION_DOC);
        // Optional, with DEFAULT_KAFKA_PROPS_FILE as its default; loadArgumentsAndSetupLogger
        // trims the value it gets.
        validateParser.addArgument(RecoveryUtils.makeArgument("tier.config"))
                .dest("tier.config")
                .type(String.class)
                .required(false)
                .setDefault(DEFAULT_KAFKA_PROPS_FILE)
                .help("The path to a configuration file containing the required properties");
        // Kept as a string and parsed later by Level.parse in setupLogger.
        validateParser.addArgument(RecoveryUtils.makeArgument(LOGGING_LEVEL))
                .dest(LOGGING_LEVEL)
                .type(String.class)
                .required(false)
                .setDefault("INFO")
                .help(LOGGING_LEVEL_DOC);

        Subparser restoreParser = subParsers.addParser(RESTORE)
                .help(RESTORE_DOC);
        restoreParser.addArgument(RecoveryUtils.makeArgument(FTPS))
                .dest(FTPS)
                .type(String.class)
                .required(true)
                .help(FTPS_DOC);
        restoreParser.addArgument(RecoveryUtils.makeArgument(TOPIC_NAME))
                .dest(TOPIC_NAME)
                .type(String.class)
                .required(true)
                .help(TOPIC_NAME_DOC);
        restoreParser.addArgument(RecoveryUtils.makeArgument(PARTITION))
                .dest(PARTITION)
                .type(Integer.class)
                .required(true)
                .help(PARTITION_DOC);
        restoreParser.addArgument(RecoveryUtils.makeArgument("tier.config"))
                .dest("tier.config")
                .type(String.class)
                .required(false)
                .setDefault(DEFAULT_KAFKA_PROPS_FILE)
                .help("The path to a configuration file containing the required properties");
        // Required for restore because restoreFiles reads this JSON file before touching the
        // store.
        restoreParser.addArgument(RecoveryUtils.makeArgument(FILES_TO_RESTORE))
                .dest(FILES_TO_RESTORE)
                .type(String.class)
                .required(true)
                .help(FILES_TO_RESTORE_DOC);
        restoreParser.addArgument(RecoveryUtils.makeArgument(LOGGING_LEVEL))
                .dest(LOGGING_LEVEL)
                .type(String.class)
                .required(false)
                .setDefault("INFO")
                .help(LOGGING_LEVEL_DOC);
        return parser;
    }

    /**
     * Installs one console handler whose formatter prints only the level, left-aligned in seven
     * characters, and the message, e.g. "[INFO   ] Reading ftps file: ...". Level.parse accepts a
     * level name or integer and throws IllegalArgumentException for anything else.
     */
    private static void setupLogger(String level) {
        final ConsoleHandler handler = new ConsoleHandler();
        handler.setFormatter(new SimpleFormatter() {
            private static final String format = "[%1$-7s] %2$s %n";

            @Override
            public synchronized String format(LogRecord lr) {
                return String.format(format, lr.getLevel().getLocalizedName(), lr.getMessage());
            }
        });
        // Handler and logger both get the level, because a record must pass both to be printed.
        handler.setLevel(Level.parse(level));
        LOGGER.addHandler(handler);
        // Turning off parent handlers stops records from also reaching the root logger's default
        // console handler, which would print each line twice in another format.
        LOGGER.setUseParentHandlers(false);
        LOGGER.setLevel(Level.parse(level));
    }

    public static void main(String[] args) throws Exception {
        ArgumentParser parser = createArgParser();
        try {
            // Parsing finishes before run, so a missing required argument stops the tool before
            // any file or store is touched.
            run(parser.parseArgs(args));
        } catch (ArgumentParserException e) {
            // handleError prints the parser's message. A help request ends quietly, while any
            // other parse error is rethrown so main exits with that exception.
            parser.handleError(e);
            if (!(e instanceof HelpScreenException))
                throw e;
        }
    }

}
