/*
 * Handles the /eco command and its tab completion on a Bukkit server. The first argument picks a
 * subcommand, and each handler then checks the sender type and permission, parses a player and an
 * amount, calls the economy service, and replies with prefixed, colour-translated config messages.
 * Reload is handled before the service's enabled check, so it stays reachable while every other
 * subcommand is refused. Players resolve from a UUID string, an exact online name or a cached
 * offline player. Coin deposit maps parsed coins back to inventory slots by coin id, so only coins
 * the service redeemed are removed.
 */
package de.branotor.progressioneconomy.command;

import de.branotor.progressioneconomy.EconomyConfig;
import de.branotor.progressioneconomy.coin.CoinCodec;
import de.branotor.progressioneconomy.service.EconomyServiceImpl;
import de.branotor.progressioneconomy.util.Text;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public final class EcoCommand implements CommandExecutor, TabCompleter {
    /**
     * Backs all balance, transfer and coin operations; its isEnabled result also gates every
     * subcommand except reload.
     */
    private final EconomyServiceImpl eco;
    /**
     * Supplies the prefix and message templates; templates use the %player% and %amount%
     * placeholders, filled with String.replace at send time.
     */
    private final EconomyConfig cfg;

    public EcoCommand(EconomyServiceImpl eco, EconomyConfig cfg) {
        this.eco = eco;
        this.cfg = cfg;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // A bare /eco only prints usage; true is returned so Bukkit does not add its own usage
        // line.
        if (args.length == 0) {
            sendUsage(sender);
            return true;
        }

        // Locale.ROOT keeps case folding independent of the server locale, so "PAY" and "pay"
        // reach the same branch.
        String sub = args[0].toLowerCase(Locale.ROOT);

        if (sub.equals("reload")) {
            if (!sender.hasPermission("progressioneconomy.admin.reload")) {
                sender.sendMessage(msg("&cKeine Rechte."));
                return true;
            }
            eco.reload();
            sender.sendMessage(msg(cfg.msgReloaded()));
            return true;
        }

        if (!eco.isEnabled()) {
            sender.sendMessage(msg("&cEconomy ist deaktiviert (DB/Init Fehler)."));
            return true;
        }

        // Each handler returns true on every path, so this switch never hands false back to
        // Bukkit.
        switch (sub) {
            case "balance" -> {
                return handleBalance(sender, args);
            }
            case "pay" -> {
                return handlePay(sender, args);
            }
            case "give" -> {
                return handleGive(sender, args);
            }
            case "take" -> {
                return handleTake(sender, args);
            }
            case "set" -> {
                return handleSet(sender, args);
            }
            case "coin" -> {
                return handleCoin(sender, args);
            }
            default -> {
                sendUsage(sender);
                return true;
            }
        }
    }

    /**
     * With only "balance" the sender must be a player and sees their own balance; with a second
     * argument the admin permission is required, even when the target is the sender, and the
     * console may use this form.
     */
    private boolean handleBalance(CommandSender sender, String[] args) {
        if (args.length == 1) {
            if (!(sender instanceof Player p)) {
                sender.sendMessage(msg("&cNur als Spieler."));
                return true;
            }
            if (!sender.hasPermission("progressioneconomy.user.balance")) {
                sender.sendMessage(msg("&cKeine Rechte."));
                return true;
            }
            long bal = eco.getBalance(p.getUniqueId());
            sender.sendMessage(msg(cfg.msgBalanceSelf().replace("%amount%", Text.formatAmount(bal))));
            return true;
        }

        if (!sender.hasPermission("progressioneconomy.admin.balance")) {
            sender.sendMessage(msg("&cKeine Rechte."));
            return true;
        }
        UUID uuid = resolveUuid(args[1]);
        if (uuid == null) {
            sender.sendMessage(msg(cfg.msgPlayerNotFound()));
            return true;
        }
        // Display name prefers the live or stored profile name and falls back to the typed
        // argument.
        String name = resolveName(args[1], uuid);
        long bal = eco.getBalance(uuid);
        sender.sendMessage(msg(cfg.msgBalanceOther()
                .replace("%player%", name)
                .replace("%amount%", Text.formatAmount(bal))));
        return true;
    }

    /**
     * Player-to-player payment; the sender must be a player holding the user pay permission, and a
     * target plus an amount are required.
     */
    private boolean handlePay(CommandSender sender, String[] args) {
        if (!(sender instanceof Player p)) {
            sender.sendMessage(msg("&cNur als Spieler."));
            return true;
        }
        if (!sender.hasPermission("progressioneconomy.user.pay")) {
            sender.sendMessage(msg("&cKeine Rechte."));
            return true;
        }
        if (args.length < 3) {
            sender.sendMessage(msg("&cNutze: /eco pay <player> <amount>"));
            return true;
        }

        UUID target = resolveUuid(args[1]);
        if (target == null) {
            sender.sendMessage(msg(cfg.msgPlayerNotFound()));
            return true;
        }
        // Compared after resolution, so typing one's own name or own UUID is rejected alike.
        if (target.equals(p.getUniqueId())) {
            sender.sendMessage(msg("&cDu kannst nicht an dich selbst zahlen."));
            return true;
        }

        // parseLong yields -1 for non-numeric text, so "abc", "-5" and "0" all fail the check
        // below.
        long amount = parseLong(args[2]);
        if (amount <= 0) {
            sender.sendMessage(msg(cfg.msgInvalidAmount()));
            return true;
        }

        try {
            // A false result is reported as insufficient funds; the reason tag "pay" and the
            // sender's UUID go along as metadata.
            boolean ok = eco.transfer(p.getUniqueId(), target, amount, "pay", "from=" + p.getUniqueId());
            if (!ok) {
                sender.sendMessage(msg(cfg.msgNotEnough()));
                return true;
            }
            String tName = resolveName(args[1], target);
            p.sendMessage(msg(cfg.msgPaid().replace("%player%", tName).replace("%amount%", Text.formatAmount(amount))));

            // notify online target
            Player onlineTarget = Bukkit.getPlayer(target);
            // Only an online target is told; an offline receiver gets no message from this method.
            if (onlineTarget != null) {
                onlineTarget.sendMessage(msg(cfg.msgReceived()
                        .replace("%player%", p.getName())
                        .replace("%amount%", Text.formatAmount(amount))));
            }
        } catch (Exception e) {
            // Any exception from the transfer or from the messages after it lands here and is
            // reported as a database error.
            sender.sendMessage(msg("&cDB-Fehler."));
        }
        return true;
    }

    /**
     * Admin credit; the amount must be at least 1 and the sender's name is recorded as actor.
     */
    private boolean handleGive(CommandSender sender, String[] args) {
        if (!sender.hasPermission("progressioneconomy.admin.give")) {
            sender.sendMessage(msg("&cKeine Rechte."));
            return true;
        }
        if (args.length < 3) {
            sender.sendMessage(msg("&cNutze: /eco give <player> <amount>"));
            return true;
        }
        UUID uuid = resolveUuid(args[1]);
        if (uuid == null) {
            sender.sendMessage(msg(cfg.msgPlayerNotFound()));
            return true;
        }
        long amount = parseLong(args[2]);
        if (amount <= 0) {
            sender.sendMessage(msg(cfg.msgInvalidAmount()));
            return true;
        }

        try {
            eco.addBalance(uuid, amount, "admin_give", "actor=" + sender.getName());
            String name = resolveName(args[1], uuid);
            sender.sendMessage(msg(cfg.msgAdminGive().replace("%player%", name).replace("%amount%", Text.formatAmount(amount))));
        } catch (Exception e) {
            sender.sendMessage(msg("&cDB-Fehler."));
        }
        return true;
    }

    /**
     * Admin debit; a false result from takeBalance is shown as insufficient funds rather than as
     * an error.
     */
    private boolean handleTake(CommandSender sender, String[] args) {
        if (!sender.hasPermission("progressioneconomy.admin.take")) {
            sender.sendMessage(msg("&cKeine Rechte."));
            return true;
        }
        if (args.length < 3) {
            sender.sendMessage(msg("&cNutze: /eco take <player> <amount>"));
            return true;
        }
        UUID uuid = resolveUuid(args[1]);
        if (uuid == null) {
            sender.sendMessage(msg(cfg.msgPlayerNotFound()));
            return true;
        }
        long amount = parseLong(args[2]);
        if (amount <= 0) {
            sender.sendMessage(msg(cfg.msgInvalidAmount()));
            return true;
        }

        try {
            boolean ok = eco.takeBalance(uuid, amount, "admin_take", "actor=" + sender.getName());
            if (!ok) {
                sender.sendMessage(msg(cfg.msgNotEnough()));
                return true;
            }
            String name = resolveName(args[1], uuid);
            sender.sendMessage(msg(cfg.msgAdminTake().replace("%player%", name).replace("%amount%", Text.formatAmount(amount))));
        } catch (Exception e) {
            sender.sendMessage(msg("&cDB-Fehler."));
        }
        return true;
    }

    /**
     * Admin overwrite of a balance; unlike give and take, zero passes, so "/eco set Name 0"
     * empties an account.
     */
    private boolean handleSet(CommandSender sender, String[] args) {
        if (!sender.hasPermission("progressioneconomy.admin.set")) {
            sender.sendMessage(msg("&cKeine Rechte."));
            return true;
        }
        if (args.length < 3) {
            sender.sendMessage(msg("&cNutze: /eco set <player> <amount>"));
            return true;
        }
        UUID uuid = resolveUuid(args[1]);
        if (uuid == null) {
            sender.sendMessage(msg(cfg.msgPlayerNotFound()));
            return true;
        }
        long amount = parseLong(args[2]);
        // Only negatives fail here, which also rejects the -1 that parseLong returns for
        // unparsable input.
        if (amount < 0) {
            sender.sendMessage(msg(cfg.msgInvalidAmount()));
            return true;
        }
        try {
            eco.setBalance(uuid, amount, "admin_set", "actor=" + sender.getName());
            String name = resolveName(args[1], uuid);
            sender.sendMessage(msg(cfg.msgAdminSet().replace("%player%", name).replace("%amount%", Text.formatAmount(amount))));
        } catch (Exception e) {
            sender.sendMessage(msg("&cDB-Fehler."));
        }
        return true;
    }

    /**
     * Converts balance to coin items and back; both branches need a player sender, and each branch
     * has its own permission.
     */
    private boolean handleCoin(CommandSender sender, String[] args) {
        if (!(sender instanceof Player p)) {
            sender.sendMessage(msg("&cNur als Spieler."));
            return true;
        }
        if (args.length < 2) {
            sender.sendMessage(msg("&cNutze: /eco coin <withdraw|deposit> ..."));
            return true;
        }

        String sub = args[1].toLowerCase(Locale.ROOT);
        if (sub.equals("withdraw")) {
            if (!sender.hasPermission("progressioneconomy.user.coin.withdraw")) {
                sender.sendMessage(msg("&cKeine Rechte."));
                return true;
            }
            if (args.length < 3) {
                sender.sendMessage(msg("&cNutze: /eco coin withdraw <wert>"));
                return true;
            }
            long value = parseLong(args[2]);
            // withdrawCoin takes an int, so values above Integer.MAX_VALUE are refused; for
            // example 3000000000 would otherwise turn negative when cast.
            if (value <= 0 || value > Integer.MAX_VALUE) {
                sender.sendMessage(msg(cfg.msgInvalidAmount()));
                return true;
            }

            // inventory space
            if (p.getInventory().firstEmpty() == -1) {
                // Checked before withdrawCoin runs, so no coin is created when no slot is empty; a
                // partly filled stack the coin could join does not count as space.
                sender.sendMessage(msg(cfg.msgInvFull()));
                return true;
            }

            Optional<ItemStack> coinOpt = eco.withdrawCoin(p, (int) value);
            // An empty Optional from the service is read as insufficient balance.
            if (coinOpt.isEmpty()) {
                sender.sendMessage(msg(cfg.msgNotEnough()));
                return true;
            }

            ItemStack coin = coinOpt.get();
            // addItem returns the stacks it could not place, keyed by argument index, so an empty
            // map means the coin fit.
            Map<Integer, ItemStack> overflow = p.getInventory().addItem(coin);
            // When anything is left over, the coin item is dropped at the player's location
            // instead.
            if (!overflow.isEmpty()) {
                // drop overflow if something weird happens
                p.getWorld().dropItemNaturally(p.getLocation(), coin);
            }

            // Confirms the requested value, not a value read back from the item.
            sender.sendMessage(msg(cfg.msgCoinWithdrew().replace("%amount%", Text.formatAmount(value))));
            return true;
        }

        if (sub.equals("deposit")) {
            if (!sender.hasPermission("progressioneconomy.user.coin.deposit")) {
                sender.sendMessage(msg("&cKeine Rechte."));
                return true;
            }

            // build list of coin data + slot mapping
            ItemStack[] contents = p.getInventory().getContents();
            // Collects every parsed coin for one depositCoins call; the map lets redeemed ids be
            // traced back to their slots.
            List<CoinCodec.CoinData> coins = new ArrayList<>();
            Map<UUID, Integer> slotByCoinId = new HashMap<>();

            // Walks every slot getContents returns; parseCoin decides per slot whether the item is
            // a coin, and non-coins are skipped.
            for (int slot = 0; slot < contents.length; slot++) {
                ItemStack it = contents[slot];
                Optional<CoinCodec.CoinData> cd = eco.parseCoin(it);
                if (cd.isEmpty()) continue;
                coins.add(cd.get());
                // If two slots hold the same coin id, the later slot overwrites the earlier one,
                // so only that later slot can be cleared below.
                slotByCoinId.put(cd.get().coinId(), slot);
            }

            if (coins.isEmpty()) {
                sender.sendMessage(msg("&7Keine Coins im Inventar."));
                return true;
            }

            // The result reports the ids that were redeemed and the total amount credited.
            var res = eco.depositCoins(p, coins);

            // remove redeemed coins from inventory
            if (!res.redeemedCoins().isEmpty()) {
                for (var coinId : res.redeemedCoins()) {
                    Integer slot = slotByCoinId.get(coinId);
                    // Ids not seen in this scan have no slot and are left alone.
                    if (slot != null) {
                        // Clears the whole slot, including every item stacked in it.
                        p.getInventory().setItem(slot, null);
                    }
                }
            }

            // Coins found but none accepted (a total of 0) give the generic failure text.
            if (res.deposited() > 0) {
                sender.sendMessage(msg(cfg.msgCoinDeposited().replace("%amount%", Text.formatAmount(res.deposited()))));
            } else {
                sender.sendMessage(msg("&cKeine gültigen Coins eingezahlt."));
            }
            return true;
        }

        // Any second argument other than withdraw or deposit falls through to this usage hint.
        sender.sendMessage(msg("&cNutze: /eco coin <withdraw|deposit> ..."));
        return true;
    }

    private void sendUsage(CommandSender sender) {
        sender.sendMessage(msg("&7/eco balance [player]"));
        sender.sendMessage(msg("&7/eco pay <player> <amount>"));
        sender.sendMessage(msg("&7/eco give <player> <amount>"));
        sender.sendMessage(msg("&7/eco take <player> <amount>"));
        sender.sendMessage(msg("&7/eco set <player> <amount>"));
        sender.sendMessage(msg("&7/eco coin withdraw <wert>"));
        sender.sendMessage(msg("&7/eco coin deposit"));
        sender.sendMessage(msg("&7/eco reload"));
    }

    private String msg(String s) {
        // The prefix is joined before Text.c runs, so formatting codes in both the prefix and the
        // body are translated.
        return Text.c(cfg.msgPrefix() + s);
    }

    /**
     * Returns -1 as a failure marker; every caller rejects negatives, so bad text and negative
     * numbers end the same way.
     */
    private long parseLong(String s) {
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private UUID resolveUuid(String nameOrUuid) {
        try {
            // UUID.fromString throws for text not in UUID form; that is swallowed so the input is
            // then tried as a name.
            return UUID.fromString(nameOrUuid);
        } catch (Exception ignored) {}

        // Online players come first, so a name that is online needs no offline lookup.
        Player p = Bukkit.getPlayerExact(nameOrUuid);
        if (p != null) return p.getUniqueId();

        // getOfflinePlayerIfCached returns null for names the server has not cached, so unknown
        // names resolve to null instead of a fresh profile.
        OfflinePlayer op = Bukkit.getOfflinePlayerIfCached(nameOrUuid);
        if (op != null) return op.getUniqueId();

        return null;
    }

    /**
     * Prefers an online player's name, then the offline profile's stored name, and finally the raw
     * input when no name is known.
     */
    private String resolveName(String input, UUID uuid) {
        Player p = Bukkit.getPlayer(uuid);
        if (p != null) return p.getName();
        OfflinePlayer op = Bukkit.getOfflinePlayer(uuid);
        return op.getName() != null ? op.getName() : input;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // First argument: every subcommand, filtered by what has been typed.
        if (args.length == 1) {
            return filter(List.of("balance", "pay", "give", "take", "set", "coin", "reload"), args[0]);
        }
        if (args.length == 2) {
            switch (args[0].toLowerCase(Locale.ROOT)) {
                case "pay", "give", "take", "set", "balance" -> {
                    // Returning null makes Bukkit fall back to its default completion of online
                    // player names.
                    return null; // default player list
                }
                case "coin" -> {
                    return filter(List.of("withdraw", "deposit"), args[1]);
                }
            }
        }
        // Suggests a fixed set of coin values for withdraw; any other value can still be typed.
        if (args.length == 3 && args[0].equalsIgnoreCase("coin") && args[1].equalsIgnoreCase("withdraw")) {
            return filter(List.of("1", "2", "5", "10", "20", "50", "100", "200", "500", "1000"), args[2]);
        }
        // An empty list, unlike null, shows no suggestions at all.
        return List.of();
    }

    /**
     * Case-insensitive prefix match; a null token counts as empty and keeps every option, while
     * "Wi" keeps only "withdraw".
     */
    private List<String> filter(List<String> options, String token) {
        String t = token == null ? "" : token.toLowerCase(Locale.ROOT);
        List<String> out = new ArrayList<>();
        for (String o : options) {
            if (o.toLowerCase(Locale.ROOT).startsWith(t)) out.add(o);
        }
        return out;
    }
}
