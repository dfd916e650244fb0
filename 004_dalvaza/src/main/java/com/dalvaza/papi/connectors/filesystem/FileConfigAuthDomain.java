package com.dalvaza.papi.connectors.filesystem;

import com.dalvaza.config.bean.IsHidden;
import com.dalvaza.config.bean.IsMandatory;
import com.dalvaza.config.bean.PropertyDescription;
import com.dalvaza.config.bean.PropertyLabel;

/**
 * Utility class providing getters/setters for the {@link ImpersonateConfig} credentials
 * configured for this connector.
 */
public class FileConfigAuthDomain extends FileConfigAuth {  
 
  /**
   * Hides the parent field, so the parent getter and this getter read different storage.
   */
  protected ImpersonateConfig credentials;

  /**
   * Normally we shouldn't override setters/getters
   * but when back-end is different type
   * we are left with no choice.
   * Note: remember to create
   * separate override annotation sets.
   */
  @Override
  public ImpersonateConfig getAuthentication() { return credentials; }

  public static String[] getMethods() {
    return new String[]{"Authentication"};
  }
  
  @IsMandatory(false)
  @PropertyLabel("Authentication")
  @PropertyDescription("Authenticated username for special filesystems.")
  public void setAuthentication(ImpersonateConfig creds) {
    // Same rule as the parent: only credentials with a non-empty username are kept.
    String username = (creds != null) ? creds.getUsername() : null;
    if(username != null && username.length() > 0) {
      credentials = creds;
    } else {
      credentials = null;
    }
  }

  @IsHidden
  @Override
  @Deprecated
  public void setAuthentication(AuthConfig creds) {
    // Hidden and always throwing so only the ImpersonateConfig setter can set this configuration's
    // credentials.
    throw new RuntimeException("setAuthentication is disabled");
  }

}
