package de.branotor.progressioneconomy.listener;

import de.branotor.progressioneconomy.EconomyConfig;
import de.branotor.progressioneconomy.coin.CoinCodec;
import de.branotor.progressioneconomy.service.EconomyService;

import java.util.List;
import java.util.Optional;

import org.bukkit.World;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityPickupItemEvent;

/**
 * Automatisches Einsammeln von Coins (Option).
 *
 *  - Ignoriert andere Items komplett (bleiben am Boden).
 *  - Cancelt NUR bei gültigen (signierten) Coins.
 *  - Deposit in DB.
 *  - Entfernt das Item vom Boden, wenn etwas eingezahlt wurde oder der Coin ungültig war.
 */
public final class AutoCoinPickupListener implements Listener {

    private final EconomyService eco;
    private final EconomyConfig cfg;

    public AutoCoinPickupListener(EconomyService eco, EconomyConfig cfg) {
        this.eco = eco;
        this.cfg = cfg;
    }

    /**
     * At HIGHEST priority with ignoreCancelled, this runs after lower-priority handlers and skips
     * pickups they already cancelled, so a blocked pickup never deposits.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPickup(EntityPickupItemEvent e) {
        if (!eco.isEnabled()) return;
        if (!cfg.autoPickupEnabled()) return;

        if (!(e.getEntity() instanceof Player p)) return;

        World w = p.getWorld();
        if (!worldAllowed(w.getName())) return;

        Item item = e.getItem();
        Optional<CoinCodec.CoinData> cdOpt = eco.parseCoin(item.getItemStack());
        if (cdOpt.isEmpty()) return; // kein gültiger Coin -> ignorieren

        // Coin erkannt: Vanilla-Pickup verhindern
        e.setCancelled(true);

        // The vanilla pickup is already cancelled here. If nothing was deposited and no coin was
        // counted invalid, for example after a database error, the item stays on the ground and
        // can be picked up again.
        var res = eco.depositCoins(p, List.of(cdOpt.get()));
        if (res.deposited() > 0 || res.invalidCount() > 0) {
            // z.B. ungültig => ebenfalls vom Boden entfernen
            item.remove();
        }
    }

    private boolean worldAllowed(String worldName) {
        List<String> ws = cfg.autoPickupWorlds();
        // A null or empty list, or a "*" entry, allows every world. Names compare
        // case-insensitively.
        if (ws == null || ws.isEmpty()) return true;
        if (ws.contains("*")) return true;
        for (String s : ws) {
            if (s != null && s.equalsIgnoreCase(worldName)) return true;
        }
        return false;
    }
}
