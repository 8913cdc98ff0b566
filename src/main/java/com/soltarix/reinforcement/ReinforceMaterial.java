/*
 * One reinforcement tier from config.yml's reinforcement_blocks list: the item that pays for it, the
 * HP one unit adds, the HP cap, and how long new HP takes to mature. load rebuilds entries when the
 * plugin starts; an entry whose material is unknown is skipped with a warning.
 */
package com.soltarix.reinforcement;

import com.soltarix.reinforcement.utils.ConfigurationYaml;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.plugin.java.JavaPlugin;

public class ReinforceMaterial {
    /**
     * Shared, load-ordered list that load empties and refills; getFromMaterial scans it in order,
     * so with duplicate materials the first entry wins.
     */
    public static final List<ReinforceMaterial> entries = new ArrayList<>();

    private final Material material;
    private final int breaksPerReinforce;
    private final int maxAllowedBreaks;
    private final long maturationMillis;

    private ReinforceMaterial(Material material, int breaksPerReinforce, int maxAllowedBreaks, long maturationMillis) {
        this.material = material;
        this.breaksPerReinforce = breaksPerReinforce;
        this.maxAllowedBreaks = maxAllowedBreaks;
        this.maturationMillis = maturationMillis;
    }

    public Material getMaterial() { return material; }
    public int getBreaksPerReinforce() { return breaksPerReinforce; }
    public int getMaxAllowedBreaks() { return maxAllowedBreaks; }
    public long getMaturationMillis() { return maturationMillis; }

    public static void load(JavaPlugin plugin) {
        entries.clear();
        for (Object entry : ConfigurationYaml.getList("reinforcement_blocks")) {
            // Entries that are not key-value maps are skipped without a warning, unlike entries
            // with an unknown material.
            if (!(entry instanceof Map<?, ?> tier)) continue;
            // The name is trimmed and uppercased first, so " stone " becomes "STONE".
            Material material = Material.getMaterial(String.valueOf(tier.get("material")).trim().toUpperCase(Locale.ROOT));
            if (material == null) {
                plugin.getLogger().warning("Skipped reinforcement_blocks entry with unknown material " + tier.get("material") + ".");
                continue;
            }
            // Seconds become milliseconds as a long, so 90 becomes 90000 and large values do not
            // overflow int.
            entries.add(new ReinforceMaterial(material, number(tier, "breaks_per_reinforce"),
                    number(tier, "max_breaks"), number(tier, "maturation_seconds") * 1000L));
        }
        plugin.getLogger().info("Loaded " + entries.size() + " reinforcement materials.");
    }

    /**
     * A missing or non-numeric value reads as 0, and decimals are truncated, so 2.7 becomes 2.
     */
    private static int number(Map<?, ?> tier, String key) {
        return tier.get(key) instanceof Number value ? value.intValue() : 0;
    }

    /**
     * Returns the first entry for the material, or null when no tier uses it, so callers must
     * check for null.
     */
    public static ReinforceMaterial getFromMaterial(Material material) {
        for (ReinforceMaterial entry : entries) {
            if (entry.material == material) {
                return entry;
            }
        }
        return null;
    }
}
