/*
 * Holds the process-wide connection mode as one of two fixed instances, standard by default, so
 * modes compare by identity. current is volatile, so a mode set on one thread is seen by the next
 * read on any other.
 */
package com.miui.mishare.mode;

/** What the links are used for: standard transfers, or the screen throw while it is open. */
public final class ConnectionMode {
    private static final ConnectionMode STANDARD = new ConnectionMode("standard");
    private static final ConnectionMode SCREEN_THROW = new ConnectionMode("screen_throw");
    private static volatile ConnectionMode current = STANDARD;
    private final String name;

    private ConnectionMode(String name) {
        this.name = name;
    }

    public static ConnectionMode current() {
        return current;
    }

    public static ConnectionMode standard() {
        return STANDARD;
    }

    public static ConnectionMode screenThrow() {
        return SCREEN_THROW;
    }

    public static void setCurrent(ConnectionMode mode) {
        current = mode;
    }

    @Override
    public String toString() {
        return name;
    }
}
