/*
 * Tests the /eco subcommands through the console host: usage, give, take, set, balance, pay,
 * reload and tab completion, each checked by the chat lines players and console get and by the
 * stored balance. Every test starts on dropped tables with alice and bob online and no balance.
 */
package de.branotor.progressioneconomy;

import static de.branotor.progressioneconomy.TestServer.says;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EcoCommandTest {

  @TempDir Path dir;
  TestServer server;

  @BeforeEach
  void start() throws Exception {
    TestServer.resetDatabase();
    server = new TestServer(dir);
    server.send("join alice", "join bob");
  }

  @AfterEach
  void stop() {
    server.stop();
  }

  @Test
  void noOrUnknownSubcommandGivesUsage() {
    for (String cmd : new String[] {"/eco", "/eco foo"}) {
      String out = server.send(cmd);
      // Both a bare /eco and an unknown subcommand print the full usage, eight lines in all.
      assertEquals(8, out.lines().filter(l -> l.startsWith("[console] /eco ")).count(), out);
      says(out, "[console] /eco coin withdraw <wert>", "[console] /eco reload");
    }
  }

  @Test
  void giveAndBalance() throws Exception {
    // The reply groups thousands with dots while the database keeps the plain number.
    says(server.send("/eco give alice 1234567"), "[console] alice erhielt 1.234.567.");
    assertEquals("1234567", TestServer.balance("alice"));
    says(server.send("alice /eco balance"), "[alice] Dein Guthaben: 1.234.567");
    says(server.send("/eco balance alice"), "[console] Guthaben von alice: 1.234.567");
    // Reading another player's balance needs a right bob lacks; the console has no balance of its
    // own.
    says(server.send("bob /eco balance alice"), "[bob] Keine Rechte.");
    says(server.send("/eco balance"), "[console] Nur als Spieler.");
    says(server.send("/eco give nobody 5"), "[console] Spieler nicht gefunden.");
    says(server.send("/eco give alice 0"), "[console] Ungültiger Betrag.");
  }

  @Test
  void payMovesMoneyAndTellsBoth() throws Exception {
    server.send("/eco give alice 100");
    says(server.send("alice /eco pay bob 30"), "[alice] Du hast 30 an bob gezahlt.", "[bob] Du hast 30 von alice erhalten.");
    assertEquals("70", TestServer.balance("alice"));
    assertEquals("30", TestServer.balance("bob"));
    // One pay writes two rows, PAY_OUT before PAY_IN by id.
    assertEquals("PAY_OUT,PAY_IN", TestServer.query(
        "SELECT GROUP_CONCAT(type ORDER BY id) FROM rw_transactions WHERE type LIKE 'PAY%' AND amount=30"));

    // After paying 30, alice has 70, so 71 is one too many.
    says(server.send("alice /eco pay bob 71"), "[alice] Nicht genug Guthaben.");
    says(server.send("alice /eco pay alice 5"), "[alice] Du kannst nicht an dich selbst zahlen.");
    says(server.send("alice /eco pay bob abc"), "[alice] Ungültiger Betrag.");
    says(server.send("alice /eco pay carol 5"), "[alice] Spieler nicht gefunden.");
    // An offline payee is still paid, 30 + 20 = 50; only alice is told, since bob has quit.
    says(server.send("quit bob", "alice /eco pay bob 20"), "[alice] Du hast 20 an bob gezahlt.");
    assertEquals("50", TestServer.balance("bob"));
  }

  @Test
  void takeAndSet() throws Exception {
    server.send("/eco give bob 100");
    says(server.send("/eco take bob 10"), "[console] bob wurde 10 abgezogen.");
    assertEquals("90", TestServer.balance("bob"));
    says(server.send("/eco take bob 1000"), "[console] Nicht genug Guthaben.");
    says(server.send("/eco set bob -1"), "[console] Ungültiger Betrag.");
    // Set accepts zero, unlike give at 0 above.
    says(server.send("/eco set bob 0"), "[console] Guthaben von bob gesetzt auf 0.");
    assertEquals("0", TestServer.balance("bob"));
    says(server.send("bob /eco give bob 5"), "[bob] Keine Rechte.");
    says(server.send("op bob", "bob /eco give bob 5"), "[bob] bob erhielt 5.");
  }

  @Test
  void reloadTakesTheNewConfig() throws Exception {
    Path config = dir.resolve("plugins/ProgressionEconomy/config.yml");
    // The config is edited under the running server; only reload makes the new prefix show, its &8
    // colour code stripped from the output.
    Files.writeString(config, Files.readString(config).replace("prefix: \"\"", "prefix: \"&8[Eco] \""));
    says(server.send("/eco reload"), "[console] [Eco] Reloaded.");
    says(server.send("alice /eco balance"), "[alice] [Eco] Dein Guthaben: 0");
    says(server.send("bob /eco reload"), "[bob] [Eco] Keine Rechte.");
  }

  @Test
  void tabCompletion() {
    says(server.send("alice tab /eco "), "[tab] balance, pay, give, take, set, coin, reload");
    says(server.send("alice tab /eco co"), "[tab] coin");
    says(server.send("alice tab /eco coin w"), "[tab] withdraw");
    // Amount hints extend the typed digits with zeros: 5 gives 5, 50, 500.
    says(server.send("alice tab /eco coin withdraw 5"), "[tab] 5, 50, 500");
    says(server.send("alice tab /eco pay b"), "[tab] bob");
  }
}
