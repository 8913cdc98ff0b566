/* Stand-in for the Paper server API: the server as the plug-in sees it. */
package org.bukkit;

import java.util.UUID;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.profile.PlayerProfile;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Declares only eight of Bukkit's Server methods; calls to any other will not compile.
 */
public interface Server {
    OfflinePlayer getOfflinePlayer(UUID id);

    Player getPlayer(UUID id);

    Player getPlayerExact(String name);

    World getWorld(String name);

    Inventory createInventory(InventoryHolder holder, int size, String title);

    PlayerProfile createPlayerProfile(UUID id);

    BukkitScheduler getScheduler();

    PluginManager getPluginManager();
}
