/*
 * Checks that MergedLogUtils.parseTopicPartitionName reads a topic and a partition from a log
 * directory's last path element. The partition number follows the last hyphen, so hyphens inside
 * the topic name survive, as in tier-soak_topic-12.
 */
package org.apache.kafka.storage.internals.log;

import java.io.File;

import org.apache.kafka.common.KafkaException;
import org.apache.kafka.common.TopicPartition;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class MergedLogUtilsTest {
    @Test
    void topicPartitionIsParsedFromTheDirectoryName() {
        assertEquals(new TopicPartition("tier-soak_topic", 12),
            MergedLogUtils.parseTopicPartitionName(new File("/mnt/logs/tier-soak_topic-12")));
        // A name with no hyphen, with a non-numeric partition, or with an empty topic must throw,
        // and the message must quote the bad name in single quotes.
        for (String bad : new String[] {"orders", "orders-x", "-3"}) {
            KafkaException e = assertThrows(KafkaException.class,
                () -> MergedLogUtils.parseTopicPartitionName(new File("/mnt/logs/" + bad)));
            assertEquals(true, e.getMessage().contains("'" + bad + "'"), e.getMessage());
        }
    }
}
