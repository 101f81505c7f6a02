/*
 * Runs the MIDlet end to end inside MicroEmulator's headless host and checks both its screens and
 * the files it writes. startMidlet builds fixture files under the card folder, boots the host once
 * and keeps the main menu, and showMenu puts that menu back before every test. The helpers press
 * keys or fire commands, then poll with waitFor until the expected screen is current, because the
 * host handles input on its own event thread. Tests share the card and menu statics and run in
 * name order, so zExitEndsTheMidlet, which ends the MIDlet, comes last.
 */
package main;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

import unnamed.TpakArchive;

/**
 * Drives the MIDlet as a phone does, started once per JVM in MicroEmulator's Headless host with
 * FileConnection on. The memory card is the folder e/ under a temporary user.home. Exit runs last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainTest {
    /**
     * Host folder behind the card root, so a MIDlet path such as e/out/ is card/out here.
     */
    static File card;
    /**
     * The MIDlet's first List, captured once and reused as the start screen of every test.
     */
    static List menu;
    /**
     * 200 'w' characters: the 200 NUL chars of a fresh array, each replaced.
     */
    static final String LONG_NAME = new String(new char[200]).replace('\0', 'w');

    @BeforeClass
    public static void startMidlet() throws Exception {
        File home = Files.createTempDirectory(new File("target").toPath(), "phone").toFile();
        // The host keeps its file roots under user.home/.microemulator/filesystem, and e is the
        // one root these tests use.
        card = new File(home, ".microemulator/filesystem/e");
        // big enough that a job outlasts the wait screen that the host queues
        write("src/Top.BIN", 16000000);
        // Mixed-case names, so extraction results can be checked against lowercased names.
        write("src/Sub/Inner.txt", 100);
        write("evil/data.bin", 16000000);
        write("evil/ab/f.txt", 10);
        // A folder whose only file sits in a subfolder, which Create must refuse.
        write("onlysub/inner/f.txt", 10);
        // One .tsk file beside a non-.tsk file and a folder, so the browser's file filter can be
        // checked.
        write("browse/x.tsk", 10);
        write("browse/note.txt", 10);
        // Each folder is new in the fresh temp home, so mkdirs returning true is expected; list/
        // gets exactly three subfolders.
        for (String folder : new String[] {"out", "unpack", "unpack2", "empty", "browse/a", "list/b", "list/c", "list/" + LONG_NAME})
            assertTrue(new File(card, folder).mkdirs());
        // Both properties must be set before the host starts, so it reads them.
        System.setProperty("java.awt.headless", "true");
        System.setProperty("user.home", home.getPath());
        // The system class loader means the Main class that the host loads is the one this test
        // reads Main.instance from.
        Headless.main(new String[] {"--appclassloader", "system", "--impl", "org.microemu.cldc.file.FileSystem", "main.Main"});
        // Main.instance is set when the MIDlet is built, and the first List on screen is the menu.
        waitFor(() -> Main.instance != null && current() instanceof List);
        menu = (List) current();
    }

    @Before
    public void showMenu() throws Exception {
        // A test may end on any screen, so each one starts again from the menu.
        display().setCurrent(menu);
        waitFor(() -> current() == menu);
    }

    @Test
    public void menuOpensEachScreenAndBackReturns() throws Exception {
        // Entries by index: 0 Create (three fields), 1 Extract (two fields), 2 About, 4 Exit.
        assertEquals(5, menu.size());
        assertEquals(3, open(0).size());
        back();
        assertEquals(2, open(1).size());
        back();
        Form about = open(2);
        assertEquals(1, about.size());
        back();
        // About returns the same Form and still holds one item, so opening it again adds nothing.
        assertSame(about, open(2));
        assertEquals(1, about.size());
        back();
    }

    @Test
    public void createPacksTheFolderIntoTsk() throws Exception {
        // Fields are archive name, output folder and source folder; an INFO alert means success.
        assertEquals(AlertType.INFO, start(open(0), "pack", "e/out/", "e/src/").getType());
        dismiss(menu);
        // The archive holds the 16000000-byte source file plus an index, so it must be larger.
        assertTrue(new File(card, "out/pack.tsk").length() > 16000000);
    }

    @Test
    public void extractUnpacksEveryFile() throws Exception {
        TpakArchive.createArchive("e/src/", "e/arc.tsk");
        assertEquals(AlertType.INFO, start(open(1), "e/arc.tsk", "e/unpack/").getType());
        dismiss(menu);
        assertArrayEquals(read("src/Top.BIN"), read("unpack/top.bin"));
        assertArrayEquals(read("src/Sub/Inner.txt"), read("unpack/sub/inner.txt"));
        // an index longer than the first 16 KB read of the archive
        String name = LONG_NAME.substring(0, 100);
        for (int i = 0; i < 200; i++)
            write("many/" + name + i, 1);
        TpakArchive.createArchive("e/many/", "e/many.tsk");
        TpakArchive many = new TpakArchive("e/many.tsk");
        assertEquals(200, many.listNames().length);
        many.extractTo("e/unpack/", many.listNames());
        for (int i = 0; i < 200; i++)
            assertArrayEquals(read("many/" + name + i), read("unpack/" + name + i));
    }

    @Test
    public void createRefusesBadInput() throws Exception {
        Form create = open(0);
        // Cases in order: empty name, a name with a slash, missing output folder, missing source
        // folder, and a source folder holding only a subfolder.
        String[][] cases = {{"", "e/out/", "e/src/"}, {"a/b", "e/out/", "e/src/"}, {"pack", "e/none/", "e/src/"},
                {"pack", "e/out/", "e/none/"}, {"pack", "e/out/", "e/onlysub/"}};
        for (String[] fields : cases) {
            // The case is the failure message, so a failure shows which input was accepted.
            assertEquals(Arrays.toString(fields), AlertType.ERROR, start(create, fields).getType());
            dismiss(create);
        }
        back();
    }

    @Test(timeout = 60000)
    public void extractRefusesBadInput() throws Exception {
        Form extract = open(1);
        assertEquals(AlertType.ERROR, start(extract, "e/none.tsk", "e/unpack2/").getType());
        dismiss(extract);
        assertEquals(AlertType.ERROR, start(extract, "e/browse/x.tsk", "e/none/").getType());
        dismiss(extract);
        // an entry named /../f.txt must not leave the unpack folder
        TpakArchive.createArchive("e/evil/", "e/evil.tsk");
        File evil = new File(card, "evil.tsk");
        // ISO-8859-1 maps each byte to one char and back unchanged, so only the replaced bytes
        // differ.
        String bytes = new String(Files.readAllBytes(evil.toPath()), "ISO-8859-1");
        // Both strings are four bytes long, so every offset in the archive stays valid while the
        // entry becomes /../f.txt.
        Files.write(evil.toPath(), bytes.replace("/ab/", "/../").getBytes("ISO-8859-1"));
        assertEquals("the big entry goes first", "/data.bin", new TpakArchive("e/evil.tsk").listNames()[0]);
        assertEquals(AlertType.ERROR, start(extract, "e/evil.tsk", "e/unpack2/").getType());
        // Here the alert leads back to the menu, while the earlier input errors returned to the
        // form.
        dismiss(menu);
        // Neither the card root, where ../ points, nor the unpack folder may get the file.
        assertFalse(new File(card, "f.txt").exists());
        assertFalse(new File(card, "unpack2/f.txt").exists());
        // a cut archive: 5 bytes of data left, so one entry ends early and the other starts past the end
        TpakArchive.createArchive("e/browse/", "e/cut.tsk");
        byte[] whole = read("cut.tsk");
        Files.write(new File(card, "cut.tsk").toPath(), Arrays.copyOf(whole, whole.length - 15));
        TpakArchive cut = new TpakArchive("e/cut.tsk");
        // Every entry must raise an IOException, whether its data ends early or starts past the
        // end.
        for (String name : cut.listNames()) {
            try {
                cut.extractTo("e/unpack2/", new String[] {name});
                fail(name);
            } catch (IOException expected) {
            }
        }
        // cut inside the name records
        Files.write(new File(card, "cut.tsk").toPath(), Arrays.copyOf(whole, whole.length - 40));
        try {
            new TpakArchive("e/cut.tsk");
            fail();
        } catch (IOException expected) {
        }
    }

    @Test
    public void browserSetsThePathFields() throws Exception {
        Form extract = open(1);
        FileChooser files = browse(extract, 0);
        enter(files, "browse/");
        // file mode lists folders first, then .tsk files only
        assertEquals("a/", files.getSelectedLabel());
        key(-2);
        assertEquals("x.tsk", files.getSelectedLabel());
        // Down from the last entry wraps to the first; note.txt never shows.
        key(-2);
        assertEquals("a/", files.getSelectedLabel());
        key(-3);
        // Going up selects the folder just left.
        assertEquals("browse/", files.getSelectedLabel());
        // Fire enters browse/ again, down moves to x.tsk, and fire picks it and returns to the
        // form.
        key(-5);
        key(-2);
        key(-5);
        waitFor(() -> current() == extract);
        assertEquals("e/browse/x.tsk", ((TextField) extract.get(0)).getString());

        FileChooser folders = browse(extract, 1);
        select(folders, "browse/");
        key(-6);
        waitFor(() -> current() == extract);
        assertEquals("e/browse/", ((TextField) extract.get(1)).getString());
        // Set goes straight to Main, as in browse, because it is an item command.
        Main.instance.commandAction(new Command("Set", Command.ITEM, 0), extract.get(1));
        // The folder chooser is reused, so the same instance comes back.
        waitFor(() -> current() == folders);
        // The other soft key leaves without changing the field.
        key(-7);
        waitFor(() -> current() == extract);
        assertEquals("e/browse/", ((TextField) extract.get(1)).getString());
    }

    @Test
    public void listWrapsAndCutsLongLabels() throws Exception {
        FileChooser browser = browse(open(0), 2);
        enter(browser, "list/");
        assertEquals(0, browser.getSelectedIndex());
        // Up from index 0 wraps to the last of the three folders, and down wraps back.
        key(-1);
        assertEquals(2, browser.getSelectedIndex());
        key(-2);
        assertEquals(0, browser.getSelectedIndex());
        select(browser, "b/");
        assertFalse(ListCanvas.checkSelectedTruncated(browser));
        select(browser, LONG_NAME + "/");
        assertTrue(ListCanvas.checkSelectedTruncated(browser));
    }

    @Test
    public void emptyFolderMessageShows() throws Exception {
        // Field 1 is the output folder, so the browser is in folder mode.
        FileChooser browser = browse(open(0), 1);
        enter(browser, "empty/");
        assertNull(browser.getSelectedLabel());
        int width = browser.getWidth(), height = browser.getHeight();
        // A new mutable image is white, so any non-white pixel in the band is drawn text.
        Image image = Image.createImage(width, height);
        browser.paint(image.getGraphics());
        int[] row = new int[width - 4];
        boolean drawn = false;
        // Scans one font height of rows from the vertical middle, over all but the four rightmost
        // columns.
        for (int y = height / 2; y < height / 2 + Font.getDefaultFont().getHeight(); y++) {
            image.getRGB(row, 0, row.length, 0, y, row.length, 1);
            for (int pixel : row)
                drawn |= (pixel & 0xFFFFFF) != 0xFFFFFF;
        }
        assertTrue(drawn);
        // fire with nothing selected stays in the folder
        key(-5);
        key(-3);
        assertEquals("empty/", browser.getSelectedLabel());
    }

    @Test
    public void zExitEndsTheMidlet() throws Exception {
        // Entry 4 is Exit; the z in the name makes it run last.
        menu.setSelectedIndex(4, true);
        display().keyPressed(-5);
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != Main.instance);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static Displayable current() {
        return display().getCurrent();
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 10 ms and fails with "timed out" after 20 seconds.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /** Presses a key and waits until the host's event thread has handled it. */
    static void key(int code) throws InterruptedException {
        display().keyPressed(code);
        CountDownLatch done = new CountDownLatch(1);
        // callSerially runs the latch after the events already queued, so the key has been
        // handled.
        display().getDisplay().callSerially(done::countDown);
        assertTrue(done.await(20, TimeUnit.SECONDS));
    }

    static void fire(int type) {
        Displayable screen = current();
        // Takes the first command of the type among those the host shows for the current screen.
        for (Object ui : display().getCurrentUI().getCommandsUI()) {
            Command command = ((CommandUI) ui).getCommand();
            if (command.getCommandType() == type) {
                display().commandAction(command, screen);
                return;
            }
        }
        // Reached only when no shown command has that type.
        fail("no command of type " + type);
    }

    static Form open(int entry) throws InterruptedException {
        // Selecting alone does not open an entry; the fire key does.
        menu.setSelectedIndex(entry, true);
        key(-5);
        waitFor(() -> current() instanceof Form);
        return (Form) current();
    }

    static void back() throws InterruptedException {
        fire(Command.BACK);
        waitFor(() -> current() == menu);
    }

    /** Types into the form's fields, fires Start and returns the alert that answers it. */
    static Alert start(Form form, String... fields) throws InterruptedException {
        for (int i = 0; i < fields.length; i++)
            ((TextField) form.get(i)).setString(fields[i]);
        fire(Command.SCREEN);
        waitFor(() -> current() instanceof Alert);
        return (Alert) current();
    }

    static void dismiss(Displayable next) throws InterruptedException {
        // Sends the alert's dismiss command, then waits for the screen the caller expects next.
        display().commandAction(Alert.DISMISS_COMMAND, current());
        waitFor(() -> current() == next);
    }

    /** Fires Set on a path field, as a phone's options menu does, and enters the card e/. */
    static FileChooser browse(Form form, int field) throws InterruptedException {
        Main.instance.commandAction(new Command("Set", Command.ITEM, 0), form.get(field));
        waitFor(() -> current() instanceof FileChooser);
        FileChooser browser = (FileChooser) current();
        // The browser opens at the list of roots, so e/ is entered first.
        enter(browser, "e/");
        return browser;
    }

    static void enter(FileChooser browser, String folder) throws InterruptedException {
        select(browser, folder);
        key(-5);
    }

    static void select(ListCanvas list, String label) throws InterruptedException {
        // Presses down at most 20 times; lists wrap, so a missing label fails the assert below.
        for (int i = 0; i < 20 && !label.equals(list.getSelectedLabel()); i++)
            key(-2);
        assertEquals(label, list.getSelectedLabel());
    }

    static void write(String path, int size) throws Exception {
        File file = new File(card, path);
        // mkdirs returns false when the parent already exists, so its result is ignored.
        file.getParentFile().mkdirs();
        byte[] data = new byte[size];
        // Seeding with the size makes the content repeatable, and files of equal size get equal
        // bytes.
        new Random(size).nextBytes(data);
        Files.write(file.toPath(), data);
    }

    static byte[] read(String path) throws Exception {
        return Files.readAllBytes(new File(card, path).toPath());
    }
}
