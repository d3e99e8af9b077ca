package io.confluent.kafka.storage.tier.state;

import java.util.UUID;

/**
 * The header of a tier state file: its format version and the topic's id. size is the header
 * frame's length in bytes, the position where the entries begin.
 */
public record Header(short version, UUID topicId, int size) {
}
