// Stand-in for a Bukkit plug-in command: a name from plugin.yml, its aliases and its executor.
package org.bukkit.command;

import java.util.List;

public class Command {
    private final String name;
    private final List<String> aliases;
    private CommandExecutor executor;

    public Command(String name, List<String> aliases) {
        this.name = name;
        this.aliases = aliases;
    }

    public String getName() {
        return name;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    /**
     * Runs the command when the label is its name or one of its aliases.
     */
    public boolean execute(CommandSender sender, String label, String[] args) {
        if (!name.equalsIgnoreCase(label) && aliases.stream().noneMatch(label::equalsIgnoreCase)) {
            return false;
        }
        if (executor != null) {
            executor.onCommand(sender, this, label, args);
        }
        return true;
    }
}
