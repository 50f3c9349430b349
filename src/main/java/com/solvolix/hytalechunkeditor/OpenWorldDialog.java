package com.solvolix.hytalechunkeditor;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;

/**
 * "Open Hytale world" picker. Scans Hytale's default saves directory
 * ({@code %APPDATA%\Hytale\UserData\Saves}) for
 * {@code Saves/<save>/universe/worlds/<world>/chunks/} folders (each with at least one
 * {@code *.region.bin}), shows them as a list, and lets the user fall back to a file-chooser.
 * Every path returned is normalised to the world directory.
 */
public final class OpenWorldDialog extends JDialog {

    /** One discovered world. */
    record Entry(Path worldDir, String save, String world, int regionFiles, long modified) {}

    private final JList<Entry> list = new JList<>(new DefaultListModel<>());
    private final JLabel preview = new JLabel("", SwingConstants.CENTER);
    private Path result;

    /** {@code %APPDATA%\Hytale\UserData\Saves} if APPDATA is set; otherwise the same path under the user's home. */
    public static Path defaultSavesDir() {
        String appData = System.getenv("APPDATA");
        if (appData == null) {
            appData = System.getProperty("user.home");
        }
        return Path.of(appData, "Hytale", "UserData", "Saves");
    }

    /** Shows the picker. Returns the selected world directory, or null if cancelled. */
    public static Path choose(JFrame owner) {
        OpenWorldDialog d = new OpenWorldDialog(owner);
        d.setVisible(true); // modal: blocks until accept/cancel, then returns null or the picked path
        return d.result;
    }

    private OpenWorldDialog(JFrame owner) {
        super(owner, "Open Hytale World", true);
        DefaultListModel<Entry> model = (DefaultListModel<Entry>) list.getModel();
        for (Entry e : scan(defaultSavesDir())) {
            model.addElement(e);
        }
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // One formatter is shared by every cell render; Swing renders cells on the event thread.
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        list.setCellRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> l, Object v, int i, boolean sel, boolean focus) {
                Entry e = (Entry) v;
                // Save and world names are folder names placed inside HTML, so they are escaped; a
                // '<' in a name would otherwise be read as markup.
                String html = "<html><b>" + esc(e.save()) + "</b> &nbsp;/&nbsp; " + esc(e.world())
                        + "<br><span style='color:gray'>" + e.regionFiles() + " region file"
                        + (e.regionFiles() == 1 ? "" : "s") + " · last played "
                        + fmt.format(new Date(e.modified())) + "</span></html>";
                // The HTML string is passed instead of the Entry so the default renderer shows the
                // markup rather than the record's toString().
                JLabel c = (JLabel) super.getListCellRendererComponent(l, html, i, sel, focus);
                c.setBorder(BorderFactory.createEmptyBorder(6, 8, 6, 8));
                return c;
            }
        });
        // This listener is registered before setSelectedIndex(0) below, so the first entry's
        // preview loads when the dialog opens.
        list.addListSelectionListener(e -> updatePreview());
        list.addMouseListener(new MouseAdapter() {
            @Override public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2 && list.getSelectedValue() != null) {
                    accept(list.getSelectedValue().worldDir());
                }
            }
        });
        // With no worlds nothing is selected, so Open does nothing and only Browse or Cancel can
        // close the dialog usefully.
        if (!model.isEmpty()) {
            list.setSelectedIndex(0);
        }

        preview.setPreferredSize(new Dimension(260, 160));
        preview.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));

        JButton open = new JButton("Open");
        open.addActionListener(e -> { if (list.getSelectedValue() != null) accept(list.getSelectedValue().worldDir()); });
        JButton browse = new JButton("Browse for folder…");
        browse.addActionListener(e -> browse());
        JButton cancel = new JButton("Cancel");
        cancel.addActionListener(e -> dispose());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(browse); buttons.add(cancel); buttons.add(open);

        JLabel header = new JLabel(model.isEmpty()
                ? "No worlds found in " + defaultSavesDir() + " — use Browse."
                : "Worlds in " + defaultSavesDir());
        header.setBorder(BorderFactory.createEmptyBorder(8, 8, 4, 8));

        JPanel root = new JPanel(new BorderLayout());
        root.add(header, BorderLayout.NORTH);
        root.add(new JScrollPane(list), BorderLayout.CENTER);
        root.add(preview, BorderLayout.EAST);
        root.add(buttons, BorderLayout.SOUTH);
        setContentPane(root);

        getRootPane().setDefaultButton(open);
        // Escape closes without setting result, like Cancel, so choose() returns null.
        getRootPane().registerKeyboardAction(e -> dispose(),
                KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_ESCAPE, 0),
                JComponent.WHEN_IN_FOCUSED_WINDOW);

        setSize(820, 480);
        setLocationRelativeTo(owner);
    }

    /** Shows the save folder's preview.png ({@code Saves/<save>/preview.png}) if present. */
    private void updatePreview() {
        Entry e = list.getSelectedValue();
        preview.setIcon(null);
        preview.setText("");
        if (e == null) return;
        // worldDir is always Saves/<save>/universe/worlds/<world> here, because it comes from
        // scan(). The three getParent() calls climb past worlds and universe to reach the save
        // folder.
        Path png = e.worldDir().getParent().getParent().getParent().resolve("preview.png");
        try {
            if (Files.isRegularFile(png)) {
                BufferedImage img = ImageIO.read(png.toFile());
                if (img != null) {
                    int w = 244;
                    // Scales to a fixed 244 px width and keeps the aspect ratio. For example,
                    // 1280x720 gives 720*244/1280 = 137 px. Both Math.max(1, ...) calls guard
                    // against a zero width or a zero computed height.
                    int h = Math.max(1, img.getHeight() * w / Math.max(1, img.getWidth()));
                    preview.setIcon(new ImageIcon(img.getScaledInstance(w, h, Image.SCALE_SMOOTH)));
                    return;
                }
            }
        } catch (IOException ignored) {
        }
        preview.setText("No preview");
    }

    private void accept(Path p) {
        // result must be set before dispose(), because choose() reads it as soon as the modal
        // setVisible returns.
        result = p;
        dispose();
    }

    /** Fall back to a file-chooser; whatever is picked is resolved to the world directory. */
    private void browse() {
        // Starts in the saves folder only if it exists; null makes the chooser use its own default
        // directory.
        JFileChooser fc = new JFileChooser(Files.isDirectory(defaultSavesDir()) ? defaultSavesDir().toFile() : null);
        fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        fc.setDialogTitle("Select a save folder, a world folder, or its 'chunks' folder");
        if (fc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return;
        // resolveWorldDir has already shown any error or the user cancelled it; in both cases the
        // picker stays open.
        Path p = resolveWorldDir(this, fc.getSelectedFile().toPath());
        if (p != null) accept(p);
    }

    /**
     * Normalises any Hytale folder to the world directory (same logic used for the file-chooser):
     * <ul>
     *   <li>contains {@code chunks/} → it's a world directory already;</li>
     *   <li>ends with {@code chunks}  → its parent is the world directory;</li>
     *   <li>contains {@code universe/worlds/} or {@code worlds/} → it's a save folder; pick the
     *       world inside it (the only one, or ask — asking needs {@code parent} for the dialog).</li>
     * </ul>
     * Shows an error and returns {@code null} on anything unrecognised or if the user cancels.
     */
    static Path resolveWorldDir(Component parent, Path p) {
        // Order matters. A folder that holds chunks/ is taken as the world even if it is itself
        // named "chunks"; save-folder detection only runs after both world checks fail.
        if (Files.isDirectory(p.resolve("chunks"))) return p;
        if (p.getFileName() != null && p.getFileName().toString().equalsIgnoreCase("chunks")) {
            return p.getParent();
        }
        Path worlds = null;
        if (Files.isDirectory(p.resolve("universe").resolve("worlds"))) {
            worlds = p.resolve("universe").resolve("worlds");
        } else if (Files.isDirectory(p.resolve("worlds"))) {
            worlds = p.resolve("worlds");
        } else if (p.getFileName() != null && p.getFileName().toString().equals("worlds")) {
            worlds = p;
        }
        if (worlds != null) {
            List<Path> candidates = new ArrayList<>();
            try (Stream<Path> s = Files.list(worlds)) {
                // Sorted so the choice list is in path order and the preselected default is the
                // first one. A listing failure leaves no candidates and falls through to the
                // warning.
                s.filter(d -> Files.isDirectory(d.resolve("chunks"))).sorted().forEach(candidates::add);
            } catch (IOException ignored) {}
            if (candidates.size() == 1) return candidates.get(0);
            if (candidates.size() > 1) {
                String[] names = candidates.stream().map(c -> c.getFileName().toString()).toArray(String[]::new);
                Object pick = JOptionPane.showInputDialog(parent,
                        "This save contains several worlds. Which one?", "Choose world",
                        JOptionPane.QUESTION_MESSAGE, null, names, names[0]);
                // A null from the input dialog means the user cancelled; this returns without the
                // warning.
                if (pick == null) return null;
                // Maps the picked name back to its path; names are unique because all candidates
                // sit in one directory.
                for (Path c : candidates) {
                    if (c.getFileName().toString().equals(pick)) return c;
                }
            }
        }
        // Also reached when a worlds folder holds no world with chunks/.
        JOptionPane.showMessageDialog(parent,
                "Couldn't find a Hytale world (a folder containing 'chunks') in:\n" + p,
                "Not a world", JOptionPane.WARNING_MESSAGE);
        return null;
    }

    /**
     * Finds every {@code <world>} directory that has a {@code chunks/} folder with at least one
     * {@code *.region.bin}, under {@code savesDir/<save>/universe/worlds/}. Newest-played first.
     */
    static List<Entry> scan(Path savesDir) {
        List<Entry> out = new ArrayList<>();
        if (!Files.isDirectory(savesDir)) {
            return out;
        }
        try (DirectoryStream<Path> saves = Files.newDirectoryStream(savesDir, Files::isDirectory)) {
            for (Path save : saves) {
                Path worlds = save.resolve("universe").resolve("worlds");
                if (!Files.isDirectory(worlds)) continue;
                try (DirectoryStream<Path> ws = Files.newDirectoryStream(worlds, Files::isDirectory)) {
                    for (Path w : ws) {
                        Path chunks = w.resolve("chunks");
                        if (!Files.isDirectory(chunks)) continue;
                        int regions = 0;
                        long modified = 0;
                        try (DirectoryStream<Path> rs = Files.newDirectoryStream(chunks, "*.region.bin")) {
                            for (Path r : rs) {
                                regions++;
                                try {
                                    FileTime t = Files.getLastModifiedTime(r);
                                    // The newest region file's timestamp becomes the world's "last
                                    // played" time and its sort key.
                                    modified = Math.max(modified, t.toMillis());
                                } catch (IOException ignored) {   // still counted; loading warns about it
                                }
                            }
                        } catch (IOException ignored) {
                            continue; // unreadable chunks folder: only this world is left out
                        }
                        if (regions == 0) continue; // empty or not a Hytale world
                        out.add(new Entry(w, save.getFileName().toString(), w.getFileName().toString(),
                                regions, modified));
                    }
                } catch (IOException ignored) {   // unreadable worlds folder: only this save is left out
                }
            }
        } catch (IOException ignored) {
        }
        // Newest first; the sort is stable, so ties keep directory-listing order.
        out.sort(Comparator.comparingLong(Entry::modified).reversed());
        return out;
    }

    private static String esc(String s) {
        // '&' must be replaced first, or the '&' of the entities added afterwards would be escaped
        // again.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
