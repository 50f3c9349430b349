/*
 * Builds the main Swing window: it loads a world directory, shows its chunks on a map panel, and
 * lets the user select chunks and stage them for deletion, writing nothing to the world until
 * Save. The selection set and the staged deletion set live on the map panel, and this class's
 * actions change them directly. After each change, refresh recomputes which actions are enabled,
 * the status text and the title marker. Loading and saving run off the event thread through
 * runWithProgress; save also reloads the world and checks it before replacing the one on screen.
 * Selection files snapshot both sets, and savedSelected/savedMarked remember the last snapshot so
 * confirmDiscard can warn before open, reload or exit.
 */
package com.solvolix.hytalechunkeditor;

import com.solvolix.hytalechunkeditor.terrain.TerrainService;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSpinner;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Main application window: a 2D chunk map of a Hytale world with selection
 * tools and a staged deletion list that is only written to disk on Save.
 */
public final class HytaleChunkEditor extends JFrame {

  /** Version string shown in the title bar. */
  public static final String VERSION =
      Objects.requireNonNullElse(
          HytaleChunkEditor.class.getPackage().getImplementationVersion(), "1.0");

  /**
   * Base of every window title: openWorld appends the world's display name, and refresh adds or
   * strips a leading "* " marker.
   */
  public static final String APP_TITLE = "Hytale Chunk Editor " + VERSION;

  /**
   * The map panel holds the world, the selection set and the pending deletion set; this class
   * reads and changes them in place instead of keeping its own copies.
   */
  private final ChunkMapPanel map = new ChunkMapPanel();
  /**
   * One terrain service for the window: openWorld starts it for each loaded world, and save passes
   * it the deleted keys.
   */
  private final TerrainService terrain = new TerrainService();
  private final JLabel status = new JLabel(" ");
  private final JLabel hover = new JLabel(" ");
  /**
   * Right side of the first status row, shared by terrain progress text and selection file
   * messages.
   */
  private final JLabel renderStatus = new JLabel(" ");
  private final JLabel toolStatus = new JLabel(" ");

  /**
   * Read only when Save is confirmed and passed to WorldSaver.deleteChunks as the compact flag.
   */
  private final JCheckBoxMenuItem compactOption =
      new JCheckBoxMenuItem("Compact region files on save (reclaim disk space)", false);
  /**
   * On by default; when unchecked, save passes a null backup directory and the confirm dialog
   * shows a warning instead of a path.
   */
  private final JCheckBoxMenuItem backupOption =
      new JCheckBoxMenuItem("Back up region files before saving", true);

  /**
   * Kept as fields because refresh toggles their enabled state; they must be assigned before the
   * constructor's closing refresh call reads them.
   */
  private Action saveAction;
  private Action markAction;
  private Action restoreAction;
  private Action revertAction;

  /** Where the current selection lives on disk, if it was loaded or saved. */
  private Path lastSelectionFile;

  public static void main(String[] args) {
    // Render at full resolution on HiDPI displays.
    System.setProperty("sun.java2d.uiScale.enabled", "true");
    // The look and feel is set on the event thread before the frame is built, so every component
    // is created with it.
    SwingUtilities.invokeLater(
        () -> {
          try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
          } catch (Exception ignored) {
            // fall back to cross-platform L&F
          }
          HytaleChunkEditor f = new HytaleChunkEditor();
          f.setVisible(true);
          // A first command-line argument is treated as the world directory; otherwise the open
          // dialog is queued as a second event so it appears after the frame is shown.
          if (args.length > 0) {
            f.openWorld(Path.of(args[0]));
          } else {
            SwingUtilities.invokeLater(f::showOpenDialog);
          }
        });
  }

  public HytaleChunkEditor() {
    super(APP_TITLE);
    // The window-close button goes through confirmDiscard() in windowClosing(), which disposes
    // the frame itself.
    setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    addWindowListener(
        new WindowAdapter() {
          @Override
          public void windowClosing(WindowEvent e) {
            if (confirmDiscard()) {
              dispose();
            }
          }
        });

    // --- actions ---
    Action openAction =
        action(
            "Open World\u2026",
            KeyStroke.getKeyStroke(KeyEvent.VK_O, InputEvent.CTRL_DOWN_MASK),
            e -> {
              // confirmDiscard can itself open a save dialog; the open dialog only follows if the
              // user saved or discarded.
              if (confirmDiscard()) showOpenDialog();
            });
    Action reloadAction =
        action(
            "Reload from Disk",
            KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0),
            e -> {
              // Reload reopens the current world directory through openWorld, which replaces the
              // shown world, so unsaved work is guarded first; with no world loaded it does
              // nothing.
              if (map.world() != null && confirmDiscard()) openWorld(map.world().worldDir());
            });
    saveAction = action("Save Changes", KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_DOWN_MASK), e -> save());
    markAction =
        action("Delete Selected", KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), e -> markSelected());
    restoreAction =
        action("Restore Selected", KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0), e -> restoreSelected());
    // Clears only the staged deletions; the current selection is left as it is.
    revertAction = action("Undo All Deletions", null, e -> {
      map.pendingDelete().clear();
      refresh();
    });
    Action selectAll =
        action(
            "Select All",
            KeyStroke.getKeyStroke(KeyEvent.VK_A, InputEvent.CTRL_DOWN_MASK),
            e -> {
              if (map.world() == null) return;
              // Adds every chunk key to the existing selection, so keys already selected stay
              // selected.
              for (World.Chunk c : map.world().chunks()) map.selected().add(c.key());
              refresh();
            });
    Action invert =
        action(
            "Invert Selection",
            KeyStroke.getKeyStroke(KeyEvent.VK_I, InputEvent.CTRL_DOWN_MASK),
            e -> {
              if (map.world() == null) return;
              // Builds the complement over the world's chunks. With chunks A, B and C and only A
              // selected, the new selection is {B, C}; selected keys that are not among the
              // world's chunks are dropped.
              java.util.Set<Long> inv = new java.util.HashSet<>();
              for (World.Chunk c : map.world().chunks())
                if (!map.selected().contains(c.key())) inv.add(c.key());
              map.selected().clear();
              map.selected().addAll(inv);
              refresh();
            });
    Action selectPending =
        action(
            "Select Chunks Marked for Deletion",
            null,
            e -> {
              // Replaces the selection with a copy of the staged keys, so a following Restore
              // Selected unstages all of them.
              map.selected().clear();
              map.selected().addAll(map.pendingDelete());
              refresh();
            });
    Action clearSel =
        action("Clear Selection", KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), e -> {
          map.selected().clear();
          refresh();
        });
    Action fit = action("Fit World in View", KeyStroke.getKeyStroke(KeyEvent.VK_F, 0), e -> map.fitToView());
    Action origin =
        action("Go to Origin (0, 0)", KeyStroke.getKeyStroke(KeyEvent.VK_HOME, 0), e -> map.centerOnChunk(0, 0));
    // Zooms by 1.5 about the panel centre; Zoom Out uses the reciprocal, so one step in and one
    // step out return to the same scale.
    Action zoomIn =
        action(
            "Zoom In",
            KeyStroke.getKeyStroke(KeyEvent.VK_EQUALS, 0),
            e -> map.zoomAt(map.getWidth() / 2.0, map.getHeight() / 2.0, 1.5));
    Action zoomOut =
        action(
            "Zoom Out",
            KeyStroke.getKeyStroke(KeyEvent.VK_MINUS, 0),
            e -> map.zoomAt(map.getWidth() / 2.0, map.getHeight() / 2.0, 1 / 1.5));
    Action openFolder =
        action(
            "Show World Folder in Explorer",
            null,
            e -> {
              try {
                // Does nothing without a world, and any failure, including a platform without
                // desktop support, is swallowed.
                if (map.world() != null) Desktop.getDesktop().open(map.world().worldDir().toFile());
              } catch (Exception ignored) {
                // best effort
              }
            });
    Action help = action("How to Use", KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0), e -> showHelp());
    Action selectFar = action("Select Chunks Far From Players\u2026", null, e -> selectFarFromPlayers());

    // --- tools (mutually exclusive) ---
    ButtonGroup toolGroup = new ButtonGroup();
    // Kept so the same toggle buttons can be added to the toolbar after the loop.
    java.util.List<JToggleButton> toolButtons = new java.util.ArrayList<>();
    JMenu toolsMenu = new JMenu("Tools");
    ButtonGroup toolMenuGroup = new ButtonGroup();
    // Indexed by Tool ordinal, so this array must follow the enum's declaration order and have at
    // least as many entries as there are tools.
    int[] toolKeys = {KeyEvent.VK_R, KeyEvent.VK_D, KeyEvent.VK_C, KeyEvent.VK_L};
    for (ChunkMapPanel.Tool t : ChunkMapPanel.Tool.values()) {
      JToggleButton b = new JToggleButton(t.label);
      b.setToolTipText(t.label + " select \u2014 " + t.hint + " (" + KeyEvent.getKeyText(toolKeys[t.ordinal()]) + ")");
      b.setFocusable(false);
      JRadioButtonMenuItem mi = new JRadioButtonMenuItem(t.label + " select");
      mi.setAccelerator(KeyStroke.getKeyStroke(toolKeys[t.ordinal()], 0));
      // One action per tool serves the toolbar button, the menu item and the key binding; it
      // selects both widgets itself so the two separate button groups stay in step whichever one
      // triggered it.
      Action select = action(t.label, null, ev -> {
        map.setTool(t);
        b.setSelected(true);
        mi.setSelected(true);
        toolStatus.setText(t.label + ": " + t.hint);
      });
      b.addActionListener(select);
      mi.addActionListener(select);
      toolGroup.add(b);
      toolMenuGroup.add(mi);
      toolButtons.add(b);
      toolsMenu.add(mi);
      // Bound for the whole focused window, so a plain letter key switches tools wherever focus
      // is; the action object doubles as its own action-map key.
      map.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
          .put(KeyStroke.getKeyStroke(toolKeys[t.ordinal()], 0), select);
      map.getActionMap().put(select, select);
      // The initially checked tool comes from the map's current tool rather than from a fixed enum
      // value.
      if (t == map.tool()) { b.setSelected(true); mi.setSelected(true); }
    }
    toolsMenu.addSeparator();
    toolsMenu.add(selectFar);

    // --- view mode ---
    JComboBox<String> viewBox = new JComboBox<>(new String[] {"Terrain", "Data size"});
    // Capping the maximum at the preferred size stops the toolbar's layout from stretching the
    // combo box across the free space.
    viewBox.setMaximumSize(viewBox.getPreferredSize());
    viewBox.setFocusable(false);
    // Index 0 maps to TERRAIN and any other index to DATA_SIZE, so the item order above must
    // match.
    viewBox.addActionListener(
        e -> map.setViewMode(viewBox.getSelectedIndex() == 0
            ? ChunkMapPanel.ViewMode.TERRAIN : ChunkMapPanel.ViewMode.DATA_SIZE));

    // --- menu bar ---
    JMenuBar mb = new JMenuBar();
    JMenu file = new JMenu("File");
    file.add(openAction);
    file.add(reloadAction);
    file.add(saveAction);
    file.addSeparator();
    // Ctrl+L loads a selection file.
    file.add(action("Load Selection\u2026",
        KeyStroke.getKeyStroke(KeyEvent.VK_L, InputEvent.CTRL_DOWN_MASK), e -> loadSelection()));
    // Ctrl+Shift+S saves a selection file; plain Ctrl+S is the world Save.
    file.add(action("Save Selection\u2026",
        KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.SHIFT_DOWN_MASK | InputEvent.CTRL_DOWN_MASK),
        e -> saveSelection()));
    file.addSeparator();
    file.add(backupOption);
    file.add(compactOption);
    file.addSeparator();
    file.add(openFolder);
    file.addSeparator();
    // Exit uses the same guard as the window's close button.
    file.add(action("Exit", null, e -> {
      if (confirmDiscard()) dispose();
    }));
    JMenu edit = new JMenu("Edit");
    edit.add(markAction);
    edit.add(restoreAction);
    edit.add(revertAction);
    edit.addSeparator();
    edit.add(selectAll);
    edit.add(invert);
    edit.add(selectPending);
    edit.add(selectFar);
    edit.add(clearSel);
    JMenu view = new JMenu("View");
    view.add(fit);
    view.add(origin);
    view.add(zoomIn);
    view.add(zoomOut);
    JMenu helpMenu = new JMenu("Help");
    helpMenu.add(help);
    mb.add(file);
    mb.add(edit);
    mb.add(toolsMenu);
    mb.add(view);
    mb.add(helpMenu);
    setJMenuBar(mb);

    // --- toolbar ---
    JToolBar tb = new JToolBar();
    tb.setFloatable(false);
    tb.add(openAction);
    tb.add(saveAction);
    tb.addSeparator();
    tb.add(markAction);
    tb.add(restoreAction);
    tb.add(revertAction);
    tb.addSeparator();
    tb.add(new JLabel(" Select: "));
    for (JToggleButton b : toolButtons) tb.add(b);
    tb.addSeparator();
    tb.add(new JLabel(" View: "));
    tb.add(viewBox);
    tb.add(fit);

    // Bind shortcuts on the map too so they work whenever the window has focus.
    for (Action a : new Action[] {markAction, restoreAction, selectAll, invert, clearSel, fit, origin, zoomIn, zoomOut}) {
      // The keystroke is read back from the action, so the menu's accelerator and the map's
      // binding always agree; every action in this list is built with an accelerator.
      KeyStroke ks = (KeyStroke) a.getValue(Action.ACCELERATOR_KEY);
      map.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(ks, a);
      map.getActionMap().put(a, a);
    }
    // numpad +/- too
    map.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
        .put(KeyStroke.getKeyStroke(KeyEvent.VK_ADD, 0), zoomIn);
    map.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
        .put(KeyStroke.getKeyStroke(KeyEvent.VK_SUBTRACT, 0), zoomOut);

    // --- wiring ---
    map.onSelectionChanged(this::refresh);
    map.onHover(this::updateHover);
    // An empty message from the map restores the current tool's default hint.
    map.onToolStatus(
        s -> toolStatus.setText(s.isEmpty() ? map.tool().label + ": " + map.tool().hint : s));
    map.setTerrain(terrain);
    toolStatus.setText(map.tool().label + ": " + map.tool().hint);

    // Two status rows: counts on the left and render or file messages on the right, then the tool
    // hint on the left and hover details on the right.
    JPanel bottom = new JPanel(new java.awt.GridLayout(2, 1));
    bottom.setBorder(javax.swing.BorderFactory.createEmptyBorder(3, 8, 3, 8));
    JPanel row1 = new JPanel(new BorderLayout());
    row1.add(status, BorderLayout.WEST);
    row1.add(renderStatus, BorderLayout.EAST);
    JPanel row2 = new JPanel(new BorderLayout());
    row2.add(toolStatus, BorderLayout.WEST);
    row2.add(hover, BorderLayout.EAST);
    bottom.add(row1);
    bottom.add(row2);

    getContentPane().add(tb, BorderLayout.NORTH);
    getContentPane().add(map, BorderLayout.CENTER);
    getContentPane().add(bottom, BorderLayout.SOUTH);

    // The final refresh sets the initial enabled states and the "No world loaded" text; it relies
    // on the action fields assigned above.
    setSize(1200, 850);
    setLocationRelativeTo(null);
    refresh();
  }

  private static Action action(String name, KeyStroke key, java.util.function.Consumer<ActionEvent> fn) {
    Action a =
        new AbstractAction(name) {
          @Override
          public void actionPerformed(ActionEvent e) {
            fn.accept(e);
          }
        };
    // Without a key the action carries no accelerator, so menus show none.
    if (key != null) a.putValue(Action.ACCELERATOR_KEY, key);
    return a;
  }

  private void showOpenDialog() {
    // A null path means the user cancelled, and nothing changes.
    Path p = OpenWorldDialog.choose(this);
    if (p != null) openWorld(p);
  }

  void openWorld(Path worldDir) {
    runWithProgress(
        "Loading world…",
        () -> World.load(worldDir),
        w -> {
          map.setWorld(w, false);
          // A new world forgets the previous selection file and takes a fresh snapshot, so
          // confirmDiscard compares against the state just loaded.
          lastSelectionFile = null;
          markSelectionSaved();
          setTitle(APP_TITLE + " — " + w.displayName());
          refresh();
          // The listener's callbacks are wrapped in invokeLater so Swing components are touched
          // only on the event thread.
          terrain.start(w, new TerrainService.Listener() {
            @Override
            public void regionReady() {
              SwingUtilities.invokeLater(map::repaint);
            }

            @Override
            public void progress(int done, int total, String s) {
              SwingUtilities.invokeLater(() -> {
                // Progress is shown only while the map still holds this world, so late messages
                // from a world replaced by a later open are dropped.
                if (map.world() == w) renderStatus.setText(s);
              });
            }
          });
          // At most 20 warnings are listed, so a badly damaged world does not produce a dialog
          // taller than the screen.
          if (!w.warnings().isEmpty()) {
            JOptionPane.showMessageDialog(
                this,
                "Some region files could not be read:\n\n" + String.join("\n", w.warnings().subList(0, Math.min(20, w.warnings().size()))),
                "Warnings",
                JOptionPane.WARNING_MESSAGE);
          }
        });
  }

  /** Moves the current selection onto the staged deletion list. */
  private void markSelected() {
    // Staged keys are added to the pending set, and the selection is then cleared so the next drag
    // starts fresh.
    map.pendingDelete().addAll(map.selected());
    map.selected().clear();
    refresh();
  }

  private void restoreSelected() {
    // Unstages the selected keys but keeps them selected; selected keys that were never staged are
    // ignored.
    map.pendingDelete().removeAll(map.selected());
    refresh();
  }

  private void save() {
    World w = map.world();
    // Save is a no-op without a world or staged deletions, matching the enabled state refresh
    // gives the action.
    if (w == null || map.pendingDelete().isEmpty()) return;
    // The lock check runs before the confirm dialog, so nothing is asked or written while the
    // world is held.
    if (w.isInUse()) {
      JOptionPane.showMessageDialog(
          this,
          "This world is currently open in Hytale (its .world.lock is held).\n"
              + "Exit the world / close the game or server first, then save again.\n\n"
              + "If you save while it's running, the game can overwrite or corrupt your changes.",
          "World in use",
          JOptionPane.ERROR_MESSAGE);
      return;
    }
    int n = map.pendingDelete().size();
    // The backup directory is resolved now so the confirm dialog can show it; null means no backup
    // is made.
    Path backupDir = backupOption.isSelected() ? WorldSaver.defaultBackupDir(w) : null;
    String msg = "Permanently delete " + n + " chunk" + (n == 1 ? "" : "s") + " from \"" + w.displayName() + "\"?"
        + "\n\nMake sure Hytale is not running this world."
        + "\nDeleted chunks will be regenerated fresh by the world generator the next time they're loaded."
        + "\n\n"
        + (backupDir != null
            ? "Affected region files will be backed up to:\n" + backupDir
            : "WARNING: backups are turned off (File menu).");
    if (JOptionPane.showConfirmDialog(
            this, msg, "Save changes", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE)
        != JOptionPane.OK_OPTION) return;

    // A snapshot of the keys taken on the event thread; the worker, the verification and the
    // terrain update all use this list rather than the live set.
    java.util.List<Long> keys = new java.util.ArrayList<>(map.pendingDelete());
    boolean compact = compactOption.isSelected();
    runWithProgress(
        "Saving…",
        () -> {
          WorldSaver.Result r = WorldSaver.deleteChunks(w, keys, compact, backupDir);
          // Verify the disk reflects the edit: reload fresh and re-check every deleted key.
          World reloaded = World.load(w.worldDir());
          int survivors = 0;
          for (long k : keys) if (reloaded.chunk(k) != null) survivors++;
          if (survivors > 0)
            throw new IllegalStateException(survivors + " chunk(s) were still present after saving.");
          // The array carries both the save result and the reloaded world through the single
          // result type of runWithProgress.
          return new Object[] {r, reloaded};
        },
        out -> {
          WorldSaver.Result r = (WorldSaver.Result) out[0];
          World reloaded = (World) out[1];
          // Bring the terrain view and the map up to date with the reloaded world.
          terrain.applyDeletions(reloaded, keys);
          map.setWorld(reloaded, true);
          // After a successful save the remaining selection becomes the saved baseline.
          markSelectionSaved();
          refresh();
          JOptionPane.showMessageDialog(
              this,
              "Deleted "
                  + r.chunksDeleted()
                  + " chunk(s) across "
                  + (r.filesModified() + r.filesDeleted())
                  + " region file(s)"
                  + (r.filesDeleted() > 0 ? " (" + r.filesDeleted() + " now-empty file(s) removed)" : "")
                  + "."
                  + (r.backupDir() != null ? "\n\nBackup: " + r.backupDir() : ""),
              "Saved",
              JOptionPane.INFORMATION_MESSAGE);
        });
  }

  /** Runs {@code work} on a background thread with a modal progress dialog. */
  private <T> void runWithProgress(
      String title,
      java.util.concurrent.Callable<T> work,
      java.util.function.Consumer<T> done) {
    // A modal dialog blocks input to the main window while the work runs.
    JDialog dlg = new JDialog(this, title, true);
    JProgressBar bar = new JProgressBar();
    bar.setIndeterminate(true);
    JPanel p = new JPanel(new BorderLayout(8, 8));
    p.setBorder(javax.swing.BorderFactory.createEmptyBorder(16, 16, 16, 16));
    p.add(new JLabel(title), BorderLayout.NORTH);
    p.add(bar, BorderLayout.CENTER);
    dlg.setContentPane(p);
    // The user cannot dismiss the dialog; only the worker's done() closes it.
    dlg.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
    dlg.pack();
    dlg.setSize(Math.max(320, dlg.getWidth()), dlg.getHeight());
    dlg.setLocationRelativeTo(this);

    // The worker is started before the modal setVisible call, which blocks until done() disposes
    // the dialog. done() runs on the event thread inside that modal loop, so runWithProgress
    // returns only after the success callback or the error dialog has finished.
    new SwingWorker<T, Void>() {
      @Override
      protected T doInBackground() throws Exception {
        return work.call();
      }

      @Override
      protected void done() {
        dlg.dispose();
        try {
          done.accept(get());
        } catch (Exception ex) {
          // get() wraps failures in an ExecutionException, so the cause is unwrapped. A failed
          // save shows, for example, "IllegalStateException: 1 chunk(s) were still present after
          // saving."
          Throwable c = ex.getCause() != null ? ex.getCause() : ex;
          JOptionPane.showMessageDialog(
              HytaleChunkEditor.this, c.getClass().getSimpleName() + ": " + c.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }
      }
    }.execute();
    dlg.setVisible(true);
  }

  // The selection is a working state you may build up over several sessions, so it can be
  // saved at any time and reloaded on the next launch.

  private java.util.Set<Long> savedSelected = java.util.Set.of();
  /**
   * The last saved or loaded selection and staged sets; both start empty, so any work counts as
   * unsaved until a snapshot is taken.
   */
  private java.util.Set<Long> savedMarked = java.util.Set.of();

  /**
   * Work counts as unsaved only when a set differs from its snapshot and something is still
   * selected or staged. After saving {1, 2} and then clearing both sets, this returns false
   * because there is nothing to lose.
   */
  private boolean selectionWorkUnsaved() {
    return (!map.selected().equals(savedSelected) || !map.pendingDelete().equals(savedMarked))
        && (!map.selected().isEmpty() || !map.pendingDelete().isEmpty());
  }

  private void markSelectionSaved() {
    // Copies are stored so later edits to the live sets do not change the baseline.
    savedSelected = new java.util.HashSet<>(map.selected());
    savedMarked = new java.util.HashSet<>(map.pendingDelete());
  }

  private JFileChooser selectionChooser(World w) {
    // The chooser starts next to the last selection file, or in the world's default folder; if
    // that folder does not exist, passing null lets the chooser use its own default directory.
    Path dir = lastSelectionFile != null ? lastSelectionFile.getParent() : SelectionFile.defaultDir(w);
    JFileChooser fc = new JFileChooser(Files.isDirectory(dir) ? dir.toFile() : null);
    // The filter accepts any .json file even though its description names .chunks.json.
    fc.setFileFilter(new FileNameExtensionFilter("Chunk selection (*.chunks.json)", "json"));
    return fc;
  }

  /** Writes the current selection + staged deletions to a file. */
  private boolean saveSelection() {
    World w = map.world();
    if (w == null) return false;
    if (map.selected().isEmpty() && map.pendingDelete().isEmpty()) {
      JOptionPane.showMessageDialog(
          this,
          "Nothing is selected or marked for deletion yet.",
          "Save Selection",
          JOptionPane.INFORMATION_MESSAGE);
      return false;
    }
    JFileChooser fc = selectionChooser(w);
    fc.setDialogTitle("Save Selection");
    Path suggested =
        lastSelectionFile != null
            ? lastSelectionFile
            : SelectionFile.defaultDir(w).resolve(SelectionFile.defaultFileName(w));
    fc.setSelectedFile(suggested.toFile());
    if (fc.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) return false;
    Path p = fc.getSelectedFile().toPath();
    // Names without a .json ending get ".chunks.json" appended: "area" becomes "area.chunks.json",
    // while "area.JSON" is kept as typed because the check is case-insensitive.
    if (!p.getFileName().toString().toLowerCase().endsWith(".json")) {
      p = p.resolveSibling(p.getFileName() + ".chunks.json");
    }
    // The overwrite prompt is skipped when saving again to the file used last time.
    if (Files.exists(p)
        && !p.equals(lastSelectionFile)
        && JOptionPane.showConfirmDialog(
                this,
                p.getFileName() + " already exists. Replace it?",
                "Save Selection",
                JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE)
            != JOptionPane.YES_OPTION) return false;
    try {
      // Only a successful write records the file and takes a snapshot; on IOException the previous
      // state stays and false is returned, so a close that asked for this save is cancelled.
      SelectionFile.save(p, w, map.selected(), map.pendingDelete());
      lastSelectionFile = p;
      markSelectionSaved();
      renderStatus.setText("Selection saved to " + p.getFileName());
      return true;
    } catch (IOException ex) {
      JOptionPane.showMessageDialog(
          this, "Couldn't save the selection:\n" + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
      return false;
    }
  }

  /** Loads a selection file back in, replacing or extending what's currently marked. */
  private void loadSelection() {
    World w = map.world();
    if (w == null) {
      JOptionPane.showMessageDialog(
          this, "Open the world first, then load its selection.", "Load Selection", JOptionPane.INFORMATION_MESSAGE);
      return;
    }
    JFileChooser fc = selectionChooser(w);
    fc.setDialogTitle("Load Selection");
    if (fc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return;
    Path p = fc.getSelectedFile().toPath();
    SelectionFile.Loaded loaded;
    try {
      loaded = SelectionFile.load(p);
    } catch (IOException ex) {
      JOptionPane.showMessageDialog(
          this, "Couldn't load the selection:\n" + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
      return;
    }
    // The world check runs only when the file records a directory, compared with the current
    // directory made absolute and normalized; declining returns before anything is changed.
    if (loaded.worldDir() != null
        && !loaded.worldDir().equals(w.worldDir().toAbsolutePath().normalize())
        && JOptionPane.showConfirmDialog(
                this,
                "This selection was saved for a different world:\n  "
                    + loaded.world()
                    + "\n\nApply it to \""
                    + w.displayName()
                    + "\" anyway?",
                "Different world",
                JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE)
            != JOptionPane.YES_OPTION) {
      return;
    }
    boolean merge = false;
    if (!map.selected().isEmpty() || !map.pendingDelete().isEmpty()) {
      Object[] opts = {"Replace", "Add to current", "Cancel"};
      int r =
          JOptionPane.showOptionDialog(
              this,
              "You already have chunks selected or marked.\n"
                  + "Replace them with the loaded selection, or add the loaded chunks to them?",
              "Load Selection",
              JOptionPane.DEFAULT_OPTION,
              JOptionPane.QUESTION_MESSAGE,
              null,
              opts,
              opts[0]);
      // 0 is Replace and 1 is Add; Cancel or closing the dialog, which returns -1, aborts with
      // nothing changed.
      if (r != 0 && r != 1) return;
      merge = r == 1;
    }
    if (!merge) {
      map.selected().clear();
      map.pendingDelete().clear();
    }
    // Keys the current world does not contain are skipped and counted; a key missing from both
    // lists is counted twice.
    int missing = 0;
    for (long k : loaded.selected()) {
      if (w.chunk(k) != null) map.selected().add(k);
      else missing++;
    }
    for (long k : loaded.markedForDeletion()) {
      if (w.chunk(k) != null) map.pendingDelete().add(k);
      else missing++;
    }
    lastSelectionFile = p;
    // Only a replace becomes the new baseline, using the filtered sets as loaded; after a merge
    // the combined state matches no file, so it stays unsaved.
    if (!merge) markSelectionSaved();
    refresh();
    renderStatus.setText("Loaded " + p.getFileName());
    // The counts shown are those stored in the file, including keys that were skipped.
    JOptionPane.showMessageDialog(
        this,
        String.format(
                "Loaded %,d selected and %,d marked-for-deletion chunks.%s",
                loaded.selected().size(),
                loaded.markedForDeletion().size(),
                missing == 0
                    ? ""
                    : String.format(
                        "%n%n%,d of them no longer exist in this world (already deleted or never"
                            + " generated) and were skipped.",
                        missing))
            ,
        "Load Selection",
        JOptionPane.INFORMATION_MESSAGE);
  }

  /** Guards against losing unsaved work on open/quit. */
  private boolean confirmDiscard() {
    // Staged deletions always prompt, even when they match a saved selection file, because they
    // have not been applied to the world.
    boolean pending = !map.pendingDelete().isEmpty();
    if (!pending && !selectionWorkUnsaved()) return true;
    String msg =
        pending
            ? "You have " + map.pendingDelete().size() + " chunk(s) marked for deletion that haven't been applied to the world."
            : "Your current selection (" + map.selected().size() + " chunks) hasn't been saved.";
    Object[] opts = {"Save Selection File…", "Discard", "Cancel"};
    int r =
        JOptionPane.showOptionDialog(
            this,
            msg + "\n\nSave it as a selection file so you can continue later?",
            "Unsaved work",
            JOptionPane.DEFAULT_OPTION,
            JOptionPane.WARNING_MESSAGE,
            null,
            opts,
            opts[0]);
    // Choosing to save returns saveSelection's result, so cancelling the chooser or a failed write
    // keeps the current world open; Cancel and closing the dialog also return false.
    if (r == 0) return saveSelection();
    return r == 1;
  }

  private void refresh() {
    World w = map.world();
    boolean has = w != null;
    // Save and Undo need staged deletions; Delete and Restore need a selection; with no world all
    // four are disabled.
    saveAction.setEnabled(has && !map.pendingDelete().isEmpty());
    markAction.setEnabled(has && !map.selected().isEmpty());
    restoreAction.setEnabled(has && !map.selected().isEmpty());
    revertAction.setEnabled(has && !map.pendingDelete().isEmpty());
    if (!has) {
      status.setText("No world loaded");
    } else {
      // Only positive sizes are summed, so damaged entries (negative size) and keys no longer
      // present in the world add nothing.
      long pendingBytes = 0;
      for (long k : map.pendingDelete()) {
        World.Chunk c = w.chunk(k);
        if (c != null && c.size() > 0) pendingBytes += c.size();
      }
      status.setText(
          String.format(
              "%,d chunks in %d region files   |   Selected: %,d   |   Marked for deletion: %,d (%s)%s",
              w.chunkCount(),
              w.regions().size(),
              map.selected().size(),
              map.pendingDelete().size(),
              human(pendingBytes),
              map.pendingDelete().isEmpty() ? "" : "   — unsaved"));
    }
    // Any existing "* " is stripped first so the marker is never doubled, then added back only
    // while deletions are staged.
    String t = getTitle().replaceFirst("^\\* ", "");
    setTitle(has && !map.pendingDelete().isEmpty() ? "* " + t : t);
    map.repaint();
  }

  private void updateHover(World.Chunk c) {
    int x = map.hoverChunkX();
    int z = map.hoverChunkZ();
    // Each chunk spans 32 blocks per axis: chunk x = 2 covers X 64..95, and x = -1 covers -32..-1.
    String s =
        String.format(
            "Chunk %d, %d  ·  blocks X %d..%d, Z %d..%d",
            x, z, x * 32, x * 32 + 31,
            z * 32, z * 32 + 31);
    // A null chunk means nothing is stored at the hovered position; the "(not generated)" note is
    // added only when a world is loaded.
    if (c != null) {
      s +=
          String.format(
              "  ·  %s  ·  %s",
              c.region().path().getFileName(),
              c.size() < 0 ? "damaged entry" : human(c.size()));
      if (map.pendingDelete().contains(c.key())) s += "  ·  MARKED FOR DELETION";
    } else if (map.world() != null) {
      s += "  ·  (not generated)";
    }
    hover.setText(s);
  }

  /**
   * Uses 1024-based steps: 1023 gives "1023 B", 1536 gives "1.5 KB", and 3,145,728 gives "3.0 MB".
   */
  private static String human(long bytes) {
    if (bytes < 1024) return bytes + " B";
    if (bytes < 1024 * 1024) return String.format("%.1f KB", bytes / 1024.0);
    return String.format("%.1f MB", bytes / (1024.0 * 1024));
  }

  /** Selects chunks beyond a distance from every chosen reference point (player positions and/or the origin). */
  private void selectFarFromPlayers() {
    World w = map.world();
    if (w == null) return;
    // Distance in blocks, starting at 1024, allowed from 0 to 1,000,000 in steps of 64.
    JSpinner dist = new JSpinner(new javax.swing.SpinnerNumberModel(1024, 0, 1_000_000, 64));
    // Players are the default reference when the world has any; the checkbox is disabled when it
    // has none, and then the origin is checked instead.
    JCheckBox usePlayers = new JCheckBox("Players' last positions (" + w.players().size() + ")", !w.players().isEmpty());
    usePlayers.setEnabled(!w.players().isEmpty());
    JCheckBox useOrigin = new JCheckBox("World origin (0, 0)", w.players().isEmpty());
    JCheckBox add = new JCheckBox("Add to current selection", false);

    JPanel p = new JPanel(new java.awt.GridLayout(0, 1, 4, 4));
    JPanel row = new JPanel(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 0, 0));
    row.add(new JLabel("Select chunks more than "));
    row.add(dist);
    row.add(new JLabel(" blocks away from:"));
    p.add(row);
    p.add(usePlayers);
    p.add(useOrigin);
    p.add(add);
    p.add(
        new JLabel(
            "<html><i>Tip: Hytale doesn't record how long players spent in each chunk,<br>"
                + "so distance from where players have been is the closest substitute.</i></html>"));

    if (JOptionPane.showConfirmDialog(
            this, p, "Select Chunks Far From Players", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE)
        != JOptionPane.OK_OPTION) return;

    // Reference points are in block coordinates, the same space as the chunk centres below.
    java.util.List<double[]> points = new java.util.ArrayList<>();
    if (usePlayers.isSelected()) {
      for (World.PlayerMarker m : w.players()) points.add(new double[] {m.x(), m.z()});
    }
    if (useOrigin.isSelected()) points.add(new double[] {0, 0});
    // With no reference point checked the method returns without touching the selection.
    if (points.isEmpty()) return;
    double d = ((Number) dist.getValue()).doubleValue();
    // The selection is cleared only when not adding, and only after OK with at least one point.
    if (!add.isSelected()) map.selected().clear();
    for (World.Chunk c : w.chunks()) {
      // Measure from the centre of each 32-block chunk.
      double cx = c.x() * 32 + 16;
      double cz = c.z() * 32 + 16;
      // A chunk counts as far only when it is beyond d from every point; a distance exactly equal
      // to d counts as near.
      boolean far = true;
      for (double[] pt : points) {
        if (Math.hypot(cx - pt[0], cz - pt[1]) <= d) {
          far = false;
          break;
        }
      }
      if (far) map.selected().add(c.key());
    }
    refresh();
  }

  /**
   * Static help text; the keys it lists match the bindings set up in the constructor.
   */
  private void showHelp() {
    JOptionPane.showMessageDialog(
        this,
        new JLabel("<html><body style='width:400px'>\n"
            + "<b>Viewing</b><br>\n"
            + "Each chunk is 32×32 blocks, drawn from the world's actual blocks using the game's colours\n"
            + "(switch View to \"Data size\" to shade by how much data each chunk holds).<br>\n"
            + "Mouse wheel zooms, right- or middle-drag pans. F fits the world, Home goes to 0,0.<br>\n"
            + "Blue dots are players' last known positions in this world.<br><br>\n"
            + "<b>Selecting</b><br>\n"
            + "Pick a tool: <b>Rectangle</b> (R, corner to corner), <b>Diamond</b> (D, drag out from the centre),\n"
            + "<b>Circle</b> (C, from the centre) or <b>Lasso</b> (L, draw freehand around chunks).<br>\n"
            + "Every drag <b>adds</b> to the selection, so you can build it up piece by piece.\n"
            + "Hold <b>Alt</b> while dragging to remove chunks instead. Clicking a chunk toggles it.<br>\n"
            + "Ctrl+A selects all, Ctrl+I inverts, Esc clears.\n"
            + "Edit → Select Chunks Far From Players selects everything beyond a distance.<br><br>\n"
            + "<b>Big jobs</b><br>\n"
            + "File → <b>Save Selection</b> (Ctrl+Shift+S) stores your selection and the chunks marked for deletion\n"
            + "in a file; <b>Load Selection</b> (Ctrl+L) brings them back in a later session.<br><br>\n"
            + "<b>Deleting</b><br>\n"
            + "Press <b>Delete</b> to mark the selection for deletion (shown in red).<br>\n"
            + "Backspace restores selected chunks. Nothing changes on disk until you <b>Save (Ctrl+S)</b>.<br><br>\n"
            + "Close the world in Hytale before saving. Deleted chunks are regenerated by the world\n"
            + "generator next time a player goes near them.\n</body></html>"),
        "How to Use",
        JOptionPane.INFORMATION_MESSAGE);
  }
}
