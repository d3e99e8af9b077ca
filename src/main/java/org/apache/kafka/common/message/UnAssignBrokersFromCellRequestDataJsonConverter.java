/*
 * Converts UnAssignBrokersFromCellRequestData to and from a Jackson JSON tree, with one field that
 * depends on the version. read requires cellId and brokerIds in every version, but requires force
 * only from version 1 and sets it to false for version 0. write emits force only from version 1. A
 * version 0 round trip therefore drops force: an object with force true is written without the key
 * and reads back with force false.
 */
package org.apache.kafka.common.message;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.BooleanNode;
import com.fasterxml.jackson.databind.node.IntNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;

import org.apache.kafka.common.protocol.MessageUtil;

public class UnAssignBrokersFromCellRequestDataJsonConverter {
    public static UnAssignBrokersFromCellRequestData read(JsonNode _node, short _version) {
        UnAssignBrokersFromCellRequestData _object = new UnAssignBrokersFromCellRequestData();
        JsonNode _cellIdNode = _node.get("cellId");
        if (_cellIdNode == null) {
            throw new RuntimeException("UnAssignBrokersFromCellRequestData: unable to locate field 'cellId', which is mandatory in version " + _version);
        } else {
            _object.cellId = MessageUtil.jsonNodeToInt(_cellIdNode, "UnAssignBrokersFromCellRequestData");
        }
        JsonNode _brokerIdsNode = _node.get("brokerIds");
        if (_brokerIdsNode == null) {
            throw new RuntimeException("UnAssignBrokersFromCellRequestData: unable to locate field 'brokerIds', which is mandatory in version " + _version);
        } else {
            if (!_brokerIdsNode.isArray()) {
                throw new RuntimeException("UnAssignBrokersFromCellRequestData expected a JSON array, but got " + _node.getNodeType());
            }
            // Each element is converted with jsonNodeToInt. An empty array gives an empty list,
            // not null.
            ArrayList<Integer> _collection = new ArrayList<Integer>(_brokerIdsNode.size());
            _object.brokerIds = _collection;
            for (JsonNode _element : _brokerIdsNode) {
                _collection.add(MessageUtil.jsonNodeToInt(_element, "UnAssignBrokersFromCellRequestData element"));
            }
        }
        JsonNode _forceNode = _node.get("force");
        if (_forceNode == null) {
            // A missing force key is an error from version 1 on. For version 0 its absence is
            // expected, and false is used.
            if (_version >= 1) {
                throw new RuntimeException("UnAssignBrokersFromCellRequestData: unable to locate field 'force', which is mandatory in version " + _version);
            } else {
                _object.force = false;
            }
        } else {
            // Only a JSON boolean is accepted. The string "true" or the number 1 is rejected.
            if (!_forceNode.isBoolean()) {
                throw new RuntimeException("UnAssignBrokersFromCellRequestData expected Boolean type, but got " + _node.getNodeType());
            }
            _object.force = _forceNode.asBoolean();
        }
        return _object;
    }
    public static JsonNode write(UnAssignBrokersFromCellRequestData _object, short _version, boolean _serializeRecords) {
        ObjectNode _node = new ObjectNode(JsonNodeFactory.instance);
        _node.set("cellId", new IntNode(_object.cellId));
        ArrayNode _brokerIdsArray = new ArrayNode(JsonNodeFactory.instance);
        for (Integer _element : _object.brokerIds) {
            _brokerIdsArray.add(new IntNode(_element));
        }
        _node.set("brokerIds", _brokerIdsArray);
        // Mirrors read: force is left out below version 1, so writing at version 0 loses a true
        // value.
        if (_version >= 1) {
            _node.set("force", BooleanNode.valueOf(_object.force));
        }
        return _node;
    }
    /**
     * Shorthand that serializes with _serializeRecords set to true.
     */
    public static JsonNode write(UnAssignBrokersFromCellRequestData _object, short _version) {
        return write(_object, _version, true);
    }
}
