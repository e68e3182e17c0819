/*
 * Answers platform questions from the os.name and os.arch properties and the user's environment.
 * These cover the system family, the Java executable name, the download URL and archive type for a
 * bundled JRE, and the default install directory. System checks are substring tests on the
 * lowercased os.name. osLabel, adoptiumOs, adoptiumArchiveExtension and defaultInstallDir treat
 * anything that is neither Mac nor Linux as Windows.
 */
package com.alnovia.launcher;

public final class OsUtil {
    /**
     * Read and lowercased once at class load; for example Mac OS X becomes mac os x, which isMac
     * matches.
     */
    private static final String OS = System.getProperty("os.name").toLowerCase();
    private static final int BUNDLED_JRE_MAJOR = 11;

    private OsUtil() {
    }

    public static boolean isWindows() {
        return OS.contains("win");
    }

    public static boolean isMac() {
        return OS.contains("mac");
    }

    public static boolean isLinux() {
        // Besides Linux names, nix also matches names containing Unix and aix matches AIX, so
        // osLabel reports both as Linux.
        return OS.contains("nix") || OS.contains("nux") || OS.contains("aix");
    }

    public static String osLabel() {
        if (isMac()) {
            return "Mac";
        }
        if (isLinux()) {
            return "Linux";
        }
        return "Windows";
    }

    public static String javaExecutableName() {
        return isWindows() ? "java.exe" : "java";
    }

    public static String adoptiumArch() {
        // Only ARM 64-bit names map to aarch64; any other value, such as amd64 or x86_64, yields
        // x64.
        String arch = System.getProperty("os.arch").toLowerCase();
        if (arch.contains("aarch64") || arch.contains("arm64")) {
            return "aarch64";
        }
        return "x64";
    }

    public static String adoptiumOs() {
        if (isMac()) {
            return "mac";
        }
        if (isLinux()) {
            return "linux";
        }
        return "windows";
    }

    public static int bundledJreMajor() {
        return BUNDLED_JRE_MAJOR;
    }

    /**
     * The archive type is taken from adoptiumArchiveExtension. For example, Linux on x64 gives
     * .../latest/11/ga/linux/x64/jre/... with archive_type=tar.gz, as Mac does; Windows gets zip.
     */
    public static String adoptiumJreUrl() {
        // substring(1) drops the leading dot, turning .tar.gz into tar.gz for the query parameter.
        String archiveType = adoptiumArchiveExtension().substring(1);
        return "https://api.adoptium.net/v3/binary/latest/"
                + BUNDLED_JRE_MAJOR
                + "/ga/"
                + adoptiumOs()
                + "/"
                + adoptiumArch()
                + "/jre/hotspot/normal/eclipse?project=jdk&archive_type="
                + archiveType;
    }

    public static String adoptiumArchiveExtension() {
        return isMac() || isLinux() ? ".tar.gz" : ".zip";
    }

    public static String defaultInstallDir() {
        if (isMac() || isLinux()) {
            // Mac and Linux build on the user.home property with a forward slash, while Windows
            // builds on the USERPROFILE environment variable with a backslash.
            return System.getProperty("user.home") + "/Spawnscape614";
        }
        return System.getenv("USERPROFILE") + "\\Alnovia614";
    }

    /**
     * Expands %USERPROFILE%, $HOME and ~ in an install path and converts
     * backslashes to forward slashes.
     */
    public static String expandPath(String value) {
        if (Jdk.isBlank(value)) {
            // A null or blank value falls back to the platform's default directory.
            return defaultInstallDir();
        }
        String home = System.getenv("HOME");
        if (Jdk.isBlank(home)) {
            home = System.getProperty("user.home", ".");
        }
        String userProfile = System.getenv("USERPROFILE");
        if (Jdk.isBlank(userProfile)) {
            // Falling back to home lets a %USERPROFILE% path still expand on Mac and Linux.
            userProfile = home;
        }

        String result = value;
        result = result.replace("%USERPROFILE%", userProfile);
        result = result.replace("$HOME", home);
        // Only a leading "~" means home; an inner one, as in C:\PROGRA~1, stays.
        if (result.startsWith("~")) {
            result = home + result.substring(1);
        }
        // Backslashes are converted last, so those inside substituted values change too; for
        // example %USERPROFILE%\Game with USERPROFILE set to C:\Users\p becomes C:/Users/p/Game.
        result = result.replace('\\', '/');
        return result;
    }
}
