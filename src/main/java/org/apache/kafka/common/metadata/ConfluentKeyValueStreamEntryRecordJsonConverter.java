/*
 * Converts the record to and from a Jackson JSON tree with the same version split as the binary
 * form: version 0 uses the entryKey and entryValue text properties, version 1 the entryKeyBytes
 * and entryValueBytes binary ones. read starts from a default record and fills each property
 * present, failing when one the version carries is missing. write emits only the version's
 * properties and refuses non-default values in the others. Unknown tagged fields do not appear in
 * the JSON.
 */
package org.apache.kafka.common.metadata;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.BinaryNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.ShortNode;
import com.fasterxml.jackson.databind.node.TextNode;

import java.util.Arrays;

import org.apache.kafka.common.errors.UnsupportedVersionException;
import org.apache.kafka.common.protocol.MessageUtil;
import org.apache.kafka.common.utils.Bytes;

public class ConfluentKeyValueStreamEntryRecordJsonConverter {
    /**
     * A missing property that the version does not carry keeps its default, so a version 1 tree
     * without entryKey yields "". A property that is present is read whatever the version.
     */
    public static ConfluentKeyValueStreamEntryRecord read(JsonNode _node, short _version) {
        ConfluentKeyValueStreamEntryRecord _object = new ConfluentKeyValueStreamEntryRecord();
        JsonNode _typeNode = _node.get("type");
        // type is required at every version, since both layouts start with it.
        if (_typeNode == null) {
            throw new RuntimeException("ConfluentKeyValueStreamEntryRecord: unable to locate field 'type', which is mandatory in version " + _version);
        } else {
            _object.type = MessageUtil.jsonNodeToShort(_typeNode, "ConfluentKeyValueStreamEntryRecord");
        }
        JsonNode _entryKeyNode = _node.get("entryKey");
        if (_entryKeyNode == null) {
            if (_version <= 0) {
                throw new RuntimeException("ConfluentKeyValueStreamEntryRecord: unable to locate field 'entryKey', which is mandatory in version " + _version);
            } else {
                _object.entryKey = "";
            }
        } else {
            // A present property must be textual; numbers or objects are rejected rather than
            // converted to text.
            if (!_entryKeyNode.isTextual()) {
                throw new RuntimeException("ConfluentKeyValueStreamEntryRecord expected a string type, but got " + _node.getNodeType());
            } else {
                _object.entryKey = _entryKeyNode.asText();
            }
        }
        JsonNode _entryValueNode = _node.get("entryValue");
        if (_entryValueNode == null) {
            if (_version <= 0) {
                throw new RuntimeException("ConfluentKeyValueStreamEntryRecord: unable to locate field 'entryValue', which is mandatory in version " + _version);
            } else {
                _object.entryValue = "";
            }
        } else {
            if (!_entryValueNode.isTextual()) {
                throw new RuntimeException("ConfluentKeyValueStreamEntryRecord expected a string type, but got " + _node.getNodeType());
            } else {
                _object.entryValue = _entryValueNode.asText();
            }
        }
        JsonNode _entryKeyBytesNode = _node.get("entryKeyBytes");
        if (_entryKeyBytesNode == null) {
            // From version 1 the bytes are mandatory, mirroring the binary layout; at version 0
            // their absence just leaves the empty array.
            if (_version >= 1) {
                throw new RuntimeException("ConfluentKeyValueStreamEntryRecord: unable to locate field 'entryKeyBytes', which is mandatory in version " + _version);
            } else {
                _object.entryKeyBytes = Bytes.EMPTY;
            }
        } else {
            _object.entryKeyBytes = MessageUtil.jsonNodeToBinary(_entryKeyBytesNode, "ConfluentKeyValueStreamEntryRecord");
        }
        JsonNode _entryValueBytesNode = _node.get("entryValueBytes");
        if (_entryValueBytesNode == null) {
            if (_version >= 1) {
                throw new RuntimeException("ConfluentKeyValueStreamEntryRecord: unable to locate field 'entryValueBytes', which is mandatory in version " + _version);
            } else {
                _object.entryValueBytes = Bytes.EMPTY;
            }
        } else {
            _object.entryValueBytes = MessageUtil.jsonNodeToBinary(_entryValueBytesNode, "ConfluentKeyValueStreamEntryRecord");
        }
        return _object;
    }
    
    /**
     * Puts the type into the node at every version; the other properties follow the same rules as
     * the binary write, so a record that the binary write accepts at a version is also accepted
     * here.
     */
    public static JsonNode write(ConfluentKeyValueStreamEntryRecord _object, short _version, boolean _serializeRecords) {
        ObjectNode _node = new ObjectNode(JsonNodeFactory.instance);
        _node.set("type", new ShortNode(_object.type));
        if (_version <= 0) {
            _node.set("entryKey", new TextNode(_object.entryKey));
        } else {
            if (!_object.entryKey.equals("")) {
                throw new UnsupportedVersionException("Attempted to write a non-default entryKey at version " + _version);
            }
        }
        if (_version <= 0) {
            _node.set("entryValue", new TextNode(_object.entryValue));
        } else {
            if (!_object.entryValue.equals("")) {
                throw new UnsupportedVersionException("Attempted to write a non-default entryValue at version " + _version);
            }
        }
        if (_version >= 1) {
            // Arrays.copyOf gives the BinaryNode its own array, so later changes to the record's
            // bytes leave the tree unchanged.
            _node.set("entryKeyBytes", new BinaryNode(Arrays.copyOf(_object.entryKeyBytes, _object.entryKeyBytes.length)));
        } else {
            if (_object.entryKeyBytes.length != 0) {
                throw new UnsupportedVersionException("Attempted to write a non-default entryKeyBytes at version " + _version);
            }
        }
        if (_version >= 1) {
            _node.set("entryValueBytes", new BinaryNode(Arrays.copyOf(_object.entryValueBytes, _object.entryValueBytes.length)));
        } else {
            if (_object.entryValueBytes.length != 0) {
                throw new UnsupportedVersionException("Attempted to write a non-default entryValueBytes at version " + _version);
            }
        }
        return _node;
    }
    
    /**
     * Overload that passes true for _serializeRecords.
     */
    public static JsonNode write(ConfluentKeyValueStreamEntryRecord _object, short _version) {
        return write(_object, _version, true);
    }
}
