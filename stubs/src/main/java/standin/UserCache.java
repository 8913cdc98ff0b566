/* Stand-in for the Paper server API: the players the server has seen, kept in usercache.yml. */
package standin;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.bukkit.OfflinePlayer;
import org.yaml.snakeyaml.Yaml;

/**
 * Keeps offline players by UUID in insertion order, loading them from a YAML list of name, uuid
 * and lastPlayed maps if the file exists and rewriting the whole file on save(); an unknown UUID
 * gives a null name and lastPlayed 0.
 */
final class UserCache {
    /** A player known by the server while offline (name null and lastPlayed 0 when never seen). */
    private record Known(String name, UUID id, long lastPlayed) implements OfflinePlayer {
        @Override
        public String getName() {
            return name;
        }

        @Override
        public UUID getUniqueId() {
            return id;
        }

        @Override
        public long getLastPlayed() {
            return lastPlayed;
        }
    }

    private final Path file;
    private final Map<UUID, Known> players = new LinkedHashMap<>();

    UserCache(Path file) {
        this.file = file;
        if (!Files.exists(file)) {
            return;
        }
        try (Reader reader = Files.newBufferedReader(file)) {
            if (new Yaml().load(reader) instanceof List<?> entries) {
                for (Object entry : entries) {
                    if (entry instanceof Map<?, ?> map) {
                        UUID id = UUID.fromString(String.valueOf(map.get("uuid")));
                        long lastPlayed = map.get("lastPlayed") instanceof Number number ? number.longValue() : 0;
                        players.put(id, new Known(String.valueOf(map.get("name")), id, lastPlayed));
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    synchronized void remember(String name, UUID id, long lastPlayed) {
        players.put(id, new Known(name, id, lastPlayed));
    }

    synchronized OfflinePlayer get(UUID id) {
        return players.getOrDefault(id, new Known(null, id, 0));
    }

    synchronized void save() {
        List<Map<String, Object>> entries = new ArrayList<>();
        for (Known known : players.values()) {
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("name", known.name());
            entry.put("uuid", known.id().toString());
            entry.put("lastPlayed", known.lastPlayed());
            entries.add(entry);
        }
        try (Writer writer = Files.newBufferedWriter(file)) {
            new Yaml().dump(entries, writer);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
