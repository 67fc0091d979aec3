package sba.common.util;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Reflection helpers.
 */
public final class ClassUtil {

    public static final Class[] EMPTY_TYPES = new Class[0];
    public static final Object[] EMPTY_VALUES = new Object[0];

    /**
     * Returns the classes of the arguments (null for a null argument); empty for null.
     */
    public static Class[] getParameterTypes(Object[] args) {
        if (args == null)
            return EMPTY_TYPES;
        final Class[] types = new Class[args.length];
        for (int i = 0; i < args.length; i++)
            types[i] = args[i] == null ? null : args[i].getClass();
        return types;
    }

    /**
     * Returns a copy of the arguments to pass reflectively; null stays null.
     */
    public static Object[] getParameterValues(Object[] args) {
        return args == null ? null : (Object[]) args.clone();
    }

    /**
     * Loads and initializes a class with the class loader of the context class.
     */
    public static Class forName(String className, Class context) throws ClassNotFoundException {
        return Class.forName(className, true, context.getClassLoader());
    }

    /**
     * Appends the type names as a comma separated list.
     */
    public static void appendParameterTypes(StringBuffer sb, Class[] types) {
        for (int i = 0; i < types.length; i++) {
            if (i > 0)
                sb.append(", ");
            sb.append(types[i] == null ? null : types[i].getTypeName());
        }
    }

    /**
     * Appends the arguments as a comma separated list.
     */
    public static void appendArguments(StringBuffer sb, Object[] args) {
        for (int i = 0; i < args.length; i++) {
            if (i > 0)
                sb.append(", ");
            sb.append(StringUtil.toString(args[i]));
        }
    }

    /**
     * Sorts methods by name, then by their parameter type names; the sort is stable.
     */
    public static void sortCannonically(Method[] methods) {
        Arrays.sort(methods, sm_methodComparator);
    }

    private static final Comparator<Method> sm_methodComparator = Comparator
            .comparing(Method::getName).thenComparing(m -> {
                final StringBuffer sb = new StringBuffer();
                appendParameterTypes(sb, m.getParameterTypes());
                return sb.toString();
            });

    private ClassUtil() {}
}
