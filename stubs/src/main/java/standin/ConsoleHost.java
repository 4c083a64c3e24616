// Stand-in (stubs/) for a Minecraft server, not a real one: a console host that loads plug-ins,
// enables them and turns typed lines into what players and the console do.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

/**
 * Loads the jars in ./plugins and any plugin.yml on the class path, then enables each plug-in.
 * Typed lines then act as players or the console until stop. At stop it disables the plug-ins in
 * reverse order.
 */
public final class ConsoleHost {

  private final File serverDir;
  private final PrintStream out;
  private final PluginManager pluginManager = new PluginManager();
  private final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();
  /** Commands by lower-case name and alias. */
  private final Map<String, PluginCommand> commands = new HashMap<>();
  /** Permission nodes that every player has: plugin.yml default true or not op. */
  private final Set<String> defaultPermissions = new HashSet<>();
  private final Set<String> ops = new HashSet<>();
  /** Every player who has joined, by lower-case name; online ones are also in online. */
  private final Map<String, Player> known = new LinkedHashMap<>();
  private final Map<String, Player> online = new LinkedHashMap<>();
  private final Map<String, World> worlds = new HashMap<>();
  private final CommandSender console = new CommandSender() {
    public void sendMessage(String message) { out.println("[console] " + message); }
    public boolean hasPermission(String name) { return true; }
    public String getName() { return "CONSOLE"; }
  };

  public ConsoleHost(File serverDir, PrintStream out) {
    this.serverDir = serverDir;
    this.out = out;
  }

  /** Run in the server folder: java -jar bukkit-stand-in.jar */
  public static void main(String[] args) throws IOException {
    PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
    new ConsoleHost(new File("."), out).run(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
  }

  public void run(BufferedReader in) throws IOException {
    start();
    for (String line; (line = in.readLine()) != null; ) {
      if (!handle(line)) break;
    }
    stop();
  }

  /** Loads each jar in ./plugins and each plugin.yml on the class path, then enables them. */
  public void start() throws IOException {
    Bukkit.setHost(this);
    File[] jars = new File(serverDir, "plugins").listFiles((dir, name) -> name.endsWith(".jar"));
    for (File jar : jars == null ? new File[0] : jars) {
      URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader());
      URL descriptor = loader.findResource("plugin.yml");
      if (descriptor != null) load(descriptor, loader);
    }
    for (URL descriptor : Collections.list(getClass().getClassLoader().getResources("plugin.yml"))) {
      load(descriptor, getClass().getClassLoader());
    }
    plugins.forEach((name, plugin) -> {
      out.println("[INFO] Enabling " + name);
      try {
        plugin.onEnable();
      } catch (RuntimeException e) {
        out.println("[SEVERE] Error occurred while enabling " + name);
        e.printStackTrace(out);
      }
    });
    out.println("[INFO] Done! Type stop to end.");
  }

  /**
   * Reads only name, main, commands and permissions from plugin.yml. Unlike Bukkit, it ignores
   * depend and softdepend, so plug-ins are enabled in the order they are found.
   */
  private void load(URL descriptor, ClassLoader loader) throws IOException {
    Map<?, ?> desc;
    try (InputStream in = descriptor.openStream()) {
      desc = new Yaml().load(in);
    }
    String name = String.valueOf(desc.get("name"));
    if (plugins.containsKey(name)) return;
    JavaPlugin plugin;
    try {
      plugin = (JavaPlugin) Class.forName(String.valueOf(desc.get("main")), true, loader).getDeclaredConstructor().newInstance();
    } catch (ReflectiveOperationException e) {
      out.println("[SEVERE] Could not load " + name + ": " + e);
      return;
    }
    Map<String, PluginCommand> own = new HashMap<>();
    section(desc, "commands").forEach((key, value) -> {
      Map<?, ?> c = value instanceof Map<?, ?> m ? m : Map.of();
      String cmd = key.toString().toLowerCase(Locale.ROOT);
      // Only the usage is kept, so a command's permission in plugin.yml is never checked before
      // its executor runs, unlike Bukkit.
      PluginCommand command = new PluginCommand(cmd, String.valueOf(c.get("usage") == null ? "/<command>" : c.get("usage")));
      own.put(cmd, command);
      commands.putIfAbsent(cmd, command);
      if (c.get("aliases") instanceof List<?> aliases) {
        aliases.forEach(a -> commands.putIfAbsent(a.toString().toLowerCase(Locale.ROOT), command));
      }
    });
    section(desc, "permissions").forEach((node, value) -> {
      Object def = value instanceof Map<?, ?> m ? m.get("default") : null;
      // Unlike Bukkit, ops get a not op node too, and an op holds every node, even one whose
      // default is false.
      if (Boolean.TRUE.equals(def) || "not op".equals(def)) defaultPermissions.add(node.toString());
    });
    plugin.init(new File(serverDir, "plugins/" + name), descriptor, logger(name), own);
    plugins.put(name, plugin);
  }

  private static Map<?, ?> section(Map<?, ?> map, String key) {
    return map.get(key) instanceof Map<?, ?> m ? m : Map.of();
  }

  /** Log lines go to the console as [LEVEL] [plug-in] message. */
  private Logger logger(String name) {
    Logger log = Logger.getAnonymousLogger();
    log.setUseParentHandlers(false);
    log.addHandler(new Handler() {
      @Override
      public void publish(LogRecord r) {
        out.println("[" + r.getLevel() + "] [" + name + "] " + r.getMessage());
        if (r.getThrown() != null) r.getThrown().printStackTrace(out);
      }

      @Override
      public void flush() {}

      @Override
      public void close() {}
    });
    return log;
  }

  public void stop() {
    List<JavaPlugin> all = new ArrayList<>(plugins.values());
    Collections.reverse(all);
    for (JavaPlugin plugin : all) {
      try {
        plugin.onDisable();
      } catch (RuntimeException e) {
        e.printStackTrace(out);
      }
    }
    out.println("[INFO] Stopped.");
  }

  /** Handles one typed line; false at stop. */
  public boolean handle(String line) {
    String[] w = line.trim().split(" +");
    try {
      if (w[0].isEmpty()) return true;
      if (w[0].equals("stop")) return false;
      if (w[0].startsWith("/")) {
        dispatch(console, line.trim().substring(1));
        return true;
      }
      switch (w[0]) {
        case "join" -> join(w[1], w.length > 2 ? w[2] : "world");
        case "quit" -> out.println(online.remove(w[1].toLowerCase(Locale.ROOT)) != null ? w[1] + " left the game" : "No player " + w[1] + " online");
        case "op" -> {
          ops.add(w[1].toLowerCase(Locale.ROOT));
          out.println("Made " + w[1] + " a server operator");
        }
        case "give" -> give(w[1], w[2], w.length > 3 ? Integer.parseInt(w[3]) : 1);
        default -> playerLine(w, line.substring(line.indexOf(w[0]) + w[0].length()).replaceFirst("^ ", ""));
      }
    } catch (RuntimeException e) {
      out.println("[SEVERE] " + line + ": " + e);
      e.printStackTrace(out);
    }
    return true;
  }

  private void playerLine(String[] w, String rest) {
    Player p = online.get(w[0].toLowerCase(Locale.ROOT));
    if (p == null) {
      out.println("No player " + w[0] + " online");
    } else if (rest.startsWith("/")) {
      dispatch(p, rest.trim().substring(1));
    } else if (rest.startsWith("tab /")) {
      tab(p, rest.substring(5));
    } else if (w[1].equals("inv")) {
      inv(p);
    } else if (w[1].equals("drop")) {
      int slot = Integer.parseInt(w[2]);
      ItemStack stack = p.getInventory().getItem(slot);
      if (stack == null) {
        out.println("Slot " + slot + " is empty");
        return;
      }
      // No PlayerDropItemEvent is fired here, unlike a real server, so no listener can cancel the
      // drop.
      p.getInventory().setItem(slot, null);
      p.getWorld().dropItemNaturally(p.getLocation(), stack);
      out.println(p.getName() + " dropped " + stack.getType() + " x" + stack.getAmount());
    } else if (w[1].equals("pickup")) {
      pickup(p);
    } else {
      out.println("Unknown line: " + String.join(" ", w));
    }
  }

  /**
   * Unlike a real server, joining and quitting fire no PlayerJoinEvent or PlayerQuitEvent, so
   * listeners never see them.
   */
  private void join(String name, String world) {
    String key = name.toLowerCase(Locale.ROOT);
    Player p = known.computeIfAbsent(key, k -> new Player(name, out, node -> ops.contains(k) || defaultPermissions.contains(node)));
    p.setWorld(worlds.computeIfAbsent(world, World::new));
    online.put(key, p);
    out.println(name + " joined the game in " + world);
  }

  private void give(String name, String material, int amount) {
    Player p = online.get(name.toLowerCase(Locale.ROOT));
    Material type = Material.matchMaterial(material);
    if (p == null || type == null || type == Material.AIR) {
      console.sendMessage("Unknown player or item");
      return;
    }
    ItemStack stack = new ItemStack(type, amount);
    // As the vanilla command: what finds no room falls at the player's feet.
    if (!p.getInventory().addItem(stack).isEmpty()) p.getWorld().dropItemNaturally(p.getLocation(), stack);
    console.sendMessage("Gave " + amount + " [" + type + "] to " + p.getName());
  }

  private void dispatch(CommandSender sender, String commandLine) {
    String[] parts = commandLine.split(" ");
    PluginCommand command = commands.get(parts[0].toLowerCase(Locale.ROOT));
    if (command == null) {
      sender.sendMessage("Unknown command. Type \"/help\" for help.");
      return;
    }
    String[] args = Arrays.copyOfRange(parts, 1, parts.length);
    // A command with no executor only prints its usage here; in Bukkit the owning plug-in's
    // onCommand is the default executor.
    if (command.getExecutor() == null || !command.getExecutor().onCommand(sender, command, parts[0], args)) {
      sender.sendMessage(command.getUsage().replace("<command>", parts[0]));
    }
  }

  private void tab(Player p, String commandLine) {
    String[] parts = commandLine.split(" ", -1);
    PluginCommand command = commands.get(parts[0].toLowerCase(Locale.ROOT));
    List<String> result = List.of();
    if (command != null && parts.length > 1) {
      String[] args = Arrays.copyOfRange(parts, 1, parts.length);
      result = command.getTabCompleter() == null ? null : command.getTabCompleter().onTabComplete(p, command, parts[0], args);
      if (result == null) {
        String last = args[args.length - 1].toLowerCase(Locale.ROOT);
        result = online.values().stream().map(Player::getName).filter(n -> n.toLowerCase(Locale.ROOT).startsWith(last)).toList();
      }
    }
    out.println("[tab] " + String.join(", ", result));
  }

  private void inv(Player p) {
    ItemStack[] contents = p.getInventory().getContents();
    for (int i = 0; i < contents.length; i++) {
      if (contents[i] == null) continue;
      ItemMeta m = contents[i].getItemMeta();
      out.println("[inv " + p.getName() + "] " + i + ": " + contents[i].getType() + " x" + contents[i].getAmount()
          + (m == null ? "" : " name=" + m.getDisplayName() + " lore=" + m.getLore() + " model=" + m.getCustomModelData()
          + " data=" + m.getPersistentDataContainer()));
    }
  }

  /** Each item on the ground of the player's world: uncancelled, it goes into the inventory. */
  private void pickup(Player p) {
    // Every item in the player's world is offered, however far away it lies, unlike a real server,
    // which picks up only nearby items.
    for (Item item : new ArrayList<>(p.getWorld().getItems())) {
      EntityPickupItemEvent event = new EntityPickupItemEvent(p, item);
      pluginManager.callEvent(event);
      if (event.isCancelled()) continue;
      ItemStack stack = item.getItemStack();
      if (p.getInventory().addItem(stack).isEmpty()) {
        item.remove();
        out.println(p.getName() + " picked up " + stack.getType() + " x" + stack.getAmount());
      }
    }
  }

  public PluginManager getPluginManager() {
    return pluginManager;
  }

  public JavaPlugin getPlugin(String name) {
    return plugins.get(name);
  }

  public Collection<Player> onlinePlayers() {
    return online.values();
  }

  public Collection<Player> knownPlayers() {
    return known.values();
  }
}
