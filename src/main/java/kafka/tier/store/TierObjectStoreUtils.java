/*
 * Builds a backend's TierObjectStoreConfig from a properties file by copying every property under
 * the backend's namespace and reading its key prefix.
 */
package kafka.tier.store;

import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import kafka.server.KafkaConfig;

public final class TierObjectStoreUtils {
    private TierObjectStoreUtils() {
    }

    /**
     * The loaded properties that belong to the backend (those under its own "confluent.tier.NAME."
     * prefix) and its key prefix; Mock has no properties of its own and no key prefix.
     */
    public static TierObjectStoreConfig generateBackendConfig(TierObjectStore.Backend backend, Properties props) {
        final String prefixProp;
        switch (backend) {
            case S3:
                prefixProp = KafkaConfig.TierS3PrefixProp();
                break;
            case GCS:
                prefixProp = KafkaConfig.TierGcsPrefixProp();
                break;
            case AzureBlockBlob:
                prefixProp = KafkaConfig.TierAzureBlockBlobPrefixProp();
                break;
            default:
                // Mock and any backend without a prefix property end here.
                return new TierObjectStoreConfig("", Map.of());
        }
        // "confluent.tier.s3.prefix" gives "confluent.tier.s3.", so the prefix itself and
        // "confluent.tier.s3.v2.enabled" are copied too.
        String namespace = prefixProp.substring(0, prefixProp.lastIndexOf('.') + 1);
        Map<String, String> settings = props.stringPropertyNames().stream()
            .filter(name -> name.startsWith(namespace))
            .collect(Collectors.toMap(name -> name, props::getProperty));
        // A missing prefix property means "", so keys start directly with the topic id.
        return new TierObjectStoreConfig(props.getProperty(prefixProp, ""), settings);
    }
}
