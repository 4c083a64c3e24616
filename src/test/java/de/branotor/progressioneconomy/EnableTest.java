/*
 * Tests start-up: the plug-in writes its config, creates its four tables and keeps one currency
 * secret across restarts, may take that secret from a legacy coins.yml, and without a database
 * leaves the economy off while reload still answers.
 */
package de.branotor.progressioneconomy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class EnableTest {

  @TempDir Path dir;

  @BeforeEach
  void emptyDatabase() throws Exception {
    TestServer.resetDatabase();
  }

  @Test
  void enableWritesConfigMakesTablesAndKeepsTheSecret() throws Exception {
    TestServer server = new TestServer(dir);
    String out = server.send();
    assertTrue(out.contains("[Eco] Economy aktiv (DB: DBNAME)"), out);
    assertTrue(out.contains("[Eco] Enabled."), out);
    assertTrue(Files.readString(dir.resolve("plugins/ProgressionEconomy/config.yml")).contains("coin_deposited:"));
    assertEquals("4", TestServer.query("SELECT COUNT(*) FROM information_schema.tables WHERE table_schema='DBNAME'"
        + " AND table_name IN ('rw_balance','rw_coins','rw_config','rw_transactions')"));
    String secret = TestServer.query("SELECT v FROM rw_config WHERE k='currency.secret'");
    // A 64-character lowercase hex secret, generated on the first start and stored in rw_config.
    assertTrue(secret.matches("[0-9a-f]{64}"), secret);
    assertTrue(server.stop().contains("[Eco] Disabled."));

    // A second start on the same folder and database has to reuse the stored secret, not generate
    // a new one.
    out = new TestServer(dir).stop();
    assertFalse(out.contains("NEU generiert"), out);
    assertEquals(secret, TestServer.query("SELECT v FROM rw_config WHERE k='currency.secret'"));
  }

  @Test
  void legacyCoinsYmlGivesTheSecret() throws Exception {
    Path legacy = dir.resolve("plugins/ProgressionDungeonRW/coins.yml");
    Files.createDirectories(legacy.getParent());
    Files.writeString(legacy, "currency:\n  secret: legacy-secret-1\n");
    // The host runs in this JVM, whose working folder is not the server folder.
    new TestServer(dir, "plugins/ProgressionDungeonRW/coins.yml", legacy.toString()).stop();
    assertEquals("legacy-secret-1", TestServer.query("SELECT v FROM rw_config WHERE k='currency.secret'"));
  }

  @ParameterizedTest
  @CsvSource({
    "enabled: true, enabled: false, [Eco] database.enabled=false -> Economy deaktiviert.",
    "pass: CHANGE_ME, pass: wrong, [Eco] DB Verbindung/Init fehlgeschlagen:"})
  void withoutDatabaseTheEconomyIsOff(String setting, String off, String log) throws Exception {
    // Either the database is switched off or the password is wrong; both have to leave the economy
    // off for players while /eco reload still works.
    TestServer server = new TestServer(dir, setting, off);
    String out = server.send("join alice", "alice /eco balance", "/eco reload");
    assertTrue(out.contains(log), out);
    assertTrue(out.contains("[alice] Economy ist deaktiviert (DB/Init Fehler)."), out);
    assertTrue(out.contains("[console] Reloaded."), out);
    server.stop();
  }
}
