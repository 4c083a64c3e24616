/*
 * Turns a value into a signed coin item and checks such items back into an id and value.
 * createCoinItem takes the coin's look from EconomyConfig and writes four PDC entries: marker,
 * value, id and signature. parseCoin reads the same four keys, rejects anything incomplete and
 * recomputes the signature over the same "coin:<uuid>:<value>" payload. Both calls must receive
 * the same secret, or every coin fails to parse. The fixed denomination list only picks the custom
 * model data number.
 */
package de.branotor.progressioneconomy.coin;

import de.branotor.progressioneconomy.EconomyConfig;
import de.branotor.progressioneconomy.util.Text;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * Validates and creates coin items.
 *
 * Each coin carries an HMAC-SHA256 signature over its id and value, so changing the value in the
 * PersistentDataContainer directly invalidates the coin. This class only uses the secret passed in.
 */
public final class CoinCodec {

  /**
   * All four keys live under this namespace; parseCoin looks only here, so changing it makes every
   * existing coin unreadable.
   */
  public static final String NAMESPACE = "progressiondungeonrw";

  private final EconomyConfig cfg;
  private final List<Integer> denominations;

  private final NamespacedKey kCoin = new NamespacedKey(NAMESPACE, "rw_coin");
  private final NamespacedKey kValue = new NamespacedKey(NAMESPACE, "rw_value");
  private final NamespacedKey kCoinId = new NamespacedKey(NAMESPACE, "rw_coin_id");
  private final NamespacedKey kSig = new NamespacedKey(NAMESPACE, "rw_sig");

  public CoinCodec(EconomyConfig cfg) {
    this.cfg = cfg;
    // Yields 21 values: 1, 2, 5, then 10, 20, 50, and so on up to 1,000,000, 2,000,000 and
    // 5,000,000.
    this.denominations = buildDenominations(5_000_000);
  }

  public record CoinData(UUID coinId, int value) {}

  public Optional<CoinData> parseCoin(ItemStack stack, String secret) {
    if (stack == null) return Optional.empty();
    ItemMeta meta = stack.getItemMeta();
    if (meta == null) return Optional.empty();

    PersistentDataContainer pdc = meta.getPersistentDataContainer();
    Integer marker = pdc.get(kCoin, PersistentDataType.INTEGER);
    Integer value = pdc.get(kValue, PersistentDataType.INTEGER);
    String idStr = pdc.get(kCoinId, PersistentDataType.STRING);
    String sig = pdc.get(kSig, PersistentDataType.STRING);

    // The marker must be exactly 1, which is what createCoinItem writes.
    if (marker == null || marker != 1) return Optional.empty();
    if (value == null || value <= 0) return Optional.empty();
    if (idStr == null || idStr.isBlank()) return Optional.empty();
    if (sig == null || sig.isBlank()) return Optional.empty();

    UUID id;
    try {
      id = UUID.fromString(idStr);
    } catch (IllegalArgumentException ex) {
      return Optional.empty();
    }

    // The payload must match createCoinItem's byte for byte. Parsing the id and printing it again
    // signs its canonical lowercase UUID form.
    String expected = sign(secret, "coin:" + id + ":" + value);
    // If sign fails it returns "", which never equals a non-blank stored signature, so the coin is
    // rejected.
    if (!constantTimeEquals(sig, expected)) return Optional.empty();

    return Optional.of(new CoinData(id, value));
  }

  public ItemStack createCoinItem(UUID coinId, int value, String secret) {
    Material mat = cfg.coinMaterial();
    if (mat == null) mat = Material.SUNFLOWER;

    ItemStack stack = new ItemStack(mat, 1);
    ItemMeta meta = stack.getItemMeta();
    // Without meta the plain item is returned unmarked and unsigned, so parseCoin would reject it.
    if (meta == null) return stack;

    meta.setDisplayName(Text.c(cfg.coinName()));

    List<String> lore = new ArrayList<>();
    List<String> raw = cfg.coinLore();
    if (raw != null) {
      for (String line : raw) lore.add(Text.c(line.replace("%value%", Text.formatAmount(value))));
    }

    if (!lore.isEmpty()) meta.setLore(lore);

    // Optional CMD-Basis: custom_model_data = base + denomIndex+1
    int cmdBase = cfg.coinCmdBase();
    if (cmdBase > 0) {
      // Example: with cmdBase 1000 and value 50, 50 sits at index 5 (1, 2, 5, 10, 20, 50), giving
      // model data 1006. Value 3 is not a denomination and gets plain 1000.
      int idx = denomIndex(value);
      if (idx >= 0) meta.setCustomModelData(cmdBase + (idx + 1));
      else meta.setCustomModelData(cmdBase);
    }

    PersistentDataContainer pdc = meta.getPersistentDataContainer();
    pdc.set(kCoin, PersistentDataType.INTEGER, 1);
    pdc.set(kValue, PersistentDataType.INTEGER, value);
    pdc.set(kCoinId, PersistentDataType.STRING, coinId.toString());
    pdc.set(kSig, PersistentDataType.STRING, sign(secret, "coin:" + coinId + ":" + value));

    stack.setItemMeta(meta);
    return stack;
  }

  private int denomIndex(int value) {
    for (int i = 0; i < denominations.size(); i++) {
      if (denominations.get(i) == value) return i;
    }
    return -1;
  }

  public static String sign(String secret, String payload) {
    // A null secret is used as an empty key rather than throwing.
    if (secret == null) secret = "";
    try {
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
      byte[] out = mac.doFinal(payload.getBytes(StandardCharsets.UTF_8));
      // A 32-byte SHA-256 MAC encodes to 44 Base64 characters.
      return Base64.getEncoder().encodeToString(out);
    } catch (Exception e) {
      return "";
    }
  }

  private static boolean constantTimeEquals(String a, String b) {
    if (a == null || b == null) return false;
    byte[] x = a.getBytes(StandardCharsets.UTF_8);
    byte[] y = b.getBytes(StandardCharsets.UTF_8);
    if (x.length != y.length) return false;
    int res = 0;
    // ORing the XOR of every byte pair keeps the loop time independent of where the first
    // difference lies; only a length mismatch exits early.
    for (int i = 0; i < x.length; i++) res |= x[i] ^ y[i];
    return res == 0;
  }

  private static List<Integer> buildDenominations(int max) {
    List<Integer> out = new ArrayList<>();
    long base = 1;
    // Working in long keeps base * 5 and base * 10 from overflowing int when max is near the int
    // limit.
    while (base <= max) {
      long a = base;
      long b = base * 2;
      long c = base * 5;
      if (a <= max) out.add((int) a);
      if (b <= max) out.add((int) b);
      if (c <= max) out.add((int) c);
      base *= 10;
    }
    // Sorting and then dropping equal neighbours gives an ascending list without repeats for any
    // max.
    out.sort(Integer::compareTo);

    List<Integer> uniq = new ArrayList<>();
    Integer last = null;
    for (Integer v : out) {
      if (!Objects.equals(last, v)) uniq.add(v);
      last = v;
    }
    return Collections.unmodifiableList(uniq);
  }

  /**
   * Each random byte becomes two lowercase hex digits, so randomHex(32) returns 64 characters. A
   * new SecureRandom is made on every call.
   */
  public static String randomHex(int bytes) {
    byte[] b = new byte[bytes];
    new SecureRandom().nextBytes(b);
    StringBuilder sb = new StringBuilder(bytes * 2);
    for (byte x : b) sb.append(String.format(Locale.ROOT, "%02x", x));
    return sb.toString();
  }
}
