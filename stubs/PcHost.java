/*
 * STAND-IN for the host program that runs on each PC, and for that PC's screen, camera and sound.
 * It is not the real program: a small replacement for running and testing the app on this
 * machine. Everything it serves comes from what it is asked and what it holds:
 *
 * - a desktop that it draws itself: two monitors of 800x600 side by side, its windows, the
 *   pointer and the last input it got; streamed as JPEG (46 for 45, one 43 for each 42, paced),
 *   the asked quality giving the JPEG quality; the video window (110/111/112/113) streams the
 *   320x240 region of the desktop around the asked point;
 * - input (11 to 36, 85 to 89) applied to that desktop and printed on the console;
 * - the real processes of this machine (50); 51 and 52 end one, 53 to 58 renice it;
 * - its own windows (60), which 61 to 67 show, hide, minimise, maximise, restore, raise, close;
 * - the actions in a plain file (70; one "name = shell command" a line), run on 71;
 * - a camera picture made for each frame, a moving pattern with the time (83, 84, 80, 81);
 * - two sound sources, test tones, sent as PCM in the asked format (100 to 104);
 * - 90 stops every stream and keeps the session.
 *
 * It announces itself to the relay hub (tag 5, its address on this machine's loopback) and
 * checks each client with the app's challenge and response (SHA-1 of user+password+challenge).
 *
 * Run: java stubs/PcHost.java NAME USER PASSWORD PORT [--no-direct] [--auth-password P]
 *                             [--actions FILE] [--relay HOST:PORT]
 *   --no-direct      listen on no port: clients reach it only through the relay hub
 *   --auth-password  check clients against P, as a PC whose host program holds an older password
 * TLS key: stubs/standin.p12, made by stubs/start.sh.
 */
import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.*;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.List;
import javax.imageio.*;
import javax.imageio.stream.MemoryCacheImageOutputStream;
import javax.net.ssl.*;

public class PcHost {
    static final int NONE = 0x30, TEXT = 0x31, BINARY = 0x32;
    static final int MW = 800, MH = 600, MONITORS = 2, VW = 320, VH = 240, CW = 320, CH = 240;
    static final float[] JPEG_QUALITY = {0.2f, 0.35f, 0.5f, 0.7f, 0.9f};
    static final int[] NICE = {-20, -10, -5, 0, 5, 19};

    static String name, user, password, authPassword, actionsFile = "stubs/actions.txt", relay = "localhost:443";
    static int port;
    static boolean direct = true;

    public static void main(String[] a) throws Exception {
        name = a[0];
        user = a[1];
        password = authPassword = a[2];
        port = Integer.parseInt(a[3]);
        for (int i = 4; i < a.length; i++) {
            if (a[i].equals("--no-direct")) direct = false;
            else if (a[i].equals("--auth-password")) authPassword = a[++i];
            else if (a[i].equals("--actions")) actionsFile = a[++i];
            else if (a[i].equals("--relay")) relay = a[++i];
        }
        System.setProperty("java.awt.headless", "true");
        if (direct) {
            ServerSocket server = serverContext().getServerSocketFactory().createServerSocket(port);
            log("listening on port " + port);
            new Thread(() -> {
                while (true) {
                    try {
                        Socket s = server.accept();
                        new Thread(new Session(s)).start();
                    } catch (IOException ex) { log("accept: " + ex); }
                }
            }).start();
        }
        announce();
    }

    // ------------------------------------------------------------------ relay link

    /** Keeps an announcement open at the relay; a tag 8 on it turns it into a client session. */
    static void announce() throws Exception {
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(null, new TrustManager[] {new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] c, String t) {}
            public void checkServerTrusted(X509Certificate[] c, String t) {}
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        }}, null);
        String[] hp = relay.split(":");
        while (true) {
            try {
                Socket s = ctx.getSocketFactory().createSocket(hp[0], Integer.parseInt(hp[1]));
                s.setTcpNoDelay(true);
                DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
                Map<String, String> v = new LinkedHashMap<>();
                v.put("account-token", sha1(user + "+" + password));
                v.put("host-name", name);
                v.put("port", String.valueOf(port));
                v.put("host-ips", "127.0.0.1");
                Frame.text(5, v).write(s.getOutputStream());
                if (Frame.read(in).tag != 6) throw new IOException("relay refused the announcement");
                log("announced to the relay at " + relay);
                Frame f;
                while ((f = Frame.read(in)).tag != 8) {
                    if (f.tag == 1) Frame.none(2).write(s.getOutputStream());
                }
                log("hosted client through the relay");
                new Thread(new Session(s, in)).start();
            } catch (IOException ex) {
                Thread.sleep(2000);
            }
        }
    }

    static SSLContext serverContext() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("standin.key", "stubs/standin.p12"))) {
            ks.load(in, "standin".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "standin".toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    static String sha1(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (NoSuchAlgorithmException ex) { throw new IllegalStateException(ex); }
    }

    static void log(String s) {
        System.out.println("[" + name + "] " + s);
    }

    // ------------------------------------------------------------------ the desktop

    static class Win {
        int id;
        String title;
        Rectangle bounds;
        Color color;
        boolean hidden, minimized, maximized;

        Win(int id, String title, int x, int y, int w, int h, Color color) {
            this.id = id; this.title = title; this.bounds = new Rectangle(x, y, w, h); this.color = color;
        }

        Rectangle shown() {
            if (!maximized) return bounds;
            int m = Math.max(0, Math.min(MONITORS - 1, bounds.x / MW));
            return new Rectangle(m * MW, 0, MW, MH - 30);
        }

        boolean visible() { return !hidden && !minimized; }

        String state() { return hidden ? "hidden" : minimized ? "minimised" : maximized ? "maximised" : "normal"; }
    }

    static final List<Win> windows = new ArrayList<>(List.of(
        new Win(101, "Notepad - notes.txt", 60, 60, 420, 300, new Color(0xFFF8DC)),
        new Win(102, "Calculator", 520, 120, 220, 300, new Color(0xE0E0E0)),
        new Win(103, "File Explorer", 860, 80, 500, 340, new Color(0xDDEEFF)),
        new Win(104, "Terminal", 1000, 300, 460, 220, new Color(0x202020))));
    static int pointerX = 400, pointerY = 300, heldMods = 0;
    static boolean leftDown, middleDown;
    static String lastInput = "(no input yet)";
    static final StringBuilder typed = new StringBuilder();
    static Win picked;

    static synchronized BufferedImage desktop() {
        BufferedImage img = new BufferedImage(MW * MONITORS, MH, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        for (int m = 0; m < MONITORS; m++) {
            g.setColor(m == 0 ? new Color(0x2E6F8E) : new Color(0x5B4A8B));
            g.fillRect(m * MW, 0, MW, MH);
            g.setColor(new Color(0x1B1B1B));
            g.fillRect(m * MW, MH - 30, MW, 30);
            g.setColor(Color.WHITE);
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 14));
            g.drawString(name + " - monitor " + (m + 1), m * MW + 10, MH - 10);
        }
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 14));
        int tx = 300;
        for (Win w : windows)
            if (w.minimized && !w.hidden) { g.setColor(Color.LIGHT_GRAY); g.drawString("[" + w.title + "]", tx, MH - 10); tx += 170; }
        for (Win w : windows) {
            if (!w.visible()) continue;
            Rectangle r = w.shown();
            g.setColor(w.color);
            g.fillRect(r.x, r.y, r.width, r.height);
            g.setColor(w == windows.get(windows.size() - 1) ? new Color(0x0050A0) : new Color(0x707070));
            g.fillRect(r.x, r.y, r.width, 24);
            g.setColor(Color.WHITE);
            g.drawString(w.title, r.x + 8, r.y + 17);
            if (w.id == 101) {
                g.setColor(Color.BLACK);
                String[] lines = typed.toString().split("\n", -1);
                for (int i = Math.max(0, lines.length - 12), y = r.y + 44; i < lines.length; i++, y += 18)
                    g.drawString(lines[i], r.x + 8, y);
            }
        }
        g.setColor(Color.WHITE);
        g.drawString("Last input: " + lastInput, 10, 20);
        g.setColor(leftDown ? Color.RED : Color.WHITE);
        g.fillPolygon(new int[] {pointerX, pointerX, pointerX + 12}, new int[] {pointerY, pointerY + 18, pointerY + 12}, 3);
        g.setColor(Color.BLACK);
        g.drawPolygon(new int[] {pointerX, pointerX, pointerX + 12}, new int[] {pointerY, pointerY + 18, pointerY + 12}, 3);
        g.dispose();
        return img;
    }

    static Win windowAt(int x, int y) {
        for (int i = windows.size() - 1; i >= 0; i--)
            if (windows.get(i).visible() && windows.get(i).shown().contains(x, y)) return windows.get(i);
        return null;
    }

    static Win windowById(String id) {
        for (Win w : windows) if (String.valueOf(w.id).equals(id.trim())) return w;
        return null;
    }

    static String where() {
        Win w = windowAt(pointerX, pointerY);
        return "(" + pointerX + "," + pointerY + ")" + (w != null ? " on " + w.title : "");
    }

    static synchronized void input(String what) {
        lastInput = what;
        log("input: " + what);
    }

    static String mods(int m) {
        return ((m & 2) != 0 ? "Ctrl+" : "") + ((m & 1) != 0 ? "Alt+" : "") + ((m & 4) != 0 ? "Shift+" : "") + ((m & 8) != 0 ? "Win+" : "");
    }

    static String vk(int vk) {
        if (vk >= 0x70 && vk <= 0x87) return "F" + (vk - 0x6F);
        if ((vk >= 0x30 && vk <= 0x39) || (vk >= 0x41 && vk <= 0x5A)) return String.valueOf((char) vk);
        switch (vk) {
            case 0x08: return "Backspace"; case 0x09: return "Tab"; case 0x0D: return "Enter"; case 0x13: return "Pause";
            case 0x1B: return "Esc"; case 0x20: return "Space"; case 0x21: return "PageUp"; case 0x22: return "PageDown";
            case 0x23: return "End"; case 0x24: return "Home"; case 0x25: return "Left"; case 0x26: return "Up";
            case 0x27: return "Right"; case 0x28: return "Down"; case 0x2C: return "PrintScreen";
            case 0x2D: return "Insert"; case 0x2E: return "Delete"; case 0x5B: return "Win"; case 0x5D: return "Menu";
            case 0x91: return "ScrollLock"; case 0xA4: return "Alt"; case 0xAD: return "Mute"; case 0xAE: return "VolumeDown";
            case 0xAF: return "VolumeUp"; case 0xB0: return "NextTrack"; case 0xB1: return "PreviousTrack"; case 0xB2: return "Stop";
            case 0xB3: return "PlayPause"; case 0xB4: return "Mail";
            default: return "VK 0x" + Integer.toHexString(vk);
        }
    }

    /** Applies one input message to the desktop; the video window's points are relative to its region. */
    static synchronized void apply(int tag, short[] s, Point videoOrigin) {
        int x = s.length >= 2 ? s[0] : 0, y = s.length >= 2 ? s[1] : 0;
        if (videoOrigin != null && s.length >= 2) { x += videoOrigin.x; y += videoOrigin.y; }
        switch (tag) {
            case 11: pointerX = clampX(pointerX + s[0]); pointerY = clampY(pointerY + s[1]); input("pointer moved by (" + s[0] + "," + s[1] + ") to " + where()); break;
            case 12: pointerX = clampX(x); pointerY = clampY(y); input("pointer at " + where()); break;
            case 13: leftDown = true; input("left button down at " + where()); break;
            case 14: leftDown = false; input("left button up at " + where()); break;
            case 17:
                if (s.length >= 2) { pointerX = clampX(x); pointerY = clampY(y); }
                raise(windowAt(pointerX, pointerY));
                input(mods(heldMods) + "left click at " + where()); break;
            case 18: input(mods(heldMods) + "right click at " + where()); break;
            case 19: input("wheel up at " + where()); break;
            case 20: input("wheel down at " + where()); break;
            case 21: input("wheel left at " + where()); break;
            case 22: input("wheel right at " + where()); break;
            case 23: middleDown = true; input("middle button down at " + where()); break;
            case 24: middleDown = false; input("middle button up at " + where()); break;
            case 25: input(mods(heldMods) + "middle click at " + where()); break;
            case 30: {
                int flags = s[1];
                if ((flags & 0x40) != 0) {
                    int k = s[0] & 0xFFFF;
                    if (k == 0x0D) typed.append('\n');
                    else if (k == 0x08) { if (typed.length() > 0) typed.setLength(typed.length() - 1); }
                    else if (k == 0x09) typed.append('\t');
                    else if (k == 0x20B) typed.append('_');
                    input("typed " + mods(flags & 0xF) + (k == 0x20B ? "_" : vk(k)));
                } else {
                    char c = (char) s[0];
                    if ((flags & 0xF) == 0) typed.append(c);
                    input("typed " + mods(flags) + "'" + c + "'");
                }
                break;
            }
            case 31:
                input("key " + mods(s[1]) + vk(s[0] & 0xFFFF) + ((s[0] == 0x2E && s[1] == 3) ? " (secure attention)" : ""));
                if ((s[1] & 0xF) == 0 && s[0] == 0x0D) typed.append('\n');
                break;
            case 32: heldMods |= s[s.length - 1]; input("modifiers down " + mods(s[s.length - 1])); break;
            case 33: heldMods &= ~s[s.length - 1]; input("modifiers up " + mods(s[s.length - 1])); break;
            case 35: input("key down " + vk(s[0] & 0xFFFF)); break;
            case 36: input("key up " + vk(s[0] & 0xFFFF)); break;
            case 85: case 86: case 87: {
                Win w = windowAt(x, y);
                if (w != null) {
                    w.minimized = tag == 85;
                    w.maximized = tag == 86;
                }
                input((tag == 85 ? "minimise " : tag == 86 ? "maximise " : "restore ") + (w != null ? w.title : "nothing") + " at (" + x + "," + y + ")");
                break;
            }
            case 88: case 89:
                if (s.length == 4) {
                    picked = windowAt(x, y);
                    input("picked " + (picked != null ? picked.title : "nothing") + (tag == 88 ? " to move" : " to size"));
                } else if (picked != null && s.length == 2) {
                    if (tag == 88) picked.bounds.translate(s[0], s[1]);
                    else picked.bounds.setSize(Math.max(80, picked.bounds.width + s[0]), Math.max(40, picked.bounds.height + s[1]));
                    input((tag == 88 ? "moved " : "sized ") + picked.title + " to " + picked.bounds.x + "," + picked.bounds.y + " " + picked.bounds.width + "x" + picked.bounds.height);
                }
                break;
        }
    }

    static int clampX(int x) { return Math.max(0, Math.min(MW * MONITORS - 1, x)); }

    static int clampY(int y) { return Math.max(0, Math.min(MH - 1, y)); }

    static void raise(Win w) {
        if (w != null) { windows.remove(w); windows.add(w); }
    }

    static synchronized String windowCommand(int tag, String id) {
        Win w = windowById(id);
        if (w == null) return "no window " + id;
        switch (tag) {
            case 61: w.hidden = false; break;
            case 62: w.hidden = true; break;
            case 63: w.minimized = true; break;
            case 64: w.minimized = false; w.maximized = true; break;
            case 65: w.minimized = false; w.maximized = false; break;
            case 66: w.minimized = false; w.hidden = false; raise(w); break;
            case 67: windows.remove(w); return "closed " + w.title;
        }
        return w.title + " is now " + w.state();
    }

    static synchronized String windowList() {
        StringBuilder sb = new StringBuilder();
        for (Win w : windows) sb.append(sb.length() > 0 ? "\n" : "").append(w.title).append(',').append(w.id);
        return sb.toString();
    }

    // ------------------------------------------------------------------ processes and actions

    static String processList() {
        StringBuilder sb = new StringBuilder();
        ProcessHandle.allProcesses().forEach(p -> p.info().commandLine().ifPresent(c -> {
            if (c.length() > 80) c = c.substring(0, 80);
            sb.append(sb.length() > 0 ? "\n" : "").append(c.replace('\n', ' ')).append(',').append(p.pid());
        }));
        return sb.toString();
    }

    static String processCommand(int tag, String id) {
        Optional<ProcessHandle> p = ProcessHandle.of(Long.parseLong(id.trim()));
        if (p.isEmpty()) return "no process " + id;
        if (tag == 51) return "terminate " + id + ": " + p.get().destroyForcibly();
        if (tag == 52) return "close " + id + ": " + p.get().destroy();
        int nice = NICE[tag - 53];
        try {
            int rc = new ProcessBuilder("renice", "-n", String.valueOf(nice), "-p", id.trim()).inheritIO().start().waitFor();
            return "renice " + id + " to " + nice + (rc == 0 ? "" : " failed");
        } catch (Exception ex) { return "renice " + id + ": " + ex; }
    }

    static Map<String, String> actions() {
        Map<String, String> m = new LinkedHashMap<>();
        try {
            for (String line : Files.readAllLines(Paths.get(actionsFile))) {
                int i = line.indexOf('=');
                if (i > 0 && !line.startsWith("#")) m.put(line.substring(0, i).trim(), line.substring(i + 1).trim());
            }
        } catch (IOException ex) { log("no actions: " + ex); }
        return m;
    }

    // ------------------------------------------------------------------ pictures and sound

    static byte[] jpeg(BufferedImage img, int quality) {
        try {
            ImageWriter w = ImageIO.getImageWritersByFormatName("jpeg").next();
            ImageWriteParam p = w.getDefaultWriteParam();
            p.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            p.setCompressionQuality(JPEG_QUALITY[Math.max(0, Math.min(4, quality))]);
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            try (MemoryCacheImageOutputStream out = new MemoryCacheImageOutputStream(b)) {
                w.setOutput(out);
                w.write(null, new IIOImage(img, null, null), p);
            }
            w.dispose();
            return b.toByteArray();
        } catch (IOException ex) { throw new UncheckedIOException(ex); }
    }

    static BufferedImage camera(int frame) {
        BufferedImage img = new BufferedImage(CW, CH, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        for (int i = 0; i < 8; i++) {
            g.setColor(Color.getHSBColor(((frame * 3 + i * 32) % 256) / 256f, 0.6f, 0.9f));
            g.fillRect(i * CW / 8, 0, CW / 8, CH);
        }
        g.setColor(Color.BLACK);
        g.fillOval((frame * 7) % (CW - 40), CH / 2 - 20, 40, 40);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 16));
        g.drawString(name + " camera " + new SimpleDateFormat("HH:mm:ss").format(new Date()) + " #" + frame, 10, 24);
        g.dispose();
        return img;
    }

    /** 100 ms of the source's tone in the asked format: 8-bit unsigned or 16-bit signed little-endian. */
    static byte[] pcm(String device, int rate, int bits, int channels, long first) {
        int n = rate / 10, bytes = bits / 8;
        byte[] b = new byte[n * channels * bytes];
        for (int i = 0; i < n; i++) {
            double t = (first + i) / (double) rate;
            double v = device.equals("chord")
                ? (Math.sin(2 * Math.PI * 262 * t) + Math.sin(2 * Math.PI * 330 * t) + Math.sin(2 * Math.PI * 392 * t)) / 3
                : Math.sin(2 * Math.PI * 440 * t);
            for (int c = 0; c < channels; c++) {
                int o = (i * channels + c) * bytes;
                if (bits == 8) b[o] = (byte) (128 + (int) (v * 100));
                else { int s = (int) (v * 12000); b[o] = (byte) s; b[o + 1] = (byte) (s >> 8); }
            }
        }
        return b;
    }

    // ------------------------------------------------------------------ a client session

    static class Session implements Runnable {
        final Socket socket;
        DataInputStream in;
        OutputStream out;
        volatile boolean screenWanted, videoWanted, camWanted, open = true;
        volatile int monitor, quality = 2, camQuality = 2, frame;
        volatile Point video;
        volatile Thread audio;
        boolean videoMode;

        Session(Socket s) { socket = s; }

        Session(Socket s, DataInputStream in) { socket = s; this.in = in; }

        public void run() {
            try {
                socket.setTcpNoDelay(true);
                if (in == null) in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                out = socket.getOutputStream();
                if (!authenticate()) { log("client failed authentication"); socket.close(); return; }
                log("client authenticated");
                Thread pacer = new Thread(this::pace);
                pacer.start();
                while (true) handle(Frame.read(in));
            } catch (IOException ex) {
                log("client left");
            } finally {
                open = false;
                stopStreams();
                try { socket.close(); } catch (IOException ex) {}
            }
        }

        boolean authenticate() throws IOException {
            Frame f = Frame.read(in);
            if (f.tag != 9) return false;
            String challenge = Long.toHexString(new SecureRandom().nextLong());
            Map<String, String> v = new LinkedHashMap<>();
            v.put("authentication-response", sha1(user + "+" + authPassword + "+" + f.values().get("authentication-challenge")));
            v.put("authentication-challenge", challenge);
            Frame.text(10, v).write(out);
            do f = Frame.read(in); while (f.tag == 9);
            return f.tag == 10 && sha1(user + "+" + authPassword + "+" + challenge).equals(f.values().get("authentication-response"));
        }

        void handle(Frame f) throws IOException {
            short[] s = f.shorts;
            switch (f.tag) {
                case 45:
                    videoMode = false;
                    monitor = Math.max(0, Math.min(MONITORS - 1, s[3]));
                    quality = s[6];
                    log("screen of monitor " + (monitor + 1) + " at quality " + quality + " for a " + s[4] + "x" + s[5] + " view");
                    send(BINARY, 46, new short[] {0, 0, MW, MH, MW, MH, MONITORS, (short) (monitor * MW), 0}, jpeg(monitorImage(), quality));
                    break;
                case 42: screenWanted = true; break;
                case 110: {
                    videoMode = true;
                    int x = Math.max(0, Math.min(MW * MONITORS - VW, s[0] - VW / 2)), y = Math.max(0, Math.min(MH - VH, s[1] - VH / 2));
                    video = new Point(x, y);
                    log("video of the region at (" + x + "," + y + ")");
                    send(BINARY, 111, new short[] {0, 0, VW, VH, VW, VH}, jpeg(desktop().getSubimage(x, y, VW, VH), quality));
                    break;
                }
                case 112: videoWanted = video != null; break;
                case 83:
                    camQuality = s[1];
                    log("camera at quality " + camQuality);
                    send(BINARY, 84, new short[] {0, 0, CW, CH}, jpeg(camera(frame++), camQuality));
                    break;
                case 80: camWanted = true; break;
                case 100: {
                    Map<String, String> v = new LinkedHashMap<>();
                    v.put("tone", "Test Tone 440 Hz");
                    v.put("chord", "Test Chord C-E-G");
                    send(TEXT, 101, new short[0], Frame.text(0, v).data);
                    break;
                }
                case 102: startAudio(f.values().getOrDefault("device", "tone"), s[0] & 0xFFFF, s[1], s[2]); break;
                case 104: stopAudio(); break;
                case 90: log("reset"); stopStreams(); break;
                case 50: send(BINARY, 50, new short[0], processList().getBytes(StandardCharsets.UTF_8)); break;
                case 51: case 52: case 53: case 54: case 55: case 56: case 57: case 58:
                    log(processCommand(f.tag, new String(f.data, StandardCharsets.UTF_8))); break;
                case 60: send(BINARY, 60, new short[0], windowList().getBytes(StandardCharsets.UTF_8)); break;
                case 61: case 62: case 63: case 64: case 65: case 66: case 67:
                    log(windowCommand(f.tag, new String(f.data, StandardCharsets.UTF_8))); break;
                case 70:
                    send(BINARY, 70, new short[0], String.join("\n", actions().keySet()).getBytes(StandardCharsets.UTF_8));
                    Frame.none(1).write(out);
                    break;
                case 71: {
                    String act = new String(f.data, StandardCharsets.UTF_8), cmd = actions().get(act);
                    log("action " + act + (cmd == null ? ": unknown" : ": " + cmd));
                    if (cmd != null) new ProcessBuilder("sh", "-c", cmd).inheritIO().start();
                    break;
                }
                case 2: break;
                default:
                    if ((f.tag >= 11 && f.tag <= 36) || (f.tag >= 85 && f.tag <= 89)) apply(f.tag, s, videoMode ? video : null);
            }
        }

        BufferedImage monitorImage() {
            return desktop().getSubimage(monitor * MW, 0, MW, MH);
        }

        /** Answers the outstanding frame requests, at most five frames a second each. */
        void pace() {
            try {
                while (open) {
                    Thread.sleep(200);
                    if (screenWanted) { screenWanted = false; send(BINARY, 43, new short[] {0, 0, MW, MH}, jpeg(monitorImage(), quality)); }
                    if (videoWanted) {
                        videoWanted = false;
                        Point v = video;
                        send(BINARY, 113, new short[] {0, 0, VW, VH}, jpeg(desktop().getSubimage(v.x, v.y, VW, VH), quality));
                    }
                    if (camWanted) { camWanted = false; send(BINARY, 81, new short[] {0, 0, CW, CH}, jpeg(camera(frame++), camQuality)); }
                }
            } catch (Exception ex) {}
        }

        void startAudio(String device, int rate, int bits, int channels) {
            stopAudio();
            log("sound from " + device + ": " + rate + " Hz, " + bits + " bit, " + channels + " channel(s)");
            Thread t = new Thread(() -> {
                long at = 0;
                try {
                    while (audio == Thread.currentThread()) {
                        send(BINARY, 103, new short[0], pcm(device, rate, bits, channels, at));
                        at += rate / 10;
                        Thread.sleep(100);
                    }
                } catch (Exception ex) {}
            });
            audio = t;
            t.start();
        }

        void stopAudio() {
            if (audio != null) log("sound stopped");
            audio = null;
        }

        void stopStreams() {
            screenWanted = videoWanted = camWanted = false;
            video = null;
            stopAudio();
            synchronized (PcHost.class) { leftDown = middleDown = false; heldMods = 0; }
        }

        void send(int format, int tag, short[] shorts, byte[] data) throws IOException {
            Frame f = new Frame();
            f.format = format; f.tag = tag; f.shorts = shorts; f.data = data;
            f.write(out);
        }
    }

    static class Frame {
        int format, tag;
        short[] shorts = new short[0];
        byte[] data = new byte[0];

        static Frame read(DataInputStream in) throws IOException {
            Frame f = new Frame();
            int h = in.readInt();
            f.format = h >>> 24;
            f.tag = h & 0xFFFF;
            int len = f.format == NONE ? 0 : in.readInt();
            f.shorts = new short[(h >> 16) & 0xFF];
            for (int i = 0; i < f.shorts.length; i++) f.shorts[i] = in.readShort();
            f.data = new byte[len];
            in.readFully(f.data);
            return f;
        }

        static Frame none(int tag) {
            Frame f = new Frame();
            f.format = NONE; f.tag = tag;
            return f;
        }

        static Frame text(int tag, Map<String, String> values) {
            Frame f = new Frame();
            f.format = TEXT; f.tag = tag;
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, String> e : values.entrySet())
                sb.append(sb.length() > 0 ? "\n" : "").append(e.getKey()).append(':').append(e.getValue());
            f.data = sb.toString().getBytes(StandardCharsets.UTF_8);
            return f;
        }

        Map<String, String> values() {
            Map<String, String> m = new HashMap<>();
            for (String line : new String(data, StandardCharsets.UTF_8).split("\n")) {
                int i = line.indexOf(':');
                if (i > 0) m.put(line.substring(0, i).trim(), line.substring(i + 1));
            }
            return m;
        }

        void write(OutputStream out) throws IOException {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(b);
            d.writeInt(format << 24 | shorts.length << 16 | tag);
            if (format != NONE) d.writeInt(data.length);
            for (short s : shorts) d.writeShort(s);
            d.write(data);
            synchronized (out) { out.write(b.toByteArray()); out.flush(); }
        }
    }
}
