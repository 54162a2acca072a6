/*
 * Holds an advertising mode code and a persistent flag, set only through Builder. They default to
 * 0 and false when not set, and build copies them into final fields.
 */
package com.miui.mishare;

/** How this device advertises itself to nearby devices. */
public class ScanConfig {
    final int mode;
    final boolean persistent;

    private ScanConfig(int mode, boolean persistent) {
        this.mode = mode;
        this.persistent = persistent;
    }

    public static class Builder {
        private int mode;
        private boolean persistent;

        public Builder setMode(int mode) {
            this.mode = mode;
            return this;
        }

        public Builder setPersistent(boolean persistent) {
            this.persistent = persistent;
            return this;
        }

        public ScanConfig build() {
            return new ScanConfig(mode, persistent);
        }
    }
}
