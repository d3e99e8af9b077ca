/*
 * Holds the broker property names as static methods. TierObjectStoreUtils takes everything up to
 * the last "." of a backend's prefix name as that backend's namespace and copies every property
 * under it.
 */
package kafka.server;

/**
 * The broker's tier storage property names that the tier tools read from a properties file.
 */
public final class KafkaConfig {
    private KafkaConfig() {
    }

    /**
     * Under no backend namespace, so it is never copied into a backend's settings.
     */
    public static String TierMetadataNamespaceProp() {
        return "confluent.tier.metadata.namespace";
    }

    public static String TierBackendProp() {
        return "confluent.tier.backend";
    }

    public static String TierS3RegionProp() {
        return "confluent.tier.s3.region";
    }

    public static String TierS3BucketProp() {
        return "confluent.tier.s3.bucket";
    }

    /**
     * Cutting after the last "." gives "confluent.tier.s3.", the namespace of all S3 settings.
     */
    public static String TierS3PrefixProp() {
        return "confluent.tier.s3.prefix";
    }

    public static String TierS3AssumeRoleArnProp() {
        return "confluent.tier.s3.assume.role.arn";
    }

    public static String TierS3CredFilePathProp() {
        return "confluent.tier.s3.cred.file.path";
    }

    public static String TierGcsRegionProp() {
        return "confluent.tier.gcs.region";
    }

    public static String TierGcsBucketProp() {
        return "confluent.tier.gcs.bucket";
    }

    /**
     * Gives the namespace "confluent.tier.gcs.".
     */
    public static String TierGcsPrefixProp() {
        return "confluent.tier.gcs.prefix";
    }

    public static String TierGcsCredFilePathProp() {
        return "confluent.tier.gcs.cred.file.path";
    }

    public static String TierGcsWriteChunkSizeProp() {
        return "confluent.tier.gcs.write.chunk.size";
    }

    public static String TierAzureBlockBlobContainerProp() {
        return "confluent.tier.azure.block.blob.container";
    }

    public static String TierAzureBlockBlobCredFilePathProp() {
        return "confluent.tier.azure.block.blob.cred.file.path";
    }

    public static String TierAzureBlockBlobEndpointProp() {
        return "confluent.tier.azure.block.blob.endpoint";
    }

    /**
     * Gives the namespace "confluent.tier.azure.block.blob.", which holds the container, endpoint
     * and threshold names.
     */
    public static String TierAzureBlockBlobPrefixProp() {
        return "confluent.tier.azure.block.blob.prefix";
    }

    public static String TierAzureBlockBlobAutoAbortThresholdBytesProp() {
        return "confluent.tier.azure.block.blob.auto.abort.threshold.bytes";
    }

    /**
     * Starts with "confluent.tier.s3.", so it is copied into the S3 backend's settings.
     */
    public static String TierS3V2EnabledProp() {
        return "confluent.tier.s3.v2.enabled";
    }
}
