/*
 * Converts ClusterLinkChangeRecord and its nested switchover metadata record between Jackson JSON
 * trees and record objects, with the fields expected depending on the record version. Each read
 * walks an object node one field at a time: a missing mandatory key or a wrongly typed value
 * throws RuntimeException, and an absent optional key gets its default. Each write builds a fresh
 * ObjectNode and leaves out fields that hold their default or that the version does not have. The
 * outer converter passes the switchoverMetadata node, the same version and the same flag to the
 * nested converter, so both levels agree on which fields exist.
 */
package org.apache.kafka.common.metadata;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.BooleanNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.LongNode;
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.ShortNode;
import com.fasterxml.jackson.databind.node.TextNode;

import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.errors.UnsupportedVersionException;
import org.apache.kafka.common.protocol.MessageUtil;

/**
 * Holds only static methods, so no state is kept between calls and calls may come in any order.
 */
public class ClusterLinkChangeRecordJsonConverter {
    /**
     * Builds a new record from an object node. For example, with no linkMode key the result's
     * linkMode is "DESTINATION" at version 0, while the same input throws at version 1.
     */
    public static ClusterLinkChangeRecord read(JsonNode _node, short _version) {
        ClusterLinkChangeRecord _object = new ClusterLinkChangeRecord();
        JsonNode _clusterLinkNameNode = _node.get("clusterLinkName");
        // This key is required at every version, unlike linkMode, which becomes required only from
        // version 1.
        if (_clusterLinkNameNode == null) {
            throw new RuntimeException("ClusterLinkChangeRecord: unable to locate field 'clusterLinkName', which is mandatory in version " + _version);
        } else {
            if (!_clusterLinkNameNode.isTextual()) {
                throw new RuntimeException("ClusterLinkChangeRecord expected a string type, but got " + _node.getNodeType());
            }
            _object.clusterLinkName = _clusterLinkNameNode.asText();
        }
        JsonNode _clusterLinkIdNode = _node.get("clusterLinkId");
        if (_clusterLinkIdNode == null) {
            throw new RuntimeException("ClusterLinkChangeRecord: unable to locate field 'clusterLinkId', which is mandatory in version " + _version);
        } else {
            if (!_clusterLinkIdNode.isTextual()) {
                throw new RuntimeException("ClusterLinkChangeRecord expected a JSON string type, but got " + _node.getNodeType());
            }
            // Only the JSON type is checked here; parsing the text's format is left to
            // Uuid.fromString.
            _object.clusterLinkId = Uuid.fromString(_clusterLinkIdNode.asText());
        }
        JsonNode _remoteClusterIdNode = _node.get("remoteClusterId");
        if (_remoteClusterIdNode == null) {
            throw new RuntimeException("ClusterLinkChangeRecord: unable to locate field 'remoteClusterId', which is mandatory in version " + _version);
        } else {
            if (!_remoteClusterIdNode.isTextual()) {
                throw new RuntimeException("ClusterLinkChangeRecord expected a string type, but got " + _node.getNodeType());
            }
            _object.remoteClusterId = _remoteClusterIdNode.asText();
        }
        // tenantPrefix is optional at every version. An absent key and an explicit JSON null both
        // leave the field null, which matches write omitting the key when the field is null.
        JsonNode _tenantPrefixNode = _node.get("tenantPrefix");
        if (_tenantPrefixNode == null) {
            _object.tenantPrefix = null;
        } else {
            if (_tenantPrefixNode.isNull()) {
                _object.tenantPrefix = null;
            } else {
                if (!_tenantPrefixNode.isTextual()) {
                    throw new RuntimeException("ClusterLinkChangeRecord expected a string type, but got " + _node.getNodeType());
                }
                _object.tenantPrefix = _tenantPrefixNode.asText();
            }
        }
        JsonNode _linkModeNode = _node.get("linkMode");
        if (_linkModeNode == null) {
            // linkMode does not exist at version 0, so its absence there yields the default
            // instead of an error.
            if (_version >= 1) {
                throw new RuntimeException("ClusterLinkChangeRecord: unable to locate field 'linkMode', which is mandatory in version " + _version);
            } else {
                _object.linkMode = "DESTINATION";
            }
        } else {
            if (!_linkModeNode.isTextual()) {
                throw new RuntimeException("ClusterLinkChangeRecord expected a string type, but got " + _node.getNodeType());
            }
            _object.linkMode = _linkModeNode.asText();
        }
        JsonNode _switchoverMetadataNode = _node.get("switchoverMetadata");
        // The key must be present, but its value may be JSON null. The write method emits that
        // null for a null field, so a null value survives a write followed by a read.
        if (_switchoverMetadataNode == null) {
            throw new RuntimeException("ClusterLinkChangeRecord: unable to locate field 'switchoverMetadata', which is mandatory in version " + _version);
        } else {
            if (_switchoverMetadataNode.isNull()) {
                _object.switchoverMetadata = null;
            } else {
                // The same version is passed down, which keeps the nested record's version-gated
                // fields consistent with the outer record.
                _object.switchoverMetadata = ClusterLinkSwitchoverMetadataRecordJsonConverter.read(_switchoverMetadataNode, _version);
            }
        }
        return _object;
    }
    /**
     * Produces the JSON form of the record for the given version. _serializeRecords is never read
     * at this level; it is only forwarded to the nested converter.
     */
    public static JsonNode write(ClusterLinkChangeRecord _object, short _version, boolean _serializeRecords) {
        ObjectNode _node = new ObjectNode(JsonNodeFactory.instance);
        _node.set("clusterLinkName", new TextNode(_object.clusterLinkName));
        // Writes the id's string form, which read turns back into a Uuid through Uuid.fromString.
        _node.set("clusterLinkId", new TextNode(_object.clusterLinkId.toString()));
        _node.set("remoteClusterId", new TextNode(_object.remoteClusterId));
        // A null tenantPrefix is written as no key at all, not as JSON null; read treats both
        // cases the same.
        if (_object.tenantPrefix != null) {
            _node.set("tenantPrefix", new TextNode(_object.tenantPrefix));
        }
        // At version 1 and above, linkMode is always written. At version 0 there is no linkMode
        // field, so only the default may be dropped silently: "DESTINATION" writes nothing, and
        // any other value throws.
        if (_version >= 1) {
            _node.set("linkMode", new TextNode(_object.linkMode));
        } else {
            if (!_object.linkMode.equals("DESTINATION")) {
                throw new UnsupportedVersionException("Attempted to write a non-default linkMode at version " + _version);
            }
        }
        if (_object.switchoverMetadata == null) {
            _node.set("switchoverMetadata", NullNode.instance);
        } else {
            _node.set("switchoverMetadata", ClusterLinkSwitchoverMetadataRecordJsonConverter.write(_object.switchoverMetadata, _version, _serializeRecords));
        }
        return _node;
    }
    /**
     * Same as the three-argument write with _serializeRecords set to true.
     */
    public static JsonNode write(ClusterLinkChangeRecord _object, short _version) {
        return write(_object, _version, true);
    }
    
    /**
     * Converts the switchover metadata record nested inside the outer record, using the same
     * version rules.
     */
    public static class ClusterLinkSwitchoverMetadataRecordJsonConverter {
        /**
         * Builds the nested record. Numeric fields are converted, and checked, by the MessageUtil
         * helpers, which take the record name for their error messages.
         */
        public static ClusterLinkChangeRecord.ClusterLinkSwitchoverMetadataRecord read(JsonNode _node, short _version) {
            ClusterLinkChangeRecord.ClusterLinkSwitchoverMetadataRecord _object = new ClusterLinkChangeRecord.ClusterLinkSwitchoverMetadataRecord();
            JsonNode _switchoverTypeNode = _node.get("switchoverType");
            if (_switchoverTypeNode == null) {
                throw new RuntimeException("ClusterLinkSwitchoverMetadataRecord: unable to locate field 'switchoverType', which is mandatory in version " + _version);
            } else {
                _object.switchoverType = MessageUtil.jsonNodeToByte(_switchoverTypeNode, "ClusterLinkSwitchoverMetadataRecord");
            }
            JsonNode _switchoverTimestampNode = _node.get("switchoverTimestamp");
            if (_switchoverTimestampNode == null) {
                throw new RuntimeException("ClusterLinkSwitchoverMetadataRecord: unable to locate field 'switchoverTimestamp', which is mandatory in version " + _version);
            } else {
                _object.switchoverTimestamp = MessageUtil.jsonNodeToLong(_switchoverTimestampNode, "ClusterLinkSwitchoverMetadataRecord");
            }
            JsonNode _switchoverStateNode = _node.get("switchoverState");
            if (_switchoverStateNode == null) {
                throw new RuntimeException("ClusterLinkSwitchoverMetadataRecord: unable to locate field 'switchoverState', which is mandatory in version " + _version);
            } else {
                _object.switchoverState = MessageUtil.jsonNodeToByte(_switchoverStateNode, "ClusterLinkSwitchoverMetadataRecord");
            }
            JsonNode _errorCodeNode = _node.get("errorCode");
            if (_errorCodeNode == null) {
                throw new RuntimeException("ClusterLinkSwitchoverMetadataRecord: unable to locate field 'errorCode', which is mandatory in version " + _version);
            } else {
                _object.errorCode = MessageUtil.jsonNodeToShort(_errorCodeNode, "ClusterLinkSwitchoverMetadataRecord");
            }
            JsonNode _errorMessageNode = _node.get("errorMessage");
            if (_errorMessageNode == null) {
                throw new RuntimeException("ClusterLinkSwitchoverMetadataRecord: unable to locate field 'errorMessage', which is mandatory in version " + _version);
            } else {
                if (!_errorMessageNode.isTextual()) {
                    throw new RuntimeException("ClusterLinkSwitchoverMetadataRecord expected a string type, but got " + _node.getNodeType());
                }
                _object.errorMessage = _errorMessageNode.asText();
            }
            // controlPlaneTimestamp and isDeleted are optional when reading, even at version 0. A
            // missing key gives 0L or false, the same defaults that write omits, so such a record
            // survives a write followed by a read without these keys.
            JsonNode _controlPlaneTimestampNode = _node.get("controlPlaneTimestamp");
            if (_controlPlaneTimestampNode == null) {
                _object.controlPlaneTimestamp = 0L;
            } else {
                _object.controlPlaneTimestamp = MessageUtil.jsonNodeToLong(_controlPlaneTimestampNode, "ClusterLinkSwitchoverMetadataRecord");
            }
            JsonNode _isDeletedNode = _node.get("isDeleted");
            if (_isDeletedNode == null) {
                _object.isDeleted = false;
            } else {
                // A value of any JSON type other than boolean is rejected here, so no conversion
                // is made from strings or numbers.
                if (!_isDeletedNode.isBoolean()) {
                    throw new RuntimeException("ClusterLinkSwitchoverMetadataRecord expected Boolean type, but got " + _node.getNodeType());
                }
                _object.isDeleted = _isDeletedNode.asBoolean();
            }
            return _object;
        }
        /**
         * Produces the nested record's JSON form. _serializeRecords is accepted but not used in
         * this method.
         */
        public static JsonNode write(ClusterLinkChangeRecord.ClusterLinkSwitchoverMetadataRecord _object, short _version, boolean _serializeRecords) {
            ObjectNode _node = new ObjectNode(JsonNodeFactory.instance);
            // The byte fields switchoverType and switchoverState are widened into short nodes;
            // read narrows them back with MessageUtil.jsonNodeToByte.
            _node.set("switchoverType", new ShortNode(_object.switchoverType));
            _node.set("switchoverTimestamp", new LongNode(_object.switchoverTimestamp));
            _node.set("switchoverState", new ShortNode(_object.switchoverState));
            _node.set("errorCode", new ShortNode(_object.errorCode));
            _node.set("errorMessage", new TextNode(_object.errorMessage));
            // At version 1 and above, the timestamp is written only when it is non-zero; 0L is
            // left out and read restores it as 0L. At version 0 the field does not exist, so any
            // non-zero value throws.
            if (_version >= 1) {
                if (_object.controlPlaneTimestamp != 0L) {
                    _node.set("controlPlaneTimestamp", new LongNode(_object.controlPlaneTimestamp));
                }
            } else {
                if (_object.controlPlaneTimestamp != 0L) {
                    throw new UnsupportedVersionException("Attempted to write a non-default controlPlaneTimestamp at version " + _version);
                }
            }
            // isDeleted follows the same rule as controlPlaneTimestamp. Inside the branch the flag
            // is always true, so the key is written only as true.
            if (_version >= 1) {
                if (_object.isDeleted) {
                    _node.set("isDeleted", BooleanNode.valueOf(_object.isDeleted));
                }
            } else {
                if (_object.isDeleted) {
                    throw new UnsupportedVersionException("Attempted to write a non-default isDeleted at version " + _version);
                }
            }
            return _node;
        }
        /**
         * Same as the three-argument write with _serializeRecords set to true.
         */
        public static JsonNode write(ClusterLinkChangeRecord.ClusterLinkSwitchoverMetadataRecord _object, short _version) {
            return write(_object, _version, true);
        }
    }
}
