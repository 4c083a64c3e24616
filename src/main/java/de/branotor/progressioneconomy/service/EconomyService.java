package de.branotor.progressioneconomy.service;

import de.branotor.progressioneconomy.coin.CoinCodec;
import de.branotor.progressioneconomy.db.EconomyDatabase;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Öffentliche Economy-API.
 */
public interface EconomyService {

    /**
     * While this is false, the implementation returns zero, false or empty for every call and
     * never touches the database.
     */
    boolean isEnabled();

    // ---- Balances ----

    long getBalance(UUID playerUuid);

    /**
     * In the implementation, a call while disabled returns silently without booking, and the
     * caller cannot tell.
     */
    void addBalance(UUID playerUuid, long amount, String reason, String meta) throws Exception;

    boolean takeBalance(UUID playerUuid, long amount, String reason, String meta) throws Exception;

    long setBalance(UUID playerUuid, long amount, String reason, String meta) throws Exception;

    boolean transfer(UUID fromUuid, UUID toUuid, long amount, String reason, String meta) throws Exception;

    // ---- Coins ----

    /**
     * Bezahlt {@code value} aus der Balance und erzeugt 1 Coin-Item (value).
     */
    Optional<ItemStack> withdrawCoin(Player player, int value);

    /**
     * Erzeugt 1 Coin-Item (value) ohne Balance-Abzug.
     */
    Optional<ItemStack> mintCoinForDrop(int value);

    /**
     * Parsed ein Coin-Item (woher auch immer) und validiert Signatur gegen currency.secret.
     */
    Optional<CoinCodec.CoinData> parseCoin(ItemStack stack);

    /**
     * Bucht Coins (1..n) ein.
     */
    EconomyDatabase.DepositResult depositCoins(Player player, List<CoinCodec.CoinData> coins);
}
