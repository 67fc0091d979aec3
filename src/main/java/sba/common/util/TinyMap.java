/*
 * Implements a small map as two parallel arrays, where slot i of the keys and slot i of the values
 * form one entry and only the first m_size slots are in use. Lookups and puts scan those slots
 * linearly with Objects.equals, so a null key is allowed. The entry set reads the same arrays, and
 * AbstractMap derives size, containsKey and the other operations from it.
 */
package sba.common.util;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;

/**
 * A map for few entries: keys and values kept in arrays and searched linearly. Not synchronized.
 */
public class TinyMap extends AbstractMap {

    public TinyMap() {
        this(4);
    }

    public TinyMap(int capacity) {
        // A capacity of zero or less still gets one slot, so the doubling in put never turns
        // length 0 into 0 again.
        m_keys = new Object[Math.max(capacity, 1)];
        m_values = new Object[m_keys.length];
    }

    public Object get(Object key) {
        final int i = indexOf(key);
        return i < 0 ? null : m_values[i];
    }

    public Object put(Object key, Object value) {
        int i = indexOf(key);
        if (i >= 0) {
            final Object old = m_values[i];
            m_values[i] = value;
            return old;
        }
        // When the arrays are full, both double together, for example from 4 slots to 8, so the
        // indexes stay paired.
        if (m_size == m_keys.length) {
            m_keys = Arrays.copyOf(m_keys, m_size * 2);
            m_values = Arrays.copyOf(m_values, m_size * 2);
        }
        m_keys[m_size] = key;
        m_values[m_size++] = value;
        return null;
    }

    public Set entrySet() {
        return new AbstractSet() {
            public int size() {
                return m_size;
            }

            public Iterator iterator() {
                return new Iterator() {
                    public boolean hasNext() {
                        return m_next < m_size;
                    }

                    public Object next() {
                        if (m_next >= m_size)
                            throw new NoSuchElementException();
                        m_next++;
                        // Each entry is a snapshot: its setValue is unsupported, and later puts do
                        // not change it.
                        return new SimpleImmutableEntry(m_keys[m_next - 1], m_values[m_next - 1]);
                    }

                    private int m_next;
                };
            }
        };
    }

    private int indexOf(Object key) {
        for (int i = 0; i < m_size; i++)
            if (Objects.equals(key, m_keys[i]))
                return i;
        return -1;
    }

    private Object[] m_keys;
    private Object[] m_values;
    private int m_size;
}
