package classes;

import java.util.Scanner;

final class ConfirmPrompt extends ReplaceOperator {
    private final Scanner scanner;

    ConfirmPrompt(ProjectContext context, Scanner scanner) {
        super(context);
        this.scanner = scanner;
    }

    /**
     * Asks for ${key?}; an answer starting with y or Y gives true, any other false.
     */
    @Override
    void ask(String key, String form) {
        if (!"?".equals(form)) return;
        String answer = CommandUtils.promptWithDefault(scanner, key + " (y/n)", "y");
        context.values.put(key, String.valueOf(answer.startsWith("y") || answer.startsWith("Y")));
    }
}
