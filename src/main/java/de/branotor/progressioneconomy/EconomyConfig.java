/*
 * Gives typed, read-only access to the plugin's config.yml, with a built-in default for every
 * scalar key that is missing. The getters cover the server id and debug flag, database connection
 * and table names, legacy-secret bootstrap options, coin item appearance, auto-pickup and player
 * message templates. Nothing is cached: each getter reads through cfg() at call time. Other
 * classes, such as CoinCodec and Main, pull values on demand instead of copying them at startup.
 */
package de.branotor.progressioneconomy;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class EconomyConfig {

  private final JavaPlugin plugin;

  public EconomyConfig(JavaPlugin plugin) {
    this.plugin = plugin;
  }

  /**
   * Every getter goes through here on each call, so after the plugin reloads its configuration the
   * next call sees the new values without rebuilding this object.
   */
  private FileConfiguration cfg() {
    return plugin.getConfig();
  }

  public String serverId() {
    return cfg().getString("server-id", "server");
  }

  public boolean debug() {
    return cfg().getBoolean("debug", false);
  }

  public boolean dbEnabled() {
    return cfg().getBoolean("database.enabled", true);
  }

  public String dbHost() {
    return cfg().getString("database.host", "127.0.0.1");
  }

  public int dbPort() {
    // A missing port falls back to 3306, the usual MySQL/MariaDB port.
    return cfg().getInt("database.port", 3306);
  }

  public String dbName() {
    return cfg().getString("database.name", "DBNAME");
  }

  public String dbUser() {
    return cfg().getString("database.user", "DBUSER");
  }

  public String dbPass() {
    return cfg().getString("database.pass", "CHANGE_ME");
  }

  /**
   * The four table names are returned exactly as configured, with no quoting or checking of their
   * content.
   */
  public String balanceTable() {
    return cfg().getString("database.balance_table", "rw_balance");
  }

  public String coinsTable() {
    return cfg().getString("database.coins_table", "rw_coins");
  }

  public String configTable() {
    return cfg().getString("database.config_table", "rw_config");
  }

  public String transactionsTable() {
    return cfg().getString("database.transactions_table", "rw_transactions");
  }

  public boolean importLegacySecret() {
    return cfg().getBoolean("bootstrap.import_legacy_dungeonrw_secret", true);
  }

  public String legacyCoinsYml() {
    return cfg().getString("bootstrap.legacy_dungeonrw_coins_yml", "plugins/ProgressionDungeonRW/coins.yml");
  }

  public String legacySecretPath() {
    return cfg().getString("bootstrap.legacy_secret_path", "currency.secret");
  }

  public boolean generateIfMissing() {
    return cfg().getBoolean("bootstrap.generate_if_missing", true);
  }

  // Coin
  public Material coinMaterial() {
    // matchMaterial returns null for a name it does not recognise, so callers must handle null;
    // CoinCodec.createCoinItem falls back to SUNFLOWER in that case.
    return Material.matchMaterial(cfg().getString("coin.material", "SUNFLOWER"));
  }

  public String coinName() {
    return cfg().getString("coin.display_name", "&6Aurelium");
  }

  public List<String> coinLore() {
    // Has no code default: a missing key yields an empty list from Bukkit, and CoinCodec then sets
    // no lore. Each line may contain %value%, which CoinCodec replaces with the formatted coin
    // value.
    return cfg().getStringList("coin.lore");
  }

  public int coinCmdBase() {
    // Any value of 0 or below leaves custom model data unset in CoinCodec.createCoinItem; a
    // positive value becomes the base that denomination offsets are added to.
    return cfg().getInt("coin.cmd_base", 0);
  }

  public boolean autoPickupEnabled() {
    return cfg().getBoolean("auto_pickup.enabled", false);
  }

  public List<String> autoPickupWorlds() {
    // Bukkit returns an empty list when this key is missing.
    return cfg().getStringList("auto_pickup.worlds");
  }

  // Messages
  public String msgPrefix() {
    // Defaults to an empty prefix, so messages carry no prefix unless one is configured.
    return cfg().getString("messages.prefix", "");
  }

  public String msgNotEnough() {
    return cfg().getString("messages.not_enough", "&cNicht genug Guthaben.");
  }

  public String msgInvalidAmount() {
    return cfg().getString("messages.invalid_amount", "&cUngültiger Betrag.");
  }

  public String msgPlayerNotFound() {
    return cfg().getString("messages.player_not_found", "&cSpieler nicht gefunden.");
  }

  public String msgBalanceSelf() {
    // Message templates carry %amount% and %player% placeholders, which the code sending the
    // message has to replace; the strings here are returned unchanged.
    return cfg().getString("messages.balance_self", "&aDein Guthaben: &e%amount%");
  }

  public String msgBalanceOther() {
    return cfg().getString("messages.balance_other", "&aGuthaben von &e%player%&a: &e%amount%");
  }

  public String msgPaid() {
    return cfg().getString("messages.paid", "&aDu hast &e%amount% &aan &e%player% &agezahlt.");
  }

  public String msgReceived() {
    return cfg().getString("messages.received", "&aDu hast &e%amount% &avon &e%player% &aerhalten.");
  }

  public String msgAdminGive() {
    return cfg().getString("messages.admin_give", "&a%player% erhielt &e%amount%&a.");
  }

  public String msgAdminTake() {
    return cfg().getString("messages.admin_take", "&a%player% wurde &e%amount% &aabgezogen.");
  }

  public String msgAdminSet() {
    return cfg().getString("messages.admin_set", "&aGuthaben von &e%player%&a gesetzt auf &e%amount%&a.");
  }

  public String msgInvFull() {
    return cfg().getString("messages.coin_inventory_full", "&cInventar voll.");
  }

  public String msgCoinWithdrew() {
    return cfg().getString("messages.coin_withdrew", "&aAusgezahlt: &e%amount%");
  }

  public String msgCoinDeposited() {
    return cfg().getString("messages.coin_deposited", "&aEingezahlt: &e%amount%");
  }

  public String msgReloaded() {
    return cfg().getString("messages.reloaded", "&aReloaded.");
  }
}
