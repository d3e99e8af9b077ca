/*
 * Holds one versioned metadata record: a type, a partition, an offset and a key/value entry, with
 * binary read, write and size routines for schema versions 0 and 1. Version 0 carries the key and
 * value as compact UTF-8 strings, and version 1 carries them as compact byte arrays. A field that
 * is not part of a version is reset to its default on read. On write or in JSON it must still hold
 * that default, or an UnsupportedVersionException is thrown. write takes the version-0 string
 * bytes from the cache that addSize fills, so addSize must run first with the same cache. Unknown
 * tagged fields found by read are kept and written back unchanged.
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
import org.apache.kafka.common.protocol.Writable;
import org.apache.kafka.common.protocol.types.Field;
import org.apache.kafka.common.protocol.types.RawTaggedField;
import org.apache.kafka.common.protocol.types.RawTaggedFieldWriter;
import org.apache.kafka.common.protocol.types.Schema;
import org.apache.kafka.common.protocol.types.Type;
import org.apache.kafka.common.utils.ByteUtils;
import org.apache.kafka.common.utils.Bytes;

public class ConfluentKeyValueStreamChangeRecord implements ApiMessage {
    short type;
    short partition;
    long offset;
    /**
     * Only on the wire at version 0. Both default to "", and they must stay "" for a version-1
     * write to succeed.
     */
    String entryKey;
    String entryValue;
    /**
     * Only on the wire at version 1. Both default to Bytes.EMPTY and must be non-null, because
     * write and addSize read their length at every version.
     */
    byte[] entryKeyBytes;
    byte[] entryValueBytes;
    /**
     * Stays null until read meets an unknown tag or unknownTaggedFields() is called. equals
     * compares it but hashCode leaves it out, which still gives equal records equal hashes.
     */
    private List<RawTaggedField> _unknownTaggedFields;
    public static final Schema SCHEMA_0 = new Schema(new Field[]{new Field("type", Type.INT16, "Internal topic type"), new Field("partition", Type.INT16, "Partition id of this record"), new Field("offset", Type.INT64, "The offset of this record in the partition"), new Field("entry_key", Type.COMPACT_STRING, "String representation of the internal topic key. Marked as deprecated version 1 and over"), new Field("entry_value", Type.COMPACT_STRING, "String representation of the internal topic value. Empty value means deletion. Marked as deprecated version 1 and over"), Field.TaggedFieldsSection.of()});
    public static final Schema SCHEMA_1 = new Schema(new Field[]{new Field("type", Type.INT16, "Internal topic type"), new Field("partition", Type.INT16, "Partition id of this record"), new Field("offset", Type.INT64, "The offset of this record in the partition"), new Field("entry_key_bytes", Type.COMPACT_BYTES, "Bytes representation of the internal topic key"), new Field("entry_value_bytes", Type.COMPACT_BYTES, "Bytes representation of the internal topic value. Empty value means deletion"), Field.TaggedFieldsSection.of()});
    /**
     * The array index equals the version number, so SCHEMAS[1] is SCHEMA_1.
     */
    public static final Schema[] SCHEMAS = {SCHEMA_0, SCHEMA_1};
    public static final short LOWEST_SUPPORTED_VERSION = 0;
    public static final short HIGHEST_SUPPORTED_VERSION = 1;

    /**
     * Builds the record by decoding it at once with the identity context.
     */
    public ConfluentKeyValueStreamChangeRecord(org.apache.kafka.common.protocol.Readable _readable, short _version) {
        this.read(_readable, _version, MessageContext.IDENTITY);

    }

    public ConfluentKeyValueStreamChangeRecord(org.apache.kafka.common.protocol.Readable _readable, short _version, MessageContext _context) {
        this.read(_readable, _version, _context);
    }

    /**
     * These defaults pass write's checks at either version, so a fresh record can be written at
     * version 0 or 1 without throwing.
     */
    public ConfluentKeyValueStreamChangeRecord() {
        this.type = 0;
        this.partition = 0;
        this.offset = 0L;
        this.entryKey = "";
        this.entryValue = "";
        this.entryKeyBytes = Bytes.EMPTY;
        this.entryValueBytes = Bytes.EMPTY;
    }

    public short apiKey() {
        return 10022;
    }

    public short lowestSupportedVersion() {
        return LOWEST_SUPPORTED_VERSION;
    }

    public short highestSupportedVersion() {
        return HIGHEST_SUPPORTED_VERSION;
    }

    /**
     * Fields are consumed in exactly the order write emits them: the fixed 2+2+8 bytes, then the
     * version-specific entry fields, then the tagged-field section.
     */
    public final void read(org.apache.kafka.common.protocol.Readable _readable, short _version, MessageContext _context) {
        this.type = _readable.readShort();
        this.partition = _readable.readShort();
        this.offset = _readable.readLong();
        int length;
        if (_version <= 0) {
            // Compact lengths are stored plus one so that 0 can mean null. For example, a varint
            // of 6 means a 5-byte string, and a varint of 0 gives -1 and is rejected because the
            // field is non-nullable.
            length = _readable.readUnsignedVarint() - 1;
            if (length < 0) {
                throw new RuntimeException("non-nullable field entryKey was serialized as null");
            } else if (length > Short.MAX_VALUE) {
                throw new RuntimeException("string field entryKey had invalid length " + length);
            } else {
                this.entryKey = _readable.readString(length);
            }
        } else {
            // Reset rather than left alone so that reusing this object for a version-1 read drops
            // a string left over from an earlier read.
            this.entryKey = "";
        }

        if (_version <= 0) {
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
            // Uses the same plus-one length encoding as the strings, but there is no
            // Short.MAX_VALUE cap on byte arrays.
            length = _readable.readUnsignedVarint() - 1;
            if (length < 0) {
                throw new RuntimeException("non-nullable field entryKeyBytes was serialized as null");
            } else {
                this.entryKeyBytes = _readable.readArray(length);
            }
        } else {
            this.entryKeyBytes = Bytes.EMPTY;
        }

        if (_version >= 1) {
            length = _readable.readUnsignedVarint() - 1;
            if (length < 0) {
                throw new RuntimeException("non-nullable field entryValueBytes was serialized as null");
            } else {
                this.entryValueBytes = _readable.readArray(length);
            }
        } else {
            this.entryValueBytes = Bytes.EMPTY;
        }

        // Cleared before the loop so that tags from an earlier read of this object do not carry
        // over. It stays null when the count is 0.
        this._unknownTaggedFields = null;
        int _numTaggedFields = _readable.readUnsignedVarint();

        for(int _i = 0; _i < _numTaggedFields; ++_i) {
            int _tag = _readable.readUnsignedVarint();
            int _size = _readable.readUnsignedVarint();
            // Neither version defines a known tag, so every tag reaches the default branch and is
            // stored raw along with its size.
            switch (_tag) {
                default:
                    this._unknownTaggedFields = _readable.readUnknownTaggedField(this._unknownTaggedFields, _tag, _size);
            }
        }

    }

    /**
     * Must follow addSize with the same cache and version. The bytes written are exactly the count
     * addSize computed, field for field.
     */
    public void write(Writable _writable, ObjectSerializationCache _cache, short _version, MessageContext _context) {
        int _numTaggedFields = 0;
        _writable.writeShort(this.type);
        _writable.writeShort(this.partition);
        _writable.writeLong(this.offset);
        byte[] _stringBytes;
        if (_version <= 0) {
            // Fetches the UTF-8 bytes that addSize cached for this exact string, rather than
            // encoding it again.
            _stringBytes = _cache.getSerializedValue(this.entryKey);
            _writable.writeUnsignedVarint(_stringBytes.length + 1);
            _writable.writeByteArray(_stringBytes);
        } else if (!this.entryKey.equals("")) {
            throw new UnsupportedVersionException("Attempted to write a non-default entryKey at version " + _version);
        }

        if (_version <= 0) {
            _stringBytes = _cache.getSerializedValue(this.entryValue);
            _writable.writeUnsignedVarint(_stringBytes.length + 1);
            _writable.writeByteArray(_stringBytes);
        } else if (!this.entryValue.equals("")) {
            throw new UnsupportedVersionException("Attempted to write a non-default entryValue at version " + _version);
        }

        if (_version >= 1) {
            _writable.writeUnsignedVarint(this.entryKeyBytes.length + 1);
            _writable.writeByteArray(this.entryKeyBytes);
        } else {
            // At version 0 the byte arrays have no slot, so any non-empty array is refused here.
            if (this.entryKeyBytes.length != 0) {
                throw new UnsupportedVersionException("Attempted to write a non-default entryKeyBytes at version " + _version);
            }

        }

        if (_version >= 1) {
            _writable.writeUnsignedVarint(this.entryValueBytes.length + 1);
            _writable.writeByteArray(this.entryValueBytes);
        } else {
            if (this.entryValueBytes.length != 0) {
                throw new UnsupportedVersionException("Attempted to write a non-default entryValueBytes at version " + _version);
            }

        }

        // Only unknown tagged fields exist, so the count is theirs alone. With Integer.MAX_VALUE
        // as the bound, every stored raw tag is written after the count.
        RawTaggedFieldWriter _rawWriter = RawTaggedFieldWriter.forFields(this._unknownTaggedFields);
        _numTaggedFields += _rawWriter.numFields();
        _writable.writeUnsignedVarint(_numTaggedFields);
        _rawWriter.writeRawTags(_writable, Integer.MAX_VALUE);
    }

    /**
     * Fixed fields take 2+2+8 = 12 bytes. The rest depends on the version and the field lengths.
     */
    public void addSize(MessageSizeAccumulator _size, ObjectSerializationCache _cache, short _version, MessageContext _context) {
        int _numTaggedFields = 0;
        _size.addBytes(2);
        _size.addBytes(2);
        _size.addBytes(8);
        byte[] _stringBytes;
        if (_version <= 0) {
            // For example, "abc" takes 3 bytes plus a 1-byte varint of 4, so 4 bytes in total. The
            // Short.MAX_VALUE limit matches the one read enforces, and the bytes are cached for
            // write.
            _stringBytes = this.entryKey.getBytes(StandardCharsets.UTF_8);
            if (_stringBytes.length > Short.MAX_VALUE) {
                throw new RuntimeException("'entryKey' field is too long to be serialized");
            }

            _cache.cacheSerializedValue(this.entryKey, _stringBytes);
            _size.addBytes(_stringBytes.length + ByteUtils.sizeOfUnsignedVarint(_stringBytes.length + 1));
        }

        if (_version <= 0) {
            _stringBytes = this.entryValue.getBytes(StandardCharsets.UTF_8);
            if (_stringBytes.length > Short.MAX_VALUE) {
                throw new RuntimeException("'entryValue' field is too long to be serialized");
            }

            _cache.cacheSerializedValue(this.entryValue, _stringBytes);
            _size.addBytes(_stringBytes.length + ByteUtils.sizeOfUnsignedVarint(_stringBytes.length + 1));
        }

        // For example, a 200-byte array adds 200 bytes plus 2 for varint(201), because 201 is at
        // least 128 and needs a second varint byte.
        if (_version >= 1) {
            _size.addBytes(this.entryKeyBytes.length);
            _size.addBytes(ByteUtils.sizeOfUnsignedVarint(this.entryKeyBytes.length + 1));
        }

        if (_version >= 1) {
            _size.addBytes(this.entryValueBytes.length);
            _size.addBytes(ByteUtils.sizeOfUnsignedVarint(this.entryValueBytes.length + 1));
        }

        // Each unknown field costs varint(tag) plus varint(size) plus its payload. The final count
        // varint is 1 byte when there are none.
        if (this._unknownTaggedFields != null) {
            _numTaggedFields += this._unknownTaggedFields.size();

            for (RawTaggedField _field : this._unknownTaggedFields) {
                _size.addBytes(ByteUtils.sizeOfUnsignedVarint(_field.tag()));
                _size.addBytes(ByteUtils.sizeOfUnsignedVarint(_field.size()));
                _size.addBytes(_field.size());
            }
        }

        _size.addBytes(ByteUtils.sizeOfUnsignedVarint(_numTaggedFields));
    }

    @Override
    public void read(org.apache.kafka.common.protocol.Readable _readable, short _version) {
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

    /**
     * Compares the numeric fields first, then the strings with null treated as equal to null, then
     * the array contents, and finally the raw tagged fields.
     */
    public boolean equals(Object obj) {
        if (!(obj instanceof ConfluentKeyValueStreamChangeRecord other)) {
            return false;
        } else if (this.type != other.type) {
            return false;
        } else if (this.partition != other.partition) {
            return false;
        } else if (this.offset != other.offset) {
            return false;
        } else {
            if (this.entryKey == null) {
                if (other.entryKey != null) {
                    return false;
                }
            } else if (!this.entryKey.equals(other.entryKey)) {
                return false;
            }

            if (this.entryValue == null) {
                if (other.entryValue != null) {
                    return false;
                }
            } else if (!this.entryValue.equals(other.entryValue)) {
                return false;
            }

            if (!Arrays.equals(this.entryKeyBytes, other.entryKeyBytes)) {
                return false;
            } else if (!Arrays.equals(this.entryValueBytes, other.entryValueBytes)) {
                return false;
            } else {
                return MessageUtil.compareRawTaggedFields(this._unknownTaggedFields, other._unknownTaggedFields);
            }
        }
    }

    /**
     * Folds each field with the factor 31. The long offset is reduced to an int by xoring its high
     * 32 bits into its low bits.
     */
    public int hashCode() {
        int hashCode = 0;
        hashCode = 31 * hashCode + this.type;
        hashCode = 31 * hashCode + this.partition;
        hashCode = 31 * hashCode + (int)(this.offset >> 32 ^ this.offset);
        hashCode = 31 * hashCode + (this.entryKey == null ? 0 : this.entryKey.hashCode());
        hashCode = 31 * hashCode + (this.entryValue == null ? 0 : this.entryValue.hashCode());
        hashCode = 31 * hashCode + Arrays.hashCode(this.entryKeyBytes);
        hashCode = 31 * hashCode + Arrays.hashCode(this.entryValueBytes);
        return hashCode;
    }

    /**
     * Strings are shared because String is immutable, and the byte arrays pass through
     * MessageUtil.duplicate. Unknown tagged fields are not set, so the duplicate starts with none.
     */
    public ConfluentKeyValueStreamChangeRecord duplicate() {
        ConfluentKeyValueStreamChangeRecord _duplicate = new ConfluentKeyValueStreamChangeRecord();
        _duplicate.type = this.type;
        _duplicate.partition = this.partition;
        _duplicate.offset = this.offset;
        _duplicate.entryKey = this.entryKey;
        _duplicate.entryValue = this.entryValue;
        _duplicate.entryKeyBytes = MessageUtil.duplicate(this.entryKeyBytes);
        _duplicate.entryValueBytes = MessageUtil.duplicate(this.entryValueBytes);
        return _duplicate;
    }

    public String toString() {
        return "ConfluentKeyValueStreamChangeRecord(type=" + this.type + ", partition=" + this.partition + ", offset=" + this.offset + ", entryKey=" + (this.entryKey == null ? "null" : "'" + this.entryKey.toString() + "'") + ", entryValue=" + (this.entryValue == null ? "null" : "'" + this.entryValue.toString() + "'") + ", entryKeyBytes=" + Arrays.toString(this.entryKeyBytes) + ", entryValueBytes=" + Arrays.toString(this.entryValueBytes) + ")";
    }

    public short type() {
        return this.type;
    }

    public short partition() {
        return this.partition;
    }

    public long offset() {
        return this.offset;
    }

    public String entryKey() {
        return this.entryKey;
    }

    public String entryValue() {
        return this.entryValue;
    }

    /**
     * Returns the stored array itself, so changing its contents changes this record and what the
     * next write emits.
     */
    public byte[] entryKeyBytes() {
        return this.entryKeyBytes;
    }

    public byte[] entryValueBytes() {
        return this.entryValueBytes;
    }

    /**
     * Creates the list lazily. The list returned is the live field, so entries added to it are
     * counted by addSize and emitted by write.
     */
    public List<RawTaggedField> unknownTaggedFields() {
        if (this._unknownTaggedFields == null) {
            this._unknownTaggedFields = new ArrayList<>(0);
        }

        return this._unknownTaggedFields;
    }

    public ConfluentKeyValueStreamChangeRecord setType(short v) {
        this.type = v;
        return this;
    }

    public ConfluentKeyValueStreamChangeRecord setPartition(short v) {
        this.partition = v;
        return this;
    }

    public ConfluentKeyValueStreamChangeRecord setOffset(long v) {
        this.offset = v;
        return this;
    }

    /**
     * Any value other than "" makes a later write at version 1 throw.
     */
    public ConfluentKeyValueStreamChangeRecord setEntryKey(String v) {
        this.entryKey = v;
        return this;
    }

    public ConfluentKeyValueStreamChangeRecord setEntryValue(String v) {
        this.entryValue = v;
        return this;
    }

    /**
     * Stores the given array as is. It must not be null, since write and addSize read its length
     * at every version.
     */
    public ConfluentKeyValueStreamChangeRecord setEntryKeyBytes(byte[] v) {
        this.entryKeyBytes = v;
        return this;
    }

    public ConfluentKeyValueStreamChangeRecord setEntryValueBytes(byte[] v) {
        this.entryValueBytes = v;
        return this;
    }
}
