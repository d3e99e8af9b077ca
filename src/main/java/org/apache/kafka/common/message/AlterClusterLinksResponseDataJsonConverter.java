/*
 * Converts AlterClusterLinksResponseData and its AlterClusterLinkResult entries between Java
 * objects and Jackson JSON trees. The outer read checks throttleTimeMs, errorCode, errorMessage
 * and the results array in that order, and passes each array element to the nested converter with
 * the same version. Every field in both classes is mandatory, so a missing key raises a
 * RuntimeException. errorMessage may be JSON null, which maps to a Java null. Write emits every
 * field and uses NullNode for a null message, so its output carries each key that read requires.
 */
package org.apache.kafka.common.message;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.IntNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.ShortNode;
import com.fasterxml.jackson.databind.node.TextNode;

import java.util.ArrayList;

import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.message.AlterClusterLinksResponseData.AlterClusterLinkResult;
import org.apache.kafka.common.protocol.MessageUtil;

public class AlterClusterLinksResponseDataJsonConverter {
    /**
     * Fields are checked in a fixed order, so when several are missing, only the first one in that
     * order is reported.
     */
    public static AlterClusterLinksResponseData read(JsonNode _node, short _version) {
        AlterClusterLinksResponseData _object = new AlterClusterLinksResponseData();
        JsonNode _throttleTimeMsNode = _node.get("throttleTimeMs");
        if (_throttleTimeMsNode == null) {
            throw new RuntimeException("AlterClusterLinksResponseData: unable to locate field 'throttleTimeMs', which is mandatory in version " + _version);
        } else {
            _object.throttleTimeMs = MessageUtil.jsonNodeToInt(_throttleTimeMsNode, "AlterClusterLinksResponseData");
        }
        JsonNode _errorCodeNode = _node.get("errorCode");
        if (_errorCodeNode == null) {
            throw new RuntimeException("AlterClusterLinksResponseData: unable to locate field 'errorCode', which is mandatory in version " + _version);
        } else {
            _object.errorCode = MessageUtil.jsonNodeToShort(_errorCodeNode, "AlterClusterLinksResponseData");
        }
        JsonNode _errorMessageNode = _node.get("errorMessage");
        // An absent key and a JSON null are treated differently: an absent key throws, while null
        // is stored as a Java null.
        if (_errorMessageNode == null) {
            throw new RuntimeException("AlterClusterLinksResponseData: unable to locate field 'errorMessage', which is mandatory in version " + _version);
        } else {
            if (_errorMessageNode.isNull()) {
                _object.errorMessage = null;
            } else {
                // Any other non-string value, such as a number, is rejected instead of being
                // converted to text.
                if (!_errorMessageNode.isTextual()) {
                    throw new RuntimeException("AlterClusterLinksResponseData expected a string type, but got " + _node.getNodeType());
                }
                _object.errorMessage = _errorMessageNode.asText();
            }
        }
        JsonNode _alterClusterLinkResultsNode = _node.get("alterClusterLinkResults");
        if (_alterClusterLinkResultsNode == null) {
            throw new RuntimeException("AlterClusterLinksResponseData: unable to locate field 'alterClusterLinkResults', which is mandatory in version " + _version);
        } else {
            if (!_alterClusterLinkResultsNode.isArray()) {
                throw new RuntimeException("AlterClusterLinksResponseData expected a JSON array, but got " + _node.getNodeType());
            }
            // Presized to the array length, and an empty JSON array gives an empty, non-null list.
            ArrayList<AlterClusterLinkResult> _collection = new ArrayList<AlterClusterLinkResult>(_alterClusterLinkResultsNode.size());
            _object.alterClusterLinkResults = _collection;
            for (JsonNode _element : _alterClusterLinkResultsNode) {
                _collection.add(AlterClusterLinkResultJsonConverter.read(_element, _version));
            }
        }
        return _object;
    }
    /**
     * Unlike the request converter, this write omits nothing for defaults; for example, errorCode
     * 0 is still written as "errorCode": 0.
     */
    public static JsonNode write(AlterClusterLinksResponseData _object, short _version, boolean _serializeRecords) {
        ObjectNode _node = new ObjectNode(JsonNodeFactory.instance);
        _node.set("throttleTimeMs", new IntNode(_object.throttleTimeMs));
        _node.set("errorCode", new ShortNode(_object.errorCode));
        // A null message becomes NullNode, so the key stays present; read treats a missing
        // errorMessage as an error.
        if (_object.errorMessage == null) {
            _node.set("errorMessage", NullNode.instance);
        } else {
            _node.set("errorMessage", new TextNode(_object.errorMessage));
        }
        ArrayNode _alterClusterLinkResultsArray = new ArrayNode(JsonNodeFactory.instance);
        for (AlterClusterLinkResult _element : _object.alterClusterLinkResults) {
            _alterClusterLinkResultsArray.add(AlterClusterLinkResultJsonConverter.write(_element, _version, _serializeRecords));
        }
        _node.set("alterClusterLinkResults", _alterClusterLinkResultsArray);
        return _node;
    }
    public static JsonNode write(AlterClusterLinksResponseData _object, short _version) {
        return write(_object, _version, true);
    }
    /**
     * Maps one per-link result. errorCode, errorMessage and linkId are all mandatory, and
     * errorMessage is nullable just as at the top level.
     */
    public static class AlterClusterLinkResultJsonConverter {
        public static AlterClusterLinkResult read(JsonNode _node, short _version) {
            AlterClusterLinkResult _object = new AlterClusterLinkResult();
            JsonNode _errorCodeNode = _node.get("errorCode");
            if (_errorCodeNode == null) {
                throw new RuntimeException("AlterClusterLinkResult: unable to locate field 'errorCode', which is mandatory in version " + _version);
            } else {
                _object.errorCode = MessageUtil.jsonNodeToShort(_errorCodeNode, "AlterClusterLinkResult");
            }
            JsonNode _errorMessageNode = _node.get("errorMessage");
            if (_errorMessageNode == null) {
                throw new RuntimeException("AlterClusterLinkResult: unable to locate field 'errorMessage', which is mandatory in version " + _version);
            } else {
                if (_errorMessageNode.isNull()) {
                    _object.errorMessage = null;
                } else {
                    if (!_errorMessageNode.isTextual()) {
                        throw new RuntimeException("AlterClusterLinkResult expected a string type, but got " + _node.getNodeType());
                    }
                    _object.errorMessage = _errorMessageNode.asText();
                }
            }
            JsonNode _linkIdNode = _node.get("linkId");
            if (_linkIdNode == null) {
                throw new RuntimeException("AlterClusterLinkResult: unable to locate field 'linkId', which is mandatory in version " + _version);
            } else {
                // linkId must be a JSON string and is parsed with Uuid.fromString, the same form
                // that write produces through toString.
                if (!_linkIdNode.isTextual()) {
                    throw new RuntimeException("AlterClusterLinkResult expected a JSON string type, but got " + _node.getNodeType());
                }
                _object.linkId = Uuid.fromString(_linkIdNode.asText());
            }
            return _object;
        }
        /**
         * Writes the three keys unconditionally, in the same order that read checks them.
         */
        public static JsonNode write(AlterClusterLinkResult _object, short _version, boolean _serializeRecords) {
            ObjectNode _node = new ObjectNode(JsonNodeFactory.instance);
            _node.set("errorCode", new ShortNode(_object.errorCode));
            if (_object.errorMessage == null) {
                _node.set("errorMessage", NullNode.instance);
            } else {
                _node.set("errorMessage", new TextNode(_object.errorMessage));
            }
            _node.set("linkId", new TextNode(_object.linkId.toString()));
            return _node;
        }
        public static JsonNode write(AlterClusterLinkResult _object, short _version) {
            return write(_object, _version, true);
        }
    }
}
