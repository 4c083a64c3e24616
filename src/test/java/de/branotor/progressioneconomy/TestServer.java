package de.branotor.progressioneconomy;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.UUID;

import standin.ConsoleHost;

/**
 * The console host in a server folder, over the plug-in as target/classes holds it, against the
 * MariaDB that mariadb.sh starts. Output comes back with the colour codes taken out.
 */
final class TestServer {

  final ConsoleHost host;
  private final ByteArrayOutputStream buf = new ByteArrayOutputStream();

  /** Starts the host; each pair of edits replaces text in the shipped config.yml beforehand. */
  TestServer(Path dir, String... configEdits) throws IOException {
    Path config = dir.resolve("plugins/ProgressionEconomy/config.yml");
    if (configEdits.length > 0) {
      String text;
      try (InputStream in = TestServer.class.getResourceAsStream("/config.yml")) {
        text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
      }
      for (int i = 0; i < configEdits.length; i += 2) text = text.replace(configEdits[i], configEdits[i + 1]);
      Files.createDirectories(config.getParent());
      Files.writeString(config, text);
    }
    host = new ConsoleHost(dir.toFile(), new PrintStream(buf, true, StandardCharsets.UTF_8));
    host.start();
  }

  /** Types the lines and gives what the host printed since the last call. */
  String send(String... lines) {
    for (String line : lines) host.handle(line);
    return output();
  }

  String stop() {
    host.stop();
    return output();
  }

  private String output() {
    String out = buf.toString(StandardCharsets.UTF_8).replaceAll("§.", "");
    buf.reset();
    return out;
  }

  /** Each line must stand whole in the output. */
  static void says(String out, String... lines) {
    for (String line : lines) assertTrue(out.contains(line + "\n"), () -> "missing " + line + " in\n" + out);
  }

  static UUID uuid(String player) {
    return UUID.nameUUIDFromBytes(("OfflinePlayer:" + player).getBytes(StandardCharsets.UTF_8));
  }

  private static Connection db() throws SQLException {
    return DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/DBNAME", "DBUSER", "CHANGE_ME");
  }

  static void resetDatabase() throws SQLException {
    try (Connection c = db()) {
      c.createStatement().executeUpdate("DROP TABLE IF EXISTS rw_balance, rw_coins, rw_config, rw_transactions");
    }
  }

  /** The first column of the first row, or null. */
  static String query(String sql, Object... params) throws SQLException {
    try (Connection c = db(); PreparedStatement ps = c.prepareStatement(sql)) {
      for (int i = 0; i < params.length; i++) ps.setString(i + 1, params[i].toString());
      try (ResultSet rs = ps.executeQuery()) {
        return rs.next() ? rs.getString(1) : null;
      }
    }
  }

  static String balance(String player) throws SQLException {
    return query("SELECT balance FROM rw_balance WHERE uuid=?", uuid(player));
  }
}
