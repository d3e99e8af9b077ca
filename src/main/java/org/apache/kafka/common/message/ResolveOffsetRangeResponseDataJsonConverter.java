/*
 * Converts ResolveOffsetRangeResponseData and the structs nested inside it to and from Jackson
 * JSON trees, with one read method and two write overloads per struct. Each read looks up fields
 * by name, throws a RuntimeException when a field the given version requires is missing, and hands
 * each array element or sub-object to the matching nested converter. Each write builds an
 * ObjectNode the same way, top-down. The nesting runs from the response to its topics, partitions,
 * tiered segment ranges and segment files, with encryption keys, tenant metadata and broker ranges
 * as side branches. The version argument is passed unchanged into every nested call and alone
 * decides whether the version-1 fields are required, emitted or rejected; the methods are static
 * and keep no state of their own.
 */
package org.apache.kafka.common.message;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.BinaryNode;
import com.fasterxml.jackson.databind.node.IntNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.LongNode;
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.ShortNode;
import com.fasterxml.jackson.databind.node.TextNode;

import java.util.ArrayList;
import java.util.Arrays;

import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.errors.UnsupportedVersionException;
import org.apache.kafka.common.protocol.MessageUtil;

/**
 * Top-level converter for the response; the nested static classes below each handle one nested
 * struct and call one another in the same order as the data nests.
 */
public class ResolveOffsetRangeResponseDataJsonConverter {
    /**
     * Builds the response from a JSON object. throttleTimeMs and topics are required at every
     * version, while encryptionKeys and tenantMetadata are required from version 1 and default to
     * null when absent at version 0. Example: at version 0, {"throttleTimeMs":5,"topics":[]}
     * yields throttleTimeMs 5, both optional lists null and an empty topics list; at version 1 the
     * same input throws at the encryptionKeys lookup.
     */
    public static ResolveOffsetRangeResponseData read(JsonNode _node, short _version) {
        ResolveOffsetRangeResponseData _object = new ResolveOffsetRangeResponseData();
        JsonNode _throttleTimeMsNode = _node.get("throttleTimeMs");
        // A missing key fails at once, so later fields are never examined and no partly filled
        // object is returned.
        if (_throttleTimeMsNode == null) {
            throw new RuntimeException("ResolveOffsetRangeResponseData: unable to locate field 'throttleTimeMs', which is mandatory in version " + _version);
        } else {
            // Conversion of the node to an int is delegated to MessageUtil.
            _object.throttleTimeMs = MessageUtil.jsonNodeToInt(_throttleTimeMsNode, "ResolveOffsetRangeResponseData");
        }
        JsonNode _encryptionKeysNode = _node.get("encryptionKeys");
        if (_encryptionKeysNode == null) {
            // Absence is an error only from version 1; at version 0 it leaves the list null, which
            // is also the only value write accepts at that version.
            if (_version >= 1) {
                throw new RuntimeException("ResolveOffsetRangeResponseData: unable to locate field 'encryptionKeys', which is mandatory in version " + _version);
            } else {
                _object.encryptionKeys = null;
            }
        } else {
            // An explicit JSON null is accepted at any version and also gives null, matching what
            // write emits for a null list at version 1 and above.
            if (_encryptionKeysNode.isNull()) {
                _object.encryptionKeys = null;
            } else {
                // Any other non-array value, such as an object, string or number, is rejected
                // here.
                if (!_encryptionKeysNode.isArray()) {
                    throw new RuntimeException("ResolveOffsetRangeResponseData expected a JSON array, but got " + _node.getNodeType());
                }
                // Pre-sized to the element count and filled in array order.
                ArrayList<ResolveOffsetRangeResponseData.EncryptionKeyData> _collection = new ArrayList<ResolveOffsetRangeResponseData.EncryptionKeyData>(_encryptionKeysNode.size());
                _object.encryptionKeys = _collection;
                for (JsonNode _element : _encryptionKeysNode) {
                    // Each element is read with the same version. At version 0 a present,
                    // non-empty array therefore fails inside the nested read, which refuses
                    // versions below 1, while [] gives an empty, non-null list.
                    _collection.add(EncryptionKeyDataJsonConverter.read(_element, _version));
                }
            }
        }
        // Same rules as encryptionKeys: required from version 1, null when absent at version 0 or
        // given as JSON null, and elements read by TenantMetadataDataJsonConverter, which also
        // refuses versions below 1.
        JsonNode _tenantMetadataNode = _node.get("tenantMetadata");
        if (_tenantMetadataNode == null) {
            if (_version >= 1) {
                throw new RuntimeException("ResolveOffsetRangeResponseData: unable to locate field 'tenantMetadata', which is mandatory in version " + _version);
            } else {
                _object.tenantMetadata = null;
            }
        } else {
            if (_tenantMetadataNode.isNull()) {
                _object.tenantMetadata = null;
            } else {
                if (!_tenantMetadataNode.isArray()) {
                    throw new RuntimeException("ResolveOffsetRangeResponseData expected a JSON array, but got " + _node.getNodeType());
                }
                ArrayList<ResolveOffsetRangeResponseData.TenantMetadataData> _collection = new ArrayList<ResolveOffsetRangeResponseData.TenantMetadataData>(_tenantMetadataNode.size());
                _object.tenantMetadata = _collection;
                for (JsonNode _element : _tenantMetadataNode) {
                    _collection.add(TenantMetadataDataJsonConverter.read(_element, _version));
                }
            }
        }
        // topics has no null form: a JSON null value fails the isArray check below and throws.
        JsonNode _topicsNode = _node.get("topics");
        if (_topicsNode == null) {
            throw new RuntimeException("ResolveOffsetRangeResponseData: unable to locate field 'topics', which is mandatory in version " + _version);
        } else {
            if (!_topicsNode.isArray()) {
                throw new RuntimeException("ResolveOffsetRangeResponseData expected a JSON array, but got " + _node.getNodeType());
            }
            ArrayList<ResolveOffsetRangeResponseData.ResolveOffsetRangeTopicResponse> _collection = new ArrayList<ResolveOffsetRangeResponseData.ResolveOffsetRangeTopicResponse>(_topicsNode.size());
            _object.topics = _collection;
            for (JsonNode _element : _topicsNode) {
                // Topic entries are read with the same version, so their nested version-1 fields
                // follow the same rules as the ones here.
                _collection.add(ResolveOffsetRangeTopicResponseJsonConverter.read(_element, _version));
            }
        }
        return _object;
    }

    /**
     * Mirrors read: throttleTimeMs and topics are always written, the two list fields only from
     * version 1. _serializeRecords is handed unchanged to every nested writer.
     */
    public static JsonNode write(ResolveOffsetRangeResponseData _object, short _version, boolean _serializeRecords) {
        ObjectNode _node = new ObjectNode(JsonNodeFactory.instance);
        _node.set("throttleTimeMs", new IntNode(_object.throttleTimeMs));
        // From version 1 the key is always written, as JSON null when the list is null, so read at
        // that version always finds it.
        if (_version >= 1) {
            if (_object.encryptionKeys == null) {
                _node.set("encryptionKeys", NullNode.instance);
            } else {
                ArrayNode _encryptionKeysArray = new ArrayNode(JsonNodeFactory.instance);
                for (ResolveOffsetRangeResponseData.EncryptionKeyData _element : _object.encryptionKeys) {
                    _encryptionKeysArray.add(EncryptionKeyDataJsonConverter.write(_element, _version, _serializeRecords));
                }
                _node.set("encryptionKeys", _encryptionKeysArray);
            }
        } else {
            // At version 0 the key is left out, so a non-null list, even an empty one, cannot be
            // represented and raises UnsupportedVersionException rather than being lost.
            if (_object.encryptionKeys != null) {
                throw new UnsupportedVersionException("Attempted to write a non-default encryptionKeys at version " + _version);
            }
        }
        // Same version rule as encryptionKeys, applied to tenantMetadata.
        if (_version >= 1) {
            if (_object.tenantMetadata == null) {
                _node.set("tenantMetadata", NullNode.instance);
            } else {
                ArrayNode _tenantMetadataArray = new ArrayNode(JsonNodeFactory.instance);
                for (ResolveOffsetRangeResponseData.TenantMetadataData _element : _object.tenantMetadata) {
                    _tenantMetadataArray.add(TenantMetadataDataJsonConverter.write(_element, _version, _serializeRecords));
                }
                _node.set("tenantMetadata", _tenantMetadataArray);
            }
        } else {
            if (_object.tenantMetadata != null) {
                throw new UnsupportedVersionException("Attempted to write a non-default tenantMetadata at version " + _version);
            }
        }
        // topics is iterated without a null check, so it must be set before writing.
        ArrayNode _topicsArray = new ArrayNode(JsonNodeFactory.instance);
        for (ResolveOffsetRangeResponseData.ResolveOffsetRangeTopicResponse _element : _object.topics) {
            _topicsArray.add(ResolveOffsetRangeTopicResponseJsonConverter.write(_element, _version, _serializeRecords));
        }
        _node.set("topics", _topicsArray);
        return _node;
    }

    /**
     * Convenience overload that passes true for _serializeRecords.
     */
    public static JsonNode write(ResolveOffsetRangeResponseData _object, short _version) {
        return write(_object, _version, true);
    }

    /**
     * Converts a start/end offset pair; both keys are required at every version, and in read the
     * version appears only in error messages.
     */
    public static class BrokerMetadataJsonConverter {
        public static ResolveOffsetRangeResponseData.BrokerMetadata read(JsonNode _node, short _version) {
            ResolveOffsetRangeResponseData.BrokerMetadata _object = new ResolveOffsetRangeResponseData.BrokerMetadata();
            JsonNode _startOffsetNode = _node.get("startOffset");
            if (_startOffsetNode == null) {
                throw new RuntimeException("BrokerMetadata: unable to locate field 'startOffset', which is mandatory in version " + _version);
            } else {
                // Offsets are converted to long through MessageUtil; no ordering between start and
                // end is checked here.
                _object.startOffset = MessageUtil.jsonNodeToLong(_startOffsetNode, "BrokerMetadata");
            }
            JsonNode _endOffsetNode = _node.get("endOffset");
            if (_endOffsetNode == null) {
                throw new RuntimeException("BrokerMetadata: unable to locate field 'endOffset', which is mandatory in version " + _version);
            } else {
                _object.endOffset = MessageUtil.jsonNodeToLong(_endOffsetNode, "BrokerMetadata");
            }
            return _object;
        }
        /**
         * Writes both offsets as LongNode; neither the version nor _serializeRecords changes the
         * output.
         */
        public static JsonNode write(ResolveOffsetRangeResponseData.BrokerMetadata _object, short _version, boolean _serializeRecords) {
            ObjectNode _node = new ObjectNode(JsonNodeFactory.instance);
            _node.set("startOffset", new LongNode(_object.startOffset));
            _node.set("endOffset", new LongNode(_object.endOffset));
            return _node;
        }
        /**
         * Convenience overload that passes true for _serializeRecords.
         */
        public static JsonNode write(ResolveOffsetRangeResponseData.BrokerMetadata _object, short _version) {
            return write(_object, _version, true);
        }
    }

    /**
     * EncryptionKeyData exists only from version 1: both read and write throw
     * UnsupportedVersionException for version 0 before any field is looked at.
     */
    public static class EncryptionKeyDataJsonConverter {
        public static ResolveOffsetRangeResponseData.EncryptionKeyData read(JsonNode _node, short _version) {
            ResolveOffsetRangeResponseData.EncryptionKeyData _object = new ResolveOffsetRangeResponseData.EncryptionKeyData();
            // The check comes after the empty object is created but before any lookup, so nothing
            // is returned for version 0.
            if (_version < 1) {
                throw new UnsupportedVersionException("Can't read version " + _version + " of EncryptionKeyData");
            }
            JsonNode _keyShaNode = _node.get("keySha");
            if (_keyShaNode == null) {
                throw new RuntimeException("EncryptionKeyData: unable to locate field 'keySha', which is mandatory in version " + _version);
            } else {
                // keySha must be a JSON string; JSON null is rejected here, unlike the nullable
                // strings elsewhere in this class.
                if (!_keyShaNode.isTextual()) {
                    throw new RuntimeException("EncryptionKeyData expected a string type, but got " + _node.getNodeType());
                }
                _object.keySha = _keyShaNode.asText();
            }
            JsonNode _encryptedDekNode = _node.get("encryptedDek");
            if (_encryptedDekNode == null) {
                throw new RuntimeException("EncryptionKeyData: unable to locate field 'encryptedDek', which is mandatory in version " + _version);
            } else {
                // encryptedDek is turned into a byte array by MessageUtil.
                _object.encryptedDek = MessageUtil.jsonNodeToBinary(_encryptedDekNode, "EncryptionKeyData");
            }
            return _object;
        }
        public static JsonNode write(ResolveOffsetRangeResponseData.EncryptionKeyData _object, short _version, boolean _serializeRecords) {
            if (_version < 1) {
                throw new UnsupportedVersionException("Can't write version " + _version + " of EncryptionKeyData");
            }
            ObjectNode _node = new ObjectNode(JsonNodeFactory.instance);
            _node.set("keySha", new TextNode(_object.keySha));
            // The bytes are copied with Arrays.copyOf, so the returned tree does not share the
            // array held by the object, and later changes to one do not show in the other.
            _node.set("encryptedDek", new BinaryNode(Arrays.copyOf(_object.encryptedDek, _object.encryptedDek.length)));
            return _node;
        }
        /**
         * Convenience overload that passes true for _serializeRecords.
         */
        public static JsonNode write(ResolveOffsetRangeResponseData.EncryptionKeyData _object, short _version) {
            return write(_object, _version, true);
        }
    }

    /**
     * Handles one partition entry: partitionIndex and errorCode are plain numbers, while
     * errorMessage, tieredSegmentRange and brokerRange may be null but their keys are still
     * required at every version.
     */
    public static class ResolveOffsetPartitionResponseJsonConverter {
        public static ResolveOffsetRangeResponseData.ResolveOffsetPartitionResponse read(JsonNode _node, short _version) {
            ResolveOffsetRangeResponseData.ResolveOffsetPartitionResponse _object = new ResolveOffsetRangeResponseData.ResolveOffsetPartitionResponse();
            JsonNode _partitionIndexNode = _node.get("partitionIndex");
            if (_partitionIndexNode == null) {
                throw new RuntimeException("ResolveOffsetPartitionResponse: unable to locate field 'partitionIndex', which is mandatory in version " + _version);
            } else {
                _object.partitionIndex = MessageUtil.jsonNodeToInt(_partitionIndexNode, "ResolveOffsetPartitionResponse");
            }
            JsonNode _errorCodeNode = _node.get("errorCode");
            if (_errorCodeNode == null) {
                throw new RuntimeException("ResolveOffsetPartitionResponse: unable to locate field 'errorCode', which is mandatory in version " + _version);
            } else {
                // errorCode is read as a short, matching the ShortNode that write emits for it.
                _object.errorCode = MessageUtil.jsonNodeToShort(_errorCodeNode, "ResolveOffsetPartitionResponse");
            }
            JsonNode _errorMessageNode = _node.get("errorMessage");
            // The key must be present even when there is no message; the value may be JSON null.
            if (_errorMessageNode == null) {
                throw new RuntimeException("ResolveOffsetPartitionResponse: unable to locate field 'errorMessage', which is mandatory in version " + _version);
            } else {
                if (_errorMessageNode.isNull()) {
                    _object.errorMessage = null;
                } else {
                    if (!_errorMessageNode.isTextual()) {
                        throw new RuntimeException("ResolveOffsetPartitionResponse expected a string type, but got " + _node.getNodeType());
                    }
                    _object.errorMessage = _errorMessageNode.asText();
                }
            }
            // A missing key throws; JSON null gives a null list. write turns a null list back into
            // JSON null, so null and empty stay distinct across a round trip:
            // "tieredSegmentRange":[] gives an empty list and "tieredSegmentRange":null gives
            // null.
            JsonNode _tieredSegmentRangeNode = _node.get("tieredSegmentRange");
            if (_tieredSegmentRangeNode == null) {
                throw new RuntimeException("ResolveOffsetPartitionResponse: unable to locate field 'tieredSegmentRange', which is mandatory in version " + _version);
            } else {
                if (_tieredSegmentRangeNode.isNull()) {
                    _object.tieredSegmentRange = null;
                } else {
                    if (!_tieredSegmentRangeNode.isArray()) {
                        throw new RuntimeException("ResolveOffsetPartitionResponse expected a JSON array, but got " + _node.getNodeType());
                    }
                    ArrayList<ResolveOffsetRangeResponseData.TieredSegmentMetadata> _collection = new ArrayList<ResolveOffsetRangeResponseData.TieredSegmentMetadata>(_tieredSegmentRangeNode.size());
                    _object.tieredSegmentRange = _collection;
                    for (JsonNode _element : _tieredSegmentRangeNode) {
                        _collection.add(TieredSegmentMetadataJsonConverter.read(_element, _version));
                    }
                }
            }
            // brokerRange is a single nested object, not an array; a non-null value is handed to
            // BrokerMetadataJsonConverter, which requires both startOffset and endOffset.
            JsonNode _brokerRangeNode = _node.get("brokerRange");
            if (_brokerRangeNode == null) {
                throw new RuntimeException("ResolveOffsetPartitionResponse: unable to locate field 'brokerRange', which is mandatory in version " + _version);
            } else {
                if (_brokerRangeNode.isNull()) {
                    _object.brokerRange = null;
                } else {
                    _object.brokerRange = BrokerMetadataJsonConverter.read(_brokerRangeNode, _version);
                }
            }
            return _object;
        }
        /**
         * Writes every field at every version, emitting JSON null for each null nullable field so
         * that read always sees all keys.
         */
        public static JsonNode write(ResolveOffsetRangeResponseData.ResolveOffsetPartitionResponse _object, short _version, boolean _serializeRecords) {
            ObjectNode _node = new ObjectNode(JsonNodeFactory.instance);
            _node.set("partitionIndex", new IntNode(_object.partitionIndex));
            _node.set("errorCode", new ShortNode(_object.errorCode));
            if (_object.errorMessage == null) {
                _node.set("errorMessage", NullNode.instance);
            } else {
                _node.set("errorMessage", new TextNode(_object.errorMessage));
            }
            if (_object.tieredSegmentRange == null) {
                _node.set("tieredSegmentRange", NullNode.instance);
            } else {
                ArrayNode _tieredSegmentRangeArray = new ArrayNode(JsonNodeFactory.instance);
                for (ResolveOffsetRangeResponseData.TieredSegmentMetadata _element : _object.tieredSegmentRange) {
                    _tieredSegmentRangeArray.add(TieredSegmentMetadataJsonConverter.write(_element, _version, _serializeRecords));
                }
                _node.set("tieredSegmentRange", _tieredSegmentRangeArray);
            }
            if (_object.brokerRange == null) {
                _node.set("brokerRange", NullNode.instance);
            } else {
                // The broker range is written as a nested object by its own converter, which
                // ignores the version.
                _node.set("brokerRange", BrokerMetadataJsonConverter.write(_object.brokerRange, _version, _serializeRecords));
            }
            return _node;
        }
        /**
         * Convenience overload that passes true for _serializeRecords.
         */
        public static JsonNode write(ResolveOffsetRangeResponseData.ResolveOffsetPartitionResponse _object, short _version) {
            return write(_object, _version, true);
        }
    }

    /**
     * Topic entry holding a topic id and its list of partition entries.
     */
    public static class ResolveOffsetRangeTopicResponseJsonConverter {
        public static ResolveOffsetRangeResponseData.ResolveOffsetRangeTopicResponse read(JsonNode _node, short _version) {
            ResolveOffsetRangeResponseData.ResolveOffsetRangeTopicResponse _object = new ResolveOffsetRangeResponseData.ResolveOffsetRangeTopicResponse();
            JsonNode _topicIdNode = _node.get("topicId");
            if (_topicIdNode == null) {
                throw new RuntimeException("ResolveOffsetRangeTopicResponse: unable to locate field 'topicId', which is mandatory in version " + _version);
            } else {
                // topicId must be a JSON string and is parsed with Uuid.fromString; write emits
                // topicId.toString(), which is the text this parse receives back.
                if (!_topicIdNode.isTextual()) {
                    throw new RuntimeException("ResolveOffsetRangeTopicResponse expected a JSON string type, but got " + _node.getNodeType());
                }
                _object.topicId = Uuid.fromString(_topicIdNode.asText());
            }
            JsonNode _partitionsNode = _node.get("partitions");
            if (_partitionsNode == null) {
                throw new RuntimeException("ResolveOffsetRangeTopicResponse: unable to locate field 'partitions', which is mandatory in version " + _version);
            } else {
                // partitions has no null form; a JSON null value fails this check and throws.
                if (!_partitionsNode.isArray()) {
                    throw new RuntimeException("ResolveOffsetRangeTopicResponse expected a JSON array, but got " + _node.getNodeType());
                }
                ArrayList<ResolveOffsetRangeResponseData.ResolveOffsetPartitionResponse> _collection = new ArrayList<ResolveOffsetRangeResponseData.ResolveOffsetPartitionResponse>(_partitionsNode.size());
                _object.partitions = _collection;
                for (JsonNode _element : _partitionsNode) {
                    _collection.add(ResolveOffsetPartitionResponseJsonConverter.read(_element, _version));
                }
            }
            return _object;
        }
        public static JsonNode write(ResolveOffsetRangeResponseData.ResolveOffsetRangeTopicResponse _object, short _version, boolean _serializeRecords) {
            ObjectNode _node = new ObjectNode(JsonNodeFactory.instance);
            // topicId and partitions are dereferenced without null checks, so both must be set
            // before writing.
            _node.set("topicId", new TextNode(_object.topicId.toString()));
            ArrayNode _partitionsArray = new ArrayNode(JsonNodeFactory.instance);
            for (ResolveOffsetRangeResponseData.ResolveOffsetPartitionResponse _element : _object.partitions) {
                _partitionsArray.add(ResolveOffsetPartitionResponseJsonConverter.write(_element, _version, _serializeRecords));
            }
            _node.set("partitions", _partitionsArray);
            return _node;
        }
        /**
         * Convenience overload that passes true for _serializeRecords.
         */
        public static JsonNode write(ResolveOffsetRangeResponseData.ResolveOffsetRangeTopicResponse _object, short _version) {
            return write(_object, _version, true);
        }
    }

    /**
     * Describes one file fragment: a type byte, a locator string, a start and end byte position,
     * and two version-1 strings that may be null.
     */
    public static class SegmentFileMetadataJsonConverter {
        public static ResolveOffsetRangeResponseData.SegmentFileMetadata read(JsonNode _node, short _version) {
            ResolveOffsetRangeResponseData.SegmentFileMetadata _object = new ResolveOffsetRangeResponseData.SegmentFileMetadata();
            JsonNode _fragmentTypeByteNode = _node.get("fragmentTypeByte");
            if (_fragmentTypeByteNode == null) {
                throw new RuntimeException("SegmentFileMetadata: unable to locate field 'fragmentTypeByte', which is mandatory in version " + _version);
            } else {
                // Read back as a byte through MessageUtil, while write stores it widened to short,
                // so a value such as -1 is written as -1 and read back as -1.
                _object.fragmentTypeByte = MessageUtil.jsonNodeToByte(_fragmentTypeByteNode, "SegmentFileMetadata");
            }
            JsonNode _locatorNode = _node.get("locator");
            if (_locatorNode == null) {
                throw new RuntimeException("SegmentFileMetadata: unable to locate field 'locator', which is mandatory in version " + _version);
            } else {
                if (!_locatorNode.isTextual()) {
                    throw new RuntimeException("SegmentFileMetadata expected a string type, but got " + _node.getNodeType());
                }
                _object.locator = _locatorNode.asText();
            }
            JsonNode _startBytePositionNode = _node.get("startBytePosition");
            if (_startBytePositionNode == null) {
                throw new RuntimeException("SegmentFileMetadata: unable to locate field 'startBytePosition', which is mandatory in version " + _version);
            } else {
                // Start and end byte positions are independent longs; their order is not checked
                // here.
                _object.startBytePosition = MessageUtil.jsonNodeToLong(_startBytePositionNode, "SegmentFileMetadata");
            }
            JsonNode _endBytePositionNode = _node.get("endBytePosition");
            if (_endBytePositionNode == null) {
                throw new RuntimeException("SegmentFileMetadata: unable to locate field 'endBytePosition', which is mandatory in version " + _version);
            } else {
                _object.endBytePosition = MessageUtil.jsonNodeToLong(_endBytePositionNode, "SegmentFileMetadata");
            }
            // encryptionKeySha and tenantId follow the same rule as the response's list fields:
            // the key is required from version 1, and the value is null when absent at version 0
            // or given as JSON null.
            JsonNode _encryptionKeyShaNode = _node.get("encryptionKeySha");
            if (_encryptionKeyShaNode == null) {
                if (_version >= 1) {
                    throw new RuntimeException("SegmentFileMetadata: unable to locate field 'encryptionKeySha', which is mandatory in version " + _version);
                } else {
                    _object.encryptionKeySha = null;
                }
            } else {
                if (_encryptionKeyShaNode.isNull()) {
                    _object.encryptionKeySha = null;
                } else {
                    // A non-null value must be textual; numbers and objects throw.
                    if (!_encryptionKeyShaNode.isTextual()) {
                        throw new RuntimeException("SegmentFileMetadata expected a string type, but got " + _node.getNodeType());
                    }
                    _object.encryptionKeySha = _encryptionKeyShaNode.asText();
                }
            }
            JsonNode _tenantIdNode = _node.get("tenantId");
            if (_tenantIdNode == null) {
                if (_version >= 1) {
                    throw new RuntimeException("SegmentFileMetadata: unable to locate field 'tenantId', which is mandatory in version " + _version);
                } else {
                    _object.tenantId = null;
                }
            } else {
                if (_tenantIdNode.isNull()) {
                    _object.tenantId = null;
                } else {
                    if (!_tenantIdNode.isTextual()) {
                        throw new RuntimeException("SegmentFileMetadata expected a string type, but got " + _node.getNodeType());
                    }
                    _object.tenantId = _tenantIdNode.asText();
                }
            }
            return _object;
        }
        /**
         * Writes the four base fields at every version, then the two version-1 strings only when
         * the version allows them.
         */
        public static JsonNode write(ResolveOffsetRangeResponseData.SegmentFileMetadata _object, short _version, boolean _serializeRecords) {
            ObjectNode _node = new ObjectNode(JsonNodeFactory.instance);
            // The byte is widened to short to fit a ShortNode; the sign is kept, so -128 is
            // written as -128.
            _node.set("fragmentTypeByte", new ShortNode((short) _object.fragmentTypeByte));
            _node.set("locator", new TextNode(_object.locator));
            _node.set("startBytePosition", new LongNode(_object.startBytePosition));
            _node.set("endBytePosition", new LongNode(_object.endBytePosition));
            // From version 1 both keys are always written, as JSON null when unset. At version 0
            // they are left out, and a non-null value, for example a tenantId of "t1", throws
            // UnsupportedVersionException.
            if (_version >= 1) {
                if (_object.encryptionKeySha == null) {
                    _node.set("encryptionKeySha", NullNode.instance);
                } else {
                    _node.set("encryptionKeySha", new TextNode(_object.encryptionKeySha));
                }
            } else {
                if (_object.encryptionKeySha != null) {
                    throw new UnsupportedVersionException("Attempted to write a non-default encryptionKeySha at version " + _version);
                }
            }
            if (_version >= 1) {
                if (_object.tenantId == null) {
                    _node.set("tenantId", NullNode.instance);
                } else {
                    _node.set("tenantId", new TextNode(_object.tenantId));
                }
            } else {
                if (_object.tenantId != null) {
                    throw new UnsupportedVersionException("Attempted to write a non-default tenantId at version " + _version);
                }
            }
            return _node;
        }
        /**
         * Convenience overload that passes true for _serializeRecords.
         */
        public static JsonNode write(ResolveOffsetRangeResponseData.SegmentFileMetadata _object, short _version) {
            return write(_object, _version, true);
        }
    }

    /**
     * Like EncryptionKeyData, this exists only from version 1 and throws for version 0 on both
     * read and write; both of its strings are required and must be textual.
     */
    public static class TenantMetadataDataJsonConverter {
        public static ResolveOffsetRangeResponseData.TenantMetadataData read(JsonNode _node, short _version) {
            ResolveOffsetRangeResponseData.TenantMetadataData _object = new ResolveOffsetRangeResponseData.TenantMetadataData();
            if (_version < 1) {
                throw new UnsupportedVersionException("Can't read version " + _version + " of TenantMetadataData");
            }
            JsonNode _tenantIdNode = _node.get("tenantId");
            if (_tenantIdNode == null) {
                throw new RuntimeException("TenantMetadataData: unable to locate field 'tenantId', which is mandatory in version " + _version);
            } else {
                if (!_tenantIdNode.isTextual()) {
                    throw new RuntimeException("TenantMetadataData expected a string type, but got " + _node.getNodeType());
                }
                _object.tenantId = _tenantIdNode.asText();
            }
            JsonNode _pathToTenantMetadataNode = _node.get("pathToTenantMetadata");
            if (_pathToTenantMetadataNode == null) {
                throw new RuntimeException("TenantMetadataData: unable to locate field 'pathToTenantMetadata', which is mandatory in version " + _version);
            } else {
                if (!_pathToTenantMetadataNode.isTextual()) {
                    throw new RuntimeException("TenantMetadataData expected a string type, but got " + _node.getNodeType());
                }
                _object.pathToTenantMetadata = _pathToTenantMetadataNode.asText();
            }
            return _object;
        }
        public static JsonNode write(ResolveOffsetRangeResponseData.TenantMetadataData _object, short _version, boolean _serializeRecords) {
            // Checked before the node is built, so no partial output is produced for version 0.
            if (_version < 1) {
                throw new UnsupportedVersionException("Can't write version " + _version + " of TenantMetadataData");
            }
            ObjectNode _node = new ObjectNode(JsonNodeFactory.instance);
            _node.set("tenantId", new TextNode(_object.tenantId));
            _node.set("pathToTenantMetadata", new TextNode(_object.pathToTenantMetadata));
            return _node;
        }
        /**
         * Convenience overload that passes true for _serializeRecords.
         */
        public static JsonNode write(ResolveOffsetRangeResponseData.TenantMetadataData _object, short _version) {
            return write(_object, _version, true);
        }
    }

    /**
     * An offset range plus the segment files that cover it; segmentFiles is required and must be
     * an array at every version, and the version matters only for the file entries.
     */
    public static class TieredSegmentMetadataJsonConverter {
        public static ResolveOffsetRangeResponseData.TieredSegmentMetadata read(JsonNode _node, short _version) {
            ResolveOffsetRangeResponseData.TieredSegmentMetadata _object = new ResolveOffsetRangeResponseData.TieredSegmentMetadata();
            JsonNode _startOffsetNode = _node.get("startOffset");
            if (_startOffsetNode == null) {
                throw new RuntimeException("TieredSegmentMetadata: unable to locate field 'startOffset', which is mandatory in version " + _version);
            } else {
                _object.startOffset = MessageUtil.jsonNodeToLong(_startOffsetNode, "TieredSegmentMetadata");
            }
            JsonNode _endOffsetNode = _node.get("endOffset");
            if (_endOffsetNode == null) {
                throw new RuntimeException("TieredSegmentMetadata: unable to locate field 'endOffset', which is mandatory in version " + _version);
            } else {
                _object.endOffset = MessageUtil.jsonNodeToLong(_endOffsetNode, "TieredSegmentMetadata");
            }
            JsonNode _segmentFilesNode = _node.get("segmentFiles");
            if (_segmentFilesNode == null) {
                throw new RuntimeException("TieredSegmentMetadata: unable to locate field 'segmentFiles', which is mandatory in version " + _version);
            } else {
                if (!_segmentFilesNode.isArray()) {
                    throw new RuntimeException("TieredSegmentMetadata expected a JSON array, but got " + _node.getNodeType());
                }
                ArrayList<ResolveOffsetRangeResponseData.SegmentFileMetadata> _collection = new ArrayList<ResolveOffsetRangeResponseData.SegmentFileMetadata>(_segmentFilesNode.size());
                _object.segmentFiles = _collection;
                for (JsonNode _element : _segmentFilesNode) {
                    // Each file is read with the same version, so its encryptionKeySha and
                    // tenantId keys are required whenever this response is read at version 1 or
                    // above.
                    _collection.add(SegmentFileMetadataJsonConverter.read(_element, _version));
                }
            }
            return _object;
        }
        /**
         * Writes the offsets, then each file through SegmentFileMetadataJsonConverter, which
         * throws at version 0 if a file carries an encryptionKeySha or tenantId.
         */
        public static JsonNode write(ResolveOffsetRangeResponseData.TieredSegmentMetadata _object, short _version, boolean _serializeRecords) {
            ObjectNode _node = new ObjectNode(JsonNodeFactory.instance);
            _node.set("startOffset", new LongNode(_object.startOffset));
            _node.set("endOffset", new LongNode(_object.endOffset));
            ArrayNode _segmentFilesArray = new ArrayNode(JsonNodeFactory.instance);
            // segmentFiles is iterated without a null check, so it must be set before writing.
            for (ResolveOffsetRangeResponseData.SegmentFileMetadata _element : _object.segmentFiles) {
                _segmentFilesArray.add(SegmentFileMetadataJsonConverter.write(_element, _version, _serializeRecords));
            }
            _node.set("segmentFiles", _segmentFilesArray);
            return _node;
        }
        /**
         * Convenience overload that passes true for _serializeRecords.
         */
        public static JsonNode write(ResolveOffsetRangeResponseData.TieredSegmentMetadata _object, short _version) {
            return write(_object, _version, true);
        }
    }
}
