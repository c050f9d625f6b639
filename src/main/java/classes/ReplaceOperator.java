package classes;

import java.nio.file.Path;
import java.util.Objects;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class ReplaceOperator implements UnaryOperator<Path> {
    private static final Pattern placeholderPattern;

    final ProjectContext context;

    static {
        // ${key}, ${key:default}, ${key:a|b} and ${key?}: group 1 is the key, group 2 its form.
        placeholderPattern = Pattern.compile("\\$\\{([\\w.-]+)([:?][^}]*)?}");
    }

    ReplaceOperator(ProjectContext context) {
        this.context = context;
    }

    /**
     * Replaces every placeholder whose key the context holds, whatever its form.
     */
    @Override
    public Path apply(Path file) {
        String text = CommandUtils.readFileOr(file, "");
        Matcher matcher = placeholderPattern.matcher(text);
        while (matcher.find()) {
            if (!context.values.containsKey(matcher.group(1)))
                ask(matcher.group(1), Objects.toString(matcher.group(2), ""));
        }
        CommandUtils.writeFile(file, matcher.replaceAll(result -> Matcher.quoteReplacement(
                context.values.getOrDefault(result.group(1), result.group()))));
        return file;
    }

    /**
     * A prompt puts the answer for a key of its own form into the context; this one asks nothing.
     */
    void ask(String key, String form) { }
}
