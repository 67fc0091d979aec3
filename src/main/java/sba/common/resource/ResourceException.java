package sba.common.resource;

/**
 * A resource of the service context (a JDBC connection, say) cannot be provided.
 */
public class ResourceException extends Exception {
  
  public ResourceException(String message) {
    super(message);
  }
  
  public ResourceException(Throwable cause) {
    super(cause);
  }
}
