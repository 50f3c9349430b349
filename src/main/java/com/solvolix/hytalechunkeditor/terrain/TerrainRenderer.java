/*
 * Turns parsed chunk terrain into a top-down colour map and assembles a region image. renderChunk
 * resolves each section's palette to colour info once, then scans every column downward for the
 * topmost opaque fluid and opaque block, blending fluid over ground by depth. renderRegion reads,
 * decompresses and parses each stored chunk of a region file, paints chunks that fail with a flat
 * marker colour, copies the per-chunk results into region-wide arrays, and only then hillshades
 * from heights so slopes carry across chunk borders.
 */
package com.solvolix.hytalechunkeditor.terrain;

import com.solvolix.hytalechunkeditor.RegionFile;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.Arrays;

/**
 * Renders chunks to a top-down colour map plus a height field used to shade the result:
 * <ul>
 *   <li>top surface = topmost non-transparent block's colour, tinted by the chunk biome where the
 *       block has a biome tint;</li>
 *   <li>fluid tops blended over the ground beneath, more opaque with depth;</li>
 *   <li>shading from the local height gradient.</li>
 * </ul>
 */
public final class TerrainRenderer {
    /** Side of a region image in pixels: 32 chunks × 32 blocks. */
    public static final int REGION_PX = 1024;

    /**
     * Per-chunk render result. Arrays are index {@code z*32+x}. {@code argb} is opaque (alpha 0xFF).
     */
    public record ChunkPixels(int[] argb, short[] height, boolean[] water) {}

    private final BlockColors colors;
    private static final int DAMAGED = 0xFF5B2C6F;   // ARGB — flags a chunk that failed to decode

    public TerrainRenderer(BlockColors colors) { this.colors = colors; }

    public BlockColors colors() { return colors; }

    public ChunkPixels renderChunk(ChunkData cd) {
        int[] argb = new int[32 * 32];
        short[] height = new short[32 * 32];
        boolean[] water = new boolean[32 * 32];

        // Palette keys are resolved to colour info once per section, so the per-voxel lookup below
        // is plain array indexing; top ends as the highest section holding blocks or fluid, or -1
        // when there is nothing to scan.
        BlockColors.Info[][] blockInfo = new BlockColors.Info[ChunkData.SECTIONS][];
        BlockColors.Info[][] fluidInfo = new BlockColors.Info[ChunkData.SECTIONS][];
        int top = -1;
        for (int s = 0; s < ChunkData.SECTIONS; s++) {
            if (cd.blockType[s] != 0) { blockInfo[s] = infos(cd.blockPalette[s], false); top = s; }
            if (cd.fluidType[s] != 0) { fluidInfo[s] = infos(cd.fluidPalette[s], true); top = Math.max(top, s); }
        }
        int[] tint = cd.tint;

        for (int z = 0; z < 32; z++) {
            for (int x = 0; x < 32; x++) {
                int col = (z << 5) | x;
                // -1 in fluidRgb or groundY marks that nothing has been found yet; fluidTop and
                // groundY are absolute y values.
                int fluidRgb = -1, fluidTop = -1, groundRgb = 0, groundY = -1;
                search:
                for (int s = top; s >= 0; s--) {
                    BlockColors.Info[] bi = blockInfo[s], fi = fluidInfo[s];
                    if (bi == null && fi == null) continue;
                    // Scanning ly from 31 down makes the first hit the topmost one; for example
                    // ly=5, x=3, z=2 gives idx 5*1024+2*32+3 = 5187.
                    for (int ly = 31; ly >= 0; ly--) {
                        int idx = (ly << 10) | col;
                        // Only the first opaque fluid is kept, but the scan goes on below it so
                        // the ground under the water is still found.
                        if (fi != null && fluidRgb < 0) {
                            BlockColors.Info f = fi[ChunkData.idAt(cd.fluidType[s], cd.fluidData[s], idx)];
                            if (f != null && !f.transparent()) { fluidRgb = f.rgb(); fluidTop = (s << 5) | ly; }
                        }
                        if (bi != null) {
                            BlockColors.Info b = bi[ChunkData.idAt(cd.blockType[s], cd.blockData[s], idx)];
                            if (b != null && !b.transparent()) {
                                groundRgb = tinted(b, tint == null ? -1 : (tint[col] & 0xFFFFFF));
                                groundY = (s << 5) | ly;
                                // The first opaque block ends the whole column search, so fluid
                                // lying below the ground is never seen.
                                break search;
                            }
                        }
                    }
                }

                int rgb;
                // Worked example: fluidTop 70 over groundY 60 gives depth 10 and opacity min(0.93,
                // 0.55+0.35) = 0.9; depth 11 or more hits the 0.93 cap. With no ground, the fluid
                // colour is used unmixed.
                if (fluidRgb >= 0 && fluidTop >= groundY) {
                    int depth = fluidTop - Math.max(groundY, 0);
                    double a = Math.min(0.93, 0.55 + depth * 0.035); // opacity builds with depth
                    rgb = groundY < 0 ? fluidRgb : mix(groundRgb, fluidRgb, a);
                    height[col] = (short) fluidTop;
                    water[col] = true;
                } else if (groundY >= 0) {
                    rgb = groundRgb;
                    height[col] = (short) groundY;
                } else {
                    // The height of an empty column stays 0, which the shading pass compares
                    // against like any other height.
                    rgb = 0x101010; // empty column
                }
                argb[col] = 0xFF000000 | rgb;
            }
        }
        return new ChunkPixels(argb, height, water);
    }

    private BlockColors.Info[] infos(String[] palette, boolean fluid) {
        // Output indices match palette indices; null keys stay null so the column scan skips them
        // like transparent entries.
        BlockColors.Info[] out = new BlockColors.Info[palette.length];
        for (int i = 0; i < palette.length; i++)
            if (palette[i] != null) out[i] = fluid ? colors.fluid(palette[i]) : colors.block(palette[i]);
        return out;
    }

    /** Blocks with a biome tint percentage blend their tint toward the chunk's biome colour. */
    private static int tinted(BlockColors.Info b, int biome) {
        // A negative tintRgb means no tint. For biome blending an untinted block starts from
        // white, so at 50% the tint becomes the midpoint of white and the biome colour; each
        // channel is then multiplied, e.g. channel 200 under tint 128 gives 200*128/255 = 100.
        int t = b.tintRgb();
        if (b.biomeTintPct() > 0 && biome >= 0) {
            int from = t < 0 ? 0xFFFFFF : t;
            t = mix(from, biome, b.biomeTintPct() / 100.0);
        }
        if (t < 0) return b.rgb();
        int c = b.rgb();
        int r = (((c >> 16) & 0xFF) * ((t >> 16) & 0xFF)) / 255;
        int g = (((c >> 8) & 0xFF) * ((t >> 8) & 0xFF)) / 255;
        int bl = ((c & 0xFF) * (t & 0xFF)) / 255;
        return (r << 16) | (g << 8) | bl;
    }

    /**
     * Per-channel linear blend: t=0 yields a, t=1 yields b; results are truncated toward zero and
     * carry no alpha.
     */
    static int mix(int a, int b, double t) {
        int r = (int) (((a >> 16) & 0xFF) * (1 - t) + ((b >> 16) & 0xFF) * t);
        int g = (int) (((a >> 8) & 0xFF) * (1 - t) + ((b >> 8) & 0xFF) * t);
        int bl = (int) ((a & 0xFF) * (1 - t) + (b & 0xFF) * t);
        return (r << 16) | (g << 8) | bl;
    }

    /** Composes a region image from its chunks, then shades it by height. */
    public BufferedImage renderRegion(RegionFile rf) throws IOException {
        int[] px = new int[REGION_PX * REGION_PX];
        short[] h = new short[REGION_PX * REGION_PX];
        boolean[] w = new boolean[REGION_PX * REGION_PX];
        // present marks pixels filled from stored chunks, so shading never compares against the
        // zero heights of missing chunks.
        boolean[] present = new boolean[REGION_PX * REGION_PX];

        try (FileChannel ch = rf.openRead()) {
            for (int slot = 0; slot < rf.blobCount(); slot++) {
                if (!rf.hasChunk(slot)) continue;
                // Slot bits give the chunk's place in the 32×32 grid: slot 33 maps to lx 1, lz 1.
                int lx = slot & 31, lz = (slot >> 5) & 31;
                ChunkPixels cp;
                try {
                    byte[] comp = rf.readCompressed(ch, slot);
                    if (comp == null) throw new IOException("damaged");
                    cp = renderChunk(ChunkData.parse(ChunkData.decompress(comp, rf.uncompressedSize(slot))));
                } catch (Exception e) {
                    int[] bad = new int[32 * 32];
                    Arrays.fill(bad, DAMAGED);
                    cp = new ChunkPixels(bad, new short[32 * 32], new boolean[32 * 32]);
                }
                for (int z = 0; z < 32; z++) {
                    // For lz=1, z=0, lx=1 the row starts at 32*1024 + 32 = 32800.
                    int row = (lz * 32 + z) * REGION_PX + lx * 32;
                    for (int x = 0; x < 32; x++) {
                        int i = row + x, c = (z << 5) | x;
                        px[i] = cp.argb[c];
                        h[i] = cp.height[c];
                        w[i] = cp.water[c];
                        present[i] = true;
                    }
                }
            }
        }
        shade(px, h, w, present);

        BufferedImage img = new BufferedImage(REGION_PX, REGION_PX, BufferedImage.TYPE_INT_ARGB);
        img.setRGB(0, 0, REGION_PX, REGION_PX, px, 0, REGION_PX);
        return img;
    }

    /**
     * Hillshade by local height gradient, light from the north-west. Water columns are left
     * unshaded.
     */
    private static void shade(int[] px, short[] h, boolean[] w, boolean[] present) {
        final int n = REGION_PX;
        // Each pixel reads only neighbour heights, never shaded colours, so the loop order does
        // not change the result; a missing or edge neighbour falls back to the pixel itself and
        // adds 0 to the gradient.
        for (int z = n - 1; z >= 0; z--) {
            for (int x = n - 1; x >= 0; x--) {
                int i = z * n + x;
                if (!present[i] || w[i]) continue;
                int nx = (x > 0 && present[i - 1]) ? i - 1 : i;
                int nz = (z > 0 && present[i - n]) ? i - n : i;
                // Example: height 70 with west 68 and north 69 gives d=3 and factor 1.135, a
                // brighter pixel; clamping d to ±6 bounds the factor to 0.73..1.27.
                int d = (h[i] - h[nx]) + (h[i] - h[nz]);
                if (d == 0) continue;
                double f = 1.0 + Math.max(-6, Math.min(6, d)) * 0.045; // clamp keeps cliffs readable
                int c = px[i];
                int r = clamp((int) (((c >> 16) & 0xFF) * f));
                int g = clamp((int) (((c >> 8) & 0xFF) * f));
                int b = clamp((int) ((c & 0xFF) * f));
                px[i] = (c & 0xFF000000) | (r << 16) | (g << 8) | b;
            }
        }
    }

    /**
     * Brightening can push a channel past 255, so it is held to 0..255 before being packed back.
     */
    private static int clamp(int v) { return v < 0 ? 0 : Math.min(255, v); }
}
