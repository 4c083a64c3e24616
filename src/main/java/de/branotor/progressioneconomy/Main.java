/*
 * Bukkit entry point that builds the config wrapper and the economy service, then initialises the
 * service before anything can call it. After that it wires the /eco command and, only when
 * auto-pickup is enabled, registers the coin pickup listener. onDisable shuts the service down.
 */
package de.branotor.progressioneconomy;

import de.branotor.progressioneconomy.command.EcoCommand;
import de.branotor.progressioneconomy.listener.AutoCoinPickupListener;
import de.branotor.progressioneconomy.service.EconomyServiceImpl;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public final class Main extends JavaPlugin {

  private EconomyConfig cfg;
  private EconomyServiceImpl eco;

  @Override
  public void onEnable() {
    // Copies the bundled config.yml only when none exists yet, before any EconomyConfig getter
    // reads from it.
    saveDefaultConfig();

    cfg = new EconomyConfig(this);
    eco = new EconomyServiceImpl(this, cfg);
    eco.init();

    EcoCommand ecoCmd = new EcoCommand(eco, cfg);
    if (getCommand("eco") != null) {
      getCommand("eco").setExecutor(ecoCmd);
      getCommand("eco").setTabCompleter(ecoCmd);
    } else {
      getLogger().severe("[Eco] Command 'eco' nicht in plugin.yml gefunden.");
    }

    // optional: auto-pickup coins (if enabled in config)
    if (cfg.autoPickupEnabled()) {
      Bukkit.getPluginManager().registerEvents(new AutoCoinPickupListener(eco, cfg), this);
    }

    getLogger().info("[Eco] Enabled.");
  }

  @Override
  public void onDisable() {
    // The null check covers the case where onEnable failed before the service was assigned.
    if (eco != null) eco.shutdown();
    getLogger().info("[Eco] Disabled.");
  }

  public EconomyServiceImpl getEco() {
    return eco;
  }
}
