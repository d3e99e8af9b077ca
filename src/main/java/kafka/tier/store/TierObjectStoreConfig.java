package kafka.tier.store;

import java.util.Map;

/** A backend's own settings: the key prefix of its objects and its properties by name. */
public record TierObjectStoreConfig(String keyPrefix, Map<String, String> settings) {
}
