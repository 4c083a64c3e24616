/*
 * Implements the economy API on top of an EconomyDatabase and a CoinCodec. init must run before
 * use: it sets up the database, resolves the signing secret and only then switches the service on.
 * Every public method checks the enabled flag first and returns a neutral value (0, false, empty
 * or a zero DepositResult) while the service is off. Coins are created as database rows whose id
 * and value are then turned into items by the codec using the current secret, and parsing uses
 * that same secret. Balance changes pass cfg.serverId() through to the database.
 */
package de.branotor.progressioneconomy.service;

import de.branotor.progressioneconomy.EconomyConfig;
import de.branotor.progressioneconomy.coin.CoinCodec;
import de.branotor.progressioneconomy.db.EconomyDatabase;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

public final class EconomyServiceImpl implements EconomyService {

    private final JavaPlugin plugin;
    private final EconomyConfig cfg;
    private final EconomyDatabase db;
    private final CoinCodec coinCodec;

    /**
     * Volatile so that values written by init, reload or shutdown are visible to threads that read
     * them later.
     */
    private volatile boolean enabled;
    private volatile String secret;

    public EconomyServiceImpl(JavaPlugin plugin, EconomyConfig cfg) {
        this.plugin = plugin;
        this.cfg = cfg;
        this.db = new EconomyDatabase(plugin, cfg);
        this.coinCodec = new CoinCodec(cfg);
    }

    public void init() {
        if (!cfg.dbEnabled()) {
            plugin.getLogger().warning("[Eco] database.enabled=false -> Economy deaktiviert.");
            this.enabled = false;
            return;
        }
        try {
            // The database must be ready before bootstrapSecret, because the secret is read from
            // and written to its config table.
            db.init();
            bootstrapSecret();
            // A blank secret remains when the database has none, the legacy import yields nothing
            // and generation is turned off.
            if (secret == null || secret.isBlank()) {
                plugin.getLogger().severe("[Eco] currency.secret ist leer -> Economy deaktiviert.");
                this.enabled = false;
                return;
            }
            this.enabled = true;
            plugin.getLogger().info("[Eco] Economy aktiv (DB: " + cfg.dbName() + ")");
        } catch (SQLException e) {
            this.enabled = false;
            plugin.getLogger().severe("[Eco] DB Verbindung/Init fehlgeschlagen: " + e.getMessage());
        }
    }

    public void shutdown() {
        this.enabled = false;
    }

    /**
     * The enabled flag is left as it is. If bootstrapSecret throws before its final assignment,
     * the previous secret stays in use.
     */
    public void reload() {
        // Leichtgewichtig: DB bleibt offen, nur Config und Secret neu laden.
        plugin.reloadConfig();
        try {
            bootstrapSecret();
        } catch (SQLException e) {
            plugin.getLogger().severe("[Eco] reload bootstrapSecret Fehler: " + e.getMessage());
        }
    }

    private void bootstrapSecret() throws SQLException {
        // Resolve order:
        // 1) DB config key=currency.secret
        // 2) legacy coins.yml (optional import)
        // 3) generate if allowed

        final String key = "currency.secret";

        // A non-blank value already in the database wins and is not written again.
        Optional<String> fromDb = db.getConfigValue(key);
        if (fromDb.isPresent() && !fromDb.get().isBlank()) {
            secret = fromDb.get().trim();
            return;
        }

        // Starts empty so that, with the legacy import off, the generation check below sees a
        // blank value.
        String s = "";
        if (cfg.importLegacySecret()) {
            File f = new File(cfg.legacyCoinsYml());
            if (f.exists() && f.isFile()) {
                try {
                    YamlConfiguration y = YamlConfiguration.loadConfiguration(f);
                    // A missing path yields the default "", and a failed load is also reduced to
                    // "".
                    s = y.getString(cfg.legacySecretPath(), "");
                } catch (Exception ignored) { s = ""; }
            }
        }

        if ((s == null || s.isBlank()) && cfg.generateIfMissing()) {
            // Runs only when both the database and the legacy file gave nothing and the config
            // allows generation.
            s = CoinCodec.randomHex(32);
            plugin.getLogger().warning("[Eco] currency.secret war nicht in DB/Legacy gefunden -> NEU generiert und in DB gespeichert.");
        }

        if (s != null && !s.isBlank()) {
            // A legacy or generated value is stored, so the next start finds it in the database
            // through the first step.
            db.upsertConfigValue(key, s);
        }

        // The in-memory copy is trimmed, matching the trim applied when the value is later read
        // back from the database.
        secret = (s == null ? "" : s.trim());
    }

    public String getSecret() {
        return secret;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public long getBalance(UUID uuid) {
        if (!enabled) return 0L;
        // Callers cannot tell a disabled service from a balance of zero.
        return db.getBalance(uuid);
    }

    @Override
    public void addBalance(UUID uuid, long amount, String reason, String meta) throws Exception {
        if (!enabled) return;
        db.addBalance(uuid, amount, reason, meta, cfg.serverId());
    }

    @Override
    public boolean takeBalance(UUID uuid, long amount, String reason, String meta) throws Exception {
        if (!enabled) return false;
        return db.takeBalance(uuid, amount, reason, meta, cfg.serverId());
    }

    @Override
    public long setBalance(UUID uuid, long amount, String reason, String meta) throws Exception {
        if (!enabled) return 0L;
        return db.setBalance(uuid, amount, reason, meta, cfg.serverId());
    }

    @Override
    public boolean transfer(UUID from, UUID to, long amount, String reason, String meta) throws Exception {
        if (!enabled) return false;
        return db.transfer(from, to, amount, reason, meta, cfg.serverId());
    }

    @Override
    public Optional<ItemStack> withdrawCoin(Player p, int value) {
        if (!enabled) return Optional.empty();
        if (p == null || value <= 0) return Optional.empty();
        try {
            // An empty result means the database minted no coin, so no item is created.
            Optional<UUID> coinId = db.withdrawAndMint(p.getUniqueId(), value, cfg.serverId());
            if (coinId.isEmpty()) return Optional.empty();
            return Optional.of(coinCodec.createCoinItem(coinId.get(), value, secret));
        } catch (SQLException e) {
            plugin.getLogger().severe("[Eco] withdrawCoin Fehler: " + e.getMessage());
            return Optional.empty();
        }
    }

    @Override
    public Optional<ItemStack> mintCoinForDrop(int value) {
        if (!enabled) return Optional.empty();
        if (value <= 0) return Optional.empty();
        try {
            // Creates the coin row without charging any balance.
            UUID coinId = db.mintCoin(value);
            return Optional.of(coinCodec.createCoinItem(coinId, value, secret));
        } catch (SQLException e) {
            plugin.getLogger().severe("[Eco] mintCoinForDrop Fehler: " + e.getMessage());
            return Optional.empty();
        }
    }

    @Override
    public Optional<CoinCodec.CoinData> parseCoin(ItemStack stack) {
        if (!enabled) return Optional.empty();
        return coinCodec.parseCoin(stack, secret);
    }

    @Override
    public EconomyDatabase.DepositResult depositCoins(Player p, List<CoinCodec.CoinData> coins) {
        if (!enabled) return new EconomyDatabase.DepositResult(0L, Set.of(), 0);
        if (p == null || coins == null || coins.isEmpty()) return new EconomyDatabase.DepositResult(0L, Set.of(), 0);

        List<EconomyDatabase.CoinRequest> req = new ArrayList<>(coins.size());
        for (CoinCodec.CoinData c : coins) {
            // Null entries are skipped. If every entry is null, an empty request list is still
            // passed to the database.
            if (c == null) continue;
            req.add(new EconomyDatabase.CoinRequest(c.coinId(), c.value()));
        }
        try {
            return db.depositCoins(p.getUniqueId(), req, cfg.serverId());
        } catch (SQLException e) {
            plugin.getLogger().severe("[Eco] depositCoins Fehler: " + e.getMessage());
            return new EconomyDatabase.DepositResult(0L, Set.of(), 0);
        }
    }
}
