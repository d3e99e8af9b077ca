/*
 * Checks the cluster link change record's JSON converter at both versions. A record with version 1
 * fields round-trips at version 1 but is refused at version 0. A copy trimmed to version 0 values
 * round-trips at version 0.
 */
package org.apache.kafka.common.metadata;

import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.errors.UnsupportedVersionException;
import org.apache.kafka.common.metadata.ClusterLinkChangeRecord.ClusterLinkSwitchoverMetadataRecord;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class ClusterLinkChangeRecordJsonConverterTest {
    @Test
    void recordGoesToJsonAndBackAndVersionZeroKeepsTheDefaultLinkMode() {
        ClusterLinkChangeRecord record = new ClusterLinkChangeRecord().setClusterLinkName("east")
            .setClusterLinkId(Uuid.randomUuid()).setRemoteClusterId("lkc-remote").setTenantPrefix("t1_")
            .setLinkMode("BIDIRECTIONAL")
            .setSwitchoverMetadata(new ClusterLinkSwitchoverMetadataRecord().setSwitchoverType((byte) 1)
                .setSwitchoverTimestamp(10L).setSwitchoverState((byte) 2).setErrorCode((short) 0)
                .setErrorMessage("").setControlPlaneTimestamp(11L).setIsDeleted(true));
        assertEquals(record, ClusterLinkChangeRecordJsonConverter.read(
            ClusterLinkChangeRecordJsonConverter.write(record, (short) 1), (short) 1));
        // Version 0 refuses this record, which carries link mode BIDIRECTIONAL and switchover
        // metadata.
        assertThrows(UnsupportedVersionException.class, () -> ClusterLinkChangeRecordJsonConverter.write(record, (short) 0));
        // duplicate gives a separate copy, so record is left unchanged; link mode DESTINATION with
        // no switchover metadata is what version 0 accepts.
        ClusterLinkChangeRecord v0 = record.duplicate().setLinkMode("DESTINATION").setSwitchoverMetadata(null);
        assertEquals(v0, ClusterLinkChangeRecordJsonConverter.read(
            ClusterLinkChangeRecordJsonConverter.write(v0, (short) 0), (short) 0));
    }
}
