/*
 * Tests coins end to end through the console host: a withdrawal debits the balance and puts a
 * signed SUNFLOWER item in the inventory, a deposit redeems each valid coin once, and with auto
 * pickup a coin on the ground goes to the balance instead. Each test drops the tables, starts a
 * server in a fresh folder with alice and bob online and 100 on alice, then checks chat, the
 * inventory listing, balances and the rw_coins and rw_transactions tables.
 */
package de.branotor.progressioneconomy;

import static de.branotor.progressioneconomy.TestServer.says;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.branotor.progressioneconomy.coin.CoinCodec;
import de.branotor.progressioneconomy.service.EconomyService;

import java.nio.file.Path;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CoinTest {

  @TempDir Path dir;
  TestServer server;

  @BeforeEach
  void emptyDatabase() throws Exception {
    TestServer.resetDatabase();
  }

  @AfterEach
  void stop() {
    if (server != null) server.stop();
  }

  /** Starts with alice and bob online and 100 on alice's balance. */
  private void start(String... configEdits) throws Exception {
    server = new TestServer(dir, configEdits);
    server.send("join alice", "join bob", "/eco give alice 100");
  }

  private static String coins(String where) throws Exception {
    // Gives distinct coins and summed redeemed as one string, so "2:1" would mean two coins minted
    // and one redeemed; COALESCE makes an empty match read 0:0 rather than a null sum.
    return TestServer.query("SELECT CONCAT(COUNT(DISTINCT coin_id), ':', COALESCE(SUM(redeemed), 0)) FROM rw_coins " + where);
  }

  @Test
  void withdrawGivesOneSignedCoinPerDebit() throws Exception {
    // Each pair replaces text in the shipped config.yml: cmd_base goes to 1000 and the lore gets
    // one line showing the value, which the model and lore expectations below rest on.
    start("cmd_base: 0", "cmd_base: 1000", "lore: []", "lore:\n    - \"&7Wert: &e%value%\"");
    says(server.send("alice /eco coin withdraw 50"), "[alice] Ausgezahlt: 50");
    assertEquals("50", TestServer.balance("alice"));
    says(server.send("alice /eco coin withdraw 3"), "[alice] Ausgezahlt: 3");
    String inv = server.send("alice inv");
    // The coin id is random, so this check stops at its key and the signature key is checked on
    // its own.
    assertTrue(inv.contains("0: SUNFLOWER x1 name=Aurelium lore=[Wert: 50] model=1006 data={progressiondungeonrw:rw_coin=1,"
        + " progressiondungeonrw:rw_value=50, progressiondungeonrw:rw_coin_id="), inv);
    assertTrue(inv.contains("progressiondungeonrw:rw_sig="), inv);
    assertTrue(inv.contains("1: SUNFLOWER x1 name=Aurelium lore=[Wert: 3] model=1000"), inv);
    assertEquals("2:0", coins(""));
    assertEquals("2", TestServer.query("SELECT COUNT(*) FROM rw_transactions WHERE type='COIN_WITHDRAW'"));
  }

  @Test
  void withdrawRefusesWithoutMoneyOrRoom() throws Exception {
    start();
    says(server.send("alice /eco coin withdraw 500"), "[alice] Nicht genug Guthaben.");
    says(server.send("alice /eco coin withdraw 0"), "[alice] Ungültiger Betrag.");
    // 2^32 + 50 does not fit an int; cut to 32 bits it would read 50, so it has to be refused
    // rather than paid out.
    says(server.send("alice /eco coin withdraw 4294967346"), "[alice] Ungültiger Betrag.");
    // Thirty-six DIRT gives leave no room for the coin; the balance and coin checks after show the
    // refusal comes before any debit.
    for (int i = 0; i < 36; i++) server.send("give alice DIRT");
    says(server.send("alice /eco coin withdraw 5"), "[alice] Inventar voll.");
    assertEquals("100", TestServer.balance("alice"));
    assertEquals("0:0", coins(""));
  }

  @Test
  void depositRedeemsEachValidCoinOnce() throws Exception {
    start();
    server.send("alice /eco coin withdraw 20", "alice /eco coin withdraw 30", "give alice DIRT");
    Player alice = Bukkit.getPlayerExact("alice");
    ItemStack coin = alice.getInventory().getItem(0);
    ItemStack copy = new ItemStack(coin.getType(), 1);
    copy.setItemMeta(coin.getItemMeta());

    // 20 + 30 come back, so the balance is again 100, both coins are marked redeemed and the DIRT
    // stays.
    says(server.send("alice /eco coin deposit"), "[alice] Eingezahlt: 50");
    assertEquals("100", TestServer.balance("alice"));
    assertEquals("2:2", coins(""));
    String inv = server.send("alice inv");
    assertFalse(inv.contains("SUNFLOWER"), inv);
    assertTrue(inv.contains("DIRT"), inv);
    says(server.send("alice /eco coin deposit"), "[alice] Keine Coins im Inventar.");

    // The copy was taken before the deposit and carries a redeemed coin id, so the message differs
    // from the empty case and the item is left in the inventory.
    alice.getInventory().addItem(copy);
    says(server.send("alice /eco coin deposit"), "[alice] Keine gültigen Coins eingezahlt.");
    assertTrue(server.send("alice inv").contains("SUNFLOWER"));
    assertEquals("100", TestServer.balance("alice"));
  }

  @Test
  void editedOrForeignCoinsAreNoCoins() throws Exception {
    start();
    server.send("alice /eco coin withdraw 10");
    Player alice = Bukkit.getPlayerExact("alice");
    ItemStack coin = alice.getInventory().getItem(0);
    ItemMeta meta = coin.getItemMeta();
    // A value changed after signing, like a coin signed under a different secret, is not counted
    // as a coin at all, so both stay and the 10 withdrawn is not refunded.
    meta.getPersistentDataContainer().set(new NamespacedKey(CoinCodec.NAMESPACE, "rw_value"), PersistentDataType.INTEGER, 1000);
    coin.setItemMeta(meta);
    Main main = (Main) server.host.getPlugin("ProgressionEconomy");
    alice.getInventory().addItem(new CoinCodec(new EconomyConfig(main)).createCoinItem(UUID.randomUUID(), 10, "another secret"));

    says(server.send("alice /eco coin deposit"), "[alice] Keine Coins im Inventar.");
    assertEquals(2, server.send("alice inv").lines().filter(l -> l.contains("SUNFLOWER")).count());
    assertEquals("90", TestServer.balance("alice"));
  }

  @Test
  void autoPickupDepositsCoinsInListedWorlds() throws Exception {
    // String.replace changes every occurrence, so every "enabled: false" in the config turns true,
    // and auto pickup is listed for the world named world only.
    start("enabled: false", "enabled: true", "worlds: []", "worlds: [world]");
    server.send("alice /eco coin withdraw 40", "give alice DIRT 3", "join carol nether", "give carol DIRT");
    // Slot 0 holds the 40 coin and slot 1 the three DIRT; the pickup pays the coin back to 100 and
    // removes its entity instead of giving the item.
    String out = server.send("alice drop 0", "alice drop 1", "alice pickup");
    assertEquals("100", TestServer.balance("alice"));
    assertTrue(out.contains("alice picked up DIRT x3") && !out.contains("picked up SUNFLOWER"), out);
    String inv = server.send("alice inv");
    assertTrue(inv.contains("DIRT x3") && !inv.contains("SUNFLOWER"), inv);
    assertTrue(Bukkit.getPlayerExact("alice").getWorld().getItems().isEmpty());

    // In a world that is not listed, a coin is an item like any other.
    server.send("/eco give carol 10", "carol /eco coin withdraw 10", "carol drop 1");
    assertTrue(server.send("carol pickup").contains("carol picked up SUNFLOWER x1"));
    assertEquals("0", TestServer.balance("carol"));
  }

  @Test
  void withoutAutoPickupCoinsPickUpAsItems() throws Exception {
    start();
    server.send("alice /eco coin withdraw 40", "alice drop 0");
    assertTrue(server.send("alice pickup").contains("alice picked up SUNFLOWER x1"));
    assertEquals("60", TestServer.balance("alice"));
  }

  @Test
  void apiMintsCoinsThatPickUpOnce() throws Exception {
    // Minting through the API debits no one: the balance stays 100 until the coin is picked up.
    start("enabled: false", "enabled: true");
    EconomyService eco = ((Main) server.host.getPlugin("ProgressionEconomy")).getEco();
    assertTrue(eco.isEnabled());
    assertEquals(100, eco.getBalance(TestServer.uuid("alice")));

    ItemStack coin = eco.mintCoinForDrop(20).orElseThrow();
    assertEquals(20, eco.parseCoin(coin).orElseThrow().value());
    assertEquals("100", TestServer.balance("alice"));
    Player alice = Bukkit.getPlayerExact("alice");
    // The same stack dropped twice makes two entities carrying one coin id; the pickup credits
    // only one of them, 100 + 20 = 120.
    alice.getWorld().dropItemNaturally(alice.getLocation(), coin);
    alice.getWorld().dropItemNaturally(alice.getLocation(), coin);
    server.send("alice pickup");
    assertEquals("120", TestServer.balance("alice"));
    // query gives null when no row matches, so this proves a COIN_DEPOSIT of 20 was recorded.
    assertNotNull(TestServer.query("SELECT id FROM rw_transactions WHERE type='COIN_DEPOSIT' AND amount=20"));
  }
}
