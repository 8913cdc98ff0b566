/*
 * Start and persistence: the plug-in enabled by the stand-in server from its plugin.yml,
 * and what one start saves is what the next start loads.
 */
package com.soltarix.reinforcement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartTest {
    @TempDir
    File folder;

    @Test
    void startWritesConfigLogsForcefieldsAndRegistersCommands() throws Exception {
        try (StandIn server = new StandIn(folder, "")) {
            String config = Files.readString(new File(folder, "plugins/Reinforcement/config.yml").toPath());
            assertEquals("", config, "an existing config.yml is kept");
            assertTrue(server.log().contains("Forcefields use LODESTONE reinforced with DIAMOND."), server.log());
            assertTrue(server.log().contains("Loaded 0 reinforcement groups."), server.log());
            server.run("join alice");
            assertTrue(server.run("cmd alice reinforcement").contains("=== Reinforcement Commands ==="));
            assertTrue(server.run("cmd alice radmin").contains("do not have permission"));
            assertEquals("[tab] on, off, showgroup", server.run("tab alice rv "));
        }
        File fresh = new File(folder, "fresh");
        try (StandIn server = new StandIn(fresh, "")) {
            // The file is removed while the server runs, so only the restart shows whether
            // enabling writes a default config containing reinforcement_blocks.
            new File(fresh, "plugins/Reinforcement/config.yml").delete();
            server.restart();
            assertTrue(Files.readString(new File(fresh, "plugins/Reinforcement/config.yml").toPath()).contains("reinforcement_blocks"));
        }
    }
}
