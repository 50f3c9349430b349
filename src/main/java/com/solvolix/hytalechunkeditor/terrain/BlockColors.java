/*
 * Maps block and fluid ids to render data: base colour, tint colour, biome-tint percent and
 * transparency. load reads JSON definitions from Assets.zip, merges each with the fields of its
 * Parent chain, and turns them into Info with blockInfo or fluidInfo. The result is cached as JSON
 * under a stamp made from the cache version and the zip's size and modification time, so a changed
 * zip or a bumped version rebuilds it. block resolves a stored id by exact match, then with the
 * state suffix stripped, then by shorter prefixes, falling back to keyword guesses, and memoises
 * each answer. Fluids are stored under a "fluid:" prefix so they can't collide with item ids.
 */
package com.solvolix.hytalechunkeditor.terrain;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * item id -> block render data, built from the game's {@code Assets.zip}: per-item
 * {@code BlockType.TextureComputedColor}, its tint, biome-tint strength, and transparency.
 */
public final class BlockColors {

    /** Render data for one block id. */
    public record Info(int rgb, int tintRgb, int biomeTintPct, boolean transparent) {
    }

    /**
     * A tint of -1 is the same value blockInfo leaves when no tint is found.
     */
    private static final Info AIR = new Info(0x000000, -1, 0, true);
    private static final Info UNKNOWN_SOLID = new Info(0x8A8A8A, -1, 0, false);

    /**
     * Part of the cache stamp; raising it makes every older cache file miss and be rebuilt.
     */
    private static final int CACHE_VERSION = 2;
    private final Map<String, Info> byId;
    /** memoised prefix resolutions */
    private final Map<String, Info> resolved = new ConcurrentHashMap<>();
    /**
     * The zip path, or a description when the set is empty.
     */
    private final String source;

    private BlockColors(Map<String, Info> byId, String source) {
        this.byId = byId;
        this.source = source;
    }

    public String source() {
        return source;
    }

    public int size() {
        return byId.size();
    }

    /** An empty set (every block falls back to keyword-guessed colours). */
    public static BlockColors empty() {
        return new BlockColors(new HashMap<>(), "built-in guesses (Assets.zip not found)");
    }

    /** Finds the game's Assets.zip in the standard launcher location, or null. */
    public static Path findAssetsZip() {
        // Only APPDATA is consulted; without it there is no search at all.
        String appData = System.getenv("APPDATA");
        if (appData == null) return null;
        Path install = Path.of(appData, "Hytale", "install");
        // The release channel path is tried first, then the same layout under every other folder
        // of install, with the first match returned.
        Path release = install.resolve("release").resolve("package").resolve("game")
                .resolve("latest").resolve("Assets.zip");
        if (Files.isRegularFile(release)) return release;
        if (Files.isDirectory(install)) {
            try (DirectoryStream<Path> ds = Files.newDirectoryStream(install)) {
                for (Path p : ds) {
                    Path z = p.resolve("package").resolve("game").resolve("latest").resolve("Assets.zip");
                    if (Files.isRegularFile(z)) return z;
                }
            } catch (IOException ignored) {
            }
        }
        return null;
    }

    /** Loads colours from the zip, using/refreshing a json cache under {@code cacheDir}. */
    public static BlockColors load(Path assetsZip, Path cacheDir) throws IOException {
        // Example: a zip of 5000 bytes last modified at millisecond 42 gives the stamp
        // "2:5000:42".
        String stamp = CACHE_VERSION + ":" + Files.size(assetsZip) + ":" + Files.getLastModifiedTime(assetsZip).toMillis();
        Path cache = cacheDir == null ? null : cacheDir.resolve("blockcolors.json");
        Gson gson = new Gson();

        if (cache != null && Files.isRegularFile(cache)) {
            try (Reader r = Files.newBufferedReader(cache)) {
                CacheFile cf = gson.fromJson(r, CacheFile.class);
                // A cache whose stamp differs, or which has no blocks, falls through to a full
                // rebuild from the zip.
                if (cf != null && stamp.equals(cf.stamp) && cf.blocks != null) {
                    return new BlockColors(cf.blocks, assetsZip.toString());
                }
            } catch (Exception ignored) {
                // corrupt cache, rebuild
            }
        }

        // Item entries hold only their BlockType object; fluid entries hold the whole file.
        Map<String, JsonObject> raw = new HashMap<>();   // id -> BlockType-level object
        Map<String, String> parents = new HashMap<>();
        try (ZipFile zip = new ZipFile(assetsZip.toFile())) {
            Enumeration<? extends ZipEntry> en = zip.entries();
            while (en.hasMoreElements()) {
                ZipEntry e = en.nextElement();
                String name = e.getName();
                if (!name.endsWith(".json")) continue;
                boolean item = name.startsWith("Server/Item/Items/");
                boolean fluid = name.startsWith("Server/Item/Block/Fluids/");
                if (!item && !fluid) continue;
                // The id is the file name without its 5-character ".json", e.g.
                // "Server/Item/Items/Rock/Rock_Stone.json" gives "Rock_Stone"; equal names in
                // different folders overwrite each other.
                String id = name.substring(name.lastIndexOf('/') + 1, name.length() - 5);
                try (InputStream in = zip.getInputStream(e)) {
                    JsonObject o = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
                    if (fluid) {
                        raw.put("fluid:" + id, o);
                        if (o.has("Parent")) {
                            // The parent gets the prefix as well, so a fluid's chain stays among
                            // fluid keys.
                            parents.put("fluid:" + id, "fluid:" + o.get("Parent").getAsString());
                        }
                    } else {
                        // An item without a BlockType gets an empty object, which can still
                        // inherit fields from its parent in merged.
                        JsonObject bt = o.has("BlockType") && o.get("BlockType").isJsonObject()
                                ? o.getAsJsonObject("BlockType") : new JsonObject();
                        raw.put(id, bt);
                        if (o.has("Parent")) {
                            parents.put(id, o.get("Parent").getAsString());
                        }
                    }
                } catch (Exception ignored) {
                    // one bad item shouldn't lose the rest
                }
            }
        }

        Map<String, Info> out = new HashMap<>();
        for (String id : raw.keySet()) {
            // Merge in fields inherited along the Parent chain.
            JsonObject merged = merged(id, raw, parents, 0);
            // Fluids take only the keyword colour from their id; their merged fields are not used.
            Info info = id.startsWith("fluid:") ? fluidInfo(id.substring(6)) : blockInfo(id, merged);
            // blockInfo returns null for an empty merged object, and that id is then left out.
            if (info != null) {
                out.put(id, info);
            }
        }

        if (cache != null) {
            try {
                // The cache is written only after a rebuild, never after a cache hit.
                Files.createDirectories(cacheDir);
                CacheFile cf = new CacheFile();
                cf.stamp = stamp;
                cf.blocks = out;
                try (Writer w = Files.newBufferedWriter(cache)) {
                    gson.toJson(cf, w);
                }
            } catch (IOException ignored) {
                // cache is best-effort
            }
        }
        return new BlockColors(out, assetsZip.toString());
    }

    private static final class CacheFile {
        /**
         * Gson reads and writes these field names as the cache file's JSON keys.
         */
        String stamp;
        Map<String, Info> blocks;
    }

    /** raw[id] with its parent chain's fields filled in underneath (child wins). */
    private static JsonObject merged(String id, Map<String, JsonObject> raw, Map<String, String> parents, int depth) {
        // Child keys replace the parent's at the top level only, so a nested object in the child
        // replaces the parent's whole object.
        JsonObject own = raw.get(id);
        String p = parents.get(id);
        // The depth cap stops a Parent cycle from recursing forever; past depth 16, or when the
        // parent has no definition, the id's own fields are used alone.
        if (p != null && depth <= 16 && raw.containsKey(p)) {
            // Copying keeps the parent's raw object from being changed by a child's fields.
            JsonObject base = merged(p, raw, parents, depth + 1).deepCopy();
            if (own != null) {
                for (Map.Entry<String, JsonElement> e : own.entrySet()) {
                    base.add(e.getKey(), e.getValue());
                }
            }
            return base;
        }
        return own == null ? new JsonObject() : own;
    }

    private static Info blockInfo(String id, JsonObject bt) {
        if (bt.size() == 0) return null;
        String material = str(bt, "Material");
        String draw = str(bt, "DrawType");
        // Empty material or draw type marks the block transparent.
        boolean transparent = "Empty".equals(material) || "Empty".equals(draw);

        // Colour sources in order: TextureComputedColor, then ParticleColor, then a keyword guess
        // from the id.
        Integer color = hex(str(bt, "TextureComputedColor"));
        if (color == null) color = hex(str(bt, "ParticleColor"));
        if (color == null) color = guess(id);

        int tint = -1;
        int pct = 0;
        // TintUp is preferred over Tint, and only the first array entry is read.
        JsonElement tintUp = bt.has("TintUp") ? bt.get("TintUp") : bt.get("Tint");
        if (tintUp != null && tintUp.isJsonArray() && !((JsonArray) tintUp).isEmpty()) {
            Integer t = hex(((JsonArray) tintUp).get(0).getAsString());
            if (t != null) tint = t;
        }
        JsonElement btu = bt.has("BiomeTintUp") ? bt.get("BiomeTintUp") : bt.get("BiomeTint");
        if (btu != null && btu.isJsonPrimitive()) {
            // Clamped to 0..100, e.g. 150 becomes 100 and -5 becomes 0.
            pct = Math.max(0, Math.min(100, btu.getAsInt()));
        }
        return new Info(color, tint, pct, transparent);
    }

    private static Info fluidInfo(String id) {
        return new Info(fluidColor(id), -1, 0, false);
    }

    /** Per-fluid fallback colour, guessed by keyword. */
    static int fluidColor(String id) {
        String s = id.toLowerCase();
        // Checks run in order, so an id containing both "lava" and "oil" is given the lava colour.
        if (s.contains("lava") || s.contains("magma")) return 0xE0571C;
        if (s.contains("poison") || s.contains("toxic") || s.contains("slime") || s.contains("acid")) return 0x6A9A2A;
        if (s.contains("tar") || s.contains("oil")) return 0x2A2522;
        if (s.contains("honey")) return 0xE0A030;
        return 0x3A6FB8;  // water & default
    }

    private static String str(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : null;
    }

    /** Parses {@code "#9A6E3A"} / {@code "#9A6E3AFF"} / {@code "9A6E3A"} -> 0xRRGGBB. */
    private static Integer hex(String s) {
        if (s == null) return null;
        s = s.trim();
        if (s.startsWith("#")) s = s.substring(1);
        // The length-8 check runs first, so "#9A6E3AFF" drops its alpha to 9A6E3A; a 3-digit "abc"
        // then doubles to "aabbcc", and any other length or a non-hex digit gives null.
        if (s.length() == 8) s = s.substring(0, 6);
        if (s.length() == 3) {
            s = "" + s.charAt(0) + s.charAt(0) + s.charAt(1) + s.charAt(1) + s.charAt(2) + s.charAt(2);
        }
        if (s.length() != 6) return null;
        try {
            return Integer.parseInt(s, 16);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** A stable-ish plausible colour for ids the zip doesn't know, guessed by keyword. */
    static int guess(String id) {
        String s = id.toLowerCase();
        // Keywords are tested in this order on the lowercased id, so an id with both "grass" and
        // "sand" comes out green.
        if (s.contains("grass")) return 0x6AA84F;
        if (s.contains("leaves") || s.contains("leaf")) return 0x3F7A35;
        if (s.contains("sand")) return 0xD8C98F;
        if (s.contains("snow") || s.contains("ice")) return 0xEEF3F7;
        if (s.contains("dirt") || s.contains("soil") || s.contains("mud")) return 0x7A5A3A;
        if (s.contains("wood") || s.contains("plank") || s.contains("log")) return 0x8B6A43;
        if (s.contains("stone") || s.contains("rock") || s.contains("cobble")) return 0x8A8A8A;
        if (s.contains("water")) return 0x3A6FB8;
        // Unknown: a deterministic dull colour from the id hash, so things stay distinguishable.
        int h = s.hashCode();
        // Each channel is 0x60 plus 6 bits of the hash, so it falls in 0x60..0x9F; String.hashCode
        // is fixed by the language, so the colour is the same on every run.
        return 0x606060 + ((h & 0x3F) << 16) + (((h >> 6) & 0x3F) << 8) + ((h >> 12) & 0x3F);
    }

    /** Render data for a stored id, resolving common id formats down to a known block. */
    public Info block(String key) {
        // Null and "Empty" are answered before computeIfAbsent, which would reject a null key.
        if (key == null || key.equals("Empty")) {
            return AIR;
        }
        // Each distinct key is resolved once; later calls with it return the stored Info.
        return resolved.computeIfAbsent(key, this::resolve);
    }

    /** Resolves a stored id against the zip: strips a leading '*' and state suffix, then tries progressively shorter prefixes (variants like Rock_Stone_Cobble_Mossy share their family's colour). */
    private Info resolve(String key) {
        String k = key.startsWith("*") ? key.substring(1) : key;
        Info i = byId.get(k);
        if (i != null) return i;
        // Drop a trailing state token like _State_Definitions_Active[...] then retry.
        int st = k.indexOf("_State_Definitions");
        // st > 0 keeps an id that starts with the suffix from being cut to an empty string.
        if (st > 0 && (i = byId.get(k.substring(0, st))) != null) return i;
        // Progressive prefix truncation for unknown variants.
        String t = k;
        // Example: "Rock_Stone_Cobble_Mossy" tries "Rock_Stone_Cobble", then "Rock_Stone", then
        // "Rock", stopping at the first known id.
        while (t.lastIndexOf('_') > 0) {
            t = t.substring(0, t.lastIndexOf('_'));
            if ((i = byId.get(t)) != null) return i;
        }
        // Unknown plants (other than leaves) are marked transparent.
        if (k.toLowerCase().contains("plant_") && !k.toLowerCase().contains("leaves")) {
            return new Info(guess(k), -1, 0, true);
        }
        // Anything else unknown is drawn opaque in its guessed colour.
        return new Info(guess(k), -1, 0, false);
    }

    /** Render data for a fluid id, from its own def or a keyword guess. */
    public Info fluid(String key) {
        // Fluids match only their exact id, with none of the prefix resolution that block uses,
        // and aren't memoised.
        if (key == null || key.equals("Empty")) return AIR;
        Info i = byId.get("fluid:" + key);
        return i != null ? i : new Info(fluidColor(key), -1, 0, false);
    }

    /** Every loaded block id. */
    public List<String> ids() {
        // A fresh copy of the keys, which includes the "fluid:"-prefixed entries.
        return new ArrayList<>(byId.keySet());
    }
}
