/*
 * Round-trips cluster link, offset range and cell request and response messages through their JSON
 * converters, and checks how a read refuses bad input. Each test builds a message, writes it at
 * one version and reads it back equal. It then edits the JSON tree in place, removing a field or
 * setting it to null. The read must then fail with a message naming the field or the expected
 * type. The converters are static and keep no state, so one tree can be edited and read again.
 */
package org.apache.kafka.common.message;

import java.util.List;

import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.errors.UnsupportedVersionException;
import org.apache.kafka.common.message.AlterClusterLinksRequestData.AlterClusterLinkData;
import org.apache.kafka.common.message.AlterClusterLinksResponseData.AlterClusterLinkResult;
import org.apache.kafka.common.message.ControllerListClusterLinksResponseData.LinkData;
import org.apache.kafka.common.message.ResolveOffsetRangeResponseData.BrokerMetadata;
import org.apache.kafka.common.message.ResolveOffsetRangeResponseData.EncryptionKeyData;
import org.apache.kafka.common.message.ResolveOffsetRangeResponseData.ResolveOffsetPartitionResponse;
import org.apache.kafka.common.message.ResolveOffsetRangeResponseData.ResolveOffsetRangeTopicResponse;
import org.apache.kafka.common.message.ResolveOffsetRangeResponseData.SegmentFileMetadata;
import org.apache.kafka.common.message.ResolveOffsetRangeResponseData.TenantMetadataData;
import org.apache.kafka.common.message.ResolveOffsetRangeResponseData.TieredSegmentMetadata;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MessageJsonConvertersTest {
    /**
     * Accepts any RuntimeException whose message contains the expected text, so the check does not
     * depend on the exception class.
     */
    private static void assertRefused(String expected, Executable read) {
        RuntimeException e = assertThrows(RuntimeException.class, read);
        assertTrue(e.getMessage().contains(expected), e.getMessage());
    }

    @Test
    void alterClusterLinksRequest() {
        // The second link sets only its id, so all its other fields keep their defaults.
        AlterClusterLinksRequestData request = new AlterClusterLinksRequestData().setTimeoutMs(3000)
            .setAlterClusterLinks(List.of(
                new AlterClusterLinkData().setLinkId(Uuid.randomUuid()).setAlterClusterLinkOp((byte) 2)
                    .setSwitchoverType((byte) 1).setSwitchoverTimestamp(17L).setSwitchoverState((byte) 3)
                    .setErrorCode((short) 5).setErrorMessage("late").setControlPlaneTimestamp(18L),
                new AlterClusterLinkData().setLinkId(Uuid.randomUuid())));
        ObjectNode json = (ObjectNode) AlterClusterLinksRequestDataJsonConverter.write(request, (short) 0);
        assertEquals(request, AlterClusterLinksRequestDataJsonConverter.read(json, (short) 0));
        // The second link's errorMessage kept its default, so write left that tagged field out of
        // the JSON.
        assertFalse(json.get("alterClusterLinks").get(1).has("errorMessage"), "a default tagged field is left out");
        ((ObjectNode) json.get("alterClusterLinks").get(0)).set("errorMessage", NullNode.instance);
        // Null is refused for this errorMessage, because the read expects a string.
        assertRefused("expected a string type", () -> AlterClusterLinksRequestDataJsonConverter.read(json, (short) 0));
    }

    @Test
    void alterClusterLinksResponse() {
        // The top-level errorMessage is null yet round-trips, so null is accepted in that field.
        AlterClusterLinksResponseData response = new AlterClusterLinksResponseData().setThrottleTimeMs(1)
            .setErrorCode((short) 0).setErrorMessage(null)
            .setAlterClusterLinkResults(List.of(new AlterClusterLinkResult().setErrorCode((short) 7)
                .setErrorMessage("no link").setLinkId(Uuid.randomUuid())));
        ObjectNode json = (ObjectNode) AlterClusterLinksResponseDataJsonConverter.write(response, (short) 0);
        assertEquals(response, AlterClusterLinksResponseDataJsonConverter.read(json, (short) 0));
        ((ObjectNode) json.get("alterClusterLinkResults").get(0)).remove("linkId");
        // linkId is mandatory, and the failure message names it in quotes.
        assertRefused("'linkId'", () -> AlterClusterLinksResponseDataJsonConverter.read(json, (short) 0));
    }

    @Test
    void controllerListClusterLinksRequest() {
        ControllerListClusterLinksRequestData request = new ControllerListClusterLinksRequestData()
            .setLinkIds(List.of(Uuid.randomUuid(), Uuid.randomUuid())).setTimeoutMs(500);
        ObjectNode json = (ObjectNode) ControllerListClusterLinksRequestDataJsonConverter.write(request, (short) 0);
        assertEquals(request, ControllerListClusterLinksRequestDataJsonConverter.read(json, (short) 0));
        json.remove("linkIds");
        // A missing linkIds array is refused the same way, by name.
        assertRefused("'linkIds'", () -> ControllerListClusterLinksRequestDataJsonConverter.read(json, (short) 0));
    }

    @Test
    void controllerListClusterLinksResponse() {
        ControllerListClusterLinksResponseData response = new ControllerListClusterLinksResponseData()
            .setThrottleTimeMs(2).setErrorCode((short) 0).setErrorMessage(null)
            .setLinks(List.of(new LinkData().setErrorCode((short) 0).setErrorMessage(null).setLinkName("east")
                .setLinkId(Uuid.randomUuid()).setLocalClusterId("lkc-1").setRemoteClusterId(null).setLinkMode("SOURCE")));
        ObjectNode json = (ObjectNode) ControllerListClusterLinksResponseDataJsonConverter.write(response, (short) 0);
        assertEquals(response, ControllerListClusterLinksResponseDataJsonConverter.read(json, (short) 0));
        ((ObjectNode) json.get("links").get(0)).remove("remoteClusterId");
        // Although it may be null, remoteClusterId must be present as a key, so dropping it fails
        // the read.
        assertRefused("'remoteClusterId'", () -> ControllerListClusterLinksResponseDataJsonConverter.read(json, (short) 0));
    }

    @Test
    void resolveOffsetRangeResponse() {
        // Nested struct arrays, a byte array and nullable fields in one message exercise each
        // nested converter.
        ResolveOffsetRangeResponseData response = new ResolveOffsetRangeResponseData().setThrottleTimeMs(0)
            .setEncryptionKeys(List.of(new EncryptionKeyData().setKeySha("sha").setEncryptedDek(new byte[] {1, 2})))
            .setTenantMetadata(List.of(new TenantMetadataData().setTenantId("t1").setPathToTenantMetadata("t1/meta")))
            .setTopics(List.of(new ResolveOffsetRangeTopicResponse().setTopicId(Uuid.randomUuid()).setPartitions(List.of(
                new ResolveOffsetPartitionResponse().setPartitionIndex(4).setErrorMessage(null)
                    .setBrokerRange(new BrokerMetadata().setStartOffset(90L).setEndOffset(120L))
                    .setTieredSegmentRange(List.of(new TieredSegmentMetadata().setStartOffset(0L).setEndOffset(89L)
                        .setSegmentFiles(List.of(new SegmentFileMetadata().setFragmentTypeByte((byte) 1).setLocator("a/b.segment")
                            .setStartBytePosition(0L).setEndBytePosition(4096L).setEncryptionKeySha("sha").setTenantId("t1"))))),
                new ResolveOffsetPartitionResponse().setPartitionIndex(5).setErrorCode((short) 3).setErrorMessage("unknown")
                    .setTieredSegmentRange(null).setBrokerRange(null)))));
        assertEquals(response, ResolveOffsetRangeResponseDataJsonConverter.read(
            ResolveOffsetRangeResponseDataJsonConverter.write(response, (short) 1), (short) 1));
        // Writing this message at version 0 fails with UnsupportedVersionException.
        assertThrows(UnsupportedVersionException.class,
            () -> ResolveOffsetRangeResponseDataJsonConverter.write(response, (short) 0));
    }

    @Test
    void unAssignBrokersFromCellRequest() {
        UnAssignBrokersFromCellRequestData request = new UnAssignBrokersFromCellRequestData()
            .setCellId(3).setBrokerIds(List.of(1, 2)).setForce(true);
        ObjectNode json = (ObjectNode) UnAssignBrokersFromCellRequestDataJsonConverter.write(request, (short) 1);
        assertEquals(request, UnAssignBrokersFromCellRequestDataJsonConverter.read(json, (short) 1));
        json.remove("force");
        // With force removed, a version 0 read still succeeds and leaves force false, so version 0
        // does not read that field.
        assertFalse(UnAssignBrokersFromCellRequestDataJsonConverter.read(json, (short) 0).force());
        // At version 1 the same tree is refused, and the failure message names force.
        assertRefused("'force'", () -> UnAssignBrokersFromCellRequestDataJsonConverter.read(json, (short) 1));
    }
}
