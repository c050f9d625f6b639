package classes;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

final class ProjectContext {
    // The working directory, as SubProject uses it; template files are resolved against it.
    final Path root;
    // The template's values by key; the prompts add their answers.
    final Map<String, String> values;

    private ProjectContext() {
        root = Paths.get("");
        values = new HashMap<>();
    }

    static ProjectContext current() {
        ProjectContext context = new ProjectContext();
        // A sub-project's .name file wins over the directory's own name.
        String directoryName = context.root.toAbsolutePath().getFileName().toString();
        context.values.put("name", CommandUtils.readFileOr(context.root.resolve(".name"), directoryName).trim());
        context.values.put("author", findAuthor());
        return context;
    }

    private static String findAuthor() {
        String userName = CommandUtils.getPropertyOrDefault("user.name", "");
        try {
            return CommandUtils.valueOrDefault(CommandUtils.runCommand("git", "config", "user.name").trim(), userName);
        } catch (RuntimeException ignored) {
            // git is missing or has no user.name.
            return userName;
        }
    }
}
