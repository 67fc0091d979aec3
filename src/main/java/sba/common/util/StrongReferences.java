package sba.common.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds objects (typically classes and singletons) for the life of the JVM, so that they are never
 * garbage collected nor their classes unloaded.
 */
public final class StrongReferences {

    public static void add(Object object) {
        synchronized (sm_references) {
            sm_references.add(object);
        }
    }

    private static final List sm_references = new ArrayList();

    private StrongReferences() {}
}
