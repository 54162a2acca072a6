/*
 * Describes a transfer task that crosses processes as a Parcel: its id, peer device, clip data,
 * direction, item count, mime type and thumbnail size. The Parcel constructor reads fields in
 * exactly the order writeToParcel writes them. Equality and hashing rest on taskId alone.
 */
package com.miui.mishare;

import android.content.ClipData;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/** A transfer of files to or from one device; tasks are equal when their ids are. */
public class MiShareTask implements Parcelable {
    public String taskId;
    public RemoteDevice device;
    public ClipData clipData;
    public boolean send;
    public int count;
    public String mimeType;
    public int tbWidth;
    public int tbHeight;

    public MiShareTask() {
    }

    protected MiShareTask(Parcel in) {
        taskId = in.readString();
        device = in.readParcelable(RemoteDevice.class.getClassLoader());
        clipData = in.readParcelable(ClipData.class.getClassLoader());
        // send travels as an int, 1 or 0, and any nonzero int reads back as true.
        send = in.readInt() != 0;
        count = in.readInt();
        mimeType = in.readString();
        tbWidth = in.readInt();
        tbHeight = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(taskId);
        dest.writeParcelable(device, flags);
        dest.writeParcelable(clipData, flags);
        dest.writeInt(send ? 1 : 0);
        dest.writeInt(count);
        dest.writeString(mimeType);
        dest.writeInt(tbWidth);
        dest.writeInt(tbHeight);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        // Two tasks with null ids are equal, since Objects.equals(null, null) is true, and
        // hashCode gives 0 for both, which keeps the equals and hashCode contract.
        return o instanceof MiShareTask && Objects.equals(taskId, ((MiShareTask) o).taskId);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(taskId);
    }

    @Override
    public String toString() {
        // Leaves out clipData, send and the thumbnail size.
        return "MiShareTask{" + taskId + ", " + device + ", count=" + count + ", " + mimeType + "}";
    }

    public static final Creator<MiShareTask> CREATOR = new Creator<MiShareTask>() {
        @Override
        public MiShareTask createFromParcel(Parcel in) {
            return new MiShareTask(in);
        }

        @Override
        public MiShareTask[] newArray(int size) {
            return new MiShareTask[size];
        }
    };
}
