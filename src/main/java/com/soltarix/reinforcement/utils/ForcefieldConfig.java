/*
 * Reads the forcefield settings through ConfigurationYaml on every call and turns them into Bukkit
 * materials, bounded integers and area tests. Forcefields count as enabled only when both
 * configured names parse to materials and the reinforcement material also resolves to a
 * ReinforceMaterial. matches builds on that check. contains and overlaps compare block X and Z
 * only and ignore Y, so each field is a square column. logConfiguration repeats the getters'
 * checks in the same order so that bad values are reported.
 */
package com.soltarix.reinforcement.utils;

import com.soltarix.reinforcement.ReinforceMaterial;

import java.util.Locale;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.plugin.java.JavaPlugin;

public final class ForcefieldConfig {
    public static final String BLOCK_KEY = "reinforcement_forcefield_block";
    public static final String MATERIAL_KEY = "reinforcement_forcefield_material";
    public static final String RADIUS_KEY = "reinforcement_forcefield_radius";
    public static final String MINIMUM_SPACING_KEY = "reinforcement_forcefield_minimum_spacing";
    public static final int DEFAULT_RADIUS = 50;
    public static final int MIN_RADIUS = 1;
    public static final int MAX_RADIUS = 256;
    /**
     * Also used as the lower bound when spacing is clamped, so changing it raises the minimum as
     * well as the fallback.
     */
    public static final int DEFAULT_MINIMUM_SPACING = 0;
    public static final int MAX_MINIMUM_SPACING = 512;

    private ForcefieldConfig() {
    }

    public static Material getBlockMaterial() {
        return parseMaterial(ConfigurationYaml.getString(BLOCK_KEY));
    }

    public static Material getReinforcementMaterial() {
        return parseMaterial(ConfigurationYaml.getString(MATERIAL_KEY));
    }

    /**
     * Both names are parsed again on each call. A material that parses but has no
     * ReinforceMaterial entry still disables the feature.
     */
    public static boolean isEnabled() {
        Material block = getBlockMaterial();
        Material reinforcementMaterial = getReinforcementMaterial();
        return block != null
                && reinforcementMaterial != null
                && ReinforceMaterial.getFromMaterial(reinforcementMaterial) != null;
    }

    /**
     * isEnabled is checked first because when no block material is configured, a null block would
     * otherwise equal the null getBlockMaterial() result. The null check on reinforcementMaterial
     * keeps getMaterial from being called on null.
     */
    public static boolean matches(Material block, ReinforceMaterial reinforcementMaterial) {
        return isEnabled()
                && block == getBlockMaterial()
                && reinforcementMaterial != null
                && reinforcementMaterial.getMaterial() == getReinforcementMaterial();
    }

    public static int getRadius() {
        // The value is clamped without any warning, so 300 becomes 256 and 0 becomes 1. The
        // fallback passed for the key is 50.
        return clamp(ConfigurationYaml.getInt(RADIUS_KEY, DEFAULT_RADIUS), MIN_RADIUS, MAX_RADIUS);
    }

    public static int getMinimumSpacing() {
        return clamp(ConfigurationYaml.getInt(MINIMUM_SPACING_KEY, DEFAULT_MINIMUM_SPACING), DEFAULT_MINIMUM_SPACING,
                MAX_MINIMUM_SPACING);
    }

    /**
     * Square test on block coordinates. With radius 50 and a field at x=0, z=0, a target at x=50,
     * z=-50 is inside and one at x=51 is not. Null locations or different worlds give false.
     */
    public static boolean contains(Location field, Location target) {
        if (field == null || target == null || field.getWorld() == null || !field.getWorld().equals(target.getWorld())) {
            return false;
        }

        int radius = getRadius();
        int differenceX = Math.abs(field.getBlockX() - target.getBlockX());
        int differenceZ = Math.abs(field.getBlockZ() - target.getBlockZ());
        return differenceX <= radius && differenceZ <= radius;
    }

    public static boolean overlaps(Location first, Location second) {
        if (first == null || second == null || first.getWorld() == null || !first.getWorld().equals(second.getWorld())) {
            return false;
        }

        // Both fields' radii plus the required gap between them
        int range = (getRadius() * 2) + getMinimumSpacing();
        // With radius 50 and spacing 0 the range is 100. Centres 100 blocks apart share the edge
        // block x=50 and count as overlapping; at 101 apart they do not.
        int differenceX = Math.abs(first.getBlockX() - second.getBlockX());
        int differenceZ = Math.abs(first.getBlockZ() - second.getBlockZ());
        return differenceX <= range && differenceZ <= range;
    }

    /**
     * Radius and spacing are checked even when forcefields end up disabled. Blank names are
     * checked before parsing so that an unset option logs info instead of a warning. Only the
     * first failing reason is logged.
     */
    public static void logConfiguration(JavaPlugin plugin) {
        logBoundedSetting(plugin, RADIUS_KEY, DEFAULT_RADIUS, MIN_RADIUS, MAX_RADIUS);
        logBoundedSetting(plugin, MINIMUM_SPACING_KEY, DEFAULT_MINIMUM_SPACING, DEFAULT_MINIMUM_SPACING,
                MAX_MINIMUM_SPACING);

        String blockName = ConfigurationYaml.getString(BLOCK_KEY);
        String materialName = ConfigurationYaml.getString(MATERIAL_KEY);
        if (blockName == null || blockName.isBlank() || materialName == null || materialName.isBlank()) {
            plugin.getLogger().info("Lodestone forcefields are disabled by configuration.");
            return;
        }

        Material block = parseMaterial(blockName);
        Material reinforcementMaterial = parseMaterial(materialName);
        if (block == null || reinforcementMaterial == null) {
            plugin.getLogger().warning("Forcefields are disabled: configure valid Bukkit materials for "
                    + BLOCK_KEY + " and " + MATERIAL_KEY + ".");
            return;
        }

        if (ReinforceMaterial.getFromMaterial(reinforcementMaterial) == null) {
            plugin.getLogger().warning("Forcefields are disabled: " + reinforcementMaterial
                    + " must also be listed in reinforcement_blocks.");
            return;
        }

        plugin.getLogger().info("Forcefields use " + block + " reinforced with " + reinforcementMaterial + ".");
    }

    /**
     * Warns only when clamping changed the value, for example a radius of 0 logs "using 1". The
     * bounded result is not stored, because the getters clamp again.
     */
    private static void logBoundedSetting(JavaPlugin plugin, String key, int defaultValue, int minimum, int maximum) {
        int configured = ConfigurationYaml.getInt(key, defaultValue);
        int bounded = clamp(configured, minimum, maximum);
        if (configured != bounded) {
            plugin.getLogger().warning(key + " value " + configured + " is outside the allowed range "
                    + minimum + "-" + maximum + "; using " + bounded + ".");
        }
    }

    /**
     * min is applied before max, so clamp(600, 0, 512) gives 512 and clamp(-5, 0, 512) gives 0.
     */
    private static int clamp(int value, int minimum, int maximum) {
        return Math.max(minimum, Math.min(value, maximum));
    }

    /**
     * The name is trimmed and upper-cased with Locale.ROOT, so " lodestone " resolves like
     * "LODESTONE". Blank or unknown names give null.
     */
    private static Material parseMaterial(String materialName) {
        if (materialName == null || materialName.isBlank()) {
            return null;
        }

        return Material.getMaterial(materialName.trim().toUpperCase(Locale.ROOT));
    }
}
