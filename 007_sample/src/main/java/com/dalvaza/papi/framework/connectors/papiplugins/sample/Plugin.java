package com.dalvaza.papi.framework.connectors.papiplugins.sample;

import com.dalvaza.mercury.plugin.CVPlugin;
import com.dalvaza.mercury.plugin.CVPluginCopyright;
import com.dalvaza.mercury.plugin.CVPluginDescription;
import com.dalvaza.mercury.plugin.CVPluginVersion;

import java.io.File;

@CVPluginDescription("My plugin samples")
@CVPluginVersion("1.0")
@CVPluginCopyright("Copyright Example Corp., All Rights Reserved")
public class Plugin extends CVPlugin {
  /**
   * Install directory.
   */
  protected final File installDirectory;

  /**
   * Create a plugin instance.
   * @param name Name of plugin
   * @param installDirectory Plugin install directory
   */
  public Plugin(String name, File installDirectory) {
    super(name, installDirectory);
    // The directory is passed to super and also kept in this protected field, so subclass code
    // such as postInstall and preRemove can reach it directly.
    this.installDirectory = installDirectory;
  }
  
  /**
   * Automatically run after a plugin install process.
   * @throws Exception
   */
  public void postInstall() throws Exception {}

  /**
   * Automatically run before a plugin remove process.
   */
  public void preRemove() {}

}
