/*
 * Holds the shared placement doc, whose format TopicPlacement parses and whose empty value means
 * no constraints.
 */
package org.apache.kafka.common.config;

/**
 * Topic-level settings that the group coordinator's config shares its documentation with.
 */
public class ConfluentTopicConfig {
    public static final String TOPIC_PLACEMENT_CONSTRAINTS_DOC = "This configuration is a JSON object that controls the set of "
        + "brokers (replicas) which will always be allowed to join the ISR, and the set of brokers (observers) which are not "
        + "allowed to join the ISR. The format is {\"version\":1,\"replicas\":[{\"count\":2,\"constraints\":{\"rack\":\"east\"}}],"
        + "\"observers\":[{\"count\":1,\"constraints\":{\"rack\":\"west\"}}]}, where \"observers\" may be left out. "
        + "An empty value means no placement constraints.";
}
