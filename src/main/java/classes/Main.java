/*
 * Command-line entry point: prints the bundled about text for -h or --help, and passes -s or --sub
 * with the remaining arguments to SubProject.applyTemplate. Otherwise it builds a ProjectContext
 * and gives TemplateRunner.run the project root, the location the code was loaded from and the
 * listed operators and console prompts. The shared Scanner and the command executor are closed
 * only after the run returns.
 */
package classes;

import java.net.URL;
import java.util.Optional;
import java.util.Scanner;
import java.util.function.UnaryOperator;

public final class Main {
    public static void main(String[] args) {
        URL location = findCodeLocation();
        // Nothing can run without the code location; the exit status is 1, and if a security
        // manager refuses exit, main simply returns.
        if (location == null) {
            try {
                System.exit(1);
            } catch (SecurityException ignored) { }
            return;
        }

        // Help is shown only when the flag is the sole argument.
        if ((args.length == 1 && "-h".equals(args[0])) ||
                args.length == 1 && "--help".equals(args[0])) {
            Optional<String> about = CommandUtils.readResource("about.txt");
            about.ifPresent(System.out::println);
            return;
        }

        if ((args.length > 0 && "-s".equals(args[0])) ||
                args.length > 0 && "--sub".equals(args[0])) {
            SubProject.applyTemplate(CommandUtils.dropFirst(args));
            // Stops the shared pool's threads so the JVM can exit promptly.
            CommandUtils.shutdownExecutor();
            return;
        }

        ProjectContext context = ProjectContext.current();
        Scanner scanner = new Scanner(System.in);

        TemplateRunner.run(
                context.root,
                location,
                new UnaryOperator[] {
                        TemplateRunner.pick("git", "idea"),
                        new ReplaceOperator(context),
                        new EmptyOperator(),
                        new GradleOperator(),
                        new IdeaOperator(context),
                        new ChoicePrompt(context, scanner),
                        new TextPrompt(context, scanner),
                        new ConfirmPrompt(context, scanner),
                        TemplateRunner::resolveTemplate
                }
        );

        // Closing this Scanner also closes System.in.
        scanner.close();
        CommandUtils.shutdownExecutor();
    }

    private static URL findCodeLocation() {
        try {
            return Main.class.getProtectionDomain().getCodeSource().getLocation();
        } catch (SecurityException ignored) { }
        return null;
    }
}
