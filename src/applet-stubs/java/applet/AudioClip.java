/*
 * Compatibility copy of java.applet.AudioClip for Java versions whose java.desktop lacks it.
 * The launcher patches it into the client's JVM; it is not one of the launcher's own classes.
 */
package java.applet;

/** A sound that can be played once, looped or stopped. */
public interface AudioClip {
    void play();

    void loop();

    void stop();
}
