package classes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Scanner;
import java.util.function.UnaryOperator;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OperatorsTest {
    @TempDir
    Path folder;

    /**
     * current() fills name and author from the working directory and git, so each test overwrites
     * the keys it relies on.
     */
    private final ProjectContext context = ProjectContext.current();

    @Test
    void eachPlaceholderFormIsAskedOnceAndReplaced() throws Exception {
        context.values.put("name", "demo");
        String template = "${name} ${jvm:17|21} ${version:1.0} ${flag?}";
        Path first = Files.writeString(folder.resolve("first.txt"), template);
        Path second = Files.writeString(folder.resolve("second.txt"), template);
        // A wrong choice (9) is asked again; Enter takes the text default; n answers false.
        Scanner scanner = new Scanner("9\n2\n\nn\n");
        // andThen yields a Function, which ::apply adapts back to a UnaryOperator. Each prompt
        // makes its own pass over the file. ChoicePrompt asks only jvm (9 is rejected, 2 gives
        // 21), TextPrompt asks version (Enter gives 1.0), and ConfirmPrompt asks flag (n gives
        // false).
        UnaryOperator<Path> chain = new ChoicePrompt(context, scanner)
                .andThen(new TextPrompt(context, scanner))
                .andThen(new ConfirmPrompt(context, scanner))::apply;

        chain.apply(first);
        // Every key is already in the context, so the second file is replaced without reading the
        // scanner, which has no lines left.
        chain.apply(second);

        assertEquals("demo 21 1.0 false", Files.readString(first));
        assertEquals("demo 21 1.0 false", Files.readString(second));
    }

    @Test
    void blankFileIsDropped() throws Exception {
        // After replacement the file holds only a newline; the chain returns null and the file is
        // gone.
        context.values.put("empty", "");
        Path file = Files.writeString(folder.resolve("blank.txt"), "${empty}\n");

        assertNull(new ReplaceOperator(context).andThen(new EmptyOperator()).apply(file));
        assertFalse(Files.exists(file));
    }

    @Test
    void noticeBecomesEscapedProfile() throws Exception {
        context.values.put("name", "demo");
        Path notice = Files.createDirectories(folder.resolve(".idea/copyright")).resolve("notice.txt");
        // The ampersand must come out escaped in the profile's attribute value.
        Files.writeString(notice, "Copyright (c) $today.year Ann & Bo\n");

        Path profile = new IdeaOperator(context).apply(notice);

        assertEquals(notice.resolveSibling("demo.xml"), profile);
        assertFalse(Files.exists(notice));
        String xml = Files.readString(profile);
        assertTrue(xml.contains("value=\"Copyright (c) &amp;#36;today.year Ann &amp; Bo\""), xml);
        assertTrue(xml.contains("<option name=\"myName\" value=\"demo\" />"), xml);
    }
}
