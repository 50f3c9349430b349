package com.solvolix.hytalechunkeditor.terrain;

import io.airlift.compress.zstd.ZstdDecompressor;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/**
 * Decompressed and parsed terrain of one chunk: per-section paletted block and fluid data,
 * plus the per-column biome tint map. Index order is {@code y*1024 + z*32 + x}.
 */
public final class ChunkData {
    public static final int SECTIONS = 10;
    public static final int HEIGHT = 320;       // SECTIONS * 32

    /** palette index -> block key, per section; null when the section is empty */
    final String[][] blockPalette = new String[SECTIONS][];
    /** packed palette indices, per section */
    final byte[][] blockData = new byte[SECTIONS][];
    /** palette type of the section (0 = no block data) */
    final int[] blockType = new int[SECTIONS];

    final String[][] fluidPalette = new String[SECTIONS][];
    final byte[][] fluidData = new byte[SECTIONS][];
    final int[] fluidType = new int[SECTIONS];

    /** per-column biome tint, packed RGB (24-bit), index z*32+x; null when absent. */
    int[] tint;

    /**
     * One decompressor per thread, so render pool threads never share an instance.
     */
    private static final ThreadLocal<ZstdDecompressor> ZSTD = ThreadLocal.withInitial(ZstdDecompressor::new);

    /** Decompresses a chunk blob's payload (zstd). {@code uncompressedLength} comes from the header. */
    public static byte[] decompress(byte[] compressed, int uncompressedLength) {
        byte[] out = new byte[uncompressedLength];
        int n = ZSTD.get().decompress(compressed, 0, compressed.length, out, 0, out.length);
        // A short result would leave trailing zeros in out, so it fails instead.
        if (n != uncompressedLength)
            throw new IllegalStateException("zstd size mismatch " + n + " != " + uncompressedLength);
        return out;
    }

    public static ChunkData parse(byte[] bson) {
        Map<String, Object> root = Bson.parse(bson, 0, bson.length);
        ChunkData cd = new ChunkData();

        Object secs = Bson.path(root, "Components", "ChunkColumn", "Sections");
        if (secs instanceof List<?> list) {
            // Sections past SECTIONS are ignored, and missing ones keep type 0.
            for (int i = 0; i < Math.min(SECTIONS, list.size()); i++) {
                Object comps = Bson.path(list.get(i), "Components");
                Object b = Bson.path(comps, "Block", "Data");
                // The type byte sits at offset 4, so shorter block data is ignored and the section
                // keeps type 0.
                if (b instanceof byte[] d && d.length >= 5) cd.readBlockSection(i, d);
                Object f = Bson.path(comps, "Fluid", "Data");
                if (f instanceof byte[] d && d.length >= 1) cd.readFluidSection(i, d);
            }
        }

        Object bc = Bson.path(root, "Components", "BlockChunk", "Data");
        Object bv = Bson.path(root, "Components", "BlockChunk", "Version");
        if (bc instanceof byte[] d) {
            // A missing or non-integer version counts as 4, which skips the legacy list.
            try { cd.tint = readTint(d, bv instanceof Integer v ? v : 4); }
            catch (RuntimeException e) { cd.tint = null; }   // tint is cosmetic — never fail the chunk over it
        }
        return cd;
    }

    private void readBlockSection(int s, byte[] data) {
        ByteBuffer bb = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN);
        int type = data[4];
        blockType[s] = type;
        if (type == 0) return;                      // an empty section carries no palette or indices
        bb.position(5);
        blockPalette[s] = readPalette(bb, type);
        blockData[s] = readIndices(bb, type);
    }

    private void readFluidSection(int s, byte[] data) {
        ByteBuffer bb = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN);
        int type = data[0];
        fluidType[s] = type;
        if (type == 0) return;
        bb.position(1);
        fluidPalette[s] = readPalette(bb, type);
        fluidData[s] = readIndices(bb, type);
    }

    /** Palette: u16 count, then {keyId, keyLen, key bytes, u16} per entry. */
    private static String[] readPalette(ByteBuffer bb, int type) {
        int count = Short.toUnsignedInt(bb.getShort());
        // Sized to the whole id range of the type, so any id read from the indices can be looked
        // up without a bounds check. Ids that were never listed stay null.
        String[] keys = new String[type == 3 ? 65536 : 256];
        for (int i = 0; i < count; i++) {
            int id = type == 3 ? Short.toUnsignedInt(bb.getShort()) : Byte.toUnsignedInt(bb.get());
            int len = Short.toUnsignedInt(bb.getShort());
            byte[] s = new byte[len];
            bb.get(s);
            // Two bytes per entry are read and discarded to reach the next entry.
            bb.getShort(); // skipped per-entry field
            keys[id] = new String(s, StandardCharsets.UTF_8);
        }
        return keys;
    }

    /** 32×32×32 packed palette indices (kind 1 = 4-bit nibbles, 2 = 8-bit, 3 = 16-bit). */
    private static byte[] readIndices(ByteBuffer bb, int type) {
        int len = switch (type) {
            // A section holds 32768 voxels: half a byte each for type 1, one byte for type 2, two
            // big-endian bytes for type 3.
            case 1 -> 16384;
            case 2 -> 32768;
            case 3 -> 65536;
            default -> throw new IllegalArgumentException("palette type " + type);
        };
        byte[] out = new byte[len];
        bb.get(out);
        return out;
    }

    /** Tint map: header, key palette (older versions carry an extra list first), then 32×32 indices packed at 10 bits. */
    private static int[] readTint(byte[] data, int version) {
        ByteBuffer bb = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        bb.position(1); // skip tintType
        if (version < 4) {           // legacy packed section-key list
            int c = Short.toUnsignedInt(bb.getShort());
            bb.position(bb.position() + c * 2);
            int len = bb.getInt();
            bb.position(bb.position() + len);
        }
        int count = Short.toUnsignedInt(bb.getShort());
        // Keeps at least one slot, so with a count of 0 every column still resolves to keys[0] =
        // 0.
        int[] keys = new int[Math.max(1, count)];
        for (int i = 0; i < count; i++) keys[i] = bb.getInt();
        int len = bb.getInt();
        byte[] bits = new byte[len];
        bb.get(bits);

        int[] out = new int[32 * 32];
        for (int i = 0; i < out.length; i++) {
            // Column i starts at bit i*10, so 1024 columns need 1280 bytes. An id past the palette
            // maps to 0.
            int idx = readBits(bits, i * 10, 10);
            out[i] = idx < keys.length ? keys[idx] : 0;
        }
        return out;
    }

    /** LSB-first bit extraction. */
    private static int readBits(byte[] arr, int bitPos, int bits) {
        int value = 0, shift = 0;
        while (bits > 0) {
            int byteIdx = bitPos >> 3, bitOff = bitPos & 7;
            // Bits past the end of the array read as 0 instead of throwing.
            if (byteIdx >= arr.length) break;
            int take = Math.min(8 - bitOff, bits);
            // For bitPos 10, the first pass takes the top 6 bits of byte 1 and the second takes
            // the low 4 bits of byte 2, shifted up by 6.
            value |= (((arr[byteIdx] & 0xFF) >>> bitOff) & ((1 << take) - 1)) << shift;
            shift += take;
            bits -= take;
            bitPos += take;
        }
        return value;
    }

    /** palette index of the voxel at flat {@code index} ({@code y*1024 + z*32 + x}); 0 for an unknown type. */
    static int idAt(int type, byte[] data, int index) {
        return switch (type) {
            // Two voxels share a byte. An even index takes the high nibble and an odd one the low
            // nibble, so index 5 reads the low nibble of byte 2.
            case 1 -> (data[index >> 1] >> (((index & 1) ^ 1) << 2)) & 0xF;
            case 2 -> data[index] & 0xFF;
            case 3 -> ((data[index << 1] & 0xFF) << 8) | (data[(index << 1) + 1] & 0xFF);
            default -> 0;
        };
    }

    /** Block key at local (x,z) column and absolute {@code y}, or null for air / empty section. */
    public String blockAt(int x, int y, int z) {
        // y must lie in 0..HEIGHT-1. Any other value gives a section outside 0..9 and the array
        // access throws.
        int s = y >> 5;
        if (blockType[s] == 0) return null;
        int id = idAt(blockType[s], blockData[s], ((y & 31) << 10) | (z << 5) | x);
        return blockPalette[s][id];
    }

    /** Fluid key at local (x,z) column and absolute {@code y}, or null. */
    public String fluidAt(int x, int y, int z) {
        int s = y >> 5;
        if (fluidType[s] == 0) return null;
        int id = idAt(fluidType[s], fluidData[s], ((y & 31) << 10) | (z << 5) | x);
        return fluidPalette[s][id];
    }

    /** per-column biome tint packed RGB (24-bit), index z*32+x; null when absent. */
    public int[] tint() { return tint; }
}
