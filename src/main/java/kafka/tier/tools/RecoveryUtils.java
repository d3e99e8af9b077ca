/*
 * Turns argument names into command-line flags by prefixing "--".
 */
package kafka.tier.tools;

public final class RecoveryUtils {
    private RecoveryUtils() {
    }

    /** The command-line flag for an argument name: "log.dir" gives "--log.dir". */
    public static String makeArgument(String name) {
        return "--" + name;
    }
}
