/*
 * Stand-in for a class of the phone maker's platform library, which only its phones have.
 * It holds the one flag the service reads to choose between its two Wi-Fi toasts.
 */
package miuix.c;

public class b {
    public static boolean a = false;
}
