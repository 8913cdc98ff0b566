/* Stand-in for the Paper server API: block and item types. */
package org.bukkit;

/**
 * Each constant carries a short description: a = air, x = item only (not a block), g = falls (gravity),
 * i = interactable (right-click does something), p = passable (no collision: plants, torches, wire...),
 * f = fluid. A block without p or f and not air is solid.
 */
public enum Material {
    AIR("a"),

    STONE(""), DIRT(""), GRASS_BLOCK(""), OAK_PLANKS(""), OAK_LEAVES(""),
    GRAY_STAINED_GLASS_PANE(""), LODESTONE(""), SPONGE(""), BARRIER(""),
    SLIME_BLOCK(""), HONEY_BLOCK(""), TNT(""), CACTUS(""), PLAYER_HEAD(""),
    PISTON(""), PISTON_HEAD(""), MOVING_PISTON(""),
    SAND("g"), ANVIL("gi"),

    OAK_DOOR("i"), OAK_TRAPDOOR("i"), OAK_FENCE_GATE("i"), STONE_BUTTON("ip"), LEVER("ip"),
    REPEATER("i"), COMPARATOR("i"), DAYLIGHT_DETECTOR("i"), JUKEBOX("i"),
    CHEST("i"), TRAPPED_CHEST("i"), BARREL("i"), HOPPER("i"), FURNACE("i"), DISPENSER("i"), DROPPER("i"),
    ENDER_CHEST("i"),
    TORCH("p"), WATER("f"), LAVA("f"),

    POPPY("p"), DANDELION("p"), WHEAT("p"), CARROTS("p"), POTATOES("p"), TALL_GRASS("p"),
    OAK_SAPLING("p"), NETHER_WART("p"),

    IRON_INGOT("x"), GOLD_INGOT("x"), DIAMOND("x"), EMERALD("x"),
    EGG("x"), OAK_BOAT("x"), MINECART("x"),
    ARMOR_STAND("x"), COW_SPAWN_EGG("x"), PAINTING("x"), ITEM_FRAME("x"), GLOW_ITEM_FRAME("x"), END_CRYSTAL("x"),
    FIREWORK_ROCKET("x"),
    IRON_PICKAXE("x"), DIAMOND_PICKAXE("x"), IRON_AXE("x"),
    IRON_SHOVEL("x"), IRON_SWORD("x"), SHEARS("x"), FLINT_AND_STEEL("x"),
    PAPER("x"), BOOK("x"), WRITABLE_BOOK("x"), ARROW("x"), NAME_TAG("x"), COMPASS("x"), STICK("x"),
    BONE_MEAL("x"), FIRE_CHARGE("x"), LIME_DYE("x"), RED_DYE("x"), GRAY_DYE("x");

    private final String traits;

    Material(String traits) {
        this.traits = traits;
    }

    /** The constant with exactly this name, or null. */
    public static Material getMaterial(String name) {
        try {
            return valueOf(name);
        } catch (IllegalArgumentException | NullPointerException e) {
            return null;
        }
    }

    public boolean isAir() {
        return traits.contains("a");
    }

    public boolean isBlock() {
        return !traits.contains("x");
    }

    public boolean hasGravity() {
        return traits.contains("g");
    }

    public boolean isInteractable() {
        return traits.contains("i");
    }

    /** A block entities and rays collide with. */
    public boolean isSolid() {
        return isBlock() && !isAir() && !traits.contains("p") && !isFluid();
    }

    boolean isFluid() {
        return traits.contains("f");
    }
}
