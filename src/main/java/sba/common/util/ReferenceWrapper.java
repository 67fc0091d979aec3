/*
 * Holds one reference that callers read with get and replace with set; null is stored like any
 * other value.
 */
package sba.common.util;

/**
 * A mutable holder of one reference.
 */
public final class ReferenceWrapper {

    public ReferenceWrapper(Object object) {
        m_object = object;
    }

    public Object get() {
        return m_object;
    }

    public void set(Object object) {
        m_object = object;
    }

    private Object m_object;
}
