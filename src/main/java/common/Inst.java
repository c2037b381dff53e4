/*
 * Turns one decoded line of a method into assembler text. CodeAtt creates each Inst, fills its pc,
 * opcode, length and operands while decoding, and sets marked in genFlowInfo; asmCode then reads
 * those fields, resolving pool indexes through the owning CodeAtt's constant pool and class-name
 * formatting. Labels are printed only for marked instructions, so genFlowInfo has to run before
 * asmCode. Generic mode folds short and wide opcode forms into their general names, imports
 * shortens class names, and brief drops the owner class from references to the class being listed.
 */
package common;

import org.glassfish.rmic.tools.java.Type;

/**
 * One line of a method's code: an instruction, the label at the end of the code (opc -1) or an
 * exception-table row (opc -2, targets start, end and handler, index the catch type).
 */
public class Inst implements Const {
    /**
     * The CodeAtt that decoded this line, used for its constant pool and for class names.
     */
    private CodeAtt att;
    /**
     * The label line uses the code length here; exception rows keep 0 and carry their pcs in
     * targets.
     */
    int pc;
    int opc;
    /**
     * The byte count including any wide prefix and switch padding; CodeAtt adds it to pc to find
     * the next instruction.
     */
    int length;
    boolean wide;
    // Set when control can reach this pc other than by falling through.
    boolean marked;
    // A pool or local variable index.
    int index;
    // bipush, sipush and iinc's value, newarray's type, multianewarray's dimensions.
    int value;
    // Jump targets; a switch's cases come before its default.
    int[] targets;
    int[] keys;

    Inst(CodeAtt att, int pc, int opc) {
        this.att = att;
        this.pc = pc;
        this.opc = opc;
    }

    /**
     * For an exception row the catch type index 0 prints as any, otherwise the pool class name;
     * all three targets become labels, as in .catch IOException L96 L110 L113.
     */
    public String asmCode(boolean generic, boolean imports, boolean brief) {
        if (opc == -1) {
            return "L" + pc + ":";
        }
        if (opc == -2) {
            return ".catch " + (index == 0 ? "any" : att.className(index, imports))
                    + " L" + targets[0] + " L" + targets[1] + " L" + targets[2];
        }
        String name = opcNames[opc];
        String args = "";

        // The twenty short load forms go in groups of four per type, so lload_1 is five past
        // iload_0: five divided by four selects lload, and the remainder 1 becomes the operand,
        // printing lload 1.
        if (generic && opc >= opc_iload_0 && opc <= opc_aload_3) {
            name = opcNames[opc_iload + (opc - opc_iload_0) / 4];
            args = " " + (opc - opc_iload_0) % 4;
        } else if (generic && opc >= opc_istore_0 && opc <= opc_astore_3) {
            name = opcNames[opc_istore + (opc - opc_istore_0) / 4];
            args = " " + (opc - opc_istore_0) % 4;
        } else if (generic && (opc == opc_ldc_w || opc == opc_ldc2_w)) {
            name = opcNames[opc_ldc];
        } else if (generic && opc == opc_goto_w) {
            name = opcNames[opc_goto];
        } else if (generic && opc == opc_jsr_w) {
            name = opcNames[opc_jsr];
        } else if (wide && !generic) {
            name = "wide " + name;
        }

        // Short forms such as iload_1 reach the default branch with no targets, so the operand set
        // above is kept.
        switch (opc) {
        case opc_bipush:
        case opc_sipush:
            args = " " + value;
            break;
        case opc_iinc:
            args = " " + index + " " + value;
            break;
        case opc_iload: case opc_lload: case opc_fload: case opc_dload: case opc_aload:
        case opc_istore: case opc_lstore: case opc_fstore: case opc_dstore: case opc_astore:
        case opc_ret:
            args = " " + index;
            break;
        case opc_ldc:
        case opc_ldc_w:
        case opc_ldc2_w:
            args = " " + constant(imports);
            break;
        case opc_getstatic: case opc_putstatic: case opc_getfield: case opc_putfield:
        case opc_invokevirtual: case opc_invokespecial: case opc_invokestatic: case opc_invokeinterface:
            args = " " + member(imports, brief);
            break;
        case opc_invokedynamic:
            args = " #" + index;
            break;
        case opc_new: case opc_anewarray: case opc_checkcast: case opc_instanceof:
            args = " " + att.className(index, imports);
            break;
        case opc_multianewarray:
            args = " " + att.className(index, imports) + " " + value;
            break;
        case opc_newarray:
            // Types 4 to 11: boolean, char, float, double, byte, short, int, long.
            args = " " + Type.tType("ZCFDBSIJ".substring(value - 4, value - 3));
            break;
        case opc_tableswitch:
        case opc_lookupswitch:
            // Each key is paired with its case target, and the default comes last, giving
            // tableswitch 1: L52, 2: L65, 3: L78, default: L88.
            for (int i = 0; i < keys.length; i++) {
                args += " " + keys[i] + ": L" + targets[i] + ",";
            }
            args += " default: L" + targets[keys.length];
            break;
        default:
            if (targets != null) {
                args = " L" + targets[0];
            }
        }
        // A marked instruction is prefixed by its own label, as in L88: getstatic.
        return (marked ? "L" + pc + ":" : "") + "\t" + name + args;
    }

    /**
     * Strings are quoted from their text entry, classes go through className, and numbers through
     * the pool's value.
     */
    private String constant(boolean imports) {
        int tag = att.cp.getConstantType(index);
        if (tag == CONSTANT_STRING) {
            return "\"" + att.cp.getString(att.cp.getInteger(index)) + "\"";
        } else if (tag == CONSTANT_CLASS) {
            return att.className(index, imports);
        } else if (tag >= CONSTANT_INTEGER && tag <= CONSTANT_DOUBLE) {
            return String.valueOf(att.cp.getValue(index));
        }
        // Method handles and method types.
        return "#" + index;
    }

    /** A field as "type Class.name", a method as "returnType Class.name(argumentTypes)". */
    private String member(boolean imports, boolean brief) {
        // This code reads the reference entry as class index in the high 16 bits and name-and-type
        // index in the low 16, and the name-and-type entry as name above descriptor.
        int ref = att.cp.getInteger(index);
        int nameAndType = att.cp.getInteger(ref & 0xffff);
        String sig = att.cp.getString(nameAndType & 0xffff);
        Type type = Type.tType(sig);
        String s = att.cp.getString(nameAndType >>> 16);

        // In brief mode a member of the listed class keeps only its name: getfield int count
        // rather than int soprano.Fixture.count.
        if (!brief || !att.isOwnClass(ref >>> 16)) {
            s = att.className(ref >>> 16, imports) + "." + s;
        }
        // A method descriptor starts with a parenthesis; the method type's own text then supplies
        // the argument list after the name.
        if (sig.charAt(0) == '(') {
            return type.getReturnType().typeString("", imports, false) + " " + s + type.typeString("", imports, false);
        }
        return type.typeString("", imports, false) + " " + s;
    }
}
