/**
 * Utility class for generic game support
 */
public class CommonUtil {

    public static void initState() {
    }

    public static void resetState() {
    }

    public static void setFlag(boolean set) {
    }

    public static void setRange(int i, int size) {
    }

    public static void flushState() {
    }

}
