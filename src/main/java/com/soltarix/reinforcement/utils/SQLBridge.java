/*
 * Stores reinforcement data in an SQLite file inside the plugin's data folder and rebuilds the
 * in-memory groups and reinforced blocks from it. The constructor opens one connection and creates
 * or extends the schema. Every other method reuses that connection. The multi-statement writes
 * (group save, rename and delete) turn autocommit off, then commit or roll back, and finally
 * restore the earlier autocommit mode. At start-up, loadAllGroups fills GroupManager and
 * loadAllBlocks recreates ReinforcedBlock objects, writing back any rows it had to migrate once
 * its scan is finished. Player display settings are read through a map cache that a successful
 * save keeps in step with the table.
 */
package com.soltarix.reinforcement.utils;

import com.soltarix.reinforcement.Events;
import com.soltarix.reinforcement.ReinforceMaterial;
import com.soltarix.reinforcement.entity.Group;
import com.soltarix.reinforcement.entity.ReinforcedBlock;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.plugin.java.JavaPlugin;

public class SQLBridge {
    private Connection con;
    private final JavaPlugin plugin;
    /**
     * Filled by getPlayerSettings, including defaults for players with no row, and by a successful
     * savePlayerSettings. Nothing in this class removes entries, so a cached value is served until
     * a later save replaces it.
     */
    private final Map<UUID, PlayerSettings> playerSettingsCache = new HashMap<>();

    public SQLBridge(JavaPlugin plugin) {
        this.plugin = plugin;
        // connect must run before setupTables, because creating the tables uses the connection it
        // opens.
        connect();
        setupTables();
    }

    private void connect() {
        try {
            // The folder is created first because SQLite creates a missing database file but not a
            // missing parent directory.
            File dataFolder = plugin.getDataFolder();
            if (!dataFolder.exists()) {
                dataFolder.mkdirs();
            }

            File dbFile = new File(dataFolder, "reinforcements.db");
            String url = "jdbc:sqlite:" + dbFile.getAbsolutePath();
            this.con = DriverManager.getConnection(url);

            // Enable Foreign Keys for cascading deletions
            try (Statement st = con.createStatement()) {
                // SQLite leaves enforcement off unless this is set, and the setting lives on the
                // connection rather than in the file, so it has to be issued on every connect.
                st.execute("PRAGMA foreign_keys = ON;");
            }
            plugin.getLogger().info("Successfully connected to Reinforcement SQLite database.");
        } catch (SQLException e) {
            // Failure is only logged; the constructor still goes on to call setupTables.
            plugin.getLogger().log(Level.SEVERE, "Failed to connect to SQLite database!", e);
        }
    }

    private void setupTables() {
        try (Statement stm = con.createStatement()) {
            // CREATE TABLE IF NOT EXISTS leaves an existing table untouched. Columns added to
            // reinforced_blocks or player_settings later are therefore supplied by the ensure
            // calls after this try block.
            stm.execute("CREATE TABLE IF NOT EXISTS groups (" +
                    "GroupName TEXT PRIMARY KEY, OwnerUUID TEXT NOT NULL, " +
                    "LastActive INTEGER NOT NULL, PublicInteract BOOLEAN NOT NULL DEFAULT 0, " +
                    "PublicContainer BOOLEAN NOT NULL DEFAULT 0, PublicRedstone BOOLEAN NOT NULL DEFAULT 0);");

            // Gives each group an integer ID that is kept apart from its renamable name. UNIQUE on
            // GroupName allows one ID per group, and the cascade drops the ID row when its group
            // row is deleted.
            stm.execute("CREATE TABLE IF NOT EXISTS group_admin_ids (" +
                    "GroupID INTEGER PRIMARY KEY AUTOINCREMENT, GroupName TEXT NOT NULL UNIQUE, " +
                    "FOREIGN KEY (GroupName) REFERENCES groups(GroupName) ON DELETE CASCADE);");
            // Backfills IDs for groups that already exist, in their insertion order. For example,
            // groups A then B with no IDs get A=1 and B=2. On later starts both names are already
            // present, so INSERT OR IGNORE adds nothing and existing IDs never shift.
            stm.execute("INSERT OR IGNORE INTO group_admin_ids (GroupName) SELECT GroupName FROM groups ORDER BY rowid;");

            stm.execute("CREATE TABLE IF NOT EXISTS player_activity (" +
                    "PlayerUUID TEXT PRIMARY KEY, LastLogin INTEGER NOT NULL);");

            stm.execute("CREATE TABLE IF NOT EXISTS player_settings (" +
                    "PlayerUUID TEXT PRIMARY KEY, ShowGroup BOOLEAN NOT NULL DEFAULT 0, " +
                    "ShowPercentage BOOLEAN NOT NULL DEFAULT 0, " +
                    "ShowMaximumHP BOOLEAN NOT NULL DEFAULT 0, " +
                    "ShowReinforcementMaterial BOOLEAN NOT NULL DEFAULT 1, " +
                    "FilterByHeldTier BOOLEAN NOT NULL DEFAULT 0, GroupFilterID INTEGER NOT NULL DEFAULT 0);");

            stm.execute("CREATE TABLE IF NOT EXISTS group_members (" +
                    "GroupName TEXT NOT NULL, PlayerUUID TEXT NOT NULL, Role TEXT NOT NULL, " +
                    "PRIMARY KEY (GroupName, PlayerUUID), FOREIGN KEY (GroupName) REFERENCES groups(GroupName) ON DELETE CASCADE);");

            stm.execute("CREATE TABLE IF NOT EXISTS group_permissions (" +
                    "GroupName TEXT NOT NULL, Role TEXT NOT NULL, Permission TEXT NOT NULL, " +
                    "Allowed BOOLEAN NOT NULL, PRIMARY KEY (GroupName, Role, Permission), " +
                    "FOREIGN KEY (GroupName) REFERENCES groups(GroupName) ON DELETE CASCADE);");

            // The primary key on world and block coordinates allows at most one reinforcement per
            // block. InvestedMaterials defaults to -1, which loadAllBlocks reads as an unknown
            // count.
            stm.execute("CREATE TABLE IF NOT EXISTS reinforced_blocks (" +
                    "World TEXT NOT NULL, X INTEGER NOT NULL, Y INTEGER NOT NULL, Z INTEGER NOT NULL, " +
                    "GroupName TEXT NOT NULL, MaterialType TEXT NOT NULL, OwnerUUID TEXT NOT NULL, " +
                    "CurrentHP INTEGER NOT NULL, PendingHP INTEGER NOT NULL DEFAULT 0, " +
                    "PendingMaterials INTEGER NOT NULL DEFAULT 0, InvestedMaterials INTEGER NOT NULL DEFAULT -1, " +
                    "MaturityTimestamp INTEGER NOT NULL DEFAULT 0, " +
                    "HasRepairPenalty BOOLEAN NOT NULL DEFAULT 0, " +
                    "DecayLastAppliedAt INTEGER NOT NULL DEFAULT 0, " +
                    "DecayGroupLastActive INTEGER NOT NULL DEFAULT 0, " +
                    "IsLodestone BOOLEAN NOT NULL DEFAULT 0, " +
                    "ForcefieldUpkeepTimestamp INTEGER NOT NULL DEFAULT 0, " +
                    "ForcefieldUpkeepRemainder REAL NOT NULL DEFAULT 0, PRIMARY KEY (World, X, Y, Z));");
        } catch (SQLException e) {
            // A failure here does not stop the ensure calls below; each of them logs its own error
            // if the table is unusable.
            plugin.getLogger().log(Level.SEVERE, "Could not create Reinforcement tables!", e);
        }
        // These calls bring a reinforced_blocks table made with an older layout up to the CREATE
        // statement above. SQLite only allows ADD COLUMN with NOT NULL when a non-null default is
        // given, and every definition here supplies one.
        ensureBlockColumn("IsLodestone", "BOOLEAN NOT NULL DEFAULT 0");
        ensureBlockColumn("PendingMaterials", "INTEGER NOT NULL DEFAULT 0");
        ensureBlockColumn("InvestedMaterials", "INTEGER NOT NULL DEFAULT -1");
        ensureBlockColumn("DecayLastAppliedAt", "INTEGER NOT NULL DEFAULT 0");
        ensureBlockColumn("DecayGroupLastActive", "INTEGER NOT NULL DEFAULT 0");
        ensureBlockColumn("ForcefieldUpkeepTimestamp", "INTEGER NOT NULL DEFAULT 0");
        ensureBlockColumn("ForcefieldUpkeepRemainder", "REAL NOT NULL DEFAULT 0");
        ensurePlayerSettingsMaterialColumn();
    }

    /**
     * Uses the same check-then-add steps as ensureBlockColumn, for player_settings. Because the
     * added column defaults to 1, rows that existed before it read ShowReinforcementMaterial as
     * true.
     */
    private void ensurePlayerSettingsMaterialColumn() {
        boolean exists = false;
        try (Statement stmt = con.createStatement()) {
            // table_info returns one row per column with its name in the name field. The test
            // ignores case because SQLite treats column names case-insensitively.
            try (ResultSet columns = stmt.executeQuery("PRAGMA table_info(player_settings)")) {
                while (columns.next()) {
                    if ("ShowReinforcementMaterial".equalsIgnoreCase(columns.getString("name"))) {
                        exists = true;
                        break;
                    }
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to inspect player_settings schema.", e);
            // If the schema cannot be read, no ALTER is attempted, since adding a column that
            // already exists would fail.
            return;
        }
        if (exists) {
            return;
        }
        try (Statement stmt = con.createStatement()) {
            stmt.execute("ALTER TABLE player_settings ADD COLUMN ShowReinforcementMaterial BOOLEAN NOT NULL DEFAULT 1");
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to add ShowReinforcementMaterial to player_settings.", e);
        }
    }

    private void ensureBlockColumn(String column, String definition) {
        boolean exists = false;
        try (Statement stmt = con.createStatement()) {
            // Scans every column of reinforced_blocks and stops at the first name equal to the
            // requested one.
            try (ResultSet columns = stmt.executeQuery("PRAGMA table_info(reinforced_blocks)")) {
                while (columns.next()) {
                    if (column.equalsIgnoreCase(columns.getString("name"))) {
                        exists = true;
                        break;
                    }
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to inspect reinforced_blocks schema.", e);
            // Without a readable schema the method returns early rather than guess whether the
            // column is there.
            return;
        }
        if (exists) {
            return;
        }
        try (Statement stmt = con.createStatement()) {
            // Column names cannot be bound as parameters, so both strings go straight into the SQL
            // text; every caller in this class passes fixed literals.
            stmt.execute("ALTER TABLE reinforced_blocks ADD COLUMN " + column + " " + definition);
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to add " + column + " to reinforced_blocks.", e);
        }
    }

    public Connection getConnection() {
        return this.con;
    }

    /**
     * Writes the group row and replaces its member and permission rows in one transaction. It
     * returns true only after a commit, and false after rolling everything back.
     */
    public boolean saveGroup(Group group) {
        // The upsert updates an existing row in place instead of deleting and re-inserting it. As
        // a result, the group_admin_ids row that references this name, and its GroupID, are left
        // as they are.
        String sql = "INSERT INTO groups (GroupName, OwnerUUID, LastActive, PublicInteract, PublicContainer, PublicRedstone) VALUES (?, ?, ?, ?, ?, ?) " +
                "ON CONFLICT(GroupName) DO UPDATE SET OwnerUUID = excluded.OwnerUUID, LastActive = excluded.LastActive, " +
                "PublicInteract = excluded.PublicInteract, PublicContainer = excluded.PublicContainer, PublicRedstone = excluded.PublicRedstone";
        // Starts as true so the finally block still has a mode to restore if reading the current
        // mode throws.
        boolean previousAutoCommit = true;
        try {
            previousAutoCommit = con.getAutoCommit();
            con.setAutoCommit(false);
            long groupId;
            try (PreparedStatement pstmt = con.prepareStatement(sql)) {
                pstmt.setString(1, group.getName());
                pstmt.setString(2, group.getOwner().toString());
                pstmt.setLong(3, group.getLastActive());
                pstmt.setBoolean(4, group.isPublicInteract());
                pstmt.setBoolean(5, group.isPublicContainer());
                pstmt.setBoolean(6, group.isPublicRedstone());
                pstmt.executeUpdate();
                // Runs inside the same transaction, so a rollback also removes an ID that was just
                // assigned.
                groupId = ensureGroupId(group.getName());
            }

            // Sync members
            try (PreparedStatement del = con.prepareStatement("DELETE FROM group_members WHERE GroupName = ?")) {
                del.setString(1, group.getName());
                del.executeUpdate();
            }
            String memSql = "INSERT INTO group_members (GroupName, PlayerUUID, Role) VALUES (?, ?, ?)";
            try (PreparedStatement memStmt = con.prepareStatement(memSql)) {
                for (Map.Entry<UUID, String> entry : group.getMembers().entrySet()) {
                    memStmt.setString(1, group.getName());
                    memStmt.setString(2, entry.getKey().toString());
                    memStmt.setString(3, entry.getValue());
                    memStmt.addBatch();
                }
                memStmt.executeBatch();
            }

            // Sync role permissions
            try (PreparedStatement del = con.prepareStatement("DELETE FROM group_permissions WHERE GroupName = ?")) {
                del.setString(1, group.getName());
                del.executeUpdate();
            }
            String permissionSql = "INSERT INTO group_permissions (GroupName, Role, Permission, Allowed) VALUES (?, ?, ?, ?)";
            try (PreparedStatement permissionStmt = con.prepareStatement(permissionSql)) {
                // Each role's override map becomes one row per permission, stored by enum name.
                // loadAllGroups turns that name back into the enum with valueOf.
                for (Map.Entry<String, Map<Group.Permission, Boolean>> roleEntry
                        : group.getPermissionOverrides().entrySet()) {
                    for (Map.Entry<Group.Permission, Boolean> permissionEntry
                            : roleEntry.getValue().entrySet()) {
                        permissionStmt.setString(1, group.getName());
                        permissionStmt.setString(2, roleEntry.getKey());
                        permissionStmt.setString(3, permissionEntry.getKey().name());
                        permissionStmt.setBoolean(4, permissionEntry.getValue());
                        permissionStmt.addBatch();
                    }
                }
                permissionStmt.executeBatch();
            }
            // The ID is given to the group only after the commit succeeds. A failed save therefore
            // never leaves the group holding an ID that was rolled back.
            con.commit();
            group.setId(groupId);
            return true;
        } catch (SQLException e) {
            try {
                con.rollback();
            } catch (SQLException rollbackError) {
                // A rollback failure is attached to the original exception instead of hiding it.
                e.addSuppressed(rollbackError);
            }
            plugin.getLogger().log(Level.SEVERE, "Failed to save group: " + group.getName(), e);
            return false;
        } finally {
            try {
                // Runs on success and failure alike, returning the connection to the mode it had
                // before this save.
                con.setAutoCommit(previousAutoCommit);
            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "Failed to restore SQLite state after saving group.", e);
            }
        }
    }

    /**
     * Adds an ID row the first time a name is seen and then reads the ID back. INSERT OR IGNORE
     * makes repeat calls keep the existing ID. It returns 0 only if no row is found after the
     * insert, and SQL errors propagate so saveGroup can roll back.
     */
    private long ensureGroupId(String groupName) throws SQLException {
        try (PreparedStatement insert = con.prepareStatement("INSERT OR IGNORE INTO group_admin_ids (GroupName) VALUES (?)")) {
            insert.setString(1, groupName);
            insert.executeUpdate();
        }
        try (PreparedStatement select = con.prepareStatement("SELECT GroupID FROM group_admin_ids WHERE GroupName = ?")) {
            select.setString(1, groupName);
            try (ResultSet rs = select.executeQuery()) {
                return rs.next() ? rs.getLong("GroupID") : 0L;
            }
        }
    }

    /**
     * A read-only lookup by exact name. It returns 0 both when no ID row exists and when the query
     * fails, so callers cannot tell these cases apart.
     */
    public long getGroupId(String groupName) {
        try (PreparedStatement select = con.prepareStatement("SELECT GroupID FROM group_admin_ids WHERE GroupName = ?")) {
            select.setString(1, groupName);
            try (ResultSet rs = select.executeQuery()) {
                return rs.next() ? rs.getLong("GroupID") : 0L;
            }
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to get ID for group: " + groupName, e);
            return 0L;
        }
    }

    // ================= Player Activity Saving =================

    public void recordPlayerLogin(UUID playerId, long loginTime) {
        // The upsert keeps one row per player and overwrites the time on every login.
        String sql = "INSERT INTO player_activity (PlayerUUID, LastLogin) VALUES (?, ?) " +
                "ON CONFLICT(PlayerUUID) DO UPDATE SET LastLogin = excluded.LastLogin";
        try (PreparedStatement pstmt = con.prepareStatement(sql)) {
            pstmt.setString(1, playerId.toString());
            pstmt.setLong(2, loginTime);
            pstmt.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to record player login: " + playerId, e);
        }
    }

    public long getPlayerLastLogin(UUID playerId) {
        try (PreparedStatement pstmt = con.prepareStatement("SELECT LastLogin FROM player_activity WHERE PlayerUUID = ?")) {
            pstmt.setString(1, playerId.toString());
            try (ResultSet rs = pstmt.executeQuery()) {
                // A player who has never been recorded reads as 0.
                return rs.next() ? rs.getLong("LastLogin") : 0;
            }
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to get last login for player: " + playerId, e);
            return 0L;
        }
    }

    // ================= Settings Storage =================

    public PlayerSettings getPlayerSettings(UUID playerId) {
        // A cache hit skips the database, so changes made to player_settings by any other route
        // are not seen while an entry is cached.
        PlayerSettings cached = playerSettingsCache.get(playerId);
        if (cached != null) {
            return cached;
        }

        String sql = "SELECT ShowGroup, ShowPercentage, ShowMaximumHP, ShowReinforcementMaterial, FilterByHeldTier, GroupFilterID FROM player_settings WHERE PlayerUUID = ?";
        try (PreparedStatement pstmt = con.prepareStatement(sql)) {
            pstmt.setString(1, playerId.toString());
            try (ResultSet rs = pstmt.executeQuery()) {
                // A missing row yields the defaults, and those are cached too, so later lookups
                // for that player also skip the query.
                PlayerSettings settings = rs.next()
                        ? new PlayerSettings(
                        rs.getBoolean("ShowGroup"), rs.getBoolean("ShowPercentage"),
                        rs.getBoolean("ShowMaximumHP"), rs.getBoolean("ShowReinforcementMaterial"),
                        rs.getBoolean("FilterByHeldTier"), rs.getLong("GroupFilterID"))
                        : PlayerSettings.defaults();
                playerSettingsCache.put(playerId, settings);
                return settings;
            }
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to load settings for player: " + playerId, e);
            // On a query error the defaults are returned but not cached, so the next call queries
            // again.
            return PlayerSettings.defaults();
        }
    }

    public boolean savePlayerSettings(UUID playerId, PlayerSettings settings) {
        String sql = "INSERT INTO player_settings (PlayerUUID, ShowGroup, ShowPercentage, ShowMaximumHP, ShowReinforcementMaterial, FilterByHeldTier, GroupFilterID) "
                + "VALUES (?, ?, ?, ?, ?, ?, ?) ON CONFLICT(PlayerUUID) DO UPDATE SET "
                + "ShowGroup = excluded.ShowGroup, ShowPercentage = excluded.ShowPercentage, "
                + "ShowMaximumHP = excluded.ShowMaximumHP, ShowReinforcementMaterial = excluded.ShowReinforcementMaterial, "
                + "FilterByHeldTier = excluded.FilterByHeldTier, GroupFilterID = excluded.GroupFilterID";
        try (PreparedStatement pstmt = con.prepareStatement(sql)) {
            pstmt.setString(1, playerId.toString());
            pstmt.setBoolean(2, settings.showGroup());
            pstmt.setBoolean(3, settings.showPercentage());
            pstmt.setBoolean(4, settings.showMaximumHp());
            pstmt.setBoolean(5, settings.showReinforcementMaterial());
            pstmt.setBoolean(6, settings.filterByHeldTier());
            pstmt.setLong(7, settings.groupFilterId());
            pstmt.executeUpdate();
            // The cache is updated only after the write succeeds, which keeps the two in step.
            playerSettingsCache.put(playerId, settings);
            return true;
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to save settings for player: " + playerId, e);
            return false;
        }
    }

    public void updateGroupLastActive(String groupName, long lastActive) {
        // A name with no matching row changes nothing and raises no error.
        try (PreparedStatement pstmt = con.prepareStatement("UPDATE groups SET LastActive = ? WHERE GroupName = ?")) {
            pstmt.setLong(1, lastActive);
            pstmt.setString(2, groupName);
            pstmt.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to update activity for group: " + groupName, e);
        }
    }

    /**
     * Renames the group in all five tables that store its name, inside one transaction. It returns
     * false after a rollback if any step fails.
     */
    public boolean renameGroup(String oldName, String newName) {
        boolean previousAutoCommit = true;
        try {
            previousAutoCommit = con.getAutoCommit();
            try (Statement st = con.createStatement()) { st.execute("PRAGMA foreign_keys = OFF;"); }
            con.setAutoCommit(false);
            try (PreparedStatement p1 = con.prepareStatement("UPDATE groups SET GroupName = ? WHERE GroupName = ?");
                 PreparedStatement p2 = con.prepareStatement("UPDATE group_members SET GroupName = ? WHERE GroupName = ?");
                 PreparedStatement p3 = con.prepareStatement("UPDATE reinforced_blocks SET GroupName = ? WHERE GroupName = ?");
                 PreparedStatement p4 = con.prepareStatement("UPDATE group_permissions SET GroupName = ? WHERE GroupName = ?");
                 PreparedStatement p5 = con.prepareStatement("UPDATE group_admin_ids SET GroupName = ? WHERE GroupName = ?")) {
                p1.setString(1, newName); p1.setString(2, oldName);
                // Exactly one groups row must change. An unknown old name (zero rows) throws,
                // which triggers the rollback. A newName already taken fails on the primary key
                // and is rolled back the same way.
                if (p1.executeUpdate() != 1) throw new SQLException("No group matched the old name.");
                p2.setString(1, newName); p2.setString(2, oldName); p2.executeUpdate();
                // Blocks are matched by exact name here, unlike the case-insensitive match used
                // when blocks are deleted.
                p3.setString(1, newName); p3.setString(2, oldName); p3.executeUpdate();
                p4.setString(1, newName); p4.setString(2, oldName); p4.executeUpdate();
                p5.setString(1, newName); p5.setString(2, oldName); p5.executeUpdate();
            }
            con.commit();
            return true;
        } catch (SQLException e) {
            try { con.rollback(); } catch (SQLException rollbackError) { e.addSuppressed(rollbackError); }
            plugin.getLogger().log(Level.SEVERE, "Failed to rename group in database!", e);
            return false;
        } finally {
            try { con.setAutoCommit(previousAutoCommit); try (Statement st = con.createStatement()) { st.execute("PRAGMA foreign_keys = ON;"); } }
            catch (SQLException e) { plugin.getLogger().log(Level.SEVERE, "Failed to restore SQLite state after group rename.", e); }
        }
    }

    public void deleteGroup(String groupName) {
        // The success flag is discarded, so callers of this method get no signal when the delete
        // is refused or fails.
        deleteGroupAndReinforcements(groupName);
    }

    public boolean deleteGroupAndReinforcements(String groupName) {
        // Null names and names starting with @ are refused with false before any transaction
        // begins.
        if (groupName == null || groupName.startsWith("@")) {
            plugin.getLogger().warning("Refused to delete a personal reinforcement group.");
            return false;
        }

        boolean previousAutoCommit = true;
        try {
            previousAutoCommit = con.getAutoCommit();
            con.setAutoCommit(false);
            // Blocks are matched through lower(), so deleting Base also clears blocks stored under
            // base or BASE. The other four tables are matched by exact name.
            try (PreparedStatement blocks = con.prepareStatement(
                    "DELETE FROM reinforced_blocks WHERE lower(GroupName) = lower(?)");
                 PreparedStatement permissions = con.prepareStatement(
                         "DELETE FROM group_permissions WHERE GroupName = ?");
                 PreparedStatement members = con.prepareStatement(
                         "DELETE FROM group_members WHERE GroupName = ?");
                 PreparedStatement ids = con.prepareStatement(
                         "DELETE FROM group_admin_ids WHERE GroupName = ?");
                 PreparedStatement group = con.prepareStatement(
                         "DELETE FROM groups WHERE GroupName = ?")) {
                // Child rows are removed before the groups row. The explicit deletes clear them
                // even when foreign key enforcement is off, in which case the cascades would not
                // run.
                blocks.setString(1, groupName);
                blocks.executeUpdate();

                permissions.setString(1, groupName);
                permissions.executeUpdate();

                members.setString(1, groupName);
                members.executeUpdate();

                ids.setString(1, groupName);
                ids.executeUpdate();

                group.setString(1, groupName);
                group.executeUpdate();
            }
            con.commit();
            // Also true when no group had this name, since deleting zero rows is not treated as an
            // error.
            return true;
        } catch (SQLException e) {
            try {
                con.rollback();
            } catch (SQLException rollbackError) {
                e.addSuppressed(rollbackError);
            }
            plugin.getLogger().log(Level.SEVERE, "Failed to delete group and reinforcements: " + groupName, e);
            return false;
        } finally {
            try {
                con.setAutoCommit(previousAutoCommit);
            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "Failed to restore SQLite autocommit after group deletion.", e);
            }
        }
    }

    /**
     * Clears only the group's blocks, matched case-insensitively, and leaves the group, member and
     * permission rows. It returns the number of rows deleted (0 when none matched) or -1 after an
     * error.
     */
    public int deleteReinforcementsForGroup(String groupName) {
        try (PreparedStatement pstmt = con.prepareStatement(
                "DELETE FROM reinforced_blocks WHERE lower(GroupName) = lower(?)")) {
            pstmt.setString(1, groupName);
            return pstmt.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to clear reinforcements for group: " + groupName, e);
            return -1;
        }
    }

    /**
     * Rebuilds every stored group in GroupManager, along with its ID, flags, members and role
     * permissions. Only groups that createGroup actually returns are counted in the log.
     */
    public void loadAllGroups() {
        String sql = "SELECT * FROM groups";
        int loaded = 0;
        try (Statement stmt = con.createStatement();
             ResultSet rs = stmt.executeQuery(sql)) {

            while (rs.next()) {
                String name = rs.getString("GroupName");
                UUID owner = UUID.fromString(rs.getString("OwnerUUID"));

                // Create group inside memory
                Group group = GroupManager.createGroup(name, owner);
                if (group != null) {
                    // The ID is looked up by exact name; a group with no ID row gets 0.
                    group.setId(getGroupId(name));
                    // Load the saved attributes
                    group.setLastActive(rs.getLong("LastActive"));
                    group.setPublicInteract(rs.getBoolean("PublicInteract"));
                    group.setPublicContainer(rs.getBoolean("PublicContainer"));
                    group.setPublicRedstone(rs.getBoolean("PublicRedstone"));

                    // Load group members
                    try (PreparedStatement memStmt = con.prepareStatement("SELECT * FROM group_members WHERE GroupName = ?")) {
                        memStmt.setString(1, name);
                        try (ResultSet mrs = memStmt.executeQuery()) {
                            while (mrs.next()) {
                                // Members are written straight into the group's own map, in
                                // addition to whatever createGroup already put there.
                                group.getMembers().put(UUID.fromString(mrs.getString("PlayerUUID")), mrs.getString("Role"));
                            }
                        }
                    }

                    try (PreparedStatement permissionStmt = con.prepareStatement(
                            "SELECT Role, Permission, Allowed FROM group_permissions WHERE GroupName = ?")) {
                        permissionStmt.setString(1, name);
                        try (ResultSet permissionRows = permissionStmt.executeQuery()) {
                            while (permissionRows.next()) {
                                try {
                                    // valueOf throws for names that are not constants of
                                    // Group.Permission. Such rows are skipped with a warning, and
                                    // the rest of the group still loads.
                                    Group.Permission permission = Group.Permission.valueOf(
                                            permissionRows.getString("Permission"));
                                    group.setRolePermission(
                                            permissionRows.getString("Role"),
                                            permission,
                                            permissionRows.getBoolean("Allowed"));
                                } catch (IllegalArgumentException e) {
                                    plugin.getLogger().warning(
                                            "Ignoring invalid permission in group " + name + ".");
                                }
                            }
                        }
                    }
                    loaded++;
                }
            }
            plugin.getLogger().info("Loaded " + loaded + " reinforcement groups.");
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to load groups!", e);
        }
    }

    // Reinforcement Data Saving
    public void saveBlock(ReinforcedBlock block) {
        // INSERT OR REPLACE keyed on world and coordinates overwrites any row at the same block
        // with every column taken from the object, so the row always mirrors the block's current
        // state.
        String sql = "INSERT OR REPLACE INTO reinforced_blocks (World, X, Y, Z, GroupName, MaterialType, " +
                "OwnerUUID, CurrentHP, PendingHP, PendingMaterials, InvestedMaterials, MaturityTimestamp, HasRepairPenalty, " +
                "DecayLastAppliedAt, DecayGroupLastActive, IsLodestone, ForcefieldUpkeepTimestamp, " +
                "ForcefieldUpkeepRemainder) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        try (PreparedStatement pstmt = con.prepareStatement(sql)) {
            pstmt.setString(1, block.getLocation().getWorld().getName());
            pstmt.setInt(2, block.getLocation().getBlockX());
            pstmt.setInt(3, block.getLocation().getBlockY());
            pstmt.setInt(4, block.getLocation().getBlockZ());
            // A null group name is stored as an empty string because the column is NOT NULL.
            pstmt.setString(5, block.getGroupName() == null ? "" : block.getGroupName());
            pstmt.setString(6, block.getMaterialUsed().getMaterial().name());
            pstmt.setString(7, block.getOwner().toString());
            // The CurrentHP column holds getBreaksLeft. loadAllBlocks passes it back as the HP
            // argument of ReinforcedBlock.create.
            pstmt.setInt(8, block.getBreaksLeft());
            pstmt.setInt(9, block.getPendingHP());
            pstmt.setInt(10, block.getPendingMaterialCount());
            pstmt.setInt(11, block.getInvestedMaterialCount());
            pstmt.setLong(12, block.getMaturationReadyTime());
            pstmt.setBoolean(13, block.hasRepairPenalty());
            pstmt.setLong(14, block.getDecayLastAppliedAt());
            pstmt.setLong(15, block.getDecayGroupLastActive());
            pstmt.setBoolean(16, block.isLodestone());
            pstmt.setLong(17, block.getForcefieldUpkeepTimestamp());
            pstmt.setDouble(18, block.getForcefieldUpkeepRemainder());
            pstmt.executeUpdate();
        } catch (SQLException e) {
            // Errors are only logged, so a failed save leaves the previous row, if any, in place.
            plugin.getLogger().log(Level.SEVERE, "Failed to save block at " + block.getLocation(), e);
        }
    }

    public void removeBlock(Location loc) {
        // Nothing is deleted for a null location or for one whose world is null.
        if (loc == null || loc.getWorld() == null) return;
        String sql = "DELETE FROM reinforced_blocks WHERE World = ? AND X = ? AND Y = ? AND Z = ?";
        try (PreparedStatement pstmt = con.prepareStatement(sql)) {
            pstmt.setString(1, loc.getWorld().getName());
            pstmt.setInt(2, loc.getBlockX());
            pstmt.setInt(3, loc.getBlockY());
            pstmt.setInt(4, loc.getBlockZ());
            pstmt.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to delete block at " + loc, e);
        }
    }

    /**
     * Returns stored reinforcement positions within radius of center that sit in loaded chunks and
     * whose block is currently air. SQL errors propagate to the caller rather than being logged
     * here.
     */
    public List<Location> findAirReinforcements(Location center, int radius) throws SQLException {
        List<Location> locations = new ArrayList<>();
        // A null center or world gives an empty list without touching the database.
        if (center == null || center.getWorld() == null) return locations;
        try (PreparedStatement pstmt = con.prepareStatement(
                "SELECT X, Y, Z FROM reinforced_blocks WHERE World = ?")) {
            pstmt.setString(1, center.getWorld().getName());
            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    locations.add(new Location(center.getWorld(),
                            rs.getInt("X"), rs.getInt("Y"), rs.getInt("Z")));
                }
            }
        }

        // Squared distances avoid a square root. With radius 4 the limit is 16, so a block offset
        // by (3, 0, 3) from the center (squared distance 9 + 0 + 9 = 18) is dropped. Widening to
        // double keeps a large radius from overflowing int.
        double radiusSquared = (double) radius * radius;
        // Shifting right by 4 turns block coordinates into chunk coordinates and floors negative
        // values, so x = -1 maps to chunk -1. Because || stops early, getBlock is only reached for
        // blocks whose chunk is already loaded, and blocks in unloaded chunks are dropped without
        // loading them.
        locations.removeIf(location -> location.distanceSquared(center) > radiusSquared
                || !center.getWorld().isChunkLoaded(location.getBlockX() >> 4, location.getBlockZ() >> 4)
                || !location.getBlock().getType().isAir());
        return locations;
    }

    /**
     * Recreates every stored reinforcement in memory while migrating old rows. Rows for door
     * halves that are not canonical are moved or dropped, unflagged or untimed lodestone rows are
     * filled in, and unknown investment counts are marked. The table writes are collected in lists
     * and applied only after the result set is closed.
     */
    public void loadAllBlocks() {
        // We must order by lower coordinates ascending so bottom doors are loaded first!
        String sql = "SELECT * FROM reinforced_blocks ORDER BY World, X, Z, Y ASC";
        int loaded = 0;
        // These lists hold the blocks and locations whose rows must be rewritten or deleted once
        // the scan is finished, so the table is not changed while the cursor over it is still
        // open.
        List<ReinforcedBlock> restoredBlocks = new ArrayList<>();
        List<ReinforcedBlock> blocksNeedingUpkeepSave = new ArrayList<>();
        List<ReinforcedBlock> blocksNeedingInvestmentCountSave = new ArrayList<>();
        List<Location> legacyDoorLocationsToRemove = new ArrayList<>();
        List<ReinforcedBlock> legacyDoorBlocksToSave = new ArrayList<>();
        try (Statement stmt = con.createStatement();
             ResultSet rs = stmt.executeQuery(sql)) {

            while (rs.next()) {
                World world = Bukkit.getWorld(rs.getString("World"));
                // Rows whose world is not loaded are skipped but left in the table.
                if (world == null) continue;

                Location loc = new Location(world, rs.getInt("X"), rs.getInt("Y"), rs.getInt("Z"));
                // When the canonical location differs from the stored one, the row is treated as a
                // legacy door half and its reinforcement is rebuilt at the canonical spot.
                Location canonicalLocation = ReinforcedBlock.getCanonicalLocation(loc);
                Material mat = Material.getMaterial(rs.getString("MaterialType"));

                ReinforceMaterial rMat = mat == null ? null : Events.canReinforceWithMaterial(mat);

                // Rows whose material is unknown or no longer qualifies for reinforcement are
                // skipped but not deleted.
                if (rMat == null) continue;

                // A block already loaded at the canonical spot wins. A duplicate row from a
                // non-canonical spot is scheduled for deletion, while a row stored at the
                // canonical spot itself is only skipped.
                if (ReinforcedBlock.getAtLocation(canonicalLocation) != null) {
                    if (!loc.equals(canonicalLocation)) {
                        legacyDoorLocationsToRemove.add(loc);
                        plugin.getLogger().warning("Removed duplicate legacy door reinforcement at "
                                + loc + "; the lower half already has a reinforcement.");
                    }
                    continue;
                }

                UUID owner = UUID.fromString(rs.getString("OwnerUUID"));
                int currentHP = rs.getInt("CurrentHP");

                // Recreates the ReinforcedBlock in memory.
                ReinforcedBlock rb = ReinforcedBlock.create(canonicalLocation, currentHP, rMat, owner);
                if (rb != null) {
                    rb.setGroupName(rs.getString("GroupName"));
                    rb.setMaturationReadyTime(rs.getLong("MaturityTimestamp"));
                    rb.setPendingHP(rs.getInt("PendingHP"));
                    rb.setPendingMaterialCount(rs.getInt("PendingMaterials"));
                    int investedMaterials = rs.getInt("InvestedMaterials");
                    // A negative stored count, including the -1 column default, is normalised to
                    // -1, and the block is queued so saveBlock writes back whatever count the
                    // block holds after loading.
                    if (investedMaterials < 0) {
                        rb.setInvestedMaterialCount(-1);
                        blocksNeedingInvestmentCountSave.add(rb);
                    } else {
                        rb.setInvestedMaterialCount(investedMaterials);
                    }
                    rb.setHasRepairPenalty(rs.getBoolean("HasRepairPenalty"));
                    rb.setDecayState(rs.getLong("DecayLastAppliedAt"),
                            rs.getLong("DecayGroupLastActive"));
                    boolean isLodestone = rs.getBoolean("IsLodestone");
                    // A row flagged false is still treated as a lodestone when ForcefieldConfig
                    // matches the current block type and material. The block is then queued so the
                    // corrected flag is stored.
                    boolean legacyLodestone = !isLodestone
                            && ForcefieldConfig.matches(loc.getBlock().getType(), rMat);
                    if (legacyLodestone) {
                        isLodestone = true;
                    }
                    rb.setLodestone(isLodestone);
                    long upkeepTimestamp = rs.getLong("ForcefieldUpkeepTimestamp");
                    boolean missingUpkeepTimestamp = upkeepTimestamp <= 0L;
                    // A missing timestamp is filled with the later of the maturation time and now.
                    // For example, maturity 0 gives the current time, while a maturity still in
                    // the future gives that future time, so upkeep is not counted from before the
                    // block matured.
                    if (upkeepTimestamp <= 0L) {
                        upkeepTimestamp = Math.max(rb.getMaturationReadyTime(), System.currentTimeMillis());
                    }
                    rb.setForcefieldUpkeepState(upkeepTimestamp,
                            rs.getDouble("ForcefieldUpkeepRemainder"));
                    // The hologram text is rebuilt from the restored state and refreshed the next
                    // time it is shown.
                    rb.formatHologramName();
                    rb.getHologram().refreshOnNextShow();
                    // Only lodestones whose flag or upkeep timestamp was inferred during this load
                    // need saving; other lodestones already match their rows.
                    if (isLodestone && (legacyLodestone || missingUpkeepTimestamp)) {
                        blocksNeedingUpkeepSave.add(rb);
                    }
                    // The old row is deleted and the block is saved again under its canonical
                    // location, which moves the row down to the lower half.
                    if (!loc.equals(canonicalLocation)) {
                        legacyDoorLocationsToRemove.add(loc);
                        legacyDoorBlocksToSave.add(rb);
                        plugin.getLogger().info("Moved legacy door reinforcement from "
                                + loc + " to its lower half at " + canonicalLocation + ".");
                    }
                    restoredBlocks.add(rb);
                    loaded++;
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to load blocks!", e);
        }
        // Removals run before the saves. A block can appear in several of these lists and is then
        // saved more than once, each time with the same state.
        for (Location location : legacyDoorLocationsToRemove) {
            removeBlock(location);
        }
        for (ReinforcedBlock block : legacyDoorBlocksToSave) {
            saveBlock(block);
        }
        for (ReinforcedBlock block : blocksNeedingUpkeepSave) {
            saveBlock(block);
        }
        for (ReinforcedBlock block : blocksNeedingInvestmentCountSave) {
            saveBlock(block);
        }
        for (ReinforcedBlock block : restoredBlocks) {
            // Upkeep is processed for every restored block only after all migration writes are
            // done, so it starts from the corrected timestamps.
            block.processForcefieldUpkeep();
        }
        plugin.getLogger().info("Loaded " + loaded + " reinforced blocks from database.");
    }
}
