/*
 * Covers the terrain view from end to end: block colours read from an assets zip and cached as
 * JSON, and one region image rendered from chunk data. It also checks the column data parsed from
 * a single chunk and the background service that renders every region, caches PNG files and clears
 * deleted chunks. Tests on damaged or deleted data work on copies in the temporary folder. Colour
 * checks compare against the sample save's known heights and water level rather than fixed pixel
 * values.
 */
package com.solvolix.hytalechunkeditor.terrain;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solvolix.hytalechunkeditor.RegionFile;
import com.solvolix.hytalechunkeditor.Samples;
import com.solvolix.hytalechunkeditor.World;
import com.solvolix.hytalechunkeditor.WorldSaver;
import com.solvolix.hytalechunkeditor.stubs.SampleSave;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/** Terrain view: colours from Assets.zip, rendering from the chunk data, the background service and its cache. */
class TerrainTest {
    /**
     * The pixel colour, with full alpha, that the renderer gives a chunk whose data cannot be
     * read.
     */
    private static final int DAMAGED = 0xFF5B2C6F;
    @TempDir Path tmp;

    @Test
    void blockColorsComeFromAssetsZipAndTheCache() throws IOException {
        Path zip = SampleSave.assetsZip(Samples.appData());
        // Loading with a cache folder also writes blockcolors.json there, which the second half of
        // the test edits.
        BlockColors colors = BlockColors.load(zip, tmp);
        assertEquals(0x7D7468, colors.block("Rock_Stone_Mossy").rgb(), "inherited from its Parent");
        assertEquals(100, colors.block("Soil_Grass").biomeTintPct());
        assertTrue(colors.block("Plant_Grass_Tall").transparent());
        assertTrue(colors.block("Empty").transparent());
        assertFalse(colors.fluid("Water").transparent());
        assertEquals(0x6AA84F, BlockColors.empty().block("Soil_Grass").rgb(), "keyword guess without a zip");

        Path cache = tmp.resolve("blockcolors.json");
        JsonObject json = JsonParser.parseString(Files.readString(cache)).getAsJsonObject();
        // Writes a marker value into the cached entry; reloading returns it, so a cache that is
        // present is used in place of the zip's colours.
        json.getAsJsonObject("blocks").getAsJsonObject("Rock_Stone").addProperty("rgb", 0x123456);
        Files.writeString(cache, json.toString());
        assertEquals(0x123456, BlockColors.load(zip, tmp).block("Rock_Stone").rgb());
    }

    @Test
    void regionRendersLandWaterAndDamagedChunks() throws IOException {
        Path dir = Samples.copy(SampleSave.SAVE, SampleSave.WORLD, tmp);
        RegionFile rf = World.load(dir).chunkAt(0, 0).region();
        // Spoil the body of chunk 0,0's blob (slot 0, whose table entry follows the header).
        try (RandomAccessFile f = new RandomAccessFile(rf.path().toFile(), "rw")) {
            // The first table entry, slot 0's, is read right after the header; it holds a 1-based
            // segment number, so that blob starts at the segments area plus (N - 1) segment sizes.
            f.seek(RegionFile.HEADER_LENGTH);
            long segments = RegionFile.HEADER_LENGTH + 4L * RegionFile.EXPECTED_BLOB_COUNT;
            // Skips 12 bytes into the blob before writing, so the zeros land in its body.
            f.seek(segments + (long) (f.readInt() - 1) * SampleSave.SEGMENT_SIZE + 12);
            f.write(new byte[64]);
        }
        BufferedImage img = new TerrainRenderer(BlockColors.load(SampleSave.assetsZip(Samples.appData()), null))
                .renderRegion(RegionFile.read(rf.path()));
        // Both corners of chunk 0,0's 32 by 32 pixel square show the damaged colour, so the whole
        // chunk is painted that way.
        assertEquals(DAMAGED, img.getRGB(3, 3));
        assertEquals(DAMAGED, img.getRGB(31, 31));

        int water = 0, land = 0, sand = 0;
        // Samples every third pixel from 32 on, skipping chunk 0,0's row and column of chunks, and
        // compares each with the height the sample save was built from.
        for (int z = 32; z < 256; z += 3) {
            for (int x = 32; x < 256; x += 3) {
                int h = SampleSave.height(x, z), c = img.getRGB(x, z);
                int r = c >> 16 & 0xFF, g = c >> 8 & 0xFF, b = c & 0xFF;
                assertEquals(0xFF, c >>> 24);
                // Heights from three below the water level up to one below it, and three or four
                // above it, fall in no branch and are not checked.
                if (h < SampleSave.WATER_LEVEL - 3) {
                    assertTrue(b > g && b > r, "water at " + x + "," + z);
                    water++;
                } else if (h >= SampleSave.WATER_LEVEL && h <= SampleSave.WATER_LEVEL + 2) {
                    // Sand, brighter where it stands above its west and north neighbours (water
                    // columns count at the water's surface), darker below them.
                    int slope = 2 * h - Math.max(SampleSave.WATER_LEVEL, SampleSave.height(x - 1, z))
                            - Math.max(SampleSave.WATER_LEVEL, SampleSave.height(x, z - 1));
                    // The sign of the packed colour's difference from 0xE4D29C must match the
                    // slope's sign, so flat sand equals that value exactly.
                    assertEquals(Integer.signum(slope), Integer.signum((c & 0xFFFFFF) - 0xE4D29C), "sand at " + x + "," + z);
                    sand++;
                } else if (h > SampleSave.WATER_LEVEL + 4) {
                    assertTrue(b < g && b < r, "land at " + x + "," + z);
                    land++;
                }
            }
        }
        // Each kind must appear often enough that the colour checks above were really exercised.
        assertTrue(water > 50 && land > 50 && sand > 5, water + " water, " + land + " land, " + sand + " sand");
        // A pixel with no stored chunk stays 0, fully transparent.
        assertEquals(0, img.getRGB(1023, 1023), "no chunk there");
    }

    private static boolean air(String key) {
        // A missing key and Empty both count as air.
        return key == null || key.equals("Empty");
    }

    @Test
    void chunkDataGivesEachColumnsSurfaceWaterAndTint() throws IOException {
        World w = World.load(Samples.world(SampleSave.SAVE, SampleSave.WORLD));
        // A chunk on a shore: some of its columns lie under water.
        World.Chunk c = w.chunks().stream().filter(k -> SampleSave.height(k.x() * 32, k.z() * 32) < SampleSave.WATER_LEVEL - 3
                && SampleSave.height(k.x() * 32 + 31, k.z() * 32 + 31) > SampleSave.WATER_LEVEL + 3).findFirst().orElseThrow();
        ChunkData cd;
        try (FileChannel ch = c.region().openRead()) {
            // Reads the blob through an open channel, inflates it to the uncompressed size the
            // region records for that slot, then parses it.
            cd = ChunkData.parse(ChunkData.decompress(c.region().readCompressed(ch, c.slot()), c.region().uncompressedSize(c.slot())));
        }
        int water = 0;
        for (int z = 0; z < 32; z++) {
            for (int x = 0; x < 32; x++) {
                int h = SampleSave.height(c.x() * 32 + x, c.z() * 32 + z);
                // The surface block is at the column's height, with air two blocks above.
                assertFalse(air(cd.blockAt(x, h, z)), x + "," + z);
                assertTrue(air(cd.blockAt(x, h + 2, z)), x + "," + z);
                String fluid = cd.fluidAt(x, SampleSave.WATER_LEVEL, z);
                // At the water level the fluid is Water exactly where the column lies below it,
                // and air elsewhere.
                assertTrue(h < SampleSave.WATER_LEVEL ? "Water".equals(fluid) : air(fluid), x + "," + z);
                if (h < SampleSave.WATER_LEVEL) water++;
                // Tint is stored per column with z as the row, so column x,z is at z * 32 + x;
                // each value must be one of the two sample biome values.
                assertTrue(cd.tint()[z * 32 + x] == SampleSave.BIOMES[0] || cd.tint()[z * 32 + x] == SampleSave.BIOMES[1]);
            }
        }
        // A count strictly between 0 and 1024 proves the chunk has both wet and dry columns.
        assertTrue(water > 0 && water < 1024, water + " water columns");
    }

    @Test
    void serviceRendersCachesAndClearsDeletedChunks() throws Exception {
        // One second before now, so a cache PNG written in this run still passes the lastModified
        // check where file times are coarser than the clock.
        long start = System.currentTimeMillis() - 1000;
        Path dir = Samples.copy(SampleSave.TWIN_SAVE, "arena", tmp);
        World w = World.load(dir);
        TerrainService service = new TerrainService();
        CountDownLatch done = new CountDownLatch(1);
        service.start(w, new TerrainService.Listener() {
            @Override public void regionReady() {
            }

            @Override public void progress(int d, int total, String message) {
                // The run counts as finished at the progress report where done equals total and
                // the message is empty.
                if (d == total && message.isEmpty()) done.countDown();
            }
        });
        assertTrue(done.await(60, TimeUnit.SECONDS));
        // Region -1,0 renders at full region size, and thumbnails come at THUMB width.
        assertEquals(TerrainRenderer.REGION_PX, service.image(-1, 0).getWidth());
        assertEquals(TerrainService.THUMB, service.thumb(0, 0).getWidth());
        assertEquals(0xFF, service.image(0, 0).getRGB(5, 5) >>> 24);
        // The PNG for region -1,0 must exist in the cache and have been written in this run, not
        // left by an earlier one.
        try (Stream<Path> s = Files.walk(TerrainService.cacheRoot().resolve("regions"))) {
            assertTrue(s.anyMatch(p -> p.getFileName().toString().equals("-1.0.png")
                    && p.toFile().lastModified() >= start));
        }

        List<Long> keys = List.of(World.key(0, 0));
        // Zeroes chunk 0,0 on disk, then hands the reloaded world and the key to the service,
        // which clears just that chunk in its image: pixel 5,5 turns transparent while 37,5 in
        // chunk 1,0 stays opaque.
        WorldSaver.deleteChunks(w, keys, false, null);
        service.applyDeletions(World.load(dir), keys);
        assertEquals(0, service.image(0, 0).getRGB(5, 5));
        assertEquals(0xFF, service.image(0, 0).getRGB(32 + 5, 5) >>> 24);
    }
}
