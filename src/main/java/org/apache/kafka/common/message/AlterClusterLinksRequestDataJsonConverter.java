/*
 * Converts AlterClusterLinksRequestData and its nested AlterClusterLinkData entries between Java
 * objects and Jackson JSON trees. The top-level read and write handle the two outer fields and
 * pass every array element to the nested converter with the same version. Reading throws a
 * RuntimeException when a mandatory field is missing or has the wrong JSON type. Optional per-link
 * fields fall back to zero or empty defaults. Writing leaves out any optional field that holds its
 * default, and reading restores that default, so those values survive a write followed by a read
 * unchanged.
 */
package org.apache.kafka.common.message;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.IntNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.LongNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.ShortNode;
import com.fasterxml.jackson.databind.node.TextNode;

import java.util.ArrayList;

import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.message.AlterClusterLinksRequestData.AlterClusterLinkData;
import org.apache.kafka.common.protocol.MessageUtil;

public class AlterClusterLinksRequestDataJsonConverter {
    /**
     * Builds the object one field at a time, and both alterClusterLinks and timeoutMs must be
     * present. The version is passed down to the nested read and otherwise appears only in error
     * text.
     */
    public static AlterClusterLinksRequestData read(JsonNode _node, short _version) {
        AlterClusterLinksRequestData _object = new AlterClusterLinksRequestData();
        JsonNode _alterClusterLinksNode = _node.get("alterClusterLinks");
        if (_alterClusterLinksNode == null) {
            throw new RuntimeException("AlterClusterLinksRequestData: unable to locate field 'alterClusterLinks', which is mandatory in version " + _version);
        } else {
            // This check covers only the container; the nested read validates the shape of each
            // element.
            if (!_alterClusterLinksNode.isArray()) {
                throw new RuntimeException("AlterClusterLinksRequestData expected a JSON array, but got " + _node.getNodeType());
            }
            // The list is presized to the JSON array length and attached before it is filled, so
            // an empty array gives an empty, non-null list.
            ArrayList<AlterClusterLinkData> _collection = new ArrayList<AlterClusterLinkData>(_alterClusterLinksNode.size());
            _object.alterClusterLinks = _collection;
            for (JsonNode _element : _alterClusterLinksNode) {
                _collection.add(AlterClusterLinkDataJsonConverter.read(_element, _version));
            }
        }
        JsonNode _timeoutMsNode = _node.get("timeoutMs");
        if (_timeoutMsNode == null) {
            throw new RuntimeException("AlterClusterLinksRequestData: unable to locate field 'timeoutMs', which is mandatory in version " + _version);
        } else {
            // timeoutMs has no default here, so a missing key fails above instead of becoming
            // zero.
            _object.timeoutMs = MessageUtil.jsonNodeToInt(_timeoutMsNode, "AlterClusterLinksRequestData");
        }
        return _object;
    }
    /**
     * Always emits both alterClusterLinks and timeoutMs because neither is optional, and hands the
     * flag unchanged to each nested write.
     */
    public static JsonNode write(AlterClusterLinksRequestData _object, short _version, boolean _serializeRecords) {
        ObjectNode _node = new ObjectNode(JsonNodeFactory.instance);
        ArrayNode _alterClusterLinksArray = new ArrayNode(JsonNodeFactory.instance);
        for (AlterClusterLinkData _element : _object.alterClusterLinks) {
            _alterClusterLinksArray.add(AlterClusterLinkDataJsonConverter.write(_element, _version, _serializeRecords));
        }
        _node.set("alterClusterLinks", _alterClusterLinksArray);
        _node.set("timeoutMs", new IntNode(_object.timeoutMs));
        return _node;
    }
    /**
     * Convenience overload that writes with _serializeRecords set to true.
     */
    public static JsonNode write(AlterClusterLinksRequestData _object, short _version) {
        return write(_object, _version, true);
    }
    /**
     * Maps one link entry. linkId and alterClusterLinkOp are mandatory, and the six remaining
     * fields are optional, with defaults that mirror what write omits.
     */
    public static class AlterClusterLinkDataJsonConverter {
        public static AlterClusterLinkData read(JsonNode _node, short _version) {
            AlterClusterLinkData _object = new AlterClusterLinkData();
            JsonNode _linkIdNode = _node.get("linkId");
            if (_linkIdNode == null) {
                throw new RuntimeException("AlterClusterLinkData: unable to locate field 'linkId', which is mandatory in version " + _version);
            } else {
                // linkId must be a JSON string and is parsed with Uuid.fromString, which matches
                // the toString form that write emits.
                if (!_linkIdNode.isTextual()) {
                    throw new RuntimeException("AlterClusterLinkData expected a JSON string type, but got " + _node.getNodeType());
                }
                _object.linkId = Uuid.fromString(_linkIdNode.asText());
            }
            JsonNode _alterClusterLinkOpNode = _node.get("alterClusterLinkOp");
            if (_alterClusterLinkOpNode == null) {
                throw new RuntimeException("AlterClusterLinkData: unable to locate field 'alterClusterLinkOp', which is mandatory in version " + _version);
            } else {
                _object.alterClusterLinkOp = MessageUtil.jsonNodeToByte(_alterClusterLinkOpNode, "AlterClusterLinkData");
            }
            // An absent optional field takes the same default that write skips; for example, a
            // missing switchoverType becomes (byte) 0.
            JsonNode _switchoverTypeNode = _node.get("switchoverType");
            if (_switchoverTypeNode == null) {
                _object.switchoverType = (byte) 0;
            } else {
                _object.switchoverType = MessageUtil.jsonNodeToByte(_switchoverTypeNode, "AlterClusterLinkData");
            }
            JsonNode _switchoverTimestampNode = _node.get("switchoverTimestamp");
            if (_switchoverTimestampNode == null) {
                _object.switchoverTimestamp = 0L;
            } else {
                _object.switchoverTimestamp = MessageUtil.jsonNodeToLong(_switchoverTimestampNode, "AlterClusterLinkData");
            }
            JsonNode _switchoverStateNode = _node.get("switchoverState");
            if (_switchoverStateNode == null) {
                _object.switchoverState = (byte) 0;
            } else {
                _object.switchoverState = MessageUtil.jsonNodeToByte(_switchoverStateNode, "AlterClusterLinkData");
            }
            JsonNode _errorCodeNode = _node.get("errorCode");
            if (_errorCodeNode == null) {
                _object.errorCode = (short) 0;
            } else {
                _object.errorCode = MessageUtil.jsonNodeToShort(_errorCodeNode, "AlterClusterLinkData");
            }
            JsonNode _errorMessageNode = _node.get("errorMessage");
            // errorMessage defaults to the empty string, not null. A value that is present must be
            // textual, so a JSON null is rejected here.
            if (_errorMessageNode == null) {
                _object.errorMessage = "";
            } else {
                if (!_errorMessageNode.isTextual()) {
                    throw new RuntimeException("AlterClusterLinkData expected a string type, but got " + _node.getNodeType());
                }
                _object.errorMessage = _errorMessageNode.asText();
            }
            JsonNode _controlPlaneTimestampNode = _node.get("controlPlaneTimestamp");
            if (_controlPlaneTimestampNode == null) {
                _object.controlPlaneTimestamp = 0L;
            } else {
                _object.controlPlaneTimestamp = MessageUtil.jsonNodeToLong(_controlPlaneTimestampNode, "AlterClusterLinkData");
            }
            return _object;
        }
        public static JsonNode write(AlterClusterLinkData _object, short _version, boolean _serializeRecords) {
            ObjectNode _node = new ObjectNode(JsonNodeFactory.instance);
            _node.set("linkId", new TextNode(_object.linkId.toString()));
            // Byte-typed fields are written as ShortNode, which holds the byte widened to short;
            // read narrows it back through jsonNodeToByte.
            _node.set("alterClusterLinkOp", new ShortNode(_object.alterClusterLinkOp));
            // Each optional field is written only when it differs from its default. With
            // switchoverType 0 and switchoverTimestamp 0L, neither key appears; with
            // switchoverType 2, "switchoverType": 2 is written.
            if(_object.switchoverType != (byte) 0) {
                _node.set("switchoverType", new ShortNode(_object.switchoverType));
            }
            if(_object.switchoverTimestamp != 0L) {
                _node.set("switchoverTimestamp", new LongNode(_object.switchoverTimestamp));
            }
            if(_object.switchoverState != (byte) 0) {
                _node.set("switchoverState", new ShortNode(_object.switchoverState));
            }
            if(_object.errorCode != (short) 0) {
                _node.set("errorCode", new ShortNode(_object.errorCode));
            }
            // An empty errorMessage is dropped, so read finds no key and restores "".
            if(!_object.errorMessage.equals("")) {
                _node.set("errorMessage", new TextNode(_object.errorMessage));
            }
            if(_object.controlPlaneTimestamp != 0L) {
                _node.set("controlPlaneTimestamp", new LongNode(_object.controlPlaneTimestamp));
            }
            return _node;
        }
        public static JsonNode write(AlterClusterLinkData _object, short _version) {
            return write(_object, _version, true);
        }
    }
}
