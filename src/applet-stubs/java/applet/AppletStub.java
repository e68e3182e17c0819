/*
 * Compatibility copy of java.applet.AppletStub for Java versions whose java.desktop lacks it.
 * The launcher patches it into the client's JVM; it is not one of the launcher's own classes.
 */
package java.applet;

import java.net.URL;

/** The link between an applet and the program that runs it. */
public interface AppletStub {
    boolean isActive();

    URL getDocumentBase();

    URL getCodeBase();

    String getParameter(String name);

    AppletContext getAppletContext();

    void appletResize(int width, int height);
}
