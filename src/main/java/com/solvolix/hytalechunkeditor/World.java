/*
 * Builds an in-memory index of one world save. load scans the chunks folder for region files,
 * reads each through RegionFile, and maps every occupied slot to a Chunk keyed by packed chunk
 * coordinates, which chunkAt and chunk then look up. A region file that fails to read becomes a
 * warning and the other files still load. After the regions, loadPlayers reads the save's player
 * JSON files for positions in this world. saveDir feeds both player loading and isInUse, and both
 * give nothing when the folder isn't laid out as .../worlds/<world>.
 */
package com.solvolix.hytalechunkeditor;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A Hytale world: its folder, every region file it contains, a lookup from
 * chunk coordinates to region slots, and the players last seen in this world.
 */
public final class World {

    /** A loaded chunk: where it lives in which region file. */
    public record Chunk(int x, int z, RegionFile region, int slot, int size) {
        /**
         * Same packed value the chunks map is keyed by, so a Chunk can be found again through
         * chunk(key).
         */
        public long key() {
            return World.key(x, z);
        }
    }

    /** A player's last/saved position inside this world (blocks). */
    public record PlayerMarker(String name, double x, double z) {
    }

    private final Path worldDir;
    private final Path chunksDir;
    private final String displayName;

    private final List<RegionFile> regions = new ArrayList<>();
    /**
     * If two slots report the same coordinates, the one indexed later replaces the earlier entry.
     */
    private final Map<Long, Chunk> chunks = new HashMap<>();
    private final List<PlayerMarker> players = new ArrayList<>();
    private final List<String> warnings = new ArrayList<>();

    private World(Path worldDir, String displayName) {
        this.worldDir = worldDir;
        this.chunksDir = worldDir.resolve("chunks");
        this.displayName = displayName;
    }

    /**
     * x goes in the high 32 bits; z is masked so a negative z can't sign-extend over x, e.g. x=1,
     * z=-1 gives 0x00000001FFFFFFFF.
     */
    public static long key(int x, int z) {
        return ((long) x << 32) | (z & 0xFFFFFFFFL);
    }

    /** Loads a world from a {@code .../worlds/<world>} directory. */
    public static World load(Path worldDir) throws IOException {
        World w = new World(worldDir, describe(worldDir));
        // Fails the whole load up front, unlike a bad region file, which is only skipped with a
        // warning.
        if (!Files.isDirectory(w.chunksDir)) {
            throw new IOException("No 'chunks' folder in " + worldDir);
        }
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(w.chunksDir, "*.region.bin")) {
            for (Path p : ds) {
                // Files the glob matches but RegionFile.parseName rejects are skipped silently,
                // with no warning.
                if (RegionFile.parseName(p.getFileName().toString()) == null) continue;
                try {
                    RegionFile rf = RegionFile.read(p);
                    w.regions.add(rf);
                    // Only slots that hasChunk reports as occupied are indexed, and each Chunk
                    // keeps the compressed size of its slot.
                    for (int slot = 0; slot < rf.blobCount(); slot++) {
                        if (rf.hasChunk(slot)) {
                            Chunk c = new Chunk(rf.chunkX(slot), rf.chunkZ(slot), rf, slot, rf.compressedSize(slot));
                            w.chunks.put(c.key(), c);
                        }
                    }
                } catch (IOException e) {
                    w.warnings.add(p.getFileName() + ": " + e.getMessage() + " (skipped)");
                }
            }
        }
        // Runs after the regions are indexed; loadPlayers swallows its own errors, so player data
        // never makes load fail.
        w.loadPlayers();
        return w;
    }

    /** "SaveFolder / world" when it can be derived, else the folder name. */
    public static String describe(Path worldDir) {
        // Example: .../Save1/universe/worlds/default gives "Save1 / default"; the folder above
        // "worlds" is used as the universe level without checking its name.
        Path worlds = worldDir.getParent();
        if (worlds != null && worlds.getFileName() != null && worlds.getFileName().toString().equals("worlds")) {
            Path universe = worlds.getParent();
            Path save = universe == null ? null : universe.getParent();
            if (save != null && save.getFileName() != null) {
                return save.getFileName() + " / " + worldDir.getFileName();
            }
        }
        // A root path has no file name, so the whole path string is used instead.
        return worldDir.getFileName() == null ? worldDir.toString() : worldDir.getFileName().toString();
    }

    /** The save folder (".../SaveN") derived from {@code .../SaveN/universe/worlds/<world>}, or null. */
    public Path saveDir() {
        // Only the parent's name is checked; the grandparent of "worlds" is returned whatever the
        // folder in between is called.
        Path worlds = worldDir.getParent();
        if (worlds == null || worlds.getFileName() == null || !worlds.getFileName().toString().equals("worlds")) return null;
        Path universe = worlds.getParent();
        return universe == null ? null : universe.getParent();
    }

    private void loadPlayers() {
        Path save = saveDir();
        if (save == null) return;
        Path playersDir = save.resolve("universe").resolve("players");
        if (!Files.isDirectory(playersDir)) return;
        // Player JSON is matched by this folder name, not by displayName.
        String worldName = worldDir.getFileName().toString();
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(playersDir, "*.json")) {
            for (Path p : ds) {
                try (Reader r = Files.newBufferedReader(p)) {
                    JsonObject root = JsonParser.parseReader(r).getAsJsonObject();
                    JsonObject comps = obj(root, "Components");
                    if (comps == null) continue;
                    String name = str(obj(comps, "Nameplate"), "Text");
                    // Fallback name is the file name with ".json" removed wherever it occurs.
                    if (name == null) name = p.getFileName().toString().replace(".json", "");

                    // Live position in this world (if they're currently here), else saved in this world.
                    JsonObject playerData = obj(obj(comps, "Player"), "PlayerData");
                    JsonObject pos = null;
                    // The live Transform position counts only when PlayerData.World names this
                    // world; otherwise it may be a position in another world.
                    if (playerData != null && worldName.equals(str(playerData, "World"))) {
                        pos = obj(obj(comps, "Transform"), "Position");
                    }
                    if (pos == null) {
                        // obj passes null through, so a missing PlayerData or world entry yields
                        // null here instead of throwing.
                        pos = obj(obj(obj(playerData, "PerWorldData"), worldName), "LastPosition");
                    }
                    // Players without both X and Z get no marker.
                    if (pos != null && pos.has("X") && pos.has("Z")) {
                        players.add(new PlayerMarker(name, pos.get("X").getAsDouble(), pos.get("Z").getAsDouble()));
                    }
                } catch (Exception ignored) {
                    // one unreadable player file shouldn't lose others
                }
            }
        } catch (IOException ignored) {
        }
    }

    private static JsonObject obj(JsonObject o, String k) {
        // Accepting null lets callers chain lookups such as obj(obj(a, "B"), "C").
        if (o == null) return null;
        JsonElement e = o.get(k);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
    }

    private static String str(JsonObject o, String k) {
        if (o == null) return null;
        JsonElement e = o.get(k);
        // Only primitives count, so a numeric value comes back as its string form, and an object
        // or array gives null.
        return e != null && e.isJsonPrimitive() ? e.getAsString() : null;
    }

    /** True if the game currently has this world open (its save holds an exclusive OS lock). */
    public boolean isInUse() {
        Path save = saveDir();
        if (save == null) return false;
        Path lock = save.resolve(".world.lock");
        if (!Files.exists(lock)) return false;
        // Opening for writing lets tryLock take an exclusive lock; a lock file that doesn't exist
        // was already taken to mean the world isn't open.
        try (FileChannel ch = FileChannel.open(lock, StandardOpenOption.WRITE)) {
            FileLock l = ch.tryLock();
            // A null lock means another process holds it; a lock we do get is released at once so
            // the check leaves nothing held.
            if (l == null) return true;
            l.release();
            return false;
        } catch (OverlappingFileLockException | IOException e) {
            return true;
        }
    }

    // --- accessors ---

    public Path worldDir() {
        return worldDir;
    }

    public Path chunksDir() {
        return chunksDir;
    }

    public String displayName() {
        return displayName;
    }

    public List<RegionFile> regions() {
        // The live list is returned, so changes made by a caller show up in this World.
        return regions;
    }

    public Collection<Chunk> chunks() {
        return chunks.values();
    }

    public Chunk chunkAt(int x, int z) {
        return chunks.get(key(x, z));
    }

    public Chunk chunk(long key) {
        return chunks.get(key);
    }

    public int chunkCount() {
        return chunks.size();
    }

    public List<PlayerMarker> players() {
        return players;
    }

    public List<String> warnings() {
        return warnings;
    }
}
