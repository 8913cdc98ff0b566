/*
 * Listens to Bukkit and Paper events and applies reinforced-block and lodestone-forcefield rules
 * to breaks, placements, explosions, fire, pistons, fluids, hopper transfers and block
 * interactions, checking each against ReinforcedBlock records. Most forcefield denials go through
 * getProtectingLodestone, then enforceForcefield. Group management works in two steps: GUI clicks
 * and commands store a pending action in the static per-player maps, and the player's next chat
 * line or /rgroup join/deny command uses it up. A separate path redraws the reinforcement view
 * (rv) holograms when a player moves or their inventory changes, and tracks which blocks each
 * player currently sees. All state is static and keyed by player UUID.
 */
package com.soltarix.reinforcement;

import com.soltarix.reinforcement.commands.AdminGUI;
import com.soltarix.reinforcement.commands.GroupGUI;
import com.soltarix.reinforcement.commands.PlayerSettingsGUI;
import com.soltarix.reinforcement.commands.RaCommand;
import com.soltarix.reinforcement.commands.RadminCommand;
import com.soltarix.reinforcement.commands.ReCommand;
import com.soltarix.reinforcement.commands.RvCommand;
import com.soltarix.reinforcement.entity.Group;
import com.soltarix.reinforcement.entity.Hologram;
import com.soltarix.reinforcement.entity.ReinforcedBlock;
import com.soltarix.reinforcement.utils.ConfigurationYaml;
import com.soltarix.reinforcement.utils.ForcefieldConfig;
import com.soltarix.reinforcement.utils.GroupManager;
import com.soltarix.reinforcement.utils.PlayerSettings;
import com.soltarix.reinforcement.utils.Utils;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.FluidCollisionMode;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Tag;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.DoubleChest;
import org.bukkit.entity.Enderman;
import org.bukkit.entity.Entity;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.Player;
import org.bukkit.entity.minecart.HopperMinecart;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockBurnEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockFromToEvent;
import org.bukkit.event.block.BlockIgniteEvent;
import org.bukkit.event.block.BlockMultiPlaceEvent;
import org.bukkit.event.block.BlockPhysicsEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.bukkit.event.player.PlayerBucketFillEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerEggThrowEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.BlockInventoryHolder;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.profile.PlayerProfile;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public class Events implements Listener {

    /**
     * Maximum distance in blocks for both the sight ray that picks the looked-at block and every
     * visibility ray in rayHitsCandidate; sample points farther away count as hidden.
     */
    private static final double RV_VIEW_DISTANCE = 8.0;
    /**
     * Half-width of the cube scanned around the looked-at block; 1 gives a 3×3×3 cube of 27
     * positions, the target included.
     */
    private static final int RV_NEIGHBOR_RADIUS = 1;
    /**
     * Sliding window for the invite rate limit: send times 60 000 ms old or older are dropped from
     * the inviter's queue before counting.
     */
    private static final long INVITE_WINDOW_MILLIS = 60_000L;
    /**
     * Lifetime of an invite, 10 × 60 000 = 600 000 ms, stored per invitee as an absolute expiry
     * time in pendingInviteExpiries.
     */
    private static final long INVITE_EXPIRY_MILLIS = 10 * 60_000L;
    /**
     * Invites a non-admin may send inside one window; the eleventh within 60 s is refused.
     */
    private static final int MAX_INVITES_PER_WINDOW = 10;
    /**
     * Reinforced blocks whose hologram refreshRvForPlayer last showed to each player, so the next
     * refresh can hide the ones that left the view.
     */
    private static final Map<UUID, Set<ReinforcedBlock>> visibleBlocksByPlayer = new HashMap<>();
    /**
     * Per-inviter queue of send timestamps, oldest first; only non-admin sends are recorded.
     */
    private static final Map<UUID, ArrayDeque<Long>> inviteSendTimes = new HashMap<>();
    /**
     * Expiry time per invitee; written and cleared together with pendingInvites.
     */
    private static final Map<UUID, Long> pendingInviteExpiries = new HashMap<>();

    /**
     * Skin texture string per player, filled on join when the profile has a skin.
     */
    public static final Map<UUID, String> headTextureCache = new HashMap<>();
    /**
     * Group open in the role editor. It is set when a member head is clicked in the member list,
     * and role-editor clicks read it instead of parsing the inventory title.
     */
    public static final Map<UUID, String> editingPlayerGroup = new HashMap<>();
    /**
     * Member whose role is being edited, paired with editingPlayerGroup.
     */
    public static final Map<UUID, UUID> editingPlayerTarget = new HashMap<>();
    /**
     * One-shot prompt: the player's next chat line is read by onPlayerChat as the name of the
     * player to invite to this group, and the entry is removed as soon as it is read.
     */
    public static final Map<UUID, String> pendingGroupAdd = new ConcurrentHashMap<>();
    /**
     * One-shot prompt: the next chat line names an online member to remove from this group.
     */
    public static final Map<UUID, String> pendingGroupRemove = new ConcurrentHashMap<>();
    /**
     * Group a player is linking blocks to; while an entry exists, left-clicking an owned
     * reinforced block in onClick moves it to this group.
     */
    public static final Map<UUID, String> pendingGroupLink = new HashMap<>();
    /**
     * Invitee UUID to invited group name. A player holds at most one invite, because
     * sendGroupInvite refuses a second while one is live.
     */
    public static final Map<UUID, String> pendingInvites = new HashMap<>();
    public static final Map<UUID, String> pendingGroupSettings = new ConcurrentHashMap<>();
    /**
     * Last time each player's forcefield hit drained lodestone HP. It is shared across all
     * lodestones, so enforceForcefield allows at most one drain per player per 500 ms.
     */
    public static final Map<UUID, Long> forcefieldCooldown = new HashMap<>();

    /**
     * Validates and records an invite, returning true only when it was stored and both players
     * were told. Checks run in order: inviter weight of at least 3 unless they hold
     * reinforcement.admin, target not already a member, no live invite for the target, then the
     * per-minute rate limit. An invite never replaces another, so the target must accept, deny or
     * let the first expire before any group can invite them again.
     */
    public static boolean sendGroupInvite(Player inviter, Player target, Group group) {
        UUID inviterId = inviter.getUniqueId();
        UUID targetId = target.getUniqueId();
        boolean isServerAdmin = inviter.hasPermission("reinforcement.admin");
        if (!isServerAdmin && group.getRoleWeight(inviterId) < 3) {
            inviter.sendMessage("§cYou must be an Admin or higher in that group to invite members.");
            return false;
        }
        if (group.getMembers().containsKey(targetId)) {
            inviter.sendMessage("§cThat player is already a member of the group.");
            return false;
        }
        String existingInvite = getPendingInvite(targetId);
        if (existingInvite != null) {
            inviter.sendMessage("§cThat player already has a pending reinforcement group invite.");
            return false;
        }

        long now = System.currentTimeMillis();
        ArrayDeque<Long> sentTimes = inviteSendTimes.computeIfAbsent(inviterId, ignored -> new ArrayDeque<>());
        // Drops timestamps that have left the window. With sends at 0 s and 50 s and now at 61 s,
        // the 0 s entry goes (61 000 ≥ 60 000) and the 50 s entry stays.
        while (!sentTimes.isEmpty() && now - sentTimes.peekFirst() >= INVITE_WINDOW_MILLIS) {
            sentTimes.removeFirst();
        }
        // The wait rounds up to whole seconds. If the oldest kept send was 45 000 ms ago,
        // waitMillis is 15 000 and (15 000 + 999) / 1000 gives 15; a 1 ms remainder still reports
        // 1 second.
        if (!isServerAdmin && sentTimes.size() >= MAX_INVITES_PER_WINDOW) {
            long waitMillis = INVITE_WINDOW_MILLIS - (now - sentTimes.peekFirst());
            long waitSeconds = Math.max(1L, (waitMillis + 999L) / 1000L);
            inviter.sendMessage("§cInvite limit reached. You can send up to " + MAX_INVITES_PER_WINDOW + " invites per minute. Try again in " + waitSeconds + " seconds.");
            return false;
        }
        // The timestamp is added only after every check passes, so refused attempts don't use up
        // the quota, and admins never add to it.
        if (!isServerAdmin) {
            sentTimes.addLast(now);
        }

        // Invite state is keyed by the invitee, not the inviter, so any later check on the target
        // sees this invite whoever sent it.
        pendingInvites.put(targetId, group.getName());
        pendingInviteExpiries.put(targetId, now + INVITE_EXPIRY_MILLIS);
        inviter.sendMessage("§aInvite sent to " + target.getName() + ".");
        target.sendMessage("§8[§bReinforcement§8] §eYou have been invited to join group §b" + group.getName() + "§e!");
        target.sendMessage("§7Type §a/rgroup join " + group.getName() + " §7to accept, or §c/rgroup deny " + group.getName() + " §7to decline.");
        return true;
    }

    /**
     * Returns the invited group's name only while its expiry lies in the future. An expired or
     * half-present entry is removed from both maps on the way out, so every lookup also clears out
     * stale invites.
     */
    private static String getPendingInvite(UUID playerId) {
        String groupName = pendingInvites.get(playerId);
        Long expiresAt = pendingInviteExpiries.get(playerId);
        if (groupName != null && expiresAt != null && expiresAt > System.currentTimeMillis()) {
            return groupName;
        }
        pendingInvites.remove(playerId);
        pendingInviteExpiries.remove(playerId);
        return null;
    }

    /**
     * Like getPendingInvite, but also discards an invite whose group has since been deleted, so
     * callers never get a name that GroupManager can't resolve.
     */
    public static String getActiveInvite(UUID playerId) {
        String groupName = getPendingInvite(playerId);
        if (groupName != null && GroupManager.getGroup(groupName) == null) {
            clearPendingInvite(playerId);
            return null;
        }
        return groupName;
    }

    /**
     * Removes both halves of an invite; used after accept, deny, or when the group is gone.
     */
    private static void clearPendingInvite(UUID playerId) {
        pendingInvites.remove(playerId);
        pendingInviteExpiries.remove(playerId);
    }

    /**
     * Handles left and right clicks for three modes, in priority order: link mode (a pending link
     * plus a left-click on a reinforced block), stick inspection on either click, and
     * reinforcement mode on left-click. Each mode cancels the event when it acts, so the click
     * doesn't also damage or use the block. The block's record is looked up once at the start and
     * stays null for clicks in the air.
     */
    @EventHandler
    public static void onClick(PlayerInteractEvent event) {

        Player player = event.getPlayer();
        ReinforcedBlock reinforcedAtTarget = null;

        if (event.getClickedBlock() != null) {
            reinforcedAtTarget = ReinforcedBlock.getAtLocation(event.getClickedBlock().getLocation());
        }

        // Link mode: left-clicking an owned block assigns it to the pending group
        if (pendingGroupLink.containsKey(player.getUniqueId()) && reinforcedAtTarget != null && event.getAction() == Action.LEFT_CLICK_BLOCK) {
            // Cancelled before the ownership check, so a refused link attempt still doesn't start
            // breaking the block.
            event.setCancelled(true);

            if (!reinforcedAtTarget.getOwner().equals(player.getUniqueId())) {
                player.sendMessage("§cYou can only link blocks that you own.");
                return;
            }

            String targetGroup = pendingGroupLink.get(player.getUniqueId());
            Group group = GroupManager.getGroup(targetGroup);

            // Weight 4 is required. Losing it, or the group disappearing, ends link mode entirely
            // rather than only refusing this block.
            if (group == null || group.getRoleWeight(player.getUniqueId()) < 4) {
                pendingGroupLink.remove(player.getUniqueId());
                player.sendMessage("§cYou no longer have permission to link blocks to that group.");
                return;
            }

            // Compared ignoring case, matching how group names are compared elsewhere in these
            // handlers.
            if (reinforcedAtTarget.getGroupName().equalsIgnoreCase(targetGroup)) {
                player.sendMessage("§cThis block is already linked to '" + targetGroup + "'.");
                return;
            }

            // The new group is applied in memory, the hologram is redrawn and the record is
            // written through the SQL bridge straight away.
            reinforcedAtTarget.setGroupName(targetGroup);
            reinforcedAtTarget.displayNearest(player, true);
            JavaPlugin.getPlugin(ReinforcementPlugin.class).getSqlBridge().saveBlock(reinforcedAtTarget);
            player.sendMessage("§aSuccessfully linked block to group '" + targetGroup + "'.");
            return;
        }

        // Stick: show reinforcement info
        if ((event.getAction() == Action.RIGHT_CLICK_BLOCK || event.getAction() == Action.LEFT_CLICK_BLOCK) &&
                player.getInventory().getItemInMainHand().getType() == Material.STICK && reinforcedAtTarget != null) {

            // Info is sent first, then the hologram is shown toward the clicked face. Lodestones
            // also draw their field outline when forcefields are enabled.
            sendReinforcementInfo(player, reinforcedAtTarget);
            boolean hasRvOn = RvCommand.getToggledPlayers().contains(player.getUniqueId());
            reinforcedAtTarget.displayNearest(player, !hasRvOn, event.getBlockFace().getDirection());

            if (reinforcedAtTarget.isLodestone() && ForcefieldConfig.isEnabled()) {
                reinforcedAtTarget.drawOutline(player);
            }

            event.setCancelled(true);
        }

        else if (event.getAction() == Action.LEFT_CLICK_BLOCK) {

            // Outside reinforcement mode, creative players simply clear the reinforcement
            if (!ReCommand.getToggledPlayers().containsKey(player.getUniqueId())) {
                // Creative players break blocks on the first click, so the record is dropped here
                // instead of going through the damage path in blockBreak.
                if (player.getGameMode() == GameMode.CREATIVE && reinforcedAtTarget != null) {
                    reinforcedAtTarget.destroyBlock(true);
                }
                return;
            }

            PlayerInventory inventory = player.getInventory();
            Material hand = inventory.getItemInMainHand().getType();
            Block block = event.getClickedBlock();

            // Gives the tier matching the held item, or null for anything that isn't a configured
            // reinforcement material.
            ReinforceMaterial reinforceMaterial = canReinforceWithMaterial(hand);

            // 1. Wrong Material? (You have empty hand or dirt in mouse)
            if (reinforceMaterial == null) {
                return;
            }

            // Forcefield strictly trumps everything here.
            ReinforcedBlock lodestone = getProtectingLodestone(block.getLocation(), player.getUniqueId());
            // Checked before both repair and creation. Inside a field the player can't access,
            // even a block they could otherwise repair is refused, and the attempt drains field
            // HP.
            if (lodestone != null) {
                event.setCancelled(true);
                enforceForcefield(lodestone, block.getLocation(), player, true, "A forcefield prevents you from reinforcing here!");
                return;
            }

            // The toggled map's value is the group chosen for reinforcement mode; null becomes the
            // empty string, which means the new block gets no group.
            String activeGroup = ReCommand.getToggledPlayers().get(player.getUniqueId());
            if (activeGroup == null) activeGroup = "";

            // 4. Is this already reinforced? (Logic: Smart Repair)
            if (reinforcedAtTarget != null) {
                event.setCancelled(true);

                // Block management can be delegated to trusted group members.
                if (!reinforcedAtTarget.canAccess(player.getUniqueId(), "MEMBER")) {
                    player.sendMessage("§cYou do not have permission to repair this group's blocks.");
                    return;
                }

                // A repair must use the same tier the block was reinforced with; a mismatch is
                // refused before any item is taken.
                if (!reinforceMaterial.getMaterial().equals(reinforcedAtTarget.getMaterialUsed().getMaterial())) {
                    String correctMat = reinforcedAtTarget.getMaterialUsed().getMaterial().toString().replace("_", " ");
                    player.sendMessage("§cIncorrect material! This is reinforced with §e" + correctMat + "§c.");
                    return;
                }

                // Overheal/Overfill Check
                int totalExpectedHP = reinforcedAtTarget.getBreaksLeft() + reinforcedAtTarget.getPendingHP();
                // Pending HP counts toward the cap. With 40 breaks left, 10 pending and a maximum
                // of 50, the total of 50 reaches the cap and the repair is refused; at 35 + 10 it
                // would go ahead.
                if (totalExpectedHP >= reinforceMaterial.getMaxAllowedBreaks()) {
                    player.sendMessage("§cThis block is already fully reinforced (or maturing to max)!");
                    return;
                }

                // Apply and consume
                reinforcedAtTarget.reinforceBlock(reinforceMaterial.getBreaksPerReinforce(), 1);
                // One item is taken only after the block has gained the tier's
                // breaks-per-reinforce.
                Utils.removeFromHand(inventory, hand, 1);

                boolean hasRvOn = RvCommand.getToggledPlayers().contains(player.getUniqueId());
                reinforcedAtTarget.displayNearestDetailed(player, !hasRvOn);
                return;
            }

            // For a group target, membership (weight above 0) and the REPAIR permission are both
            // required. A player who has left the group has reinforcement mode switched off here,
            // so they don't keep reinforcing into that group.
            if (!activeGroup.isEmpty()) {
                Group group = GroupManager.getGroup(activeGroup);
                if (group == null || group.getRoleWeight(player.getUniqueId()) == 0) {
                    ReCommand.getToggledPlayers().remove(player.getUniqueId());
                    player.sendMessage("§cYou are no longer a member of that group; reinforcement mode was disabled.");
                    return;
                }
                if (!group.hasPermission(player.getUniqueId(), Group.Permission.REPAIR)) {
                    player.sendMessage("§cYou do not have permission to add reinforcements to this group.");
                    return;
                }
            }

            // 3. Is this a valid canvas?
            if (!isBlockReinforceable(block.getType())) {
                player.sendMessage("§cThis block type cannot be reinforced.");
                return;
            }

            // --- Execution ---

            // Check if placing a forcefield over raw canvas is allowed
            boolean isForcefieldBlock = ForcefieldConfig.matches(block.getType(), reinforceMaterial);
            // A block whose type and tier match the forcefield config becomes a lodestone. It is
            // refused if its field would overlap any existing lodestone's field, checked against
            // every loaded record.
            if (isForcefieldBlock) {
                for (ReinforcedBlock rb : ReinforcedBlock.BlockList.values()) {
                    if (rb.isLodestone() && ForcefieldConfig.overlaps(rb.getLocation(), block.getLocation())) {
                        player.sendMessage("§cCannot reinforce: Too close to an existing forcefield.");
                        event.setCancelled(true);
                        return;
                    }
                }
            }

            // Create a *blank* shell
            ReinforcedBlock reinforced = (reinforcedAtTarget != null)
                    ? reinforcedAtTarget
                    : ReinforcedBlock.create(block.getLocation(), 0, reinforceMaterial, player.getUniqueId());
            // create can return null, in which case nothing is registered and the event stays
            // uncancelled.
            if (reinforced == null) {
                return;
            }

            // Consume the materials only once the new reinforcement exists
            Utils.removeFromHand(inventory, hand, 1);

            // Stamp the group identity immediately
            if (!activeGroup.isEmpty()) {
                reinforced.setGroupName(activeGroup);
            }

            // Register as lodestone if it's valid
            if (isForcefieldBlock) {
                reinforced.setLodestone(true);
            }

            // Apply one reinforcement's worth of HP
            reinforced.reinforceBlock(reinforceMaterial.getBreaksPerReinforce(), 1);

            // Draw the waiting hologram
            reinforced.displayNearestDetailed(player, true);

            // Cancelling stops the left-click from starting to break the block that was just
            // reinforced.
            event.setCancelled(true);
        }
    }

    /**
     * Brings decay and maturation up to date before reading, so state and HP reflect the current
     * time rather than the last stored values. A block with no group shows its owner's name
     * prefixed with @, or Unknown when the server has no name for that UUID.
     */
    private static void sendReinforcementInfo(Player player, ReinforcedBlock rb) {
        rb.checkDecay();
        rb.processMaturation();

        player.sendMessage("§8[§bReinforcement Info§8]");

        String groupDisplay = rb.getGroupName();
        if (groupDisplay == null || groupDisplay.isEmpty()) {
            String pName = Bukkit.getOfflinePlayer(rb.getOwner()).getName();

            groupDisplay = "@" + (pName != null ? pName : "Unknown");
        }
        player.sendMessage("§7Group: §f" + groupDisplay);

        String matName = rb.getMaterialUsed().getMaterial().toString().replace("_", " ");
        player.sendMessage("§7Reinforcement Tier: §f" + matName);

        String state = "§aReinforced";
        if (rb.isDecaying()) {
            state = "§cDecaying (Vulnerable)";
        } else if (!rb.isMatured()) {
            state = "§eMaturing";
        }
        player.sendMessage("§7State: " + state);

        int current = rb.getBreaksLeft();
        int max = rb.getMaterialUsed().getMaxAllowedBreaks();
        int pending = rb.getPendingHP();
        // Integer percentage, with a guard for a zero maximum: 37 of 50 gives 3700 / 50 = 74%.
        int percent = max > 0 ? (current * 100) / max : 0;

        String hpString = "§f" + current + " / " + max + " §7(" + percent + "%)";
        if (pending > 0) {
            hpString += " §e(+" + pending + " pending)";
        }

        player.sendMessage("§7Health: " + hpString);

        if (!rb.isMatured()) {
            long millisLeft = rb.getMaturationReadyTime() - System.currentTimeMillis();
            // Rounds down to whole minutes but never shows less than 1: 90 000 ms left shows ~1,
            // and 150 000 ms shows ~2.
            long minsLeft = Math.max(1, millisLeft / 60000);
            player.sendMessage("§7Time until mature: §f~" + minsLeft + " minute(s)");
        }
    }

    /**
     * Checks a material name against the hard-coded list, then against the configured
     * reinforcement_not_reinforceable list by substring. An unknown name skips the hard check and
     * goes straight to the config list. A list entry DOOR rejects OAK_DOOR, but an entry IRON
     * still allows IRON_BLOCK.
     */
    public static boolean getReinforceable(String materialName) {
        try {
            Material material = Material.valueOf(materialName);
            if (isHardProtectedMaterial(material)) {
                return false;
            }
        } catch (IllegalArgumentException ignored) {
        }

        for (Object entry : ConfigurationYaml.getList("reinforcement_not_reinforceable")) {
            if (entry instanceof String value) {
                // Names containing "BLOCK" are exempt from the configured list
                if (materialName.contains(value) && !materialName.contains("BLOCK")) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Full check used for new reinforcements. Null and every material with gravity are refused
     * before the name-based checks, so such blocks never get a record.
     */
    public static boolean isBlockReinforceable(Material material) {
        if (material == null) return false;

        // Gravity-affected blocks are never reinforceable
        if (material.hasGravity()) return false;

        // Hardcoded states that should never be reinforceable.
        if (isHardProtectedMaterial(material)) return false;

        return getReinforceable(material.name());
    }

    /**
     * Name-based deny list: any name containing PISTON matches, along with the exact names listed.
     */
    private static boolean isHardProtectedMaterial(Material material) {
        String name = material.name();
        return name.contains("PISTON")
                || name.equals("MOVING_PISTON")
                || name.equals("PISTON_HEAD")
                || name.equals("SLIME_BLOCK")
                || name.equals("HONEY_BLOCK")
                || name.equals("DISPENSER")
                || name.equals("DROPPER")
                || name.equals("TNT");
    }

    /**
     * Linear scan over ReinforceMaterial.entries; the first entry whose material equals the
     * argument wins, and null means the item cannot reinforce.
     */
    public static ReinforceMaterial canReinforceWithMaterial(Material material) {

        for (ReinforceMaterial reinforceMaterial : ReinforceMaterial.entries) {
            if (material.equals(reinforceMaterial.getMaterial())) {
                return reinforceMaterial;
            }
        }

        return null;

    }

    /**
     * Returns a lodestone whose field covers the location and which the player cannot access, or
     * null when forcefields are off or no such field exists. Each covering field gets
     * processForcefieldUpkeep first, and it counts only if its record still has a location
     * afterwards. The loop walks a copy of BlockList's values, so records removed by upkeep don't
     * disturb the iteration.
     */
    public static ReinforcedBlock getProtectingLodestone(Location loc, UUID playerUUID) {
        if (!ForcefieldConfig.isEnabled()) return null;
        for (ReinforcedBlock rb : new HashSet<>(ReinforcedBlock.BlockList.values())) {
            if (!rb.isLodestone()) continue;
            Location lodestoneLocation = rb.getLocation();
            if (!ForcefieldConfig.contains(lodestoneLocation, loc)) continue;

            rb.processForcefieldUpkeep();

            // Re-verify: if it still exists after upkeep and the player has no access, we protect
            if (rb.getLocation() != null && !rb.canAccess(playerUUID)) {
                return rb; // Forcefield is active and protecting
            }
        }
        return null;
    }

    /**
     * Same walk as getProtectingLodestone but without the access check: returns any live lodestone
     * covering the location, whoever owns it, after running its upkeep.
     */
    public static ReinforcedBlock getLodestoneAt(Location loc) {
        if (!ForcefieldConfig.isEnabled()) return null;
        for (ReinforcedBlock rb : new HashSet<>(ReinforcedBlock.BlockList.values())) {
            if (!rb.isLodestone()) continue;
            Location lodestoneLocation = rb.getLocation();
            if (!ForcefieldConfig.contains(lodestoneLocation, loc)) continue;

            rb.processForcefieldUpkeep();
            if (rb.getLocation() != null) {
                return rb;
            }
        }
        return null;
    }

    /**
     * True for flowers, crops and any block whose name contains one of the listed fragments.
     * Matching is by substring, so SNOW also covers SNOW_BLOCK and TALL covers every tall plant.
     * Non-block materials and air are always false. blockBreak uses this to leave field HP alone
     * when plants are hit.
     */
    public static boolean isProtectedFoliage(Material mat) {
        if (!mat.isBlock() || mat.isAir()) return false;
        if (Tag.FLOWERS.isTagged(mat) || Tag.CROPS.isTagged(mat)) return true;

        String name = mat.name();
        return name.contains("GRASS") || name.contains("FERN") ||
                name.contains("TALL") || name.contains("LEAVES") ||
                name.contains("MUSHROOM") || name.contains("VINE") ||
                name.contains("SAPLING") || name.contains("ROOTS") ||
                name.contains("FUNGUS") || name.contains("SNOW") ||
                name.contains("LILY") || name.contains("BAMBOO") ||
                name.contains("BUSH") || name.contains("CANE") ||
                name.contains("KELP") || name.contains("SPROUT") ||
                name.contains("DRIPLEAF") || name.contains("MOSS") ||
                name.contains("PETALS") || name.equals("NETHER_WART") || name.equals("CACTUS");
    }

    /**
     * Shows the field to the player, can drain 1 HP from the lodestone, and puts the message on
     * the action bar. The drain is throttled per player, not per field: with hits at 0, 300 and
     * 600 ms, the first and third drain, while the 300 ms hit is skipped and doesn't reset the
     * timer. A player with no entry reads 0, so their first hit always drains.
     */
    public static void enforceForcefield(ReinforcedBlock lodestone, Location affectedBlock, Player player, boolean deductHP, String message) {
        // Always draw the flash and outline
        lodestone.drawForcefieldEffect(affectedBlock);
        lodestone.drawOutline(player);

        // Only drain the bubble if deductHP is true AND we aren't spamming the 0.5s cooldown
        if (deductHP) {
            long now = System.currentTimeMillis();
            long last = forcefieldCooldown.getOrDefault(player.getUniqueId(), 0L);

            if (now - last > 500) {
                lodestone.damageBlockSilently(lodestone.getLocation(), 1);
                forcefieldCooldown.put(player.getUniqueId(), now);
            }
        }

        // Show action bar to the player
        if (message != null && !message.isEmpty()) {
            player.sendActionBar(Component.text(message, NamedTextColor.RED));
        }
    }

    /**
     * Runs on every movement event, head turns included, so the view follows where the player
     * looks; refreshRvForPlayer itself hides everything when rv is off.
     */
    @EventHandler
    public static void playerMove(PlayerMoveEvent event) {
        refreshRvForPlayer(event.getPlayer());
    }

    /**
     * Held-slot, swap, drop, pickup and inventory-close events only queue a refresh for the next
     * tick. The held item they change is what the held-tier filter reads, and the inventory only
     * reflects the change after these events finish.
     */
    @EventHandler
    public static void onPlayerItemHeld(PlayerItemHeldEvent event) {
        scheduleRvRefresh(event.getPlayer());
    }

    @EventHandler
    public static void onPlayerSwapHandItems(PlayerSwapHandItemsEvent event) {
        scheduleRvRefresh(event.getPlayer());
    }

    @EventHandler
    public static void onPlayerDropItem(PlayerDropItemEvent event) {
        scheduleRvRefresh(event.getPlayer());
    }

    @EventHandler
    public static void onPlayerPickupItem(EntityPickupItemEvent event) {
        if (event.getEntity() instanceof Player player) {
            scheduleRvRefresh(player);
        }
    }

    @EventHandler
    public static void onInventoryClose(InventoryCloseEvent event) {
        if (event.getPlayer() instanceof Player player) {
            scheduleRvRefresh(player);
        }
    }

    /**
     * Skips players without rv on, and checks isOnline again inside the task, since the player may
     * have left before the next tick.
     */
    private static void scheduleRvRefresh(Player player) {
        if (!RvCommand.getToggledPlayers().contains(player.getUniqueId())) {
            return;
        }
        JavaPlugin.getPlugin(ReinforcementPlugin.class).getServer().getScheduler().runTask(JavaPlugin.getPlugin(ReinforcementPlugin.class), () -> {
            if (player.isOnline()) {
                refreshRvForPlayer(player);
            }
        });
    }

    /**
     * Finds the block the player looks at within RV_VIEW_DISTANCE, ignoring fluids and passable
     * blocks. It then shows holograms for reinforced blocks in the 27-block cube around that block
     * that pass the filters and can be seen from the eye. The new set replaces the player's
     * previous one, and blocks that dropped out are hidden with a delay. When the ray hits
     * nothing, the new set is empty, so every earlier hologram is hidden.
     */
    public static void refreshRvForPlayer(Player player) {
        UUID playerId = player.getUniqueId();
        if (!RvCommand.getToggledPlayers().contains(playerId)) {
            hideRvForPlayer(player, true);
            return;
        }

        PlayerSettings settings = JavaPlugin.getPlugin(ReinforcementPlugin.class).getSqlBridge().getPlayerSettings(playerId);
        // With the held-tier filter on, an item that isn't a reinforcement material gives a null
        // tier, and the loop then skips every block.
        ReinforceMaterial heldTier = settings.filterByHeldTier() ? ReinforceMaterial.getFromMaterial(player.getInventory().getItemInMainHand().getType()) : null;
        Set<ReinforcedBlock> currentlyVisible = new HashSet<>();
        Location eyeLocation = player.getEyeLocation();
        RayTraceResult targetSight = player.getWorld().rayTraceBlocks(eyeLocation, eyeLocation.getDirection(), RV_VIEW_DISTANCE, FluidCollisionMode.NEVER, true);
        Block targetBlock = targetSight == null ? null : targetSight.getHitBlock();

        if (targetBlock != null) {
            for (int x = -RV_NEIGHBOR_RADIUS; x <= RV_NEIGHBOR_RADIUS; x++) {
                for (int y = -RV_NEIGHBOR_RADIUS; y <= RV_NEIGHBOR_RADIUS; y++) {
                    for (int z = -RV_NEIGHBOR_RADIUS; z <= RV_NEIGHBOR_RADIUS; z++) {
                        Block candidate = targetBlock.getRelative(x, y, z);
                        if (candidate.getType().isAir()) continue;
                        ReinforcedBlock reinforced = ReinforcedBlock.getAtLocation(candidate.getLocation());
                        if (reinforced == null) continue;
                        if (settings.filterByHeldTier() && (heldTier == null || reinforced.getMaterialUsed().getMaterial() != heldTier.getMaterial())) continue;
                        // A group filter of 0 means no group filter. Otherwise the block's group
                        // must resolve and have that id, so ungrouped blocks are hidden while the
                        // filter is set.
                        if (settings.groupFilterId() != 0) {
                            Group blockGroup = GroupManager.getGroup(reinforced.getGroupName());
                            if (blockGroup == null || blockGroup.getId() != settings.groupFilterId()) continue;
                        }
                        // The visibility test runs last because it can cast up to 15 rays per
                        // candidate.
                        if (!isBlockVisibleFrom(eyeLocation, candidate)) continue;
                        reinforced.displayNearest(player, false);
                        currentlyVisible.add(reinforced);
                    }
                }
            }
        }

        // put returns the set from the previous refresh; anything in it that isn't in the new set
        // gets hidden.
        Set<ReinforcedBlock> previouslyVisible = visibleBlocksByPlayer.put(playerId, currentlyVisible);
        if (previouslyVisible != null) {
            for (ReinforcedBlock reinforced : previouslyVisible) {
                if (!currentlyVisible.contains(reinforced)) {
                    reinforced.getHologram().hideHologramDelayed(player);
                }
            }
        }
    }

    /**
     * Decides whether any part of the block can be seen, trying the faces turned toward the eye,
     * the most aligned one first. For each axis it tests the face centre, then four points at 25%
     * and 75% along the other two axes, and stops at the first ray that lands on this block. With
     * the eye offset (3, 1, -0.5) from the centre, x dominates, so the +x face is tried, then +y,
     * then -z, for at most 15 rays.
     */
    private static boolean isBlockVisibleFrom(Location eyeLocation, Block candidate) {
        BoundingBox bounds = candidate.getBoundingBox();
        double[] min = new double[]{bounds.getMinX(), bounds.getMinY(), bounds.getMinZ()};
        double[] max = new double[]{bounds.getMaxX(), bounds.getMaxY(), bounds.getMaxZ()};
        double[] center = new double[]{(min[0] + max[0]) / 2.0, (min[1] + max[1]) / 2.0, (min[2] + max[2]) / 2.0};
        double[] eyeOffset = new double[]{eyeLocation.getX() - center[0], eyeLocation.getY() - center[1], eyeLocation.getZ() - center[2]};
        int dominantAxis = Math.abs(eyeOffset[0]) >= Math.abs(eyeOffset[1]) && Math.abs(eyeOffset[0]) >= Math.abs(eyeOffset[2]) ? 0 : (Math.abs(eyeOffset[1]) >= Math.abs(eyeOffset[2]) ? 1 : 2);
        int[] axes = new int[]{dominantAxis, (dominantAxis + 1) % 3, (dominantAxis + 2) % 3};
        double[] fractions = new double[]{0.25, 0.75};

        for (int axis : axes) {
            // center is cloned for each axis, so points used on one face don't carry over to the
            // next.
            double[] sample = center.clone();
            // A negative offset means the eye is on the min side, so the sample moves to the min
            // face. The 0.001 inset keeps the point inside this block, so the ray ends on it and
            // not on its neighbour.
            sample[axis] = eyeOffset[axis] < 0 ? min[axis] + 0.001 : max[axis] - 0.001;
            if (rayHitsCandidate(eyeLocation, candidate, sample[0], sample[1], sample[2])) {
                return true;
            }
            int firstOtherAxis = (axis + 1) % 3;
            int secondOtherAxis = (axis + 2) % 3;
            for (double firstFraction : fractions) {
                for (double secondFraction : fractions) {
                    sample[firstOtherAxis] = min[firstOtherAxis] + (max[firstOtherAxis] - min[firstOtherAxis]) * firstFraction;
                    sample[secondOtherAxis] = min[secondOtherAxis] + (max[secondOtherAxis] - min[secondOtherAxis]) * secondFraction;
                    if (rayHitsCandidate(eyeLocation, candidate, sample[0], sample[1], sample[2])) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Casts from the eye toward one sample point and reports whether the first solid, non-passable
     * block hit is the candidate itself. Points at the eye or beyond RV_VIEW_DISTANCE are
     * rejected, and the cast length gets an extra 0.001 so it reaches a point lying on the face.
     */
    private static boolean rayHitsCandidate(Location eyeLocation, Block candidate, double x, double y, double z) {
        Location sample = new Location(eyeLocation.getWorld(), x, y, z);
        Vector ray = sample.toVector().subtract(eyeLocation.toVector());
        double distance = ray.length();
        if (distance == 0 || distance > RV_VIEW_DISTANCE) {
            return false;
        }
        RayTraceResult visibility = eyeLocation.getWorld().rayTraceBlocks(eyeLocation, ray.normalize(), distance + 0.001, FluidCollisionMode.NEVER, true);
        return visibility != null && candidate.equals(visibility.getHitBlock());
    }

    /**
     * Removes the player's tracked set and hides each of its holograms, delayed or at once; with
     * no tracked set it does nothing.
     */
    public static void hideRvForPlayer(Player player, boolean delayed) {
        Set<ReinforcedBlock> previouslyVisible = visibleBlocksByPlayer.remove(player.getUniqueId());
        if (previouslyVisible == null) return;
        for (ReinforcedBlock reinforced : previouslyVisible) {
            if (delayed) {
                reinforced.getHologram().hideHologramDelayed(player);
            } else {
                reinforced.getHologram().hideHologram(player);
            }
        }
    }

    /**
     * Decides what a break does. Inside a field the player can't access, the break is cancelled.
     * Otherwise a reinforced block either loses one break and stays, or, for a player with a
     * bypass, drops its refund and is removed while the block breaks normally. Unreinforced blocks
     * outside fields break as usual.
     */
    @EventHandler
    public static void blockBreak(BlockBreakEvent event) {
        Player player = event.getPlayer();

        // 1. Forcefield check
        ReinforcedBlock lodestone = getProtectingLodestone(event.getBlock().getLocation(), player.getUniqueId());
        if (lodestone != null) {
            event.setCancelled(true);

            // Hits on foliage don't drain the forcefield
            boolean isFoliage = isProtectedFoliage(event.getBlock().getType());

            enforceForcefield(lodestone, event.getBlock().getLocation(), player, !isFoliage, "A forcefield deflected your attack!");
            return;
        }

        ReinforcedBlock block = ReinforcedBlock.getAtLocation(event.getBlock().getLocation());

        // Decay and maturation are applied first, so breaksLeft is current before it is read.
        if (block != null) {
            block.checkDecay();
            block.processMaturation();

            // An immature block that has run out of HP loses its record, and the event stays
            // uncancelled, so it breaks like an ordinary block.
            if (!block.isMatured() && block.getBreaksLeft() <= 0) {
                block.destroyBlock(true);
                return;
            }

            // Group Blocks: explicit group permission controls management.
            // Legacy/no-group blocks: the owner-bypass setting still applies.
            boolean groupBypass = block.getGroupName() != null
                    && !block.getGroupName().isEmpty()
                    && block.canAccess(player.getUniqueId(), "BYPASS");
            // The two bypasses never overlap: grouped blocks use the BYPASS access check, while
            // ungrouped blocks use the owner check, switched by reinforcement_owner_bypass. An
            // empty group name counts as no group.
            boolean ownerBypass = ConfigurationYaml.getBoolean("reinforcement_owner_bypass")
                    && (block.getGroupName() == null || block.getGroupName().isEmpty())
                    && block.getOwner().equals(player.getUniqueId());

            // Without a bypass, damage the reinforcement instead of breaking the block
            if (!groupBypass && !ownerBypass) {
                block.damageBlock(player.getEyeLocation(), player, 1);
                // If breaksLeft is 0 or more after the hit, the block stays and the event is
                // cancelled. The tool loses 1 durability on every hit, or, when
                // reinforcement_damage_on_break_only is set, only on the hit that brings
                // breaksLeft to 0.
                if (block.getBreaksLeft() >= 0) {
                    boolean damageOnlyOnLastBreak = ConfigurationYaml.getBoolean("reinforcement_damage_on_break_only");
                    if (!damageOnlyOnLastBreak || block.getBreaksLeft() == 0) {
                        ItemStack hand = player.getInventory().getItemInMainHand();
                        if (hand.getItemMeta() instanceof Damageable meta) {
                            meta.setDamage(meta.getDamage() + 1);
                            hand.setItemMeta(meta);
                        }
                        player.updateInventory();
                    }
                    event.setCancelled(true);
                }
            } else {
                // With a bypass, the matured refund is dropped and Integer.MAX_VALUE damage
                // removes the reinforcement; the event isn't cancelled, so the block itself
                // breaks.
                block.dropMaturedRefund();
                block.damageBlock(player.getEyeLocation(), player, Integer.MAX_VALUE);
            }
        }
    }

    /**
     * Gates right-clicks on interactable blocks by the group permission that
     * getInteractionPermission picks. A reinforced block the player may use passes at once. Inside
     * any field, an unreinforced block is allowed when the field's group grants the permission,
     * or, for an ungrouped field, when the player can access the lodestone. Otherwise the click is
     * cancelled: allies get a plain message, and outsiders see the field without it losing HP.
     * Outside fields, only reinforced blocks are restricted.
     */
    @EventHandler(ignoreCancelled = true)
    public static void onContainerInteract(PlayerInteractEvent event) {
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) return;

        Block block = event.getClickedBlock();
        if (block == null) return;

        Group.Permission permission = getInteractionPermission(block);
        if (permission == null) return;

        ReinforcedBlock reinforced = ReinforcedBlock.getAtLocation(block.getLocation());
        Player player = event.getPlayer();

        // Direct reinforced blocks can always be delegated through group permissions.
        if (reinforced != null && reinforced.canAccess(player.getUniqueId(), permission)) return;

        // Forcefields protect interactions around the lodestone even when the target is not directly reinforced.
        ReinforcedBlock lodestone = Events.getLodestoneAt(block.getLocation());
        if (lodestone != null) {
            Group fieldGroup = GroupManager.getGroup(lodestone.getGroupName());
            boolean isFieldAlly = lodestone.canAccess(player.getUniqueId());
            boolean fieldAllows = fieldGroup != null
                    ? fieldGroup.hasPermission(player.getUniqueId(), permission)
                    : isFieldAlly;
            if (reinforced == null && fieldAllows) return;

            event.setCancelled(true);
            if (isFieldAlly) {
                player.sendMessage("§cYou do not have permission to use this reinforced block.");
            } else {
                enforceForcefield(lodestone, block.getLocation(), player, false, "A forcefield prevents that interaction!");
            }
            return;
        }

        if (reinforced != null) {
            player.sendMessage("§cYou do not have permission to use this reinforced block.");
            event.setCancelled(true);
        }
    }

    /**
     * Order matters. Containers (a block state holding an inventory, or the ender chest) return
     * CONTAINERS before the interactable check, and other non-interactable blocks return null and
     * are ignored. Doors, trapdoors, gates, buttons, levers and jukeboxes need DOORS_INTERACT;
     * names containing redstone parts need REDSTONE; every other interactable block falls back to
     * DOORS_INTERACT.
     */
    private static Group.Permission getInteractionPermission(Block block) {
        Material type = block.getType();
        String name = type.name();

        if (block.getState() instanceof InventoryHolder || type == Material.ENDER_CHEST) {
            return Group.Permission.CONTAINERS;
        }

        if (!type.isInteractable()) {
            return null;
        }

        if (name.endsWith("_DOOR") || name.endsWith("_TRAPDOOR") || name.endsWith("_GATE") || name.endsWith("_BUTTON") || type == Material.LEVER) {
            return Group.Permission.DOORS_INTERACT;
        }

        if (type == Material.JUKEBOX) {
            return Group.Permission.DOORS_INTERACT;
        }

        if (name.contains("REDSTONE") || name.contains("REPEATER") || name.contains("COMPARATOR") || name.contains("PRESSURE_PLATE") || type == Material.DAYLIGHT_DETECTOR) {
            return Group.Permission.REDSTONE;
        }

        return Group.Permission.DOORS_INTERACT;
    }

    /**
     * Both explosion events run at HIGHEST, skip cancelled events and share blockExplode. That
     * method edits the event's own block list, and a block removed from the list stays in the
     * world.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public static void onBlockExplode(BlockExplodeEvent event) {

        List<Block> affectedBlocks = event.blockList();
        Location center = event.getBlock().getLocation();

        blockExplode(center, affectedBlocks);

    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public static void onEntityExplode(EntityExplodeEvent event) {

        List<Block> affectedBlocks = event.blockList();
        Location center = event.getLocation();

        blockExplode(center, affectedBlocks);

    }

    /**
     * Stops falling blocks from landing on a reinforced position, endermen from taking a
     * reinforced block (a change to air), and endermen from placing a block anywhere inside a
     * forcefield, whoever owns it.
     */
    @EventHandler(ignoreCancelled = true, priority = EventPriority.HIGHEST)
    public static void onEndermanBlockChange(EntityChangeBlockEvent event) {
        Location changedLocation = event.getBlock().getLocation();
        if (event.getEntity() instanceof FallingBlock && ReinforcedBlock.getAtLocation(changedLocation) != null) {
            event.setCancelled(true);
            return;
        }
        if (!(event.getEntity() instanceof Enderman)) return;

        if (event.getTo().isAir()) {
            if (ReinforcedBlock.getAtLocation(changedLocation) != null) {
                event.setCancelled(true);
            }
        } else {
            if (getLodestoneAt(changedLocation) != null) {
                event.setCancelled(true);
            }
        }
    }

    // Shared explosion handling for block and entity explosions;
    // damage falls off with distance from the source.
    static void blockExplode(Location sourceLocation, List<Block> affectedBlocks) {

        // The configured strength is floored at 0, and each reinforced block takes that strength
        // minus its whole-block distance from the source. With strength 5, a block 2.7 away takes
        // 5 - 2 = 3 damage; one 5 or more away takes none.
        int maxDamage = Math.max(0, ConfigurationYaml.getInt("reinforcement_explosion_strength"));

        Iterator<Block> affectedBlockIterator = affectedBlocks.iterator();

        while (affectedBlockIterator.hasNext()) {

            Block block = affectedBlockIterator.next();
            Location blockLocation = block.getLocation();
            ReinforcedBlock reinforcedBlock = ReinforcedBlock.getAtLocation(blockLocation);

            // A position that is already air has nothing left to protect, so a leftover record
            // there is simply removed.
            if (block.getType().isAir()) {
                if (reinforcedBlock != null) reinforcedBlock.destroyBlock(true);
                continue;
            }

            // An active forcefield only wins if the block can still be protected by it.
            // If the protector has expired/finished collapsing at this exact tick,
            // the block is no longer sheltered from the blast.
            if (getLodestoneAt(blockLocation) != null) {
                // Any block inside a live field is taken off the list, reinforced or not, so the
                // whole field area survives the blast.
                affectedBlockIterator.remove();
                continue;
            }

            if (reinforcedBlock == null) continue;

            reinforcedBlock.checkDecay();
            reinforcedBlock.processMaturation();

            int calculatedDmg = (int) Math.floor(blockLocation.distance(sourceLocation));
            int damage = Math.max(0, maxDamage - calculatedDmg);

            // At zero damage, a block that already has no HP left is still cleared, so the
            // explosion can destroy it normally.
            if (damage > 0) {
                // Standard explosion damage
                reinforcedBlock.damageBlock(sourceLocation, null, damage);
            } else if (reinforcedBlock.getBreaksLeft() <= 0) {
                reinforcedBlock.destroyBlock(true);
            }

            // Keep the block in the world while its reinforcement survives.
            if (reinforcedBlock.getLocation() != null) {
                // A record that still has a location survived the damage and keeps its block. A
                // destroyed record leaves the block in the list to be blown up.
                affectedBlockIterator.remove();
            }

        }

    }

    /**
     * Fire may not ignite a reinforced block unless reinforcement_blocks_can_burn is true.
     */
    @EventHandler
    public static void fireSpread(BlockIgniteEvent event) {
        Block blockSpreadTo = event.getBlock();
        ReinforcedBlock reinforcedBlock = ReinforcedBlock.getAtLocation(blockSpreadTo.getLocation());
        boolean doFireSpread = ConfigurationYaml.getBoolean("reinforcement_blocks_can_burn");

        if (reinforcedBlock != null && !doFireSpread) {
            event.setCancelled(true);
        }

    }

    /**
     * Reinforced blocks never burn away. When burning is allowed, each burn event costs 1 break of
     * HP, so the record wears down while the block remains.
     */
    @EventHandler
    public static void fireDamage(BlockBurnEvent event) {
        Block blockSpreadTo = event.getBlock();
        ReinforcedBlock reinforcedBlock = ReinforcedBlock.getAtLocation(blockSpreadTo.getLocation());

        boolean doFireSpread = ConfigurationYaml.getBoolean("reinforcement_blocks_can_burn");

        if (reinforcedBlock != null) {
            // Always cancel the burn event on reinforced blocks
            event.setCancelled(true);

            if (doFireSpread) {
                // If they want it to burn, damage the reinforcement instead
                reinforcedBlock.damageBlock(reinforcedBlock.getLocation(), null, 1);
            }
        }
    }

    /**
     * Refuses a chest or trapped chest placed next to a reinforced chest unless the placer has
     * CONTAINER access, since the two would otherwise join into one double chest. It then refuses
     * any placement inside a field the player can't access, draining field HP.
     */
    @EventHandler(ignoreCancelled = true)
    public static void onBlockPlace(BlockPlaceEvent event) {
        Player player = event.getPlayer();
        Block block = event.getBlockPlaced();

        // Prevent placing ordinary or trapped chests adjacent to reinforced chests when the placer lacks container rights.
        if (block.getType() == Material.CHEST || block.getType() == Material.TRAPPED_CHEST) {
            for (BlockFace face : new BlockFace[]{
                    BlockFace.NORTH, BlockFace.SOUTH,
                    BlockFace.EAST, BlockFace.WEST
            }) {
                Block adjacent = block.getRelative(face);
                ReinforcedBlock reinforced = ReinforcedBlock.getAtLocation(adjacent.getLocation());
                if (reinforced == null) continue;
                if ((adjacent.getType() == Material.CHEST || adjacent.getType() == Material.TRAPPED_CHEST)
                        && !reinforced.canAccess(player.getUniqueId(), "CONTAINER")) {
                    event.setCancelled(true);
                    player.sendMessage("§cYou cannot attach a chest to this reinforced container.");
                    return;
                }
            }
        }

        ReinforcedBlock lodestone = getProtectingLodestone(event.getBlock().getLocation(), player.getUniqueId());
        if (lodestone != null) {
            event.setCancelled(true);
            enforceForcefield(lodestone, event.getBlock().getLocation(), player, true, "A forcefield prevented you from building!");
        }
    }

    /**
     * Runs at MONITOR and skips cancelled placements, so only blocks that were really placed get
     * reinforced for players with an active mode. Multi-block placements add every replaced
     * position, with the set removing duplicates. Each position is passed to
     * RaCommand.reinforcePlacedBlock one tick later, with the main block's type.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public static void onActiveReinforcementPlace(BlockPlaceEvent event) {
        Player player = event.getPlayer();
        RaCommand.ActiveMode mode = RaCommand.getActiveMode(player.getUniqueId());
        if (mode == null) return;

        Set<Location> locations = new HashSet<>();
        locations.add(event.getBlockPlaced().getLocation().clone());
        if (event instanceof BlockMultiPlaceEvent multiPlaceEvent) {
            for (BlockState replaced : multiPlaceEvent.getReplacedBlockStates()) {
                locations.add(replaced.getLocation());
            }
        }

        Material placedType = event.getBlockPlaced().getType();
        UUID playerId = player.getUniqueId();
        for (Location location : locations) {
            Location placedLocation = location.clone();
            Bukkit.getScheduler().runTask(JavaPlugin.getPlugin(ReinforcementPlugin.class), () ->
                    RaCommand.reinforcePlacedBlock(playerId, placedLocation, placedType, mode));
        }
    }

    /**
     * Cancels physics updates at reinforced positions, so changes to neighbours can't update or
     * dislodge a reinforced block.
     */
    @EventHandler(ignoreCancelled = true, priority = EventPriority.HIGHEST)
    public static void onBlockPhysics(BlockPhysicsEvent event) {
        if (ReinforcedBlock.getAtLocation(event.getBlock().getLocation()) != null) {
            event.setCancelled(true);
        }
    }

    /**
     * Stops item transfers between containers that don't share a reinforcement identity. Hopper
     * minecarts are refused whenever either side is reinforced or has a reinforced container
     * within 2 blocks. For block containers, transfers between two unreinforced containers pass,
     * and transfers between two reinforced ones pass only for the same group or owner. A
     * reinforced container on just one side always blocks the move, so a hopper feeding an
     * unreinforced chest works but the same hopper under a reinforced chest is stopped.
     */
    @EventHandler(ignoreCancelled = true, priority = EventPriority.HIGHEST)
    public static void onInventoryMoveItem(InventoryMoveItemEvent event) {
        // Prevent hoppers/droppers from pushing/pulling items across reinforcement boundaries, while still respecting same-group identity.
        List<Block> sourceBlocks = getInventoryBlocks(event.getSource());
        List<Block> destinationBlocks = getInventoryBlocks(event.getDestination());
        ReinforcedBlock source = getContainerReinforcement(sourceBlocks);
        ReinforcedBlock destination = getContainerReinforcement(destinationBlocks);
        boolean involvesHopperMinecart = event.getSource().getHolder() instanceof HopperMinecart
                || event.getDestination().getHolder() instanceof HopperMinecart;
        if (involvesHopperMinecart && (source != null || destination != null
                || hasNearbyReinforcedContainer(event.getSource()) || hasNearbyReinforcedContainer(event.getDestination()))) {
            event.setCancelled(true);
            return;
        }

        boolean sourceIsBlockHopper = isHopper(sourceBlocks);
        boolean destinationIsBlockHopper = isHopper(destinationBlocks);

        if (!sourceIsBlockHopper && !destinationIsBlockHopper) {
            if (source == null && destination == null) {
                return;
            }
            if (source != null && destination != null) {
                if (!sameReinforcementGroup(source, destination)) {
                    event.setCancelled(true);
                }
                return;
            }
            event.setCancelled(true);
            return;
        }
        if (source == null && destination == null) {
            return;
        }
        if (source != null && destination != null && sameReinforcementGroup(source, destination)) {
            return;
        }
        event.setCancelled(true);
    }

    /**
     * Returns the blocks behind an inventory: one for a block holder, both halves for a double
     * chest, and an empty list for null or for entity holders such as minecarts.
     */
    private static List<Block> getInventoryBlocks(Inventory inventory) {
        List<Block> blocks = new ArrayList<>();
        if (inventory == null) return blocks;

        Object holder = inventory.getHolder();
        if (holder instanceof BlockInventoryHolder blockHolder) {
            blocks.add(blockHolder.getBlock());
        } else if (holder instanceof DoubleChest doubleChest) {
            addInventoryHolderBlock(blocks, doubleChest.getLeftSide());
            addInventoryHolderBlock(blocks, doubleChest.getRightSide());
        }
        return blocks;
    }

    /**
     * Adds one double-chest half's block unless it is already listed.
     */
    private static void addInventoryHolderBlock(List<Block> blocks, InventoryHolder holder) {
        if (holder instanceof BlockInventoryHolder blockHolder) {
            Block block = blockHolder.getBlock();
            if (!blocks.contains(block)) {
                blocks.add(block);
            }
        }
    }

    /**
     * Returns the first reinforced block in the list, so one reinforced half makes a whole double
     * chest count as reinforced.
     */
    private static ReinforcedBlock getContainerReinforcement(List<Block> blocks) {
        for (Block block : blocks) {
            ReinforcedBlock reinforced = ReinforcedBlock.getAtLocation(block.getLocation());
            if (reinforced != null) {
                return reinforced;
            }
        }
        return null;
    }

    private static boolean isHopper(List<Block> blocks) {
        for (Block block : blocks) {
            if (block.getType() == Material.HOPPER) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks only entity holders. It scans the 5×5×5 cube (125 blocks) around the entity's block
     * for a reinforced chest, trapped chest, hopper or other inventory block.
     */
    private static boolean hasNearbyReinforcedContainer(Inventory inventory) {
        if (!(inventory.getHolder() instanceof Entity entity)) {
            return false;
        }
        Block center = entity.getLocation().getBlock();
        for (int dx = -2; dx <= 2; dx++) {
            for (int dy = -2; dy <= 2; dy++) {
                for (int dz = -2; dz <= 2; dz++) {
                    Block candidate = center.getRelative(dx, dy, dz);
                    if ((candidate.getType() == Material.CHEST || candidate.getType() == Material.TRAPPED_CHEST || candidate.getType() == Material.HOPPER || candidate.getState() instanceof InventoryHolder)
                            && ReinforcedBlock.getAtLocation(candidate.getLocation()) != null) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Two blocks match when both have non-blank group names that are equal ignoring case; a named
     * group never matches an ungrouped block; two ungrouped blocks match only if they have the
     * same owner. Base and base match, but Base and a blank name don't.
     */
    private static boolean sameReinforcementGroup(ReinforcedBlock first, ReinforcedBlock second) {
        if (first == null || second == null) return false;

        String firstGroup = first.getGroupName();
        String secondGroup = second.getGroupName();
        if (firstGroup != null && !firstGroup.isBlank() && secondGroup != null && !secondGroup.isBlank()) {
            return firstGroup.equalsIgnoreCase(secondGroup);
        }
        if ((firstGroup != null && !firstGroup.isBlank()) || (secondGroup != null && !secondGroup.isBlank())) {
            return false;
        }

        return first.getOwner().equals(second.getOwner());
    }

    /**
     * Cancels the push if any moved block is reinforced, any block would move into a reinforced
     * position, or the piston head would enter one. With forcefields on, it also cancels when a
     * moved block would enter a field that doesn't contain the piston, so a piston outside a field
     * can't push blocks into it.
     */
    @EventHandler(ignoreCancelled = true)
    public static void onPistonExtend(BlockPistonExtendEvent event) {
        Location from = event.getBlock().getLocation();
        
        // 1. Original Safety: Prevent ANY reinforced block from being pushed/pulled at all
        // (Prevents players from moving chests-locks)
        for (Block block : event.getBlocks()) {
            // Check if the block being moved is itself reinforced
            if (ReinforcedBlock.getAtLocation(block.getLocation()) != null) {
                event.setCancelled(true);
                return;
            }
            // Check if the block is being moved INTO the space of a reinforced block
            Location to = block.getRelative(event.getDirection()).getLocation();
            if (ReinforcedBlock.getAtLocation(to) != null) {
                event.setCancelled(true);
                return;
            }
        }
        
        // 2. Check the piston head position itself (if it hits a reinforced block)
        Location head = event.getBlock().getRelative(event.getDirection()).getLocation();
        if (ReinforcedBlock.getAtLocation(head) != null) {
            event.setCancelled(true);
            return;
        }

        if (!ForcefieldConfig.isEnabled()) return;

        // 3. Forcefield Safety: Block movements crossing forcefield boundaries
        for (Block block : event.getBlocks()) {
            Location to = block.getRelative(event.getDirection()).getLocation();
            for (ReinforcedBlock rb : ReinforcedBlock.BlockList.values()) {
                if (rb.isLodestone() && rb.getLocation() != null) {
                    if (ForcefieldConfig.contains(rb.getLocation(), to) && !ForcefieldConfig.contains(rb.getLocation(), from)) {
                        event.setCancelled(true);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Cancels pulling any reinforced block. With forcefields on, it also cancels a pull of blocks
     * that sit inside a field the piston is outside of; only each moved block's current position
     * is tested.
     */
    @EventHandler(ignoreCancelled = true)
    public static void onPistonRetract(BlockPistonRetractEvent event) {
        Location from = event.getBlock().getLocation();

        for (Block block : event.getBlocks()) {
            if (ReinforcedBlock.getAtLocation(block.getLocation()) != null) {
                event.setCancelled(true);
                return;
            }
        }

        if (!ForcefieldConfig.isEnabled()) return;

        for (Block block : event.getBlocks()) {
            Location to = block.getLocation();
            for (ReinforcedBlock rb : ReinforcedBlock.BlockList.values()) {
                if (rb.isLodestone() && rb.getLocation() != null) {
                    boolean toInField = ForcefieldConfig.contains(rb.getLocation(), to);
                    boolean fromInField = ForcefieldConfig.contains(rb.getLocation(), from);
                    if (toInField && !fromInField) {
                        event.setCancelled(true);
                        return;
                    }
                }
            }
        }
    }

    @EventHandler
    public static void onPlayerChat(AsyncChatEvent event) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();

        if (pendingGroupAdd.containsKey(uuid)) {
            event.setCancelled(true);
            String groupName = pendingGroupAdd.remove(uuid);
            // The trimmed plain text is used as an exact player name; a typo or an offline player
            // ends the prompt with a message.
            String targetName = PlainTextComponentSerializer.plainText().serialize(event.message()).trim();

            // Hand off async chat to the Bukkit main thread before touching world state.
            Bukkit.getScheduler().runTask(JavaPlugin.getPlugin(ReinforcementPlugin.class), () -> {
                Group group = GroupManager.getGroup(groupName);
                if (group == null) {
                    player.sendMessage("§cThat group no longer exists.");
                    return;
                }

                Player target = Bukkit.getPlayerExact(targetName);
                if (target == null) {
                    player.sendMessage("§cPlayer not found or offline.");
                    return;
                }
                Events.sendGroupInvite(player, target, group);
            });
            return;
        } else if (pendingGroupRemove.containsKey(uuid)) {
            event.setCancelled(true);
            String groupName = pendingGroupRemove.remove(uuid);
            String targetName = PlainTextComponentSerializer.plainText().serialize(event.message()).trim();

            Bukkit.getScheduler().runTask(JavaPlugin.getPlugin(ReinforcementPlugin.class), () -> {
                Player target = Bukkit.getPlayerExact(targetName);
                if (target != null) {
                    Group group = GroupManager.getGroup(groupName);
                    if (group != null) {
                        // Removal needs a strictly higher weight than the target, so members of
                        // equal rank can't remove each other.
                        if (group.getRoleWeight(player.getUniqueId()) <= group.getRoleWeight(target.getUniqueId())) {
                            player.sendMessage("§cYou cannot remove a member with an equal or higher rank.");
                            return;
                        }
                        group.removeMember(target.getUniqueId());
                        JavaPlugin.getPlugin(ReinforcementPlugin.class).getSqlBridge().saveGroup(group);
                        player.sendMessage("§cRemoved " + target.getName() + " from group " + groupName + ".");
                    }
                }
            });
        }
        if (pendingGroupSettings.containsKey(uuid)) {
            event.setCancelled(true);
            String groupName = pendingGroupSettings.remove(uuid);
            String input = PlainTextComponentSerializer.plainText().serialize(event.message()).trim();

            // The cancel word is checked before scheduling, so aborting needs no main-thread work;
            // the prompt is already consumed either way.
            if (input.equalsIgnoreCase("cancel")) {
                player.sendMessage("§cAction cancelled.");
                return;
            }

            Bukkit.getScheduler().runTask(JavaPlugin.getPlugin(ReinforcementPlugin.class), () -> {
                Group group = GroupManager.getGroup(groupName);
                if (group == null) return;

                // 1. Block edits for personal groups
                if (group.getName().startsWith("@")) {
                    player.sendMessage("§cPersonal groups cannot be renamed or transferred.");
                    return;
                }

                // 2. Ownership Transfer Logic
                if (input.startsWith("@")) {
                    // The text after @ must be the exact name of an online player.
                    String targetName = input.substring(1);
                    Player target = Bukkit.getPlayerExact(targetName);

                    if (target == null) {
                        player.sendMessage("§cPlayer not found or is offline.");
                        return;
                    }

                    // Only the group's stored owner may transfer ownership; anyone else with
                    // owner-level weight gets the refusal below.
                    if (group.getOwner().equals(player.getUniqueId())) {
                        if (target.getUniqueId().equals(player.getUniqueId())) {
                            player.sendMessage("§cYou already own this group.");
                            return;
                        }

                        // Perform the handover
                        group.setOwner(target.getUniqueId());
                        // The new owner gets the OWNER role and the old owner becomes ADMIN, both
                        // through addMember, and then the group is saved.
                        group.addMember(target.getUniqueId(), "OWNER");
                        group.addMember(player.getUniqueId(), "ADMIN"); // Demote the old boss
                        JavaPlugin.getPlugin(ReinforcementPlugin.class).getSqlBridge().saveGroup(group);

                        player.sendMessage("§aTransferred Primary Ownership of '" + groupName + "' to " + target.getName());

                    } else {
                        player.sendMessage("§cOnly the Primary Owner can transfer ownership.");
                    }

                    // 3. Rename Logic
                } else {
                    // Validity and uniqueness are checked before the rank check; any existing
                    // group with that name, this one included, rejects it.
                    if (!GroupManager.isValidGroupName(input) || GroupManager.getGroup(input) != null) {
                        player.sendMessage("§cThat name is invalid or already taken by another group!");
                        return;
                    }

                    if (group.getRoleWeight(player.getUniqueId()) < 4) {
                        player.sendMessage("§cYou no longer have permission to change this group.");
                        return;
                    }

                    // The database rename runs first; if it fails, memory is left unchanged, so
                    // storage and memory both keep the old name.
                    boolean renamed = JavaPlugin.getPlugin(ReinforcementPlugin.class).getSqlBridge().renameGroup(groupName, input);
                    if (!renamed) {
                        player.sendMessage("§cCould not rename the group. Check the server log.");
                        return;
                    }
                    GroupManager.renameGroupInMemory(groupName, input);

                    // Update loaded blocks in memory
                    for (ReinforcedBlock rb : ReinforcedBlock.BlockList.values()) {
                        // Every loaded block under the old name, compared ignoring case, moves to
                        // the new name, and its hologram text is rebuilt.
                        if (rb.getGroupName().equalsIgnoreCase(groupName)) {
                            rb.setGroupName(input);
                            rb.formatHologramName();
                        }
                    }

                    player.sendMessage("§aGroup successfully renamed to '" + input + "'!");
                }
            });
            return;
        }
    }

    /**
     * Lets the admin and player-settings GUIs take the click first, then handles the group menus,
     * which are recognised only by their plain-text titles. Every click in a group menu is
     * cancelled so items can't be taken, and clicks on empty slots do nothing more. The title
     * picks the view: permission grid, master list, group dashboard, member list or role editor.
     */
    @EventHandler
    public static void onInventoryClick(InventoryClickEvent event) {
        if (AdminGUI.handleInventoryClick(event)) {
            return;
        }
        if (PlayerSettingsGUI.handleInventoryClick(event)) {
            return;
        }

        // 1. Identify the GUI title
        String title = PlainTextComponentSerializer.plainText().serialize(event.getView().title());

        // 2. Check if this inventory is one of our Group Menus
        boolean isGroupMenu = title.equals("My Reinforcement Groups") ||
                title.startsWith("Group: ") ||
                title.startsWith("Members: ") ||
                title.startsWith("Edit Role: ") ||
                title.startsWith("Permissions: ");

        // 3. Exit immediately if it's someone else's GUI (like a chest)
        if (!isGroupMenu) return;

        // 4. Lock down the inventory and run your handling
        event.setCancelled(true);
        if (!(event.getWhoClicked() instanceof Player)) {
            return;
        }
        Player player = (Player) event.getWhoClicked();

        // Ignore clicks on empty slots
        ItemStack clickedItem = event.getCurrentItem();
        if (clickedItem == null || clickedItem.getType() == Material.AIR) {
            return;
        }

        Material clickedMat = clickedItem.getType();
        ItemMeta clickedMeta = clickedItem.getItemMeta();
        // Legacy display name, used below to read the group name from a master-list head and to
        // find the leave button.
        String clickedName = clickedMeta != null && clickedMeta.hasDisplayName() ? clickedMeta.getDisplayName() : "";

        if (isGroupMenu) {


            // Permission grid: rows 1 to 5 are the roles from EVERYONE to OWNER, columns 1 onward
            // are Group.Permission values in order, and slot 53 goes back to the dashboard. Slot
            // 23 is row 2, column 5, so it toggles the fifth permission for MEMBER. Row 0, column
            // 0 and columns past the last permission are ignored.
            if (title.startsWith("Permissions: ")) {
                String groupName = title.substring("Permissions: ".length());
                Group group = GroupManager.getGroup(groupName);
                if (group == null) return;
                if (group.getRoleWeight(player.getUniqueId()) < 4) {
                    player.sendMessage("§cYou must be an Owner to edit group permissions.");
                    return;
                }
                if (event.getSlot() == 53) {
                    GroupGUI.openGroupDashboard(player, group);
                    return;
                }

                int row = event.getSlot() / 9;
                int column = event.getSlot() % 9;
                if (row < 1 || row > 5 || column < 1 || column > Group.Permission.values().length) {
                    return;
                }
                String[] roles = {"EVERYONE", "MEMBER", "MOD", "ADMIN", "OWNER"};
                String role = roles[row - 1];
                Group.Permission permission = Group.Permission.values()[column - 1];
                // Flips one role/permission cell, saves the group and reopens the editor so the
                // grid shows the new state.
                group.setRolePermission(role, permission, !group.hasRolePermission(role, permission));
                JavaPlugin.getPlugin(ReinforcementPlugin.class).getSqlBridge().saveGroup(group);
                GroupGUI.openPermissionEditor(player, group);
                return;
            }

            // VIEW 1: Master List
            if (title.equals("My Reinforcement Groups") && clickedMat == Material.PLAYER_HEAD) {
                // That formatting code is stripped from the display name to get the group name; if
                // the name carries any other code, the lookup finds nothing and no dashboard
                // opens.
                String groupName = clickedName.replace("§b", "");
                Group group = GroupManager.getGroup(groupName);
                if (group != null) GroupGUI.openGroupDashboard(player, group);
                return;
            }

            // VIEW 2: Group Dashboard
            if (title.startsWith("Group: ")) {
                // Dashboard buttons are identified by item material. Inviting needs weight 3, and
                // the permission editor and settings need 4, the same levels the actions
                // themselves check.
                String groupName = title.replace("Group: ", "");
                Group group = GroupManager.getGroup(groupName);
                if (group == null) return;

                if (clickedMat == Material.ARROW) GroupGUI.openMasterList(player);
                if (clickedMat == Material.PLAYER_HEAD) GroupGUI.openMemberList(player, group);
                // Inviting starts a chat prompt: the menu closes, and onPlayerChat reads the next
                // line as the invitee's name.
                if (clickedMat == Material.EMERALD && group.getRoleWeight(player.getUniqueId()) >= 3) {
                    player.closeInventory();
                    pendingGroupAdd.put(player.getUniqueId(), groupName);
                    player.sendMessage("§aType the name of the player to invite in chat:");
                }
                if (clickedMat == Material.WRITABLE_BOOK && group.getRoleWeight(player.getUniqueId()) >= 4) {
                    GroupGUI.openPermissionEditor(player, group);
                    return;
                }
                if (clickedMat == Material.ANVIL) {
                    // 1. Guard: Personal groups can't be messed with
                    if (group.getName().startsWith("@")) {
                        player.sendMessage("§cPersonal groups cannot be renamed or transferred.");
                        return;
                    }
                    // 2. Guard: Role requirement
                    if (group.getRoleWeight(player.getUniqueId()) < 4) {
                        player.sendMessage("§cYou must be an Owner to access these settings.");
                        return;
                    }

                    player.closeInventory();
                    pendingGroupSettings.put(player.getUniqueId(), groupName);
                    player.sendMessage("§8[§bGroup Settings§8]");
                    player.sendMessage("§eType a new name to rename the group.");
                    player.sendMessage("§eOr type §b@PlayerName §eto transfer Primary Ownership.");
                    player.sendMessage("§7(Type 'cancel' to abort)");
                    return;
                }
                // Leaving removes the clicker's membership and saves straight away.
                if (clickedMat == Material.OAK_DOOR && clickedName.contains("Leave Group")) {
                    group.removeMember(player.getUniqueId());
                    JavaPlugin.getPlugin(ReinforcementPlugin.class).getSqlBridge().saveGroup(group);
                    player.sendMessage("§aYou have left the group '" + groupName + "'.");
                    player.closeInventory();
                    return;
                }
                return;
            }

            // VIEW 3: Member List
            if (title.startsWith("Members: ")) {
                String groupName = title.replace("Members: ", "");
                Group group = GroupManager.getGroup(groupName);
                if (group == null) return;

                if (clickedMat == Material.ARROW) {
                    GroupGUI.openGroupDashboard(player, group);
                    return;
                }

                if (clickedMat == Material.PLAYER_HEAD) {
                    // The target comes from the head's owning player. A player may only edit
                    // members ranked strictly below them, and the chosen group and member are
                    // stored for the role editor.
                    SkullMeta sm = (SkullMeta) event.getCurrentItem().getItemMeta();
                    UUID targetUUID = sm.getOwningPlayer().getUniqueId();
                    if (group.getRoleWeight(targetUUID) >= group.getRoleWeight(player.getUniqueId())) {
                        player.sendMessage("§cYou cannot edit permissions for this player.");
                        return;
                    }
                    editingPlayerGroup.put(player.getUniqueId(), groupName);
                    editingPlayerTarget.put(player.getUniqueId(), targetUUID);
                    GroupGUI.openRoleEditor(player, group, targetUUID);
                }
                return;
            }

            // VIEW 4: Role Editor
            if (title.startsWith("Edit Role: ")) {
                // The role editor reads its group and member from the stored maps, and checks
                // membership again because the member may have been removed since the editor
                // opened.
                String groupName = editingPlayerGroup.get(player.getUniqueId());
                UUID targetUUID = editingPlayerTarget.get(player.getUniqueId());
                if (groupName == null || targetUUID == null) return;
                Group group = GroupManager.getGroup(groupName);
                if (group == null) return;
                if (!group.getMembers().containsKey(targetUUID)) {
                    player.sendMessage("§cThat member is no longer in the group.");
                    GroupGUI.openMemberList(player, group);
                    return;
                }

                if (clickedMat == Material.ARROW) {
                    GroupGUI.openMemberList(player, group);
                    return;
                }
                if (clickedMat == Material.BARRIER) {
                    // Removal needs the actor's weight to be strictly above the target's.
                    if (group.getRoleWeight(player.getUniqueId()) <= group.getRoleWeight(targetUUID)) {
                        player.sendMessage("§cYou cannot remove a member with an equal or higher rank.");
                        return;
                    }
                    group.removeMember(targetUUID);
                    JavaPlugin.getPlugin(ReinforcementPlugin.class).getSqlBridge().saveGroup(group);
                    player.sendMessage("§cPlayer removed from the group.");
                    GroupGUI.openMemberList(player, group);
                    return;
                }

                // Slots 10, 12, 14 and 16 are the OWNER, ADMIN, MOD and MEMBER buttons; any other
                // slot changes nothing.
                String newRole = null;
                if (event.getSlot() == 10) newRole = "OWNER";
                if (event.getSlot() == 12) newRole = "ADMIN";
                if (event.getSlot() == 14) newRole = "MOD";
                if (event.getSlot() == 16) newRole = "MEMBER";

                if (newRole != null) {
                    int actorWeight = group.getRoleWeight(player.getUniqueId());
                    int targetWeight = group.getRoleWeight(targetUUID);
                    // The actor must outrank the target, and the new role must be below the actor.
                    // An actor of weight 4 may give a weight-2 member a role of weight 3, but
                    // giving a role of weight 4 is refused.
                    if (actorWeight <= targetWeight || Group.getRoleWeight(newRole) >= actorWeight) {
                        player.sendMessage("§cYou can only assign roles strictly below your own rank.");
                        return;
                    }
                    group.addMember(targetUUID, newRole);
                    JavaPlugin.getPlugin(ReinforcementPlugin.class).getSqlBridge().saveGroup(group);
                    player.sendMessage("§aRole updated to " + newRole + "!");
                    GroupGUI.openRoleEditor(player, group, targetUUID);
                }
            }
        }
    }

    /**
     * Drags go to the admin GUI first. The player-settings GUI is also called, but handling
     * continues whatever it returns, and any drag in a group menu is cancelled.
     */
    @EventHandler
    public static void onInventoryDrag(InventoryDragEvent event) {
        if (AdminGUI.handleInventoryDrag(event)) {
            return;
        }
        PlayerSettingsGUI.handleInventoryDrag(event);

        String title = PlainTextComponentSerializer.plainText().serialize(event.getView().title());

        // Check if the inventory being dragged is one of our GUIs
        boolean isGroupMenu = title.equals("My Reinforcement Groups") ||
                title.startsWith("Group: ") ||
                title.startsWith("Members: ") ||
                title.startsWith("Edit Role: ") ||
                title.startsWith("Permissions: ");

        if (isGroupMenu) {
            // Stop items from moving around entirely anywhere in the GUI
            event.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public static void onBucketEmpty(PlayerBucketEmptyEvent event) {
        // 1. Check if emptying a bucket inside a lodestone's influence
        ReinforcedBlock lodestone = getProtectingLodestone(event.getBlock().getLocation(), event.getPlayer().getUniqueId());

        if (lodestone != null) {
            event.setCancelled(true);
            // Only show the outline, do not drop HP
            enforceForcefield(lodestone, event.getBlock().getLocation(), event.getPlayer(), false, "A forcefield repels the liquid!");
        }
    }

    @EventHandler(ignoreCancelled = true)
    public static void onBucketFill(PlayerBucketFillEvent event) {
        // 2. Check if picking up a fluid inside a lodestone's influence
        ReinforcedBlock lodestone = getProtectingLodestone(event.getBlock().getLocation(), event.getPlayer().getUniqueId());

        if (lodestone != null) {
            event.setCancelled(true);
            // Only show the outline, do not drop HP
            enforceForcefield(lodestone, event.getBlock().getLocation(), event.getPlayer(), false, "A forcefield blocks your bucket!");
        }
    }

    @EventHandler(ignoreCancelled = true)
    public static void onPlayerTeleport(PlayerTeleportEvent event) {
        // 3. Check Pearls and Chorus Fruit landing inside a lodestone's influence
        if (event.getCause() == PlayerTeleportEvent.TeleportCause.ENDER_PEARL || event.getCause() == PlayerTeleportEvent.TeleportCause.CHORUS_FRUIT) {
            // Only ender pearl and chorus fruit teleports are checked, at their destination;
            // teleports with any other cause pass.
            ReinforcedBlock lodestone = getProtectingLodestone(event.getTo(), event.getPlayer().getUniqueId());

            if (lodestone != null) {
                event.setCancelled(true);
                // Only show the outline, do not drop HP
                enforceForcefield(lodestone, event.getTo(), event.getPlayer(), false, "A forcefield deflected your teleport!");
            }
        }
    }

    /**
     * Registered without ignoreCancelled, so it also runs for clicks another handler has already
     * cancelled. The check uses the clicked block itself, not the space next to it.
     */
    @EventHandler
    public static void onItemUse(PlayerInteractEvent event) {
        // 4. Check block-altering items (BoneMeal, Fire, etc.) used inside a lodestone's influence
        if (event.getAction() == Action.RIGHT_CLICK_BLOCK && event.getItem() != null) {
            Material item = event.getItem().getType();

            if (item == Material.BONE_MEAL || item == Material.FLINT_AND_STEEL || item == Material.FIRE_CHARGE) {
                ReinforcedBlock lodestone = getProtectingLodestone(event.getClickedBlock().getLocation(), event.getPlayer().getUniqueId());

                if (lodestone != null) {
                    event.setCancelled(true);
                    // Only show the outline, do not drop HP
                    enforceForcefield(lodestone, event.getClickedBlock().getLocation(), event.getPlayer(), false, "A forcefield blocks that item!");
                }
            }
        }
    }

    /**
     * Picks where the entity would appear: the block next to the clicked face, else the block the
     * player looks at within 8 blocks, else the player's own position. A field there that the
     * player can't access cancels the use.
     */
    @EventHandler(ignoreCancelled = true)
    public static void onEntityItemUse(PlayerInteractEvent event) {
        if ((event.getAction() == Action.RIGHT_CLICK_BLOCK || event.getAction() == Action.RIGHT_CLICK_AIR)
                && event.getItem() != null && isEntitySpawningItem(event.getItem().getType())) {
            Location target = event.getPlayer().getLocation();
            if (event.getClickedBlock() != null) {
                target = event.getClickedBlock().getRelative(event.getBlockFace()).getLocation();
            } else {
                Block targetBlock = event.getPlayer().getTargetBlockExact(8);
                if (targetBlock != null) target = targetBlock.getLocation();
            }
            ReinforcedBlock lodestone = getProtectingLodestone(target, event.getPlayer().getUniqueId());
            if (lodestone != null) {
                event.setCancelled(true);
                enforceForcefield(lodestone, target, event.getPlayer(), false, "A forcefield prevents entities from entering!");
            }
        }
    }

    /**
     * The throw isn't cancelled. Instead, hatching is switched off and the egg removed when its
     * position at the time of the event lies inside a field the thrower can't access.
     */
    @EventHandler(ignoreCancelled = true)
    public static void onEggThrow(PlayerEggThrowEvent event) {
        ReinforcedBlock lodestone = getProtectingLodestone(event.getEgg().getLocation(), event.getPlayer().getUniqueId());
        if (lodestone != null) {
            event.setHatching(false);
            event.getEgg().remove();
            enforceForcefield(lodestone, event.getEgg().getLocation(), event.getPlayer(), false, "A forcefield prevents entities from entering!");
        }
    }

    /**
     * Covers using a spawning item on an entity, checked at that entity's position with the item
     * from the hand that made the click.
     */
    @EventHandler(ignoreCancelled = true)
    public static void onEntitySpawnItemUse(PlayerInteractEntityEvent event) {
        ItemStack heldItem = event.getPlayer().getInventory().getItem(event.getHand());
        if (heldItem == null || !isEntitySpawningItem(heldItem.getType())) return;
        ReinforcedBlock lodestone = getProtectingLodestone(event.getRightClicked().getLocation(), event.getPlayer().getUniqueId());
        if (lodestone != null) {
            event.setCancelled(true);
            enforceForcefield(lodestone, event.getRightClicked().getLocation(), event.getPlayer(), false, "A forcefield prevents entities from entering!");
        }
    }

    /**
     * Name-based: eggs, spawn eggs, boats, rafts, every kind of minecart, armour stands,
     * paintings, item frames, end crystals and firework rockets.
     */
    private static boolean isEntitySpawningItem(Material material) {
        String name = material.name();
        return name.equals("EGG")
                || name.endsWith("_SPAWN_EGG")
                || name.endsWith("_BOAT")
                || name.endsWith("_RAFT")
                || name.equals("MINECART")
                || name.endsWith("_MINECART")
                || name.equals("ARMOR_STAND")
                || name.equals("PAINTING")
                || name.equals("ITEM_FRAME")
                || name.equals("GLOW_ITEM_FRAME")
                || name.equals("END_CRYSTAL")
                || name.equals("FIREWORK_ROCKET");
    }

    /**
     * With forcefields on, cancels any flow from outside a field into it, whoever owns the field;
     * flow inside a field or out of it continues.
     */
    @EventHandler(ignoreCancelled = true)
    public static void onFluidFlow(BlockFromToEvent event) {
        if (!ForcefieldConfig.isEnabled()) return;

        Location from = event.getBlock().getLocation();
        Location to = event.getToBlock().getLocation();

        for (ReinforcedBlock rb : ReinforcedBlock.BlockList.values()) {
            if (rb.isLodestone() && rb.getLocation() != null) {
                boolean toInField = ForcefieldConfig.contains(rb.getLocation(), to);
                boolean fromInField = ForcefieldConfig.contains(rb.getLocation(), from);

                // If crossing the boundary FROM outside TO the inside, block it
                if (toInField && !fromInField) {
                    event.setCancelled(true);
                    return;
                }
            }
        }
    }

    /**
     * Loads or creates the player's settings so later lookups find them, records the login time,
     * and marks every group the player belongs to as active at that time, in memory and in
     * storage. All known holograms are hidden from the joining player so they appear only when
     * shown on purpose. The skin texture is cached when present, and any failure reading the
     * profile is ignored.
     */
    @EventHandler
    public static void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        long loginTime = System.currentTimeMillis();
        ReinforcementPlugin plugin = JavaPlugin.getPlugin(ReinforcementPlugin.class);

        // Load/create the player's settings once on join.
        plugin.getSqlBridge().getPlayerSettings(player.getUniqueId());
        plugin.getSqlBridge().recordPlayerLogin(player.getUniqueId(), loginTime);

        for (Group group : GroupManager.getAllGroups()) {
            if (group.getRoleWeight(player.getUniqueId()) > 0) {
                group.setLastActive(loginTime);
                plugin.getSqlBridge().updateGroupLastActive(group.getName(), loginTime);
            }
        }

        for (Hologram hologram : Hologram.getHolograms()) {
            hologram.hideFrom(player);
        }

        // Cache the player's skin texture
        try {
            PlayerProfile profile = player.getPlayerProfile();
            if (profile.getTextures().getSkin() != null) {
                headTextureCache.put(player.getUniqueId(), profile.getTextures().getSkin().toString());
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Clears the player's reinforcement, active, view and admin modes and their tracked visible
     * set, then hides every hologram from them.
     */
    @EventHandler
    public static void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        UUID playerId = player.getUniqueId();

        ReCommand.getToggledPlayers().remove(playerId);
        RaCommand.disable(playerId);
        RvCommand.clearPlayer(playerId);
        RadminCommand.clearPlayer(playerId);
        visibleBlocksByPlayer.remove(playerId);

        for (Hologram hologram : Hologram.getHolograms()) {
            hologram.hideHologram(player);
        }
    }

    /**
     * Handles /rgroup join and /rgroup deny before normal command dispatch, and cancels them so
     * the command itself doesn't run. The prefix is tested on a lowercased copy, but the group
     * name is cut from the original text at index 13, the length of both prefixes: /rgroup join
     * Alpha gives Alpha. The name must match the live invite, ignoring case.
     */
    @EventHandler
    public static void onCommandPreprocess(PlayerCommandPreprocessEvent event) {

        String msg = event.getMessage().toLowerCase();
        if (msg.startsWith("/rgroup join ")) {
            event.setCancelled(true);
            String groupName = event.getMessage().substring(13).trim();
            Player player = event.getPlayer();
            if (groupName.equalsIgnoreCase(getPendingInvite(player.getUniqueId()))) {
                Group group = GroupManager.getGroup(groupName);
                if (group != null) {
                    if (group.getMembers().containsKey(player.getUniqueId())) {
                        clearPendingInvite(player.getUniqueId());
                        player.sendMessage("§cYou are already a member of that group.");
                        return;
                    }
                    // The player is added and then the group is saved. If saving fails, the
                    // membership is taken back out and the invite kept, so the player can try
                    // again before it expires.
                    group.addMember(player.getUniqueId());
                    boolean saved = JavaPlugin.getPlugin(ReinforcementPlugin.class).getSqlBridge().saveGroup(group);
                    if (saved) {
                        player.sendMessage("§aYou have successfully joined '" + group.getName() + "'!");
                        clearPendingInvite(player.getUniqueId());
                    } else {
                        group.removeMember(player.getUniqueId());
                        player.sendMessage("§cCould not accept the invite because the group could not be saved. Try again later.");
                    }
                } else {
                    clearPendingInvite(player.getUniqueId());
                    player.sendMessage("§cThat group no longer exists.");
                }
            } else {
                player.sendMessage("§cYou do not have a pending invite for that group.");
            }
        } else if (msg.startsWith("/rgroup deny ")) {
            event.setCancelled(true);
            String groupName = event.getMessage().substring(13).trim();
            Player player = event.getPlayer();
            if (groupName.equalsIgnoreCase(getPendingInvite(player.getUniqueId()))) {
                clearPendingInvite(player.getUniqueId());
                player.sendMessage("§cYou declined the invite to '" + groupName + "'.");
            } else {
                player.sendMessage("§cYou do not have a pending invite for that group.");
            }
        }
    }
}
