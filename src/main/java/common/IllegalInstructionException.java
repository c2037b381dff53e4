package common;

/**
 * Thrown on method code that cannot be read: an unknown opcode, operands past the end of the
 * code, or a jump that lands inside an instruction.
 */
public class IllegalInstructionException extends Exception {
    public IllegalInstructionException(String message) {
        super(message);
    }
}
