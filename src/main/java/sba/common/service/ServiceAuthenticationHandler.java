package sba.common.service;

import java.io.Serializable;

/**
 * Supplies the principal and credentials used to look up an EJB service.
 */
public interface ServiceAuthenticationHandler extends Serializable {
  String getPrincipal();

  Object getCredentials();
}
