/*
 * A class for the tests to disassemble: a loop gives a backward jump, consecutive cases 1 to 3
 * give a tableswitch, and the try gives an exception-table row.
 */
package soprano;

import java.io.IOException;
import java.lang.reflect.Method;

/** The class that the tests disassemble. */
public class Fixture {
    public static final int LIMIT = 300;
    public static final String NAME = "fixture";
    volatile int count;
    Method method;

    public synchronized int run(int n) throws IOException {
        for (int i = 0; i < n; i++) {
            count += i;
        }
        // The expected listing depends on these cases staying consecutive.
        switch (n) {
        case 1:
            count++;
            break;
        case 2:
            count--;
            break;
        case 3:
            count = LIMIT;
            break;
        default:
            System.out.println("other");
        }
        try {
            if (n < 0) {
                throw new IOException("negative");
            }
        } catch (IOException e) {
            count = 0;
        }
        return count;
    }
}
