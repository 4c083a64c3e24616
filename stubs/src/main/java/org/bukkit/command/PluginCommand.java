// Stand-in (stubs/) for the Bukkit API, not Bukkit itself: only what the plug-in and the console host call.
package org.bukkit.command;

public class PluginCommand extends Command {

  private CommandExecutor executor;
  private TabCompleter completer;

  public PluginCommand(String name, String usage) {
    super(name, usage);
  }

  public void setExecutor(CommandExecutor executor) {
    this.executor = executor;
  }

  public CommandExecutor getExecutor() {
    return executor;
  }

  public void setTabCompleter(TabCompleter completer) {
    this.completer = completer;
  }

  public TabCompleter getTabCompleter() {
    return completer;
  }
}
