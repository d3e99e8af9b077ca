/*
 * Checks how ConfluentGroupCoordinatorConfig.fromProps turns a property map into typed settings.
 * With an empty map every getter reports its default. A placement JSON and a message-size limit
 * are parsed into a TopicPlacement and an OptionalInt. Placement strings that are cut short, are
 * not an object, or hold only a version are refused with ConfigException. Each test builds its own
 * config, so the tests share no state.
 */
package org.apache.kafka.coordinator.group;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;

import org.apache.kafka.common.config.ConfigException;
import org.apache.kafka.metadata.TopicPlacement;
import org.apache.kafka.metadata.TopicPlacement.ConstraintCount;
import org.junit.jupiter.api.Test;

import static org.apache.kafka.coordinator.group.ConfluentGroupCoordinatorConfig.OFFSETS_TOPIC_MAX_MESSAGE_BYTES_CONFIG;
import static org.apache.kafka.coordinator.group.ConfluentGroupCoordinatorConfig.OFFSET_TOPIC_PLACEMENT_CONSTRAINTS_CONFIG;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

class ConfluentGroupCoordinatorConfigTest {
    @Test
    void defaultsApply() {
        ConfluentGroupCoordinatorConfig config = ConfluentGroupCoordinatorConfig.fromProps(Map.of());
        // Both optional settings read as empty when they are unset, rather than taking a numeric
        // or placement default.
        assertEquals(Optional.empty(), config.offsetsTopicPlacementConstraints());
        assertEquals(OptionalInt.empty(), config.offsetsTopicMaxMessageBytes());
        assertEquals(32, config.groupMetadataLoadThreads());
        assertFalse(config.groupCoordinatorOffsetsBatchingEnable());
        assertFalse(config.groupCoordinatorSlowEventLogEnable());
        assertEquals(-1L, config.groupCoordinatorOffsetsRefreshIntervalMs());
        assertEquals(1.0, config.consumerGroupAssignorCpuLimit());
    }

    @Test
    void placementAndSentinelValuesAreParsed() {
        ConfluentGroupCoordinatorConfig config = ConfluentGroupCoordinatorConfig.fromProps(Map.of(
            OFFSET_TOPIC_PLACEMENT_CONSTRAINTS_CONFIG,
            "{\"version\":1,\"replicas\":[{\"count\":2,\"constraints\":{\"rack\":\"east\"}}],"
                + "\"observers\":[{\"count\":1,\"constraints\":{\"rack\":\"west\"}}]}",
            OFFSETS_TOPIC_MAX_MESSAGE_BYTES_CONFIG, "1048576"));
        // The expected value mirrors the JSON field by field: version 1, one replica rule of count
        // 2 on rack east, and one observer rule of count 1 on rack west.
        assertEquals(Optional.of(new TopicPlacement(1,
                List.of(new ConstraintCount(2, Map.of("rack", "east"))),
                List.of(new ConstraintCount(1, Map.of("rack", "west"))))),
            config.offsetsTopicPlacementConstraints());
        // The byte limit is given as a string property and comes back as the same number wrapped
        // in an OptionalInt.
        assertEquals(OptionalInt.of(1048576), config.offsetsTopicMaxMessageBytes());
    }

    @Test
    void malformedPlacementIsRefused() {
        // These are three malformed shapes: JSON cut off mid-object, an array instead of an
        // object, and an object with a version but no replicas.
        for (String placement : List.of("{\"version\":1,\"replicas\":", "[1,2]", "{\"version\":1}")) {
            // The placement string is passed as the assertion message, so a failure names the
            // input that was wrongly accepted.
            assertThrows(ConfigException.class, () -> ConfluentGroupCoordinatorConfig.fromProps(
                Map.of(OFFSET_TOPIC_PLACEMENT_CONSTRAINTS_CONFIG, placement)), placement);
        }
    }
}
