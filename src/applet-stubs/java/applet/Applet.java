/*
 * Compatibility copy of java.applet.Applet for Java versions whose java.desktop lacks it.
 * The launcher patches it into the client's JVM; it is not one of the launcher's own classes.
 * Calls about the applet's environment are handed to its AppletStub and AppletContext.
 */
package java.applet;

import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.HeadlessException;
import java.awt.IllegalComponentStateException;
import java.awt.Image;
import java.awt.Panel;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;

/** A panel embedded in a page or viewer, which reaches it through an AppletStub. */
public class Applet extends Panel {
    private transient AppletStub stub;

    public Applet() throws HeadlessException {
        if (GraphicsEnvironment.isHeadless()) {
            throw new HeadlessException();
        }
    }

    public final void setStub(AppletStub stub) {
        this.stub = stub;
    }

    /** False until the stub reports the applet started. */
    public boolean isActive() {
        return stub != null && stub.isActive();
    }

    public URL getDocumentBase() {
        return stub.getDocumentBase();
    }

    public URL getCodeBase() {
        return stub.getCodeBase();
    }

    public String getParameter(String name) {
        return stub.getParameter(name);
    }

    public AppletContext getAppletContext() {
        return stub.getAppletContext();
    }

    /** Resizes the applet and asks the stub to resize its holder to match. */
    @SuppressWarnings("deprecation")
    public void resize(int width, int height) {
        Dimension size = size();
        if (size.width != width || size.height != height) {
            super.resize(width, height);
            if (stub != null) {
                stub.appletResize(width, height);
            }
        }
    }

    @SuppressWarnings("deprecation")
    public void resize(Dimension d) {
        resize(d.width, d.height);
    }

    @Override
    public boolean isValidateRoot() {
        return true;
    }

    public void showStatus(String msg) {
        getAppletContext().showStatus(msg);
    }

    public Image getImage(URL url) {
        return getAppletContext().getImage(url);
    }

    public Image getImage(URL url, String name) {
        try {
            return getImage(new URL(url, name));
        } catch (MalformedURLException ex) {
            return null;
        }
    }

    /** A clip that plays the sound at url through javax.sound; it stays silent when no line can play it. */
    public static final AudioClip newAudioClip(final URL url) {
        return new AudioClip() {
            private Clip clip;

            @Override
            public synchronized void play() {
                if (open()) {
                    clip.stop();
                    clip.setFramePosition(0);
                    clip.start();
                }
            }

            @Override
            public synchronized void loop() {
                if (open()) {
                    clip.loop(Clip.LOOP_CONTINUOUSLY);
                }
            }

            @Override
            public synchronized void stop() {
                if (clip != null) {
                    clip.stop();
                }
            }

            private boolean open() {
                if (clip == null) {
                    try {
                        Clip opened = AudioSystem.getClip();
                        opened.open(AudioSystem.getAudioInputStream(url));
                        clip = opened;
                    } catch (Exception ex) {
                        return false;
                    }
                }
                return true;
            }
        };
    }

    public AudioClip getAudioClip(URL url) {
        return getAppletContext().getAudioClip(url);
    }

    public AudioClip getAudioClip(URL url, String name) {
        try {
            return getAudioClip(new URL(url, name));
        } catch (MalformedURLException ex) {
            return null;
        }
    }

    public String getAppletInfo() {
        return null;
    }

    /** The applet's own locale, else the default one when neither it nor a parent has one. */
    @Override
    public Locale getLocale() {
        try {
            return super.getLocale();
        } catch (IllegalComponentStateException ex) {
            return Locale.getDefault();
        }
    }

    public String[][] getParameterInfo() {
        return null;
    }

    public void play(URL url) {
        AudioClip clip = getAudioClip(url);
        if (clip != null) {
            clip.play();
        }
    }

    public void play(URL url, String name) {
        AudioClip clip = getAudioClip(url, name);
        if (clip != null) {
            clip.play();
        }
    }

    public void init() {
    }

    public void start() {
    }

    public void stop() {
    }

    public void destroy() {
    }
}
