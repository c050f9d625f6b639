/*
 * Runs classes.Main end to end in a child JVM inside a temporary directory, typing prompt answers
 * through stdin. It checks the files written for a fresh workspace, and for a sub-project whose
 * shared files resolve to the workspace's own.
 */
package classes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MainTest {
    @TempDir
    Path folder;

    // Starts classes.Main as its users do, in a child JVM, with the input typed at its prompts.
    private static String start(Path directory, String input, String... args) throws Exception {
        // The child uses this JVM's java binary and the test class path, so it sees the same
        // compiled classes and template.
        String[] command = Stream.concat(Stream.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "classes.Main"), Stream.of(args)).toArray(String[]::new);
        // Merging stderr into stdout puts all the child's output into the assertion message.
        Process process = new ProcessBuilder(command).directory(directory.toFile()).redirectErrorStream(true).start();
        // Closing stdin after the answers gives the child end of input, so a prompt asking for
        // more does not wait forever.
        try (OutputStream stdin = process.getOutputStream()) {
            stdin.write(input.getBytes(StandardCharsets.UTF_8));
        }
        // The output is read fully before waitFor, so the child never blocks on a full pipe.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // A nonzero exit fails the test and shows the child's output.
        assertEquals(0, process.waitFor(), output);
        return output;
    }

    @Test
    void helpIsPrinted() throws Exception {
        assertTrue(start(folder, "", "-h").contains("--sub NAME"));
    }

    @Test
    void templateRunWritesTheWorkspace() throws Exception {
        // In file order: gradleVersion Enter, useProjectProfile n, jvmTarget 2 (21), kotlinVersion Enter.
        String output = start(folder, "\nn\n2\n\n");

        assertTrue(output.contains("created .idea/kotlinc.xml"), output);
        assertTrue(Files.isRegularFile(folder.resolve(".gitignore")));
        // The wrapper script must come out executable, although the template copy carries no mode.
        assertTrue(Files.isExecutable(folder.resolve("gradlew.sh")));
        String kotlinc = Files.readString(folder.resolve(".idea/kotlinc.xml"));
        assertTrue(kotlinc.contains("value=\"21\"") && kotlinc.contains("value=\"2.0.21\""), kotlinc);
        try (Stream<Path> files = Files.walk(folder)) {
            // No "${" left in any file means every placeholder was either answered or known.
            assertFalse(files.filter(Files::isRegularFile).anyMatch(MainTest::holdsPlaceholder));
        }
    }

    @Test
    void subProjectLinksTheWorkspaceFiles() throws Exception {
        Path workspace = Files.createDirectories(folder.resolve("a/ws"));
        start(workspace, "\nn\n2\n\n");
        // The second run, with no input, makes the sub-project app inside the workspace.
        start(workspace, "", "-s", "app");

        Path app = workspace.resolve("app");
        for (String file : new String[] {"gradlew.sh", "gradlew.bat", "gradle/wrapper", ".idea/codeStyles",
                ".idea/inspectionProfiles", ".idea/copyright", ".idea/kotlinc.xml", ".idea/migrations.xml"}) {
            // toRealPath follows links, so equal real paths show that the sub-project's file leads
            // to the workspace's file.
            assertEquals(workspace.resolve(file).toRealPath(), app.resolve(file).toRealPath(), file);
        }
        assertEquals(workspace.resolve("gradle/settings.gradle.kts").toRealPath(),
                app.resolve("settings.gradle.kts").toRealPath());
        // The .name file holds exactly app, which ProjectContext.current takes as the project name
        // when run inside the sub-project.
        assertEquals("app", Files.readString(app.resolve(".name")));
        // Only the temporary folder and a/ lie outside the workspace.
        try (Stream<Path> made = Files.walk(folder)) {
            assertEquals(2, made.filter(p -> !p.startsWith(workspace)).count());
        }

        // Before the workspace is made, a directory target such as gradle/wrapper is made too.
        Path early = Files.createDirectories(folder.resolve("b"));
        // Directory b holds no workspace, so the sub-project run has nothing to link to yet.
        start(early, "", "-s", "app");
        assertTrue(Files.isDirectory(early.resolve("app/gradle/wrapper")));
        assertTrue(Files.isDirectory(early.resolve("app/.idea/copyright")));
    }

    private static boolean holdsPlaceholder(Path file) {
        try {
            return Files.readString(file).contains("${");
        } catch (IOException e) {
            // The checked IOException is wrapped because the method is used as a predicate in
            // anyMatch.
            throw new RuntimeException(e);
        }
    }
}
