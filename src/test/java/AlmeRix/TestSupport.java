package AlmeRix;

import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import stubs.EngineStandIn;

/** Starts the engine stand-in for the tests, keeps the user's home in a temporary folder, and answers the program's dialogs. */
public class TestSupport {

    static File keystore;

    /** Points user.home at a new empty folder: no config, no pin. */
    public static void freshHome() throws Exception {
        System.setProperty("user.home", Files.createTempDirectory("almerix-home").toString());
    }

    public static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** Starts an engine stand-in with the shipped data on a free port and returns the port. */
    public static int engine(String barCode, boolean noBarApi) throws Exception {
        if (keystore == null) keystore = new File(Files.createTempDirectory("almerix-engine").toFile(), "engine.p12");
        int port = freePort();
        EngineStandIn.start(port, barCode, noBarApi, keystore, new File("stubs/engine-data.json"));
        return port;
    }

    public static void waitFor(String what, BooleanSupplier condition) throws Exception {
        for (long end = System.currentTimeMillis() + 15000; !condition.getAsBoolean(); Thread.sleep(50)) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
        }
    }

    /** Waits for the dialog whose message holds messagePart, types text (when given) and presses button. */
    public static void answer(String messagePart, String text, String button) throws Exception {
        JOptionPane[] pane = new JOptionPane[1];
        waitFor("a dialog saying " + messagePart, () -> (pane[0] = showingPane(messagePart)) != null);
        SwingUtilities.invokeAndWait(() -> {
            if (text != null) find(pane[0], JTextComponent.class, null).setText(text);
            find(pane[0], AbstractButton.class, button).doClick();
        });
    }

    static JOptionPane showingPane(String messagePart) {
        for (Window w : Window.getWindows()) {
            if (w instanceof JDialog && w.isShowing()) {
                JOptionPane p = find(w, JOptionPane.class, null);
                if (p != null && String.valueOf(p.getMessage()).contains(messagePart)) return p;
            }
        }
        return null;
    }

    /** The first component of that type below c, with that button text when one is given. */
    static <T> T find(Component c, Class<T> type, String label) {
        if (type.isInstance(c) && (label == null || label.equals(((AbstractButton) c).getText()))) return type.cast(c);
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                T found = find(child, type, label);
                if (found != null) return found;
            }
        }
        return null;
    }
}
