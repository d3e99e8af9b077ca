/*
 * Converts the record to and from a Jackson JSON tree for a given version. read always requires
 * type, partition and offset, requires entryKey and entryValue at version 0, and requires
 * entryKeyBytes and entryValueBytes at version 1. It fills any absent out-of-version field with
 * its default. write emits only the fields of the chosen version and throws if an out-of-version
 * field holds a non-default value. Unknown tagged fields are neither read nor written here.
 */
package org.apache.kafka.common.metadata;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.BinaryNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.LongNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.ShortNode;
import com.fasterxml.jackson.databind.node.TextNode;

import java.util.Arrays;

import org.apache.kafka.common.errors.UnsupportedVersionException;
import org.apache.kafka.common.protocol.MessageUtil;
import org.apache.kafka.common.utils.Bytes;

public class ConfluentKeyValueStreamChangeRecordJsonConverter {
    /**
     * Starts from a default record, so an optional field that is absent keeps "" or Bytes.EMPTY. A
     * field that is present is accepted even outside its version, as long as its JSON type fits.
     */
    public static ConfluentKeyValueStreamChangeRecord read(JsonNode _node, short _version) {
        ConfluentKeyValueStreamChangeRecord _object = new ConfluentKeyValueStreamChangeRecord();
        JsonNode _typeNode = _node.get("type");
        if (_typeNode == null) {
            throw new RuntimeException("ConfluentKeyValueStreamChangeRecord: unable to locate field 'type', which is mandatory in version " + _version);
        } else {
            // The shared MessageUtil conversion turns the node into a short, and any error it
            // raises carries the record name.
            _object.type = MessageUtil.jsonNodeToShort(_typeNode, "ConfluentKeyValueStreamChangeRecord");
            JsonNode _partitionNode = _node.get("partition");
            if (_partitionNode == null) {
                throw new RuntimeException("ConfluentKeyValueStreamChangeRecord: unable to locate field 'partition', which is mandatory in version " + _version);
            } else {
                _object.partition = MessageUtil.jsonNodeToShort(_partitionNode, "ConfluentKeyValueStreamChangeRecord");
                JsonNode _offsetNode = _node.get("offset");
                if (_offsetNode == null) {
                    throw new RuntimeException("ConfluentKeyValueStreamChangeRecord: unable to locate field 'offset', which is mandatory in version " + _version);
                } else {
                    _object.offset = MessageUtil.jsonNodeToLong(_offsetNode, "ConfluentKeyValueStreamChangeRecord");
                    JsonNode _entryKeyNode = _node.get("entryKey");
                    // An absent entryKey is only allowed from version 1, where it defaults to "".
                    // At version 0 it is mandatory.
                    if (_entryKeyNode == null) {
                        if (_version <= 0) {
                            throw new RuntimeException("ConfluentKeyValueStreamChangeRecord: unable to locate field 'entryKey', which is mandatory in version " + _version);
                        }

                        _object.entryKey = "";
                    } else {
                        if (!_entryKeyNode.isTextual()) {
                            throw new RuntimeException("ConfluentKeyValueStreamChangeRecord expected a string type, but got " + _node.getNodeType());
                        }

                        // Only a textual node gets here, so asText returns the string itself
                        // rather than a rendering of another node type.
                        _object.entryKey = _entryKeyNode.asText();
                    }

                    JsonNode _entryValueNode = _node.get("entryValue");
                    if (_entryValueNode == null) {
                        if (_version <= 0) {
                            throw new RuntimeException("ConfluentKeyValueStreamChangeRecord: unable to locate field 'entryValue', which is mandatory in version " + _version);
                        }

                        _object.entryValue = "";
                    } else {
                        if (!_entryValueNode.isTextual()) {
                            throw new RuntimeException("ConfluentKeyValueStreamChangeRecord expected a string type, but got " + _node.getNodeType());
                        }

                        _object.entryValue = _entryValueNode.asText();
                    }

                    JsonNode _entryKeyBytesNode = _node.get("entryKeyBytes");
                    // The byte fields mirror the string rule the other way round: they are
                    // mandatory from version 1 and default to Bytes.EMPTY at version 0.
                    if (_entryKeyBytesNode == null) {
                        if (_version >= 1) {
                            throw new RuntimeException("ConfluentKeyValueStreamChangeRecord: unable to locate field 'entryKeyBytes', which is mandatory in version " + _version);
                        }

                        _object.entryKeyBytes = Bytes.EMPTY;
                    } else {
                        // MessageUtil.jsonNodeToBinary turns the JSON node into the byte array
                        // stored on the record.
                        _object.entryKeyBytes = MessageUtil.jsonNodeToBinary(_entryKeyBytesNode, "ConfluentKeyValueStreamChangeRecord");
                    }

                    JsonNode _entryValueBytesNode = _node.get("entryValueBytes");
                    if (_entryValueBytesNode == null) {
                        if (_version >= 1) {
                            throw new RuntimeException("ConfluentKeyValueStreamChangeRecord: unable to locate field 'entryValueBytes', which is mandatory in version " + _version);
                        }

                        _object.entryValueBytes = Bytes.EMPTY;
                    } else {
                        _object.entryValueBytes = MessageUtil.jsonNodeToBinary(_entryValueBytesNode, "ConfluentKeyValueStreamChangeRecord");
                    }

                    return _object;
                }
            }
        }
    }

    /**
     * Follows the same version rules as the binary write, so a record that this method accepts at
     * a version also passes those field checks in the binary write.
     */
    public static JsonNode write(ConfluentKeyValueStreamChangeRecord _object, short _version, boolean _serializeRecords) {
        ObjectNode _node = new ObjectNode(JsonNodeFactory.instance);
        _node.set("type", new ShortNode(_object.type));
        _node.set("partition", new ShortNode(_object.partition));
        _node.set("offset", new LongNode(_object.offset));
        if (_version <= 0) {
            // TextNode takes the string as is, with no length limit; the Short.MAX_VALUE check
            // applies only to the binary form.
            _node.set("entryKey", new TextNode(_object.entryKey));
        } else if (!_object.entryKey.equals("")) {
            throw new UnsupportedVersionException("Attempted to write a non-default entryKey at version " + _version);
        }

        if (_version <= 0) {
            _node.set("entryValue", new TextNode(_object.entryValue));
        } else if (!_object.entryValue.equals("")) {
            throw new UnsupportedVersionException("Attempted to write a non-default entryValue at version " + _version);
        }

        if (_version >= 1) {
            // Arrays.copyOf gives the node its own array, so later changes to the record's array
            // do not reach the JSON tree.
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
     * Delegates with _serializeRecords set to true.
     */
    public static JsonNode write(ConfluentKeyValueStreamChangeRecord _object, short _version) {
        return write(_object, _version, true);
    }
}
