/*
 * Links a named subfolder to the shared Gradle wrapper, Gradle settings script and IDE settings in
 * the current directory. Each path in templatePaths becomes a relative symlink inside the folder
 * that points back to the same path, and the folder's name is written to its .name file. It runs
 * from Main's -s option or from this main with "apply".
 */
package classes;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Set;

public final class SubProject {
    private static final Set<Path> templatePaths;

    static {
        templatePaths = Set.of(
                Paths.get("gradlew.sh"),
                Paths.get("gradlew.bat"),
                Paths.get("gradle", "wrapper"),
                Paths.get("gradle", "settings.gradle.kts"),
                Paths.get(".idea", "codeStyles"),
                Paths.get(".idea", "inspectionProfiles"),
                Paths.get(".idea", "copyright"),
                Paths.get(".idea", "kotlinc.xml"),
                Paths.get(".idea", "migrations.xml")
        );
    }

    public static void main(String[] args) {
        try {
            if (args.length == 0) return;
            if ("apply".equals(args[0])) {
                applyTemplate(CommandUtils.dropFirst(args));
                return;
            }
            if ("apply2".equals(args[0])) {
                CommandUtils.dropFirst(args);
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Exits with status 1 after printing the stack trace.
            Runtime.getRuntime().exit(1);
        } finally {
            CommandUtils.shutdownExecutor();
        }
    }

    /**
     * Name parts are joined below the current directory: {"libs","core"} gives ./libs/core; an
     * empty array does nothing.
     */
    static void applyTemplate(String[] name) {
        if (name.length <= 0) return;

        Path directory = Paths.get(".", name);
        Path current = Paths.get("");
        CommandUtils.createDirectoryIfMissing(directory);
        templatePaths.forEach(p -> {
            // The shared settings script is linked at the subproject root; every other path keeps
            // its relative location.
            Path linkPath = directory.resolve("settings.gradle.kts".equals(p.getFileName().toString()) ?
                    Path.of("settings.gradle.kts") : p);

            Path currentPath = current.resolve(p);
            // linkPath starts with "." and ends with the link name, so the count minus 2 is the
            // number of hops back to ".": ./sub/gradle/wrapper has 4 names, giving
            // ../../gradle/wrapper, which resolves from ./sub/gradle to ./gradle/wrapper.
            String[] parents = new String[linkPath.getNameCount() - 2];
            Arrays.fill(parents, "..");
            Path root = Paths.get("", parents);

            CommandUtils.createSymlink(linkPath, root.resolve(currentPath));
        });

        // Stores the last name part, e.g. "core" for ./libs/core.
        CommandUtils.writeFile(directory.resolve(".name"), directory.getFileName().toString());
    }
}
