package common;

import org.glassfish.rmic.tools.java.Constants;

/**
 * The library's identifiers, opcodes and access flags, under the name that the disassembler
 * implements.
 */
public interface Const extends Constants {
}
