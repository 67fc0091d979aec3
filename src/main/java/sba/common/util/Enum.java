package sba.common.util;

import java.io.Serializable;
import java.lang.reflect.Field;

/**
 * Base of the typesafe enumerations: an id and a description. Each subclass lists its constants
 * in <CODE>public static final &lt;Sub&gt;[] INSTANCES</CODE>; equality is identity, kept across
 * serialization by {@link #readResolve}.
 */
public abstract class Enum implements Serializable {

    protected Enum(String id, Message description) {
        m_id = id;
        m_description = description;
    }

    public final String getId() {
        return m_id;
    }

    public final Message getDescription() {
        return m_description;
    }

    public String toString() {
        return m_id;
    }

    /**
     * Replaces a deserialized copy by the constant of the same id.
     */
    protected final Object readResolve() {
        try {
            final Field field = getClass().getField("INSTANCES");
            field.setAccessible(true);
            final Enum[] instances = (Enum[]) field.get(null);
            for (int i = 0; i < instances.length; i++)
                if (instances[i].m_id.equals(m_id))
                    return instances[i];
        }
        catch (ReflectiveOperationException exc) {
            throw new IllegalStateException(getClass().getName(), exc);
        }
        throw new IllegalStateException(StringUtil.concat(getClass().getName(), ": no such id: ", m_id));
    }

    private final String m_id;
    private final Message m_description;
}
