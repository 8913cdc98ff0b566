/* Stand-in for the Paper server API: a command as declared (name, aliases, usage, permission). */
package org.bukkit.command;

import java.util.List;

public class Command {
    private final String name;
    private final List<String> aliases;
    private final String usage;
    private final String permission;

    protected Command(String name, List<String> aliases, String usage, String permission) {
        this.name = name;
        this.aliases = List.copyOf(aliases);
        this.usage = usage;
        this.permission = permission;
    }

    public String getName() {
        return name;
    }

    public List<String> getAliases() {
        return aliases;
    }

    /** Empty when none was declared. */
    public String getUsage() {
        return usage;
    }

    /** Null when none was declared. */
    public String getPermission() {
        return permission;
    }
}
