package sba.common.dao.query;

import sba.common.util.Enum;
import sba.common.util.Friends;

/** A typesafe enum of the tests, the enum-class of query.xml's "priority" field. */
public final class Priority extends Enum {

    public static final Priority LOW = new Priority("LOW");
    public static final Priority HIGH = new Priority("HIGH");
    public static final Priority[] INSTANCES = { LOW, HIGH };

    private Priority(String id) {
        super(id, Friends.Message_getInstance(null, id, null));
    }
}
