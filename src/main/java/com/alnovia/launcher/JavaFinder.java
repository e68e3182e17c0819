/*
 * Locates a Java executable for the launcher and the game, and reads its major version by running
 * it with -version. Public lookups first try a JRE shipped with the launcher by searching a few
 * fixed directories for a bin folder that holds the java executable. Failing that, findBestJava
 * checks the configured path, then gathers candidates from the running JVM, JAVA_HOME, Windows
 * lookups, Unix JVM folders and alternatives, which, and macOS java_home. Candidates are resolved
 * through symlinks, deduplicated by a lower-cased absolute path and scored so that listed releases
 * win. Failing external commands yield null, an empty list or 0 rather than an exception.
 */
package com.alnovia.launcher;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Static-only helper; every check funnels into meetsRange and getMajorVersion, so each accepted
 * path has been launched at least once.
 */
public final class JavaFinder {
    /**
     * Minimum major version accepted for any candidate; nearly every discovery helper filters with
     * it, so raising it hides older installs everywhere.
     */
    public static final int LAUNCHER_JAVA_MAJOR = 8;
    /**
     * Lower bound of the range used by findUsableJava, isRequiredJavaVersion and
     * isGameCompatibleMajor.
     */
    public static final int GAME_JAVA_MAJOR = 8;
    // No ceiling: any Java from GAME_JAVA_MAJOR up is allowed.
    public static final int GAME_JAVA_MAX_MAJOR = Integer.MAX_VALUE;
    /**
     * Captures the first number after `version "` and an optional second number after a dot, so
     * both the legacy 1.x scheme and the plain major scheme can be read.
     */
    private static final Pattern VERSION_PATTERN = Pattern.compile("version \"(\\d+)(?:\\.(\\d+))?");

    private JavaFinder() {
    }

    /**
     * Resolves to jre-N under the config's expanded install directory, where N comes from
     * OsUtil.bundledJreMajor(); findBundledJava checks this directory last.
     */
    public static Path bundledJreDirectory(LauncherConfig config) {
        return Jdk.path(config.expandedInstallDir())
                .resolve("jre-" + OsUtil.bundledJreMajor());
    }

    /** Pack JRE in the launcher's install directory. */
    public static Path portablePackJreDirectory() {
        // Checked first by findBundledJava, and it needs no config, so it is found even when
        // config is null.
        return AppPaths.installDirectory().resolve("jre");
    }

    /**
     * Fixed jre-17 folder under the install directory, independent of OsUtil.bundledJreMajor().
     */
    public static Path legacyBundledJreDirectory(LauncherConfig config) {
        return Jdk.path(config.expandedInstallDir()).resolve("jre-17");
    }

    /**
     * A bundled JRE wins outright, without scoring; otherwise the best system Java of at least
     * GAME_JAVA_MAJOR is picked, and null means nothing qualified.
     */
    public static String findUsableJava(LauncherConfig config) {
        String bundled = findBundledJava(config);
        if (bundled != null) {
            return bundled;
        }
        return findBestJava(config, GAME_JAVA_MAJOR, Integer.MAX_VALUE, false);
    }

    /**
     * Same order as findUsableJava, but the search floor is LAUNCHER_JAVA_MAJOR and bundled
     * runtimes are also included among the scored candidates.
     */
    public static String findLauncherJava(LauncherConfig config) {
        String bundled = findBundledJava(config);
        if (bundled != null) {
            return bundled;
        }
        return findBestJava(config, LAUNCHER_JAVA_MAJOR, Integer.MAX_VALUE, true);
    }

    /**
     * The configured javaPath is honoured only if it passes the version range; otherwise it is
     * cleared on the shared config object, so a later save or lookup no longer sees it. The max
     * over the remaining candidates compares preferenceScore first and the preferred flag second.
     */
    private static String findBestJava(LauncherConfig config, int minMajor, int maxMajor, boolean allowBundled) {
        if (config != null && !Jdk.isBlank(config.javaPath)) {
            Path custom = Jdk.path(LauncherConfig.expand(config.javaPath));
            if (meetsRange(custom, minMajor, maxMajor)) {
                return custom.toAbsolutePath().toString();
            }
            // Side effect: the caller's config loses its invalid custom path here, even when no
            // other Java is found.
            config.javaPath = "";
        }
        List<Candidate> candidates = collectCandidates(config, allowBundled);
        // max picks the highest score; among equal scores the ordering of Comparator decides, and
        // with equal preferred flags the later of two equal elements is kept by Stream.max.
        return candidates.stream()
                .filter(c -> c.major >= minMajor && c.major <= maxMajor)
                .max(Comparator.<Candidate>comparingInt(c -> preferenceScore(c.major, maxMajor))
                        .thenComparingInt(c -> c.preferred ? 1 : 0))
                .map(c -> c.path)
                .orElse(null);
    }

    /**
     * Ranks a major for selection: 21 scores 1000, 17 scores 900, 11 scores 800 and 8 scores 700,
     * while any other major scores its own number. For example, with candidates 8, 17 and 22 the
     * scores are 700, 900 and 22, so 17 is chosen and 22 loses even to 8.
     */
    private static int preferenceScore(int major, int maxMajor) {
        if (major == 21) {
            return 1000;
        }
        if (major == 17) {
            return 900;
        }
        if (major == 11) {
            return 800;
        }
        if (major == 8) {
            return 700;
        }
        if (maxMajor == Integer.MAX_VALUE) {
            // Prefer newest when no ceiling
            return major;
        }
        return major;
    }

    /**
     * Search order is the portable install-directory jre, then jre-N beside the launcher, then
     * jre-N under the configured install directory. The first tree that yields a usable java wins.
     */
    public static String findBundledJava(LauncherConfig config) {
        String portable = findJavaInTree(portablePackJreDirectory());
        if (portable != null) {
            return portable;
        }
        // Without config only the portable location is searched; the beside-launcher check below
        // does not read config but is still skipped.
        if (config == null) {
            return null;
        }
        String besideLauncher = findJavaInTree(AppPaths.installDirectory()
                .resolve("jre-" + OsUtil.bundledJreMajor()));
        if (besideLauncher != null) {
            return besideLauncher;
        }
        return findJavaInTree(bundledJreDirectory(config));
    }

    /**
     * The cheap direct check of jreRoot/bin/java comes first; only if that fails is the tree
     * walked, to handle archives that unpack into a nested folder such as jreRoot/jdk-x/bin/java.
     */
    private static String findJavaInTree(Path jreRoot) {
        Path direct = jreRoot.resolve("bin").resolve(OsUtil.javaExecutableName());
        if (meetsMinimum(direct, LAUNCHER_JAVA_MAJOR)) {
            return direct.toAbsolutePath().toString();
        }
        if (!Files.isDirectory(jreRoot)) {
            return null;
        }
        // Depth 8 bounds the walk. sorted needs every matching path before it emits any, so all
        // candidates are gathered, ordered shallowest first by name count, and then launched one
        // by one until the first that reaches LAUNCHER_JAVA_MAJOR.
        try (Stream<Path> walk = Files.walk(jreRoot, 8)) {
            return walk
                    .filter(path -> path.getFileName() != null
                            && path.getFileName().toString().equalsIgnoreCase(OsUtil.javaExecutableName()))
                    .filter(path -> path.getParent() != null
                            && path.getParent().getFileName().toString().equalsIgnoreCase("bin"))
                    .sorted(Comparator.comparingInt(Path::getNameCount))
                    .filter(path -> meetsMinimum(path, LAUNCHER_JAVA_MAJOR))
                    .map(path -> path.toAbsolutePath().toString())
                    .findFirst()
                    .orElse(null);
        } catch (IOException ignored) {
            // An unreadable directory during the walk makes the whole tree count as having no
            // Java, rather than failing the lookup.
            return null;
        }
    }

    /**
     * Insertion order sets priority for equal scores: running JVM, JAVA_HOME or JDK_HOME, Windows
     * installs, Unix JVM folders, which, macOS homes, then bundled. The shared seen set drops a
     * binary already added by an earlier source.
     */
    private static List<Candidate> collectCandidates(LauncherConfig config, boolean includeBundled) {
        List<Candidate> out = new ArrayList<>();
        Set<String> seen = new LinkedHashSet<>();
        addCandidate(out, seen, findLauncherRuntimeJava(), true);
        addCandidate(out, seen, findJavaHomeEnv(), true);
        addCandidates(out, seen, findWindowsJavaInstalls(), true);
        addCandidates(out, seen, findUnixJvmDirectories(), true);
        addCandidate(out, seen, findUnixWhichJava(), true);
        addCandidates(out, seen, findAllMacJavaHomes(), true);
        if (includeBundled && config != null) {
            addCandidate(out, seen, findBundledJava(config), true);
        }
        return out;
    }

    /**
     * A null list is tolerated so that sources returning nothing can be passed straight through.
     */
    private static void addCandidates(List<Candidate> out, Set<String> seen,
                                      List<String> paths, boolean preferred) {
        if (paths == null) {
            return;
        }
        for (String path : paths) {
            addCandidate(out, seen, path, preferred);
        }
    }

    /**
     * Dedup keys are the lower-cased, normalized absolute path of the symlink-resolved file, so
     * the same binary reached through different links or differently cased paths is kept once.
     */
    private static void addCandidate(List<Candidate> out, Set<String> seen,
                                     String path, boolean preferred) {
        if (Jdk.isBlank(path)) {
            return;
        }
        Path normalized = normalizeJavaPath(Jdk.path(path));
        if (normalized == null) {
            return;
        }
        String key = normalized.toAbsolutePath().normalize().toString().toLowerCase(Locale.ROOT);
        // The key is recorded before the version probe, so a path whose version cannot be read is
        // also never probed again within this collection.
        if (!seen.add(key)) {
            return;
        }
        // Launches java -version; 0 means not runnable, non-zero exit or unparseable output, so
        // such paths are dropped.
        int major = getMajorVersion(normalized.toString());
        if (major <= 0) {
            return;
        }
        out.add(new Candidate(normalized.toAbsolutePath().toString(), major, preferred));
    }

    /**
     * Returns null for anything that is not a regular file. Otherwise it resolves symlinks, such
     * as a /usr/bin/java alternatives link, to the real binary, falling back to the given path
     * when resolution fails or yields a non-file.
     */
    private static Path normalizeJavaPath(Path javaExecutable) {
        if (javaExecutable == null || !Files.isRegularFile(javaExecutable)) {
            return null;
        }
        try {
            Path real = javaExecutable.toRealPath();
            if (!Files.isRegularFile(real)) {
                return javaExecutable;
            }
            return real;
        } catch (IOException e) {
            return javaExecutable;
        }
    }

    /**
     * Uses the java.home property of the JVM running this code, so the launcher's own runtime is
     * offered when it reaches the minimum.
     */
    public static String findLauncherRuntimeJava() {
        String javaHome = System.getProperty("java.home");
        if (Jdk.isBlank(javaHome)) {
            return null;
        }
        Path javaExecutable = Jdk.path(javaHome, "bin", OsUtil.javaExecutableName());
        if (meetsMinimum(javaExecutable, LAUNCHER_JAVA_MAJOR)) {
            return javaExecutable.toAbsolutePath().toString();
        }
        return null;
    }

    /**
     * First entry of findAllMacJavaHomes, which lists the java_home -v lookups in the order 21,
     * 17, 11, 8 and so on before the -V listing; null when none were found.
     */
    public static String findMacJavaHome() {
        List<String> all = findAllMacJavaHomes();
        return all.isEmpty() ? null : all.get(0);
    }

    /**
     * Off macOS this returns an empty list without spawning anything. Each version spec costs one
     * java_home process plus a version probe, and the seen set keeps only the first occurrence of
     * each resolved binary.
     */
    public static List<String> findAllMacJavaHomes() {
        if (!OsUtil.isMac()) {
            return Jdk.emptyList();
        }
        List<String> found = new ArrayList<>();
        Set<String> seen = new LinkedHashSet<>();
        for (String version : new String[]{"21", "17", "11", "8", "17+", "1.8", "1.8+",
                "25", "24", "23", "22", "20", "19", "18", "16", "15", "14", "13", "12", "26", "27"}) {
            String javaPath = runJavaHome("-v", version);
            addMacCandidate(found, seen, javaPath);
        }
        // Homes listed by java_home -V catch installs that none of the version specs above
        // returned.
        for (String home : listMacJavaHomes()) {
            Path javaExecutable = Jdk.path(home, "bin", OsUtil.javaExecutableName());
            if (meetsMinimum(javaExecutable, LAUNCHER_JAVA_MAJOR)) {
                addMacCandidate(found, seen, javaExecutable.toAbsolutePath().toString());
            }
        }
        return found;
    }

    /**
     * Same symlink resolution and case-insensitive dedup as addCandidate, but without a version
     * probe, since both callers already checked the minimum.
     */
    private static void addMacCandidate(List<String> found, Set<String> seen, String javaPath) {
        if (Jdk.isBlank(javaPath)) {
            return;
        }
        Path normalized = normalizeJavaPath(Jdk.path(javaPath));
        if (normalized == null) {
            return;
        }
        String key = normalized.toAbsolutePath().normalize().toString().toLowerCase(Locale.ROOT);
        if (seen.add(key)) {
            found.add(normalized.toAbsolutePath().toString());
        }
    }

    /**
     * Runs java_home -V with stderr merged into stdout, so text from either stream is matched. The
     * output is read fully before waitFor so the child cannot block on a full pipe. Both
     * system-wide and per-user JavaVirtualMachines home paths are collected, in order of
     * appearance and without repeats.
     */
    private static List<String> listMacJavaHomes() {
        Set<String> homes = new LinkedHashSet<>();
        try {
            Process process = new ProcessBuilder("/usr/libexec/java_home", "-V")
                    .redirectErrorStream(true)
                    .start();
            String output = new String(Jdk.readAllBytes(process.getInputStream()));
            process.waitFor();
            Matcher matcher = Pattern.compile("(/Library/Java/JavaVirtualMachines/\\S+/Contents/Home)").matcher(output);
            while (matcher.find()) {
                homes.add(matcher.group(1));
            }
            Matcher userMatcher = Pattern.compile("(/Users/\\S+/Library/Java/JavaVirtualMachines/\\S+/Contents/Home)")
                    .matcher(output);
            while (userMatcher.find()) {
                homes.add(userMatcher.group(1));
            }
        } catch (IOException | InterruptedException ex) {
            // Restores the interrupt flag so callers further up still see the interruption; the
            // homes matched so far are still returned.
            if (ex instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
        }
        return new ArrayList<>(homes);
    }

    /**
     * Prepends the java_home tool to args. Because stderr is merged, a lookup failure message
     * lands in home, which is why the "unable to find" text is checked alongside the exit code.
     */
    private static String runJavaHome(String... args) {
        try {
            String[] command = new String[args.length + 1];
            command[0] = "/usr/libexec/java_home";
            System.arraycopy(args, 0, command, 1, args.length);
            Process process = new ProcessBuilder(command)
                    .redirectErrorStream(true)
                    .start();
            String home = new String(Jdk.readAllBytes(process.getInputStream())).trim();
            process.waitFor();
            if (process.exitValue() != 0 || Jdk.isBlank(home) || home.toLowerCase(Locale.ROOT).contains("unable to find")) {
                return null;
            }
            // java_home prints a home directory, so the executable is built as home/bin/java and
            // must still reach LAUNCHER_JAVA_MAJOR.
            Path javaExecutable = Jdk.path(home, "bin", OsUtil.javaExecutableName());
            if (!meetsMinimum(javaExecutable, LAUNCHER_JAVA_MAJOR)) {
                return null;
            }
            return javaExecutable.toAbsolutePath().toString();
        } catch (IOException | InterruptedException ex) {
            if (ex instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            return null;
        }
    }

    /**
     * Priority is the highest-version Windows install, then JAVA_HOME or JDK_HOME, then which or a
     * login shell's command -v; off Windows the first step returns an empty list.
     */
    public static String findPathJava() {
        List<String> installs = findWindowsJavaInstalls();
        if (!installs.isEmpty()) {
            return installs.get(0);
        }
        String fromHome = findJavaHomeEnv();
        if (fromHome != null) {
            return fromHome;
        }
        return findUnixWhichJava();
    }

    /**
     * JDK_HOME is consulted only when JAVA_HOME is blank; a JAVA_HOME that points to an unusable
     * Java does not fall back to JDK_HOME.
     */
    private static String findJavaHomeEnv() {
        String javaHome = System.getenv("JAVA_HOME");
        if (Jdk.isBlank(javaHome)) {
            javaHome = System.getenv("JDK_HOME");
        }
        if (Jdk.isBlank(javaHome)) {
            return null;
        }
        Path javaExecutable = Jdk.path(javaHome, "bin", OsUtil.javaExecutableName());
        if (meetsMinimum(javaExecutable, LAUNCHER_JAVA_MAJOR)) {
            return javaExecutable.toAbsolutePath().toString();
        }
        return null;
    }

    /**
     * Gathers results from where, the registry and common folders into one list, then sorts it by
     * major version, highest first, so index 0 is the newest. The comparator launches java
     * -version for both sides of each comparison.
     */
    private static List<String> findWindowsJavaInstalls() {
        if (!OsUtil.isWindows()) {
            return Jdk.emptyList();
        }
        List<String> found = new ArrayList<>();
        Set<String> seen = new LinkedHashSet<>();
        collectWindowsWhereJava(found, seen);
        collectWindowsRegistryJava(found, seen);
        collectWindowsCommonDirs(found, seen);
        found.sort((a, b) -> Integer.compare(getMajorVersion(b), getMajorVersion(a)));
        return found;
    }

    /**
     * where prints one matching path per line; \R splits on any line-break style, so CRLF output
     * does not leave stray characters in a path.
     */
    private static void collectWindowsWhereJava(List<String> found, Set<String> seen) {
        try {
            Process process = new ProcessBuilder("cmd.exe", "/c", "where", OsUtil.javaExecutableName())
                    .redirectErrorStream(true)
                    .start();
            String output = new String(Jdk.readAllBytes(process.getInputStream()));
            process.waitFor();
            for (String line : output.split("\\R")) {
                String path = line.trim();
                if (!path.isEmpty()) {
                    addWindowsCandidate(found, seen, Jdk.path(path));
                }
            }
        } catch (IOException | InterruptedException ex) {
            if (ex instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Each entry pairs a registry key with the value that holds a Java home. Keys that are absent
     * make reg exit non-zero and are skipped.
     */
    private static void collectWindowsRegistryJava(List<String> found, Set<String> seen) {
        String[][] queries = {
                {"HKLM\\SOFTWARE\\JavaSoft\\JDK", "JavaHome"},
                {"HKLM\\SOFTWARE\\JavaSoft\\JRE", "JavaHome"},
                {"HKLM\\SOFTWARE\\Eclipse Adoptium\\JDK", "Path"},
                {"HKLM\\SOFTWARE\\Eclipse Foundation\\JDK", "Path"},
                {"HKLM\\SOFTWARE\\Microsoft\\JDK", "Path"},
                {"HKLM\\SOFTWARE\\Azul Systems\\Zulu", "InstallationPath"},
                {"HKCU\\SOFTWARE\\JavaSoft\\JDK", "JavaHome"},
                {"HKCU\\SOFTWARE\\JavaSoft\\JRE", "JavaHome"}
        };
        for (String[] query : queries) {
            String home = readRegistryValue(query[0], query[1]);
            if (!Jdk.isBlank(home)) {
                // Both home\bin\java and home itself are tried; the bare home is kept only if it
                // is itself a runnable file, because normalizeJavaPath rejects directories.
                addWindowsCandidate(found, seen, Jdk.path(home, "bin", OsUtil.javaExecutableName()));
                addWindowsCandidate(found, seen, Jdk.path(home));
            }
        }
    }

    /**
     * Parses reg query output. For a line such as "JavaHome    REG_SZ    C:\Program
     * Files\Java\jdk-17", idx points at REG_, the next space ends the type name, and everything
     * after it is trimmed, giving "C:\Program Files\Java\jdk-17" with its inner space intact.
     */
    private static String readRegistryValue(String key, String valueName) {
        try {
            Process process = new ProcessBuilder("reg", "query", key, "/v", valueName)
                    .redirectErrorStream(true)
                    .start();
            String output = new String(Jdk.readAllBytes(process.getInputStream()));
            process.waitFor();
            if (process.exitValue() != 0) {
                return null;
            }
            for (String line : output.split("\\R")) {
                line = line.trim();
                // Matches the value name case-insensitively at the start of the line, which skips
                // the echoed key path header.
                if (line.toLowerCase(Locale.ROOT).startsWith(valueName.toLowerCase(Locale.ROOT))) {
                    int idx = line.indexOf("REG_");
                    if (idx >= 0) {
                        String value = line.substring(line.indexOf(' ', idx) + 1).trim();
                        if (!Jdk.isBlank(value)) {
                            return value;
                        }
                    }
                }
            }
            return null;
        } catch (IOException | InterruptedException ex) {
            if (ex instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            return null;
        }
    }

    /**
     * Every root is combined with every vendor folder name, and each child of an existing vendor
     * folder is probed as a Java home. Roots repeated in the list only cost extra probes, because
     * the seen set drops duplicates.
     */
    private static void collectWindowsCommonDirs(List<String> found, Set<String> seen) {
        List<String> roots = new ArrayList<>();
        String programFiles = System.getenv("ProgramFiles");
        String programFilesX86 = System.getenv("ProgramFiles(x86)");
        String localAppData = System.getenv("LOCALAPPDATA");
        if (programFiles != null) {
            roots.add(programFiles);
        }
        if (programFilesX86 != null) {
            roots.add(programFilesX86);
        }
        if (localAppData != null) {
            roots.add(localAppData + "\\Programs\\Eclipse Adoptium");
        }
        String[] vendors = {
                "Java", "Eclipse Adoptium", "Eclipse Foundation", "Microsoft", "Amazon Corretto",
                "Zulu", "BellSoft", "Semeru", "Liberica", "GraalVM", "OpenJDK", "Temurin",
                "JavaSoft", "Oracle", "AdoptOpenJDK"
        };
        if (localAppData != null) {
            roots.add(localAppData + "\\Programs\\Eclipse Adoptium");
            roots.add(localAppData + "\\Programs\\Microsoft");
            roots.add(localAppData + "\\Programs\\Eclipse Foundation");
        }
        String userHome = System.getProperty("user.home");
        if (userHome != null) {
            roots.add(userHome + "\\.jdks");
            roots.add(userHome + "\\.sdkman\\candidates\\java");
        }
        for (String root : roots) {
            for (String vendor : vendors) {
                Path vendorDir = Jdk.path(root, vendor);
                if (Files.isDirectory(vendorDir)) {
                    try (Stream<Path> children = Files.list(vendorDir)) {
                        children.filter(Files::isDirectory)
                                .forEach(child -> {
                                    // Tries both the platform executable name and java.exe inside
                                    // each child's bin folder.
                                    addWindowsCandidate(found, seen,
                                            child.resolve("bin").resolve(OsUtil.javaExecutableName()));
                                    addWindowsCandidate(found, seen,
                                            child.resolve("bin").resolve("java.exe"));
                                });
                    } catch (IOException ignored) {
                    }
                }
            }
        }
        // Folders such as .jdks hold Java homes directly rather than under a vendor folder, so
        // they are scanned one level deep here.
        if (userHome != null) {
            scanJvmHome(found, seen, Jdk.path(userHome, ".jdks"));
            scanJvmHome(found, seen, Jdk.path(userHome, ".sdkman", "candidates", "java"));
        }
        if (programFiles != null) {
            scanJvmHome(found, seen, Jdk.path(programFiles, "Java"));
            scanJvmHome(found, seen, Jdk.path(programFiles, "Eclipse Adoptium"));
        }
    }

    /**
     * Treats dir itself as a Java home first, then each immediate subdirectory; a missing dir is
     * ignored.
     */
    private static void scanJvmHome(List<String> found, Set<String> seen, Path dir) {
        if (dir == null || !Files.isDirectory(dir)) {
            return;
        }
        addWindowsCandidate(found, seen, dir.resolve("bin").resolve(OsUtil.javaExecutableName()));
        try (Stream<Path> children = Files.list(dir)) {
            children.filter(Files::isDirectory)
                    .forEach(child -> addWindowsCandidate(found, seen,
                            child.resolve("bin").resolve(OsUtil.javaExecutableName())));
        } catch (IOException ignored) {
        }
    }

    /**
     * Rejects files below LAUNCHER_JAVA_MAJOR before recording the key, so a failed path may be
     * probed again if another source offers it.
     */
    private static void addWindowsCandidate(List<String> found, Set<String> seen, Path javaExecutable) {
        Path normalized = normalizeJavaPath(javaExecutable);
        if (normalized == null || !meetsMinimum(normalized, LAUNCHER_JAVA_MAJOR)) {
            return;
        }
        String key = normalized.toAbsolutePath().normalize().toString().toLowerCase(Locale.ROOT);
        if (seen.add(key)) {
            found.add(normalized.toAbsolutePath().toString());
        }
    }

    /**
     * Off Windows only, and used on macOS as well. Roots ending in /bin are single bin folders
     * probed directly; other roots are parents of Java homes. The result is sorted by major
     * version, highest first.
     */
    private static List<String> findUnixJvmDirectories() {
        if (OsUtil.isWindows()) {
            return Jdk.emptyList();
        }
        List<String> found = new ArrayList<>();
        Set<String> seen = new LinkedHashSet<>();
        Path[] roots = {
                Jdk.path("/usr/lib/jvm"),
                Jdk.path("/usr/local/lib/jvm"),
                Jdk.path("/opt/java"),
                Jdk.path("/opt/jdk"),
                Jdk.path("/opt/homebrew/opt/openjdk/bin"),
                Jdk.path("/opt/homebrew/opt/openjdk@11/bin"),
                Jdk.path("/opt/homebrew/opt/openjdk@17/bin"),
                Jdk.path("/usr/local/opt/openjdk/bin")
        };
        for (Path root : roots) {
            // The string check relies on the forward-slash paths in the roots array.
            if (root.toString().endsWith("/bin")) {
                addUnixCandidate(found, seen, root.resolve(OsUtil.javaExecutableName()));
                continue;
            }
            if (!Files.isDirectory(root)) {
                continue;
            }
            try (Stream<Path> children = Files.list(root)) {
                children.filter(Files::isDirectory)
                        .forEach(child -> addUnixCandidate(found, seen,
                                child.resolve("bin").resolve(OsUtil.javaExecutableName())));
            } catch (IOException ignored) {
            }
        }
        collectUnixAlternatives(found, seen);
        found.sort((a, b) -> Integer.compare(getMajorVersion(b), getMajorVersion(a)));
        return found;
    }

    private static void collectUnixAlternatives(List<String> found, Set<String> seen) {
        try {
            Process process = new ProcessBuilder("update-alternatives", "--display", "java")
                    .redirectErrorStream(true)
                    .start();
            String output = new String(Jdk.readAllBytes(process.getInputStream()));
            process.waitFor();
            // Picks any absolute path ending in /bin/java from the alternatives listing; a missing
            // update-alternatives tool just yields nothing.
            Matcher matcher = Pattern.compile("(/\\S+/bin/java)").matcher(output);
            while (matcher.find()) {
                addUnixCandidate(found, seen, Jdk.path(matcher.group(1)));
            }
        } catch (IOException | InterruptedException ex) {
            if (ex instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Same rules as addWindowsCandidate: the version must pass before the key is stored.
     */
    private static void addUnixCandidate(List<String> found, Set<String> seen, Path javaExecutable) {
        Path normalized = normalizeJavaPath(javaExecutable);
        if (normalized == null || !meetsMinimum(normalized, LAUNCHER_JAVA_MAJOR)) {
            return;
        }
        String key = normalized.toAbsolutePath().normalize().toString().toLowerCase(Locale.ROOT);
        if (seen.add(key)) {
            found.add(normalized.toAbsolutePath().toString());
        }
    }

    /**
     * which is tried first; if it fails, a login bash runs command -v, which sees PATH additions
     * made by login profiles. Each result must still reach LAUNCHER_JAVA_MAJOR.
     */
    private static String findUnixWhichJava() {
        String path = runSimpleCommand("which", OsUtil.javaExecutableName());
        if (path != null) {
            Path javaExecutable = Jdk.path(path);
            if (meetsMinimum(javaExecutable, LAUNCHER_JAVA_MAJOR)) {
                return javaExecutable.toAbsolutePath().toString();
            }
        }
        path = runSimpleCommand("bash", "-lc", "command -v java 2>/dev/null");
        if (path != null) {
            Path javaExecutable = Jdk.path(path);
            if (meetsMinimum(javaExecutable, LAUNCHER_JAVA_MAJOR)) {
                return javaExecutable.toAbsolutePath().toString();
            }
        }
        return null;
    }

    /**
     * Returns only the first line of trimmed, merged output, and null on a non-zero exit, empty
     * output or a failure to start.
     */
    private static String runSimpleCommand(String... command) {
        try {
            Process process = new ProcessBuilder(command)
                    .redirectErrorStream(true)
                    .start();
            String output = new String(Jdk.readAllBytes(process.getInputStream())).trim();
            process.waitFor();
            if (process.exitValue() != 0 || Jdk.isBlank(output)) {
                return null;
            }
            return Jdk.firstLine(output);
        } catch (IOException | InterruptedException ex) {
            if (ex instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            return null;
        }
    }

    /**
     * These three checks share the same rule: a runnable file of at least LAUNCHER_JAVA_MAJOR.
     */
    public static boolean isValidBundledJava(Path javaExecutable) {
        return meetsMinimum(javaExecutable, LAUNCHER_JAVA_MAJOR);
    }

    public static boolean isUsableJava(Path javaExecutable) {
        return meetsMinimum(javaExecutable, LAUNCHER_JAVA_MAJOR);
    }

    public static boolean isUsableLauncherJava(Path javaExecutable) {
        return meetsMinimum(javaExecutable, LAUNCHER_JAVA_MAJOR);
    }

    /**
     * Only a lower bound is applied; Integer.MAX_VALUE as the upper bound accepts any higher
     * major.
     */
    public static boolean meetsMinimum(Path javaExecutable, int minMajor) {
        return meetsRange(javaExecutable, minMajor, Integer.MAX_VALUE);
    }

    /**
     * On non-Windows systems, a regular file without execute permission has the execute bit set
     * for all users, which changes the file on disk, before being rechecked. The file is then
     * launched to read its major, so the result costs one process run and fails for a version of
     * 0.
     */
    public static boolean meetsRange(Path javaExecutable, int minMajor, int maxMajor) {
        if (javaExecutable == null || !Files.isRegularFile(javaExecutable)) {
            return false;
        }
        if (!OsUtil.isWindows() && !Files.isExecutable(javaExecutable)) {
            javaExecutable.toFile().setExecutable(true, false);
            if (!Files.isExecutable(javaExecutable)) {
                return false;
            }
        }
        int major = getMajorVersion(javaExecutable.toString());
        return major >= minMajor && major <= maxMajor;
    }

    /**
     * With GAME_JAVA_MAX_MAJOR at Integer.MAX_VALUE this reduces to being a runnable file of at
     * least GAME_JAVA_MAJOR.
     */
    public static boolean isRequiredJavaVersion(String javaExecutable) {
        if (Jdk.isBlank(javaExecutable)) {
            return false;
        }
        return meetsRange(Jdk.path(javaExecutable), GAME_JAVA_MAJOR, GAME_JAVA_MAX_MAJOR);
    }

    /**
     * Pure arithmetic with no process launch; for example, 7 gives false while 8 and 25 give true.
     */
    public static boolean isGameCompatibleMajor(int major) {
        return major >= GAME_JAVA_MAJOR && major <= GAME_JAVA_MAX_MAJOR;
    }

    /**
     * Returns 0 for a blank path, a non-file, a non-zero exit, output without a version string, or
     * a start failure; callers treat 0 as unusable. Output is read fully before waitFor so a
     * chatty process cannot stall on a full pipe.
     */
    public static int getMajorVersion(String javaExecutable) {
        if (Jdk.isBlank(javaExecutable)) {
            return 0;
        }
        if (!Files.isRegularFile(Jdk.path(javaExecutable))) {
            return 0;
        }
        try {
            Process process = new ProcessBuilder(javaExecutable, "-version")
                    .redirectErrorStream(true)
                    .start();
            String output = new String(Jdk.readAllBytes(process.getInputStream()));
            process.waitFor();
            if (process.exitValue() != 0) {
                return 0;
            }
            return parseMajorVersion(output);
        } catch (IOException | InterruptedException ex) {
            if (ex instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            return 0;
        }
    }

    public static boolean canRun(String javaExecutable) {
        return isRequiredJavaVersion(javaExecutable);
    }

    /**
     * For `java version "1.8.0_392"` group 1 is 1 and group 2 is 8, so 8 is returned. For `openjdk
     * version "17.0.9"` it returns 17, and for `openjdk version "21"` group 2 is absent, so 21 is
     * returned. With no match the result is 0.
     */
    public static int parseMajorVersion(String output) {
        Matcher matcher = VERSION_PATTERN.matcher(output);
        if (!matcher.find()) {
            return 0;
        }
        int major = Integer.parseInt(matcher.group(1));
        if (major == 1 && matcher.group(2) != null) {
            return Integer.parseInt(matcher.group(2));
        }
        return major;
    }

    /**
     * Holds one discovered executable: its absolute path, its probed major version and the
     * preferred flag that breaks score ties in findBestJava.
     */
    private static final class Candidate {
        final String path;
        final int major;
        final boolean preferred;

        Candidate(String path, int major, boolean preferred) {
            this.path = path;
            this.major = major;
            this.preferred = preferred;
        }
    }
}
