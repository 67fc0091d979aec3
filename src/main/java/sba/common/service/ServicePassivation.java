package sba.common.service;

/**
 * Implemented by a service implementor that must release and regain its
 * non-serializable state when its EJB is passivated and activated.
 */
public interface ServicePassivation {
  void passivate();

  void activate();
}
