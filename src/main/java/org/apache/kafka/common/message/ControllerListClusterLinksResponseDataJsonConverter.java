/*
 * Converts ControllerListClusterLinksResponseData to and from a Jackson JSON tree. read walks the
 * top-level object field by field, then hands each element of the links array to
 * LinkDataJsonConverter.read with the same version. write mirrors this: it builds an ObjectNode
 * and delegates each link to LinkDataJsonConverter.write. All methods are static and keep no state
 * between calls. No field depends on the version, so read rejects any tree lacking a field, and
 * write always emits every field.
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
import org.apache.kafka.common.message.ControllerListClusterLinksResponseData.LinkData;
import org.apache.kafka.common.protocol.MessageUtil;

public class ControllerListClusterLinksResponseDataJsonConverter {
    /**
     * Builds a new response object from a JSON object node. The version appears only in error
     * messages and is passed down to each link. Any missing field throws a RuntimeException, so a
     * partly filled object is never returned.
     */
    public static ControllerListClusterLinksResponseData read(JsonNode _node, short _version) {
        ControllerListClusterLinksResponseData _object = new ControllerListClusterLinksResponseData();
        JsonNode _throttleTimeMsNode = _node.get("throttleTimeMs");
        if (_throttleTimeMsNode == null) {
            throw new RuntimeException("ControllerListClusterLinksResponseData: unable to locate field 'throttleTimeMs', which is mandatory in version " + _version);
        } else {
            // The message name is passed so a conversion failure can name the message it came
            // from.
            _object.throttleTimeMs = MessageUtil.jsonNodeToInt(_throttleTimeMsNode, "ControllerListClusterLinksResponseData");
        }
        JsonNode _errorCodeNode = _node.get("errorCode");
        if (_errorCodeNode == null) {
            throw new RuntimeException("ControllerListClusterLinksResponseData: unable to locate field 'errorCode', which is mandatory in version " + _version);
        } else {
            _object.errorCode = MessageUtil.jsonNodeToShort(_errorCodeNode, "ControllerListClusterLinksResponseData");
        }
        JsonNode _errorMessageNode = _node.get("errorMessage");
        if (_errorMessageNode == null) {
            throw new RuntimeException("ControllerListClusterLinksResponseData: unable to locate field 'errorMessage', which is mandatory in version " + _version);
        } else {
            // errorMessage is nullable: a JSON null maps to a Java null. Any other value must be a
            // string, so a number such as 5 is rejected rather than read as "5" by asText.
            if (_errorMessageNode.isNull()) {
                _object.errorMessage = null;
            } else {
                if (!_errorMessageNode.isTextual()) {
                    throw new RuntimeException("ControllerListClusterLinksResponseData expected a string type, but got " + _node.getNodeType());
                }
                _object.errorMessage = _errorMessageNode.asText();
            }
        }
        JsonNode _linksNode = _node.get("links");
        if (_linksNode == null) {
            throw new RuntimeException("ControllerListClusterLinksResponseData: unable to locate field 'links', which is mandatory in version " + _version);
        } else {
            if (!_linksNode.isArray()) {
                throw new RuntimeException("ControllerListClusterLinksResponseData expected a JSON array, but got " + _node.getNodeType());
            }
            // The list is presized to the array length and attached to the object before it is
            // filled. An empty array yields an empty list, not null.
            ArrayList<LinkData> _collection = new ArrayList<LinkData>(_linksNode.size());
            _object.links = _collection;
            for (JsonNode _element : _linksNode) {
                // Each element goes through the nested converter, so a link that lacks any of its
                // own fields fails the whole read.
                _collection.add(LinkDataJsonConverter.read(_element, _version));
            }
        }
        return _object;
    }
    /**
     * Emits every field whatever the version. A null errorMessage becomes a JSON null so that read
     * restores it as null. _serializeRecords is only handed on to each link's write.
     */
    public static JsonNode write(ControllerListClusterLinksResponseData _object, short _version, boolean _serializeRecords) {
        ObjectNode _node = new ObjectNode(JsonNodeFactory.instance);
        _node.set("throttleTimeMs", new IntNode(_object.throttleTimeMs));
        _node.set("errorCode", new ShortNode(_object.errorCode));
        if (_object.errorMessage == null) {
            _node.set("errorMessage", NullNode.instance);
        } else {
            _node.set("errorMessage", new TextNode(_object.errorMessage));
        }
        ArrayNode _linksArray = new ArrayNode(JsonNodeFactory.instance);
        for (LinkData _element : _object.links) {
            _linksArray.add(LinkDataJsonConverter.write(_element, _version, _serializeRecords));
        }
        _node.set("links", _linksArray);
        return _node;
    }
    /**
     * Shorthand that serializes with _serializeRecords set to true.
     */
    public static JsonNode write(ControllerListClusterLinksResponseData _object, short _version) {
        return write(_object, _version, true);
    }
    
    /**
     * Converts a single LinkData entry. The outer converter calls it once per element of the links
     * array, in both directions.
     */
    public static class LinkDataJsonConverter {
        /**
         * Like the outer read, every key must be present in every version, and the version is used
         * only in error messages.
         */
        public static LinkData read(JsonNode _node, short _version) {
            LinkData _object = new LinkData();
            JsonNode _errorCodeNode = _node.get("errorCode");
            if (_errorCodeNode == null) {
                throw new RuntimeException("LinkData: unable to locate field 'errorCode', which is mandatory in version " + _version);
            } else {
                _object.errorCode = MessageUtil.jsonNodeToShort(_errorCodeNode, "LinkData");
            }
            JsonNode _errorMessageNode = _node.get("errorMessage");
            if (_errorMessageNode == null) {
                throw new RuntimeException("LinkData: unable to locate field 'errorMessage', which is mandatory in version " + _version);
            } else {
                if (_errorMessageNode.isNull()) {
                    _object.errorMessage = null;
                } else {
                    if (!_errorMessageNode.isTextual()) {
                        throw new RuntimeException("LinkData expected a string type, but got " + _node.getNodeType());
                    }
                    _object.errorMessage = _errorMessageNode.asText();
                }
            }
            // linkName, localClusterId, remoteClusterId and linkMode follow the same rule as
            // errorMessage. The key must exist, but its value may be JSON null, which becomes a
            // Java null.
            JsonNode _linkNameNode = _node.get("linkName");
            if (_linkNameNode == null) {
                throw new RuntimeException("LinkData: unable to locate field 'linkName', which is mandatory in version " + _version);
            } else {
                if (_linkNameNode.isNull()) {
                    _object.linkName = null;
                } else {
                    if (!_linkNameNode.isTextual()) {
                        throw new RuntimeException("LinkData expected a string type, but got " + _node.getNodeType());
                    }
                    _object.linkName = _linkNameNode.asText();
                }
            }
            JsonNode _linkIdNode = _node.get("linkId");
            if (_linkIdNode == null) {
                throw new RuntimeException("LinkData: unable to locate field 'linkId', which is mandatory in version " + _version);
            } else {
                // linkId has no null branch. A JSON null fails this isTextual check, and only
                // string text reaches Uuid.fromString.
                if (!_linkIdNode.isTextual()) {
                    throw new RuntimeException("LinkData expected a JSON string type, but got " + _node.getNodeType());
                }
                _object.linkId = Uuid.fromString(_linkIdNode.asText());
            }
            JsonNode _localClusterIdNode = _node.get("localClusterId");
            if (_localClusterIdNode == null) {
                throw new RuntimeException("LinkData: unable to locate field 'localClusterId', which is mandatory in version " + _version);
            } else {
                if (_localClusterIdNode.isNull()) {
                    _object.localClusterId = null;
                } else {
                    if (!_localClusterIdNode.isTextual()) {
                        throw new RuntimeException("LinkData expected a string type, but got " + _node.getNodeType());
                    }
                    _object.localClusterId = _localClusterIdNode.asText();
                }
            }
            JsonNode _remoteClusterIdNode = _node.get("remoteClusterId");
            if (_remoteClusterIdNode == null) {
                throw new RuntimeException("LinkData: unable to locate field 'remoteClusterId', which is mandatory in version " + _version);
            } else {
                if (_remoteClusterIdNode.isNull()) {
                    _object.remoteClusterId = null;
                } else {
                    if (!_remoteClusterIdNode.isTextual()) {
                        throw new RuntimeException("LinkData expected a string type, but got " + _node.getNodeType());
                    }
                    _object.remoteClusterId = _remoteClusterIdNode.asText();
                }
            }
            JsonNode _linkModeNode = _node.get("linkMode");
            if (_linkModeNode == null) {
                throw new RuntimeException("LinkData: unable to locate field 'linkMode', which is mandatory in version " + _version);
            } else {
                if (_linkModeNode.isNull()) {
                    _object.linkMode = null;
                } else {
                    if (!_linkModeNode.isTextual()) {
                        throw new RuntimeException("LinkData expected a string type, but got " + _node.getNodeType());
                    }
                    _object.linkMode = _linkModeNode.asText();
                }
            }
            return _object;
        }
        /**
         * Writes all seven fields. Each nullable string maps null to NullNode, so a write followed
         * by a read keeps the null instead of turning it into text.
         */
        public static JsonNode write(LinkData _object, short _version, boolean _serializeRecords) {
            ObjectNode _node = new ObjectNode(JsonNodeFactory.instance);
            _node.set("errorCode", new ShortNode(_object.errorCode));
            if (_object.errorMessage == null) {
                _node.set("errorMessage", NullNode.instance);
            } else {
                _node.set("errorMessage", new TextNode(_object.errorMessage));
            }
            if (_object.linkName == null) {
                _node.set("linkName", NullNode.instance);
            } else {
                _node.set("linkName", new TextNode(_object.linkName));
            }
            // linkId is written in its string form, which read turns back into a Uuid with
            // Uuid.fromString.
            _node.set("linkId", new TextNode(_object.linkId.toString()));
            if (_object.localClusterId == null) {
                _node.set("localClusterId", NullNode.instance);
            } else {
                _node.set("localClusterId", new TextNode(_object.localClusterId));
            }
            if (_object.remoteClusterId == null) {
                _node.set("remoteClusterId", NullNode.instance);
            } else {
                _node.set("remoteClusterId", new TextNode(_object.remoteClusterId));
            }
            if (_object.linkMode == null) {
                _node.set("linkMode", NullNode.instance);
            } else {
                _node.set("linkMode", new TextNode(_object.linkMode));
            }
            return _node;
        }
        /**
         * Shorthand that serializes with _serializeRecords set to true.
         */
        public static JsonNode write(LinkData _object, short _version) {
            return write(_object, _version, true);
        }
    }
    
}
