/*
 * Recomputes cell-level metrics from the newest metadata image, on a dedicated event queue.
 * onMetadataUpdate only stores the image. A deferred PublishEvent reads it, runs publishImage and
 * then reschedules itself one period after its own start, even when publishing throws.
 * publishImage counts cells by state and maps brokers to cells. It then tallies tenants, brokers
 * and replicas per cell and marks tenants with replicas outside their own cells as outgoing or
 * incoming, before writing everything into CellControllerMetrics. close cancels the pending
 * publish and closes the queue, whose cleanup event closes the metrics.
 */
package org.apache.kafka.controller.metrics;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.apache.kafka.common.Cell;
import org.apache.kafka.common.utils.LogContext;
import org.apache.kafka.common.utils.Time;
import org.apache.kafka.image.MetadataDelta;
import org.apache.kafka.image.MetadataImage;
import org.apache.kafka.image.TopicImage;
import org.apache.kafka.image.loader.LoaderManifest;
import org.apache.kafka.image.publisher.MetadataPublisher;
import org.apache.kafka.metadata.PartitionRegistration;
import org.apache.kafka.queue.EventQueue;
import org.apache.kafka.queue.KafkaEventQueue;
import org.slf4j.Logger;

public final class CellControllerMetricsPublisher implements MetadataPublisher {

    /**
     * This tag identifies the pending publish so that close can cancel it.
     */
    static final String PUBLISH_EVENT_NAME = "PublishEvent";

    private final Logger log;
    private final CellControllerMetrics metrics;
    private final Function<String, String> topicNameToTenant;
    private final Time time;
    private final EventQueue queue;
    private final long updatePeriodNs;
    /**
     * Written by onMetadataUpdate and read by PublishEvent on the queue's thread, so it is
     * volatile.
     */
    private volatile MetadataImage latestImage;
    /**
     * Counts only the runs of publishImage that got past the empty-cells check.
     */
    private volatile long numPublishes;

    /**
     * Passed to the queue as its cleanup event and run when the queue closes. A failure is logged
     * rather than thrown.
     */
    class CleanupEvent implements EventQueue.Event {
        @Override
        public void run() throws Exception {
            try {
                metrics.close();
            } catch (Exception e) {
                log.error("error closing metrics", e);
            }
        }
    }

    class PublishEvent implements EventQueue.Event {

        public PublishEvent() {
        }

        @Override
        public void run() throws Exception {
            // The start time is taken before publishing so that the next deadline is one period
            // after this start. For example, with a 60 s period and a 2 s publish, the next run is
            // due 60 s after this start, not 62 s.
            long startTimeNs = time.nanoseconds();
            try {
                publishImage(startTimeNs, latestImage);
            } catch (Exception e) {
                log.error("error publishing cell metrics", e);
            } finally {
                // Placed in finally so that an exception does not end the periodic cycle.
                schedulePublishEvent(startTimeNs);
            }
        }
    }

    public CellControllerMetricsPublisher(
        CellControllerMetrics metrics,
        Function<String, String> topicNameToTenant,
        Time time,
        int nodeId,
        long updatePeriodNs
    ) {
        LogContext logContext = new LogContext("[CelltControllerMetricsPublisher id=" + nodeId + "] ");
        this.log = logContext.logger(CellControllerMetricsPublisher.class);
        this.metrics = metrics;
        this.topicNameToTenant = topicNameToTenant;
        this.time = time;
        this.queue = new KafkaEventQueue(time, logContext,
            String.format("cell-controller-metrics-publisher-%d", nodeId),
            new CellControllerMetricsPublisher.CleanupEvent());
        this.updatePeriodNs = updatePeriodNs;

        // Until the first update arrives, publishing works on the empty image.
        this.latestImage = MetadataImage.EMPTY;
        this.numPublishes = 0L;
        // The first publish is due one period after construction.
        schedulePublishEvent(time.nanoseconds());
    }

    @Override
    public String name() {
        return "CellControllerMetadataMetricsPublisher";
    }

    @Override
    public void onMetadataUpdate(MetadataDelta delta, MetadataImage newImage, LoaderManifest manifest) {
        // Only the reference is replaced. Images that arrive between two runs are never published
        // except the latest one.
        latestImage = newImage;
    }

    /**
     * For a tenant, if we have replicas for topic in non-host cell, then we call that an outgoing tenant.
     * But since there is no relation between tenant and cell, e.g. tenant0 is placed replica on cell1, but cell1 is
     * not in tenant0.cellIds, we look at this as the tenant being both incoming tenant, and an outgoing tenant. This
     * method calculates both the incoming and outgoing tenants of a tenant, and increments its count by 1.
     */
    public void publishImage(long startTimeNs, MetadataImage metadataImage) {
        // With no cells, the metrics keep their previous values and numPublishes does not change.
        if (metadataImage.cells().isEmpty()) {
            log.info("No cells found. Skipping cell metrics refresh.");
            return;
        }
        int readyCellCount = 0;
        int quarantinedCellCount = 0;
        int excludedCellCount = 0;
        int notTenantAssignableCellCount = 0;
        int totalPartitions = 0;

        // brokerId to whether it is unfenced
        Map<Integer, Boolean> registeredBrokers = new HashMap<>(metadataImage.cluster().brokers().size());
        // brokerId to cellId
        Map<Integer, Integer> brokerToCell = new HashMap<>(metadataImage.cluster().brokers().size());
        // True means the broker is unfenced.
        metadataImage.cluster().brokers().entrySet()
            .forEach(entry -> registeredBrokers.put(entry.getKey(), !entry.getValue().fenced()));

        Map<Integer, CellControllerMetrics.CellMetrics> newCellMetrics = new HashMap<>(metadataImage.cells().cellIdToCell().size());
        // Each tenant adds one to the tenant count of every cell it lists, including cell ids that
        // have no entry in the cells map.
        for (org.apache.kafka.common.Tenant tenant : metadataImage.tenants().tenantIdToTenant().values()) {
            tenant.cellIds().forEach(cellId -> newCellMetrics.computeIfAbsent(
                cellId, __ -> new CellControllerMetrics.CellMetrics()).tenantCount++);
        }

        for (Cell cell : metadataImage.cells().cellIdToCell().values()) {
            newCellMetrics.computeIfAbsent(cell.cellId(), __ -> new CellControllerMetrics.CellMetrics()).brokerCount += cell.brokers().size();
            switch (cell.state()) {
                case READY:
                    readyCellCount++;
                    break;
                case QUARANTINED:
                    quarantinedCellCount++;
                    break;
                case EXCLUDED:
                    excludedCellCount++;
                    break;
                default:
                    break;
            }
            boolean foundUnfencedBrokerForCell = false;
            for (int brokerId : cell.brokers()) {
                // Removing each matched broker leaves only brokers that belong to no cell, and
                // their count becomes the stray count. A broker listed in two cells is found only
                // once: the second lookup returns null and logs a warning, and brokerToCell keeps
                // the later cell. A cell whose brokers are all fenced or unregistered, or that has
                // no brokers, counts as not tenant-assignable.
                Boolean fenceStatusForBroker = registeredBrokers.remove(brokerId);
                if (fenceStatusForBroker == null) {
                    log.warn("Broker {} is part of cell {} but not part of registered brokers {}",
                        brokerId, cell, registeredBrokers);
                } else if (fenceStatusForBroker) {
                    foundUnfencedBrokerForCell = true;
                }
                brokerToCell.put(brokerId, cell.cellId());
            }
            if (!foundUnfencedBrokerForCell) {
                notTenantAssignableCellCount++;
            }
        }
        for (final TopicImage topicImage: metadataImage.topics().topicsById().values()) {
            // Topics whose name maps to no tenant, or to a tenant missing from the image, are
            // skipped and do not count toward totalPartitions.
            String tenantName = topicNameToTenant.apply(topicImage.name());
            if (tenantName == null) {
                continue;
            }
            org.apache.kafka.common.Tenant tenant = metadataImage.tenants().tenantIdToTenant().get(tenantName);
            if (tenant == null) {
                continue;
            }

            Map<Integer, Integer> cellToNumReplicas = new HashMap<>();
            // Example: partitions with replicas [1,2] and [2,3], where brokers 1 and 2 are in cell
            // 10 and broker 3 is in cell 11, give {10:3, 11:1}. Replicas on brokers without a cell
            // are only logged.
            for (PartitionRegistration partition : topicImage.partitions().values()) {
                for (int brokerId : partition.replicas) {
                    Integer cellId = brokerToCell.get(brokerId);
                    if (cellId == null) {
                        log.warn("For tenant {}, Broker {} has its replicas, but does not have a cell id set",
                            tenantName, brokerId);
                    } else {
                        cellToNumReplicas.put(
                            cellId, cellToNumReplicas.getOrDefault(cellId, 0) + 1);
                    }
                }
                totalPartitions++;
            }

            // when this topic assignments are outside the tenant.cellIds, we add an entry for outgoing and incoming tenant metric
            for (Map.Entry<Integer, Integer> entry : cellToNumReplicas.entrySet()) {
                int cellId = entry.getKey();
                int numReplicas = entry.getValue();

                CellControllerMetrics.CellMetrics cellMetrics = newCellMetrics.computeIfAbsent(cellId, __ -> new CellControllerMetrics.CellMetrics());
                cellMetrics.replicaCount += numReplicas;

                // Example: a tenant with cells [10] and replicas on cell 11 adds the tenant to
                // cell 11's outgoing tenants and to cell 10's incoming tenants.
                if (!tenant.cellIds().contains(cellId)) {
                    log.debug("Tenant {} has replicas on non-host cell {} for topic {}. Adding it to outgoing tenants",
                        tenantName, cellId, topicImage.name());
                    cellMetrics.outgoingTenants.add(tenantName);
                    // since the topic assignment was outside tenant cellIds, all tenant cells now have
                    // an incoming tenant
                    addIncomingTenantMetricForAllTenantCells(newCellMetrics, tenant.cellIds(), tenantName);
                }
            }

            for (int cellId : tenant.cellIds()) {
                // Example: a tenant with cells [10,11] and a 4-partition topic placed only on cell
                // 10 gives 4 >= 2 with no replicas on 11, so cell 11 gets the tenant as incoming.
                // A 1-partition topic would not.
                if (!cellToNumReplicas.containsKey(cellId) &&
                    topicImage.partitions().size() >= tenant.cellIds().size()) {
                    // If this cellId is not found to have any replicas and the topic was previously assigned
                    // i.e. partition size >= tenant cell ids, then we consider this as an incoming tenant to
                    // the host cell.
                    // This is a best effort co-relation for topic assignments that are valid for
                    // a given point in time based on the image.
                    log.debug("Tenant {} has no replicas on cell {} for topic {}. Adding it to incoming tenants",
                        tenantName, cellId, topicImage.name());
                    newCellMetrics.computeIfAbsent(cellId, __ -> new CellControllerMetrics.CellMetrics()).incomingTenants.add(tenantName);
                }
            }
        }

        metrics.setReadyCellCount(readyCellCount);
        metrics.setQuarantinedCellCount(quarantinedCellCount);
        metrics.setExcludedCellCount(excludedCellCount);
        metrics.setNotTenantAssignableCellCount(notTenantAssignableCellCount);
        // Brokers still left in registeredBrokers matched no cell.
        metrics.setStrayBrokerCount(registeredBrokers.size());
        metrics.setCellMigrationState(metadataImage.cells().cellMigrationState());
        metrics.setCellMetrics(newCellMetrics);
        metrics.createCellMetricsIfNeeded();
        numPublishes++;
        // The duration is measured from the start time that PublishEvent passed in.
        long endTimNs = time.nanoseconds();
        log.info("Refreshed cell metrics for {} cells, {} tenants, {} partitions in {} ms",
            metadataImage.cells().cellIdToCell().size(), metadataImage.tenants().tenantIdToTenant().size(),
            totalPartitions,
            TimeUnit.NANOSECONDS.toMillis(endTimNs - startTimeNs));
    }

    /**
     * Creates an entry for any listed cell that has none, then adds the tenant to its incoming
     * set.
     */
    void addIncomingTenantMetricForAllTenantCells(final Map<Integer, CellControllerMetrics.CellMetrics> cellMetrics, final List<Integer> cellIds, final String tenantName) {
        for (int cellId : cellIds) {
            CellControllerMetrics.CellMetrics targetCellMetrics = cellMetrics.computeIfAbsent(cellId, __ -> new CellControllerMetrics.CellMetrics());
            targetCellMetrics.incomingTenants.add(tenantName);
        }
    }

    void schedulePublishEvent(long startTimeNs) {
        // The deadline is absolute: the given start plus one period.
        long delayNs = startTimeNs + updatePeriodNs;
        queue.scheduleDeferred(PUBLISH_EVENT_NAME,
            new EventQueue.EarliestDeadlineFunction(delayNs),
            new PublishEvent());
    }

    long numPublishes() {
        return numPublishes;
    }

    @Override
    public void close() throws InterruptedException {
        // The pending publish is cancelled first. Closing the queue then runs CleanupEvent, which
        // closes the metrics.
        queue.cancelDeferred(PUBLISH_EVENT_NAME);
        queue.close();
    }
}
