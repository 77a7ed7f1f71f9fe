import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet that browses the file system through JSR-75 and lists directories and .img/.ima files;
 * currentPath names the folder whose list is shown and ends with '/', or is "/" for the root list;
 * a picked file is recorded after the last '/'.
 */
public class MacEmu extends MIDlet implements CommandListener {
    public Display display;
    public TextBox textBox;
    private Command okCommand;
    private Command openCommand = new Command("Открыть", Command.ITEM, 1);
    private Command backCommand = new Command("Назад", Command.EXIT, 2);
    private Command addItemCommand = new Command("Добавить", Command.EXIT, 3);

    private static Image dirIcon;
    private static Image fileIcon;

    // Navigation threads and the event thread both use the path.
    private volatile String currentPath = "/";

    protected void startApp() {
        // startApp runs again after every resume, so setup happens only on the first call.
        if (display == null) {
            display = Display.getDisplay(this);
            try {
                dirIcon = Image.createImage("/dir.png");
                fileIcon = Image.createImage("/img.png");
            } catch (IOException ignore) {
            }
            okCommand = new Command("Ok", Command.SCREEN, 1);
            textBox = new TextBox("Введите текст:", "",
            128, TextField.ANY);
            textBox.addCommand(okCommand);
            // The emulator canvas receives this MIDlet and becomes the first screen.
            MacCpuCanvas startScreen = new MacCpuCanvas(this);
            display.setCurrent(startScreen);

            startScreen.start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }

    public void commandAction(Command c, Displayable d) {
        if (c == openCommand) {
            List list = (List) d;
            String item = list.getString(list.getSelectedIndex());
            // Entries from list() mark directories with a trailing '/', so this tells them from
            // files.
            if (item.endsWith("/") || item.equals("..")) {
                startNavigation(item);
            } else {
                // a file was picked: remember it in the path, in place of one picked before
                currentPath = folderOf(currentPath) + item;
            }
        } else if (c == backCommand) {
            startNavigation("..");
        } else if (c == addItemCommand) {
            List list = (List) d;
            String item = list.getString(list.getSelectedIndex());
            if (item.endsWith("/") || item.equals("..")) {
                startNavigation(item);
            } else {
                currentPath = folderOf(currentPath) + item;
            }
        } else {
            okCommand = c;
        }
    }

    private void startNavigation(String path) {
        // File connections can block on a permission prompt, so navigation runs off the event
        // thread.
        new Thread(new NavigateTask(this, path)).start();
    }

    /** The path up to its last '/', without a picked file; the path is read once by the caller. */
    private static String folderOf(String path) {
        return path.substring(0, path.lastIndexOf('/') + 1);
    }

    private boolean loadDirectory() {
        FileConnection conn = null;
        try {
            Enumeration filesList;

            List list;
            if ("/".equals(currentPath)) {
                filesList = FileSystemRegistry.listRoots();
                list = new List(currentPath, List.IMPLICIT);
            } else {
                conn = (FileConnection) Connector.open("file:///" + currentPath);
                filesList = conn.list();
                list = new List(currentPath, List.IMPLICIT);
                list.append("..", dirIcon);
            }

            while (filesList.hasMoreElements()) {
                String item = (String) filesList.nextElement();
                // An empty name would throw here; list() entries are expected to be non-empty.
                if (item.charAt(item.length() - 1) == '/') {
                    list.append(item, dirIcon);
                } else {
                    String name = item.toLowerCase();
                    if (name.endsWith(".img") || name.endsWith(".ima")) {
                        list.append(item, fileIcon);
                    }
                    list.removeCommand(openCommand);
                }
            }

            list.setSelectCommand(openCommand);
            list.addCommand(backCommand);
            list.addCommand(addItemCommand);

            list.setCommandListener(this);

            if (conn != null) conn.close();

            Display.getDisplay(this).setCurrent(list);
            return true;
        } catch (IOException e) {
            // The folder could not be read: close its connection and say so over the list shown.
            try {
                if (conn != null) conn.close();
            } catch (IOException ignore) {
            }
            Display.getDisplay(this).setCurrent(new Alert("Ошибка", e.getMessage(), null,
                    AlertType.ERROR));
            return false;
        }
    }


    final synchronized void navigate(String path) {
        String previous = currentPath;
        // A picked file is dropped first, so the path names the folder whose list is shown.
        currentPath = folderOf(currentPath);
        // At the root, ".." is ignored and any other entry becomes the whole path, such as "E:/".
        if (currentPath.equals("/")) {
            if (path.equals("..")) {
                return;
            } else {
                currentPath = path;
            }
        } else if (path.equals("..")) {
            // Searching from length-2 skips the trailing slash: "E:/a/" gives 2, so the result is
            // "E:/"; "E:/" gives -1, so the result is "/".
            int last = currentPath.lastIndexOf('/', currentPath.length() - 2);
            if (last != -1) {
                currentPath = currentPath.substring(0, last + 1);
            } else {
                currentPath = "/";
            }
        } else {
            currentPath = currentPath + path;
        }
        // A folder that cannot be read leaves the path on the list still shown.
        if (!loadDirectory()) currentPath = previous;
    }
}
