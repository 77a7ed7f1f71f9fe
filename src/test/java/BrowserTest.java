/*
 * Drives the MacEmu file browser as the host would, against real folders that the test creates
 * under the temporary home Emulator sets up. Reflection reads and writes the midlet's private
 * currentPath, and reaches the list's hidden select command and command set, so commands fire
 * exactly as the host fires them. Before acting, each step waits through shown() until a list with
 * the expected title is current. The second test calls navigate directly to pin how ".." climbs
 * and where it stops.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.junit.Test;

public class BrowserTest {
    /**
     * Reads the midlet's private currentPath by reflection; setPath below writes the same field,
     * so a test can start from any folder.
     */
    private static String path(MacEmu midlet) throws Exception {
        Field field = MacEmu.class.getDeclaredField("currentPath");
        field.setAccessible(true);
        return (String) field.get(midlet);
    }

    private static void setPath(MacEmu midlet, String path) throws Exception {
        Field field = MacEmu.class.getDeclaredField("currentPath");
        field.setAccessible(true);
        field.set(midlet, path);
    }

    /**
     * Polls through Emulator.await for up to ten seconds until the current displayable is a List
     * with exactly this title, and fails with the title as message otherwise.
     */
    private static List shown(String title) throws Exception {
        assertTrue(title, Emulator.await(() -> Emulator.current() instanceof List
                && title.equals(((List) Emulator.current()).getTitle())));
        return (List) Emulator.current();
    }

    /**
     * A set, so the order of the entries doesn't matter when a listing is compared.
     */
    private static HashSet<String> entries(List list) {
        HashSet<String> entries = new HashSet<String>();
        for (int i = 0; i < list.size(); i++) {
            entries.add(list.getString(i));
        }
        return entries;
    }

    /** Fires the list's command with this label on the entry, as the host does. */
    private static void choose(List list, String label, String entry) throws Exception {
        // Selects each entry whose label matches; if none matches, the selection stays as it was.
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(entry)) {
                list.setSelectedIndex(i, true);
            }
        }
        // The select command isn't among getCommands, so it is added to the copy below to make it
        // findable by label too.
        Field select = List.class.getDeclaredField("selCommand");
        select.setAccessible(true);
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        // Copying into a new Vector keeps the list's own command vector unchanged when the select
        // command is added.
        Vector<Object> offered = new Vector<Object>((Vector<?>) commands.invoke(list));
        offered.add(select.get(list));
        for (Object command : offered) {
            if (((Command) command).getLabel().equals(label)) {
                // Only the first command with a matching label fires; if no label matches, the
                // test fails.
                Emulator.midlet().commandAction((Command) command, list);
                return;
            }
        }
        throw new AssertionError("no command " + label);
    }

    @Test
    public void aKeyOpensTheBrowserThatWalksFoldersAndPicksImages() throws Exception {
        MacEmu midlet = Emulator.midlet();
        // Files go inside the filesystem root c that Emulator created, so the browser lists them.
        File c = new File(Emulator.home, ".microemulator/filesystem/c");
        new File(c, "Folder").mkdirs();
        for (String name : new String[] {"System.IMG", "apps.ima", "notes.txt"}) {
            new File(c, name).createNewFile();
        }
        // Opens the browser from the canvas by key code; the root list "/" must offer c/.
        Emulator.canvas().keyPressed(-6);
        assertTrue(entries(shown("/")).contains("c/"));

        choose(shown("/"), "Открыть", "c/");
        // The expected set leaves out notes.txt and keeps both image names, the folder with a
        // trailing slash, and "..".
        assertEquals(new HashSet<String>(Arrays.asList("..", "Folder/", "System.IMG", "apps.ima")),
                entries(shown("c/")));
        choose(shown("c/"), "Открыть", "System.IMG");
        // Choosing an image stores its path, relative to the filesystem root, in currentPath, and
        // the c/ list is still expected afterwards.
        assertEquals("c/System.IMG", path(midlet));
        choose(shown("c/"), "Добавить", "apps.ima");
        assertEquals("c/apps.ima", path(midlet));
        choose(shown("c/"), "Открыть", "Folder/");
        // Backing out of Folder/ shows c/ again and sets currentPath back to the folder.
        choose(shown("c/Folder/"), "Назад", "..");
        shown("c/");
        assertEquals("c/", path(midlet));
    }

    @Test
    public void dotDotClimbsOneFolderThenToTheRootListWhereItStops() throws Exception {
        MacEmu midlet = Emulator.midlet();
        new File(Emulator.home, ".microemulator/filesystem/c/a").mkdirs();
        // Starts two levels deep: each ".." drops the last folder, so c/a/ becomes c/ and then
        // "/", and a further ".." leaves "/" unchanged.
        setPath(midlet, "c/a/");
        midlet.navigate("..");
        assertEquals("c/", path(midlet));
        midlet.navigate("..");
        assertEquals("/", path(midlet));
        midlet.navigate("..");
        assertEquals("/", path(midlet));
    }
}
