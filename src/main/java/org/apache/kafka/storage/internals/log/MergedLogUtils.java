/*
 * Maps a partition log directory's name to its TopicPartition and recognizes tier state files by
 * their suffix; both methods are static and share no state.
 */
package org.apache.kafka.storage.internals.log;

import java.io.File;

import org.apache.kafka.common.KafkaException;
import org.apache.kafka.common.TopicPartition;

/** Names of a partition's log directory and of the files in it. */
public final class MergedLogUtils {
    public static final String TIER_STATE_FILE_SUFFIX = ".tierstate";

    private MergedLogUtils() {
    }

    /** The partition of a log directory named "&lt;topic&gt;-&lt;partition&gt;". */
    public static TopicPartition parseTopicPartitionName(File dir) {
        String name = dir.getName();
        // Splitting at the last dash keeps dashes inside the topic, so "my-topic-7" gives topic
        // "my-topic" and partition 7.
        int dash = name.lastIndexOf('-');
        try {
            // A name with no dash (-1) or only a leading dash (0) falls through to the exception,
            // as does a tail that is empty or not a number.
            if (dash > 0) {
                return new TopicPartition(name.substring(0, dash), Integer.parseInt(name.substring(dash + 1)));
            }
        } catch (NumberFormatException e) {
            // refused below
        }
        throw new KafkaException("Found directory " + dir.getAbsolutePath() + ", '" + name
            + "' is not in the form of topic-partition");
    }

    public static boolean isTierStateFile(File file) {
        return file.getName().endsWith(TIER_STATE_FILE_SUFFIX);
    }
}
