package com.alnovia.launcher;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Shows a launcher window and drives it as a player would: clicks, then reads the status line. */
final class FrameDriver implements AutoCloseable {
    private final JFrame frame;
    final JLabel status;

    FrameDriver(JFrame frame) throws Exception {
        this.frame = frame;
        loadMouseEvents();
        SwingUtilities.invokeAndWait(() -> frame.setVisible(true));
        status = all(JLabel.class).stream()
                .filter(label -> "Ready to play Alnovia614.".equals(label.getText()))
                .findFirst().orElseThrow();
    }

    /**
     * Loads MouseEvent while no window shows. Loaded first on the event thread, it can deadlock
     * with the X11 toolkit thread that is handling a pointer crossing into a new window.
     */
    static void loadMouseEvents() throws ClassNotFoundException {
        Class.forName(MouseEvent.class.getName());
    }

    <T extends Component> List<T> all(Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(frame.getContentPane(), type, found);
        return found;
    }

    private static <T extends Component> void collect(Container parent, Class<T> type, List<T> found) {
        for (Component child : parent.getComponents()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
            if (child instanceof Container) {
                collect((Container) child, type, found);
            }
        }
    }

    /** A press and a release inside the component, as the mouse delivers them. */
    void click(JComponent target) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            for (int id : new int[] {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED}) {
                target.dispatchEvent(new MouseEvent(target, id, System.currentTimeMillis(), 0,
                        10, 10, 1, false, MouseEvent.BUTTON1));
            }
        });
    }

    /** Waits for the status line to read text, or to report an error. */
    void waitForStatus(String text) throws InterruptedException {
        TestSupport.waitUntil(() -> text.equals(status.getText()) || status.getText().startsWith("Error"));
        assertEquals(text, status.getText());
    }

    @Override
    public void close() throws Exception {
        SwingUtilities.invokeAndWait(frame::dispose);
    }
}
