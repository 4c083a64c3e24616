/*
 * Keeps player balances, single-use coins, key/value settings and a transaction log in a MariaDB
 * database, creating the four tables named by the config when they are missing. Call init first:
 * it loads the driver, creates the tables and detects which column names the settings table uses.
 * Each public method opens its own connection through open() and closes it before returning. The
 * methods that move money turn off auto-commit, call ensureRow so the UPDATE has a row to match,
 * change balances or coins, and write a log row through insertTx on the same connection, so the
 * log entry commits or rolls back together with the change.
 */
package de.branotor.progressioneconomy.db;

import de.branotor.progressioneconomy.EconomyConfig;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.bukkit.plugin.java.JavaPlugin;

public final class EconomyDatabase {

    private final JavaPlugin plugin;
    private final EconomyConfig config;
    /**
     * Built once in the constructor from host, port and database name, so later changes to those
     * config values do not reach this instance.
     */
    private final String jdbcUrl;
    /**
     * Column names used by the settings-table queries; detectConfigColumns rewrites them and
     * volatile makes the new values visible to other threads. Until init runs they stay "k" and
     * "v".
     */
    private volatile String cfgKeyCol = "k";
    private volatile String cfgValueCol = "v";

    public EconomyDatabase(JavaPlugin plugin, EconomyConfig config) {
        this.plugin = plugin;
        this.config = config;
        this.jdbcUrl = "jdbc:mariadb://" + config.dbHost() + ":" + config.dbPort() + "/" + config.dbName()
                + "?useUnicode=true&characterEncoding=utf8";
    }

    public void init() throws SQLException {
        try {
            // A ClassNotFoundException is ignored here, so a missing driver only shows up when
            // open() is first called.
            Class.forName("org.mariadb.jdbc.Driver");
        } catch (ClassNotFoundException ignored) { }
        // Tables are created before detection, so a fresh settings table always has k/v columns;
        // detection matters only for a table that already existed under other column names.
        ensureTables();

        detectConfigColumns();
    }

    /**
     * No pooling: every call makes a new DriverManager connection with the configured user and
     * password.
     */
    private Connection open() throws SQLException {
        return DriverManager.getConnection(jdbcUrl, config.dbUser(), config.dbPass());
    }

    private void ensureTables() throws SQLException {
        String bal = config.balanceTable();
        String coins = config.coinsTable();
        String cfg = config.configTable();
        String tx = config.transactionsTable();

        try (Connection c = open(); Statement st = c.createStatement()) {
            // Balances are keyed by the UUID's 36-character text form, which every query here
            // binds with uuid.toString().
            st.executeUpdate("CREATE TABLE IF NOT EXISTS " + bal +
                    " (uuid CHAR(36) NOT NULL,"+
                    "balance BIGINT NOT NULL DEFAULT 0," +
                    "PRIMARY KEY (uuid)" +
                    ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci");

            st.executeUpdate("CREATE TABLE IF NOT EXISTS " + coins +
                    " (coin_id CHAR(36) NOT NULL,"+
                    "value INT NOT NULL,"+
                    "redeemed TINYINT(1) NOT NULL DEFAULT 0,"+
                    "created_at TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,"+
                    "PRIMARY KEY (coin_id),"+
                    "INDEX idx_redeemed (redeemed)"+
                    ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci");

            st.executeUpdate("CREATE TABLE IF NOT EXISTS " + cfg +
                    " (k VARCHAR(64) NOT NULL,"+
                    "v TEXT NOT NULL,"+
                    "updated_at TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,"+
                    "PRIMARY KEY (k)"+
                    ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci");

            st.executeUpdate("CREATE TABLE IF NOT EXISTS " + tx +
                    " (id BIGINT NOT NULL AUTO_INCREMENT,"+
                    "uuid CHAR(36) NOT NULL,"+
                    "type VARCHAR(32) NOT NULL,"+
                    "amount BIGINT NOT NULL,"+
                    "reason VARCHAR(128) NOT NULL,"+
                    "meta TEXT NULL,"+
                    "server_id VARCHAR(64) NOT NULL,"+
                    "created_at TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,"+
                    "PRIMARY KEY (id),"+
                    "INDEX idx_uuid_ts (uuid, created_at)"+
                    ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci");
        }
    }

    /**
     * Returns empty when no row matches the key, and also when the stored value reads back as SQL
     * NULL.
     */
    public Optional<String> getConfigValue(String key) throws SQLException {
        String cfg = config.configTable();
        try (Connection c = open();
             PreparedStatement ps = c.prepareStatement("SELECT `" + cfgValueCol + "` FROM " + cfg + " WHERE `" + cfgKeyCol + "`=?")) {
            ps.setString(1, key);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return Optional.ofNullable(rs.getString(1));
                }
            }
        }
        return Optional.empty();
    }

    public void upsertConfigValue(String key, String value) throws SQLException {
        String cfg = config.configTable();
        // The key is the primary key, so an existing key gets its value overwritten and a new key
        // gets a new row.
        try (Connection c = open();
             PreparedStatement ps = c.prepareStatement(
                     "INSERT INTO " + cfg + " (`" + cfgKeyCol + "`,`" + cfgValueCol + "`) VALUES (?,?) ON DUPLICATE KEY UPDATE `" + cfgValueCol + "`=VALUES(`" + cfgValueCol + "`)")) {
            ps.setString(1, key);
            ps.setString(2, value);
            ps.executeUpdate();
        }
    }

    /**
     * SHOW COLUMNS returns the column name in its first column; names are lower-cased with
     * Locale.ROOT so the checks do not depend on case. The pairs are tried in order k/v,
     * key/value, config_key/config_value, and the first pair that is fully present wins. If no
     * pair matches, the current names stay; if any exception occurs they are reset to k/v.
     */
    private void detectConfigColumns() {
        String table = config.configTable();
        try (Connection c = open();
             Statement st = c.createStatement()) {
            Set<String> cols = new HashSet<>();
            try (ResultSet rs = st.executeQuery("SHOW COLUMNS FROM " + table)) {
                while (rs.next()) {
                    String name = rs.getString(1);
                    if (name != null) cols.add(name.toLowerCase(Locale.ROOT));
                }
            }
            // Pick the key/value column naming the existing table uses
            if (cols.contains("k") && cols.contains("v")) {
                cfgKeyCol = "k";
                cfgValueCol = "v";
            } else if (cols.contains("key") && cols.contains("value")) {
                cfgKeyCol = "key";
                cfgValueCol = "value";
            } else if (cols.contains("config_key") && cols.contains("config_value")) {
                cfgKeyCol = "config_key";
                cfgValueCol = "config_value";
            }
        } catch (Exception ignored) {
            cfgKeyCol = "k";
            cfgValueCol = "v";
        }
    }

    /**
     * An SQLException is logged and not rethrown, so an unknown player and a failed query both
     * return 0.
     */
    public long getBalance(UUID uuid) {
        String bal = config.balanceTable();
        try (Connection c = open();
             PreparedStatement ps = c.prepareStatement("SELECT balance FROM " + bal + " WHERE uuid=?")) {
            ps.setString(1, uuid.toString());
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) return rs.getLong(1);
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("[Eco] DB getBalance Fehler: " + e.getMessage());
        }
        return 0L;
    }

    public void addBalance(UUID uuid, long amount, String reason, String meta, String serverId) throws SQLException {
        // Zero or negative amounts return without touching the database and leave no log row.
        if (amount <= 0) return;
        String bal = config.balanceTable();
        try (Connection c = open()) {
            c.setAutoCommit(false);
            ensureRow(c, uuid);
            try (PreparedStatement ps = c.prepareStatement("UPDATE " + bal + " SET balance = balance + ? WHERE uuid=?")) {
                ps.setLong(1, amount);
                ps.setString(2, uuid.toString());
                ps.executeUpdate();
            }
            insertTx(c, uuid, "ADD", amount, reason, meta, serverId);
            c.commit();
        }
    }

    /**
     * The WHERE balance >= ? condition makes the check and the debit one statement, so a balance
     * can't go below zero. Example: with a balance of 50, taking 80 matches no row, updated is 0,
     * and the rollback also undoes the empty row ensureRow may have inserted; the method returns
     * false.
     */
    public boolean takeBalance(UUID uuid, long amount, String reason, String meta, String serverId) throws SQLException {
        if (amount <= 0) return false;
        String bal = config.balanceTable();
        try (Connection c = open()) {
            c.setAutoCommit(false);
            ensureRow(c, uuid);
            int updated;
            try (PreparedStatement ps = c.prepareStatement(
                    "UPDATE " + bal + " SET balance = balance - ? WHERE uuid=? AND balance >= ?")) {
                ps.setLong(1, amount);
                ps.setString(2, uuid.toString());
                ps.setLong(3, amount);
                updated = ps.executeUpdate();
            }
            if (updated != 1) {
                c.rollback();
                return false;
            }
            insertTx(c, uuid, "TAKE", amount, reason, meta, serverId);
            c.commit();
            return true;
        }
    }

    /**
     * A negative target is clamped to 0. The SELECT ... FOR UPDATE locks the row so the old value
     * read here is the one replaced. The log row stores the new balance as its amount and appends
     * ";old=" to meta. Example: balance 120, newBalance -5 gives a stored balance of 0, a return
     * value of 120 and meta ending ";old=120".
     */
    public long setBalance(UUID uuid, long newBalance, String reason, String meta, String serverId) throws SQLException {
        if (newBalance < 0) newBalance = 0;
        String bal = config.balanceTable();
        try (Connection c = open()) {
            c.setAutoCommit(false);
            ensureRow(c, uuid);
            long old;
            try (PreparedStatement sel = c.prepareStatement("SELECT balance FROM " + bal + " WHERE uuid=? FOR UPDATE")) {
                sel.setString(1, uuid.toString());
                try (ResultSet rs = sel.executeQuery()) {
                    old = rs.next() ? rs.getLong(1) : 0L;
                }
            }
            try (PreparedStatement ps = c.prepareStatement("UPDATE " + bal + " SET balance=? WHERE uuid=?")) {
                ps.setLong(1, newBalance);
                ps.setString(2, uuid.toString());
                ps.executeUpdate();
            }
            insertTx(c, uuid, "SET", newBalance, reason, meta + ";old=" + old, serverId);
            c.commit();
            return old;
        }
    }

    /**
     * The sender is debited under the same balance >= amount condition as takeBalance, and the
     * receiver is credited only after that succeeds. If from equals to, the debit and credit
     * cancel out but both PAY_OUT and PAY_IN rows are still written.
     */
    public boolean transfer(UUID from, UUID to, long amount, String reason, String meta, String serverId) throws SQLException {
        if (amount <= 0) return false;
        String bal = config.balanceTable();
        try (Connection c = open()) {
            c.setAutoCommit(false);
            ensureRow(c, from);
            ensureRow(c, to);
            int updated;
            try (PreparedStatement ps = c.prepareStatement("UPDATE " + bal + " SET balance = balance - ? WHERE uuid=? AND balance >= ?")) {
                ps.setLong(1, amount);
                ps.setString(2, from.toString());
                ps.setLong(3, amount);
                updated = ps.executeUpdate();
            }
            if (updated != 1) {
                c.rollback();
                return false;
            }
            try (PreparedStatement ps = c.prepareStatement("UPDATE " + bal + " SET balance = balance + ? WHERE uuid=?")) {
                ps.setLong(1, amount);
                ps.setString(2, to.toString());
                ps.executeUpdate();
            }
            insertTx(c, from, "PAY_OUT", amount, reason, meta, serverId);
            insertTx(c, to, "PAY_IN", amount, reason, meta, serverId);
            c.commit();
            return true;
        }
    }

    /**
     * ON DUPLICATE KEY UPDATE balance=balance keeps an existing row unchanged, so this either
     * inserts a zero-balance row or does nothing. The insert is part of the caller's transaction.
     */
    private void ensureRow(Connection c, UUID uuid) throws SQLException {
        String bal = config.balanceTable();
        try (PreparedStatement ins = c.prepareStatement(
                "INSERT INTO " + bal + " (uuid,balance) VALUES (?,0) ON DUPLICATE KEY UPDATE balance=balance")) {
            ins.setString(1, uuid.toString());
            ins.executeUpdate();
        }
    }

    /**
     * expectedValue is the value the caller claims for the coin; depositCoins accepts the coin
     * only if it equals the stored value.
     */
    public record CoinRequest(UUID coinId, int expectedValue) { }

    /**
     * deposited is the sum credited, redeemedCoins the IDs marked redeemed in this call, and
     * invalidCount the requests that were rejected.
     */
    public record DepositResult(long deposited, Set<UUID> redeemedCoins, int invalidCount) { }

    /**
     * The debit and the coin insert share one transaction, so a coin row is only committed
     * together with the matching debit. Empty is returned for a non-positive value or too small a
     * balance. The log row records the coin ID in meta.
     */
    public Optional<UUID> withdrawAndMint(UUID player, int value, String serverId) throws SQLException {
        if (value <= 0) return Optional.empty();
        String bal = config.balanceTable();
        String coins = config.coinsTable();

        try (Connection c = open()) {
            c.setAutoCommit(false);
            ensureRow(c, player);

            int updated;
            try (PreparedStatement ps = c.prepareStatement(
                    "UPDATE " + bal + " SET balance = balance - ? WHERE uuid=? AND balance >= ?")) {
                ps.setLong(1, value);
                ps.setString(2, player.toString());
                ps.setLong(3, value);
                updated = ps.executeUpdate();
            }
            if (updated != 1) {
                c.rollback();
                return Optional.empty();
            }

            UUID coinId = UUID.randomUUID();
            try (PreparedStatement insCoin = c.prepareStatement(
                    "INSERT INTO " + coins + " (coin_id,value,redeemed) VALUES (?,?,0)")) {
                insCoin.setString(1, coinId.toString());
                insCoin.setInt(2, value);
                insCoin.executeUpdate();
            }

            insertTx(c, player, "COIN_WITHDRAW", value, "coin_withdraw", "coin_id=" + coinId, serverId);
            c.commit();
            return Optional.of(coinId);
        }
    }

    /**
     * Creates a coin without debiting anyone, as one auto-committed insert; non-positive values
     * throw instead of returning empty.
     */
    public UUID mintCoin(int value) throws SQLException {
        if (value <= 0) throw new IllegalArgumentException("value must be > 0");
        String coins = config.coinsTable();
        UUID coinId = UUID.randomUUID();
        try (Connection c = open();
             PreparedStatement ps = c.prepareStatement("INSERT INTO " + coins + " (coin_id,value,redeemed) VALUES (?,?,0)")) {
            ps.setString(1, coinId.toString());
            ps.setInt(2, value);
            ps.executeUpdate();
        }
        return coinId;
    }

    /**
     * Bad coins are counted and skipped rather than aborting the call, so the valid ones in the
     * same list are still credited.
     */
    public DepositResult depositCoins(UUID player, List<CoinRequest> coins, String serverId) throws SQLException {
        if (coins == null || coins.isEmpty()) return new DepositResult(0, Set.of(), 0);
        String bal = config.balanceTable();
        String coinsTbl = config.coinsTable();

        long sum = 0;
        int invalid = 0;
        Set<UUID> redeemed = new HashSet<>();

        try (Connection c = open()) {
            c.setAutoCommit(false);

            for (CoinRequest r : coins) {
                if (r == null || r.coinId() == null) {
                    invalid++;
                    continue;
                }
                Integer value = null;
                Integer redeemedFlag = null;
                // FOR UPDATE locks the coin row for the rest of the transaction, so another
                // deposit of the same coin has to wait until this one commits.
                try (PreparedStatement sel = c.prepareStatement("SELECT value, redeemed FROM " + coinsTbl + " WHERE coin_id=? FOR UPDATE")) {
                    sel.setString(1, r.coinId().toString());
                    try (ResultSet rs = sel.executeQuery()) {
                        if (rs.next()) {
                            value = rs.getInt(1);
                            redeemedFlag = rs.getInt(2);
                        }
                    }
                }

                if (value == null) {
                    invalid++;
                    continue;
                }
                // A coin ID listed twice is rejected the second time, because this transaction
                // already sees its own redeemed=1 from the first pass.
                if (redeemedFlag != null && redeemedFlag == 1) {
                    invalid++;
                    continue;
                }
                if (value != r.expectedValue()) {
                    invalid++;
                    continue;
                }

                int ok;
                // The redeemed=0 condition means the update affects exactly one row only if the
                // coin is still unredeemed; any other count is treated as invalid.
                try (PreparedStatement upd = c.prepareStatement("UPDATE " + coinsTbl + " SET redeemed=1 WHERE coin_id=? AND redeemed=0")) {
                    upd.setString(1, r.coinId().toString());
                    ok = upd.executeUpdate();
                }
                if (ok == 1) {
                    sum += value;
                    redeemed.add(r.coinId());
                } else {
                    invalid++;
                }
            }

            // One credit and one log row cover the whole batch. Example: coins worth 10 and 10
            // plus one already redeemed give sum 20, two redeemed IDs, one invalid, and a
            // COIN_DEPOSIT row with amount 20 and meta "count=2". When sum is 0, only the commit
            // runs and the player's balance is not touched.
            if (sum > 0) {
                ensureRow(c, player);
                try (PreparedStatement ps = c.prepareStatement("UPDATE " + bal + " SET balance = balance + ? WHERE uuid=?")) {
                    ps.setLong(1, sum);
                    ps.setString(2, player.toString());
                    ps.executeUpdate();
                }
                insertTx(c, player, "COIN_DEPOSIT", sum, "coin_deposit", "count=" + redeemed.size(), serverId);
            }

            c.commit();
            return new DepositResult(sum, Collections.unmodifiableSet(redeemed), invalid);
        }
    }

    /**
     * Runs on the caller's connection and inside its transaction, so a rollback also removes this
     * log row; created_at and id are filled in by the table defaults.
     */
    private void insertTx(Connection c, UUID uuid, String type, long amount, String reason, String meta, String serverId) throws SQLException {
        String tx = config.transactionsTable();
        try (PreparedStatement ps = c.prepareStatement(
                "INSERT INTO " + tx + " (uuid,type,amount,reason,meta,server_id) VALUES (?,?,?,?,?,?)")) {
            ps.setString(1, uuid.toString());
            ps.setString(2, type);
            ps.setLong(3, amount);
            ps.setString(4, reason);
            ps.setString(5, meta);
            ps.setString(6, serverId);
            ps.executeUpdate();
        }
    }
}
