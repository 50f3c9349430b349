/*
 * Drives a chunk map panel with synthetic mouse and wheel events. It checks the selection the
 * panel builds, the status lines its tools report, hover, zoom, panning and the colours of the
 * data-size view. Each test starts from a fresh panel sized 800 by 600 and centred on chunk 0,0,
 * so the helpers can turn chunk coordinates into pixels by a fixed formula. The drag helper
 * presses, drags and releases the left button, so each tool sees a full press, drag and release
 * sequence.
 */
package com.solvolix.hytalechunkeditor;

import com.solvolix.hytalechunkeditor.stubs.SampleSave;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The map fed with mouse events. The view is centred on chunk 0,0 at 8 pixels a chunk in an 800×600
 * panel, so chunk x,z covers pixels 396+8x .. 403+8x across and 296+8z .. 303+8z down (the label of
 * region 0,0 stands over the first rows of chunks 0..7, 0..1).
 */
class ChunkMapPanelTest {
    private ChunkMapPanel map;
    /**
     * Collects every status line the panel reports through its tool-status callback, in order, so
     * tests can look for a tool's description or for the first message.
     */
    private final List<String> described = new ArrayList<>();

    @BeforeEach
    void setUp() throws IOException {
        map = new ChunkMapPanel();
        map.setSize(800, 600);
        map.setWorld(World.load(Samples.world(SampleSave.SAVE, SampleSave.WORLD)), true);
        map.centerOnChunk(0, 0);
        map.onToolStatus(described::add);
    }

    /**
     * Maps a chunk coordinate to a pixel column; a fractional value aims inside a chunk, for
     * example 0.5 gives 396 + 4 = 400, the middle of chunk 0.
     */
    private static int px(double chunkX) {
        return (int) Math.round(396 + 8 * chunkX);
    }

    private static int py(double chunkZ) {
        return (int) Math.round(296 + 8 * chunkZ);
    }

    /**
     * Sends the event through dispatchEvent so it reaches the panel's own listeners as real input
     * would, always with a click count of 1.
     */
    private void mouse(int id, int x, int y, int modifiers, int button) {
        map.dispatchEvent(new MouseEvent(map, id, System.currentTimeMillis(), modifiers, x, y, 1, false, button));
    }

    /** Presses at the first point, drags through the others and releases at the last (chunk coordinates). */
    private void drag(boolean alt, double... chunkXZ) {
        int mods = InputEvent.BUTTON1_DOWN_MASK | (alt ? InputEvent.ALT_DOWN_MASK : 0);
        mouse(MouseEvent.MOUSE_PRESSED, px(chunkXZ[0]), py(chunkXZ[1]), mods, MouseEvent.BUTTON1);
        for (int i = 2; i < chunkXZ.length; i += 2) {
            mouse(MouseEvent.MOUSE_DRAGGED, px(chunkXZ[i]), py(chunkXZ[i + 1]), mods, 0);
        }
        // The release carries no button-down mask, since the button is no longer held, but it
        // keeps the Alt mask the press had.
        int n = chunkXZ.length;
        mouse(MouseEvent.MOUSE_RELEASED, px(chunkXZ[n - 2]), py(chunkXZ[n - 1]), alt ? InputEvent.ALT_DOWN_MASK : 0,
                MouseEvent.BUTTON1);
    }

    /**
     * Builds the keys of every chunk in an inclusive rectangle; box(0, 0, 2, 1) holds 3 × 2 = 6
     * keys.
     */
    private static Set<Long> box(int x0, int z0, int x1, int z1) {
        Set<Long> out = new HashSet<>();
        for (int x = x0; x <= x1; x++) for (int z = z0; z <= z1; z++) out.add(World.key(x, z));
        return out;
    }

    @Test
    void rectangleSelectsCornerToCornerAndAltDragRemoves() {
        // Pixels 400,300 and 416,308 lie in chunks 0,0 and 2,1, so the rectangle covers 3 by 2
        // chunks, which at 32 blocks a chunk is 96 by 64 blocks.
        drag(false, 0.5, 0.5, 2.5, 1.5);
        assertEquals(box(0, 0, 2, 1), map.selected());
        assertTrue(described.contains("3 × 2 chunks (96 × 64 blocks)"), described.toString());
        // The Alt drag spans chunks 1..3 by -1..0, and only 1,0 and 2,0 of the selection fall in
        // it, so four keys remain; chunks the box covers outside the selection are not added.
        drag(true, 1.5, -0.5, 3.5, 0.5);
        assertEquals(Set.of(World.key(0, 0), World.key(0, 1), World.key(1, 1), World.key(2, 1)), map.selected());
    }

    @Test
    void circleAndDiamondSelectAroundTheirCentre() {
        map.setTool(ChunkMapPanel.Tool.CIRCLE);
        // The drag ends 2.5 chunks east of the centre of chunk 0,0. The chunk centres within 2.5
        // chunks are the 5 by 5 block of offsets minus its 4 corners, 21 chunks: offset 2,1 at
        // about 2.24 is in, 2,2 at about 2.83 is out.
        drag(false, 0.5, 0.5, 3, 0.5);
        assertEquals(21, map.selected().size());
        assertTrue(map.selected().contains(World.key(2, 1)));
        assertFalse(map.selected().contains(World.key(2, 2)));
        // Clears the panel's own selection set, so the diamond's count starts from empty.
        map.selected().clear();
        map.setTool(ChunkMapPanel.Tool.DIAMOND);
        // With the same drag the diamond keeps offsets whose x and z distances add up to at most
        // 2, which gives 13 chunks and leaves out 2,1 (sum 3).
        drag(false, 0.5, 0.5, 3, 0.5);
        assertEquals(13, map.selected().size());
        assertFalse(map.selected().contains(World.key(2, 1)));
    }

    @Test
    void lassoSelectsTheChunksItSurrounds() {
        map.setTool(ChunkMapPanel.Tool.LASSO);
        // The path runs round a rectangle from 0.2 to 3.8 across and 0.2 to 2.8 down and ends just
        // below its start, so the enclosed chunks are 0..3 by 0..2.
        drag(false, 0.2, 0.2, 3.8, 0.2, 3.8, 2.8, 0.2, 2.8, 0.2, 0.3);
        assertEquals(box(0, 0, 3, 2), map.selected());
        // The first status line reported in this test is the lasso's prompt.
        assertEquals("Lasso: release to add to selection", described.get(0));
    }

    @Test
    void clickTogglesOneChunk() {
        // A press and release at one point with no drag between them acts on a single chunk; the
        // second identical click takes it back out.
        drag(false, 1.5, 1.5);
        assertEquals(Set.of(World.key(1, 1)), map.selected());
        drag(false, 1.5, 1.5);
        assertEquals(Set.of(), map.selected());
    }

    @Test
    void wheelZoomsAboutTheCursorAndRightDragPans() {
        List<World.Chunk> hovered = new ArrayList<>();
        map.onHover(hovered::add);
        mouse(MouseEvent.MOUSE_MOVED, px(1.5), py(1.5), 0, 0);
        assertEquals(World.key(1, 1), hovered.get(0).key());

        // A wheel rotation of -4 at the cursor with scroll amount 1; the map zooms about that
        // point, so the chunk under it is still chunk 1 afterwards.
        map.dispatchEvent(new MouseWheelEvent(map, MouseEvent.MOUSE_WHEEL, 0, 0, px(1.5), py(1.5), 0, false,
                MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, -4));
        mouse(MouseEvent.MOUSE_MOVED, px(1.5), py(1.5), 0, 0);
        assertEquals(1, map.hoverChunkX());
        // Eight pixels further right, which lay in chunk 2 before the zoom, now also falls in
        // chunk 1, so chunks are now wider than 8 pixels.
        mouse(MouseEvent.MOUSE_MOVED, px(2.5), py(1.5), 0, 0);
        assertEquals(1, map.hoverChunkX(), "one chunk to the right is now within chunk 1");

        // Pressing, dragging and releasing the right button moves the view 200 pixels to the
        // right, so the same screen point now lies over chunks far to the west; the pan must leave
        // the selection empty.
        mouse(MouseEvent.MOUSE_PRESSED, 100, 100, InputEvent.BUTTON3_DOWN_MASK, MouseEvent.BUTTON3);
        mouse(MouseEvent.MOUSE_DRAGGED, 300, 100, InputEvent.BUTTON3_DOWN_MASK, 0);
        mouse(MouseEvent.MOUSE_RELEASED, 300, 100, 0, MouseEvent.BUTTON3);
        mouse(MouseEvent.MOUSE_MOVED, px(1.5), py(1.5), 0, 0);
        assertTrue(map.hoverChunkX() < -5, "panned right by 200 pixels");
        assertTrue(map.selected().isEmpty());
    }

    @Test
    void dataSizeViewShowsMarkedAndDamagedChunks(@TempDir Path tmp) throws IOException {
        Path dir = Samples.copy(SampleSave.SAVE, SampleSave.WORLD, tmp);
        Path region = dir.resolve("chunks/0.0.region.bin");
        // Cut the file inside its last blob, so that blob's body runs past the end.
        try (RandomAccessFile f = new RandomAccessFile(region.toFile(), "rw")) {
            // Only 20 bytes of the last segment are kept, so that blob claims more body than the
            // file holds.
            f.setLength(f.length() - SampleSave.SEGMENT_SIZE + 20);
        }
        World w = World.load(dir);
        // The damaged chunk is found by its negative size rather than at a fixed position.
        World.Chunk damaged = w.chunks().stream().filter(c -> c.size() < 0).findFirst().orElseThrow();
        map.setWorld(w, true);
        map.setViewMode(ChunkMapPanel.ViewMode.DATA_SIZE);
        // Marks chunk 1,3 for deletion through the panel's own set, without selecting it.
        map.pendingDelete().add(World.key(1, 3));

        BufferedImage img = new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB);
        // Paints into an image so pixels can be read back; each sample is one pixel inside a
        // chunk's top-left corner, for example 405,321 for chunk 1,3.
        map.paint(img.getGraphics());
        assertEquals(0xD64545, img.getRGB(px(1) + 1, py(3) + 1) & 0xFFFFFF, "marked: solid red");
        assertEquals(0x8E44AD, img.getRGB(px(damaged.x()) + 1, py(damaged.z()) + 1) & 0xFFFFFF, "damaged: purple");
        // Chunk 2,3 is neither marked nor damaged, so its colour must differ from the mark colour
        // and from the unshaded value.
        int plain = img.getRGB(px(2) + 1, py(3) + 1) & 0xFFFFFF;
        assertNotEquals(0xD64545, plain);
        assertNotEquals(0x1B1D22, plain, "stored chunks are shaded");
    }
}
