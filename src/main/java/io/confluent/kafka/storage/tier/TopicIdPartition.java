package io.confluent.kafka.storage.tier;

import java.util.UUID;

/** A partition of a topic, named by the topic's name and its id. */
public record TopicIdPartition(String topic, UUID topicId, int partition) {
}
