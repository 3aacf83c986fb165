/*
 * Keeps one TCP connection to the device at AppData.DEVICE_IP, port 5252, through a single shared
 * instance. init starts a read thread and a write thread. The read thread connects, reports
 * success through HnTcpCreatedInterface, then delivers each chunk it reads to
 * HnTcpReceiveInterface. The write thread polls sendBufQueue. sendMessage writes on a new
 * short-lived thread and is ignored until the read thread has set isConnect. releaseResource
 * clears the loop flags, interrupts both threads and closes the streams and socket, so init must
 * have run before it.
 */
package com.obdafen.hndevice.socket;

import android.util.Log;

import com.obdafen.hndevice.AppData;
import com.obdafen.hndevice.utils.CommonUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class HnTcp {
    private static final String TAG = "CCC-HnTcp";
    private static final HnTcp hnTcp = new HnTcp();

    private Socket socket;
    /**
     * Volatile because sendMessage and isConnect() read it on caller threads while the read thread
     * sets it.
     */
    private volatile boolean isConnect;

    private InputStream inputStream;
    private OutputStream outputStream;

    private boolean isRead;
    private final Object mPauseLock = new Object();

    private Thread writeThread;
    private boolean isWrite;
    private volatile Thread readThread;

    private HnTcpReceiveInterface hnTcpReceiveInterface;
    private HnTcpCreatedInterface hnTcpCreatedInterface;

    private final Queue<byte[]> sendBufQueue = new ConcurrentLinkedQueue<>();

    private HnTcp() {
    }

    public static HnTcp getInstance() {
        return hnTcp;
    }

    public void init() {
        initReadThread();
        initWriteThread();
    }

    private void initWriteThread() {
        writeThread = new Thread(() -> {
            isWrite = true;
            while (isWrite) {
                try {
                    // Nothing is written until the read thread has opened outputStream.
                    if (sendBufQueue.size() > 0 && outputStream != null) {
                        byte[] bufs = sendBufQueue.poll();
                        if (bufs != null) {
                            outputStream.write(bufs);
                            outputStream.flush();
                            Log.d(TAG, "sendMessage: " + CommonUtils.bytesToHexString(bufs));
                        }
                    }

                    // After each pass the thread waits on mPauseLock in onPause; the interrupt
                    // from releaseResource ends that wait, and the loop then finds isWrite false
                    // and exits.
                    Thread.sleep(50);
                    onPause();
                } catch (InterruptedException | IOException e) {
                    e.printStackTrace();
                    Log.e(TAG, "initWriteThread: TCP异常" + e.toString());
                }
            }
        });
        writeThread.start();
    }

    private void initReadThread() {
        readThread = new Thread(() -> {
            Log.d(TAG, "run: createHNTCP");
            try {
                // Blocks until the device accepts or the connect fails; a failure is logged and
                // the thread ends with isConnect false, so sendMessage stays a no-op.
                socket = new Socket(AppData.DEVICE_IP, 5252);
                outputStream = socket.getOutputStream();
                inputStream = socket.getInputStream();
                isConnect = true;
                isRead = true;

                // The created callback runs on this read thread before any data is read.
                if (hnTcpCreatedInterface != null) {
                    hnTcpCreatedInterface.createdSuccess();
                }

                receive();
            } catch (IOException e) {
                e.printStackTrace();
                Log.e(TAG, "connect: TCP异常" + e.toString());
            }
            // The device closed the connection or a read failed. After releaseResource and init
            // a newer read thread owns the connection, and it is left alone.
            if (readThread == Thread.currentThread()) {
                isConnect = false;
            }
        });
        readThread.start();
    }

    private void receive() throws IOException {
        // Each read returns between 1 and 1024 bytes as they arrive, so one device message can be
        // split across callbacks or several merged into one.
        byte[] buffer = new byte[1024];
        while (isRead) {
            int len = inputStream.read(buffer);
            // -1 means the device closed its side; leaving the loop lets the read thread clear
            // isConnect.
            if (len < 0) {
                isRead = false;
                Log.d(TAG, "run: tcp Read false;");
                break;
            }
            // Pass a copy trimmed to len, since the next read reuses buffer; the listener receives
            // len alongside the array.
            byte[] bytes = new byte[len];
            System.arraycopy(buffer, 0, bytes, 0, len);

            Log.d(TAG, "receive: " + CommonUtils.bytesToHexString(bytes));
            if (hnTcpReceiveInterface != null) {
                hnTcpReceiveInterface.tcpReceiveCallback(bytes, len);
            }
        }
    }

    /**
     * Blocks the calling thread, here the write thread, until mPauseLock is notified or the thread
     * is interrupted; an interrupt is printed and swallowed.
     */
    private void onPause() {
        synchronized (mPauseLock) {
            try {
                mPauseLock.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Each call starts its own thread, so two quick calls may reach the socket in either order.
     */
    public void sendMessage(byte[] bytes) {
        if (!isConnect) {
            return;
        }

        new Thread(() -> {
            // Read once: releaseResource may clear the field meanwhile.
            OutputStream outputStream = this.outputStream;
            if (outputStream != null) {
                try {
                    outputStream.write(bytes);
                    outputStream.flush();

                    Log.d(TAG, "sendMessage: " + CommonUtils.bytesToHexString(bytes));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    public boolean isConnect() {
        return isConnect;
    }

    public void releaseResource() {
        isConnect = false;
        isRead = false;
        isWrite = false;
        // Interrupting does not unblock a socket read; closing the streams and socket below is
        // what makes the read thread's read throw and end.
        writeThread.interrupt();
        readThread.interrupt();

        try {
            if (inputStream != null) {
                inputStream.close();
                inputStream = null;
            }

            if (outputStream != null) {
                outputStream.close();
                outputStream = null;
            }

            if (socket != null) {
                socket.close();
                socket = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, "releaseResource: HnTcp释放资源失败");
        }
    }

    public void setHnTcpReceiveInterface(HnTcpReceiveInterface hnTcpReceiveInterface) {
        this.hnTcpReceiveInterface = hnTcpReceiveInterface;
    }

    public void setHnTcpCreatedInterface(HnTcpCreatedInterface hnTcpCreatedInterface) {
        this.hnTcpCreatedInterface = hnTcpCreatedInterface;
    }
}
