/*
 * Parses and validates a topic placement. VALIDATOR runs parse and turns its
 * IllegalArgumentException into a ConfigException naming the setting. parse maps empty or null to
 * no placement. Otherwise Jackson binds the JSON to the record through its canonical constructor,
 * and the compact constructor defaults a missing observers list to empty. Replicas has no default,
 * so parse refuses a placement without it.
 */
package org.apache.kafka.metadata;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.config.ConfigException;

/**
 * Where a topic's replicas and observers are placed, given as JSON:
 * {"version":1,"replicas":[{"count":2,"constraints":{"rack":"east"}}],"observers":[{"count":1,"constraints":{"rack":"west"}}]}.
 * "observers" may be left out; the empty string means no placement.
 */
public record TopicPlacement(int version, List<ConstraintCount> replicas, List<ConstraintCount> observers) {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /** Refuses a value that is neither empty nor such a JSON object. */
    public static final ConfigDef.Validator VALIDATOR = (name, value) -> {
        try {
            // The result is discarded; only whether parse throws matters.
            parse((String) value);
        } catch (IllegalArgumentException e) {
            throw new ConfigException(name, value, e.getMessage());
        }
    };

    /** A number of brokers and the broker properties each of them must have. */
    public record ConstraintCount(int count, Map<String, String> constraints) {
    }

    public TopicPlacement {
        // Jackson passes null for an absent "observers", so it becomes an empty list and callers
        // never see null.
        observers = observers == null ? List.of() : observers;
    }

    public static Optional<TopicPlacement> parse(String value) {
        if (value == null || value.isEmpty()) {
            return Optional.empty();
        }
        TopicPlacement placement;
        try {
            placement = MAPPER.readValue(value, TopicPlacement.class);
        } catch (JsonProcessingException e) {
            // getOriginalMessage keeps Jackson's reason without its location suffix.
            throw new IllegalArgumentException("Not a topic placement: " + e.getOriginalMessage(), e);
        }
        // The JSON text "null" binds to null, and a missing "replicas" stays null; both are
        // refused here.
        if (placement == null || placement.replicas() == null) {
            throw new IllegalArgumentException("A topic placement needs a \"replicas\" list");
        }
        return Optional.of(placement);
    }
}
