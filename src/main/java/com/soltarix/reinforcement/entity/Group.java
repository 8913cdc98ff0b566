/*
 * Models a named group of players keyed by UUID, each with an upper-cased role string, plus
 * per-role permission overrides and three public-access toggles. hasPermission resolves a player
 * to a role (the primary owner always passes, non-members become "EVERYONE"), then
 * hasRolePermission decides by checking an explicit override first, then fixed rules for special
 * roles, then a numeric role weight. setRolePermission fills the override map that
 * hasRolePermission reads, and getRoleWeight supplies the weight ladder used both for permission
 * defaults and for ranking members.
 */
package com.soltarix.reinforcement.entity;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class Group {
    private String name;
    private UUID owner;
    /**
     * Not set by the constructor, so it stays 0 until setId is called.
     */
    private long id;
    private Map<UUID, String> members;

    /**
     * Each constant carries a human-readable label returned by getDisplayName.
     */
    public enum Permission {
        BREAK_BYPASS("Break / bypass reinforcement"),
        REPAIR("Repair / add reinforcement"),
        DOORS_INTERACT("Open doors, gates & switches"),
        CONTAINERS("Access containers"),
        REDSTONE("Use redstone controls");

        private final String displayName;

        Permission(String displayName) {
            this.displayName = displayName;
        }

        public String getDisplayName() {
            return this.displayName;
        }
    }
    /**
     * Keyed by upper-cased role name, then by permission; a missing role or permission entry means
     * hasRolePermission falls back to its built-in defaults.
     */
    private final Map<String, Map<Permission, Boolean>> permissionOverrides = new HashMap<>();
    private long lastActive;
    private boolean publicInteract;
    private boolean publicContainer;
    private boolean publicRedstone;

    public Group(String name, UUID owner) {
        this.name = name;
        this.owner = owner;
        this.members = new HashMap<>();
        // The primary owner is also stored as an ordinary "OWNER" member, so getMembers always
        // includes them after construction.
        this.members.put(owner, "OWNER");
        this.lastActive = System.currentTimeMillis();
    }

    public String getName() { return name; }
    public UUID getOwner() { return owner; }
    public long getId() { return id; }
    public Map<UUID, String> getMembers() { return members; }

    public void addMember(UUID uuid, String role) {
        // Roles are stored upper-cased so later equality checks in hasRole and getRoleWeight match
        // regardless of input case.
        this.members.put(uuid, role.toUpperCase());
    }

    public void addMember(UUID uuid) {
        this.members.put(uuid, "MEMBER");
    }

    public void removeMember(UUID uuid) { this.members.remove(uuid); }

    public void setName(String name) { this.name = name; }
    public void setOwner(UUID owner) { this.owner = owner; }
    public void setId(long id) { this.id = id; }
    public void updateLastActive() { this.lastActive = System.currentTimeMillis(); }
    public long getLastActive() { return lastActive; }
    public void setLastActive(long lastActive) { this.lastActive = lastActive; }
    public boolean isPublicInteract() { return publicInteract; }
    public void setPublicInteract(boolean publicInteract) { this.publicInteract = publicInteract; }
    public boolean isPublicContainer() { return publicContainer; }
    public void setPublicContainer(boolean publicContainer) { this.publicContainer = publicContainer; }
    public boolean isPublicRedstone() { return publicRedstone; }
    public void setPublicRedstone(boolean publicRedstone) { this.publicRedstone = publicRedstone; }

    public boolean hasPermission(UUID uuid, Permission permission) {
        // The primary owner passes before any override is looked at, so even a deny override on
        // "OWNER" cannot restrict them.
        if (owner.equals(uuid)) {
            return true;
        }

        String role = members.get(uuid);
        // Players with no membership entry are judged as the "EVERYONE" role, which is what links
        // the public toggles to outsiders.
        return hasRolePermission(role == null ? "EVERYONE" : role, permission);
    }

    public boolean hasRolePermission(String role, Permission permission) {
        String subject = role.toUpperCase();
        Map<Permission, Boolean> overrides = permissionOverrides.get(subject);

        // An explicit override wins over every default below, whether it allows or denies.
        if (overrides != null && overrides.containsKey(permission)) {
            return overrides.get(permission);
        }

        if (subject.equals("PRIMARY_OWNER")) {
            return true;
        }

        // Outsiders get only the three public toggles; BREAK_BYPASS and REPAIR are always denied
        // here unless an override grants them.
        if (subject.equals("EVERYONE")) {
            return switch (permission) {
                case DOORS_INTERACT -> publicInteract;
                case CONTAINERS -> publicContainer;
                case REDSTONE -> publicRedstone;
                default -> false;
            };
        }

        // Example: "MOD" has weight 2, so BREAK_BYPASS and REDSTONE are allowed; "MEMBER" has
        // weight 1 and gets only REPAIR, DOORS_INTERACT and CONTAINERS; unknown roles weigh 0 and
        // get nothing.
        int weight = getRoleWeight(subject);
        return switch (permission) {
            case BREAK_BYPASS, REDSTONE -> weight >= 2;
            case REPAIR, DOORS_INTERACT, CONTAINERS -> weight >= 1;
        };
    }

    public void setRolePermission(String role, Permission permission, boolean allowed) {
        String subject = role.toUpperCase();

        // Only these five roles accept overrides; "BYPASS" and "PRIMARY_OWNER" are rejected.
        if (!subject.equals("EVERYONE")
                && !subject.equals("MEMBER")
                && !subject.equals("MOD")
                && !subject.equals("ADMIN")
                && !subject.equals("OWNER")) {
            throw new IllegalArgumentException("Role permissions cannot be set for " + role);
        }

        // The inner map is created on first use, so a role has no entry until at least one
        // override is set.
        permissionOverrides
                .computeIfAbsent(subject, ignored -> new HashMap<>())
                .put(permission, allowed);
    }

    /**
     * Returns the internal map itself, so changes made by callers affect permission checks
     * directly.
     */
    public Map<String, Map<Permission, Boolean>> getPermissionOverrides() {
        return permissionOverrides;
    }

    public boolean hasRole(UUID uuid, String requiredRole) {
        // Matching is exact apart from the owner and BYPASS cases: an "ADMIN" member does not
        // satisfy a required "MOD".
        if (owner.equals(uuid)) return true;

        String role = members.get(uuid);
        if (role == null) return false;

        // BYPASS members satisfy any role requirement
        if (role.equals("BYPASS")) return true;

        return role.equals(requiredRole.toUpperCase());
    }

    public int getRoleWeight(UUID uuid) {
        if (owner.equals(uuid)) {
            // 5 ranks the primary owner above co-owners holding the "OWNER" role, who weigh 4.
            return 5;
        }

        // Non-members give a null role and therefore weight 0.
        return getRoleWeight(members.get(uuid));
    }

    public static int getRoleWeight(String role) {
        if (role == null) {
            return 0;
        }

        return switch (role.toUpperCase()) {
            case "OWNER" -> 4;
            case "ADMIN" -> 3;
            case "MOD", "BYPASS" -> 2;
            case "MEMBER" -> 1;
            default -> 0;
        };
    }
}
