package sba.common.io;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

/**
 * A DataInput whose reads are all built on {@link #readByte}, which throws EOFException at the
 * end of the input.
 */
public abstract class AbstractDataInput implements DataInput {

    public abstract byte readByte() throws IOException;

    public void readFully(byte[] b) throws IOException {
        readFully(b, 0, b.length);
    }

    public void readFully(byte[] b, int off, int len) throws IOException {
        for (int end = off + len; off < end; off++)
            b[off] = readByte();
    }

    public int skipBytes(int n) throws IOException {
        int i = 0;
        try {
            for (; i < n; i++)
                readByte();
        }
        catch (EOFException exc) {
            return i; // the end of the input stops the skip, as DataInput allows
        }
        return n;
    }

    public boolean readBoolean() throws IOException {
        return readByte() != 0;
    }

    public int readUnsignedByte() throws IOException {
        return readByte() & 0xFF;
    }

    public short readShort() throws IOException {
        return (short) readUnsignedShort();
    }

    public int readUnsignedShort() throws IOException {
        return readUnsignedByte() << 8 | readUnsignedByte();
    }

    public char readChar() throws IOException {
        return (char) readUnsignedShort();
    }

    public int readInt() throws IOException {
        return readUnsignedShort() << 16 | readUnsignedShort();
    }

    public long readLong() throws IOException {
        return (long) readInt() << 32 | readInt() & 0xFFFFFFFFL;
    }

    public float readFloat() throws IOException {
        return Float.intBitsToFloat(readInt());
    }

    public double readDouble() throws IOException {
        return Double.longBitsToDouble(readLong());
    }

    /**
     * Reads bytes as chars up to '\n' or the end of the input, dropping '\r'; null at the end.
     */
    public String readLine() throws IOException {
        final StringBuffer sb = new StringBuffer();
        try {
            for (char c; (c = (char) readUnsignedByte()) != '\n';)
                if (c != '\r')
                    sb.append(c);
        }
        catch (EOFException exc) {
            if (sb.length() == 0)
                return null;
        }
        return sb.toString();
    }

    public String readUTF() throws IOException {
        return DataInputStream.readUTF(this);
    }
}
