package classes;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.UnaryOperator;

final class IdeaOperator implements UnaryOperator<Path> {
    private static final Path noticePath;

    private final ProjectContext context;

    static {
        noticePath = Paths.get(".idea", "copyright", "notice.txt");
    }

    IdeaOperator(ProjectContext context) {
        this.context = context;
    }

    /**
     * Turns the plain-text notice into the copyright profile named after the project.
     */
    @Override
    public Path apply(Path file) {
        if (!file.endsWith(noticePath)) return file;
        String name = context.values.get("name");
        // stripTrailing drops the notice's final newline, which would otherwise land inside the
        // attribute value.
        String notice = CommandUtils.readFileOr(file, "").stripTrailing();
        Path profile = file.resolveSibling(name + ".xml");
        // Both the notice and the name are escaped because they go into XML attribute values; the
        // test shows Ann & Bo becoming Ann &amp; Bo.
        CommandUtils.writeFile(profile, String.format("<component name=\"CopyrightManager\">%n" +
                "  <copyright>%n" +
                "    <option name=\"notice\" value=\"%s\" />%n" +
                "    <option name=\"myName\" value=\"%s\" />%n" +
                "  </copyright>%n" +
                "</component>%n", CommandUtils.escapeXml(notice), CommandUtils.escapeXml(name)));
        CommandUtils.deleteRecursively(file);
        return profile;
    }
}
