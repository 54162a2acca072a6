/*
 * Carries a receiver-side file offer (id, count, mime type, thumbnail size, byte total and clip
 * holder) through a Parcel. It has no Parcel constructor: CREATOR fills a blank instance field by
 * field.
 */
package com.miui.mishare;

import android.os.Parcel;
import android.os.Parcelable;

/** A file offer as the receiving side sees it. */
public class TransferMission implements Parcelable {
    public String taskId;
    public int count;
    public String mimeType;
    public int tbWidth;
    public int tbHeight;
    public long totalBytes;
    public ClipDataHolder clipHolder;

    public TransferMission() {
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(taskId);
        dest.writeInt(count);
        dest.writeString(mimeType);
        dest.writeInt(tbWidth);
        dest.writeInt(tbHeight);
        dest.writeLong(totalBytes);
        dest.writeParcelable(clipHolder, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        // Leaves out the thumbnail size and the clip holder.
        return "TransferMission{" + taskId + ", count=" + count + ", " + mimeType + ", " + totalBytes + " bytes}";
    }

    public static final Creator<TransferMission> CREATOR = new Creator<TransferMission>() {
        @Override
        public TransferMission createFromParcel(Parcel in) {
            // Reads must follow writeToParcel's order exactly: taskId, count, mimeType, width,
            // height, totalBytes, then clipHolder. Swapping any two would shift every later field.
            TransferMission mission = new TransferMission();
            mission.taskId = in.readString();
            mission.count = in.readInt();
            mission.mimeType = in.readString();
            mission.tbWidth = in.readInt();
            mission.tbHeight = in.readInt();
            mission.totalBytes = in.readLong();
            mission.clipHolder = in.readParcelable(ClipDataHolder.class.getClassLoader());
            return mission;
        }

        @Override
        public TransferMission[] newArray(int size) {
            return new TransferMission[size];
        }
    };
}
