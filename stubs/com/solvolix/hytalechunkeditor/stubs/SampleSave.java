/*
 * STAND-IN for the game. The game itself is not rebuilt here: this program only writes the kind of
 * files that the game leaves on disk, worked out from the editor's own readers (RegionFile,
 * ChunkData, Bson, World.loadPlayers, OpenWorldDialog, BlockColors.load), so that the editor can be
 * tried and tested on this machine.
 *
 * Run with the built jar on the class path:
 *   java -cp target/hytale-chunk-editor-1.0.jar stubs/com/solvolix/hytalechunkeditor/stubs/SampleSave.java OUT
 * and start the editor with APPDATA=OUT. It writes:
 *   OUT/Hytale/UserData/Saves/Riverlands      one world "default" (4 regions around 0,0, two players,
 *                                             a preview.png and one broken file named like a region)
 *   OUT/Hytale/UserData/Saves/Twin Worlds     two worlds, "arena" and "meadow"
 *   OUT/Hytale/install/release/package/game/latest/Assets.zip   block and fluid definitions
 */
package com.solvolix.hytalechunkeditor.stubs;

import com.solvolix.hytalechunkeditor.RegionFile;
import com.solvolix.hytalechunkeditor.World;

import io.airlift.compress.zstd.ZstdCompressor;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

public final class SampleSave {

    public static final String SAVE = "Riverlands";
    public static final String WORLD = "default";
    public static final String TWIN_SAVE = "Twin Worlds";
    public static final String[] TWIN_WORLDS = {"arena", "meadow"};
    /** Name of the file in the first world that looks like a region file and is not one. */
    public static final String BAD_REGION = "2.2.region.bin";
    public static final int SEGMENT_SIZE = 4096;
    public static final int WATER_LEVEL = 62;

    /** Block palette of every chunk; index 0 is air. */
    public static final String[] BLOCKS = {"Empty", "Rock_Stone", "Rock_Stone_Mossy", "Soil_Dirt", "Soil_Grass",
            "Soil_Sand", "Plant_Grass_Tall"};
    private static final int STONE = 1, MOSSY = 2, DIRT = 3, GRASS = 4, SAND = 5, PLANT = 6;
    public static final String[] FLUIDS = {"Empty", "Water"};
    /** The chunks' biome tints (packed RGB). */
    public static final int[] BIOMES = {0x6FB84E, 0xC2B45A};

    private SampleSave() {
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            System.err.println("usage: SampleSave OUT   (then start the editor with APPDATA=OUT)");
            System.exit(2);
        }
        write(Path.of(args[0]));
        System.out.println("Sample saves written to " + savesDir(Path.of(args[0])));
    }

    public static Path savesDir(Path out) {
        return out.resolve("Hytale").resolve("UserData").resolve("Saves");
    }

    public static Path worldDir(Path out, String save, String world) {
        return savesDir(out).resolve(save).resolve("universe").resolve("worlds").resolve(world);
    }

    public static Path assetsZip(Path out) {
        return out.resolve("Hytale").resolve("install").resolve("release").resolve("package").resolve("game")
                .resolve("latest").resolve("Assets.zip");
    }

    /** Writes both saves and the Assets.zip under {@code out}. */
    public static void write(Path out) throws IOException {
        long now = System.currentTimeMillis();
        long hour = 3_600_000L;

        // The first save: a round island of about 600 chunks across regions -1..0 on both axes.
        Path world = worldDir(out, SAVE, WORLD);
        Map<Long, byte[]> island = new TreeMap<>();
        for (int cx = -18; cx < 18; cx++) {
            for (int cz = -18; cz < 18; cz++) {
                double a = Math.atan2(cz + 0.5, cx + 0.5);
                if (Math.hypot(cx + 0.5, cz + 0.5) < 14 + 3 * Math.sin(a * 5)) island.put(World.key(cx, cz), chunk(cx, cz));
            }
        }
        writeRegions(world.resolve("chunks"), island, now - hour);
        Files.writeString(world.resolve("chunks").resolve(BAD_REGION), "This file only carries a region file's name.\n");
        Files.setLastModifiedTime(world.resolve("chunks").resolve(BAD_REGION), FileTime.fromMillis(now - hour));
        Path players = savesDir(out).resolve(SAVE).resolve("universe").resolve("players");
        Files.createDirectories(players);
        // Alice is in this world now (live Transform); Bob is elsewhere, his position here is saved.
        Files.writeString(players.resolve("4a1c0f2e-0000-4000-8000-000000000001.json"), player("Alice", WORLD,
                "\"Transform\": {\"Position\": {\"X\": 120.5, \"Y\": 80.0, \"Z\": -64.25}},", ""));
        Files.writeString(players.resolve("4a1c0f2e-0000-4000-8000-000000000002.json"), player("Bob", "elsewhere",
                "\"Transform\": {\"Position\": {\"X\": 9000.0, \"Y\": 70.0, \"Z\": 9000.0}},",
                "\"PerWorldData\": {\"" + WORLD + "\": {\"LastPosition\": {\"X\": -200.0, \"Y\": 70.0, \"Z\": 150.0}}}"));
        writePreview(savesDir(out).resolve(SAVE).resolve("preview.png"));

        // The second save: two small worlds, older than the first save.
        for (int w = 0; w < TWIN_WORLDS.length; w++) {
            Map<Long, byte[]> patch = new TreeMap<>();
            int x0 = w == 0 ? -4 : 40;
            for (int cx = x0; cx < x0 + 8; cx++) {
                for (int cz = 0; cz < 6; cz++) patch.put(World.key(cx, cz), chunk(cx, cz));
            }
            writeRegions(worldDir(out, TWIN_SAVE, TWIN_WORLDS[w]).resolve("chunks"), patch, now - (w + 1) * 24 * hour);
        }

        writeAssets(assetsZip(out));
    }

    private static String player(String name, String currentWorld, String transform, String perWorld) {
        return "{\n  \"Components\": {\n    \"Nameplate\": {\"Text\": \"" + name + "\"},\n    " + transform
                + "\n    \"Player\": {\"PlayerData\": {\"World\": \"" + currentWorld + "\""
                + (perWorld.isEmpty() ? "" : ", " + perWorld) + "}}\n  }\n}\n";
    }

    // ---- terrain ---------------------------------------------------------------------------

    /** Surface height of the world column at block x, z. */
    public static int height(int x, int z) {
        return (int) Math.round(66 + 22 * Math.sin(x / 90.0) * Math.cos(z / 70.0) + 10 * Math.sin((x + z) / 37.0)
                + 4 * Math.sin(x / 11.0 + z / 13.0));
    }

    /** Palette index of the block at block x, y, z of a column whose surface is at h (0 = air). */
    private static int block(int x, int y, int z, int h) {
        if (y > h + 1) return 0;
        if (y == h + 1) return h > WATER_LEVEL + 2 && h <= 92 && Math.floorMod(x * 7 + z * 13, 5) == 0 ? PLANT : 0;
        if (y < h - 3) return STONE;
        if (h > 92) return y == h && Math.floorMod(x + z, 3) == 0 ? MOSSY : STONE;
        if (h <= WATER_LEVEL + 2) return SAND;
        return y == h ? GRASS : DIRT;
    }

    /** The zstd-compressed BSON blob of one chunk, as ChunkData reads it. */
    static byte[] chunk(int cx, int cz) {
        int[] heights = new int[1024];
        int top = WATER_LEVEL;
        for (int i = 0; i < 1024; i++) {
            heights[i] = height(cx * 32 + (i & 31), cz * 32 + (i >> 5));
            top = Math.max(top, heights[i] + 1);
        }
        List<Object> sections = new ArrayList<>();
        for (int s = 0; s < 10; s++) {
            byte[] blocks = new byte[16384];
            byte[] water = new byte[16384];
            boolean anyBlock = false, anyWater = false;
            for (int ly = 0; ly < 32 && s * 32 + ly <= top; ly++) {
                int y = s * 32 + ly;
                for (int z = 0; z < 32; z++) {
                    for (int x = 0; x < 32; x++) {
                        int wx = cx * 32 + x, wz = cz * 32 + z;
                        int index = (ly << 10) | (z << 5) | x;
                        int h = heights[(z << 5) | x];
                        int b = block(wx, y, wz, h);
                        int f = b == 0 && y <= WATER_LEVEL && y > h ? 1 : 0;
                        anyBlock |= b != 0;
                        anyWater |= f != 0;
                        // Two voxels to a byte, the even index in the high nibble.
                        int shift = (index & 1) == 0 ? 4 : 0;
                        blocks[index >> 1] |= (byte) (b << shift);
                        water[index >> 1] |= (byte) (f << shift);
                    }
                }
            }
            ByteArrayOutputStream block = new ByteArrayOutputStream();
            block.writeBytes(new byte[4]);
            section(block, anyBlock ? BLOCKS : null, blocks);
            ByteArrayOutputStream fluid = new ByteArrayOutputStream();
            section(fluid, anyWater ? FLUIDS : null, water);
            sections.add(Map.of("Components", Map.of("Block", Map.of("Data", block.toByteArray()),
                    "Fluid", Map.of("Data", fluid.toByteArray()))));
        }
        Map<String, Object> components = new LinkedHashMap<>();
        components.put("ChunkColumn", Map.of("Sections", sections));
        components.put("BlockChunk", Map.of("Data", tint(cx, cz), "Version", 4));
        byte[] bson = bson(Map.of("Components", components));
        ZstdCompressor zstd = new ZstdCompressor();
        byte[] out = new byte[zstd.maxCompressedLength(bson.length)];
        int n = zstd.compress(bson, 0, bson.length, out, 0, out.length);
        ByteBuffer blob = ByteBuffer.allocate(RegionFile.BLOB_HEADER_LENGTH + n);
        blob.putInt(bson.length).putInt(n).put(out, 0, n);
        return blob.array();
    }

    /** Palette type 1 (4-bit): type, u16 count, {id, u16 length, key, u16} per entry, then the nibbles. */
    private static void section(ByteArrayOutputStream out, String[] palette, byte[] nibbles) {
        if (palette == null) {
            out.write(0);
            return;
        }
        ByteBuffer b = ByteBuffer.allocate(3 + palette.length * 40 + nibbles.length);
        b.put((byte) 1).putShort((short) palette.length);
        for (int i = 0; i < palette.length; i++) {
            byte[] k = palette[i].getBytes(StandardCharsets.UTF_8);
            b.put((byte) i).putShort((short) k.length).put(k).putShort((short) 0);
        }
        b.put(nibbles);
        out.write(b.array(), 0, b.position());
    }

    /** The biome tint map (little-endian): type, u16 count, int keys, int length, 10-bit indices. */
    private static byte[] tint(int cx, int cz) {
        byte[] bits = new byte[1280];
        for (int i = 0; i < 1024; i++) {
            int x = cx * 32 + (i & 31), z = cz * 32 + (i >> 5);
            int biome = Math.sin(x / 150.0) + Math.cos(z / 120.0) > 0.4 ? 1 : 0;
            for (int bit = 0; bit < 10; bit++) {
                if ((biome >> bit & 1) != 0) bits[(i * 10 + bit) >> 3] |= (byte) (1 << ((i * 10 + bit) & 7));
            }
        }
        ByteBuffer b = ByteBuffer.allocate(1 + 2 + 4 * BIOMES.length + 4 + bits.length).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) 1).putShort((short) BIOMES.length);
        for (int c : BIOMES) b.putInt(c);
        b.putInt(bits.length).put(bits);
        return b.array();
    }

    /** BSON, little-endian: documents, arrays, binary and int32, as Bson.java reads them. */
    @SuppressWarnings("unchecked")
    static byte[] bson(Map<String, Object> doc) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (Map.Entry<String, Object> e : doc.entrySet()) {
            Object v = e.getValue();
            byte[] value;
            int type;
            if (v instanceof Map<?, ?> m) {
                type = 0x03;
                value = bson((Map<String, Object>) m);
            } else if (v instanceof List<?> l) {
                type = 0x04;
                Map<String, Object> items = new LinkedHashMap<>();
                for (int i = 0; i < l.size(); i++) items.put(Integer.toString(i), l.get(i));
                value = bson(items);
            } else if (v instanceof byte[] d) {
                type = 0x05;
                value = le(5 + d.length).putInt(d.length).put((byte) 0).put(d).array();
            } else {
                type = 0x10;
                value = le(4).putInt((Integer) v).array();
            }
            body.write(type);
            body.writeBytes(e.getKey().getBytes(StandardCharsets.UTF_8));
            body.write(0);
            body.writeBytes(value);
        }
        return le(4 + body.size() + 1).putInt(4 + body.size() + 1).put(body.toByteArray()).put((byte) 0).array();
    }

    private static ByteBuffer le(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    // ---- region files ----------------------------------------------------------------------

    /** Writes the chunk blobs (keyed by chunk) into one region file per 32×32 chunks. */
    private static void writeRegions(Path chunksDir, Map<Long, byte[]> blobs, long modified) throws IOException {
        Files.createDirectories(chunksDir);
        Map<Long, Map<Integer, byte[]>> regions = new TreeMap<>();
        for (Map.Entry<Long, byte[]> e : blobs.entrySet()) {
            int cx = (int) (e.getKey() >> 32), cz = (int) (long) e.getKey();
            int size = RegionFile.REGION_SIZE;
            regions.computeIfAbsent(World.key(Math.floorDiv(cx, size), Math.floorDiv(cz, size)), k -> new TreeMap<>())
                    .put(RegionFile.slotFor(cx, cz), e.getValue());
        }
        for (Map.Entry<Long, Map<Integer, byte[]>> r : regions.entrySet()) {
            Path file = chunksDir.resolve(RegionFile.fileName((int) (r.getKey() >> 32), (int) (long) r.getKey()));
            writeRegion(file, r.getValue());
            Files.setLastModifiedTime(file, FileTime.fromMillis(modified));
        }
    }

    /** Header, 1-based segment table (slot = z*32+x), then each blob from the start of its own segments. */
    private static void writeRegion(Path file, Map<Integer, byte[]> blobsBySlot) throws IOException {
        int count = RegionFile.EXPECTED_BLOB_COUNT;
        ByteBuffer head = ByteBuffer.allocate(RegionFile.HEADER_LENGTH + count * 4);
        head.put(RegionFile.MAGIC).putInt(1).putInt(count).putInt(SEGMENT_SIZE);
        ByteArrayOutputStream segments = new ByteArrayOutputStream();
        int next = 1;
        for (Map.Entry<Integer, byte[]> e : blobsBySlot.entrySet()) {
            head.putInt(RegionFile.HEADER_LENGTH + e.getKey() * 4, next);
            int used = (e.getValue().length + SEGMENT_SIZE - 1) / SEGMENT_SIZE;
            segments.writeBytes(e.getValue());
            segments.writeBytes(new byte[used * SEGMENT_SIZE - e.getValue().length]);
            next += used;
        }
        try (OutputStream out = Files.newOutputStream(file)) {
            out.write(head.array());
            segments.writeTo(out);
        }
    }

    // ---- the save's picture and the game's assets ---------------------------------------------

    private static void writePreview(Path png) throws IOException {
        BufferedImage img = new BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 180; y++) {
            for (int x = 0; x < 320; x++) {
                int h = height(x * 3 - 480, y * 3 - 270);
                img.setRGB(x, y, h <= WATER_LEVEL ? 0x3A6FB8 : h > 92 ? 0x8C8478 : 0x4F9A3C + (h - WATER_LEVEL) * 0x010200);
            }
        }
        ImageIO.write(img, "png", png.toFile());
    }

    private static void writeAssets(Path zip) throws IOException {
        Map<String, String> files = new LinkedHashMap<>();
        files.put("Server/Item/Items/Rock/Rock_Stone.json",
                "{\"BlockType\": {\"Material\": \"Solid\", \"TextureComputedColor\": \"#7D7468\"}}");
        files.put("Server/Item/Items/Rock/Rock_Stone_Mossy.json",
                "{\"Parent\": \"Rock_Stone\", \"BlockType\": {\"Material\": \"Solid\"}}");
        files.put("Server/Item/Items/Soil/Soil_Dirt.json",
                "{\"BlockType\": {\"Material\": \"Solid\", \"TextureComputedColor\": \"#6B4F34\"}}");
        files.put("Server/Item/Items/Soil/Soil_Grass.json",
                "{\"BlockType\": {\"Material\": \"Solid\", \"TextureComputedColor\": \"#D8E6C8\", \"BiomeTintUp\": 100}}");
        files.put("Server/Item/Items/Soil/Soil_Sand.json",
                "{\"BlockType\": {\"Material\": \"Solid\", \"TextureComputedColor\": \"#E4D29C\"}}");
        files.put("Server/Item/Items/Plant/Plant_Grass_Tall.json",
                "{\"BlockType\": {\"DrawType\": \"Empty\", \"TextureComputedColor\": \"#FF00FF\"}}");
        files.put("Server/Item/Block/Fluids/Water.json", "{}");
        Files.createDirectories(zip.getParent());
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
            for (Map.Entry<String, String> e : files.entrySet()) {
                out.putNextEntry(new ZipEntry(e.getKey()));
                out.write(e.getValue().getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
    }
}
