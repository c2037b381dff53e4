package common;

import java.util.Vector;

import org.glassfish.rmic.tools.binaryclass.BinaryClass;
import org.glassfish.rmic.tools.binaryclass.BinaryConstantPool;
import org.glassfish.rmic.tools.binaryclass.BinaryMember;
import org.glassfish.rmic.tools.java.Environment;
import org.glassfish.rmic.tools.java.Identifier;
import org.glassfish.rmic.tools.java.Type;

/**
 * The code of one method, read from the body of its Code attribute: one Inst per instruction in
 * pc order, the label at the end of the code, then one Inst per exception-table row.
 */
public class CodeAtt implements Const {
    BinaryConstantPool cp;
    private String className;
    private byte[] code;
    // The instruction that starts at each pc; the last entry stands for the end of the code.
    private Inst[] at;
    private Vector insts = new Vector();

    public CodeAtt(BinaryClass bc, byte[] ba, BinaryMember bf, BinaryConstantPool cp, Environment env) throws IllegalInstructionException {
        this.cp = cp;
        className = bc.getName().toString();
        // max_stack and max_locals (two bytes each) come before code_length.
        code = new byte[read(ba, 4, 4, false)];
        System.arraycopy(ba, 8, code, 0, code.length);
        at = new Inst[code.length + 1];
        for (int pc = 0; pc < code.length; pc += at[pc].length) {
            at[pc] = decode(pc);
            insts.addElement(at[pc]);
        }
        at[code.length] = new Inst(this, code.length, -1);
        insts.addElement(at[code.length]);

        int table = 8 + code.length;
        int rows = read(ba, table, 2, false);
        for (int i = 0; i < rows; i++) {
            int row = table + 2 + 8 * i;
            Inst inst = new Inst(this, 0, -2);
            inst.targets = new int[3];
            for (int j = 0; j < 3; j++) {
                inst.targets[j] = read(ba, row + 2 * j, 2, false);
            }
            inst.index = read(ba, row + 6, 2, false);
            insts.addElement(inst);
        }
    }

    private Inst decode(int pc) throws IllegalInstructionException {
        int opc = read(code, pc, 1, false);
        boolean wide = opc == opc_wide;
        if (wide) {
            opc = read(code, pc + 1, 1, false);
        }
        if (opc >= opcNames.length) {
            throw new IllegalInstructionException("unknown opcode " + opc + " at " + pc);
        }
        Inst inst = new Inst(this, pc, opc);
        inst.wide = wide;
        inst.length = wide ? (opc == opc_iinc ? 6 : 4) : opcLengths[opc];
        // Operands start after the opcode; wide widens local indexes and iinc's increment.
        int p = wide ? pc + 2 : pc + 1;
        int n = wide ? 2 : 1;

        switch (opc) {
        case opc_bipush:
        case opc_sipush:
            inst.value = read(code, p, opc == opc_bipush ? 1 : 2, true);
            break;
        case opc_ldc:
            inst.index = read(code, p, 1, false);
            break;
        case opc_iinc:
            inst.value = read(code, p + n, n, true);
            // falls through to read the local variable index
        case opc_iload: case opc_lload: case opc_fload: case opc_dload: case opc_aload:
        case opc_istore: case opc_lstore: case opc_fstore: case opc_dstore: case opc_astore:
        case opc_ret:
            inst.index = read(code, p, n, false);
            break;
        case opc_newarray:
            inst.value = read(code, p, 1, false);
            if (inst.value < 4 || inst.value > 11) {
                throw new IllegalInstructionException("newarray type " + inst.value + " at " + pc);
            }
            break;
        case opc_multianewarray:
            inst.index = read(code, p, 2, false);
            inst.value = read(code, p + 2, 1, false);
            break;
        case opc_goto_w:
        case opc_jsr_w:
            inst.targets = new int[] {pc + read(code, p, 4, true)};
            break;
        case opc_tableswitch:
        case opc_lookupswitch: {
            boolean table = opc == opc_tableswitch;
            // The operands are padded to a multiple of 4 from the start of the code.
            int q = (pc + 4) & ~3;
            // After the default offset: tableswitch's low and high, lookupswitch's pair count.
            int low = read(code, q + 4, 4, true);
            int count = table ? read(code, q + 8, 4, true) - low + 1 : low;
            if (count < 0 || count > code.length) {
                throw new IllegalInstructionException("switch operands past the end of the code at " + pc);
            }
            int first = table ? q + 12 : q + 8;
            int size = table ? 4 : 8;
            inst.keys = new int[count];
            inst.targets = new int[count + 1];
            for (int i = 0; i < count; i++) {
                inst.keys[i] = table ? low + i : read(code, first + size * i, 4, true);
                inst.targets[i] = pc + read(code, first + size * i + size - 4, 4, true);
            }
            inst.targets[count] = pc + read(code, q, 4, true);
            inst.length = first + size * count - pc;
            break;
        }
        default:
            if ((opc >= opc_ifeq && opc <= opc_jsr) || opc == opc_ifnull || opc == opc_ifnonnull) {
                inst.targets = new int[] {pc + read(code, p, 2, true)};
            } else if (inst.length >= 3) {
                // A pool index: ldc_w, ldc2_w, field and method references, classes.
                inst.index = read(code, p, 2, false);
            }
        }
        if (pc + inst.length > code.length) {
            throw new IllegalInstructionException("operands past the end of the code at " + pc);
        }
        return inst;
    }

    /** Reads n big-endian bytes at pos of b, unsigned unless signed is set. */
    private static int read(byte[] b, int pos, int n, boolean signed) throws IllegalInstructionException {
        if (pos + n > b.length) {
            throw new IllegalInstructionException("operands past the end of the code at " + pos);
        }
        int v = signed ? b[pos] : b[pos] & 0xff;
        for (int i = 1; i < n; i++) {
            v = (v << 8) | (b[pos + i] & 0xff);
        }
        return v;
    }

    public void genFlowInfo() throws IllegalInstructionException {
        for (int i = 0; i < insts.size(); i++) {
            Inst inst = (Inst)insts.elementAt(i);
            for (int j = 0; inst.targets != null && j < inst.targets.length; j++) {
                int pc = inst.targets[j];
                // Only the end of an exception range may be the end of the code.
                int last = inst.opc == -2 && j == 1 ? code.length : code.length - 1;
                if (pc < 0 || pc > last || at[pc] == null) {
                    throw new IllegalInstructionException("no instruction starts at " + pc);
                }
                at[pc].marked = true;
            }
        }
    }

    public Inst[] getInsts() {
        Vector v = new Vector();
        for (int i = 0; i < insts.size(); i++) {
            Inst inst = (Inst)insts.elementAt(i);
            if (inst.opc != -1 || inst.marked) {
                v.addElement(inst);
            }
        }
        Inst[] a = new Inst[v.size()];
        v.copyInto(a);
        return a;
    }

    /** The name of the class at pool index i: simple with imports, an array class as its type. */
    String className(int i, boolean imports) {
        String s = cp.getString(cp.getInteger(i));
        if (s.charAt(0) == '[') {
            return Type.tType(s).typeString("", imports, false);
        }
        Identifier id = Identifier.lookup(s.replace('/', '.'));
        return imports ? id.getName().toString() : id.toString();
    }

    boolean isOwnClass(int i) {
        return cp.getString(cp.getInteger(i)).replace('/', '.').equals(className);
    }
}
