/* Stand-in for the Paper server API: a connected player. */
package org.bukkit.entity;

import java.net.MalformedURLException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.FluidCollisionMode;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Particle;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.RayTraceResult;

public class Player extends HumanEntity implements CommandSender, OfflinePlayer, InventoryHolder {
    private static final double EYE_HEIGHT = 1.62;

    private final String name;
    private final Predicate<String> permissions;
    private final Consumer<String> out;
    private final PlayerInventory inventory = new PlayerInventory(this);
    private final Set<Entity> shown = Collections.synchronizedSet(new HashSet<>());
    private final Set<Entity> hidden = Collections.synchronizedSet(new HashSet<>());
    private final Map<Particle, Integer> particles = Collections.synchronizedMap(new EnumMap<>(Particle.class));
    private GameMode gameMode = GameMode.SURVIVAL;
    private InventoryView openView;

    /**
     * Stand-in internal: the server creates players. The UUID is the offline-mode one derived from the name;
     * permissions decides hasPermission; out receives what the player is sent.
     */
    public Player(String name, Location location, Predicate<String> permissions, Consumer<String> out) {
        super(location, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)));
        this.name = name;
        this.permissions = permissions;
        this.out = out;
    }

    @Override
    public String getName() {
        return name;
    }

    /** Now, while the player is online. */
    @Override
    public long getLastPlayed() {
        return System.currentTimeMillis();
    }

    public boolean isOnline() {
        return isValid();
    }

    @Override
    public void sendMessage(String message) {
        out.accept("[" + name + "] " + message.replaceAll("§.", ""));
    }

    public void sendActionBar(Component message) {
        String text = PlainTextComponentSerializer.plainText().serialize(message);
        out.accept("[" + name + " actionbar] " + text.replaceAll("§.", ""));
    }

    @Override
    public boolean hasPermission(String permission) {
        return permissions.test(permission);
    }

    public GameMode getGameMode() {
        return gameMode;
    }

    public void setGameMode(GameMode gameMode) {
        this.gameMode = gameMode;
    }

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    /** Nothing to resend here. */
    public void updateInventory() {
    }

    public InventoryView openInventory(Inventory top) {
        openView = new InventoryView(this, top);
        return openView;
    }

    public void closeInventory() {
        openView = null;
    }

    /** The open menu, or null when none is open. */
    public InventoryView getOpenInventory() {
        return openView;
    }

    public Location getEyeLocation() {
        return getLocation().add(0, EYE_HEIGHT, 0);
    }

    /** The first block that is not air or fluid along the look direction, within maxDistance; or null. */
    public Block getTargetBlockExact(int maxDistance) {
        Location eye = getEyeLocation();
        RayTraceResult result = getWorld().rayTraceBlocks(eye, eye.getDirection(), maxDistance, FluidCollisionMode.NEVER, false);
        return result == null ? null : result.getHitBlock();
    }

    /** A profile whose skin URL is derived from the UUID. */
    public com.destroystokyo.paper.profile.PlayerProfile getPlayerProfile() {
        com.destroystokyo.paper.profile.PlayerProfile profile = new com.destroystokyo.paper.profile.PlayerProfile(getUniqueId());
        try {
            String textureId = getUniqueId().toString().replace("-", "");
            profile.getTextures().setSkin(URI.create("http://textures.minecraft.net/texture/" + textureId).toURL());
        } catch (MalformedURLException e) {
            throw new IllegalStateException(e);
        }
        return profile;
    }

    public void showEntity(Plugin plugin, Entity entity) {
        hidden.remove(entity);
        shown.add(entity);
    }

    public void hideEntity(Plugin plugin, Entity entity) {
        shown.remove(entity);
        hidden.add(entity);
    }

    /** Seen when shown to this player or visible by default, and not hidden from this player. */
    public boolean canSee(Entity entity) {
        return !hidden.contains(entity) && (shown.contains(entity) || entity.isVisibleByDefault());
    }

    /** Recorded: counts per particle kind, read by the console. */
    public void spawnParticle(Particle particle, Location location, int count) {
        particles.merge(particle, count, Integer::sum);
    }

    /** Stand-in internal: the live counts per particle kind shown to this player (the console clears them). */
    public Map<Particle, Integer> getParticleCounts() {
        return particles;
    }
}
