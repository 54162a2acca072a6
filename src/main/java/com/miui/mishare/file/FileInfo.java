/*
 * Carries a file's path, name and size across processes as a Parcelable. writeToParcel and CREATOR
 * must keep the same order, path, name, size, or a read would mix the fields up.
 */
package com.miui.mishare.file;

import android.os.Parcel;
import android.os.Parcelable;

/** A file of a finished task: where it is, its name and size. */
public class FileInfo implements Parcelable {
    public final String path;
    public final String name;
    public final long size;

    public FileInfo(String path, String name, long size) {
        this.path = path;
        this.name = name;
        this.size = size;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
        dest.writeString(name);
        dest.writeLong(size);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return path + " (" + size + " bytes)";
    }

    public static final Creator<FileInfo> CREATOR = new Creator<FileInfo>() {
        @Override
        public FileInfo createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the reads follow the written order: path,
            // name, then size.
            return new FileInfo(in.readString(), in.readString(), in.readLong());
        }

        @Override
        public FileInfo[] newArray(int size) {
            return new FileInfo[size];
        }
    };
}
