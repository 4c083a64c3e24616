// Stand-in (stubs/) for the Bukkit API, not Bukkit itself: only what the plug-in and the console host call.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public abstract class JavaPlugin {

  private File dataFolder;
  /** The plug-in's plugin.yml; its other resources lie beside it. */
  private URL descriptor;
  private Logger logger;
  private Map<String, PluginCommand> commands;
  private FileConfiguration config;

  /** Called by the host before onEnable. */
  public final void init(File dataFolder, URL descriptor, Logger logger, Map<String, PluginCommand> commands) {
    this.dataFolder = dataFolder;
    this.descriptor = descriptor;
    this.logger = logger;
    this.commands = commands;
  }

  public void onEnable() {}

  public void onDisable() {}

  public Logger getLogger() {
    return logger;
  }

  /** A command that this plug-in's plugin.yml declares, else null. */
  public PluginCommand getCommand(String name) {
    return commands.get(name.toLowerCase(Locale.ROOT));
  }

  /** Writes the config.yml of the plug-in's jar into its data folder, unless one is there. */
  public void saveDefaultConfig() {
    File file = new File(dataFolder, "config.yml");
    if (file.exists()) return;
    try (InputStream in = new URL(descriptor, "config.yml").openStream()) {
      dataFolder.mkdirs();
      Files.copy(in, file.toPath());
    } catch (IOException e) {
      throw new UncheckedIOException("The plug-in has no config.yml", e);
    }
  }

  /** Loads the data folder's config.yml on the first call. */
  public FileConfiguration getConfig() {
    if (config == null) reloadConfig();
    return config;
  }

  public void reloadConfig() {
    config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
  }
}
