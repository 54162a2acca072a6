/*
 * Holds one flags byte for a discovery, set through Builder; flags stay 0 when setFlags is never
 * called.
 */
package com.miui.mishare;

/** What a discovery looks for. */
public class DiscoverRequest {
    final byte flags;

    private DiscoverRequest(byte flags) {
        this.flags = flags;
    }

    public static class Builder {
        private byte flags;

        public Builder setFlags(byte flags) {
            this.flags = flags;
            return this;
        }

        public DiscoverRequest build() {
            return new DiscoverRequest(flags);
        }
    }
}
