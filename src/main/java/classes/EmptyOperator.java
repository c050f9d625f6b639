package classes;

import java.nio.file.Path;
import java.util.function.UnaryOperator;

final class EmptyOperator implements UnaryOperator<Path> {
    /**
     * A file left blank by its replaced placeholders is deleted, so the template leaves it out.
     */
    @Override
    public Path apply(Path file) {
        if (CommandUtils.isMeaningful(CommandUtils.readFileOr(file, ""))) return file;
        CommandUtils.deleteRecursively(file);
        return null;
    }
}
