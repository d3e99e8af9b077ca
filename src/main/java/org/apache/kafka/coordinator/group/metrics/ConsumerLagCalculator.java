/*
 * Computes per-partition consumer lag for the groups this coordinator reports, once per call to
 * emitConsumerLag, and pushes the results into ConsumerLagMetrics. A pass lists classic, consumer
 * and streams groups in the allowed states, describes them, and converts each into a
 * DescribedGroup whose members carry flat topic-partition assignments. Stable groups contribute
 * the committed offsets of partitions assigned to members, empty groups within retention
 * contribute every stored committed offset, and rebalancing groups contribute only their pending
 * rebalance time. Latest offsets for all gathered partitions are then fetched in one call. Lag is
 * merged into the consumerLags map, which outlives the pass, and entries for members, partitions
 * and groups not reported again are expired.
 */
package org.apache.kafka.coordinator.group.metrics;

import io.confluent.kafka.common.utils.Interner;
import io.confluent.kafka.multitenant.TenantUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Function;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.AdminClientConfig;
import org.apache.kafka.clients.consumer.ConsumerPartitionAssignor;
import org.apache.kafka.clients.consumer.internals.ConsumerProtocol;
import org.apache.kafka.common.GroupState;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.errors.NotCoordinatorException;
import org.apache.kafka.common.message.ConsumerGroupDescribeResponseData;
import org.apache.kafka.common.message.DescribeGroupsResponseData;
import org.apache.kafka.common.message.ListGroupsRequestData;
import org.apache.kafka.common.message.ListGroupsResponseData;
import org.apache.kafka.common.message.OffsetFetchResponseData;
import org.apache.kafka.common.message.StreamsGroupDescribeResponseData;
import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.common.utils.Time;
import org.apache.kafka.common.utils.Utils;
import org.apache.kafka.coordinator.group.Group.GroupType;
import org.apache.kafka.coordinator.group.PartitionMetadataClient;
import org.apache.kafka.coordinator.group.metrics.ConsumerLagStore.GroupProtocolIdentifier;
import org.apache.kafka.coordinator.group.metrics.ConsumerLagStore.MemberTopicPartition;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The consumer lag calculator calculates lag only based on consumer group information.
 * It does not instantiate any KafkaConsumer instance for the lag calculation.
 * The lag for a partition is calculated as the difference between
 *    the partition latest offset and the end committed offset.
 * End committed offset is extracted as following:
 *   1. For STABLE consumer group - it is the committed offset of each partition assigned to a member.
 *   2. For EMPTY consumer group - it is the list of offsets as stored in the group coordinator.
 */
public class ConsumerLagCalculator {
  /**
   * Source of group listings, group descriptions and committed offsets; close() closes it.
   */
  private final GroupMetadataClient groupMetadataClient;
  /**
   * Fetches latest offsets for a set of partitions in one call; close() closes it whether it was
   * built here or passed in.
   */
  private final PartitionMetadataClient<Long> partitionMetadataClient;
  private final ConsumerLagMetrics consumerLagMetrics;
  /**
   * Group id to lag per member and partition. Entries outlive a pass and stay until expireGroups
   * removes them, and the whole map is handed to the metrics on every emit.
   */
  private final Map<String, Map<MemberTopicPartition, Long>> consumerLags;
  /**
   * Keyed by group id and type. Set for rebalancing and stable groups, removed when a group is
   * processed as empty or is no longer described.
   */
  private final Map<GroupProtocolIdentifier, Long> maxPendingRebalanceTime = new HashMap<>();
  /**
   * Filled only when statusEnabled. Entries for groups no longer described are dropped by
   * expireGroupsFromMaps.
   */
  private final Map<GroupProtocolIdentifier, ConsumerGroupStatus> groupStatuses = new HashMap<>();
  // negative means retain forever; 0 means no retention; positive means retention period
  private final long emptyGroupRetentionMs;
  private final Time time;
  private final boolean statusEnabled;
  private static final Logger LOG = LoggerFactory.getLogger(ConsumerLagCalculator.class);
  /**
   * Cleared and refilled with every described group's member count on each pass, then logged.
   */
  private final LargestGroupsLogger largestGroupsLogger = new LargestGroupsLogger();
  /**
   * Static, so both interners are shared by every calculator instance in the process.
   */
  private static final Interner<String> STRING_INTERNER = new Interner<>();
  private static final Interner<TopicPartition> TOPIC_PARTITION_INTERNER = new Interner<>();

  /**
   * Builds its own admin client from adminProps and changes the caller's map in place: the client
   * id is overwritten, metric reporter classes are removed and metrics push is disabled. The map
   * must therefore be mutable. The admin client is wrapped in the partition metadata client that
   * close() shuts down.
   */
  public ConsumerLagCalculator(
      final GroupMetadataClient groupMetadataClient,
      final ConsumerLagMetrics consumerLagMetrics,
      final Time time,
      final long emptyGroupRetentionMs,
      final Map<String, Object> adminProps
  ) {
    this.consumerLags = new HashMap<>();

    // create dedicated client for fetching the latest partition offsets
    adminProps.put("client.id", "consumer-lag-calculator");
    adminProps.remove(AdminClientConfig.METRIC_REPORTER_CLASSES_CONFIG);
    adminProps.put(AdminClientConfig.ENABLE_METRICS_PUSH_CONFIG, "false");

    this.partitionMetadataClient =
        new PartitionMetadataClientService(Admin.create(adminProps));

    this.groupMetadataClient = groupMetadataClient;
    this.consumerLagMetrics = consumerLagMetrics;
    this.emptyGroupRetentionMs = emptyGroupRetentionMs;
    this.time = time;
    // Read once here, so later changes on the metrics object do not change which status work a
    // pass does.
    this.statusEnabled = consumerLagMetrics.isStatusEnabled();
  }

  /**
   * Variant that takes a ready partition metadata client instead of building an admin client;
   * close() still closes the client passed in.
   */
  public ConsumerLagCalculator(
      final GroupMetadataClient groupMetadataClient,
      final ConsumerLagMetrics consumerLagMetrics,
      final Time time,
      final long emptyGroupRetentionMs,
      final PartitionMetadataClient<Long> partitionMetadataClient
  ) {
    this.consumerLags = new HashMap<>();
    this.consumerLagMetrics = consumerLagMetrics;
    this.groupMetadataClient = groupMetadataClient;
    this.partitionMetadataClient = partitionMetadataClient;
    this.emptyGroupRetentionMs = emptyGroupRetentionMs;
    this.time = time;
    this.statusEnabled = consumerLagMetrics.isStatusEnabled();
  }

  /**
   * Routes non-null strings through the shared interner; null is returned as is.
   */
  private static String internString(String str) {
    return str == null ? null : STRING_INTERNER.intern(str);
  }

  private static TopicPartition internTopicPartition(TopicPartition tp) {
    return tp == null ? null : TOPIC_PARTITION_INTERNER.intern(tp);
  }

  /**
   * Closes the metrics, then the partition client, then the group client. closeQuietly logs a
   * failure instead of throwing, so one failing close does not stop the later ones.
   */
  public void close() {
    LOG.info("Consumer lag calculator shutting down.");
    Utils.closeQuietly(consumerLagMetrics, "consumer lag metrics", LOG);
    Utils.closeQuietly(partitionMetadataClient, "partition metadata client", LOG);
    Utils.closeQuietly(groupMetadataClient, "group metadata client", LOG);
    LOG.info("Consumer lag calculator shutdown complete.");
  }

  /**
   * Runs one full lag pass and publishes it. Any Throwable is logged and swallowed, so a failing
   * pass leaves the caller unaffected and skips the three metrics updates for that pass.
   */
  public void emitConsumerLag() {
    try {
      final ConsumerLagCalculatorSummary result;
      // With zero retention, shouldProcessEmptyGroup would reject every empty group anyway, so
      // such groups are filtered out at listing time instead.
      if (emptyGroupRetentionMs == 0L) {
        // do not track empty or dead groups
        result = fetchOffsetsAndRecordLag(LagCalculatorConstants.VALID_NONEMPTY_GROUP_STATES);
      } else {
        // find all groups
        result = fetchOffsetsAndRecordLag(LagCalculatorConstants.VALID_GROUP_STATES);
      }

      // These updates run only after the whole pass has finished, so the metrics see the maps
      // after expiry.
      consumerLagMetrics.update(result, consumerLags);
      consumerLagMetrics.updateMaxPendingRebalanceTime(maxPendingRebalanceTime);
      consumerLagMetrics.updateGroupStatuses(groupStatuses);

      // isNoOp ignores metrics size and execution time, so a pass in which all five counts are
      // zero is not logged.
      if (!result.isNoOp()) {
        LOG.info(
          "Updated lag of {} groups, ignored {} rebalancing groups, "
            + "failed to update {} groups due to errors, "
            + "expired {} groups, and skipped {} empty groups.",
          result.updatedGroupSize,
          result.rebalancingGroupSize,
          result.failedGroupSize,
          result.expiredGroupSize,
          result.skippedEmptyGroupSize
        );
      }
    } catch (final Throwable t) {
      LOG.error("Could not update consumer lag metrics.", t);
    }
  }

  /**
   * Lists groups in the given states and allowed types, buckets them by type, and describes the
   * three types concurrently into one common DescribedGroup shape. A failed describe call for one
   * type adds all of that type's ids to failedGroups and yields no groups for it, while the other
   * types are still returned. The chain is bounded by a 30 second wait. A NotCoordinatorException
   * cause yields an empty list; any other failure is rethrown as a RuntimeException that ends the
   * pass in emitConsumerLag.
   */
  private List<DescribedGroup> describeGroups(
      final Set<String> validGroupStates,
      final Set<String> failedGroups
  ) {
    try {
      final var future = groupMetadataClient
          .listGroups(new ListGroupsRequestData()
              .setStatesFilter(new ArrayList<>(validGroupStates))
              .setTypesFilter(LagCalculatorConstants.VALID_GROUP_PROTOCOLS))
          .thenCompose(listGroupsResult -> {
            // A top-level list error fails the whole chain, and get() below surfaces it as an
            // ExecutionException.
            if (listGroupsResult.errorCode() != Errors.NONE.code()) {
              return CompletableFuture.failedFuture(Errors.forCode(listGroupsResult.errorCode()).exception());
            }

            final var groupedGroups = new HashMap<String, List<ListGroupsResponseData.ListedGroup>>();
            // The bucket key is the listed group type string, matched below against the GroupType
            // names; a type with no groups falls back to an empty list.
            listGroupsResult.groups().forEach(group -> groupedGroups
                .computeIfAbsent(group.groupType(), __ -> new ArrayList<>())
                .add(group));

            final var classicGroups = groupedGroups.getOrDefault(GroupType.CLASSIC.toString(), List.of());
            final var consumerGroups = groupedGroups.getOrDefault(GroupType.CONSUMER.toString(), List.of());
            final var streamsGroups = groupedGroups.getOrDefault(GroupType.STREAMS.toString(), List.of());

            final var classicGroupIds = new ArrayList<String>();
            classicGroups.forEach(group -> classicGroupIds.add(group.groupId()));
            // An empty bucket skips the request and completes at once with an empty list, so allOf
            // never waits on it.
            final var describedClassicGroupsFuture = classicGroups.isEmpty()
                ? CompletableFuture.completedFuture(List.<DescribeGroupsResponseData.DescribedGroup>of())
                : groupMetadataClient
                    .classicGroupDescribe(classicGroupIds)
                    .exceptionally(t -> {
                      LOG.warn("Failed to describe classic groups. Classic group metrics will be skipped this run.", t);
                      failedGroups.addAll(classicGroupIds);
                      return List.of();
                    });

            final var consumerGroupIds = new ArrayList<String>();
            consumerGroups.forEach(group -> consumerGroupIds.add(group.groupId()));
            final var describedConsumerGroupsFuture = consumerGroups.isEmpty()
                ? CompletableFuture.completedFuture(List.<ConsumerGroupDescribeResponseData.DescribedGroup>of())
                : groupMetadataClient
                    .consumerGroupDescribe(consumerGroupIds)
                    .exceptionally(t -> {
                      LOG.warn("Failed to describe consumer groups. Consumer group metrics will be skipped this run.", t);
                      failedGroups.addAll(consumerGroupIds);
                      return List.of();
                    });

            final var streamsGroupIds = new ArrayList<String>();
            streamsGroups.forEach(group -> streamsGroupIds.add(group.groupId()));
            final var describedStreamsGroupsFuture = streamsGroups.isEmpty()
                ? CompletableFuture.completedFuture(List.<StreamsGroupDescribeResponseData.DescribedGroup>of())
                      : groupMetadataClient
                      .streamsGroupDescribe(streamsGroupIds)
                      .exceptionally(t -> {
                          LOG.warn("Failed to describe streams groups. Streams group metrics will be skipped this run.", t);
                          failedGroups.addAll(streamsGroupIds);
                          return List.of();
                      });

            // join() inside thenApply does not block here, since allOf has completed and each
            // future recovers its own failure through exceptionally.
            return CompletableFuture
                .allOf(describedClassicGroupsFuture, describedConsumerGroupsFuture, describedStreamsGroupsFuture)
                .thenApply(v -> {
                  final var result = new ArrayList<DescribedGroup>();
                  describedClassicGroupsFuture.join().forEach(group -> {
                    // Groups with a per-group error are dropped here: NOT_COORDINATOR silently,
                    // and any other error is also marked failed.
                    if (isValidDescribedGroup(group.groupId(), group.errorCode(), failedGroups)) {
                      result.add(convertClassicGroup(group));
                    }
                  });

                  describedConsumerGroupsFuture.join().forEach(group -> {
                    if (isValidDescribedGroup(group.groupId(), group.errorCode(), failedGroups)) {
                      result.add(convertConsumerGroup(group));
                    }
                  });

                  describedStreamsGroupsFuture.join().forEach(group -> {
                    if (isValidDescribedGroup(group.groupId(), group.errorCode(), failedGroups)) {
                      result.add(convertStreamsGroup(group));
                    }
                  });

                  return result;
                });
          });

      return future.get(30, TimeUnit.SECONDS);
    } catch (final CompletionException | ExecutionException e) {
      // Losing coordinatorship lets the pass continue with no groups instead of failing;
      // expireGroupsFromMaps then clears both state maps.
      if (e.getCause() instanceof NotCoordinatorException) {
        LOG.debug("The group coordinator is not leader", e);
        return List.of();
      }
      LOG.debug("Failed to list and describe groups.", e);
      throw new RuntimeException(e);
    } catch (final InterruptedException | TimeoutException e) {
      LOG.debug("Failed to list and describe groups.", e);
      throw new RuntimeException(e);
    }
  }

  /**
   * Records the stored committed offset of every partition of an empty group under a placeholder
   * member whose ids are "NONE" and whose instance id is empty. Returns false only when
   * shouldProcessEmptyGroup rejects the group. A fetch failure returns true after marking the
   * group failed, and a NotCoordinatorException returns true without marking it, so neither counts
   * as skipped.
   */
  private boolean processEmptyGroup(
          final String groupId,
          final DescribedGroup describedGroup,
          final Map<String, Map<MemberTopicPartition, Long>> groupsToCurrentOffsets,
          final Set<String> failedGroups,
          final long startTime
  ) {
    // An empty group has no pending rebalance, so any earlier value is dropped before the fetch.
    maxPendingRebalanceTime.remove(new GroupProtocolIdentifier(groupId, describedGroup.groupType));
    try {
      // join() blocks the pass until the fetch completes; a failure surfaces as an exception
      // caught by the Throwable handler below.
      final var responseGroup = groupMetadataClient.fetchAllOffsets(groupId).join();
      if (responseGroup.errorCode() != Errors.NONE.code()) {
        throw Errors.forCode(responseGroup.errorCode()).exception();
      }

      // The retention check needs this timestamp, so offsets are fetched before the group can be
      // judged.
      final long latestCommitTimestampMs = responseGroup.confluentLatestCommitTimestampMs();

      final Map<TopicPartition, OffsetFetchResponseData.OffsetFetchResponsePartitions> currentOffsets = new HashMap<>();
      responseGroup.topics().forEach(topic -> topic.partitions().forEach(partition -> {
          currentOffsets.put(new TopicPartition(topic.name(), partition.partitionIndex()), partition);
      }));

      // Example: retention 3,600,000, pass start 10,000,000 and last commit 7,000,000 give an age
      // of 3,000,000, which is within retention, so the group is processed. A last commit at
      // 6,000,000 gives 4,000,000, and the group is skipped.
      if (!shouldProcessEmptyGroup(latestCommitTimestampMs, startTime)) {
        return false;
      }

      // A group not yet seen gets a fresh map, stored only if non-empty, so a group with no
      // offsets does not count as updated.
      final Map<MemberTopicPartition, Long> memberTopicPartitions = groupsToCurrentOffsets
          .getOrDefault(groupId, new HashMap<>());

      currentOffsets.forEach((tp, partition) -> {
        MemberTopicPartition memberTopicPartition = new MemberTopicPartition(
            internString(groupId),
            Optional.empty(),
            "NONE",
            "NONE",
            "NONE",
            internTopicPartition(tp));

        memberTopicPartitions.put(memberTopicPartition, partition.committedOffset());
      });
      if (!memberTopicPartitions.isEmpty()) {
        groupsToCurrentOffsets.put(groupId, memberTopicPartitions);
      }
    } catch (final NotCoordinatorException e) {
      // Not marked failed, so the group's stored lag expires at the end of this pass.
      LOG.debug("Ignoring group {} because it is not hosted on this coordinator anymore.", groupId);
    } catch (final Throwable t) {
        LOG.debug("Could not fetch offsets of group {} due to {}. Will retry in the next run.", groupId, t.getMessage());
        // Marking the group failed keeps its previous lag entries through expireGroups.
        failedGroups.add(groupId);
    }
    return true;
  }

  /**
   * Records the committed offset of each partition currently assigned to a member, keyed by that
   * member and partition. A partition with a per-partition error or no stored offset is only
   * logged and left out, so it does not fail the group. A failure of the whole fetch marks the
   * group failed. A group whose partitions are all left out adds nothing to
   * groupsToCurrentOffsets.
   */
  private void processStableGroup(
          final String groupId,
          final DescribedGroup describedGroup,
          final Map<String, Map<MemberTopicPartition, Long>> groupsToCurrentOffsets,
          final Set<String> failedGroups
  ) {
    try {
      final Map<MemberTopicPartition, Long> memberTopicPartitions = groupsToCurrentOffsets
              .getOrDefault(groupId, new HashMap<>());

      // get the offsets of the group
      final var responseGroup = groupMetadataClient.fetchAllOffsets(groupId).join();
      if (responseGroup.errorCode() != Errors.NONE.code()) {
        throw Errors.forCode(responseGroup.errorCode()).exception();
      }

      Map<TopicPartition, OffsetFetchResponseData.OffsetFetchResponsePartitions> currentOffsets = new HashMap<>();
      responseGroup.topics().forEach(topic -> topic.partitions().forEach(partition -> {
          currentOffsets.put(new TopicPartition(topic.name(), partition.partitionIndex()), partition);
      }));

      // When the group id carries a tenant prefix, assignments are looked up in the fetched
      // offsets under tenant-prefixed names.
      final var maybePrefixTopicPartitions = maybePrefixTopicPartitionsWithTenantFunction(groupId);

      // extract the offsets for the assigned partitions
      describedGroup.members.forEach(member -> {
          // A partition listed under two members produces two keys that differ in member fields,
          // each holding the same committed offset.
          maybePrefixTopicPartitions.apply(member.assignment).forEach(topicPartition -> {

              OffsetFetchResponseData.OffsetFetchResponsePartitions currentOffset = currentOffsets.get(topicPartition);
              if (currentOffset != null) {
                  Errors error = Errors.forCode(currentOffset.errorCode());
                  if (error != Errors.NONE) {
                      LOG.debug("Could not get committed offset for group {} and partition {} due to {}. Will retry in the next run.", groupId, topicPartition, error);
                  } else {
                      // Member type bytes missing from MEMBER_TYPE_MAP are labelled UNKNOWN.
                      MemberTopicPartition memberTopicPartition = new MemberTopicPartition(
                              internString(groupId),
                              member.groupInstanceId == null ? Optional.empty() : Optional.of(internString(member.groupInstanceId)),
                              internString(member.memberId),
                              internString(member.clientId),
                              LagCalculatorConstants.MEMBER_TYPE_MAP.getOrDefault(member.memberType, "UNKNOWN"),
                              internTopicPartition(topicPartition));
                      memberTopicPartitions.put(memberTopicPartition, currentOffset.committedOffset());
                  }
              } else {
                  LOG.debug("Group coordinator does not have offsets for group {} and topic partition {}.", groupId, topicPartition);
              }
          });
      });
      if (!memberTopicPartitions.isEmpty()) {
        groupsToCurrentOffsets.put(groupId, memberTopicPartitions);
      }
    } catch (final NotCoordinatorException e) {
      // Not marked failed, so the group's stored lag expires at the end of this pass.
      LOG.debug("Ignoring group {} because it is not hosted on this coordinator anymore.", groupId);
    } catch (final Throwable t) {
      LOG.debug("Could not fetch offsets of group {} due to {}. Will retry in the next run.", groupId, t.getMessage());
      failedGroups.add(groupId);
    }
  }

  /**
   * Collects the distinct partitions of every group into one set, fetches their latest offsets in
   * one call, and writes lag as latest minus committed into consumerLags. Example: latest 150 and
   * committed 100 give 50; latest 90 and committed 100 give -10, which is logged and stored as 0.
   * A partition missing from the reply keeps its previous lag value, if any. A group with no
   * partitions in the reply can leave an empty map, which expireGroups then removes.
   */
  private void processLatestOffsets(final Map<String, Map<MemberTopicPartition, Long>> groupsToCurrentOffsets) {
    if (!groupsToCurrentOffsets.isEmpty()) {
      final HashSet<TopicPartition> allTopicPartitions = new HashSet<>();
      groupsToCurrentOffsets.values().forEach(
          memberTopicPartitions -> memberTopicPartitions.keySet().forEach(
              memberTopicPartition -> allTopicPartitions.add(memberTopicPartition.topicPartition)
          )
      );

      // get all latest offsets
      final Map<TopicPartition, Long> latestOffsets = partitionMetadataClient.listLatestOffsets(allTopicPartitions);

      // calculate lag
      groupsToCurrentOffsets.forEach((groupId, memberTopicPartitions) -> {
        // computeIfAbsent merges into the existing map, so keys from earlier passes survive here
        // and are trimmed only by expireGroups.
        final Map<MemberTopicPartition, Long> groupConsumerLags = consumerLags.computeIfAbsent(groupId, __ -> new HashMap<>());
        memberTopicPartitions.forEach((memberTopicPartition, currentOffset) -> {
          final Long latestOffset = latestOffsets.get(memberTopicPartition.topicPartition);
          if (latestOffset != null) {
            long consumerLag = latestOffset - currentOffset;
            if (consumerLag < 0) {
              LOG.warn("Consumer lag of member {} is negative. Latest offset is {} and committed offset is {}. The topic may have been recreated.", memberTopicPartition, latestOffset, currentOffset);
              groupConsumerLags.put(memberTopicPartition, 0L);
            } else {
              groupConsumerLags.put(memberTopicPartition, consumerLag);
            }
            LOG.debug("Updated lag for {} to {}", memberTopicPartition, consumerLag >= 0 ? consumerLag : 0);
          }
        });
      });
    }
  }

  /**
   * Prunes consumerLags after this pass's lag is written and returns the ids it removed. A group
   * seen this pass loses every member-partition key it no longer reports, and is removed once none
   * remain; for example, stored keys A and B with only B reported this pass leave just B. A group
   * not seen this pass is removed unless it is rebalancing or failed, including empty groups
   * skipped for retention. Rebalancing and failed groups keep their last lag values until a later
   * pass settles them.
   */
  private Set<String> expireGroups(
      final Map<String, Map<MemberTopicPartition, Long>> groupsToCurrentOffsets,
      final Set<String> rebalancingGroups,
      final Set<String> failedGroups
  ) {
    final HashSet<String> expiredGroups = new HashSet<>();
    // group and member expiration
    consumerLags.entrySet().removeIf(entry -> {
      final String groupId = entry.getKey();
      final Map<MemberTopicPartition, Long> groupConsumerLags = entry.getValue();
      final boolean shouldExpire;
      if (groupsToCurrentOffsets.containsKey(groupId)) {
        final Set<MemberTopicPartition> currentMemberTopicPartitions = groupsToCurrentOffsets.get(groupId).keySet();
        // remove the expired members
        final Set<MemberTopicPartition> expiredMembers = new HashSet<>(groupConsumerLags.keySet());
        expiredMembers.removeAll(currentMemberTopicPartitions);
        expiredMembers.forEach(groupConsumerLags::remove);
        // if the group has no consumer lag metrics then it has no members and
        // can be expired safely
        shouldExpire = groupConsumerLags.isEmpty();
      } else {
        // if the group is not rebalancing or has failed to update, then it has been expired
        shouldExpire = !rebalancingGroups.contains(groupId) && !failedGroups.contains(groupId);
      }

      if (shouldExpire) {
        expiredGroups.add(entry.getKey());
      }
      return shouldExpire;
    });

    return expiredGroups;
  }

  /**
   * Drops pending rebalance and status entries for every id and type pair not described this pass.
   * Because the key includes the type, a group listed under another type counts as a different
   * entry.
   */
  private void expireGroupsFromMaps(final List<DescribedGroup> describedGroups) {
    Set<GroupProtocolIdentifier> existingGroups = new HashSet<>();
    describedGroups.forEach(
        describedGroup -> existingGroups.add(
            new GroupProtocolIdentifier(describedGroup.groupId, describedGroup.groupType)));

    maxPendingRebalanceTime.entrySet().removeIf(entry -> !existingGroups.contains(entry.getKey()));
    if (statusEnabled) {
      groupStatuses.entrySet().removeIf(entry -> !existingGroups.contains(entry.getKey()));
    }
  }

  /**
   * Positive retention accepts a group whose last commit is at most that many milliseconds before
   * the pass start, and rejects a zero timestamp as unknown. Zero retention rejects every group,
   * and negative retention accepts every group regardless of its timestamp.
   */
  private boolean shouldProcessEmptyGroup(long latestCommitTimestampMs, long startTime) {
    if (emptyGroupRetentionMs > 0L) {
      if (latestCommitTimestampMs == 0L) {
        // we do not know the latest commit time, so we shall not process
        return false;
      } else {
        // check if the group should be expired
        final long groupRetentionTimeMs = startTime - latestCommitTimestampMs;
        return groupRetentionTimeMs <= emptyGroupRetentionMs;
      }
    } else {
      return emptyGroupRetentionMs < 0L;
    }
  }

  /**
   * Runs one pass in a fixed order: describe, classify each group while gathering committed
   * offsets, drop stale state map entries, fetch latest offsets and write lag, then expire
   * consumerLags. The failed and rebalancing sets built during classification decide what expiry
   * keeps.
   */
  private ConsumerLagCalculatorSummary fetchOffsetsAndRecordLag(
      final Set<String> validGroupStates
  ) {
    // One timestamp for the whole pass; empty-group retention and execution time are both measured
    // from it.
    final long startTime = time.milliseconds();
    final HashMap<String, Map<MemberTopicPartition, Long>> groupsToCurrentOffsets = new HashMap<>();
    final HashSet<String> rebalancingGroups = new HashSet<>();
    final HashSet<String> failedGroups = new HashSet<>();
    final HashSet<String> skippedEmptyGroups = new HashSet<>();
    // get the list of groups
    final List<DescribedGroup> describedGroups = describeGroups(validGroupStates, failedGroups);

    if (LOG.isDebugEnabled()) {
      LOG.debug("Found {} described groups", describedGroups.size());
    }

    // Cleared before the loop refills member size metrics for each group described in this pass.
    consumerLagMetrics.clearMemberSizeMetrics();
    largestGroupsLogger.clear();

    describedGroups
        .forEach(describedGroup -> {
          final String groupId = describedGroup.groupId;
          final int memberSize = describedGroup.members.size();
          largestGroupsLogger.updateGroup(groupId, memberSize);
          // update member size metrics
          consumerLagMetrics.updateMemberSizeMetrics(groupId, memberSize, describedGroup.groupType, describedGroup.isMixedGroup);
          // Classic groups count only when their protocol type is "consumer". Converted consumer
          // groups always carry "consumer" and streams groups carry the streams type name, so both
          // always pass.
          if ("consumer".equals(describedGroup.protocolType) || GroupType.STREAMS.toString().equals(describedGroup.protocolType)) {
            // Rebalancing states are looked up per group type. A rebalancing group gets no offset
            // fetch this pass, which keeps its old lag through expiry.
            if (LagCalculatorConstants.REBALANCING_STATES.get(describedGroup.groupType).contains(describedGroup.groupState)) {
              rebalancingGroups.add(groupId);
              maxPendingRebalanceTime.put(
                  new GroupProtocolIdentifier(groupId, describedGroup.groupType),
                  describedGroup.maxPendingRebalanceTimeMs);
            } else if (GroupState.EMPTY.toString().equals(describedGroup.groupState)) {
              // fetch the latest committed offsets as stored in the group coordinator
              boolean empty = processEmptyGroup(groupId, describedGroup, groupsToCurrentOffsets, failedGroups, startTime);
              // Only a retention rejection lands here; such groups also have their status removed
              // below.
              if (!empty) {
                skippedEmptyGroups.add(groupId);
              }
            } else if (GroupState.STABLE.toString().equals(describedGroup.groupState)) {
              // fetch the committed offset for each consumer
              processStableGroup(groupId, describedGroup, groupsToCurrentOffsets, failedGroups);
              maxPendingRebalanceTime.put(
                  new GroupProtocolIdentifier(groupId, describedGroup.groupType),
                  describedGroup.maxPendingRebalanceTimeMs);
            }
          } else {
            LOG.debug("Group {} is not a classic group using the 'consumer' protocol, a consumer group, or a streams group. Ignoring it.", groupId);
          }

          // update group status metric
          if (statusEnabled) {
            GroupProtocolIdentifier groupProtocolIdentifier =
                new GroupProtocolIdentifier(groupId, describedGroup.groupType);
            // A retention-skipped empty group has its status removed. Every other described group,
            // including those with other protocol types, gets a status parsed from its state.
            if (!skippedEmptyGroups.contains(groupId)) {
              ConsumerGroupStatus status = ConsumerGroupStatus.fromString(describedGroup.groupState);
              groupStatuses.put(groupProtocolIdentifier, status);
            } else {
              groupStatuses.remove(groupProtocolIdentifier);
            }
          }
        });

    largestGroupsLogger.logLargestGroups();
    // Runs after the loop has re-added stable and rebalancing groups to maxPendingRebalanceTime,
    // so only groups absent from the description are dropped.
    expireGroupsFromMaps(describedGroups);

    processLatestOffsets(groupsToCurrentOffsets);

    final Set<String> expiredGroups = expireGroups(
        groupsToCurrentOffsets,
        rebalancingGroups,
        failedGroups
    );
    long executionTime = time.milliseconds() - startTime;

    // updatedGroupSize counts groups that produced at least one committed offset this pass, not
    // groups whose lag changed.
    return new ConsumerLagCalculatorSummary(
        groupsToCurrentOffsets.size(),
        rebalancingGroups.size(),
        failedGroups.size(),
        expiredGroups.size(),
        skippedEmptyGroups.size(),
        currentMetricsSize(),
        executionTime);
  }

  /**
   * Total number of member-partition lag entries across all groups, read after expiry.
   */
  private long currentMetricsSize() {
    long totalSize = 0;
    for (Map<MemberTopicPartition, Long> groupConsumerLags : consumerLags.values()) {
      totalSize += groupConsumerLags.size();
    }

    return totalSize;
  }

  /**
   * Protocol-neutral view of a described group, built by the three convert methods. protocolType
   * decides whether the group is processed, and groupType selects its rebalancing states and forms
   * part of the state map keys.
   */
  record DescribedGroup(
      // a group is considered to be a streams group if protocolType == GroupType.STREAMS.toString
      String groupType,
      String groupId,
      String groupState,
      String protocolType,
      boolean isMixedGroup,
      long maxPendingRebalanceTimeMs,
      List<DescribedMember> members) {}
  /**
   * One member with its assignment flattened to topic partitions. memberType is the raw byte used
   * for the mixed-group flag and the MEMBER_TYPE_MAP label.
   */
  record DescribedMember(
      String memberId, String groupInstanceId, String clientId,
      Byte memberType,
      List<TopicPartition> assignment) {}

  /**
   * Per-pass counts passed to the metrics and to the pass log line.
   */
  public record ConsumerLagCalculatorSummary(
      int updatedGroupSize,
      int rebalancingGroupSize,
      int failedGroupSize,
      int expiredGroupSize,
      int skippedEmptyGroupSize,
      long metricsSize,
      long executionTime
  ) {
    public boolean isNoOp() {
      return updatedGroupSize == 0
          && rebalancingGroupSize == 0
          && failedGroupSize == 0
          && expiredGroupSize == 0
          && skippedEmptyGroupSize == 0;
    }
  }

  /**
   * Returns true only for NONE. NOT_COORDINATOR is dropped without being marked failed, so its lag
   * entries expire. Any other code marks the group failed, which keeps its old lag entries.
   */
  private static boolean isValidDescribedGroup(
    final String groupId,
    final short errorCode,
    final Set<String> failedGroups
  ) {
    if (errorCode == Errors.NOT_COORDINATOR.code()) {
      LOG.debug("Ignoring group {} because it is not hosted on this coordinator anymore.", groupId);
    } else if (errorCode == Errors.NONE.code()) {
      return true;
    } else {
      LOG.debug("Could not describe group {} due to {}. Will retry in the next run.", groupId, Errors.forCode(errorCode));
      failedGroups.add(groupId);
    }
    return false;
  }

  /**
   * Classic groups are never flagged as mixed. State and protocol type come straight from the
   * response, and each member's assignment is decoded from its raw bytes.
   */
  private static DescribedGroup convertClassicGroup(
      final DescribeGroupsResponseData.DescribedGroup group
  ) {
    final var members = new ArrayList<DescribedMember>();
    group.members().forEach(member -> members.add(convertClassicGroupMember(group.groupId(), member)));
    return new DescribedGroup(
        GroupType.CLASSIC.toString(),
            group.groupId(),
        group.groupState(),
        group.protocolType(),
        false,
        group.confluentMaxPendingRebalanceTimeMs(),
        members);
  }

  private static DescribedGroup convertConsumerGroup(
      final ConsumerGroupDescribeResponseData.DescribedGroup group
  ) {
    final var members = new ArrayList<DescribedMember>();
    // Becomes true as soon as any member has a type byte other than 1, and stays true; an empty
    // member list leaves it false.
    var isMixedGroup = false;
    for (final var member : group.members()) {
      members.add(convertConsumerGroupMember(member));
      if (!isMixedGroup && member.memberType() != 1) {
        isMixedGroup = true;
      }
    }
    return new DescribedGroup(
        GroupType.CONSUMER.toString(),
            group.groupId(),
        group.groupState(),
        "consumer",
        isMixedGroup,
        group.confluentMaxPendingRebalanceTimeMs(),
        members);
  }

  /**
   * Maps each subtopology id to its source topics plus its repartition source topic names, so that
   * members' task assignments can be expanded into partitions. A missing topology or subtopology
   * list leaves the map empty, which gives every member an empty assignment.
   */
  private static DescribedGroup convertStreamsGroup(
      final StreamsGroupDescribeResponseData.DescribedGroup group
  ) {
      // build mapping subtopologyIds -> topics
      final Map<String, Set<String>> subtopologyToTopics = new HashMap<>();
      if (group.topology() != null && group.topology().subtopologies() != null) {
          for (final StreamsGroupDescribeResponseData.Subtopology subtopology : group.topology().subtopologies()) {
              final Set<String> topics = new HashSet<>(subtopology.sourceTopics());
              for (final StreamsGroupDescribeResponseData.TopicInfo topicInfo : subtopology.repartitionSourceTopics()) {
                  topics.add(topicInfo.name());
              }
              subtopologyToTopics.put(subtopology.subtopologyId(), topics);
          }
      }

      final var members = new ArrayList<DescribedMember>();

      group.members().forEach(member -> members.add(convertStreamsGroupMember(member, subtopologyToTopics)));

      return new DescribedGroup(
              GroupType.STREAMS.toString(),
              group.groupId(),
              group.groupState(),
              GroupType.STREAMS.toString(),
              false,
              group.confluentMaxPendingRebalanceTimeMs(),
              members);
  }

  /**
   * The group id is used only in the log line written when decoding fails.
   */
  private static DescribedMember convertClassicGroupMember(
      final String groupId,
      final DescribeGroupsResponseData.DescribedGroupMember member
  ) {
    return new DescribedMember(
        internString(member.memberId()),
        internString(member.groupInstanceId()),
        internString(member.clientId()),
        /* member type == classic */ (byte) 0,
        deserializeAssignment(groupId, member)
    );
  }

  private static DescribedMember convertConsumerGroupMember(
      final ConsumerGroupDescribeResponseData.Member member
  ) {
    return new DescribedMember(
        internString(member.memberId()),
        internString(member.instanceId()),
        internString(member.clientId()),
        member.memberType(),
        convertAssignment(member.assignment())
    );
  }

  private static DescribedMember convertStreamsGroupMember(final StreamsGroupDescribeResponseData.Member member, final Map<String, Set<String>> subtopologyToTopics) {
    return new DescribedMember(
            internString(member.memberId()),
            internString(member.instanceId()),
            internString(member.clientId()),
            (byte) 2, // Use member type "streams" = 2
            convertStreamsAssignment(member.assignment(), subtopologyToTopics)
    );
  }

  /**
   * Decodes the member's raw assignment bytes with the consumer protocol. A RuntimeException while
   * decoding is logged at debug and leaves the empty assignment, so that member contributes no
   * partitions this pass.
   */
  private static List<TopicPartition> deserializeAssignment(
      final String groupId,
      final DescribeGroupsResponseData.DescribedGroupMember member
  ) {
    var assignment = new ConsumerPartitionAssignor.Assignment(List.of());
    try {
      assignment = ConsumerProtocol.deserializeAssignment(ByteBuffer.wrap(member.memberAssignment()));
    } catch (RuntimeException rte) {
      LOG.debug("Failed to deserialize assignment(length={}) for group {} and member {}: {}",
        member.memberAssignment().length,
        groupId,
        member.memberId(),
        rte.getMessage()
      );
    }

    final var topicPartitions = new ArrayList<TopicPartition>();
    assignment.partitions().forEach(tp -> topicPartitions.add(internTopicPartition(tp)));

    return topicPartitions;
  }

  /**
   * Flattens per-topic partition lists into one TopicPartition each; for example, topic t with
   * partitions [0, 2] gives t-0 and t-2. Each topic name is interned once.
   */
  private static List<TopicPartition> convertAssignment(
      final ConsumerGroupDescribeResponseData.Assignment assignment
  ) {
    final var partitions = new ArrayList<TopicPartition>();
    assignment.topicPartitions().forEach(topicPartition -> {
      final String topicName = internString(topicPartition.topicName());
      topicPartition.partitions().forEach(partition -> partitions.add(
          internTopicPartition(new TopicPartition(topicName, partition))));
    });

    return partitions;
  }

    /**
     * Only active tasks are read. Each task's partitions are crossed with every topic of its
     * subtopology, so topics {a, b} with partitions [1, 3] give a-1, a-3, b-1 and b-3. Tasks whose
     * subtopology id is absent from the map are skipped.
     */
    private static List<TopicPartition> convertStreamsAssignment(
            final StreamsGroupDescribeResponseData.Assignment assignment,
            final Map<String, Set<String>> subtopologyToTopics
    ) {

        // create list of topic partitons for computing lag
        final var topicPartitions = new ArrayList<TopicPartition>();

        if (assignment.activeTasks() != null) {
            assignment.activeTasks().forEach(taskIds -> {
                final String subtopologyId = taskIds.subtopologyId();
                final Set<String> sourceOrRepartitionSourceTopics = subtopologyToTopics.get(subtopologyId);

                if (sourceOrRepartitionSourceTopics != null) {
                    sourceOrRepartitionSourceTopics.forEach(sourceOrRepartitionSourceTopic ->
                            taskIds.partitions().forEach(partition -> topicPartitions.add(
                                internTopicPartition(new TopicPartition(sourceOrRepartitionSourceTopic, partition)))));
                }
            });
        }
        return topicPartitions;
    }

  /**
   * Returns a function that prefixes every partition's topic with the tenant prefix extracted from
   * the group id, or the identity function when extraction yields null. The prefix is extracted
   * once per group, and the returned function is reused for all of that group's members.
   */
  static Function<List<TopicPartition>, List<TopicPartition>> maybePrefixTopicPartitionsWithTenantFunction(String groupId) {

    String prefix = TenantUtils.extractTenantPrefix(groupId, true);

    if (prefix != null) {
      return topicPartitions -> {
        final var prefixed = new ArrayList<TopicPartition>();
        topicPartitions.forEach(tp -> prefixed.add(
            internTopicPartition(TenantUtils.prefixWithTenant(prefix, tp))));
        return prefixed;
      };
    } else {
      return topicPartitions -> topicPartitions;
    }
  }
}
