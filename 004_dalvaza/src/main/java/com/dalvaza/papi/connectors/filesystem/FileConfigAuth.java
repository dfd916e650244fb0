package com.dalvaza.papi.connectors.filesystem;

import com.dalvaza.config.bean.IsMandatory;
import com.dalvaza.config.bean.PropertyDescription;
import com.dalvaza.config.bean.PropertyLabel;

/**
 * Utility class providing getters/setters for the {@link AuthConfig} credentials
 * configured for this connector.
 */
public class FileConfigAuth {
  protected AuthConfig credentials;

  /**
   * Return the global set of configured credentials
   */
  
  
  public AuthConfig getAuthentication() { return credentials; }
  
  
  /**
   * This is the method for accessing the UI for Configuring the Authentication properties
   * @param creds credentials; ignored when the username is empty
   */
  @IsMandatory(false)
  @PropertyLabel("Authentication")
  @PropertyDescription("Authenticated username for special filesystems.")
  public void setAuthentication(AuthConfig creds) {
    // An empty or missing username clears the credentials, so a stored value always has a
    // non-empty username.
    String username = (creds != null) ? creds.getUsername() : null;
    if(username != null && username.length() > 0) {
      credentials = creds;
    } else {
      credentials = null;
    }
  }
  
  /**
   * !TODO move this in common actions interface?
   */
  public static String[] getMethods() {
    // Names the property methods exposed for configuration; must match the "Authentication"
    // setter.
    return new String[]{"Authentication"};
  }
  

}
