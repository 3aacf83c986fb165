package drone;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.imageio.ImageIO;

/**
 * Stand-in for the drone, a device these machines lack. Its camera board listens on TCP 5252
 * (4-byte frames [code, value, 0xC0, code with its hex digits swapped], and "TIME ..." text) and,
 * between start-play and stop-play, streams M-JPEG pictures that it draws itself to the phone's
 * UDP port 5555. Its flight controller listens on UDP 5013 for the phone's 'h' frames and answers
 * with 'X' frames. Every answer is computed from what it receives.
 * <p>
 * Usage: java -cp target/classes drone.Drone [seconds] [--no-flight]; it stops by itself after
 * the given seconds (default 120). A line on standard input sends a report: sdformat, sdfull,
 * photo, record, occupied (camera board), rcphoto, rcrecord (remote control).
 */
public class Drone {
    static final double HOME_LAT = 22.5430000;
    static final double HOME_LON = 113.9360000;

    // camera board
    private ServerSocket serverSocket;
    private volatile Socket client;
    private OutputStream phoneOut;
    private volatile InetAddress phone;
    private volatile boolean isPlaying;
    private volatile boolean isRunning = true;
    private boolean isTfCard = true;
    private int flip;
    private int lens;
    private int frameId;
    public volatile int framesSent;

    // flight controller
    private DatagramSocket flightSocket;
    private volatile InetAddress flightPhone;
    private final long startTime = System.currentTimeMillis();
    private int lastFlags;
    private boolean isArmed;
    private boolean isFlying;
    private boolean isLanding;
    private boolean isGoingHome;
    private double altitude;
    private double lat = HOME_LAT;
    private double lon = HOME_LON;
    private double speed;
    private int roll = 128;
    private int pitch = 128;
    private int yaw = 128;
    private double heading;

    public static void main(String[] args) throws Exception {
        int seconds = args.length > 0 && !args[0].startsWith("--") ? Integer.parseInt(args[0]) : 120;
        Drone drone = new Drone();
        drone.startCameraBoard(5252);
        if (!String.join(" ", args).contains("--no-flight")) {
            drone.startFlightController(5013);
        }
        Thread input = new Thread(() -> {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(System.in))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    drone.command(line.trim());
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
        input.setDaemon(true);
        input.start();
        System.out.println("drone stand-in up for " + seconds + " s");
        Thread.sleep(seconds * 1000L);
        drone.stop();
        System.out.println("drone stand-in down: " + drone.framesSent + " video frames sent");
        System.exit(0);
    }

    public void startCameraBoard(int port) throws IOException {
        serverSocket = new ServerSocket(port);
        new Thread(() -> {
            while (isRunning) {
                try (Socket socket = serverSocket.accept()) {
                    client = socket;
                    synchronized (this) {
                        phoneOut = socket.getOutputStream();
                    }
                    phone = socket.getInetAddress();
                    log("phone connected from " + phone.getHostAddress());
                    DataInputStream in = new DataInputStream(socket.getInputStream());
                    while (isRunning) {
                        int code = in.readUnsignedByte();
                        if (code == 'T') {
                            // "TIME yyyy-MM-dd HH:mm:ss"
                            byte[] rest = new byte[23];
                            in.readFully(rest);
                            log("clock set: T" + new String(rest));
                            continue;
                        }
                        byte[] rest = new byte[3];
                        in.readFully(rest);
                        onCameraFrame(code, rest[0] & 0xff, rest[1] & 0xff, rest[2] & 0xff);
                    }
                } catch (IOException e) {
                    isPlaying = false;
                }
            }
        }).start();
        new Thread(this::streamVideo).start();
    }

    private void onCameraFrame(int code, int value, int marker, int check) throws IOException {
        if (marker != 0xc0 || check != swap(code)) {
            log("bad frame " + code + " " + value + " " + marker + " " + check);
            return;
        }
        switch (code) {
            case 0x01: // open connect: what the board is and its picture sizes (720p)
                report(0x32, 1);
                report(0x21, 2);
                report(0x31, 2);
                break;
            case 0x02:
            case 0x04:
                isPlaying = false;
                break;
            case 0x03:
                isPlaying = true;
                break;
            case 0x06:
                report(0x06, isTfCard ? 1 : 0);
                break;
            case 0x07:
                log("TF card photo taken");
                break;
            case 0x08:
                log("TF card recording " + (value == 1 ? "on" : "off"));
                break;
            case 0x0b:
                flip = value == 180 ? 180 : 0;
                report(0x0b, flip);
                break;
            case 0x0d:
                report(0x0d, 2);
                break;
            case 0x0e:
                report(0x0e, 0);
                break;
            case 0x10:
                report(0x10, 0);
                break;
            case 0x1b:
                log("flight control " + (value == 1 ? "on" : "off"));
                break;
            case 0x28:
                lens = value;
                report(0x28, lens);
                break;
            default:
                log("unknown code " + code);
        }
    }

    static int swap(int code) {
        return ((code & 0x0f) << 4) | ((code >> 4) & 0x0f);
    }

    public synchronized void report(int code, int value) throws IOException {
        if (phoneOut != null) {
            phoneOut.write(new byte[]{(byte) code, (byte) value, (byte) 0xc0, (byte) swap(code)});
            phoneOut.flush();
        }
    }

    /**
     * About 10 pictures a second while playing, each JPEG split into datagrams with the 9-byte
     * header: [1] data series, [2] frame id, [3] packet index, [4] packet count.
     */
    private void streamVideo() {
        try (DatagramSocket socket = new DatagramSocket()) {
            SimpleDateFormat clock = new SimpleDateFormat("HH:mm:ss");
            while (isRunning) {
                Thread.sleep(100);
                InetAddress to = phone;
                if (!isPlaying || to == null) {
                    continue;
                }
                BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
                Graphics2D g = image.createGraphics();
                g.setColor(Color.getHSBColor((frameId % 60) / 60f, 0.5f, 0.6f));
                g.fillRect(0, 0, 320, 240);
                g.setColor(Color.WHITE);
                g.fillRect((frameId * 4) % 320, 200, 16, 16);
                g.drawString("frame " + framesSent + "  " + clock.format(new Date()) + (flip == 180 ? "  flipped" : ""), 20, 120);
                g.dispose();
                ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                ImageIO.write(image, "jpg", jpeg);
                byte[] data = jpeg.toByteArray();
                int count = (data.length + 1399) / 1400;
                for (int i = 0; i < count; i++) {
                    int length = Math.min(1400, data.length - i * 1400);
                    byte[] packet = new byte[9 + length];
                    packet[1] = (byte) frameId;
                    packet[2] = (byte) frameId;
                    packet[3] = (byte) i;
                    packet[4] = (byte) count;
                    System.arraycopy(data, i * 1400, packet, 9, length);
                    socket.send(new DatagramPacket(packet, packet.length, to, 5555));
                }
                frameId = (frameId + 1) & 0xff;
                framesSent++;
            }
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
    }

    public void startFlightController(int port) throws IOException {
        flightSocket = new DatagramSocket(port);
        new Thread(() -> {
            byte[] buffer = new byte[100];
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            while (isRunning) {
                try {
                    flightSocket.receive(packet);
                    flightPhone = packet.getAddress();
                    byte[] frame = new byte[packet.getLength()];
                    System.arraycopy(buffer, 0, frame, 0, frame.length);
                    onFlightFrame(frame);
                } catch (IOException e) {
                    return;
                }
            }
        }).start();
        new Thread(() -> {
            while (isRunning) {
                try {
                    Thread.sleep(500);
                    sendFlight(realTimeOne());
                    sendFlight(realTimeTwo());
                } catch (InterruptedException | IOException e) {
                    return;
                }
            }
        }).start();
    }

    private synchronized void onFlightFrame(byte[] f) throws IOException {
        if (f.length < 4 || f[0] != 'h' || f.length != (f[2] & 0xff) + 4) {
            log("bad flight frame length " + f.length);
            return;
        }
        int xor = 0;
        for (int i = 1; i < f.length - 1; i++) {
            xor ^= f[i];
        }
        if ((byte) xor != f[f.length - 1]) {
            log("bad flight frame xor");
            return;
        }
        switch (f[1]) {
            case 0x01:
                control(f);
                break;
            case 0x02:
                log("follow " + readCoordinate(f, 7) + "," + readCoordinate(f, 3));
                break;
            case 0x03:
                int radius = ((f[13] & 0xf0) >> 4) | ((f[14] & 0x0f) << 4);
                log("orbit around " + readCoordinate(f, 7) + "," + readCoordinate(f, 3) + " radius " + radius);
                sendFlight(new byte[]{'X', (byte) 0x83, 1, (byte) (radius > 0 ? 1 : 0)});
                break;
            case 0x04:
                int number = f[11] & 0x1f;
                log("waypoint " + number + " at " + readCoordinate(f, 7) + "," + readCoordinate(f, 3));
                sendFlight(new byte[]{'X', (byte) 0x84, 1, (byte) number});
                break;
            default:
                log("unknown flight id " + f[1]);
        }
    }

    /**
     * The control frame: sticks and flags. Lock/unlock, take-off, land, return and stop act on
     * their rising edge; the throttle moves the altitude while flying.
     */
    private void control(byte[] f) {
        roll = f[3] & 0xff;
        pitch = f[4] & 0xff;
        int throttle = f[5] & 0xff;
        yaw = f[6] & 0xff;
        int flags = f[9] & 0xff;
        int rising = flags & ~lastFlags;
        lastFlags = flags;
        if ((rising & 0x04) != 0) {
            isArmed = !isArmed || isFlying;
            log(isArmed ? "unlocked" : "locked");
        }
        if ((rising & 0x08) != 0 && isArmed) {
            isFlying = true;
            isLanding = false;
            altitude = Math.max(altitude, 1.5);
            log("take-off");
        }
        if ((rising & 0x10) != 0 && isFlying) {
            isLanding = true;
            log("landing");
        }
        if ((rising & 0x20) != 0 && isFlying) {
            isGoingHome = true;
            log("returning home");
        }
        if ((rising & 0x40) != 0) {
            isFlying = isLanding = isGoingHome = isArmed = false;
            altitude = 0;
            log("stopped");
        }
        if (!isFlying) {
            speed = 0;
            return;
        }
        double dt = 0.05;
        altitude = Math.max(0, altitude + (isLanding ? -1 : (throttle - 128) / 64.0) * dt);
        if (isLanding && altitude == 0) {
            isFlying = isLanding = isGoingHome = false;
            log("landed");
        }
        heading = (heading + (yaw - 128) / 128.0 * 90 * dt + 360) % 360;
        double north = (pitch - 128) / 128.0 * 5;
        double east = (roll - 128) / 128.0 * 5;
        if (isGoingHome) {
            double dn = (HOME_LAT - lat) * 111320;
            double de = (HOME_LON - lon) * 111320 * Math.cos(Math.toRadians(lat));
            double d = Math.hypot(dn, de);
            north = d < 1 ? 0 : dn / d * 5;
            east = d < 1 ? 0 : de / d * 5;
            isLanding = d < 1;
        }
        speed = Math.hypot(north, east);
        lat += north * dt / 111320;
        lon += east * dt / (111320 * Math.cos(Math.toRadians(lat)));
    }

    private static double readCoordinate(byte[] f, int offset) {
        int raw = (f[offset] & 0xff) | (f[offset + 1] & 0xff) << 8 | (f[offset + 2] & 0xff) << 16 | f[offset + 3] << 24;
        return raw / 1e7;
    }

    /**
     * Real-time 1 (0x8b): attitude, sensors, battery, flags and satellites, packed the way
     * GPSProtocal unpacks them.
     */
    synchronized byte[] realTimeOne() {
        long seconds = (System.currentTimeMillis() - startTime) / 1000;
        // the sticks tilt it, and it sways a little while it hovers
        double sway = Math.sin((System.currentTimeMillis() - startTime) / 700.0) * 2;
        int attRoll = (int) Math.round((roll - 128) / 128.0 * 30 + sway) + 180;
        int attPitch = (int) Math.round((pitch - 128) / 128.0 * 30 - sway) + 180;
        int attYaw = (int) heading;
        int battery = (int) Math.max(0, 100 - seconds / 10);
        int satellites = (int) Math.min(12, seconds + 4);
        int quality = satellites * 8;
        byte[] b = new byte[14];
        b[0] = 'X';
        b[1] = (byte) 0x8b;
        b[2] = 11;
        b[3] = (byte) attRoll;
        b[4] = (byte) ((attRoll >> 8) & 0x01 | (attPitch & 0x7f) << 1);
        b[5] = (byte) ((attPitch >> 7) & 0x03 | (attYaw & 0x3f) << 2);
        b[6] = (byte) ((attYaw >> 6) & 0x07 | 0x78);
        b[7] = 0;
        b[8] = (byte) ((battery & 0x3f) << 2);
        b[9] = (byte) ((battery >> 6) & 0x01 | (battery < 20 ? 1 : 0) << 1 | (isArmed ? 1 : 0) << 6);
        b[10] = (byte) ((isFlying ? (isGoingHome ? 3 : isLanding ? 2 : 1) : 0) | (isGoingHome ? 1 : 0) << 4);
        b[11] = (byte) ((isFlying ? 1 : 0) << 2 | (isLanding ? 1 : 0) << 3 | (!isFlying ? 1 : 0) << 4 | (satellites & 0x07) << 5);
        b[12] = (byte) ((satellites >> 3) & 0x03 | (satellites >= 6 ? 1 : 0) << 2 | (quality & 0x1f) << 3);
        b[13] = (byte) ((quality >> 5) & 0x03 | 1 << 2);
        return b;
    }

    /**
     * Real-time 2 (0x8c): position, altitude, distance from home, speed.
     */
    synchronized byte[] realTimeTwo() {
        int rawLon = (int) Math.round(lon * 1e7);
        int rawLat = (int) Math.round(lat * 1e7);
        int alt = (int) Math.round(altitude) + 1000;
        double dn = (lat - HOME_LAT) * 111320;
        double de = (lon - HOME_LON) * 111320 * Math.cos(Math.toRadians(lat));
        int distance = (int) Math.min(0x1fff, Math.hypot(dn, de));
        int horizontal = (int) Math.min(127, speed);
        byte[] b = new byte[16];
        b[0] = 'X';
        b[1] = (byte) 0x8c;
        b[2] = 13;
        for (int i = 0; i < 4; i++) {
            b[3 + i] = (byte) (rawLon >> (8 * i));
            b[7 + i] = (byte) (rawLat >> (8 * i));
        }
        b[11] = (byte) alt;
        b[12] = (byte) ((alt >> 8) & 0x0f | (distance & 0x0f) << 4);
        b[13] = (byte) (distance >> 4);
        b[14] = (byte) ((distance >> 12) & 0x01 | horizontal << 1);
        b[15] = (byte) (isFlying ? (pitch - 128) / 26 : 0);
        return b;
    }

    private void sendFlight(byte[] frame) throws IOException {
        InetAddress to = flightPhone;
        if (to != null) {
            flightSocket.send(new DatagramPacket(frame, frame.length, to, 5013));
        }
    }

    public void command(String line) throws IOException {
        switch (line) {
            case "sdformat":
                report(0x16, 1);
                break;
            case "sdfull":
                report(0x17, 1);
                break;
            case "photo":
                report(0x18, 1);
                break;
            case "record":
                report(0x19, 1);
                break;
            case "occupied":
                report(0x10, 1);
                break;
            case "rcphoto":
                sendFlight(new byte[]{'X', (byte) 0x8e, 2, 1, 0});
                break;
            case "rcrecord":
                sendFlight(new byte[]{'X', (byte) 0x8e, 2, 0, 1});
                break;
            default:
                log("commands: sdformat sdfull photo record occupied rcphoto rcrecord");
        }
    }

    public void stop() throws IOException {
        isRunning = false;
        serverSocket.close();
        if (client != null) {
            client.close();
        }
        if (flightSocket != null) {
            flightSocket.close();
        }
    }

    private static void log(String text) {
        System.out.println("[drone] " + text);
    }
}
