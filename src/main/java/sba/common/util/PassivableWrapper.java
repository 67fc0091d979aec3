package sba.common.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Holds an object that can be passivated to its serialized bytes and activated back.
 */
public final class PassivableWrapper implements Serializable {

    public PassivableWrapper(Object object) {
        m_object = object;
    }

    /**
     * Returns the held object, null while passivated.
     */
    public Object get() {
        return m_object;
    }

    /**
     * Replaces the held object by its serialized bytes.
     */
    public void passivate() throws IOException {
        if (m_bytes == null) {
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(m_object);
            }
            m_bytes = bytes.toByteArray();
            m_object = null;
        }
    }

    /**
     * Restores the held object from its serialized bytes.
     */
    public void activate() throws IOException, ClassNotFoundException {
        if (m_bytes != null) {
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(m_bytes))) {
                m_object = in.readObject();
            }
            m_bytes = null;
        }
    }

    private Object m_object;
    private byte[] m_bytes;
}
