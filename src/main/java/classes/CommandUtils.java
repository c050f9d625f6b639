/*
 * Static helpers for the console tool: environment, property, resource and file reads with
 * fallbacks; external process runs; file, directory and symlink creation and deletion; archive
 * entry extraction; XML escaping; and numbered console prompts. External commands run on one
 * shared cached thread pool, which reads stdout and stderr and waits for the exit code in
 * parallel. Callers must call shutdownExecutor once at the end so the pool's threads stop. Several
 * file helpers report failure as false or as a default value, while the process, extraction and
 * symlink helpers rethrow unchecked exceptions.
 */
package classes;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Array;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Scanner;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

final class CommandUtils {
    /**
     * Creates a missing file or overwrites an existing one; truncation means a shorter write never
     * keeps trailing bytes of the older content.
     */
    private static final OpenOption[] writeOptions;
    /**
     * An optional minus sign, digits and an optional fraction; parseChoice uses it only as a first
     * filter before the real parse.
     */
    private static final Pattern numberPattern;

    /**
     * A cached pool starts a thread for each concurrent task (stderr reader, stdout reader, exit
     * waiter) and reuses idle ones; those non-daemon threads can keep the JVM alive until
     * shutdownExecutor runs.
     */
    private final static ExecutorService executor;

    static {
        writeOptions = new OpenOption[] {
                StandardOpenOption.WRITE,
                StandardOpenOption.CREATE,
                StandardOpenOption.TRUNCATE_EXISTING
        };
        numberPattern = Pattern.compile("-?\\d+(\\.\\d+)?");
        executor = Executors.newCachedThreadPool();
    }

    /**
     * Asks for a graceful stop first and then interrupts running tasks; each phase waits at most
     * one second, so a hung command cannot block exit for long.
     */
    static void shutdownExecutor() {
        executor.shutdown();
        try {
            if (!executor.awaitTermination(1, TimeUnit.SECONDS)) {
                executor.shutdownNow();
                if (!executor.awaitTermination(1, TimeUnit.SECONDS))
                    System.err.println("Pool did not terminate");
            }
        } catch (InterruptedException ie) {
            executor.shutdownNow();
            // Restores the interrupt flag that awaitTermination cleared, so the caller can still
            // see the interruption.
            Thread.currentThread().interrupt();
        }
    }

    private CommandUtils() {
        // Throws even when reached through reflection, so no instance can exist.
        throw new AssertionError();
    }

    /**
     * Returns true only for "true" in any letter case; an unset, blank or other value gives false.
     */
    static boolean getEnvFlag(String key) {
        return Boolean.parseBoolean(getEnvOrDefault(key, "false"));
    }

    /**
     * An unset, empty or whitespace-only variable yields the default; any other value is returned
     * untrimmed.
     */
    static String getEnvOrDefault(String key, String defaultValue) {
        return Optional.ofNullable(System.getenv(key))
                .filter(CommandUtils::isNonEmpty)
                .filter(CommandUtils::isNotBlank)
                .orElse(defaultValue);
    }

    private static boolean isNonEmpty(String s) {
        return !s.isEmpty();
    }

    private static boolean isNotBlank(String s) {
        return !s.isBlank();
    }

    static String getPropertyOrDefault(String key, String defaultValue) {
        return Optional.ofNullable(System.getProperty(key))
                .filter(CommandUtils::isNonEmpty)
                .filter(CommandUtils::isNotBlank)
                .orElse(defaultValue);
    }

    /**
     * The leading slash resolves the path from the classpath root rather than from this class's
     * package; a missing resource (null stream), a read error or blank content all give an empty
     * Optional.
     */
    static Optional<String> readResource(String path) {
        try (InputStream stream = CommandUtils.class.getResourceAsStream("/" + path)) {
            return Optional.ofNullable(stream).flatMap(CommandUtils::readNonBlankText);
        } catch (IOException ignored) {
            return Optional.empty();
        }
    }

    /**
     * Decodes with the platform default charset; empty or whitespace-only text, or an IOException,
     * gives an empty Optional instead of an exception.
     */
    static Optional<String> readNonBlankText(InputStream stream) {
        try {
            return Optional.of(new String(stream.readAllBytes()))
                    .filter(CommandUtils::isNonEmpty)
                    .filter(CommandUtils::isNotBlank);
        } catch (IOException ignored) {
            return Optional.empty();
        }
    }

    /**
     * Unlike readNonBlankText, this decodes as UTF-8, keeps blank text and rethrows read errors
     * unchecked.
     */
    static String readUtf8(InputStream stream) {
        try {
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static URL toUrl(String url) {
        try {
            return new URL(url);
        } catch (MalformedURLException e) {
            // Wrapping the checked exception lets callers use this inside lambdas and static
            // initialisers.
            throw new RuntimeException(e);
        }
    }

    /**
     * Any failure, including a non-zero exit, is only printed to stderr, and the command's output
     * is discarded.
     */
    static void runCommandQuietly(String... command) {
        try {
            execCommand(command);
        } catch (Throwable t) {
            System.err.println(t.getMessage());
        }
    }

    /**
     * Returns stdout as joined lines; on failure prints the message and rethrows the same
     * exception.
     */
    static String runCommand(String... command) {
        try {
            return execCommand(command);
        } catch (Throwable t) {
            System.err.println(t.getMessage());
            throw t;
        }
    }

    /**
     * stdout and stderr are drained on separate pool threads while a third waits for exit, so a
     * child that fills one pipe cannot stall waitFor.
     */
    private static String execCommand(String... command) {
        try {
            var process = Runtime.getRuntime().exec(command);
            var error = readStreamAsync(process::errorReader, CommandUtils::readLines);
            var output = readStreamAsync(process::inputReader, CommandUtils::readLines);
            var result = CompletableFuture.supplyAsync(() -> {
                try {
                    return process.waitFor();
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    throw new RuntimeException(ie);
                }
            }, executor);

            try {
                // A non-zero exit code raises a RuntimeException whose message is the stderr text,
                // so exit 2 with stderr "x" gives message "x"; join surfaces a waiter failure as a
                // CompletionException.
                if (result.join() != 0) throw new RuntimeException(error.join());
                return output.join();
            } finally {
                // Runs on both success and failure paths, so a child is not left running after an
                // exception from join.
                process.destroy();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * The reader is obtained inside the task and closed by try-with-resources once fully read; any
     * exception is wrapped and surfaces when the future is joined.
     */
    private static <S extends AutoCloseable> CompletableFuture<String> readStreamAsync(
            Supplier<S> streamSupplier, Function<S, String> streamReader) {
        return CompletableFuture.supplyAsync(() -> {
            try (S stream = streamSupplier.get()) {
                return streamReader.apply(stream);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }, executor);
    }

    /**
     * Joins lines with the platform separator and no trailing separator; no output gives "".
     */
    private static String readLines(BufferedReader reader) {
        return reader.lines()
                .collect(Collectors.joining(System.lineSeparator()));
    }

    /**
     * Concatenates the arrays into one array of the given component type, e.g. String.class with
     * {"a"} and {"b","c"} gives String[]{"a","b","c"}; an element not of that type raises
     * ArrayStoreException.
     */
    static Object[] flattenToArray(Class type, Object[]... arrays) {
        IntFunction allocator = size -> (Object[]) Array.newInstance(type, size);
        return Stream.of(arrays)
                .flatMap(Stream::of)
                .toArray(allocator);
    }

    static void extractEntry(Path folder, String entryName, InputStream stream) {
        // A name ending in "/" marks a directory entry: its stream is ignored, the slash is
        // stripped and the directory is created with its parents.
        if (endsWithSuffix(entryName, "/")) stream = null;

        Path target = folder.resolve(stream != null ? entryName : entryName.substring(0, entryName.length() - 1));
        try {
            // Comparing normalised absolute paths rejects names that climb out of the folder, such
            // as "../x", before anything is written.
            if (!target.toAbsolutePath().normalize().startsWith(folder.toAbsolutePath().normalize()))
                throw new IOException("Entry is outside of the target folder: " + entryName);
            if (stream == null) {
                Files.createDirectories(target);
                return;
            }
            // The parent directory must already exist; otherwise open fails and the IOException is
            // rethrown unchecked.
            try (FileChannel channel = FileChannel.open(target, writeOptions)) {
                channel.transferFrom(Channels.newChannel(stream), 0, Long.MAX_VALUE);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static boolean endsWithSuffix(String source, String with) {
        // "/" is matched literally and any other suffix as an extension with a dot:
        // ("a.zip","zip") is true, ("azip","zip") is false.
        return source.endsWith("/".equals(with) ? with : "." + with);
    }

    /**
     * Returns true only when this call created the directory; null, an existing path or a failed
     * creation give false.
     */
    static boolean createDirectoryIfMissing(Path dir) {
        if (dir != null && !Files.exists(dir)) {
            try {
                Files.createDirectories(dir);
                return true;
            } catch (IOException ignored) {}
        }
        return false;
    }

    /**
     * Creates the link's parent and the target's directory first; returns false when either
     * argument is null or the link already exists, and rethrows other I/O errors unchecked.
     */
    static boolean createSymlink(Path link, Path target) {
        try {
            if (target != null) {
                if (link != null) {
                    createDirectoryIfMissing(link.getParent());
                    // A relative target is checked against the link's parent, where the link
                    // resolves.
                    Path resolved = link.resolveSibling(target);
                    if (!Files.exists(resolved)) {
                        // A missing target whose name has no extension, such as gradle/wrapper,
                        // is made as a directory; for any other only its parent is made.
                        if (resolved.getFileName().toString().lastIndexOf('.') <= 0) {
                            createDirectoryIfMissing(resolved);
                        } else createDirectoryIfMissing(resolved.getParent());
                    }
                    // The target is stored as given, so a relative target stays relative inside
                    // the link.
                    Files.createSymbolicLink(link, target);
                    return true;
                }
            }
        } catch (FileAlreadyExistsException e) {
            return false;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return false;
    }

    // Deletes whatever it can in one pass and repeats while progress is made
    static boolean deleteRecursively(Path... path) {
        try {
            // A file or an empty directory is removed here; false means nothing existed.
            return Files.deleteIfExists(path[0]);
        } catch (DirectoryNotEmptyException ignored) {
            // Files.walk lists each directory before its contents, so a pass removes leaves and
            // fails on their parents; for a/b/c.txt the first pass deletes c.txt, the retry
            // deletes b, and the next retry removes a. A pass that deletes nothing ends with
            // false.
            try (var paths = Files.walk(path[0])) {
                return paths.map(Path::toFile)
                        .map(File::delete)
                        .filter(Boolean::valueOf)
                        .count() > 0
                        && deleteRecursively(path[0]);
            } catch (IOException ce) {
                throw new RuntimeException(ce);
            }
        } catch (IOException ignored) {
            // Other deletion failures, such as missing permission, give false instead of throwing.
            return false;
        }
    }

    /**
     * Returns true only when this call created the file; an existing file or any failure, such as
     * a missing parent, gives false.
     */
    static boolean createFileIfMissing(Path file) {
        if (!Files.exists(file)) {
            try {
                Files.createFile(file);
                return true;
            } catch (IOException ignored) {}
        }
        return false;
    }

    static boolean writeFile(Path where, String what) {
        try {
            // Writes UTF-8 text, creating the file or truncating an existing one; only an
            // IOException gives false.
            Files.writeString(where, what);
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    static String readFileOr(Path file, String or) {
        try {
            return valueOrDefault(Files.readString(file), or);
        } catch (IOException | SecurityException | OutOfMemoryError ignored) {
            return or;
        }
    }

    static String valueOrDefault(String value, String defaultValue) {
        return isMeaningful(value) ? value : defaultValue;
    }

    static boolean isMeaningful(String value) {
        // Null, empty and whitespace-only strings are not meaningful.
        return value != null && !value.isEmpty() && !value.isBlank() && !value.equals(System.lineSeparator());
    }

    /**
     * Keys are sorted and numbered from 1 and shown through converter, but the result is the map
     * value of the chosen key: keys {"b","a"} list "1: a" and "2: b", and entering 2 returns
     * choices.get("b").
     */
    static String promptChoice(Scanner scanner, Map<String, String> choices, UnaryOperator<String> converter,
                               String message, Predicate<String> isDefault, String emptyChoice) {
        List<String> availableChoices = choices.keySet().stream().sorted().toList();

        System.out.println(message + ":");
        for (int i = 0; i < availableChoices.size(); i++)
            System.out.printf("%d: %s\n", i + 1, converter.apply(availableChoices.get(i)));

        // The first sorted key accepted by isDefault becomes the default, chosen by pressing Enter.
        // emptyChoice is only the text shown for it.
        int defaultChoice = availableChoices.indexOf(availableChoices.stream()
                .filter(isDefault)
                .findFirst()
                .orElse(""));
        String template = String.format(" (default: %s)", emptyChoice);
        String def = defaultChoice != -1 ? template : "";
        // The default is offered as its 1-based number, so a blank reply resolves to it inside
        // parseChoice.
        String defaultOption = defaultChoice != -1 ? String.valueOf(defaultChoice + 1) : "";

        int chosenOption;
        // Reprompts until parseChoice accepts the input.
        do {
            System.out.printf("Select%s [%d..%d]: ", def, 1, availableChoices.size());
        } while ((chosenOption = parseChoice(scanner.nextLine(), defaultOption, availableChoices.size())) == -1);
        return choices.get(availableChoices.get(chosenOption - 1));
    }

    /**
     * Control characters other than tab, CR and LF become U+FFFD; markup and quote characters
     * become entities; every code point from 0x80 up is written as a hex reference, e.g. 'é'
     * becomes "&#xe9;".
     */
    static String escapeXml(CharSequence toEscape) { //Surrogate Pairs Support
        StringBuilder sb = new StringBuilder();
        for (int i = 0, length = toEscape.length(); i < length; i++) {
            int c = toEscape.charAt(i);
            // Merges a high surrogate with the next char into one code point: 0xD83D followed by
            // 0xDE00 gives (0x7D << 10) | 0x200 = 0x1F600.
            if (c >= 0xD800 && c <= 0xDBFF && i + 1 < length) c = (c - 0xD7C0 << 10) | (toEscape.charAt(++i) & 0x3FF);
            if (c < 0x80) {
                if (c < 0x20 && (c != '\t' && c != '\r' && c != '\n'))
                    sb.append("&#xfffd;"); // illegal ascii character -- replace
                else switch (c) {
                    case '<':
                        sb.append("&lt;");
                        break;
                    case '>':
                        sb.append("&gt;");
                        break;
                    case '&':
                        sb.append("&amp;");
                        break;
                    case '"':
                        sb.append("&quot;");
                        break;

                    case '$':
                        // Escaped twice: one XML decode yields "&#36;".
                        sb.append("&amp;#36;");
                        break;

                    case '\'':
                        sb.append("&apos;");
                        break;

                    case '\t':
                        sb.append("&#9;");
                        break;
                    case '\n':
                        sb.append("&#10;");
                        break;
                    case '\r':
                        sb.append("&#13;");
                        break;

                    default:
                        sb.append((char) c);
                        break;
                }
            } else if (c < 0xD800 || c > 0xDFFF
                    && c != 0xfffe && c != 0xffff)
                sb.append("&#x").append(Integer.toHexString(c)).append(';');
            else
                sb.append("&#xfffd;"); // illegal unicode character -- replace
        }
        return sb.toString();
    }

    /**
     * The increment makes the upper bound exclusive, so 1..choices is accepted: with 3 options,
     * "3" gives 3 and "0" or "4" give -1. A blank reply becomes the default, and "" fails the
     * pattern. "-1" matches the pattern, but parseUnsignedInt rejects the sign, so it also gives
     * -1.
     */
    private static int parseChoice(String choice, String defaultChoice, int choices) {
        choices++;
        String chosen = valueOrDefault(choice, defaultChoice);
        if (!numberPattern.matcher(chosen).matches()) return -1;
        try {
            int parsed = Integer.parseUnsignedInt(chosen);
            if (parsed > 0 && parsed < choices) return parsed;
            return -1;
        } catch (NumberFormatException ignored) {
            return -1;
        }
    }

    static String promptWithDefault(Scanner scanner, String question, String defaultValue) {
        // A blank reply yields the default.
        System.out.printf(question + " (default: %s): ", defaultValue);
        return valueOrDefault(scanner.nextLine(), defaultValue);
    }

    /**
     * Needs at least one element, since an empty array makes copyOfRange throw
     * IllegalArgumentException; {"-s","a"} gives {"a"}.
     */
    static String[] dropFirst(String[] array) {
        return Arrays.copyOfRange(array, 1, array.length);
    }
}
