/*
 * Holds one frame header and converts it to and from bytes for the codec classes. Version 1 has a
 * 14-byte fixed part (version, needReply, total length, sequence, name length) followed by the
 * name. Any other version has a 34-byte fixed part that adds the header length and two timestamps,
 * then the name. encodeHeader fills in headLen and allLen on the object it is given, so encoders
 * read allLen only after calling it.
 */
package com.qq.asynchessian.nio.codec;

import com.qq.thessian.client.HessianRuntimeException;

import java.nio.ByteBuffer;

/**
 * 
*A new Hessian header!
*_version==0x02
*int headLen --this.serverNameLen + HessianHeader.headLen
*int allLen ---head len + body len
*int seq
*byte needReply
 
*long send time
*long receive time
*int serviceNameLen
 */
public class HessianTcpHeader {
    /**
     * Defaults to 1. Encoders overwrite it with 2 after construction and before encodeHeader,
     * which picks the layout from this field.
     */
    byte _version = 1;
    /**
     * Written as a single byte: 1 when a reply is wanted, 0 otherwise.
     */
    byte _needReply = 1;

    int allLen = 0;
    int seq = 0;
    int bodyLen = 0;

    long receiveTime = 0;
    long sendTime = 0;
    int headLen = 0;

    int serverNameLen = 0;
    byte[] serverNameByte;

    public static final int version_LEN = 1;
    public static final int needRepay_LEN = 1;
    public static final int allLen_LEN = 4;
    public static final int seq_LEN = 4;
    public static final int receiveTime_LEN = 8;
    public static final int sendTime_LEN = 8;
    public static final int headLen_LEN = 4;
    public static final int serviceNameLen_LEN = 4;
    /**
     * Fixed part of a version-1 header: 1+1+4+4+4 = 14 bytes, not counting the name.
     */
    public static final int _HEAD_START_LEN_1 = version_LEN + needRepay_LEN + allLen_LEN + seq_LEN + serviceNameLen_LEN;
    /**
     * Fixed part of a version-2 header: 1+4+4+4+1+8+8+4 = 34 bytes, not counting the name.
     */
    public static final int _HEAD_START_LEN_2 = version_LEN + headLen_LEN + allLen_LEN + seq_LEN + needRepay_LEN
            + receiveTime_LEN + sendTime_LEN + serviceNameLen_LEN;

    public HessianTcpHeader(int bodyLen, int seq, String serverName, boolean needReply) {
        this((byte) 1, bodyLen, seq, serverName, needReply);
    }

    public HessianTcpHeader(byte version, int bodyLen, int seq, String serverName, boolean needReply) {
        this._version = version;
        this.seq = seq;
        // The name is stored as bytes in the platform default charset. A null serverName throws
        // NullPointerException here.
        this.serverNameByte = serverName.getBytes();
        this.serverNameLen = this.serverNameByte.length;
        if (!needReply) {
            this._needReply = 0;
        }
        this.bodyLen = bodyLen;
    }

    public HessianTcpHeader(int bodyLen, int seq, String serverName) {
        this((byte) 1, bodyLen, seq, serverName, true);
    }

    public HessianTcpHeader(byte version, int bodyLen, int seq, String serverName) {
        this(version, bodyLen, seq, serverName, true);
    }

    /**
     * Parses a header from bytes that start at the version byte. The version-1 branch reads only
     * the fixed part: it records the name length but leaves the name empty. The other branch also
     * reads the name, so the array must hold it or ByteBuffer throws BufferUnderflowException.
     */
    public static HessianTcpHeader decodeHeaderStart(byte[] bytes) throws HessianRuntimeException {
        try {
            ByteBuffer buf = ByteBuffer.wrap(bytes);
            byte _version = buf.get();
            if (_version == 1) {
                boolean _needReply = false;
                byte _reply = buf.get();
                if (_reply != 0) {
                    _needReply = true;
                } else {
                    _needReply = false;
                }
                int allLen = buf.getInt();
                int seq = buf.getInt();
                int nameLen = buf.getInt();
                // The body length is derived. For example, allLen 120 and a 6-byte name give 120 -
                // 14 - 6 = 100.
                HessianTcpHeader header = new HessianTcpHeader(allLen - _HEAD_START_LEN_1 - nameLen, seq, "", _needReply);
                header._version = _version;
                header.serverNameLen = nameLen;
                header.headLen = _HEAD_START_LEN_1 + nameLen;
                header.allLen = allLen;
                return header;
            } else {
                // Every version other than 1 is read here with the version-2 layout.
                int headLen = buf.getInt();
                int allLen = buf.getInt();
                int seq = buf.getInt();
                byte _reply = buf.get();
                boolean _needReply = false;
                if (_reply != 0) {
                    _needReply = true;
                } else {
                    _needReply = false;
                }
                long sendTime = buf.getLong();
                long receiveTime = buf.getLong();

                int nameLen = buf.getInt();
                byte[] nameBytes = new byte[nameLen];
                buf.get(nameBytes);
                String serviceName = new String(nameBytes);
                HessianTcpHeader header = new HessianTcpHeader(_version, allLen - headLen, seq, serviceName, _needReply);
                header.headLen = headLen;
                header.allLen = allLen;
                header.sendTime = sendTime;
                header.receiveTime = receiveTime;
                return header;
            }
        } catch (HessianRuntimeException ex) {
            throw ex;
        }
    }

    public static String decodeServerName(byte[] bytes) throws HessianRuntimeException {
        return new String(bytes);
    }

    /**
     * Serializes h in big-endian order (ByteBuffer's default), matching the getInt and getLong
     * reads in the decoders. It also changes h: version 2 with a 3-byte name and a 100-byte body
     * gives headLen 37 and allLen 137.
     */
    public static final byte[] encodeHeader(HessianTcpHeader h) {
        if (h._version == 1) {
            h.headLen = HessianTcpHeader._HEAD_START_LEN_1 + h.serverNameLen;
        } else {
            h.headLen = HessianTcpHeader._HEAD_START_LEN_2 + h.serverNameLen;
        }
        h.allLen = h.headLen + h.bodyLen;
        // The buffer is sized to exactly headLen, and the puts below fill it completely, so after
        // flip the limit equals headLen.
        ByteBuffer buf = ByteBuffer.allocate(h.headLen);
        if (h._version == 1) {
            buf.put(h._version).put(h._needReply).putInt(h.allLen).putInt(h.seq).putInt(h.serverNameLen)
               .put(h.serverNameByte).flip();
        } else {
            buf.put(h._version).putInt(h.headLen).putInt(h.allLen).putInt(h.seq).put(h._needReply)
               .putLong(h.sendTime).putLong(h.receiveTime).putInt(h.serverNameLen).put(h.serverNameByte).flip();
        }
        byte[] HeadBytes = new byte[buf.limit()];
        buf.get(HeadBytes, 0, HeadBytes.length);
        return HeadBytes;
    }
}
