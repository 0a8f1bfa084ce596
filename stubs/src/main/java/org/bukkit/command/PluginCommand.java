// Stand-in for the Paper server API (stubs/): only what InviteRewards calls.
package org.bukkit.command;

/** A command declared in plugin.yml, run by the executor its plug-in sets. */
public final class PluginCommand extends Command {

    private final String permission;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String permission) {
        this.permission = permission;
    }

    public String getPermission() {
        return permission;
    }

    public CommandExecutor getExecutor() {
        // Null until set here, unlike Bukkit, where it defaults to the owning plug-in.
        return executor;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public TabCompleter getTabCompleter() {
        return completer;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }
}
