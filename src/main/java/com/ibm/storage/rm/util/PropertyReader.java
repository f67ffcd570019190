package com.ibm.storage.rm.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Reads a property file, <code>&lt;name&gt;.properties</code>, from the classpath of the current
 * thread's context class loader (or of this class when there is none).
 */
public class PropertyReader
{
  private Properties properties = new Properties();

  /**
   * Reads the property file of the given name.
   *
   * @param propertyFileName the file name without the ".properties" suffix, e.g. "HardwareLayer"
   * @throws PropertyException if the file is not on the classpath or cannot be read
   */
  public PropertyReader(String propertyFileName) throws PropertyException
  {
    String resource = propertyFileName + ".properties";
    // The context loader is tried first so that a file supplied by the deployment's loader is
    // found. A thread with no context loader falls back to this class's loader.
    ClassLoader loader = Thread.currentThread().getContextClassLoader();
    if (loader == null) loader = PropertyReader.class.getClassLoader();
    InputStream in = loader.getResourceAsStream(resource);
    // getResourceAsStream returns null rather than throwing for a missing file.
    if (in == null) {
      throw new PropertyException("The property file " + resource + " was not found on the classpath");
    }
    try {
      properties.load(in);
    } catch (IOException ex) {
      throw new PropertyException("Unable to read the property file " + resource + ": " + ex.getMessage());
    } finally {
      // A failure to close is ignored so that it cannot replace the load's result or its
      // exception.
      try { in.close(); } catch (IOException ex) { }
    }
  }

  /**
   * Returns the trimmed value of a property.
   *
   * @param key the property key
   * @return the trimmed value, or null when the key is not in the file
   */
  public String getPropertyValue(String key)
  {
    String value = properties.getProperty(key);
    // Values are trimmed, so surrounding blanks in the file never reach callers. A key with a
    // blank value gives an empty string, not null.
    return (value == null ? null : value.trim());
  }
}
