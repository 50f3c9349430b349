package com.solvolix.hytalechunkeditor.terrain;

import com.solvolix.hytalechunkeditor.RegionFile;
import com.solvolix.hytalechunkeditor.World;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

/**
 * Owns the in-memory region images and their asynchronous rendering. {@link #start} begins a
 * low-priority background generation pass (regions nearest the first player first) and returns
 * immediately; finished regions arrive through {@link Listener} callbacks. Each region is either
 * loaded from the on-disk cache or rendered from chunks. A new {@code start} supersedes any pass
 * still running.
 *
 * <p>The top-down map is pixel-aligned to region files (region {@code rx} owns world blocks
 * {@code rx*1024..+1023}). −Z is up, −X is left.
 */
public final class TerrainService {
    public static final int THUMB = 256;

    public interface Listener {
        void regionReady();
        void progress(int done, int total, String message);
    }

    /**
     * Concurrent maps, because worker threads write while other threads read.
     */
    private final Map<Long, BufferedImage> images = new ConcurrentHashMap<>();
    private final Map<Long, BufferedImage> thumbs = new ConcurrentHashMap<>();
    private final ExecutorService pool;
    /**
     * Each start or cancel bumps this. Tasks capture their value and drop their work and results
     * once it has moved on.
     */
    private final AtomicInteger generation = new AtomicInteger();
    private volatile BlockColors colors;
    private volatile TerrainRenderer renderer;

    public TerrainService() {
        // One core is left free, with at least one worker.
        int threads = Math.max(1, Runtime.getRuntime().availableProcessors() - 1);
        pool = Executors.newFixedThreadPool(threads, r -> {
            Thread t = new Thread(r, "terrain-render");
            t.setDaemon(true);
            t.setPriority(Thread.NORM_PRIORITY - 1);
            return t;
        });
    }

    public static long regionKey(int rx, int rz) { return World.key(rx, rz); }

    public BufferedImage image(int rx, int rz) { return images.get(regionKey(rx, rz)); }
    public BufferedImage thumb(int rx, int rz) { return thumbs.get(regionKey(rx, rz)); }
    public BlockColors colors() { return colors; }

    /** Cache root under LOCALAPPDATA, or under ~/.cache when that is not set. */
    public static Path cacheRoot() {
        String local = System.getenv("LOCALAPPDATA");
        Path base = local != null ? Path.of(local) : Path.of(System.getProperty("user.home"), ".cache");
        return base.resolve("HytaleChunkEditor");
    }

    private static Path cacheDir(World w) {
        try {
            // The path is lower-cased, so paths differing only in case share one cache. The first
            // 10 digest bytes give a 20-character directory name.
            byte[] d = MessageDigest.getInstance("SHA-1")
                    .digest(w.chunksDir().toAbsolutePath().normalize().toString().toLowerCase()
                            .getBytes(StandardCharsets.UTF_8));
            return cacheRoot().resolve("regions").resolve(HexFormat.of().formatHex(d, 0, 10));
        } catch (Exception e) {
            // Any failure falls back to one shared directory.
            return cacheRoot().resolve("regions").resolve("default");
        }
    }

    /** Cache stamp: changes when the renderer ({@code v1}), the region file, its signature, or the color count changes. */
    private String stamp(RegionFile rf) throws IOException {
        BlockColors c = colors;
        // A change in any of these parts makes the cached PNG miss and re-render.
        return "v1:" + Files.size(rf.path()) + ":" + Files.getLastModifiedTime(rf.path()).toMillis()
                + ":" + rf.signature() + ":" + (c == null ? 0 : c.size());
    }

    /**
     * Starts (or restarts) background generation for the given world. Loads images and thumbnails
     * into memory as they complete; callbacks on worker threads. Never blocks the caller.
     */
    public void start(World world, Listener listener) {
        int gen;
        // Held while bumping and clearing, so no worker's check-and-store falls in between.
        synchronized (images) {
            gen = generation.incrementAndGet();
            images.clear();
            thumbs.clear();
        }

        List<RegionFile> regions = new ArrayList<>(world.regions());
        double cx = 0, cz = 0;
        if (!world.players().isEmpty()) {   // first player's area first so the user sees it early
            // Block coordinates over 1024 give region units. The sort compares against region
            // centres, so x=1536 is distance 0 from region 1.
            cx = world.players().get(0).x() / TerrainRenderer.REGION_PX;
            cz = world.players().get(0).z() / TerrainRenderer.REGION_PX;
        }
        final double fx = cx, fz = cz;
        regions.sort(Comparator.comparingDouble(r ->
                Math.hypot(r.regionX() + 0.5 - fx, r.regionZ() + 0.5 - fz)));

        Path dir = cacheDir(world);
        AtomicInteger done = new AtomicInteger();
        int total = regions.size();
        // Colours are loaded in this first task, and region tasks are submitted only afterwards
        // from the same task, so every region task sees renderer set.
        pool.submit(() -> {
            // Colours load once per service, and later starts reuse them.
            if (colors == null) {   // first generation loads the block colours
                listener.progress(0, total, "Loading block colours from Assets.zip…");
                BlockColors c;
                try {
                    Path zip = BlockColors.findAssetsZip();
                    c = zip != null ? BlockColors.load(zip, cacheRoot()) : BlockColors.empty();
                } catch (Exception e) { c = BlockColors.empty(); }
                colors = c;
                renderer = new TerrainRenderer(c);
            }
            for (RegionFile rf : regions) {
                pool.submit(() -> {
                    // Skips the region entirely if a newer pass started while it was queued.
                    if (generation.get() != gen) return;
                    try {
                        BufferedImage img = loadOrRender(rf, dir, gen);
                        // The thumbnail is made before taking the lock, so neither start nor the
                        // other workers wait on a downscale.
                        BufferedImage thumb = img == null ? null : downscale(img);
                        // Checked again after the render, under the lock that start clears the
                        // maps with, so results from a superseded pass are not put into the maps.
                        synchronized (images) {
                            if (img != null && generation.get() == gen) {
                                long k = regionKey(rf.regionX(), rf.regionZ());
                                images.put(k, img);
                                thumbs.put(k, thumb);
                            }
                        }
                    } catch (Exception ignored) {
                    }
                    if (generation.get() == gen) {
                        int d = done.incrementAndGet();
                        // An empty message marks the last region.
                        listener.progress(d, total, d < total ? "Rendering terrain " + d + "/" + total + " regions" : "");
                        listener.regionReady();
                    }
                });
            }
        });
    }

    private BufferedImage loadOrRender(RegionFile rf, Path dir, int gen) throws IOException {
        String name = rf.regionX() + "." + rf.regionZ();
        Path png = dir.resolve(name + ".png");
        Path meta = dir.resolve(name + ".meta");
        String stamp = stamp(rf);
        try {
            // A cache hit needs both files and an exact stamp match. Any read error falls through
            // to a fresh render.
            if (Files.isRegularFile(png) && Files.isRegularFile(meta)
                    && stamp.equals(Files.readString(meta))) {
                BufferedImage cached = ImageIO.read(png.toFile());
                // Converted so cached images have the same TYPE_INT_ARGB type as fresh renders and
                // keep alpha when pixels are cleared later.
                if (cached != null) return toArgb(cached);
            }
        } catch (IOException ignored) {
        }
        // Checked again before the expensive render. A stale pass returns null and publishes
        // nothing.
        if (generation.get() != gen) return null;
        BufferedImage img = renderer.renderRegion(rf);
        writeCache(img, dir, name, stamp);
        return img;
    }

    private static void writeCache(BufferedImage img, Path dir, String name, String stamp) {
        try {
            Files.createDirectories(dir);
            // The PNG is written before the meta, so a stamp matches only once both writes have
            // finished.
            ImageIO.write(img, "png", dir.resolve(name + ".png").toFile());
            Files.writeString(dir.resolve(name + ".meta"), stamp);
        } catch (IOException ignored) {
        }
    }

    /**
     * Live in-place update after deletions. Each deleted chunk's 32×32 block is cleared in the
     * existing bitmap instead of re-rendering the region file; regions missing from the reloaded
     * world drop out of the map.
     *
     * @param reloaded         region catalogue re-read from disk after the deletions
     * @param deletedChunkKeys {@link World#key} values of the chunks that were deleted
     */
    public void applyDeletions(World reloaded, Iterable<Long> deletedChunkKeys) {
        Map<Long, RegionFile> byKey = new ConcurrentHashMap<>();
        for (RegionFile rf : reloaded.regions()) byKey.put(regionKey(rf.regionX(), rf.regionZ()), rf);

        Map<Long, Boolean> touched = new ConcurrentHashMap<>();
        for (long k : deletedChunkKeys) {
            // The key holds cx in the high 32 bits and cz in the low 32.
            int cx = (int) (k >> 32), cz = (int) k;
            // floorDiv and floorMod keep negative chunks right: cx=-1 is region -1, pixel column
            // 992.
            int rx = Math.floorDiv(cx, RegionFile.REGION_SIZE), rz = Math.floorDiv(cz, RegionFile.REGION_SIZE);
            long rk = regionKey(rx, rz);
            BufferedImage img = images.get(rk);
            if (img == null) continue;                           // region not rendered yet / unknown
            int lx = Math.floorMod(cx, RegionFile.REGION_SIZE) * 32;
            int lz = Math.floorMod(cz, RegionFile.REGION_SIZE) * 32;
            // An all-zero array clears the 32×32 block to fully transparent pixels.
            img.setRGB(lx, lz, 32, 32, new int[32 * 32], 0, 32);
            touched.put(rk, true);
        }

        Path dir = cacheDir(reloaded);
        for (long rk : touched.keySet()) {
            RegionFile rf = byKey.get(rk);
            BufferedImage img = images.get(rk);
            if (rf == null) {                    // region no longer in the reloaded world
                images.remove(rk);
                thumbs.remove(rk);
                continue;
            }
            // The thumbnail and cache are rebuilt from the edited image and stamped against the
            // reloaded file, so the next start loads this image instead of re-rendering.
            thumbs.put(rk, downscale(img));
            try {
                writeCache(img, dir, rf.regionX() + "." + rf.regionZ(), stamp(rf));
            } catch (IOException ignored) {
            }
        }
    }

    /** Cancels background work for the current world (e.g. on world close). Loaded images are kept. */
    public void cancel() {
        // In-flight tasks see the new value and stop publishing.
        generation.incrementAndGet();
    }

    private static BufferedImage toArgb(BufferedImage src) {
        if (src.getType() == BufferedImage.TYPE_INT_ARGB) return src;
        BufferedImage out = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics();
        g.drawImage(src, 0, 0, null);
        g.dispose();
        return out;
    }

    /** Two bilinear steps (half size, then THUMB) for a smoother thumbnail. */
    private static BufferedImage downscale(BufferedImage src) {
        // A 1024-pixel region image goes to 512, then to 256.
        BufferedImage half = scale(src, src.getWidth() / 2);
        return scale(half, THUMB);
    }

    private static BufferedImage scale(BufferedImage src, int size) {
        BufferedImage out = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(src, 0, 0, size, size, null);
        g.dispose();
        return out;
    }
}
