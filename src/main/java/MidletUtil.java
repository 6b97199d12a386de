/*
 * Static midlet hooks for start, save, load, mute, reset and attaching a MIDlet; every body is
 * empty, so each call does nothing.
 */
import javax.microedition.midlet.MIDlet;

/**
 * Utility class for generic midlet support
 */
public class MidletUtil {
    
    public static void notifyStart() {
    }
    public static void save() {
    }
    
    public static void load() {
    }

    public static void setMuted(boolean mute) {
    }

    public static void reset() {
    }

    public static void attachMidlet(MIDlet midlet) {
    }
}
