/*
 * Runs Main through its command-line entry with standard output captured, reads the .bass listing
 * it writes into a temporary folder and checks whole lines in it. The compiled Fixture class is
 * the input, so expected labels such as L88 follow from how the compiler laid out Fixture's code.
 * One test builds CodeAtt directly from hand-made Code attribute bodies to check that unreadable
 * code is rejected.
 */
package soprano;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import common.CodeAtt;
import common.IllegalInstructionException;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;

import org.glassfish.rmic.tools.binaryclass.BinaryClass;
import org.glassfish.rmic.tools.java.ClassFile;
import org.glassfish.rmic.tools.java.ClassPath;
import org.glassfish.rmic.tools.java.Environment;
import org.glassfish.rmic.tools.javac.BatchEnvironment;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MainTest {
    /**
     * Read from the build's test output, so Fixture has to be compiled before these tests run.
     */
    static final String FIXTURE = "target/test-classes/soprano/Fixture.class";

    /**
     * JUnit gives each test a fresh folder, so a listing from one test never satisfies another.
     */
    @TempDir
    File dir;

    /** Runs Main with -d into the temporary folder and returns what it prints. */
    private String run(String... args) {
        String[] argv = new String[args.length + 2];
        argv[0] = "-d";
        argv[1] = dir.getPath();
        System.arraycopy(args, 0, argv, 2, args.length);
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // The stream flushes on each line; the finally block restores the real output even when
        // main throws, otherwise later tests would print into this buffer.
        System.setOut(new PrintStream(buffer, true));
        try {
            Main.main(argv);
        } finally {
            System.setOut(out);
        }
        return buffer.toString();
    }

    private String list(String... options) throws IOException {
        String[] args = new String[options.length + 1];
        System.arraycopy(options, 0, args, 0, options.length);
        args[options.length] = FIXTURE;
        run(args);
        return Files.readString(new File(dir, "Fixture.bass").toPath());
    }

    private static void assertLines(String listing, String... lines) {
        for (int i = 0; i < lines.length; i++) {
            // Newlines on both sides make each expected text match a whole line, not part of a
            // longer one.
            assertTrue(listing.contains("\n" + lines[i] + "\n"), lines[i] + " in\n" + listing);
        }
    }

    @Test
    void listsTheFixture() throws IOException {
        String listing = list();
        assertTrue(listing.startsWith(".package soprano\n\n.import java.io.*\n.import java.lang.reflect.*\n\n"
                + ".class public Fixture\n\n"), listing);
        assertLines(listing,
                ".field public static final int LIMIT = 300",
                ".field public static final String NAME = \"fixture\"",
                ".field volatile int count",
                ".method public synchronized int run(int)",
                ".throws IOException",
                "L2:\tiload 2",
                "\tgoto L2",
                "\ttableswitch 1: L52, 2: L65, 3: L78, default: L88",
                "\tgetfield int count",
                "L88:\tgetstatic PrintStream System.out",
                "\tldc \"other\"",
                ".catch IOException L96 L110 L113");
    }

    @Test
    void optionsTurnFeaturesOff() throws IOException {
        // With these three options the listing has no imports, full class names including the
        // listed class in member references, and short opcode forms such as iload_1.
        String listing = list("-g:none", "-b:none", "-i:none");
        assertFalse(listing.contains(".import"), listing);
        assertLines(listing,
                ".extends java.lang.Object",
                "\tiload_1",
                "L88:\tgetstatic java.io.PrintStream java.lang.System.out",
                "\tgetfield int soprano.Fixture.count");

        // Repeating an option is accepted and gives the same result as giving it once.
        listing = list("-b:none", "-b:none");
        assertLines(listing, ".import java.lang.*", ".extends Object");

        listing = list("-i:class", "-i:class");
        assertLines(listing, ".import java.io.IOException");
        assertFalse(listing.contains(".import java.io.*"), listing);
    }

    @Test
    void mainReportsBadArguments() throws IOException {
        assertTrue(run("-q", FIXTURE).contains("invalid flag: -q"));
        assertTrue(run("notes.txt").contains("invalid argument: notes.txt"));
        assertTrue(run("-d").contains("-d requires argument"));
        assertTrue(run("-cp").contains("-cp requires argument"));
        // A -d folder that does not exist is reported by name.
        assertTrue(run("-d", "missing", FIXTURE).contains("missing does not exist."));

        File bad = new File(dir, "X.class");
        Files.writeString(bad.toPath(), "not a class file");
        // The bad file comes first, and Fixture.bass is still written, so one unreadable input
        // does not stop the rest.
        String out = run(bad.getPath(), FIXTURE);
        assertTrue(out.contains("Invalid class file format: " + bad.getPath()), out);
        assertTrue(new File(dir, "Fixture.bass").exists());
    }

    @Test
    void codeAttRejectsUnreadableCode() throws IOException {
        // Loads Fixture.class only to have a real constant pool and class name for CodeAtt.
        BatchEnvironment env = new BatchEnvironment(System.out, new ClassPath("."));
        ClassFile file = ClassFile.newClassFile(new File(FIXTURE));
        BinaryClass bc = BinaryClass.load(new Environment(env, file), new DataInputStream(file.getInputStream()), -1);
        // Each body is max_stack 1, max_locals 1, a four-byte code length, the code, then zero
        // exception rows and zero attributes. In the second, goto at pc 3 with offset -2 lands on
        // pc 1, inside the sipush, which genFlowInfo rejects.
        byte[][] attributes = {
            // opcode 0xCB has no name
            {0, 1, 0, 1, 0, 0, 0, 1, (byte)0xCB, 0, 0, 0, 0},
            // sipush 1, then goto pc 1, inside the sipush
            {0, 1, 0, 1, 0, 0, 0, 6, 17, 0, 1, (byte)0xA7, (byte)0xFF, (byte)0xFE, 0, 0, 0, 0}
        };
        for (int i = 0; i < attributes.length; i++) {
            try {
                // Both the constructor and genFlowInfo run inside the try, so a throw at either
                // stage passes and only accepted bytes reach fail.
                new CodeAtt(bc, attributes[i], null, bc.getConstants(), env).genFlowInfo();
                fail("read attribute " + i);
            } catch (IllegalInstructionException e) {
            }
        }
    }
}
