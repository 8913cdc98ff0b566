/*
 * The floating text of one ReinforcedBlock. Each viewer gets a text display entity of their own that
 * nobody else sees (visible by default is off), so the text follows that viewer's PlayerSettings:
 * group label, HP with maximum and percentage as the format asks, pending HP, and the tier's
 * material when shown. show places and fills it; hideHologram removes it at once, and
 * hideHologramDelayed a few seconds later unless the block is shown to that viewer again first. The
 * label is set by ReinforcedBlock.formatHologramName, and refreshOnNextShow has it rebuilt the next
 * time the hologram is shown. A hologram is live from its block's creation until the block is
 * destroyed.
 */
package com.soltarix.reinforcement.entity;

import com.soltarix.reinforcement.ReinforcementPlugin;
import com.soltarix.reinforcement.utils.PlayerSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public class Hologram {
    /**
     * Three seconds at 20 ticks a second.
     */
    private static final long HIDE_DELAY_TICKS = 60L;
    private static final Set<Hologram> holograms = new HashSet<>();

    private final ReinforcedBlock block;
    private final Map<UUID, TextDisplay> displays = new HashMap<>();
    private final Map<UUID, Boolean> detailedViews = new HashMap<>();
    private final Map<UUID, BukkitTask> pendingHides = new HashMap<>();
    private String label = "";
    private boolean refreshLabel;

    Hologram(ReinforcedBlock block) {
        this.block = block;
        holograms.add(this);
    }

    public static List<Hologram> getHolograms() {
        return new ArrayList<>(holograms);
    }

    /**
     * Redraws every hologram the player sees now with or without the tier's material.
     */
    public static void updateMaterialVisibility(Player player, boolean showMaterial) {
        for (Hologram hologram : holograms) {
            if (hologram.displays.containsKey(player.getUniqueId())) {
                hologram.render(player.getUniqueId(), showMaterial);
            }
        }
    }

    void setLabel(String label) {
        this.label = label;
        for (UUID viewer : displays.keySet()) {
            render(viewer, settings(viewer).showReinforcementMaterial());
        }
    }

    public void refreshOnNextShow() {
        refreshLabel = true;
    }

    void show(Player player, Location at, boolean detailed) {
        UUID viewer = player.getUniqueId();
        cancelPendingHide(viewer);
        TextDisplay display = displays.get(viewer);
        if (display == null || !display.isValid()) {
            display = at.getWorld().spawn(at, TextDisplay.class);
            display.setPersistent(false);
            display.setVisibleByDefault(false);
            player.showEntity(plugin(), display);
            displays.put(viewer, display);
        } else {
            display.teleport(at);
        }
        detailedViews.put(viewer, detailed);
        if (refreshLabel) {
            refreshLabel = false;
            block.formatHologramName();
        }
        render(viewer, settings(viewer).showReinforcementMaterial());
    }

    private void render(UUID viewer, boolean showMaterial) {
        int format = settings(viewer).hologramFormat(detailedViews.getOrDefault(viewer, false));
        int current = block.getBreaksLeft();
        int max = block.getMaterialUsed().getMaxAllowedBreaks();

        StringBuilder text = new StringBuilder();
        if ((format & PlayerSettings.GROUP_LABEL) != 0) {
            text.append("§b").append(label).append('\n');
        }
        text.append("§f").append(current);
        if ((format & PlayerSettings.MAXIMUM_HP) != 0) {
            text.append(" / ").append(max);
        }
        if ((format & PlayerSettings.PERCENTAGE) != 0) {
            text.append(" §7(").append(max > 0 ? current * 100 / max : 0).append("%)");
        }
        if (block.getPendingHP() > 0) {
            text.append(" §e(+").append(block.getPendingHP()).append(")");
        }
        if (showMaterial) {
            text.append("\n§7").append(block.getMaterialUsed().getMaterial().name().replace('_', ' '));
        }
        displays.get(viewer).setText(text.toString());
    }

    /**
     * Hides every display of this hologram from the player.
     */
    public void hideFrom(Player player) {
        for (TextDisplay display : displays.values()) {
            player.hideEntity(plugin(), display);
        }
    }

    public void hideHologram(Player player) {
        UUID viewer = player.getUniqueId();
        cancelPendingHide(viewer);
        detailedViews.remove(viewer);
        TextDisplay display = displays.remove(viewer);
        if (display != null) {
            display.remove();
        }
    }

    public void hideHologramDelayed(Player player) {
        UUID viewer = player.getUniqueId();
        if (!displays.containsKey(viewer)) return;
        cancelPendingHide(viewer);
        pendingHides.put(viewer, Bukkit.getScheduler().runTaskLater(plugin(), () -> {
            pendingHides.remove(viewer);
            hideHologram(player);
        }, HIDE_DELAY_TICKS));
    }

    private void cancelPendingHide(UUID viewer) {
        BukkitTask pending = pendingHides.remove(viewer);
        if (pending != null) {
            pending.cancel();
        }
    }

    /**
     * Removes every display and takes the hologram off the live list; its block is gone.
     */
    void remove() {
        for (BukkitTask pending : pendingHides.values()) {
            pending.cancel();
        }
        pendingHides.clear();
        for (TextDisplay display : displays.values()) {
            display.remove();
        }
        displays.clear();
        holograms.remove(this);
    }

    private static PlayerSettings settings(UUID viewer) {
        return plugin().getSqlBridge().getPlayerSettings(viewer);
    }

    private static ReinforcementPlugin plugin() {
        return JavaPlugin.getPlugin(ReinforcementPlugin.class);
    }
}
