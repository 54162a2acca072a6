/*
 * Carries one session's setup as three integer type codes and an extras Bundle. It is built
 * through Builder and sent across processes as a Parcel, so writeToParcel and CREATOR must agree
 * on the field order: three ints, then the Bundle.
 */
package com.miui.mishare;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/** How a session to a device is set up; the connecting side hands it to the accepting one. */
public class ConnectionConfig implements Parcelable {
    final int guidingNetworkType;
    final int mainNetworkType;
    final int protocolType;
    final Bundle extras;

    private ConnectionConfig(int guidingNetworkType, int mainNetworkType, int protocolType, Bundle extras) {
        this.guidingNetworkType = guidingNetworkType;
        this.mainNetworkType = mainNetworkType;
        this.protocolType = protocolType;
        this.extras = extras;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(guidingNetworkType);
        dest.writeInt(mainNetworkType);
        dest.writeInt(protocolType);
        dest.writeBundle(extras);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ConnectionConfig> CREATOR = new Creator<ConnectionConfig>() {
        @Override
        public ConnectionConfig createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the three readInt calls fill the guiding,
            // main and protocol types in the order writeToParcel wrote them.
            return new ConnectionConfig(in.readInt(), in.readInt(), in.readInt(),
                    in.readBundle(ConnectionConfig.class.getClassLoader()));
        }

        @Override
        public ConnectionConfig[] newArray(int size) {
            return new ConnectionConfig[size];
        }
    };

    public static class Builder {
        private int guidingNetworkType;
        private int mainNetworkType;
        private int protocolType;
        /**
         * Ints left unset stay 0, and extras starts as an empty Bundle. build hands over this same
         * Bundle rather than a copy, so later changes to it show in the built config.
         */
        private Bundle extras = new Bundle();

        public Builder setGuidingNetworkType(int type) {
            this.guidingNetworkType = type;
            return this;
        }

        public Builder setMainNetworkType(int type) {
            this.mainNetworkType = type;
            return this;
        }

        public Builder setProtocolType(int type) {
            this.protocolType = type;
            return this;
        }

        public Builder setExtras(Bundle extras) {
            this.extras = extras;
            return this;
        }

        public ConnectionConfig build() {
            return new ConnectionConfig(guidingNetworkType, mainNetworkType, protocolType, extras);
        }
    }
}
