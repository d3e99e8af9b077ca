/*
 * Converts ControllerListClusterLinksRequestData, a list of link ids plus a timeout, between the
 * Java object and a Jackson JSON tree. Read requires both linkIds and timeoutMs, and throws a
 * RuntimeException when either is missing or when linkIds is not an array of strings. Write always
 * emits both keys.
 */
package org.apache.kafka.common.message;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.IntNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import java.util.ArrayList;

import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.protocol.MessageUtil;

public class ControllerListClusterLinksRequestDataJsonConverter {
    public static ControllerListClusterLinksRequestData read(JsonNode _node, short _version) {
        ControllerListClusterLinksRequestData _object = new ControllerListClusterLinksRequestData();
        JsonNode _linkIdsNode = _node.get("linkIds");
        if (_linkIdsNode == null) {
            throw new RuntimeException("ControllerListClusterLinksRequestData: unable to locate field 'linkIds', which is mandatory in version " + _version);
        } else {
            if (!_linkIdsNode.isArray()) {
                throw new RuntimeException("ControllerListClusterLinksRequestData expected a JSON array, but got " + _node.getNodeType());
            }
            // Presized to the array length; an empty JSON array gives an empty, non-null list.
            ArrayList<Uuid> _collection = new ArrayList<Uuid>(_linkIdsNode.size());
            _object.linkIds = _collection;
            for (JsonNode _element : _linkIdsNode) {
                // Each id must be a JSON string before Uuid.fromString parses it, and one bad
                // element aborts the whole read.
                if (!_element.isTextual()) {
                    throw new RuntimeException("ControllerListClusterLinksRequestData element expected a JSON string type, but got " + _node.getNodeType());
                }
                _collection.add(Uuid.fromString(_element.asText()));
            }
        }
        JsonNode _timeoutMsNode = _node.get("timeoutMs");
        if (_timeoutMsNode == null) {
            throw new RuntimeException("ControllerListClusterLinksRequestData: unable to locate field 'timeoutMs', which is mandatory in version " + _version);
        } else {
            // timeoutMs has no default, so a missing key fails above instead of becoming zero.
            _object.timeoutMs = MessageUtil.jsonNodeToInt(_timeoutMsNode, "ControllerListClusterLinksRequestData");
        }
        return _object;
    }
    public static JsonNode write(ControllerListClusterLinksRequestData _object, short _version, boolean _serializeRecords) {
        ObjectNode _node = new ObjectNode(JsonNodeFactory.instance);
        ArrayNode _linkIdsArray = new ArrayNode(JsonNodeFactory.instance);
        for (Uuid _element : _object.linkIds) {
            // Ids are written through Uuid.toString, the same text form that read parses back; an
            // empty list produces [].
            _linkIdsArray.add(new TextNode(_element.toString()));
        }
        _node.set("linkIds", _linkIdsArray);
        _node.set("timeoutMs", new IntNode(_object.timeoutMs));
        return _node;
    }
    /**
     * Convenience overload that writes with _serializeRecords set to true.
     */
    public static JsonNode write(ControllerListClusterLinksRequestData _object, short _version) {
        return write(_object, _version, true);
    }
}
