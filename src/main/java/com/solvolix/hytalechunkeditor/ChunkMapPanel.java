/*
 * Draws a world's chunks on a pannable, zoomable plane and keeps a set of selected chunk keys that
 * the mouse tools add to or remove from. The mouse handlers turn screen points into chunk-plane
 * coordinates through offX, offY and scale, keep the drag state, and on release test the tool's
 * shape against every chunk. paintComponent reads the same state and draws in layers: terrain
 * images, chunk tints, the selection outline, grid and region lines, axes, players and the live
 * tool preview. setWorld clears both key sets and recomputes the log-size range that the heat map
 * uses. Callbacks report the hovered chunk, the status text for a drag, and each completed click
 * or drag.
 */
package com.solvolix.hytalechunkeditor;

import com.solvolix.hytalechunkeditor.terrain.TerrainService;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * Zoom and pan chunk map with two view modes:
 * <ul>
 *   <li><b>Terrain</b> paints every region as one image.</li>
 *   <li><b>Data size</b> paints each chunk coloured by the log of its stored size.</li>
 * </ul>
 *
 * Screen is the continuous chunk plane: screen = offset + chunkCoordinate * scale, so floor(that)
 * is the chunk under the cursor at any zoom.
 *
 * Four tools: drag a rectangle, a diamond or a circle from a centre, or draw a freehand lasso;
 * a plain click toggles a single chunk. Holding Alt removes from the selection instead of adding.
 */
public final class ChunkMapPanel extends JComponent
{
	/**
	 * selectionShape and describeDrag switch on the constant to build the shape and the status
	 * text; label and hint are display strings.
	 */
	public enum Tool
	{
		RECTANGLE("Rectangle",  "drag corner to corner"),
		DIAMOND  ("Diamond",    "drag out from the centre"),
		CIRCLE   ("Circle",     "drag out from the centre"),
		LASSO    ("Lasso",      "draw around the chunks");

		public final String label, hint;
		Tool(String label, String hint) { this.label = label; this.hint = hint; }
	}

	// What to PAINT, not what to SELECT.
	public enum ViewMode
	{
		TERRAIN,        // real region maps (default)
		DATA_SIZE       // flat heat map of chunks you hold
	}

	private static final Color BG = new Color(0x1B1D22);
	private static final Color GRID = new Color(0, 0, 0, 40);
	private static final Color REGION_LINE = new Color(255, 255, 255, 70);
	private static final Color AXIS = new Color(255, 214, 102, 150);

	// data size ramp
	private static final Color LOW = new Color(0x2F5D50);
	private static final Color MID = new Color(0x6AA84F);
	private static final Color HIGH = new Color(0xE8D48B);
	private static final Color DAMAGED = new Color(0x8E44AD);
	private static final Color PENDING_TERRAIN = new Color(0x3A3F47);

	private static final Color SELECT_FILL = new Color(80, 160, 255, 120);
	private static final Color SELECT_EDGE = new Color(170, 210, 255);
	private static final Color DELETE_FILL = new Color(214, 69, 69, 175);
	private static final Color DELETE_SOLID = new Color(0xD64545);   // solid for DATA_SIZE: marked chunk must read unmistakably against the heat map
	private static final Color DELETE_MARK = new Color(0x5A1010);    // dark X over a marked chunk
	private static final Color TOOL_EDGE = new Color(170, 210, 255);
	private static final Color TOOL_FILL = new Color(150, 200, 255, 45);

	/**
	 * While null, paint shows only a prompt and mouse release selects nothing.
	 */
	private World world;
	private TerrainService terrain;
	/**
	 * Holds World.Chunk keys; selected() hands out this same set object, not a copy.
	 */
	private final Set<Long> selected = new HashSet<>();
	/**
	 * Painted red with an X mark. This class clears it only in setWorld and never adds to it.
	 */
	private final Set<Long> pendingDelete = new HashSet<>();

	private Tool tool = Tool.RECTANGLE;
	private ViewMode viewMode = ViewMode.TERRAIN;

	// Pan and zoom about a point.
	private double scale = 8;
	/**
	 * offX and offY are the screen pixel of chunk-plane origin 0,0, and scale is pixels per chunk.
	 * With scale 8 and offX 100, screen x 124 gives (124-100)/8 = 3, so chunk x 3.
	 */
	private double offX = 0, offY = 0;

	/**
	 * Natural-log range of the positive chunk sizes, set by setWorld; sizeColor divides by logMax
	 * - logMin.
	 */
	private double logMin = 0, logMax = 1;

	// Drag state.
	private Point dragStart, dragNow;
	/**
	 * Non-null only while a non-left button is held for panning; mouseDragged and mouseReleased
	 * check it first.
	 */
	private Point panLast;
	/**
	 * Lasso points are kept in chunk coordinates so both selectionShape and paint can map them
	 * back with sx and sy.
	 */
	private final List<Point2D.Double> lasso = new ArrayList<>();
	/**
	 * dragging separates a click from a drag. removing follows Alt and is used only for the
	 * preview colour and the lasso status text.
	 */
	private boolean dragging, removing;

	/**
	 * The no-op defaults let the handlers call the callbacks without null checks.
	 */
	private Consumer<World.Chunk> hoverListener = c -> {};
	private Runnable selectionListener = () -> {};
	private Consumer<String> toolStatusListener = s -> {};
	/**
	 * Last chunk under the cursor, written by updateHover even when no chunk exists there.
	 */
	private int   hoverChunkX, hoverChunkZ;

	public ChunkMapPanel()
	{
		setOpaque(true);
		setFocusable(true);
		setFont(new Font("SansSerif", Font.PLAIN, 12));
		setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));

		MouseAdapter m = new MouseAdapter()
		{
			@Override public void mousePressed(MouseEvent e)
			{
				requestFocusInWindow();
				if (SwingUtilities.isLeftMouseButton(e))
				{
					dragStart = e.getPoint(); dragNow = e.getPoint();
					dragging = false;
					// Alt is read at press so the preview is coloured correctly at once. Release
					// reads Alt again, so the key state at release decides the action.
					removing = (e.getModifiersEx() & MouseEvent.ALT_DOWN_MASK) != 0;
					// Seeds the lasso with the press point so the first drag segment has a start.
					lasso.clear(); lasso.add(toChunk(e.getPoint()));
				}
				else
				{
					// Any button other than the left one pans instead of selecting.
					panLast = e.getPoint();
					setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
				}
			}

			@Override public void mouseDragged(MouseEvent e)
			{
				if (panLast != null)
				{
					// Adding the raw pixel delta to the offset moves the whole plane with the
					// mouse at every zoom level.
					offX += e.getX() - panLast.x; offY += e.getY() - panLast.y;
					panLast = e.getPoint();
					repaint();
				}
				else if (dragStart != null)
				{
					dragNow = e.getPoint();
					removing = (e.getModifiersEx() & MouseEvent.ALT_DOWN_MASK) != 0;
					// Movement past 4 pixels turns the press into a drag; a smaller wobble still
					// counts as a click on release.
					if (dragStart.distance(dragNow) > 4) dragging = true;
					if (tool == Tool.LASSO)
					{
						Point2D.Double p = toChunk(e.getPoint());
						Point2D.Double last = lasso.get(lasso.size() - 1);
						// Chunk distance times scale gives screen pixels, so points closer than 3
						// pixels are dropped. At scale 8, a step of 0.25 chunks is 2 px and is
						// skipped.
						if (last.distance(p) * scale >= 3) lasso.add(p);
					}
					if (dragging) toolStatusListener.accept(describeDrag());
					repaint();
				}
				updateHover(e.getPoint());
			}

			@Override public void mouseReleased(MouseEvent e)
			{
				// Ending a pan returns early, so a pan never changes the selection.
				if (panLast != null)
				{
					panLast = null;
					setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
					return;
				}
				// Without a world only the drag state is dropped, and no callbacks fire.
				if (dragStart == null || world == null) { dragStart = null; return; }
				boolean alt = (e.getModifiersEx() & MouseEvent.ALT_DOWN_MASK) != 0;
				if (dragging)
				{
					// Only chunks listed by world.chunks() can join the selection, so empty cells
					// inside the shape add nothing.
					Shape shape = selectionShape();
					if (shape != null)
						for (World.Chunk c : world.chunks())
							if (contains(shape, c))
							{
								if (alt) selected.remove(c.key());
								else selected.add(c.key());
							}
				}
				else
				{
					// A click uses the floored release point. A plain click toggles the key: when
					// remove finds nothing it returns false and the key is added. Alt only
					// removes.
					int cx = chunkXAt(e.getX()), cz = chunkZAt(e.getY());
					World.Chunk c = world.chunkAt(cx, cz);
					if (c != null)
					{
						if (alt) selected.remove(c.key());
						else if (!selected.remove(c.key())) selected.add(c.key());
					}
				}
				// Resets the drag and notifies listeners even when no key changed.
				dragStart = null; dragging = false; lasso.clear();
				toolStatusListener.accept(""); selectionListener.run(); repaint();
			}

			@Override public void mouseMoved(MouseEvent e) { updateHover(e.getPoint()); }

			@Override public void mouseWheelMoved(MouseWheelEvent e)
			{
				// Each wheel notch scales by 1.2. A rotation of -1 gives a factor of 1.2 (zoom
				// in), and +2 gives 1/1.44.
				zoomAt(e.getX(), e.getY(), Math.pow(1.2, -e.getPreciseWheelRotation()));
			}
		};
		addMouseListener(m); addMouseMotionListener(m); addMouseWheelListener(m);
	}

	/** keepView = true keeps the camera where it was; the selection and pending deletes are
	 *  always cleared. */
	public void setWorld(World world, boolean keepView)
	{
		this.world = world;
		selected.clear();
		pendingDelete.clear();

		// Sizes of zero or less are skipped. sizeColor shows negative sizes as damaged, and a zero
		// size has no log.
		double min = Double.MAX_VALUE, max = 0;
		if (world != null)
			for (World.Chunk c : world.chunks())
			{
				if (c.size() <= 0) continue;
				double l = Math.log(c.size());
				min = Math.min(min, l); max = Math.max(max, l);
			}
		// With no positive sizes the range falls back to 0..1.
		if (min == Double.MAX_VALUE) { min = 0; max = 1; }
		// When every size is equal, the 1e-6 floor keeps the sizeColor divisor above zero.
		logMin = min; logMax = Math.max(max, min + 1e-6);

		if (!keepView) fitToView();
		repaint();
	}

	public void setTerrain(TerrainService terrain) { this.terrain = terrain; }

	public World world() { return world; }

	public Set<Long> selected() { return selected; }

	public Set<Long> pendingDelete() { return pendingDelete; }

	public Tool tool() { return tool; }

	public void setTool(Tool t) { tool = t; repaint(); }

	public ViewMode viewMode() { return viewMode; }

	public void setViewMode(ViewMode m) { viewMode = m; repaint(); }

	public void onHover(Consumer<World.Chunk> l) { hoverListener = l; }

	public void onSelectionChanged(Runnable l) { selectionListener = l; }

	public void onToolStatus(Consumer<String> l) { toolStatusListener = l; }

	public int hoverChunkX() { return hoverChunkX; }

	public int hoverChunkZ() { return hoverChunkZ; }

	/** fit the whole world with a little margin. */
	public void fitToView()
	{
		// Falls back to scale 8 with the origin at the centre when there are no chunks or the
		// panel has no width yet, as before layout.
		if (world == null || world.chunkCount() == 0 || getWidth() == 0)
		{
			scale = 8; offX = getWidth() / 2.0; offY = getHeight() / 2.0;
			repaint();
			return;
		}
		int minX = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
		for (World.Chunk c : world.chunks())
		{
			minX = Math.min(minX, c.x()); maxX = Math.max(maxX, c.x());
			minZ = Math.min(minZ, c.z()); maxZ = Math.max(maxZ, c.z());
		}
		// The bounding box is inclusive. Chunks x -3..4 give w = 8.
		double w = maxX - minX + 1, h = maxZ - minZ + 1;
		// Leaves 20 px on each side and clamps scale to 0.25..64. An 840 px wide panel with w 8
		// gives 800/8 = 100, clamped to 64.
		scale = Math.max(0.25, Math.min(64, Math.min((getWidth() - 40) / w, (getHeight() - 40) / h)));
		offX = getWidth() / 2.0 - (minX + w / 2) * scale;
		offY = getHeight() / 2.0 - (minZ + h / 2) * scale;
		repaint();
	}

	/** zoom about a screen point (so the spot under the cursor stays put). */
	public void zoomAt(double sx, double sy, double factor)
	{
		// zoomAt clamps scale to 0.1..320, which is wider than fitToView's range.
		double ns = Math.max(0.1, Math.min(320, scale * factor));
		// Takes the chunk coordinate under the point at the old scale, then recomputes the offset
		// so that the same coordinate lands on the same pixel at the new scale.
		double cx = (sx - offX) / scale, cz = (sy - offY) / scale;
		scale = ns;
		offX = sx - cx * scale; offY = sy - cz * scale;
		repaint();
	}

	/**
	 * The +0.5 puts the centre of the chunk, not its corner, at the panel centre.
	 */
	public void centerOnChunk(double x, double z)
	{
		offX = getWidth() / 2.0 - (x + 0.5) * scale;
		offY = getHeight() / 2.0 - (z + 0.5) * scale;
		repaint();
	}

	// ---- coordinate transforms (screen <-> continuous chunk plane) ---------------------------

	private int chunkXAt(double sx) { return (int) Math.floor((sx - offX) / scale); }

	private int chunkZAt(double sy) { return (int) Math.floor((sy - offY) / scale); }

	/**
	 * Unfloored, so shapes can start and end inside a chunk; chunkXAt and chunkZAt floor the same
	 * value.
	 */
	private Point2D.Double toChunk(Point p)
	{
		return new Point2D.Double((p.x - offX) / scale, (p.y - offY) / scale);
	}

	/**
	 * sx and sy are the inverse of toChunk and give a chunk-plane coordinate in screen pixels.
	 */
	private double sx(double chunkX) { return offX + chunkX * scale; }

	private double sy(double chunkZ) { return offY + chunkZ * scale; }

	private void updateHover(Point p)
	{
		hoverChunkX = chunkXAt(p.x); hoverChunkZ = chunkZAt(p.y);
		// The hover listener gets null when no chunk exists at that cell.
		hoverListener.accept(world == null ? null : world.chunkAt(hoverChunkX, hoverChunkZ));
	}

	// ---- selection shape in CHUNK coordinates -------------------------------------------------

	private Shape selectionShape()
	{
		if (dragStart == null || dragNow == null) return null;
		Point2D.Double a = toChunk(dragStart), b = toChunk(dragNow);
		switch (tool)
		{
			case RECTANGLE:
			{
				// Snaps to whole cells covering both end points; the +1 includes the far cell.
				// With a.x 2.3 and b.x 5.7, x0 is 2 and x1 is 6, so chunks 2..5 fall inside.
				double x0 = Math.floor(Math.min(a.x, b.x)), x1 = Math.floor(Math.max(a.x, b.x)) + 1;
				double z0 = Math.floor(Math.min(a.y, b.y)), z1 = Math.floor(Math.max(a.y, b.y)) + 1;
				return new Rectangle2D.Double(x0, z0, x1 - x0, z1 - z0);
			}
			case DIAMOND:
			{
				// The radius is the Manhattan distance from the centre, at least 0.5 so the shape
				// never collapses to a point.
				double r = Math.max(0.5, Math.abs(b.x - a.x) + Math.abs(b.y - a.y));
				Path2D.Double p = new Path2D.Double();
				p.moveTo(a.x, a.y - r); p.lineTo(a.x + r, a.y); p.lineTo(a.x, a.y + r); p.lineTo(a.x - r, a.y);
				p.closePath();
				return p;
			}
			case CIRCLE:
			{
				// The radius is the Euclidean distance from the centre, with the same 0.5 minimum.
				double r = Math.max(0.5, a.distance(b));
				return new Ellipse2D.Double(a.x - r, a.y - r, 2 * r, 2 * r);
			}
			case LASSO:
			{
				// A lasso needs three points to enclose an area. A null shape means release
				// changes nothing, and paint draws the raw path instead.
				if (lasso.size() < 3) return null;
				Path2D.Double p = new Path2D.Double();
				p.moveTo(lasso.get(0).x, lasso.get(0).y);
				for (int i = 1; i < lasso.size(); i++) p.lineTo(lasso.get(i).x, lasso.get(i).y);
				p.closePath();
				return p;
			}
		}
		return null;
	}

	private boolean contains(Shape s, World.Chunk c)
	{   // a chunk counts as inside when its centre is inside the shape
		// Partial overlap is not enough; the chunk centre must lie inside the shape.
		return s.contains(c.x() + 0.5, c.z() + 0.5);
	}

	private String describeDrag()
	{
		if (dragStart == null || dragNow == null) return "";
		Point2D.Double a = toChunk(dragStart), b = toChunk(dragNow);
		switch (tool)
		{
			case RECTANGLE:
			{
				// Counts use floored chunk indices, the same cells selectionShape covers. The ×32
				// block figures use the same factor as the player markers.
				int w = Math.abs(chunkXAt(dragNow.x) - chunkXAt(dragStart.x)) + 1;
				int h = Math.abs(chunkZAt(dragNow.y) - chunkZAt(dragStart.y)) + 1;
				return w + " × " + h + " chunks (" + (w * 32) + " × " + (h * 32) + " blocks)";
			}
			case DIAMOND:
			{
				// The radius and centre are also given in blocks through the ×32 factor, rounded.
				double r = Math.abs(b.x - a.x) + Math.abs(b.y - a.y);
				return String.format("Diamond radius %.1f chunks (%d blocks) around %d, %d",
						r, Math.round(r * 32), Math.round(a.x * 32), Math.round(a.y * 32));
			}
			case CIRCLE:
			{
				double r = a.distance(b);
				return String.format("Circle radius %.1f chunks (%d blocks) around %d, %d",
						r, Math.round(r * 32), Math.round(a.x * 32), Math.round(a.y * 32));
			}
			default:
				return removing ? "Lasso: release to remove from selection" : "Lasso: release to add to selection";
		}
	}

	private Color sizeColor(World.Chunk c)
	{
		// A negative size marks the chunk as damaged and skips the ramp.
		if (c.size() < 0) return DAMAGED;
		// max(1, size) maps a zero size to log 0. Example: with logMin 5 and logMax 10, a size of
		// e^7.5 gives t = 0.5, which is exactly MID.
		double t = (Math.log(Math.max(1, c.size())) - logMin) / (logMax - logMin);
		t = Math.max(0, Math.min(1, t));
		// A two-part ramp: LOW to MID over the lower half of t, MID to HIGH over the upper half.
		return t < 0.5 ? lerp(LOW, MID, t * 2) : lerp(MID, HIGH, (t - 0.5) * 2);
	}

	private static Color lerp(Color a, Color b, double t)
	{
		// Channels are truncated. With t clamped to 0..1 by the caller, each channel stays between
		// the two end colours.
		return new Color((int) (a.getRed() + (b.getRed() - a.getRed()) * t),
				         (int) (a.getGreen() + (b.getGreen() - a.getGreen()) * t),
				         (int) (a.getBlue() + (b.getBlue() - a.getBlue()) * t));
	}

	// ---- paint -------------------------------------------------------------------------------

	@Override protected void paintComponent(Graphics base)
	{
		// Works on a copy so hint, stroke and font changes do not leak to the caller; the copy is
		// disposed on both exits.
		Graphics2D g = (Graphics2D) base.create();
		int W = getWidth(), H = getHeight();
		g.setColor(BG); g.fillRect(0, 0, W, H);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

		if (world == null)
		{
			g.setColor(new Color(200, 200, 200));
			String s = "Open a world to begin  (File → Open World…)";
			FontMetrics fm = g.getFontMetrics();
			g.drawString(s, (W - fm.stringWidth(s)) / 2, H / 2);
			g.dispose();
			return;
		}

		// Visible chunk range (with a margin so nothing pops at the edges).
		int vx0 = chunkXAt(0) - 1, vx1 = chunkXAt(W) + 1;
		// Pads the visible range by one chunk on each side so partly visible cells at the edges
		// are still drawn.
		int vz0 = chunkZAt(0) - 1, vz1 = chunkZAt(H) + 1;
		double rs = scale * RegionFile.REGION_SIZE; // screen pixels per region

		Set<Long> regionsDrawn = new HashSet<>();

		// 1) Terrain: one image per visible region, the thumbnail when zoomed out.
		if (viewMode == ViewMode.TERRAIN && terrain != null)
		{
			// Bilinear filtering when a region covers under 384 px on screen, nearest neighbour
			// when close enough to see texels.
			boolean smooth = rs < 384 || scale / 32 < 1;   // bilinear when zoomed out, nearest neighbour when close
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, smooth
					? RenderingHints.VALUE_INTERPOLATION_BILINEAR
					: RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
			for (RegionFile rf : world.regions())
			{
				int rx = rf.regionX(), rz = rf.regionZ();
				// Skips regions whose chunk span lies entirely outside the visible range.
				if ((rx + 1) * RegionFile.REGION_SIZE < vx0 || rx * RegionFile.REGION_SIZE > vx1
						|| (rz + 1) * RegionFile.REGION_SIZE < vz0 || rz * RegionFile.REGION_SIZE > vz1) continue;
				// Uses the thumbnail while a region spans 384 px or less, and the full image
				// otherwise.
				BufferedImage img = rs <= 384 ? terrain.thumb(rx, rz) : terrain.image(rx, rz);
				if (img == null) img = terrain.image(rx, rz); // fall back to whatever is ready
				if (img == null) continue; // not ready yet
				// Floor each corner independently so neighbouring regions share their edges
				// and leave no seams.
				int x0 = (int) Math.floor(sx(rx * RegionFile.REGION_SIZE)), y0 = (int) Math.floor(sy(rz * RegionFile.REGION_SIZE));
				int x1 = (int) Math.floor(sx((rx + 1) * RegionFile.REGION_SIZE)), y1 = (int) Math.floor(sy((rz + 1) * RegionFile.REGION_SIZE));
				g.drawImage(img, x0, y0, x1, y1, 0, 0, img.getWidth(), img.getHeight(), null);
				// Records the region so the tint pass knows terrain already covers its chunks.
				regionsDrawn.add(TerrainService.regionKey(rx, rz));
			}
		}

		// 2) Chunk tints. DATA_SIZE tints every chunk by its size; TERRAIN tints chunks whose
		//    region image was not drawn.
		boolean gap = viewMode == ViewMode.DATA_SIZE && scale >= 6;
		// The X stroke grows with zoom: 1 px up to scale 12, then scale/12.
		Stroke xStroke = new BasicStroke(Math.max(1f, (float) scale / 12));
		for (World.Chunk c : world.chunks())
		{
			if (c.x() < vx0 || c.x() > vx1 || c.z() < vz0 || c.z() > vz1) continue;
			int x0 = (int) Math.floor(sx(c.x())), y0 = (int) Math.floor(sy(c.z()));
			int x1 = (int) Math.floor(sx(c.x() + 1)), y1 = (int) Math.floor(sy(c.z() + 1));
			// In DATA_SIZE at scale 6 or more, one pixel is left as a gap between cells. Cells
			// never shrink below 1 px.
			int w = Math.max(1, x1 - x0 - (gap ? 1 : 0)), h = Math.max(1, y1 - y0 - (gap ? 1 : 0));
			long k = c.key();
			// floorDiv sends negative chunks to the correct negative region instead of rounding
			// toward zero.
			boolean terrainShown = regionsDrawn.contains(
					TerrainService.regionKey(Math.floorDiv(c.x(), RegionFile.REGION_SIZE), Math.floorDiv(c.z(), RegionFile.REGION_SIZE)));
			boolean del = pendingDelete.contains(k);

			if (!terrainShown)
			{
				// In TERRAIN mode a chunk whose region image was not drawn gets the grey
				// placeholder. In DATA_SIZE regionsDrawn stays empty, so every visible chunk is
				// filled with its heat colour or solid red.
				g.setColor(viewMode == ViewMode.DATA_SIZE ? (del ? DELETE_SOLID : sizeColor(c)) : PENDING_TERRAIN);
				g.fillRect(x0, y0, w, h);
			}

			// Chunks marked for deletion get a red overlay in the terrain view.
			if (del && (terrainShown || viewMode == ViewMode.TERRAIN))
			{
				// Outside TERRAIN mode terrainShown is always false here, so the translucent red
				// is only laid over terrain or its placeholder.
				g.setColor(DELETE_FILL); g.fillRect(x0, y0, w, h);
			}
			// Draws the X only at scale 8 or more, inset by p pixels from each corner.
			if (del && scale >= 8)
			{
				g.setColor(DELETE_MARK);
				g.setStroke(xStroke);
				int p = (int) Math.max(2, scale / 5);
				g.drawLine(x0 + p, y0 + p, x0 + w - p, y0 + h - p);
				g.drawLine(x0 + w - p, y0 + p, x0 + p, y0 + h - p);
			}
			// The selection tint is painted last, so it sits over the deletion marks.
			if (selected.contains(k)) { g.setColor(SELECT_FILL); g.fillRect(x0, y0, w, h); }
		}

		// 3) Selection outline: draw an edge only where a selected cell borders a cell outside
		//    the selection, so the selected area reads as one shape.
		if (!selected.isEmpty() && scale >= 3)
		{
			g.setColor(SELECT_EDGE);
			g.setStroke(new BasicStroke(scale >= 10 ? 2f : 1f));
			for (long k : selected)
			{
				World.Chunk c = world.chunk(k);
				if (c == null || c.x() < vx0 || c.x() > vx1 || c.z() < vz0 || c.z() > vz1) continue;
				int x0 = (int) Math.floor(sx(c.x())), y0 = (int) Math.floor(sy(c.z()));
				// The -1 keeps the edges inside the cell so neighbouring outlines do not overlap.
				int x1 = (int) Math.floor(sx(c.x() + 1)) - 1, y1 = (int) Math.floor(sy(c.z() + 1)) - 1;
				// Each side is drawn only when the neighbour key is not selected, so only the
				// outer boundary of the selection shows.
				if (!selected.contains(World.key(c.x(), c.z() - 1))) g.drawLine(x0, y0, x1, y0);
				if (!selected.contains(World.key(c.x(), c.z() + 1))) g.drawLine(x0, y1, x1, y1);
				if (!selected.contains(World.key(c.x() - 1, c.z()))) g.drawLine(x0, y0, x0, y1);
				if (!selected.contains(World.key(c.x() + 1, c.z()))) g.drawLine(x1, y0, x1, y1);
			}
		}

		// 4) Grid + region borders.
		g.setStroke(new BasicStroke(1f));
		// Chunk grid lines appear only at 16 px per chunk or more.
		if (scale >= 16)
		{
			g.setColor(GRID);
			for (int x = vx0; x <= vx1; x++) { int s = (int) Math.floor(sx(x)); g.drawLine(s, 0, s, H); }
			for (int z = vz0; z <= vz1; z++) { int s = (int) Math.floor(sy(z)); g.drawLine(0, s, W, s); }
		}
		if (rs >= 12)
		{
			g.setColor(REGION_LINE);
			// visible region range, with region lines placed in screen space
			int rx0 = Math.floorDiv(vx0, RegionFile.REGION_SIZE), rx1 = Math.floorDiv(vx1, RegionFile.REGION_SIZE) + 1;
			int rz0 = Math.floorDiv(vz0, RegionFile.REGION_SIZE), rz1 = Math.floorDiv(vz1, RegionFile.REGION_SIZE) + 1;
			for (int r = rx0; r <= rx1; r++) { int s = (int) Math.floor(offX + r * rs); g.drawLine(s, 0, s, H); }
			for (int r = rz0; r <= rz1; r++) { int s = (int) Math.floor(offY + r * rs); g.drawLine(0, s, W, s); }
			// Region labels appear only when a region spans at least 90 px.
			if (rs >= 90)
			{
				g.setFont(getFont().deriveFont(Font.PLAIN, 11f));
				for (int rx = rx0; rx <= rx1; rx++)
					for (int rz = rz0; rz <= rz1; rz++)
						outlined(g, "region " + rx + "," + rz, (int) (offX + rx * rs) + 4, (int) (offY + rz * rs) + 13, new Color(255, 255, 255, 170));
			}
		}

		// 5) Origin axes + per-chunk coordinate labels when close.
		g.setColor(AXIS);
		// The axes mark chunk-plane x = 0 and z = 0.
		int ox = (int) Math.floor(offX), oy = (int) Math.floor(offY);
		g.drawLine(ox, 0, ox, H); g.drawLine(0, oy, W, oy);
		// Per-chunk coordinate labels appear only at 56 px per chunk or more.
		if (scale >= 56)
		{
			g.setFont(getFont().deriveFont(Font.PLAIN, 10f));
			for (World.Chunk c : world.chunks())
			{
				if (c.x() < vx0 || c.x() > vx1 || c.z() < vz0 || c.z() > vz1) continue;
				outlined(g, c.x() + "," + c.z(), (int) sx(c.x()) + 3, (int) sy(c.z()) + 12, Color.WHITE);
			}
		}

		// 6) Players.
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setFont(getFont().deriveFont(Font.BOLD, 12f));
		for (World.PlayerMarker p : world.players())
		{
			// Player positions are divided by 32 to turn them into chunk-plane units.
			double px = sx(p.x() / 32.0), py = sy(p.z() / 32.0);
			g.setColor(Color.BLACK); g.fillOval((int) px - 6, (int) py - 6, 12, 12);
			g.setColor(new Color(0x4FC3F7)); g.fillOval((int) px - 4, (int) py - 4, 8, 8);
			outlined(g, p.name(), (int) px + 8, (int) py + 4, Color.WHITE);
		}

		// 7) Active tool preview.
		if (dragging)
		{
			Shape s = selectionShape();
			if (s != null)
			{
				Path2D.Double screen = new Path2D.Double(s);
				// Maps the chunk-plane shape to screen with the same scale and offset that sx and
				// sy use.
				screen.transform(new AffineTransform(scale, 0, 0, scale, offX, offY));
				g.setColor(removing ? new Color(255, 110, 110, 45) : TOOL_FILL);
				g.fill(screen);
				g.setColor(removing ? new Color(255, 150, 150) : TOOL_EDGE);
				g.setStroke(new BasicStroke(1.5f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, new float[]{6, 4}, 0));
				g.draw(screen);
				if (tool == Tool.DIAMOND || tool == Tool.CIRCLE)
					g.fillOval(dragStart.x - 3, dragStart.y - 3, 6, 6); // centre marker
			}
			else if (tool == Tool.LASSO && lasso.size() > 1)
			{
				// A lasso with only two points has no shape yet, so it is drawn as an open line.
				Path2D.Double p = new Path2D.Double();
				p.moveTo(sx(lasso.get(0).x), sy(lasso.get(0).y));
				for (Point2D.Double q : lasso) p.lineTo(sx(q.x), sy(q.y));
				g.setColor(TOOL_EDGE);
				g.draw(p);
			}
		}

		g.dispose();
	}

	/**
	 * Draws the text twice in translucent black, offset by one pixel, then in the colour c on top,
	 * so it stays readable over any terrain.
	 */
	private static void outlined(Graphics2D g, String s, int x, int y, Color c)
	{
		g.setColor(new Color(0, 0, 0, 170));
		g.drawString(s, x + 1, y + 1); g.drawString(s, x - 1, y); g.setColor(c);
		g.drawString(s, x, y);
	}
}
