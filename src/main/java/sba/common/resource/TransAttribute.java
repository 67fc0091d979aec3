package sba.common.resource;

import sba.common.util.Enum;
import sba.common.util.Friends;

/**
 * Transaction attribute of a service context.
 */
public final class TransAttribute extends Enum {
  
  /** The service demarcates its transactions itself, through {@link SimpleUserTransaction}. */
  public static final TransAttribute USER_TRANSACTION =
      new TransAttribute("USER_TRANSACTION", "User transaction");
  
  public static final TransAttribute[] INSTANCES = { USER_TRANSACTION };
  
  private TransAttribute(String id, String text) {
    super(id, Friends.Message_getInstance(null, text, null));
  }
}
