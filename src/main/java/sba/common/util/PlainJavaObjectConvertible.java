package sba.common.util;

/**
 * A value that stands for a plain Java object (String, Number, Date...), which JDBC receives in
 * its place.
 */
public interface PlainJavaObjectConvertible {

    Object toPlainJavaObject();
}
