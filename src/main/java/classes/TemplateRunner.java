package classes;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;
import java.util.function.UnaryOperator;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

final class TemplateRunner {
    private static final String templateFolder;

    static {
        templateFolder = "template/";
    }

    private TemplateRunner() {
        // Thrown even when the constructor is called by reflection.
        throw new AssertionError();
    }

    /**
     * Writes each file of the template into root and hands it through the operators in order.
     */
    static void run(Path root, URL location, UnaryOperator[] operators) {
        try {
            Path source = Paths.get(location.toURI());
            if (CommandUtils.endsWithSuffix(source.toString(), "jar")) {
                try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(source))) {
                    for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                        if (!entry.isDirectory() && entry.getName().startsWith(templateFolder))
                            writeFile(root, entry.getName().substring(templateFolder.length()), zip, operators);
                    }
                }
                return;
            }
            // A classes directory, as in tests and IDEs.
            Path folder = source.resolve(templateFolder);
            List<Path> files;
            try (Stream<Path> paths = Files.walk(folder)) {
                files = paths.filter(Files::isRegularFile).sorted().toList();
            }
            for (Path file : files) {
                try (InputStream stream = Files.newInputStream(file)) {
                    writeFile(root, folder.relativize(file).toString(), stream, operators);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
    }

    private static void writeFile(Path root, String name, InputStream stream, UnaryOperator[] operators) {
        CommandUtils.createDirectoryIfMissing(root.resolve(name).getParent());
        CommandUtils.extractEntry(root, name, stream);
        Object file = root.resolve(name);
        // A null result means the file is gone; the remaining operators are skipped.
        for (int i = 0; i < operators.length && file != null; i++)
            file = operators[i].apply(file);
    }

    /**
     * The template keeps dot-files without their dot, as a jar's resources leave out .gitignore.
     * The operator moves a file whose first name starts with one of names to that name with a
     * dot, e.g. idea/kotlinc.xml to .idea/kotlinc.xml, and removes the directories left empty.
     */
    static UnaryOperator<Path> pick(String... names) {
        return file -> {
            String first = file.getName(0).toString();
            if (Arrays.stream(names).noneMatch(first::startsWith)) return file;
            Path picked = Paths.get("." + file);
            try {
                CommandUtils.createDirectoryIfMissing(picked.getParent());
                Files.move(file, picked, StandardCopyOption.REPLACE_EXISTING);
                for (Path dir = file.getParent(); dir != null; dir = dir.getParent())
                    Files.delete(dir);
            } catch (DirectoryNotEmptyException ignored) {
                // The directory still holds other template files.
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return picked;
        };
    }

    static Object resolveTemplate(Object file) {
        System.out.println("created " + file);
        return file;
    }
}
