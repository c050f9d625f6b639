package classes;

import java.nio.file.Path;
import java.util.function.UnaryOperator;

final class GradleOperator implements UnaryOperator<Path> {
    /**
     * A jar entry loses its mode, so the wrapper script is made executable again.
     */
    @Override
    public Path apply(Path file) {
        if ("gradlew.sh".equals(String.valueOf(file.getFileName())))
            file.toFile().setExecutable(true, false);
        return file;
    }
}
