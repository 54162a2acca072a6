/*
 * Stand-in for the phone maker's platform class miui.os.Build, which only its phones have.
 * It holds the one flag the service reads: whether this is an international build.
 */
package miui.os;

public class Build extends android.os.Build {
    public static final boolean IS_INTERNATIONAL_BUILD = false;
}
