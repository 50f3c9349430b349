package com.solvolix.hytalechunkeditor;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Portable selection files: a savable, shareable record of which chunks are selected in a world,
 * so it can be re-opened, backed up, or handed to someone else to rebuild the same selection.
 * JSON on disk (via Gson), storing chunks as {@code [chunkX, chunkZ]} pairs and the world path
 * as a hint. It only carries "these chunks are selected" and "these are marked for deletion".
 *
 * Default location: a {@code ChunkEditorSelections} folder next to the Saves folder
 * (i.e. {@code <saves parent>/ChunkEditorSelections}), outside the save itself.
 */
public final class SelectionFile {

    public static final String EXTENSION = ".chunks.json";

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /** The on-disk shape. Only data lives here; version + audit fields round out the file format. */
    static final class Data {
        int formatVersion = 1;
        String app;
        String savedAt;
        String world;   // display hint, e.g. "MySave / default"
        String worldDir; // absolute world path at save time, kept as a hint.
        /** [chunkX, chunkZ] pairs. */
        List<int[]> selected = new ArrayList<>();
        List<int[]> markedForDeletion = new ArrayList<>();
    }

    /** A loaded selection: keys rebuilt via {@link World#key}. */
    public record Loaded(String world, Path worldDir, Set<Long> selected, Set<Long> markedForDeletion) {}

    /** The default directory selection files live in. */
    public static Path defaultDir(World world) {
        if (world != null) {
            Path save = world.saveDir();
            // Resolves two levels up from the world's save folder.
            if (save != null && save.getParent() != null && save.getParent().getParent() != null) {
                return save.getParent().getParent().resolve("ChunkEditorSelections");
            }
        }
        Path saves = OpenWorldDialog.defaultSavesDir();
        return saves.getParent() != null ? saves.getParent().resolve("ChunkEditorSelections")
                : Path.of(System.getProperty("user.home"));
    }

    /** A filesystem-safe default file name for a world, e.g. "MySave - default.chunks.json". */
    public static String defaultFileName(World world) {
        // " / " is turned into " - " first, then path-reserved characters become '_'. For example,
        // "My:Save / default" gives "My_Save - default".
        String name = world.displayName().replace(" / ", " - ").replaceAll("[\\\\/:*?\"<>|]", "_");
        return name + EXTENSION;
    }

    /** Serialises the selection to {@code file} (atomically). */
    public static void save(Path file, World world, Collection<Long> selected,
                            Collection<Long> markedForDeletion) throws IOException {
        Data d = new Data();
        d.app = HytaleChunkEditor.APP_TITLE;
        // withNano(0) drops fractional seconds from the ISO-8601 timestamp.
        d.savedAt = OffsetDateTime.now().withNano(0).toString();
        d.world = world.displayName();
        d.worldDir = world.worldDir().toAbsolutePath().normalize().toString();
        for (long k : sorted(selected)) {
            // Each key is split as high int = chunkX and low int = chunkZ, e.g. key (5L << 32) | 7
            // gives [5, 7].
            d.selected.add(new int[]{(int) (k >> 32), (int) k});
        }
        for (long k : sorted(markedForDeletion)) {
            d.markedForDeletion.add(new int[]{(int) (k >> 32), (int) k});
        }
        // Parent is non-null for any absolute path except a root; guard that case.
        Path parent = file.toAbsolutePath().getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
        // The temp file is a sibling, so the atomic move stays on one file system.
        Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
        try (Writer w = Files.newBufferedWriter(tmp)) {
            GSON.toJson(d, w);
        }
        Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    /** Parses a selection file back into world keys. Throws IOException on a malformed file. */
    public static Loaded load(Path file) throws IOException {
        Data d;
        try (Reader r = Files.newBufferedReader(file)) {
            d = GSON.fromJson(r, Data.class);
        } catch (JsonParseException e) {
            throw new IOException("Not a valid selection file: " + e.getMessage(), e);
        }
        // Gson returns null for an empty input file.
        if (d == null) {
            throw new IOException("Empty selection file");
        }
        // Older or equal versions are accepted; a file without formatVersion keeps the field
        // default of 1.
        if (d.formatVersion > 1) {
            throw new IOException("Selection file is from a newer version of the editor");
        }
        return new Loaded(d.world, d.worldDir == null ? null : Path.of(d.worldDir),
                toKeys(d.selected), toKeys(d.markedForDeletion));
    }

    private static Set<Long> toKeys(List<int[]> list) {
        // Keeps file order and drops duplicate pairs.
        Set<Long> out = new LinkedHashSet<>();
        if (list == null) {
            return out;
        }
        for (int[] p : list) {
            // Null or short pairs are skipped, and elements beyond the second are ignored.
            if (p != null && p.length >= 2) {
                out.add(World.key(p[0], p[1]));
            }
        }
        return out;
    }

    private static List<Long> sorted(Collection<Long> keys) {
        List<Long> l = new ArrayList<>(keys);
        l.sort((a, b) -> {
            // Orders keys by Z then X, so the same selection always produces the same file.
            int za = (int) (long) a, zb = (int) (long) b; // low int = chunkZ
            return za != zb ? Integer.compare(za, zb) : Integer.compare((int) (a >> 32), (int) (b >> 32));
        });
        return l;
    }
}
