/*
 * Answers a ${key:default} placeholder with free text, using the text after the colon as the
 * default. Forms holding a bar are left to ChoicePrompt.
 */
package classes;

import java.util.Scanner;

final class TextPrompt extends ReplaceOperator {
    private final Scanner scanner;

    TextPrompt(ProjectContext context, Scanner scanner) {
        super(context);
        this.scanner = scanner;
    }

    /**
     * Asks for ${key:default}; a blank answer takes the default.
     */
    @Override
    void ask(String key, String form) {
        if (!form.startsWith(":") || form.contains("|")) return;
        context.values.put(key, CommandUtils.promptWithDefault(scanner, key, form.substring(1)));
    }
}
