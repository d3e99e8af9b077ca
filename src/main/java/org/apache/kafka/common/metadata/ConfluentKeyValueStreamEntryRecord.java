/*
 * Holds one keyed entry of a metadata record and converts it between its binary form and Java
 * fields in two layouts, each starting with a two-byte type: version 0 carries key and value as
 * compact strings, version 1 as compact byte arrays. read fills every field from a Readable and
 * resets fields the version lacks to their defaults. addSize totals the encoded length and caches
 * string bytes, and write then emits the same layout, refusing non-default values in fields the
 * version lacks. No tagged field has a known tag, so any that arrive are kept raw and written back
 * unchanged.
 */
package org.apache.kafka.common.metadata;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.kafka.common.errors.UnsupportedVersionException;
import org.apache.kafka.common.protocol.ApiMessage;
import org.apache.kafka.common.protocol.MessageContext;
import org.apache.kafka.common.protocol.MessageSizeAccumulator;
import org.apache.kafka.common.protocol.MessageUtil;
import org.apache.kafka.common.protocol.ObjectSerializationCache;
import org.apache.kafka.common.protocol.Readable;
import org.apache.kafka.common.protocol.Writable;
import org.apache.kafka.common.protocol.types.Field;
import org.apache.kafka.common.protocol.types.RawTaggedField;
import org.apache.kafka.common.protocol.types.RawTaggedFieldWriter;
import org.apache.kafka.common.protocol.types.Schema;
import org.apache.kafka.common.protocol.types.Type;
import org.apache.kafka.common.utils.ByteUtils;
import org.apache.kafka.common.utils.Bytes;

public class ConfluentKeyValueStreamEntryRecord implements ApiMessage {
    /**
     * Two-byte type, encoded first in every version.
     */
    short type;
    /**
     * Key as text, encoded only at version 0; it must stay "" for a write at version 1.
     */
    String entryKey;
    String entryValue;
    /**
     * Key as raw bytes, encoded only from version 1; it must stay empty for a write at version 0.
     */
    byte[] entryKeyBytes;
    byte[] entryValueBytes;
    /**
     * Tagged fields read without a known tag, in arrival order; null until one is read or
     * unknownTaggedFields() is called.
     */
    private List<RawTaggedField> _unknownTaggedFields;
    /**
     * Compact strings carry an unsigned varint prefix of length plus one, so the prefix value 0
     * can mark null.
     */
    public static final Schema SCHEMA_0 =
        new Schema(
            new Field("type", Type.INT16, "Internal topic type"),
            new Field("entry_key", Type.COMPACT_STRING, "String representation of the internal topic key, deprecated"),
            new Field("entry_value", Type.COMPACT_STRING, "String representation of the internal topic value, deprecated"),
            Field.TaggedFieldsSection.of()
        );
    
    /**
     * Same position and prefix rule as SCHEMA_0, but the key and value are raw bytes instead of
     * UTF-8 text.
     */
    public static final Schema SCHEMA_1 =
        new Schema(
            new Field("type", Type.INT16, "Internal topic type"),
            new Field("entry_key_bytes", Type.COMPACT_BYTES, "Bytes representation of the internal topic key"),
            new Field("entry_value_bytes", Type.COMPACT_BYTES, "Bytes representation of the internal topic value. Empty value means deletion"),
            Field.TaggedFieldsSection.of()
        );
    
    /**
     * Indexed by version number, so SCHEMAS[1] is SCHEMA_1.
     */
    public static final Schema[] SCHEMAS = new Schema[] {
        SCHEMA_0,
        SCHEMA_1
    };
    
    public static final short LOWEST_SUPPORTED_VERSION = 0;
    public static final short HIGHEST_SUPPORTED_VERSION = 1;
    
    /**
     * Decodes at once, so the readable must sit at the start of a record encoded at the given
     * version.
     */
    public ConfluentKeyValueStreamEntryRecord(Readable _readable, short _version) {
        read(_readable, _version, MessageContext.IDENTITY);
    }
    
    public ConfluentKeyValueStreamEntryRecord(Readable _readable, short _version, MessageContext _context) {
        read(_readable, _version, _context);
    }
    
    /**
     * These defaults are exactly what write demands for fields a version lacks, so a fresh record
     * can be written at version 0 or 1 once that version's fields are set.
     */
    public ConfluentKeyValueStreamEntryRecord() {
        this.type = 0;
        this.entryKey = "";
        this.entryValue = "";
        this.entryKeyBytes = Bytes.EMPTY;
        this.entryValueBytes = Bytes.EMPTY;
    }
    
    @Override
    public short apiKey() {
        return 10024;
    }
    
    @Override
    public short lowestSupportedVersion() {
        return LOWEST_SUPPORTED_VERSION;
    }
    
    @Override
    public short highestSupportedVersion() {
        return HIGHEST_SUPPORTED_VERSION;
    }
    
    /**
     * Reads fields in wire order, taking each from the stream only in versions that carry it and
     * otherwise resetting it to its default, so a reused instance keeps nothing from an earlier
     * read.
     */
    public final void read(Readable _readable, short _version, MessageContext _context) {
        this.type = _readable.readShort();
        if (_version <= 0) {
            int length;
            // The prefix is length plus one: a prefix of 4 gives 3 bytes of UTF-8, and 0 gives -1,
            // the null marker this non-nullable field rejects.
            length = _readable.readUnsignedVarint() - 1;
            if (length < 0) {
                throw new RuntimeException("non-nullable field entryKey was serialized as null");
            } else if (length > Short.MAX_VALUE) {
                throw new RuntimeException("string field entryKey had invalid length " + length);
            } else {
                this.entryKey = _readable.readString(length);
            }
        } else {
            this.entryKey = "";
        }
        if (_version <= 0) {
            int length;
            length = _readable.readUnsignedVarint() - 1;
            if (length < 0) {
                throw new RuntimeException("non-nullable field entryValue was serialized as null");
            } else if (length > Short.MAX_VALUE) {
                throw new RuntimeException("string field entryValue had invalid length " + length);
            } else {
                this.entryValue = _readable.readString(length);
            }
        } else {
            this.entryValue = "";
        }
        if (_version >= 1) {
            int length;
            length = _readable.readUnsignedVarint() - 1;
            if (length < 0) {
                throw new RuntimeException("non-nullable field entryKeyBytes was serialized as null");
            } else {
                // The same plus-one rule applies; a prefix of 1 yields an empty array, which for
                // the value means deletion per the schema.
                this.entryKeyBytes = _readable.readArray(length);
            }
        } else {
            this.entryKeyBytes = Bytes.EMPTY;
        }
        if (_version >= 1) {
            int length;
            length = _readable.readUnsignedVarint() - 1;
            if (length < 0) {
                throw new RuntimeException("non-nullable field entryValueBytes was serialized as null");
            } else {
                this.entryValueBytes = _readable.readArray(length);
            }
        } else {
            this.entryValueBytes = Bytes.EMPTY;
        }
        // Cleared before parsing, so a reused instance keeps only the tags seen in this read.
        this._unknownTaggedFields = null;
        int _numTaggedFields = _readable.readUnsignedVarint();
        for (int _i = 0; _i < _numTaggedFields; _i++) {
            int _tag = _readable.readUnsignedVarint();
            int _size = _readable.readUnsignedVarint();
            // No tag is known at either version, so every entry falls to default and is stored
            // with its size so it can be written back.
            switch (_tag) {
                default:
                    this._unknownTaggedFields = _readable.readUnknownTaggedField(this._unknownTaggedFields, _tag, _size);
                    break;
            }
        }
    }
    
    /**
     * Emits the layout that read parses. At version 0 the string bytes come from the cache that
     * addSize fills, so addSize must run first with the same cache. The tag count is written even
     * when it is zero.
     */
    public void write(Writable _writable, ObjectSerializationCache _cache, short _version, MessageContext _context) {
        int _numTaggedFields = 0;
        _writable.writeShort(type);
        if (_version <= 0) {
            byte[] _stringBytes = _cache.getSerializedValue(entryKey);
            _writable.writeUnsignedVarint(_stringBytes.length + 1);
            _writable.writeByteArray(_stringBytes);
        } else {
            // A version that lacks the field cannot encode it, so a non-default value is refused
            // rather than silently dropped.
            if (!this.entryKey.equals("")) {
                throw new UnsupportedVersionException("Attempted to write a non-default entryKey at version " + _version);
            }
        }
        if (_version <= 0) {
            byte[] _stringBytes = _cache.getSerializedValue(entryValue);
            _writable.writeUnsignedVarint(_stringBytes.length + 1);
            _writable.writeByteArray(_stringBytes);
        } else {
            if (!this.entryValue.equals("")) {
                throw new UnsupportedVersionException("Attempted to write a non-default entryValue at version " + _version);
            }
        }
        if (_version >= 1) {
            _writable.writeUnsignedVarint(entryKeyBytes.length + 1);
            _writable.writeByteArray(entryKeyBytes);
        } else {
            if (entryKeyBytes.length != 0) {
                throw new UnsupportedVersionException("Attempted to write a non-default entryKeyBytes at version " + _version);
            }
        }
        if (_version >= 1) {
            _writable.writeUnsignedVarint(entryValueBytes.length + 1);
            _writable.writeByteArray(entryValueBytes);
        } else {
            if (entryValueBytes.length != 0) {
                throw new UnsupportedVersionException("Attempted to write a non-default entryValueBytes at version " + _version);
            }
        }
        // Only unknown tagged fields exist, so the count written is theirs, and Integer.MAX_VALUE
        // as the limit lets writeRawTags emit all of them.
        RawTaggedFieldWriter _rawWriter = RawTaggedFieldWriter.forFields(_unknownTaggedFields);
        _numTaggedFields += _rawWriter.numFields();
        _writable.writeUnsignedVarint(_numTaggedFields);
        _rawWriter.writeRawTags(_writable, Integer.MAX_VALUE);
    }
    
    /**
     * Adds the exact encoded length and, at version 0, caches each string's UTF-8 bytes for write.
     * Example at version 1 with a 5-byte key and an empty value: 2 for the type, 5+1 for the key,
     * 0+1 for the value and 1 for the zero tag count, 10 in all.
     */
    public void addSize(MessageSizeAccumulator _size, ObjectSerializationCache _cache, short _version, MessageContext _context) {
        int _numTaggedFields = 0;
        _size.addBytes(2);
        if (_version <= 0) {
            byte[] _stringBytes = entryKey.getBytes(StandardCharsets.UTF_8);
            // The limit applies to UTF-8 bytes, not characters, matching the Short.MAX_VALUE cap
            // that read applies.
            if (_stringBytes.length > Short.MAX_VALUE) {
                throw new RuntimeException("'entryKey' field is too long to be serialized");
            }
            _cache.cacheSerializedValue(entryKey, _stringBytes);
            // The prefix holds length plus one: a 200-byte string has prefix 201, which needs 2
            // varint bytes, so it adds 202.
            _size.addBytes(_stringBytes.length + ByteUtils.sizeOfUnsignedVarint(_stringBytes.length + 1));
        }
        if (_version <= 0) {
            byte[] _stringBytes = entryValue.getBytes(StandardCharsets.UTF_8);
            if (_stringBytes.length > Short.MAX_VALUE) {
                throw new RuntimeException("'entryValue' field is too long to be serialized");
            }
            _cache.cacheSerializedValue(entryValue, _stringBytes);
            _size.addBytes(_stringBytes.length + ByteUtils.sizeOfUnsignedVarint(_stringBytes.length + 1));
        }
        if (_version >= 1) {
            _size.addBytes(entryKeyBytes.length);
            _size.addBytes(ByteUtils.sizeOfUnsignedVarint(entryKeyBytes.length + 1));
        }
        if (_version >= 1) {
            _size.addBytes(entryValueBytes.length);
            _size.addBytes(ByteUtils.sizeOfUnsignedVarint(entryValueBytes.length + 1));
        }
        // Each raw tagged field costs its tag varint, its size varint and its payload.
        if (_unknownTaggedFields != null) {
            _numTaggedFields += _unknownTaggedFields.size();
            for (RawTaggedField _field : _unknownTaggedFields) {
                _size.addBytes(ByteUtils.sizeOfUnsignedVarint(_field.tag()));
                _size.addBytes(ByteUtils.sizeOfUnsignedVarint(_field.size()));
                _size.addBytes(_field.size());
            }
        }
        // The tag count varint is always present, taking 1 byte when the count is zero.
        _size.addBytes(ByteUtils.sizeOfUnsignedVarint(_numTaggedFields));
    }
    
    @Override
    public void read(Readable _readable, short _version) {
        read(_readable, _version, MessageContext.IDENTITY);
    }
    
    @Override
    public void write(Writable _writable, ObjectSerializationCache _cache, short _version) {
        write(_writable, _cache, _version, MessageContext.IDENTITY);
    }
    
    @Override
    public void addSize(MessageSizeAccumulator _size, ObjectSerializationCache _cache, short _version) {
        addSize(_size, _cache, _version, MessageContext.IDENTITY);
    }
    
    @Override
    public boolean equals(Object obj) {
        // Compares every field, unknown tagged fields included; byte arrays are compared by
        // content.
        if (!(obj instanceof ConfluentKeyValueStreamEntryRecord)) return false;
        ConfluentKeyValueStreamEntryRecord other = (ConfluentKeyValueStreamEntryRecord) obj;
        if (type != other.type) return false;
        if (entryKey == null) {
            if (other.entryKey != null) return false;
        } else {
            if (!entryKey.equals(other.entryKey)) return false;
        }
        if (entryValue == null) {
            if (other.entryValue != null) return false;
        } else {
            if (!entryValue.equals(other.entryValue)) return false;
        }
        if (!Arrays.equals(entryKeyBytes, other.entryKeyBytes)) return false;
        if (!Arrays.equals(entryValueBytes, other.entryValueBytes)) return false;
        return MessageUtil.compareRawTaggedFields(_unknownTaggedFields, other._unknownTaggedFields);
    }
    
    /**
     * Leaves out unknown tagged fields, so records that differ only there share a hash, which
     * still agrees with equals.
     */
    @Override
    public int hashCode() {
        int hashCode = 0;
        hashCode = 31 * hashCode + type;
        hashCode = 31 * hashCode + (entryKey == null ? 0 : entryKey.hashCode());
        hashCode = 31 * hashCode + (entryValue == null ? 0 : entryValue.hashCode());
        hashCode = 31 * hashCode + Arrays.hashCode(entryKeyBytes);
        hashCode = 31 * hashCode + Arrays.hashCode(entryValueBytes);
        return hashCode;
    }
    
    /**
     * Strings are shared because they are immutable, while byte arrays pass through
     * MessageUtil.duplicate.
     */
    @Override
    public ConfluentKeyValueStreamEntryRecord duplicate() {
        ConfluentKeyValueStreamEntryRecord _duplicate = new ConfluentKeyValueStreamEntryRecord();
        _duplicate.type = type;
        _duplicate.entryKey = entryKey;
        _duplicate.entryValue = entryValue;
        _duplicate.entryKeyBytes = MessageUtil.duplicate(entryKeyBytes);
        _duplicate.entryValueBytes = MessageUtil.duplicate(entryValueBytes);
        return _duplicate;
    }
    
    @Override
    public String toString() {
        return "ConfluentKeyValueStreamEntryRecord(" +
            "type=" + type +
            ", entryKey=" + ((entryKey == null) ? "null" : "'" + entryKey.toString() + "'") +
            ", entryValue=" + ((entryValue == null) ? "null" : "'" + entryValue.toString() + "'") +
            ", entryKeyBytes=" + Arrays.toString(entryKeyBytes) +
            ", entryValueBytes=" + Arrays.toString(entryValueBytes) +
            ")";
    }
    
    public short type() {
        return this.type;
    }
    
    public String entryKey() {
        return this.entryKey;
    }
    
    public String entryValue() {
        return this.entryValue;
    }
    
    public byte[] entryKeyBytes() {
        return this.entryKeyBytes;
    }
    
    public byte[] entryValueBytes() {
        return this.entryValueBytes;
    }
    
    /**
     * Creates the list on first access so callers can add tagged fields to be written back; a null
     * field means none were read.
     */
    @Override
    public List<RawTaggedField> unknownTaggedFields() {
        if (_unknownTaggedFields == null) {
            _unknownTaggedFields = new ArrayList<>(0);
        }
        return _unknownTaggedFields;
    }
    
    /**
     * Each setter stores the argument as given and returns this, so calls can be chained.
     */
    public ConfluentKeyValueStreamEntryRecord setType(short v) {
        this.type = v;
        return this;
    }
    
    public ConfluentKeyValueStreamEntryRecord setEntryKey(String v) {
        this.entryKey = v;
        return this;
    }
    
    public ConfluentKeyValueStreamEntryRecord setEntryValue(String v) {
        this.entryValue = v;
        return this;
    }
    
    public ConfluentKeyValueStreamEntryRecord setEntryKeyBytes(byte[] v) {
        this.entryKeyBytes = v;
        return this;
    }
    
    public ConfluentKeyValueStreamEntryRecord setEntryValueBytes(byte[] v) {
        this.entryValueBytes = v;
        return this;
    }
}
