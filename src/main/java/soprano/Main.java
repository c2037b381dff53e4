/*
 * Reads command-line options and .class file names, then disassembles each file in the order
 * given. Options set the shared destDir read by the DisAssembler constructor and the flag bits
 * passed to it, and the class path builds one BatchEnvironment shared by all files. A file that
 * fails to load or to open its output is reported and skipped while the others continue.
 */
package soprano;

import common.Const;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import org.glassfish.rmic.tools.binaryclass.BinaryClass;
import org.glassfish.rmic.tools.java.ClassFile;
import org.glassfish.rmic.tools.java.ClassPath;
import org.glassfish.rmic.tools.java.Environment;
import org.glassfish.rmic.tools.javac.BatchEnvironment;

public class Main implements Const {
    /**
     * Static so the DisAssembler constructor can read it; it is set only during option parsing,
     * before any instance is created.
     */
    static File destDir = new File(".");

    public static void main(String argv[]) {
        Vector v = new Vector();
        String classPathString = ".";
        // default flags: brief (1), generic (2), import (4) and import by package (8).
        int flags = 15;

        for (int i = 0; i < argv.length; i++) {
            if (argv[i].equals("-cp")) {
                // An option missing its value ends the run before any file is processed.
                if (i + 1 >= argv.length) {
                    System.out.println("-cp requires argument");
                    return;
                }
                // The pre-increment consumes the value so it is not read as a file name; a later
                // -cp replaces an earlier one.
                classPathString = argv[++i];
            } else if (argv[i].equals("-d")) {
                if (i + 1 >= argv.length) {
                    System.out.println("-d requires argument");
                    return;
                }
                destDir = new File(argv[++i]);
                // The directory is not created; it must already exist.
                if (!destDir.exists()) {
                    System.out.print(destDir.getPath());
                    System.out.println(" does not exist.");
                    return;
                }
            } else if (argv[i].equals("-b")) {
                // Options apply left to right, so "-b:none -b" leaves brief mode on.
                flags |= 1;
            } else if (argv[i].equals("-b:none")) {
                flags &= ~1;
            } else if (argv[i].equals("-g")) {
                flags |= 2;
            } else if (argv[i].equals("-g:none")) {
                flags &= ~2;
            } else if (argv[i].equals("-i:none")) {
                // Only bit 4 is cleared; bit 8 stays but is ignored while bit 4 is off.
                flags &= ~4;
            } else if (argv[i].equals("-i:class")) {
                flags |= 4;
                flags &= ~8;
            } else if (argv[i].equals("-i:package")) {
                flags |= 4;
                flags |= 8;
            } else if (argv[i].startsWith("-")) {
                System.out.println("invalid flag: " + argv[i]);
                return;
            } else if (!argv[i].endsWith(".class")) {
                System.out.println("invalid argument: " + argv[i]);
                return;
            } else {
                v.addElement(argv[i]);
            }
        }
        // With no files given, the program exits without output.
        if (v.size() == 0) {
            return;
        }

        ClassPath classPath = new ClassPath(classPathString);
        BatchEnvironment env = new BatchEnvironment(System.out, classPath);

        for (Enumeration e = v.elements(); e.hasMoreElements();) {
            String classFileName = (String)e.nextElement();
            System.out.println("Disassembling " + classFileName);
            ClassFile file = ClassFile.newClassFile(new File(classFileName));
            BinaryClass bc = null;

            try {
                DataInputStream in = new DataInputStream(new BufferedInputStream(file.getInputStream()));
                bc = BinaryClass.load(new Environment(env, file), in, -1);
            } catch (ClassFormatError err) {
                System.out.print("Invalid class file format: ");
                System.out.println(file.getPath() + ", " + err.getMessage());
                continue;
            } catch (IOException exp) {
                exp.printStackTrace();
                continue;
            }
            try {
                // Each file gets its own DisAssembler; failing to open the .bass file prints a
                // trace and moves on.
                new DisAssembler(bc, flags, env).gen();
            } catch (IOException exp) {
                exp.printStackTrace();
            }
        }
    }
}
