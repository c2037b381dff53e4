/*
 * Turns one loaded binary class into a text listing in a .bass file named after the class's local
 * name, placed in Main.destDir. The constructor opens the output, and gen writes in order the
 * package line, optional import lines, the class header with its supertypes, one line per field,
 * and a block per method with its throws clauses and instructions. gen then closes the writer, so
 * each instance produces one listing. Four bits of flags select brief output, generic instruction
 * text, short class names with import lines, and package-level imports.
 */
package soprano;

import common.CodeAtt;
import common.Const;
import common.IllegalInstructionException;
import common.Inst;
import common.Modifier;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.Vector;

import org.glassfish.rmic.tools.java.ArrayType;
import org.glassfish.rmic.tools.binaryclass.BinaryClass;
import org.glassfish.rmic.tools.binaryclass.BinaryConstantPool;
import org.glassfish.rmic.tools.binaryclass.BinaryMember;
import org.glassfish.rmic.tools.java.ClassDeclaration;
import org.glassfish.rmic.tools.java.ClassType;
import org.glassfish.rmic.tools.java.Environment;
import org.glassfish.rmic.tools.java.Identifier;
import org.glassfish.rmic.tools.java.MethodType;
import org.glassfish.rmic.tools.java.Type;

class DisAssembler implements Const {
    private int flags;
    private BinaryClass bc;
    private BinaryConstantPool cp;
    /**
     * The .bass writer, closed at the end of gen.
     */
    protected PrintWriter out;
    private Environment env;

    DisAssembler(BinaryClass bc, int flags, Environment env) throws IOException {
        this.env = env;
        this.flags = flags;
        this.bc = bc;
        cp = bc.getConstants();
        // Main.destDir must be set before construction; for a class pkg.Foo this creates or
        // overwrites Foo.bass there.
        out = new PrintWriter(new FileOutputStream(new File(Main.destDir, bc.getLocalName().toString() + ".bass")));
    }

    void gen() {
        Identifier packageName;

        // When the qualifier is idNull, no .package line is written.
        if ((packageName = bc.getName().getQualifier()) != idNull) {
            out.println(".package " + packageName.toString());
            out.println();
        }

        if (isImport()) {
            // The TreeSet sorts the collected class names and drops duplicates, so each import
            // prints once in sorted order.
            TreeSet v = new TreeSet();

            // There is no upper bound: the loop ends only when an index past the constant pool
            // throws ArrayIndexOutOfBoundsException, and that catch block prints the imports and
            // breaks.
            for (int i = 0;; ++i) {
                try {
                    int tag = cp.getConstantType(i);
                    if (tag == CONSTANT_CLASS) {
                        String s = cp.getString(cp.getInteger(i));
                        s = s.replace('/', '.');
                        // Array class entries start with '[' and are descriptors, so they are
                        // parsed to reach the element class; primitive arrays give null and add
                        // nothing.
                        if (s.charAt(0) != '[') {
                            v.add(s);
                        } else if (classIn(Type.tType(s)) != null) {
                            v.add(classIn(Type.tType(s)));
                        }

                    } else if (tag == CONSTANT_NAMEANDTYPE) {
                        // The low 16 bits of the packed value are used as the index of the
                        // descriptor string, which classesIn splits into return and argument
                        // classes.
                        String s = cp.getString(0xffff & cp.getInteger(i));
                        String[] ss = classesIn(s);
                        for (int j = 0; j < ss.length; j++) {
                            v.add(ss[j]);
                        }
                    }
                } catch (ArrayIndexOutOfBoundsException e) {
                    // Classes from every field and method type are added as well.
                    for (BinaryMember bf = (BinaryMember)bc.getFirstMember(); bf != null; bf = (BinaryMember)bf.getNextMember()) {
                        String[] ss = classesIn(bf.getType());
                        for (int j = 0; j < ss.length; j++) {
                            v.add(ss[j]);
                        }
                    }
                    String lastPkg = null;
                    boolean hasImport = false;

                    for (Iterator e1 = v.iterator(); e1.hasNext();) {
                        String s = (String)e1.next();

                        // Brief mode leaves out java.lang and the class's own package, but not
                        // their subpackages.
                        String pkg = s.substring(0, s.lastIndexOf('.') + 1);
                        if (isBrief() && (pkg.equals("java.lang.") || pkg.equals(packageName.toString() + "."))) {
                            continue;
                        }
                        if (isImportPackage()) {
                            try {
                                // For example, "java.util.List" becomes "java.util"; a name with
                                // no '.' throws here and gets no import line.
                                s = s.substring(0, s.lastIndexOf('.'));
                            } catch (StringIndexOutOfBoundsException exp) {
                                continue;
                            }
                            // Only a repeat of the package just printed is suppressed, so
                            // "java.util.List" then "java.util.Map" give one java.util.* line.
                            if (!s.equals(lastPkg)) {
                                lastPkg = s;
                                out.println(".import " + s + ".*");
                                hasImport = true;
                            }
                        } else {
                            out.println(".import " + s);
                            hasImport = true;
                        }
                    }
                    // The blank separator is written only after at least one import.
                    if (hasImport) {
                        out.println();
                    }
                    break;
                }
            }
        }

        out.print(bc.isClass() ? ".class " : ".interface ");
        out.print(new Modifier(bc.getModifiers(), 5));
        out.println(bc.getLocalName());

        try {
            // If getSuperClass returns null, the NullPointerException is swallowed and no .extends
            // line appears; brief mode also omits java.lang.Object.
            Identifier superClass = bc.getSuperClass().getName();
            if (!isBrief() || superClass != idJavaLangObject)
                out.println(".extends " + className(superClass));
        } catch (NullPointerException e) {
        }

        ClassDeclaration interfaces[] = bc.getInterfaces();

        for (int i = 0; i < interfaces.length; i++) {
            out.println(".implements " + className(interfaces[i].getName()));
        }

        out.println();

        boolean hasField = false;

        for (BinaryMember bf = (BinaryMember)bc.getFirstMember(); bf != null; bf = (BinaryMember)bf.getNextMember()) {
            if (bf.isVariable()) {
                hasField = true;
                out.print(".field ");
                out.print(new Modifier(bf.getModifiers(), 9));
                out.print(bf.getType().typeString("", isImport(), false) + " ");
                out.print(bf.getName());
                byte ba[] = bf.getAttribute(idConstantValue);

                if (ba != null) {
                    // The attribute starts with a big-endian constant pool index, e.g. bytes 0x01,
                    // 0x2C give 1*256+44 = 300; ub2i keeps bytes above 0x7F from going negative.
                    int i = ub2i(ba[0]) * 256 + ub2i(ba[1]);
                    // A string constant holds the index of its text, so it is resolved through
                    // getInteger then getString and quoted; other constants print via getValue.
                    if (cp.getConstantType(i) == CONSTANT_STRING) {
                        out.print(" = \"" + cp.getString(cp.getInteger(i)) + "\"");
                    } else {
                        out.print(" = " + cp.getValue(i));
                    }
                }
                out.println();
            }
        }
        if (hasField) {
            out.println();
        }

        // A second pass over the same member list, so all fields come before all methods.
        for (BinaryMember bf = (BinaryMember)bc.getFirstMember(); bf != null; bf = (BinaryMember)bf.getNextMember()) {
            if (bf.isMethod()) {
                out.print(".method ");
                out.print(new Modifier(bf.getModifiers(), 17));
                MethodType mt = (MethodType)bf.getType();
                out.print(mt.getReturnType().typeString("", isImport(), false) + " ");
                out.print(bf.getName());
                out.println(mt.typeString("", isImport(), false));

                byte[] ba = bf.getAttribute(idExceptions);

                if (ba != null) {
                    // Bytes 0 and 1 hold the exception count and are not read; the loop walks the
                    // following two-byte class indices, e.g. a 6-byte attribute yields indices
                    // from bytes 2-3 and 4-5.
                    for (int i = 2; i < ba.length; i += 2) {
                        int j = ub2i(ba[i]) * 256 + ub2i(ba[i + 1]);

                        String s = cp.getString(cp.getInteger(j)).replace('/', '.');
                        out.println(".throws " + className(Identifier.lookup(s)));
                    }
                }

                ba = bf.getAttribute(idCode);

                if (ba != null) {
                    try {
                        // genFlowInfo is called before getInsts, and each instruction is then
                        // rendered with the generic, import and brief flags.
                        CodeAtt codeAtt = new CodeAtt(bc, ba, bf, cp, env);
                        codeAtt.genFlowInfo();
                        Inst insts[] = codeAtt.getInsts();

                        for (int i = 0; i < insts.length; i++) {
                            out.println(insts[i].asmCode(isGeneric(), isImport(), isBrief()));
                        }
                    } catch (IllegalInstructionException e) {
                        out.println("**********************************");
                        out.println("Something wrong.");
                        out.println("**********************************");
                    }
                }
                out.println();
            }
        }
        // Reached only when gen finishes normally; closing flushes the listing to disk.
        out.close();
    }

    private String className(Identifier id) {
        // Import mode prints the short name, relying on the import lines; otherwise the fully
        // qualified name.
        return isImport() ? id.getName().toString() : id.toString();
    }

    private static String[] classesIn(String sig) {
        return classesIn(Type.tType(sig));
    }

    /**
     * Collects class names a type refers to; primitives and void give an empty array, never null.
     */
    private static String[] classesIn(Type type) {
        if (type instanceof MethodType) {
            Vector v = new Vector();
            String s = classIn(type.getReturnType());

            if (s != null) {
                v.addElement(s);
            }

            Type types[] = type.getArgumentTypes();

            for (int i = 0; i < types.length; i++) {
                s = classIn(types[i]);
                if (s != null) {
                    v.addElement(s);
                }
            }
            if (!v.isEmpty()) {
                String[] ss = new String[v.size()];
                v.copyInto(ss);
                return ss;
            }
        } else if (type instanceof ArrayType || type instanceof ClassType) {
            String s = classIn(type);

            if (s != null) {
                return new String[] { s };
            }
        }
        return new String[0];
    }

    private static String classIn(Type type) {
        if (type instanceof ArrayType) {
            // Only one array level is removed: String[] gives String, while int[] and String[][]
            // give null.
            type = type.getElementType();
        }
        if (type instanceof ClassType) {
            return type.getClassName().toString();
        }
        return null;
    }

    private static int ub2i(byte b) {
        // Maps a signed byte to 0..255, e.g. -1 becomes 255 and 127 stays 127.
        return b < 0 ? 256 + b : b;
    }

    // flags
    private boolean isBrief() {
        // Bit 1 selects brief output.
        return (flags & 1) != 0;
    }

    private boolean isGeneric() {
        // Bit 2 selects generic instruction text.
        return (flags & 2) != 0;
    }

    private boolean isImport() {
        // Bit 4 selects short names plus import lines.
        return (flags & 4) != 0;
    }

    private boolean isImportPackage() {
        // Bit 8 counts only while bit 4 is set, so clearing bit 4 also turns package imports off.
        if (isImport()) {
            return (flags & 8) != 0;
        }
        return false;
    }
}
