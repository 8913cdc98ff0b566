/*
 * One reinforced block, kept in the static BlockList under its canonical location (the lower half
 * of a door) and mirrored column for column by SQLBridge.saveBlock. HP counts breaks: a block with N
 * breaks left survives N hits and the next one destroys it. New HP and the materials that paid for
 * it wait as pending until the tier's maturation time has passed; processMaturation then moves the
 * HP into breaks left, capped at the tier's maximum, and the materials into the invested count that
 * a bypass break refunds. Any damage marks the block with the repair penalty, which makes its next
 * repair take twice the tier's maturation time. Blocks of a group inactive for longer than
 * reinforcement_decay_inactive_days decay, losing reinforcement_decay_hp_per_day HP a day from the
 * moment decay began; the decay state keeps the time the last loss was applied and the group
 * activity it was counted from, so a restart neither repeats nor forgets a loss, and a group that is
 * active again stops it. A lodestone pays reinforcement_forcefield_upkeep_per_hour HP an hour from
 * its maturation on, carrying the fraction between calls, and collapses when it cannot pay. Every
 * change is saved at once, except in create, which loadAllBlocks calls while its cursor is open.
 */
package com.soltarix.reinforcement.entity;

import com.soltarix.reinforcement.ReinforceMaterial;
import com.soltarix.reinforcement.ReinforcementPlugin;
import com.soltarix.reinforcement.utils.ConfigurationYaml;
import com.soltarix.reinforcement.utils.ForcefieldConfig;
import com.soltarix.reinforcement.utils.GroupManager;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.Vector;

public class ReinforcedBlock {
    /**
     * Every loaded reinforcement, keyed by its canonical block location.
     */
    public static final Map<Location, ReinforcedBlock> BlockList = new HashMap<>();

    private static final long HOUR_MILLIS = 3_600_000L;
    private static final long DAY_MILLIS = 24 * HOUR_MILLIS;

    private Location location;
    private final UUID owner;
    private final ReinforceMaterial materialUsed;
    private final Hologram hologram;
    /**
     * Never null; an empty name means the block belongs to no group.
     */
    private String groupName = "";
    private int breaksLeft;
    private int pendingHP;
    private int pendingMaterialCount;
    private int investedMaterialCount;
    private long maturationReadyTime;
    private boolean hasRepairPenalty;
    private long decayLastAppliedAt;
    private long decayGroupLastActive;
    private boolean lodestone;
    private long forcefieldUpkeepTimestamp;
    private double forcefieldUpkeepRemainder;

    private ReinforcedBlock(Location location, int breaksLeft, ReinforceMaterial materialUsed, UUID owner) {
        this.location = location;
        this.breaksLeft = breaksLeft;
        this.materialUsed = materialUsed;
        this.owner = owner;
        this.hologram = new Hologram(this);
        formatHologramName();
    }

    /**
     * Registers a record with hp breaks left at the canonical spot, or returns null when the
     * location has no world or already holds a record.
     */
    public static ReinforcedBlock create(Location location, int hp, ReinforceMaterial material, UUID owner) {
        if (location == null || location.getWorld() == null || material == null) return null;
        Location canonical = getCanonicalLocation(location);
        if (BlockList.containsKey(canonical)) return null;

        ReinforcedBlock block = new ReinforcedBlock(canonical, hp, material, owner);
        BlockList.put(canonical, block);
        return block;
    }

    public static ReinforcedBlock getAtLocation(Location location) {
        if (location == null || location.getWorld() == null) return null;
        return BlockList.get(getCanonicalLocation(location));
    }

    /**
     * The block's own location, except for a door's upper half, which maps to the half below it.
     * Halves are told apart by counting the same door type straight below: after an odd count the
     * block is an upper half, so stacked doors pair up from the bottom.
     */
    public static Location getCanonicalLocation(Location location) {
        Block block = location.getBlock();
        if (!block.getType().name().endsWith("_DOOR")) return block.getLocation();

        int sameBelow = 0;
        for (Block below = block.getRelative(BlockFace.DOWN); below.getType() == block.getType(); below = below.getRelative(BlockFace.DOWN)) {
            sameBelow++;
        }
        return sameBelow % 2 == 1 ? block.getRelative(BlockFace.DOWN).getLocation() : block.getLocation();
    }

    public Location getLocation() { return location; }
    public UUID getOwner() { return owner; }
    public ReinforceMaterial getMaterialUsed() { return materialUsed; }
    public Hologram getHologram() { return hologram; }
    public String getGroupName() { return groupName; }
    public void setGroupName(String groupName) {
        this.groupName = groupName == null ? "" : groupName;
        formatHologramName();
    }

    public int getBreaksLeft() { return breaksLeft; }
    public int getPendingHP() { return pendingHP; }
    public void setPendingHP(int pendingHP) { this.pendingHP = pendingHP; }
    public int getPendingMaterialCount() { return pendingMaterialCount; }
    public void setPendingMaterialCount(int pendingMaterialCount) { this.pendingMaterialCount = pendingMaterialCount; }
    public int getInvestedMaterialCount() { return investedMaterialCount; }
    public long getMaturationReadyTime() { return maturationReadyTime; }
    public void setMaturationReadyTime(long maturationReadyTime) { this.maturationReadyTime = maturationReadyTime; }
    public boolean hasRepairPenalty() { return hasRepairPenalty; }
    public void setHasRepairPenalty(boolean hasRepairPenalty) { this.hasRepairPenalty = hasRepairPenalty; }
    public long getDecayLastAppliedAt() { return decayLastAppliedAt; }
    public long getDecayGroupLastActive() { return decayGroupLastActive; }
    public boolean isLodestone() { return lodestone; }
    public void setLodestone(boolean lodestone) { this.lodestone = lodestone; }
    public long getForcefieldUpkeepTimestamp() { return forcefieldUpkeepTimestamp; }
    public double getForcefieldUpkeepRemainder() { return forcefieldUpkeepRemainder; }

    /**
     * A negative count marks rows saved before the count was kept; it is estimated as the whole
     * units of the tier that the matured HP stands for, so such a block still refunds something.
     */
    public void setInvestedMaterialCount(int investedMaterialCount) {
        this.investedMaterialCount = investedMaterialCount >= 0 ? investedMaterialCount
                : breaksLeft / Math.max(1, materialUsed.getBreaksPerReinforce());
    }

    public void setDecayState(long lastAppliedAt, long groupLastActive) {
        this.decayLastAppliedAt = lastAppliedAt;
        this.decayGroupLastActive = groupLastActive;
    }

    public void setForcefieldUpkeepState(long timestamp, double remainder) {
        this.forcefieldUpkeepTimestamp = timestamp;
        this.forcefieldUpkeepRemainder = remainder;
    }

    /**
     * Adds hp and the materials that paid for it to the pending part, which matures together after
     * the tier's time (twice that with the repair penalty, which this repair uses up).
     */
    public void reinforceBlock(int hp, int materials) {
        processMaturation();
        pendingHP += hp;
        pendingMaterialCount += materials;
        maturationReadyTime = System.currentTimeMillis() + materialUsed.getMaturationMillis() * (hasRepairPenalty ? 2 : 1);
        hasRepairPenalty = false;
        save();
    }

    public boolean isMatured() {
        return System.currentTimeMillis() >= maturationReadyTime;
    }

    public void processMaturation() {
        if ((pendingHP == 0 && pendingMaterialCount == 0) || !isMatured()) return;
        breaksLeft = Math.min(materialUsed.getMaxAllowedBreaks(), breaksLeft + pendingHP);
        investedMaterialCount += pendingMaterialCount;
        pendingHP = 0;
        pendingMaterialCount = 0;
        save();
    }

    public boolean isDecaying() {
        return decayLastAppliedAt > 0;
    }

    public void checkDecay() {
        Group group = GroupManager.getGroup(groupName);
        if (group == null || location == null) return;

        long now = System.currentTimeMillis();
        long lastActive = group.getLastActive();
        long decayStart = lastActive + ConfigurationYaml.getInt("reinforcement_decay_inactive_days") * DAY_MILLIS;
        if (now < decayStart) {
            if (decayLastAppliedAt != 0) {
                setDecayState(0, 0);
                save();
            }
            return;
        }

        boolean changed = false;
        if (decayGroupLastActive != lastActive || decayLastAppliedAt == 0) {
            setDecayState(decayStart, lastActive);
            changed = true;
        }
        int perDay = ConfigurationYaml.getInt("reinforcement_decay_hp_per_day");
        long steps = perDay > 0 ? (now - decayLastAppliedAt) / (DAY_MILLIS / perDay) : 0;
        if (steps > 0) {
            decayLastAppliedAt += steps * (DAY_MILLIS / perDay);
            breaksLeft = (int) Math.max(0, breaksLeft - steps);
            changed = true;
        }
        if (changed) save();
    }

    /**
     * Charges the upkeep owed since the last charge, or since maturation for a lodestone not yet
     * charged. Only whole HP are taken and the fraction is carried; the state is saved when HP is
     * taken, and an unsaved fraction adds up to the same total after a restart.
     */
    public void processForcefieldUpkeep() {
        if (!lodestone || location == null) return;
        processMaturation();

        long now = System.currentTimeMillis();
        long from = Math.max(forcefieldUpkeepTimestamp, maturationReadyTime);
        if (now <= from) return;

        double owed = forcefieldUpkeepRemainder
                + (now - from) * (double) ConfigurationYaml.getInt("reinforcement_forcefield_upkeep_per_hour") / HOUR_MILLIS;
        long whole = (long) Math.floor(owed);
        setForcefieldUpkeepState(now, owed - whole);
        if (whole == 0) return;
        if (whole > breaksLeft) {
            breaksLeft = -1;
            destroyBlock(true);
            return;
        }
        breaksLeft -= (int) whole;
        save();
    }

    public void damageBlock(Location source, Player player, int damage) {
        if (takeDamage(damage, true) && player != null) {
            displayNearest(player, true);
        }
    }

    public void damageBlockSilently(Location source, int damage) {
        takeDamage(damage, false);
    }

    /**
     * Returns whether the block survived; one that had fewer breaks left than the damage is
     * destroyed and keeps a negative count.
     */
    private boolean takeDamage(long damage, boolean showBreak) {
        if (location == null) return false;
        if (damage > breaksLeft) {
            breaksLeft = -1;
            destroyBlock(showBreak);
            return false;
        }
        breaksLeft -= (int) damage;
        hasRepairPenalty = true;
        save();
        return true;
    }

    /**
     * Drops the invested materials, the ones that have matured; pending materials are lost.
     */
    public void dropMaturedRefund() {
        if (location == null || investedMaterialCount <= 0) return;
        location.getWorld().dropItemNaturally(location.clone().add(0.5, 0.5, 0.5),
                new ItemStack(materialUsed.getMaterial(), investedMaterialCount));
        investedMaterialCount = 0;
        save();
    }

    /**
     * Removes the record from BlockList and the database and drops its hologram. The block itself
     * is left as it is; showBreak only adds a particle burst.
     */
    public void destroyBlock(boolean showBreak) {
        if (location == null) return;
        BlockList.remove(location);
        plugin().getSqlBridge().removeBlock(location);
        hologram.remove();
        if (showBreak) {
            location.getWorld().spawnParticle(Particle.CLOUD, location.clone().add(0.5, 0.5, 0.5), 20);
        }
        location = null;
    }

    /**
     * The owner, or any member of the block's group.
     */
    public boolean canAccess(UUID playerId) {
        if (owner.equals(playerId)) return true;
        Group group = GroupManager.getGroup(groupName);
        return group != null && group.getRoleWeight(playerId) > 0;
    }

    /**
     * Decided by the block's group; a block with no live group lets only its owner through.
     */
    public boolean canAccess(UUID playerId, Group.Permission permission) {
        Group group = GroupManager.getGroup(groupName);
        return group != null ? group.hasPermission(playerId, permission) : owner.equals(playerId);
    }

    /**
     * Maps the role words callers use onto permissions: BYPASS to BREAK_BYPASS, CONTAINER to
     * CONTAINERS, and MEMBER (repairs) to REPAIR.
     */
    public boolean canAccess(UUID playerId, String role) {
        return canAccess(playerId, switch (role.toUpperCase(Locale.ROOT)) {
            case "BYPASS" -> Group.Permission.BREAK_BYPASS;
            case "CONTAINER" -> Group.Permission.CONTAINERS;
            default -> Group.Permission.REPAIR;
        });
    }

    /**
     * The hologram's label: the group name, or @owner for a block with no group.
     */
    public void formatHologramName() {
        if (!groupName.isEmpty()) {
            hologram.setLabel(groupName);
            return;
        }
        String ownerName = Bukkit.getOfflinePlayer(owner).getName();
        hologram.setLabel("@" + (ownerName != null ? ownerName : "Unknown"));
    }

    public void displayNearest(Player player, boolean hideDelayed) {
        display(player, nearestFace(player), false, hideDelayed);
    }

    public void displayNearest(Player player, boolean hideDelayed, Vector face) {
        display(player, face, false, hideDelayed);
    }

    public void displayNearestDetailed(Player player, boolean hideDelayed) {
        display(player, nearestFace(player), true, hideDelayed);
    }

    /**
     * Shows the hologram just off the given face, after bringing maturation up to date.
     */
    private void display(Player player, Vector face, boolean detailed, boolean hideDelayed) {
        if (location == null) return;
        processMaturation();
        Location at = location.clone().add(0.5 + face.getX() * 0.8, 0.5 + face.getY() * 0.8, 0.5 + face.getZ() * 0.8);
        hologram.show(player, at, detailed);
        if (hideDelayed) {
            hologram.hideHologramDelayed(player);
        }
    }

    /**
     * The unit vector of the face turned most toward the player's eye.
     */
    private Vector nearestFace(Player player) {
        Location eye = player.getEyeLocation();
        double dx = eye.getX() - (location.getBlockX() + 0.5);
        double dy = eye.getY() - (location.getBlockY() + 0.5);
        double dz = eye.getZ() - (location.getBlockZ() + 0.5);
        if (Math.abs(dx) >= Math.abs(dy) && Math.abs(dx) >= Math.abs(dz)) return new Vector(Math.signum(dx), 0, 0);
        if (Math.abs(dy) >= Math.abs(dz)) return new Vector(0, Math.signum(dy), 0);
        return new Vector(0, 0, Math.signum(dz));
    }

    /**
     * Particles along the square edge of the lodestone's field, at the player's eye height.
     */
    public void drawOutline(Player player) {
        if (location == null) return;
        int radius = ForcefieldConfig.getRadius();
        double y = player.getEyeLocation().getY();
        double minX = location.getBlockX() - radius;
        double minZ = location.getBlockZ() - radius;
        double side = 2 * radius + 1;
        for (double step = 0; step <= side; step++) {
            player.spawnParticle(Particle.END_ROD, new Location(location.getWorld(), minX + step, y, minZ), 1);
            player.spawnParticle(Particle.END_ROD, new Location(location.getWorld(), minX + step, y, minZ + side), 1);
            player.spawnParticle(Particle.END_ROD, new Location(location.getWorld(), minX, y, minZ + step), 1);
            player.spawnParticle(Particle.END_ROD, new Location(location.getWorld(), minX + side, y, minZ + step), 1);
        }
    }

    /**
     * A short flash at the block where the field stopped something.
     */
    public void drawForcefieldEffect(Location affectedBlock) {
        affectedBlock.getWorld().spawnParticle(Particle.FLAME, affectedBlock.getBlock().getLocation().add(0.5, 0.5, 0.5), 10);
    }

    private void save() {
        if (location != null) {
            plugin().getSqlBridge().saveBlock(this);
        }
    }

    private static ReinforcementPlugin plugin() {
        return JavaPlugin.getPlugin(ReinforcementPlugin.class);
    }
}
