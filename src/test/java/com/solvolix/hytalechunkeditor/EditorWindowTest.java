/*
 * Runs the whole editor window and its dialogs on a live display, driving them from the test
 * thread as a user would. Menu items and buttons are clicked through the event queue, and windows
 * are found by polling their titles. Anything that touches Swing runs on the event dispatch thread
 * through onEdt or invokeAndWait. Clicks that may open a modal dialog are posted with invokeLater,
 * so the test thread stays free to answer that dialog. Each test disposes every window afterwards,
 * so leftover dialogs or frames cannot be matched by the next test's searches.
 */
package com.solvolix.hytalechunkeditor;

import com.solvolix.hytalechunkeditor.stubs.SampleSave;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JSpinner;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/** The main window on a display (Xvfb under CI), driven through its menus and dialogs. */
class EditorWindowTest {
    /**
     * Receives copied saves; the save test also looks for the backup folder directly under it.
     */
    @TempDir Path tmp;

    @AfterEach
    void closeWindows() throws Exception {
        // Disposes every window of the process, shown or hidden, on the event dispatch thread.
        SwingUtilities.invokeAndWait(() -> {
            for (Window w : Window.getWindows()) w.dispose();
        });
    }

    private static <T> T onEdt(Supplier<T> s) throws Exception {
        // Carries the supplier's result from the event dispatch thread back to the caller;
        // invokeAndWait blocks until it has been set.
        AtomicReference<T> out = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> out.set(s.get()));
        return out.get();
    }

    /**
     * Searches depth first in component order, checking each child before looking inside it, and
     * returns the first match, or null when nothing matches.
     */
    private static <T extends Component> T find(Container c, Class<T> type, Predicate<T> p) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child) && p.test(type.cast(child))) return type.cast(child);
            if (child instanceof Container k) {
                T t = find(k, type, p);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** Waits for a showing window that matches, within 30 seconds. */
    private static Window await(Predicate<Window> p, String what) throws Exception {
        // 600 tries 50 milliseconds apart give the 30 seconds; only showing windows count, so a
        // disposed or hidden one is never returned.
        for (int i = 0; i < 600; i++) {
            Window found = onEdt(() -> Stream.of(Window.getWindows()).filter(w -> w.isShowing() && p.test(w))
                    .findFirst().orElse(null));
            if (found != null) return found;
            Thread.sleep(50);
        }
        // fail always throws, and its generic return type lets it stand as the return value.
        return fail("no window: " + what);
    }

    private static Dialog dialog(String title) throws Exception {
        return (Dialog) await(w -> w instanceof Dialog g && title.equals(g.getTitle()), title);
    }

    private static void click(Dialog d, String button) throws Exception {
        AbstractButton b = onEdt(() -> find(d, AbstractButton.class, x -> button.equals(x.getText())));
        // The click is posted later rather than run inside invokeAndWait, because a click that
        // opens a modal dialog would block until that dialog closed.
        SwingUtilities.invokeLater(b::doClick);
    }

    /** Answers the dialog with this title by clicking the named button. */
    private static void answer(String title, String button) throws Exception {
        click(dialog(title), button);
    }

    private static HytaleChunkEditor editor(String worldName) throws Exception {
        // Matches by the end of the title, which holds the world's description after the
        // application name.
        return (HytaleChunkEditor) await(w -> w instanceof HytaleChunkEditor f && f.getTitle().endsWith(worldName), worldName);
    }

    /** Clicks a menu item (later, as its dialogs are modal) and lets the event queue run it. */
    private static void menu(HytaleChunkEditor f, String menu, String item) throws Exception {
        AbstractButton mi = onEdt(() -> {
            JMenuBar bar = f.getJMenuBar();
            for (int i = 0; i < bar.getMenuCount(); i++) {
                JMenu m = bar.getMenu(i);
                if (!m.getText().equals(menu)) continue;
                for (int j = 0; j < m.getItemCount(); j++) {
                    if (m.getItem(j) != null && m.getItem(j).getText().equals(item)) return m.getItem(j);
                }
            }
            return null;
        });
        // The empty invokeAndWait returns once the click has been handled; if the item opens a
        // modal dialog, that dialog's own event loop keeps running queued events, so this does not
        // wait for the dialog to close.
        SwingUtilities.invokeLater(mi::doClick);
        SwingUtilities.invokeAndWait(() -> { });
    }

    private static String status(Frame f) throws Exception {
        // The status line is the first label whose text contains Selected:; it also carries the
        // chunk and region counts and the deletion count.
        return onEdt(() -> find(f, JLabel.class, l -> l.getText().contains("Selected:")).getText());
    }

    private static void assertStatus(Frame f, String... parts) throws Exception {
        String s = status(f);
        for (String p : parts) assertTrue(s.contains(p), "'" + p + "' in: " + s);
    }

    private static HytaleChunkEditor newEditor() throws Exception {
        // Builds and shows the frame on the event dispatch thread, as Swing requires.
        return onEdt(() -> {
            HytaleChunkEditor e = new HytaleChunkEditor();
            e.setVisible(true);
            return e;
        });
    }

    private HytaleChunkEditor open(Path world) throws Exception {
        HytaleChunkEditor f = newEditor();
        // Opening is posted later so any modal dialog it raises does not block; the wait ends when
        // a frame titled with World.describe of the folder shows, such as Twin Worlds / arena.
        SwingUtilities.invokeLater(() -> f.openWorld(world));
        return editor(World.describe(world));
    }

    @Test
    void startOpensTheArgumentsWorldOrTheOpenWorldDialog() throws Exception {
        // With a folder argument, main opens that world directly, and the title is the application
        // title, a dash and the save and world names.
        HytaleChunkEditor.main(new String[]{Samples.world(SampleSave.TWIN_SAVE, "arena").toString()});
        assertEquals(HytaleChunkEditor.APP_TITLE + " — Twin Worlds / arena", editor("Twin Worlds / arena").getTitle());

        // Without arguments the Open World dialog appears, and pressing Open here loads Riverlands
        // / default, whose broken region file then raises a Warnings dialog naming it.
        HytaleChunkEditor.main(new String[0]);
        answer("Open Hytale World", "Open");
        Dialog warning = dialog("Warnings");
        assertNotNull(onEdt(() -> find(warning, JLabel.class, l -> l.getText().startsWith(SampleSave.BAD_REGION))));
        click(warning, "OK");
        assertStatus(editor("Riverlands / default"), "622 chunks in 4 region files");
    }

    @Test
    void editMenuSelectsAndStagesDeletions() throws Exception {
        HytaleChunkEditor f = open(Samples.world(SampleSave.TWIN_SAVE, "arena"));
        // The arena world holds 48 chunks in two region files and starts with nothing selected or
        // marked.
        assertStatus(f, "48 chunks in 2 region files", "Selected: 0", "Marked for deletion: 0");
        menu(f, "Edit", "Select All");
        assertStatus(f, "Selected: 48");
        // Delete Selected turns the selection into marks and clears it; the marks count as
        // unsaved, and the title gains a leading asterisk.
        menu(f, "Edit", "Delete Selected");
        assertStatus(f, "Selected: 0", "Marked for deletion: 48", "unsaved");
        assertTrue(f.getTitle().startsWith("* "));
        menu(f, "Edit", "Select Chunks Marked for Deletion");
        assertStatus(f, "Selected: 48", "Marked for deletion: 48");
        // Restoring unmarks the selected chunks but leaves them selected; with no marks left the
        // asterisk goes.
        menu(f, "Edit", "Restore Selected");
        assertStatus(f, "Selected: 48", "Marked for deletion: 0");
        assertFalse(f.getTitle().startsWith("* "));
        // Inverting a selection of all 48 chunks leaves none; the second inversion below selects
        // all 48 again before they are marked and then undone together.
        menu(f, "Edit", "Invert Selection");
        assertStatus(f, "Selected: 0");
        menu(f, "Edit", "Invert Selection");
        menu(f, "Edit", "Delete Selected");
        menu(f, "Edit", "Undo All Deletions");
        assertStatus(f, "Marked for deletion: 0");
        menu(f, "Edit", "Select All");
        menu(f, "Edit", "Clear Selection");
        assertStatus(f, "Selected: 0");

        menu(f, "Edit", "Select Chunks Far From Players\u2026");
        Dialog far = dialog("Select Chunks Far From Players");
        // Sets the first spinner in the dialog to 100 on the event dispatch thread before OK is
        // clicked.
        SwingUtilities.invokeAndWait(() -> find(far, JSpinner.class, s -> true).setValue(100));
        click(far, "OK");
        int far100 = 0;
        // Works out the expected count over the arena's 8 by 6 chunks from each chunk's centre
        // block measured from 0,0: chunk 2,2 has its centre at 80,80, about 113 blocks away, and
        // counts, while 2,1 at 80,48, about 93, does not.
        for (int x = -4; x < 4; x++) for (int z = 0; z < 6; z++) if (Math.hypot(x * 32 + 16, z * 32 + 16) > 100) far100++;
        // The trailing space stops a shorter number from matching the start of a longer one, as 3
        // would match 30.
        awaitStatus(f, "Selected: " + far100 + " ");
    }

    private static void awaitStatus(Frame f, String part) throws Exception {
        // Polls for up to 30 seconds, since the status can change after the click returns; the
        // final assertStatus reports the line if the text never appears.
        for (int i = 0; i < 600 && !status(f).contains(part); i++) Thread.sleep(50);
        assertStatus(f, part);
    }

    @Test
    void saveWritesTheDeletionsAndUnsavedWorkAsksFirst() throws Exception {
        // A copy is used because saving writes to the files; the meadow world has a single region
        // file.
        Path world = Samples.copy(SampleSave.TWIN_SAVE, "meadow", tmp);
        HytaleChunkEditor f = open(world);
        menu(f, "Edit", "Select All");
        menu(f, "Edit", "Delete Selected");
        // Saving asks for confirmation and then reports that it saved, each in its own dialog.
        menu(f, "File", "Save Changes");
        answer("Save changes", "OK");
        answer("Saved", "OK");
        awaitStatus(f, "Marked for deletion: 0 (");
        // All chunks are gone, yet the region file is still counted.
        assertTrue(status(f).startsWith("0 chunks in 1 region files"), status(f));
        // Chunk 40,0 falls in region 1,0, since 40 / 32 = 1, the one file this world has, and a
        // backup of that file must exist under the temporary folder.
        assertNull(World.load(world).chunkAt(40, 0));
        try (Stream<Path> s = Files.walk(tmp.resolve("ChunkEditorBackups"))) {
            assertTrue(s.anyMatch(p -> p.getFileName().toString().equals("1.0.region.bin")));
        }

        Path arena = Samples.world(SampleSave.TWIN_SAVE, "arena");
        // Opening another world reuses the same frame rather than making a new one.
        SwingUtilities.invokeLater(() -> f.openWorld(arena));
        assertSame(f, editor("Twin Worlds / arena"));
        menu(f, "Edit", "Select All");
        // A selection alone counts as unsaved work, so reloading asks first; Cancel keeps the
        // selection.
        menu(f, "File", "Reload from Disk");
        answer("Unsaved work", "Cancel");
        // A window-closing event asks the same question; after Cancel and a drained event queue
        // the frame must still be displayable with its 48 chunks selected.
        SwingUtilities.invokeLater(() -> f.dispatchEvent(new WindowEvent(f, WindowEvent.WINDOW_CLOSING)));
        answer("Unsaved work", "Cancel");
        SwingUtilities.invokeAndWait(() -> { });
        assertTrue(f.isDisplayable());
        assertStatus(f, "Selected: 48");
        menu(f, "File", "Exit");
        // Discard lets Exit go ahead; the frame is polled for up to 5 seconds until it is no
        // longer displayable.
        answer("Unsaved work", "Discard");
        for (int i = 0; i < 100 && f.isDisplayable(); i++) Thread.sleep(50);
        assertFalse(f.isDisplayable());
    }

    @Test
    void helpExplainsTheProgram() throws Exception {
        HytaleChunkEditor f = newEditor();
        menu(f, "Help", "How to Use");
        Dialog d = dialog("How to Use");
        // The help text is an HTML label that names the lasso tool in bold.
        assertNotNull(onEdt(() -> find(d, JLabel.class, l -> l.getText() != null
                && l.getText().startsWith("<html>") && l.getText().contains("<b>Lasso</b>"))));
        click(d, "OK");
    }
}
