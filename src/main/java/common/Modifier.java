package common;

/**
 * The modifier keywords of a class, field or method, each followed by a space. The kind bits
 * select them: 1 access, 4 class, 8 field, 16 method.
 */
public class Modifier {
    private static final int ACCESS = java.lang.reflect.Modifier.PUBLIC
            | java.lang.reflect.Modifier.PROTECTED | java.lang.reflect.Modifier.PRIVATE;

    private int modifiers;

    public Modifier(int modifiers, int kind) {
        int mask = 0;
        if ((kind & 1) != 0) {
            mask |= ACCESS;
        }
        if ((kind & 4) != 0) {
            mask |= java.lang.reflect.Modifier.ABSTRACT | java.lang.reflect.Modifier.FINAL;
        }
        if ((kind & 8) != 0) {
            mask |= java.lang.reflect.Modifier.fieldModifiers() & ~ACCESS;
        }
        if ((kind & 16) != 0) {
            mask |= java.lang.reflect.Modifier.methodModifiers() & ~ACCESS;
        }
        this.modifiers = modifiers & mask;
    }

    public String toString() {
        String s = java.lang.reflect.Modifier.toString(modifiers);
        return s.length() == 0 ? s : s + " ";
    }
}
