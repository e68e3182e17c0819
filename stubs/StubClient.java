/*
 * Stand-in for the game client (Alnovia614.jar), which cannot be had here. GameServer builds it
 * into the jar that the stand-in server hands out. It reports that it started, on which Java, with
 * which JVM arguments and where java.applet.Applet came from, on standard output and in
 * stub-client.log in its working folder, then stays open for about 30 seconds like a running game.
 */
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;

public final class StubClient {
    private StubClient() {
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        String applet;
        try {
            Class.forName("java.applet.Applet");
            applet = String.valueOf(ClassLoader.getSystemResource("java/applet/Applet.class"));
        } catch (ClassNotFoundException ex) {
            applet = "missing";
        }
        String report = "stub client started" + System.lineSeparator()
                + "java: " + System.getProperty("java.version") + System.lineSeparator()
                + "jvm args: " + ManagementFactory.getRuntimeMXBean().getInputArguments() + System.lineSeparator()
                + "applet: " + applet + System.lineSeparator();
        System.out.print(report);
        try (PrintWriter log = new PrintWriter(new FileWriter("stub-client.log", true))) {
            log.print(report);
        }
        Thread.sleep(30_000L);
    }
}
