package com.solvolix.hytalechunkeditor;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parser/editor for one Hytale chunk region file ({@code *.region.bin}). On-disk layout:
 *
 * <pre>
 *   0x00..0x13  magic: "HytaleIndexedStorage" (20 bytes)
 *   0x14..0x17  version (int32 BE, expect 1)
 *   0x18..0x1B  expected blob count (int32 BE, expect 1024)
 *   0x1C..0x1F  segment size (int32 BE)
 *   0x20.. +4*blobCount   per-chunk table: int32 BE segment index (1-based; 0 = absent), indexed
 *               slot = (localZ << 5) | localX   (local coords 0..31 of the chunk within the region)
 *   segments    segment N starts at 32 + 4*blobCount + (N-1)*segSize; each used segment opens with
 *               a blob header: int32 BE source length, int32 BE compressed length, then that many
 *               compressed bytes of chunk data.
 * </pre>
 *
 * A region is 32x32 chunks. Per-chunk delete zeroes a slot's index; "compact" rewrites the file's
 * segment area to drop the dead bytes.
 */
public final class RegionFile {
    public static final byte[] MAGIC = "HytaleIndexedStorage".getBytes(StandardCharsets.US_ASCII);
    public static final int HEADER_LENGTH = 32;
    public static final int BLOB_HEADER_LENGTH = 8;
    public static final int REGION_SIZE = 32;          // chunks per axis per region
    public static final int EXPECTED_BLOB_COUNT = 1024; // 32*32

    /**
     * Coordinates are signed decimals, e.g. "-1.3.region.bin" gives {-1, 3}.
     */
    private static final Pattern NAME = Pattern.compile("^(-?\\d+)\\.(-?\\d+)\\.region\\.bin$");

    private final Path path;
    private final int regionX;
    private final int regionZ;
    private final int version;
    private final int blobCount;
    private final int segmentSize;
    /** Per slot: segment index (1-based) or 0 if absent. */
    private final int[] segmentIndex;
    /** Per slot: compressed length (bytes), -1 if the blob header couldn't be read (unreadable). */
    private final int[] compressedLength;
    /** Per slot: uncompressed length (bytes), -1 if unreadable. */
    private final int[] sourceLength;

    private RegionFile(Path path, int regionX, int regionZ, int version, int blobCount, int segmentSize,
                       int[] segmentIndex, int[] compressedLength, int[] sourceLength) {
        this.path = path;
        this.regionX = regionX;
        this.regionZ = regionZ;
        this.version = version;
        this.blobCount = blobCount;
        this.segmentSize = segmentSize;
        this.segmentIndex = segmentIndex;
        this.compressedLength = compressedLength;
        this.sourceLength = sourceLength;
    }

    /** Parses {@code "<x>.<z>.region.bin"} into {regionX, regionZ} (signed), or null if the name doesn't match. */
    public static int[] parseName(String fileName) {
        Matcher m = NAME.matcher(fileName);
        if (!m.matches()) {
            return null;
        }
        return new int[]{Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2))};
    }

    /** The canonical file name for a region (signed coords -> decimal). */
    public static String fileName(int regionX, int regionZ) {
        return regionX + "." + regionZ + ".region.bin";
    }

    /** Reads the header and slot table of a region file. */
    public static RegionFile read(Path path) throws IOException {
        int[] rc = parseName(path.getFileName().toString());
        if (rc == null) {
            throw new IOException("Not a region file name: " + path.getFileName());
        }
        try (FileChannel ch = FileChannel.open(path, StandardOpenOption.READ)) {
            long size = ch.size();
            ByteBuffer header = ByteBuffer.allocate(HEADER_LENGTH);
            readFully(ch, header, 0);
            byte[] magic = new byte[MAGIC.length];
            header.get(0, magic);
            if (!Arrays.equals(magic, MAGIC)) {
                throw new IOException("Bad magic (not a Hytale indexed storage file)");
            }
            int version = header.getInt(0x14);
            int blobCount = header.getInt(0x18);
            int segmentSize = header.getInt(0x1C);
            if (version != 1) {
                throw new IOException("Unsupported storage version " + version);
            }
            if (blobCount != EXPECTED_BLOB_COUNT) {
                throw new IOException("Unexpected blob count " + blobCount);
            }
            if (segmentSize <= 0) {
                throw new IOException("Invalid segment size " + segmentSize);
            }

            // blobCount has been checked to equal 1024, so the table is exactly 4096 bytes.
            ByteBuffer idx = ByteBuffer.allocate(blobCount * 4);
            readFully(ch, idx, HEADER_LENGTH);
            int[] seg = new int[blobCount];
            int[] comp = new int[blobCount];
            int[] src = new int[blobCount];
            long base = segmentsBase(blobCount);
            ByteBuffer bh = ByteBuffer.allocate(BLOB_HEADER_LENGTH);
            for (int i = 0; i < blobCount; i++) {
                int s = idx.getInt(i * 4);
                seg[i] = s;
                if (s == 0) {
                    continue;
                }
                // Defensively read the blob header; anything lying outside the file is flagged unreadable.
                long pos = base + (long) (s - 1) * segmentSize;
                // A negative index, or a blob header past end of file, marks both lengths -1.
                if (s < 0 || pos + BLOB_HEADER_LENGTH > size) {
                    comp[i] = -1;
                    src[i] = -1;
                    continue;
                }
                // The buffer is reused. clear() resets its position so readFully fills it again,
                // and the absolute getInt calls need no flip.
                bh.clear();
                readFully(ch, bh, pos);
                src[i] = bh.getInt(0);
                comp[i] = bh.getInt(4);
                // Only the compressed length is marked -1 when the body runs past end of file; the
                // source length keeps its header value.
                if (comp[i] < 0 || pos + BLOB_HEADER_LENGTH + comp[i] > size) {
                    comp[i] = -1;
                }
            }
            return new RegionFile(path, rc[0], rc[1], version, blobCount, segmentSize, seg, comp, src);
        }
    }

    public Path path() {
        return path;
    }

    public int regionX() {
        return regionX;
    }

    public int regionZ() {
        return regionZ;
    }

    public int blobCount() {
        return blobCount;
    }

    public boolean hasChunk(int slot) {
        return segmentIndex[slot] != 0;
    }

    public int compressedSize(int slot) {
        return compressedLength[slot];
    }

    public int uncompressedSize(int slot) {
        return sourceLength[slot];
    }

    public int chunkX(int slot) {
        // The low 5 bits of the slot are local X. For example, region -1 with slot 33 gives chunk
        // X -32 + 1 = -31 and local Z 1.
        return regionX * REGION_SIZE + (slot & 31);
    }

    public int chunkZ(int slot) {
        return regionZ * REGION_SIZE + ((slot >> 5) & 31);
    }

    public static int slotFor(int chunkX, int chunkZ) {
        // The '& 31' also maps negative coordinates into 0..31, e.g. chunk X -1 gives local 31,
        // consistent with chunkX().
        return ((chunkZ & 31) << 5) | (chunkX & 31);
    }

    /** Opens a channel for reading chunk blobs out of this file (caller closes). */
    public FileChannel openRead() throws IOException {
        return FileChannel.open(path, StandardOpenOption.READ);
    }

    /** Reads one slot's compressed blob bytes, or null if absent/unreadable. */
    public byte[] readCompressed(FileChannel ch, int slot) throws IOException {
        // Also returns null for an unreadable slot (-1) or a zero-length blob.
        if (segmentIndex[slot] == 0 || compressedLength[slot] <= 0) {
            return null;
        }
        long pos = segmentsBase(blobCount) + (long) (segmentIndex[slot] - 1) * segmentSize + BLOB_HEADER_LENGTH;
        ByteBuffer b = ByteBuffer.allocate(compressedLength[slot]);
        readFully(ch, b, pos);
        return b.array();
    }

    /**
     * A cheap change-detector: sensitive to any edit to the slot table. Not a content hash.
     */
    public long signature() {
        long h = 1125899906842597L;
        for (int s : segmentIndex) {
            // This is an order-sensitive polynomial hash; different tables can collide, so equal
            // signatures do not prove equal tables.
            h = 31 * h + s;
        }
        return h;
    }

    /** Number of slots present in this region. */
    public int chunkCount() {
        int n = 0;
        for (int s : segmentIndex) {
            if (s != 0) {
                n++;
            }
        }
        return n;
    }

    /**
     * Removes the given slots from this region file.
     * @param compact if true, rewrite the file without the removed blobs (a copy to a temp file,
     *                then an atomic move over the original), unless a surviving slot is unreadable.
     *                Otherwise only the removed slots' table entries are zeroed, leaving their
     *                bytes in place as dead space.
     * @return true if the file still exists afterwards, false if the last chunk was removed and
     *         the file deleted.
     */
    public boolean removeChunks(Set<Integer> slots, boolean compact) throws IOException {
        if (slots.isEmpty()) {
            return true;
        }
        // Compacting relocates every surviving blob, which isn't possible for a survivor whose
        // blob header is unreadable (its length is unknown); fall back to zeroing in that case.
        boolean anyDamagedKept = false;
        for (int i = 0; i < blobCount; i++) {
            // Only slots in 0..blobCount-1 are examined, so out-of-range values in slots never
            // block compaction.
            if (segmentIndex[i] != 0 && !slots.contains(i) && compressedLength[i] < 0) anyDamagedKept = true;
        }
        if (compact && !anyDamagedKept) {
            return rewriteCompacted(slots);
        }
        // Zero the removed slots' table entries in place, then force them to disk.
        try (FileChannel ch = FileChannel.open(path, StandardOpenOption.READ, StandardOpenOption.WRITE)) {
            ByteBuffer zero = ByteBuffer.allocate(4);
            for (int slot : slots) {
                // Out-of-range slots are skipped without error.
                if (slot < 0 || slot >= blobCount) continue;
                zero.clear();
                // The table entry sits at 32 + 4*slot, e.g. slot 33 is at byte 164.
                writeFully(ch, zero, HEADER_LENGTH + slot * 4L);
                // If a later write throws, slots already written stay zeroed both on disk and
                // here.
                segmentIndex[slot] = 0; // keep memory in sync with disk
            }
            ch.force(true);
        }
        // This path returns true even when no chunk remains; the file stays with an all-zero
        // table.
        return true;
    }

    /**
     * Compaction rewrite: copies each surviving slot's blob sequentially into a fresh temp file
     * (closing the holes left by removed slots), then atomically moves it over the original.
     * Deletes the file instead if no chunk survives.
     */
    private boolean rewriteCompacted(Set<Integer> removed) throws IOException {
        int[] newIndex = new int[blobCount];
        boolean any = false;
        for (int i = 0; i < blobCount; i++) {
            if (segmentIndex[i] != 0 && !removed.contains(i)) {
                any = true;
                break;
            }
        }
        if (!any) {
            // The file is deleted before memory is cleared, so a failed delete leaves the table
            // unchanged.
            Files.delete(path);
            Arrays.fill(segmentIndex, 0);
            return false;
        }
        // The temp file sits in the same directory so ATOMIC_MOVE stays within one file system.
        Path tmp = path.resolveSibling(path.getFileName() + ".chunkeditor.tmp");
        long base = segmentsBase(blobCount);
        try (FileChannel in = FileChannel.open(path, StandardOpenOption.READ);
             FileChannel out = FileChannel.open(tmp, StandardOpenOption.CREATE,
                     StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE)) {
            int nextSegment = 1;
            for (int i = 0; i < blobCount; i++) {
                if (segmentIndex[i] == 0 || removed.contains(i)) continue;
                // Copies the blob header together with the body; the length comes from the header
                // read at load time.
                int length = BLOB_HEADER_LENGTH + compressedLength[i];
                ByteBuffer blob = ByteBuffer.allocate(length);
                readFully(in, blob, base + (long) (segmentIndex[i] - 1) * segmentSize);
                blob.flip();
                writeFully(out, blob, base + (long) (nextSegment - 1) * segmentSize);
                newIndex[i] = nextSegment;
                // Rounds up to whole segments, e.g. 8 + 4992 = 5000 bytes with a segSize of 4096
                // takes 2 segments.
                nextSegment += (length + segmentSize - 1) / segmentSize;
            }
            // Pad the file out to the end of the last used segment.
            long end = base + (long) (nextSegment - 1) * segmentSize;
            if (out.size() < end) {
                // The last blob may end partway through its segment. One zero byte at end-1
                // extends the file to the full boundary.
                writeFully(out, ByteBuffer.allocate(1), end - 1);
            }

            ByteBuffer header = ByteBuffer.allocate(HEADER_LENGTH);
            // The 20-byte magic plus three ints is exactly HEADER_LENGTH (32).
            header.put(MAGIC).putInt(version).putInt(blobCount).putInt(segmentSize).flip();
            writeFully(out, header, 0);
            ByteBuffer idx = ByteBuffer.allocate(blobCount * 4);
            for (int v : newIndex) idx.putInt(v);
            idx.flip();
            writeFully(out, idx, HEADER_LENGTH);
            // Flushes the temp file before it replaces the original.
            out.force(true);
        } catch (IOException e) {
            // On failure the original file is untouched and the temp file is removed.
            Files.deleteIfExists(tmp);
            throw e;
        }
        Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        // The in-memory table is updated only after the move succeeds, so a failed move leaves
        // this object matching the original.
        System.arraycopy(newIndex, 0, segmentIndex, 0, blobCount);
        return true;
    }

    private static long segmentsBase(int blobCount) {
        return HEADER_LENGTH + (long) blobCount * 4;
    }

    private static void readFully(FileChannel ch, ByteBuffer buf, long pos) throws IOException {
        while (buf.hasRemaining()) {
            int n = ch.read(buf, pos);
            // A read of 0 bytes just loops; only -1 means end of file.
            if (n < 0) {
                throw new EOFException("Unexpected end of file");
            }
            pos += n;
        }
    }

    private static void writeFully(FileChannel ch, ByteBuffer buf, long pos) throws IOException {
        while (buf.hasRemaining()) {
            pos += ch.write(buf, pos);
        }
    }
}
