package sba.common.io;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Compact binary forms of small numbers and strings.
 */
public final class SerialUtil {

    /**
     * Writes the value 7 bits a byte, lowest first, the high bit set on every byte but the last:
     * values below 128 take one byte.
     */
    public static void writeSmallUnsignedInt(DataOutput out, int value) throws IOException {
        for (; (value & ~0x7F) != 0; value >>>= 7)
            out.writeByte(value & 0x7F | 0x80);
        out.writeByte(value);
    }

    public static int readSmallUnsignedInt(DataInput in) throws IOException {
        int value = 0;
        for (int shift = 0;; shift += 7) {
            final byte b = in.readByte();
            value |= (b & 0x7F) << shift;
            if (b >= 0)
                return value;
        }
    }

    /**
     * Writes the UTF-8 length plus one (0 for null), then the UTF-8 bytes.
     */
    public static void writeString(DataOutput out, String s) throws IOException {
        if (s == null) {
            writeSmallUnsignedInt(out, 0);
            return;
        }
        final byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        writeSmallUnsignedInt(out, bytes.length + 1);
        out.write(bytes);
    }

    public static String readString(DataInput in) throws IOException {
        final int len = readSmallUnsignedInt(in) - 1;
        if (len < 0)
            return null;
        final byte[] bytes = new byte[len];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private SerialUtil() {}
}
