package com.miui.mishare;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;

import com.miui.mishare.connectivity.ConnectivityService;
import com.miui.mishare.connectivity.session.ConnectionInfo;
import com.miui.mishare.file.FileInfo;
import com.miui.mishare.util.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A TCP session with a nearby device. Both ends send HELLO (device and config), then AUTH once
 * their side authorized; with both it is connected. The sender OFFERs a task, the receiver
 * ACCEPTs it (or either side CANCELs it), then each file flows as FILE, DATA chunks and FILE_END;
 * the sender's DONE, answered by the receiver's DONE, ends the task. THUMB_REQ asks for the sender's thumbnail, THUMB carries it.
 */
public class Connection {
    private static final String TAG = "Connection";
    private static final int HELLO = 1, AUTH = 2, OFFER = 3, ACCEPT = 4, CANCEL = 5, FILE = 6, DATA = 7,
            FILE_END = 8, DONE = 9, THUMB_REQ = 10, THUMB = 11;
    private static final int CHUNK = 64 * 1024;
    private static final int THUMBNAIL_SIZE = 256;
    static final int CANCEL_BY_USER = 1;
    static final int CANCEL_INTERRUPTED = 2;
    static final int ERROR_READ = 4;
    static final int ERROR_NO_CONNECTION = 5;

    private final ConnectionManager manager;
    final Socket socket;
    RemoteDevice remoteDevice;
    ConnectionConfig config;
    volatile TransferEventListener listener;
    private DataInputStream in;
    private DataOutputStream out;
    private final ReentrantLock writeLock = new ReentrantLock(true);
    private final ExecutorService control = Executors.newSingleThreadExecutor(ConnectionManager::daemon);
    private final AtomicBoolean closed = new AtomicBoolean();
    private boolean authorizedHere;
    private boolean authorizedThere;
    private boolean connected;
    private final ConnectionInfo info = new ConnectionInfo(0, 0f);
    private long bytesMoved;
    private long firstByteAt;
    private final ConcurrentHashMap<String, Outgoing> sending = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, Incoming> receiving = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, ThumbnailListener> thumbnailRequests = new ConcurrentHashMap<>();

    /** A task this side sends. */
    private static class Outgoing {
        final ClipDataHolder holder;
        final TransferListener listener;
        final AtomicBoolean ended = new AtomicBoolean();
        final ArrayList<FileInfo> sent = new ArrayList<>();
        byte[] thumbnail;

        Outgoing(ClipDataHolder holder, TransferListener listener) {
            this.holder = holder;
            this.listener = listener;
        }
    }

    /** A task this side receives. */
    private static class Incoming {
        final TransferMission mission;
        volatile TransferListener listener;
        final ArrayList<FileInfo> files = new ArrayList<>();
        File file;
        OutputStream output;
        long fileSize;
        long fileDone;

        Incoming(TransferMission mission) {
            this.mission = mission;
        }

        void abort() {
            ConnectionManager.closeQuietly(output);
            if (output != null && file != null)
                file.delete();
            output = null;
        }
    }

    Connection(ConnectionManager manager, Socket socket) {
        this.manager = manager;
        this.socket = socket;
    }

    public RemoteDevice getRemoteDevice() {
        return remoteDevice;
    }

    /** This side lets the session go ahead. */
    public void authorize() {
        write(AUTH, null, NO_BODY);
        synchronized (this) {
            authorizedHere = true;
        }
        maybeConnected();
    }

    private DataInputStream input() throws IOException {
        if (in == null)
            in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        return in;
    }

    private DataOutputStream output() throws IOException {
        if (out == null)
            out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        return out;
    }

    void writeHello() throws IOException {
        DataOutputStream o = output();
        o.writeByte(HELLO);
        writeParcelable(o, manager.self());
        writeParcelable(o, config);
        o.flush();
    }

    void readHello() throws IOException {
        DataInputStream i = input();
        if (i.readByte() != HELLO)
            throw new IOException("no hello");
        RemoteDevice device = readParcelable(i, RemoteDevice.class);
        ConnectionConfig peerConfig = readParcelable(i, ConnectionConfig.class);
        if (remoteDevice == null) {
            remoteDevice = device;
            config = peerConfig;
        }
    }

    private static void writeParcelable(DataOutputStream o, Parcelable value) throws IOException {
        Parcel parcel = Parcel.obtain();
        try {
            parcel.writeParcelable(value, 0);
            byte[] bytes = parcel.marshall();
            o.writeInt(bytes.length);
            o.write(bytes);
        } finally {
            parcel.recycle();
        }
    }

    private static <T extends Parcelable> T readParcelable(DataInputStream i, Class<T> type) throws IOException {
        byte[] bytes = new byte[i.readInt()];
        i.readFully(bytes);
        Parcel parcel = Parcel.obtain();
        try {
            parcel.unmarshall(bytes, 0, bytes.length);
            parcel.setDataPosition(0);
            return type.cast(parcel.readParcelable(type.getClassLoader()));
        } finally {
            parcel.recycle();
        }
    }

    /** The handshake is done: register the session, read its frames, and ask to authorize. */
    void open() {
        Connection old = manager.connections.put(remoteDevice.getDeviceId(), this);
        if (old != null && old != this)
            old.close();
        manager.io.execute(this::readLoop);
        String taskId = config == null || config.extras == null ? null : config.extras.getString("pc_t_id");
        listener.onAuthorize(this, taskId);
    }

    private void maybeConnected() {
        synchronized (this) {
            if (connected || !authorizedHere || !authorizedThere || closed.get())
                return;
            connected = true;
        }
        ConnectivityService.putConnection(account(), info);
        listener.onStateChanged(this, 3);
    }

    private String account() {
        return String.valueOf(remoteDevice.getExtras().getLong("device_account", 0L));
    }

    /** A frame body: written under the write lock after the frame type and task id. */
    private interface Body {
        void write() throws IOException;
    }

    private static final Body NO_BODY = () -> {
    };

    private boolean writeFrame(int type, String taskId, Body body) {
        writeLock.lock();
        try {
            DataOutputStream o = output();
            o.writeByte(type);
            if (taskId != null)
                o.writeUTF(taskId);
            body.write();
            o.flush();
            return true;
        } catch (IOException ex) {
            close();
            return false;
        } finally {
            writeLock.unlock();
        }
    }

    /** Writes a control frame in order, off the caller's thread. */
    private void write(int type, String taskId, Body body) {
        try {
            control.execute(() -> writeFrame(type, taskId, body));
        } catch (RejectedExecutionException ex) {
            Logger.debug(TAG, "session closed: frame " + type + " dropped");
        }
    }

    private void readLoop() {
        try {
            DataInputStream i = input();
            while (true) {
                int type = i.readByte();
                if (type == AUTH) {
                    synchronized (this) {
                        authorizedThere = true;
                    }
                    maybeConnected();
                    continue;
                }
                String taskId = i.readUTF();
                switch (type) {
                    case OFFER: {
                        TransferMission mission = readParcelable(i, TransferMission.class);
                        receiving.put(taskId, new Incoming(mission));
                        listener.onFileReceived(this, mission);
                        break;
                    }
                    case ACCEPT: {
                        Outgoing task = sending.get(taskId);
                        if (task != null)
                            manager.io.execute(() -> stream(taskId, task));
                        break;
                    }
                    case CANCEL:
                        cancelled(taskId, i.readInt());
                        break;
                    case FILE:
                        startFile(taskId, i.readUTF(), i.readLong());
                        break;
                    case DATA: {
                        byte[] data = new byte[i.readInt()];
                        i.readFully(data);
                        receiveData(taskId, data);
                        break;
                    }
                    case FILE_END:
                        endFile(taskId);
                        break;
                    case DONE: {
                        Incoming task = receiving.remove(taskId);
                        if (task != null) {
                            write(DONE, taskId, NO_BODY);
                            if (task.listener != null)
                                task.listener.onCompleted(taskId, task.files.toArray(new FileInfo[0]));
                        }
                        Outgoing acknowledged = task == null ? sending.remove(taskId) : null;
                        if (acknowledged != null && acknowledged.ended.compareAndSet(false, true))
                            acknowledged.listener.onCompleted(taskId, acknowledged.sent.toArray(new FileInfo[0]));
                        break;
                    }
                    case THUMB_REQ: {
                        Outgoing task = sending.get(taskId);
                        byte[] thumbnail = task == null || task.thumbnail == null ? new byte[0] : task.thumbnail;
                        write(THUMB, taskId, () -> {
                            out.writeInt(thumbnail.length);
                            out.write(thumbnail);
                        });
                        break;
                    }
                    case THUMB: {
                        byte[] data = new byte[i.readInt()];
                        i.readFully(data);
                        ThumbnailListener thumbnailListener = thumbnailRequests.remove(taskId);
                        if (thumbnailListener != null)
                            thumbnailListener.onThumbnailLoaded(data.length == 0 ? null : BitmapFactory.decodeByteArray(data, 0, data.length));
                        break;
                    }
                    default:
                        throw new IOException("unknown frame " + type);
                }
            }
        } catch (IOException ex) {
            Logger.debug(TAG, "session with " + remoteDevice + " ended: " + ex);
        }
        close();
    }

    private void moved(long bytes) {
        long now = SystemClock.elapsedRealtime();
        synchronized (info) {
            if (firstByteAt == 0)
                firstByteAt = now;
            bytesMoved += bytes;
            info.setBandwidth(bytesMoved * 1000f / Math.max(1, now - firstByteAt));
        }
    }

    // The sending side.

    void offer(String taskId, ClipDataHolder holder, TransferListener transferListener) {
        Outgoing task = new Outgoing(holder, transferListener);
        sending.put(taskId, task);
        manager.io.execute(() -> {
            TransferMission mission = new TransferMission();
            mission.taskId = taskId;
            mission.count = holder.count;
            mission.mimeType = commonType(holder.mimeTypes);
            mission.totalBytes = holder.totalBytes();
            mission.clipHolder = holder;
            Bitmap thumbnail = firstImage(holder);
            if (thumbnail != null) {
                mission.tbWidth = thumbnail.getWidth();
                mission.tbHeight = thumbnail.getHeight();
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                thumbnail.compress(Bitmap.CompressFormat.PNG, 100, png);
                task.thumbnail = png.toByteArray();
            }
            write(OFFER, taskId, () -> writeParcelable(out, mission));
        });
    }

    private static String commonType(ArrayList<String> types) {
        String common = types.isEmpty() ? "*/*" : types.get(0);
        for (String type : types) {
            if (!type.equals(common))
                common = type.split("/")[0].equals(common.split("/")[0]) ? common.split("/")[0] + "/*" : "*/*";
        }
        return common;
    }

    /** The first of the task's files that decodes as an image, scaled down. */
    private Bitmap firstImage(ClipDataHolder holder) {
        ContentResolver resolver = manager.context.getContentResolver();
        for (Uri uri : holder.uris) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            try (InputStream input = resolver.openInputStream(uri)) {
                BitmapFactory.decodeStream(input, null, options);
            } catch (IOException | RuntimeException ex) {
                continue;
            }
            if (options.outWidth <= 0 || options.outHeight <= 0)
                continue;
            options.inJustDecodeBounds = false;
            options.inSampleSize = Math.max(1, Math.max(options.outWidth, options.outHeight) / THUMBNAIL_SIZE);
            try (InputStream input = resolver.openInputStream(uri)) {
                Bitmap bitmap = BitmapFactory.decodeStream(input, null, options);
                if (bitmap == null)
                    continue;
                float scale = Math.min(1f, (float) THUMBNAIL_SIZE / Math.max(bitmap.getWidth(), bitmap.getHeight()));
                return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                        Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
            } catch (IOException | RuntimeException ex) {
                Logger.warn(TAG, "no thumbnail from " + uri, ex);
            }
        }
        return null;
    }

    private void stream(String taskId, Outgoing task) {
        task.listener.onConfirmed(taskId, task.holder.totalBytes());
        ContentResolver resolver = manager.context.getContentResolver();
        ArrayList<FileInfo> sent = task.sent;
        byte[] buffer = new byte[CHUNK];
        for (int index = 0; index < task.holder.uris.size(); index++) {
            Uri uri = task.holder.uris.get(index);
            String name = task.holder.names.get(index);
            long size = task.holder.sizes[index];
            long done = 0;
            task.listener.onStart(taskId, 0, size);
            if (!writeFrame(FILE, taskId, () -> {
                out.writeUTF(name);
                out.writeLong(size);
            }))
                return;
            try (InputStream input = resolver.openInputStream(uri)) {
                if (input == null)
                    throw new IOException("cannot open " + uri);
                int n;
                while ((n = input.read(buffer)) > 0) {
                    if (task.ended.get())
                        return;
                    final int length = n;
                    if (!writeFrame(DATA, taskId, () -> {
                        out.writeInt(length);
                        out.write(buffer, 0, length);
                    }))
                        return;
                    done += n;
                    moved(n);
                    task.listener.onProgress(taskId, 0, done, size);
                }
            } catch (IOException | RuntimeException ex) {
                Logger.warn(TAG, "cannot read " + uri, ex);
                if (sending.remove(taskId) != null && task.ended.compareAndSet(false, true)) {
                    write(CANCEL, taskId, () -> out.writeInt(CANCEL_INTERRUPTED));
                    task.listener.onError(taskId, 1, ERROR_READ);
                    task.listener.onCompleted(taskId, sent.toArray(new FileInfo[0]));
                }
                return;
            }
            if (!writeFrame(FILE_END, taskId, NO_BODY))
                return;
            task.listener.onFinish(taskId, 0, done);
            sent.add(new FileInfo(uri.toString(), name, done));
        }
        writeFrame(DONE, taskId, NO_BODY);
    }

    // The receiving side.

    void accept(String taskId, TransferListener transferListener) {
        Incoming task = receiving.get(taskId);
        if (task == null)
            return;
        task.listener = transferListener;
        transferListener.onConfirmed(taskId, task.mission.totalBytes);
        write(ACCEPT, taskId, NO_BODY);
    }

    private void startFile(String taskId, String name, long size) {
        Incoming task = receiving.get(taskId);
        if (task == null || task.listener == null)
            return;
        File dir = new File(manager.context.getFilesDir(), "MiShare");
        String safeName = new File(name == null || name.isEmpty() ? "file" : name).getName();
        File file = new File(dir, safeName);
        for (int n = 1; file.exists(); n++)
            file = new File(dir, n + "_" + safeName);
        try {
            dir.mkdirs();
            task.output = new BufferedOutputStream(new FileOutputStream(file));
        } catch (IOException ex) {
            failReceive(taskId, task, ex);
            return;
        }
        task.file = file;
        task.fileSize = size;
        task.fileDone = 0;
        task.listener.onStart(taskId, 0, size);
    }

    private void receiveData(String taskId, byte[] data) {
        Incoming task = receiving.get(taskId);
        if (task == null || task.output == null)
            return;
        try {
            task.output.write(data);
        } catch (IOException ex) {
            failReceive(taskId, task, ex);
            return;
        }
        task.fileDone += data.length;
        moved(data.length);
        task.listener.onProgress(taskId, 0, task.fileDone, task.fileSize);
    }

    private void endFile(String taskId) {
        Incoming task = receiving.get(taskId);
        if (task == null || task.output == null)
            return;
        try {
            task.output.close();
        } catch (IOException ex) {
            failReceive(taskId, task, ex);
            return;
        }
        task.output = null;
        task.files.add(new FileInfo(task.file.getAbsolutePath(), task.file.getName(), task.fileDone));
        task.listener.onFinish(taskId, 0, task.fileDone);
    }

    /** Writing a received file failed: the task ends with an error and the sender hears of it. */
    private void failReceive(String taskId, Incoming task, IOException ex) {
        Logger.warn(TAG, "cannot write " + task.file, ex);
        if (receiving.remove(taskId) == null)
            return;
        task.abort();
        write(CANCEL, taskId, () -> out.writeInt(CANCEL_INTERRUPTED));
        task.listener.onError(taskId, 1, ERROR_READ);
        task.listener.onCompleted(taskId, task.files.toArray(new FileInfo[0]));
    }

    // Both sides.

    /** This side cancels a task: one it sends ends here at once; the peer hears of either. */
    void cancel(String taskId) {
        Outgoing outgoing = sending.remove(taskId);
        Incoming incoming = receiving.remove(taskId);
        if (outgoing == null && incoming == null)
            return;
        write(CANCEL, taskId, () -> out.writeInt(CANCEL_BY_USER));
        if (incoming != null)
            incoming.abort();
        if (outgoing != null && outgoing.ended.compareAndSet(false, true))
            outgoing.listener.onCancelled(taskId, false, CANCEL_BY_USER);
    }

    /** The peer cancelled a task, or the session ended under it. */
    private void cancelled(String taskId, int reason) {
        Outgoing outgoing = sending.remove(taskId);
        if (outgoing != null && outgoing.ended.compareAndSet(false, true))
            outgoing.listener.onCancelled(taskId, true, reason);
        Incoming incoming = receiving.remove(taskId);
        if (incoming != null) {
            incoming.abort();
            if (incoming.listener != null)
                incoming.listener.onCancelled(taskId, true, reason);
            else
                listener.onFileCancelled(this, taskId, reason);
        }
    }

    void requestThumbnail(String taskId, ThumbnailListener thumbnailListener) {
        thumbnailRequests.put(taskId, thumbnailListener);
        write(THUMB_REQ, taskId, NO_BODY);
    }

    /** The handshake failed: the session never opened. */
    void failed(int error) {
        closed.set(true);
        ConnectionManager.closeQuietly(socket);
        control.shutdown();
        listener.onConnectionFailure(this, error);
        listener.onStateChanged(this, 0);
    }

    /** Closes the session once the control frames already queued are written. */
    void disconnect() {
        try {
            control.execute(this::close);
        } catch (RejectedExecutionException ex) {
            close();
        }
    }

    void close() {
        ConnectionManager.closeQuietly(socket);
        if (!closed.compareAndSet(false, true))
            return;
        control.shutdown();
        if (remoteDevice == null || listener == null)
            return;
        manager.connections.remove(remoteDevice.getDeviceId(), this);
        ConnectivityService.removeConnection(account(), info);
        for (String taskId : receiving.keySet())
            cancelled(taskId, CANCEL_INTERRUPTED);
        for (ThumbnailListener thumbnailListener : thumbnailRequests.values())
            thumbnailListener.onThumbnailLoaded(null);
        thumbnailRequests.clear();
        sending.clear();
        listener.onStateChanged(this, 0);
    }

    @Override
    public String toString() {
        return "Connection{" + remoteDevice + "}";
    }
}
