/*
 * Test helper: starts the stand-in server with the plug-in as built in target/classes, drives it
 * through the console's lines as a person would, and collects what it prints. The store is read
 * with plain JDBC.
 */
package com.soltarix.reinforcement;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import standin.Console;
import standin.StandInServer;

final class StandIn implements AutoCloseable {
    /**
     * Short tiers for tests: iron matures at once, gold after a second, diamond is the forcefield
     * tier; fields are 5 blocks wide each way.
     */
    static final String CONFIG = """
            reinforcement_blocks:
              - {material: IRON_INGOT, breaks_per_reinforce: 2, max_breaks: 4, maturation_seconds: 0}
              - {material: GOLD_INGOT, breaks_per_reinforce: 2, max_breaks: 4, maturation_seconds: 1}
              - {material: DIAMOND, breaks_per_reinforce: 5, max_breaks: 10, maturation_seconds: 0}
            reinforcement_forcefield_radius: 5
            """;

    private final File folder;
    private final List<String> output = new ArrayList<>();
    private StandInServer server;
    private Console console;

    StandIn(File folder) throws IOException {
        this(folder, CONFIG);
    }

    StandIn(File folder, String config) throws IOException {
        this.folder = folder;
        File dataFolder = new File(folder, "plugins/Reinforcement");
        dataFolder.mkdirs();
        Files.writeString(new File(dataFolder, "config.yml").toPath(), config);
        start();
    }

    private void start() {
        server = StandInServer.start(folder, output::add, new File("target/classes"));
        console = new Console(server);
    }

    StandInServer server() {
        return server;
    }

    /**
     * Handles the lines one after another and returns what they printed, one string per line.
     */
    String run(String... lines) {
        int from = output.size();
        for (String line : lines) {
            console.handle(line);
        }
        return String.join("\n", output.subList(from, output.size()));
    }

    String log() {
        return String.join("\n", output);
    }

    void restart() {
        server.stop();
        start();
    }

    /**
     * The first column of the first row, or null when there is none.
     */
    Object query(String sql, Object... params) throws SQLException {
        try (Connection connection = connect(); PreparedStatement statement = prepare(connection, sql, params);
             ResultSet rows = statement.executeQuery()) {
            return rows.next() ? rows.getObject(1) : null;
        }
    }

    int count(String sql, Object... params) throws SQLException {
        return ((Number) query(sql, params)).intValue();
    }

    void update(String sql, Object... params) throws SQLException {
        try (Connection connection = connect(); PreparedStatement statement = prepare(connection, sql, params)) {
            statement.executeUpdate();
        }
    }

    private Connection connect() throws SQLException {
        File db = new File(folder, "plugins/Reinforcement/reinforcements.db");
        return DriverManager.getConnection("jdbc:sqlite:" + db.getAbsolutePath());
    }

    private static PreparedStatement prepare(Connection connection, String sql, Object... params) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql);
        for (int i = 0; i < params.length; i++) {
            statement.setObject(i + 1, params[i]);
        }
        return statement;
    }

    /**
     * Fails unless the output contains every part.
     */
    static void has(String out, String... parts) {
        for (String part : parts) {
            assertTrue(out.contains(part), "missing '" + part + "' in:\n" + out);
        }
    }

    @Override
    public void close() {
        server.stop();
    }
}
