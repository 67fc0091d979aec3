package sba.common.resource;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import sba.common.exc.SystemException;

/**
 * Settings of the environment: the classpath resource <code>environment.properties</code> (none
 * if absent), where a System property of the same name wins.
 */
public final class Environment {
  
  private static final String RESOURCE_NAME = "/environment.properties";
  private static final Environment sm_instance = new Environment();
  
  private final Properties m_properties = new Properties();
  
  public static Environment getInstance() {
    return sm_instance;
  }
  
  /**
   * Returns the value of the setting, or defaultValue when it is not set.
   */
  public String getString(String name, String defaultValue) {
    String value = System.getProperty(name);
    return value != null ? value : m_properties.getProperty(name, defaultValue);
  }
  
  private Environment() {
    InputStream in = Environment.class.getResourceAsStream(RESOURCE_NAME);
    if (in != null)
      try {
        try {
          m_properties.load(in);
        } finally {
          in.close();
        }
      } catch (IOException exc) {
        throw new SystemException(exc);
      }
  }
}
