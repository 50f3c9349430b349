/*
 * Checks the program's file work against save folders on disk: the scan behind Open World, loading
 * regions, players and warnings, two ways of deleting chunks, and backups. It also checks whether
 * another process holds a world through its lock file, and saves and loads the selection file.
 * Sample saves come from Samples. Each test that changes a save works on a copy in its temporary
 * folder, so the shared samples stay as written.
 */
package com.solvolix.hytalechunkeditor;

import com.solvolix.hytalechunkeditor.stubs.SampleSave;
import com.solvolix.hytalechunkeditor.terrain.BlockColors;
import com.solvolix.hytalechunkeditor.terrain.TerrainRenderer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/** Open World, Load, Save and the selection files: the program's work on the files that the game leaves. */
class WorldFilesTest {
    @TempDir Path tmp;

    @Test
    void openWorldScanListsWorldsNewestFirstAndResolvesFolders() throws IOException {
        Path saves = SampleSave.savesDir(Samples.appData());
        // Each entry gives save, world and region file count, newest first.
        List<OpenWorldDialog.Entry> worlds = OpenWorldDialog.scan(saves);
        assertEquals(List.of("Riverlands/default/5", "Twin Worlds/arena/2", "Twin Worlds/meadow/1"),
                worlds.stream().map(e -> e.save() + "/" + e.world() + "/" + e.regionFiles()).toList());
        // A world whose chunks folder is empty is not listed at all.
        Files.createDirectories(tmp.resolve("Empty/universe/worlds/void/chunks"));
        assertEquals(List.of(), OpenWorldDialog.scan(tmp));
        // A region file that can't be read is counted, and the scan goes on past it.
        Files.createSymbolicLink(Files.createDirectories(tmp.resolve("Broken/universe/worlds/w/chunks"))
                .resolve("0.0.region.bin"), tmp.resolve("gone"));
        // Only this save is found, since the empty one created above still sits in the same
        // folder.
        assertEquals(List.of("Broken/w/1"), OpenWorldDialog.scan(tmp).stream()
                .map(e -> e.save() + "/" + e.world() + "/" + e.regionFiles()).toList());

        Path world = Samples.world(SampleSave.SAVE, SampleSave.WORLD);
        // The world folder itself, its chunks folder and the save folder all resolve to the same
        // world folder; this save holds one world.
        assertEquals(world, OpenWorldDialog.resolveWorldDir(null, world));
        assertEquals(world, OpenWorldDialog.resolveWorldDir(null, world.resolve("chunks")));
        assertEquals(world, OpenWorldDialog.resolveWorldDir(null, saves.resolve(SampleSave.SAVE)));
    }

    @Test
    void loadReadsChunksPlayersAndWarnsAboutTheBrokenFile() throws IOException {
        World w = World.load(Samples.world(SampleSave.SAVE, SampleSave.WORLD));
        // The scan counts five region files for this world; four load and the fifth becomes the
        // single warning below.
        assertEquals(4, w.regions().size());
        World.Chunk c = w.chunkAt(-1, -1);
        assertEquals(-1, c.region().regionX());
        assertEquals(-1, c.region().regionZ());
        // Chunk -1,-1 sits at local 31,31 of region -1,-1, which gives slot 31 * 32 + 31 = 1023.
        assertEquals(1023, c.slot());
        assertTrue(c.size() > 0);
        assertEquals(c, w.chunk(World.key(-1, -1)));
        assertNotNull(w.chunkAt(3, -2));
        // Chunk 31,31 lies inside region 0,0 but is not stored, so chunkAt returns null.
        assertNull(w.chunkAt(31, 31));
        // Player markers carry a name and x and z positions; Set.copyOf makes the check ignore
        // their order.
        assertEquals(Set.of(new World.PlayerMarker("Alice", 120.5, -64.25), new World.PlayerMarker("Bob", -200, 150)),
                Set.copyOf(w.players()));
        assertEquals(1, w.warnings().size());
        assertTrue(w.warnings().get(0).startsWith(SampleSave.BAD_REGION + ": Bad magic"));

        // The temporary folder has no chunks folder, so load fails with an IOException.
        IOException e = assertThrows(IOException.class, () -> World.load(tmp));
        assertTrue(e.getMessage().startsWith("No 'chunks' folder"));
    }

    @Test
    void deleteByZeroingKeepsTheFileAfterBackingItUp() throws IOException {
        Path dir = Samples.copy(SampleSave.SAVE, SampleSave.WORLD, tmp);
        World w = World.load(dir);
        Path region = dir.resolve("chunks/0.0.region.bin");
        byte[] before = Files.readAllBytes(region);
        // The default backup folder is placed beside the Saves folder of the copy, under
        // ChunkEditorBackups, then the save and world names.
        Path backup = WorldSaver.defaultBackupDir(w);
        assertTrue(backup.startsWith(tmp.resolve("ChunkEditorBackups").resolve(SampleSave.SAVE).resolve(SampleSave.WORLD)));

        // false chooses zeroing; of the three keys only 0,0 and 1,0 are stored, so the result
        // counts 2 chunks in one region file.
        WorldSaver.Result r = WorldSaver.deleteChunks(w,
                List.of(World.key(0, 0), World.key(1, 0), World.key(31, 31)), false, backup);
        assertEquals(new WorldSaver.Result(2, 1, 0, backup), r);
        // The backup holds the region file byte for byte as it was before deletion, and the file
        // keeps its length.
        assertArrayEquals(before, Files.readAllBytes(backup.resolve("0.0.region.bin")));
        assertEquals(before.length, Files.size(region));
        World reloaded = World.load(dir);
        assertNull(reloaded.chunkAt(0, 0));
        assertNull(reloaded.chunkAt(1, 0));
        // Only the named chunks go: neighbour 2,0 survives and the count drops by exactly 2.
        assertNotNull(reloaded.chunkAt(2, 0));
        assertEquals(w.chunkCount() - 2, reloaded.chunkCount());
    }

    @Test
    void compactionShrinksTheFileAndDeletesARegionLeftEmpty() throws IOException {
        Path dir = Samples.copy(SampleSave.TWIN_SAVE, "arena", tmp);
        World w = World.load(dir);
        Path region = dir.resolve("chunks/0.0.region.bin");
        long size = Files.size(region);
        List<Long> keys = new ArrayList<>(List.of(World.key(0, 0), World.key(1, 0)));
        // Adds every chunk west of x = 0, which empties region -1,0: 2 + 24 = 26 keys in all.
        for (World.Chunk c : w.chunks()) if (c.x() < 0) keys.add(c.key());

        // true chooses compaction; the 26 chunks all count, and the null backup folder passes
        // through to the result.
        assertEquals(new WorldSaver.Result(26, 1, 1, null), WorldSaver.deleteChunks(w, keys, true, null));
        assertFalse(Files.exists(dir.resolve("chunks/-1.0.region.bin")));
        assertTrue(Files.size(region) < size);
        World reloaded = World.load(dir);
        // The 24 chunks of region 0,0, less the two deleted, leave 22.
        assertEquals(22, reloaded.chunkCount());
        assertNull(reloaded.chunkAt(1, 0));
        // Renders the one region left and samples pixel 69,5, inside chunk 2,0: it must be opaque
        // and not the damaged colour, so chunks kept through compaction still read.
        int survivor = new TerrainRenderer(BlockColors.empty()).renderRegion(reloaded.regions().get(0)).getRGB(2 * 32 + 5, 5);
        assertEquals(0xFF, survivor >>> 24);
        assertNotEquals(0xFF5B2C6F, survivor);
    }

    @Test
    void worldIsInUseWhileAnotherProcessHoldsItsLock() throws Exception {
        World w = World.load(Samples.copy(SampleSave.TWIN_SAVE, "arena", tmp));
        assertFalse(w.isInUse());
        Path lock = w.saveDir().resolve(".world.lock");
        // Starts a second JVM with this test's class path running LockHolder, so the lock comes
        // from another process.
        Process game = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), LockHolder.class.getName(), lock.toString()).start();
        try {
            // Reading the locked line waits until the child holds the lock before checking.
            assertEquals("locked", new BufferedReader(new InputStreamReader(game.getInputStream())).readLine());
            assertTrue(w.isInUse());
        } finally {
            // Ending the child releases its lock, which is why isInUse turns false again
            // afterwards.
            game.destroy();
            game.waitFor();
        }
        assertFalse(w.isInUse());
    }

    /** Holds a save's lock the way the running game does, from another process. */
    static final class LockHolder {
        public static void main(String[] args) throws Exception {
            // CREATE makes the lock file if the save has none; the lock lasts while the channel is
            // open.
            try (FileChannel ch = FileChannel.open(Path.of(args[0]), StandardOpenOption.CREATE, StandardOpenOption.WRITE)) {
                ch.lock();
                System.out.println("locked");
                // Keeps the lock for up to a minute unless the test ends the process first.
                Thread.sleep(60_000);
            }
        }
    }

    @Test
    void selectionFileRoundTripsAndRejectsBadFiles() throws IOException {
        World w = World.load(Samples.world(SampleSave.TWIN_SAVE, "arena"));
        Path file = tmp.resolve("sel" + SelectionFile.EXTENSION);
        Set<Long> selected = Set.of(World.key(-4, 0), World.key(3, 5));
        Set<Long> marked = Set.of(World.key(-1, 2));
        // Saves selection and marks with the world's identity, then reads back the description,
        // the absolute normalised world folder and both key sets.
        SelectionFile.save(file, w, selected, marked);
        SelectionFile.Loaded loaded = SelectionFile.load(file);
        assertEquals("Twin Worlds / arena", loaded.world());
        assertEquals(w.worldDir().toAbsolutePath().normalize(), loaded.worldDir());
        assertEquals(selected, loaded.selected());
        assertEquals(marked, loaded.markedForDeletion());

        // A cut-off JSON text, an empty file and a formatVersion of 2 must each fail with an
        // IOException rather than load.
        for (String bad : new String[]{"{\"selected\": [[1,", "", "{\"formatVersion\": 2, \"selected\": []}"}) {
            Files.writeString(file, bad);
            assertThrows(IOException.class, () -> SelectionFile.load(file), bad);
        }
    }
}
