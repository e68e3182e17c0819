/*
 * Compatibility copy of java.applet.AppletContext for Java versions whose java.desktop lacks it.
 * The launcher patches it into the client's JVM; it is not one of the launcher's own classes.
 */
package java.applet;

import java.awt.Image;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Iterator;

/** The page or viewer that holds applets, as an applet sees it. */
public interface AppletContext {
    AudioClip getAudioClip(URL url);

    Image getImage(URL url);

    Applet getApplet(String name);

    Enumeration<Applet> getApplets();

    void showDocument(URL url);

    void showDocument(URL url, String target);

    void showStatus(String status);

    void setStream(String key, InputStream stream) throws IOException;

    InputStream getStream(String key);

    Iterator<String> getStreamKeys();
}
