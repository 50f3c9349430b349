package com.solvolix.hytalechunkeditor;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** Applies batched chunk deletions to disk. */
public final class WorldSaver {

    private WorldSaver() {
    }

    /** Outcome numbers of a deletion. */
    public record Result(int chunksDeleted, int filesModified, int filesDeleted, Path backupDir) {
    }

    /**
     * Proposed backup location for deleting chunks from {@code world}:
     * {@code .../ChunkEditorBackups/<save>/<world>/<timestamp>}, next to the saves folder.
     * Falls back to a folder inside the world dir when the save layout isn't recognised.
     */
    public static Path defaultBackupDir(World world) {
        // Second resolution: two calls within the same second produce the same folder, and
        // REPLACE_EXISTING then overwrites earlier copies.
        String ts = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss"));
        Path save = world.saveDir();
        // For save = X/Saves/MySave this gives X/ChunkEditorBackups/MySave/<world>/<ts>. Two
        // levels above the save must exist.
        if (save != null && save.getParent() != null && save.getParent().getParent() != null) {
            return save.getParent().getParent().resolve("ChunkEditorBackups")
                    .resolve(save.getFileName().toString())
                    .resolve(world.worldDir().getFileName().toString()).resolve(ts);
        }
        // Here the backups sit inside the world folder itself.
        return world.worldDir().resolve("chunk_editor_backups").resolve(ts);
    }

    /**
     * Evicts every still-stored chunk identified by {@code keys} (others are ignored).
     *
     * @param compact   also rewrite each affected region tightly (smaller on disk)
     * @param backupDir when non-null, copy each affected region file here first
     */
    public static Result deleteChunks(World world, Collection<Long> keys, boolean compact, Path backupDir)
            throws IOException {
        // Group the requested slots by the region file that owns them.
        Map<RegionFile, Set<Integer>> byRegion = new HashMap<>();
        int count = 0;
        for (long k : keys) {
            World.Chunk c = world.chunk(k);
            // Keys with no loaded chunk are ignored and not counted.
            if (c == null) continue;
            byRegion.computeIfAbsent(c.region(), r -> new HashSet<>()).add(c.slot());
            count++;
        }
        // When nothing matches, no backup folder is created and the result carries a null
        // backupDir.
        if (byRegion.isEmpty()) return new Result(0, 0, 0, null);

        // Every backup is copied before any region is changed, so a failed copy throws with
        // nothing modified yet.
        if (backupDir != null) {
            Files.createDirectories(backupDir);
            for (RegionFile rf : byRegion.keySet()) {
                // Copies keep the region's file name, so backups from different worlds must not
                // share one folder.
                Files.copy(rf.path(), backupDir.resolve(rf.path().getFileName()),
                        StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
            }
        }

        int modified = 0;
        int deleted = 0;
        for (Map.Entry<RegionFile, Set<Integer>> e : byRegion.entrySet()) {
            // A false result means the region file no longer exists. A failure partway leaves
            // earlier regions already changed, and those are covered by the backup.
            boolean stillExists = e.getKey().removeChunks(e.getValue(), compact);
            if (stillExists) modified++;
            else deleted++;
        }
        return new Result(count, modified, deleted, backupDir);
    }
}
