/*
 * Asks the user to pick one option of a ${key:a|b|c} placeholder and stores the pick in the shared
 * context, so that ReplaceOperator.apply substitutes it. It is called only for keys the context
 * lacks.
 */
package classes;

import java.util.Arrays;
import java.util.Map;
import java.util.Scanner;
import java.util.function.Function;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

final class ChoicePrompt extends ReplaceOperator {
    private final Scanner scanner;

    ChoicePrompt(ProjectContext context, Scanner scanner) {
        super(context);
        this.scanner = scanner;
    }

    /**
     * Asks for ${key:a|b|c}; the first option is the default.
     */
    @Override
    void ask(String key, String form) {
        // Forms without a leading colon, or without a bar, belong to the other prompts.
        if (!form.startsWith(":") || !form.contains("|")) return;
        String[] options = form.substring(1).split("\\|");
        // Each option maps to itself. A repeated option, as in :a|a|b, keeps its first entry
        // instead of making toMap throw.
        Map<String, String> choices = Arrays.stream(options)
                .collect(Collectors.toMap(Function.identity(), Function.identity(), (first, second) -> first));
        context.values.put(key, CommandUtils.promptChoice(scanner, choices, UnaryOperator.identity(), key,
                options[0]::equals, options[0]));
    }
}
