/*
 * STAND-IN for the relay hub, the server on port 443 that the app asks for the user's PCs and
 * that relays hosted connections. It is not the real service: a small replacement for running
 * and testing the app on this machine.
 *
 * - A PC host announces itself with tag 5 (account-token, host-name, port, host-ips) and gets 6;
 *   the hub keeps the announcement link open, keyed by account token and host name.
 * - A client's tag 3 is answered with tag 4 listing the hosts announced under the client's
 *   account token ("hosts" only when there are some; no "server-ips"). Every client is answered
 *   as unlicensed (limit-bandwidth), whatever licence key it sends.
 * - A client's tag 7 (host-name) hands the client to that host: tag 8 goes to the host over its
 *   announcement link, then bytes are copied both ways until either side closes.
 *
 * Frames as in shared/protocol.md: big-endian int32 header format<<24 | shorts<<16 | tag, then
 * the length (Text and Binary), the shorts and the data.
 *
 * Run: java stubs/RelayHub.java [port [address]]   (defaults 443 and localhost; TLS key:
 * stubs/standin.p12, made by stubs/start.sh). A second hub can listen on another loopback address.
 */
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import javax.net.ssl.*;

public class RelayHub {
    static final int NONE = 0x30, TEXT = 0x31;

    static class Host {
        String token, name, port, ips;
        long since = System.currentTimeMillis();
        Socket link;
        volatile OutputStream client;
    }

    static final Map<String, Host> hosts = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 443;
        InetAddress address = InetAddress.getByName(args.length > 1 ? args[1] : "localhost");
        ServerSocket server = serverContext().getServerSocketFactory().createServerSocket(port, 50, address);
        log("relay hub listening on " + address.getHostAddress() + ":" + port);
        while (true) {
            Socket s = server.accept();
            new Thread(() -> handle(s)).start();
        }
    }

    static SSLContext serverContext() throws Exception {
        File key = new File(System.getProperty("standin.key", "stubs/standin.p12"));
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(key)) { ks.load(in, "standin".toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "standin".toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    static void handle(Socket s) {
        try {
            s.setTcpNoDelay(true);
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            OutputStream out = s.getOutputStream();
            Frame f = Frame.read(in);
            if (f.tag == 5) announce(s, in, out, f.values());
            else if (f.tag == 3) client(s, in, out, f.values());
            else s.close();
        } catch (IOException ex) {
            try { s.close(); } catch (IOException e) {}
        }
    }

    static void announce(Socket s, DataInputStream in, OutputStream out, Map<String, String> v) throws IOException {
        Host h = new Host();
        h.token = v.getOrDefault("account-token", "");
        h.name = v.getOrDefault("host-name", "");
        h.port = v.getOrDefault("port", "0");
        h.ips = v.getOrDefault("host-ips", "");
        h.link = s;
        String key = h.token + "\n" + h.name;
        hosts.put(key, h);
        Frame.text(6, Map.of("host-name", h.name)).write(out);
        log("host " + h.name + " announced on port " + h.port + " at " + h.ips);
        // Until a client takes the link nothing arrives here; afterwards this copies host to client.
        byte[] buf = new byte[16384];
        try {
            int n;
            while ((n = in.read(buf)) >= 0) {
                OutputStream c = h.client;
                if (c != null) { c.write(buf, 0, n); c.flush(); }
            }
        } catch (IOException ex) {}
        hosts.remove(key, h);
        OutputStream c = h.client;
        if (c != null) try { c.close(); } catch (IOException ex) {}
        s.close();
        if (h.client == null) log("host " + h.name + " left");
    }

    static void client(Socket s, DataInputStream in, OutputStream out, Map<String, String> v) throws IOException {
        String token = v.getOrDefault("account-token", "");
        StringBuilder specs = new StringBuilder();
        long now = System.currentTimeMillis();
        for (Host h : hosts.values())
            if (h.token.equals(token)) {
                if (specs.length() > 0) specs.append(';');
                specs.append(h.name).append(',').append((now - h.since) / 1000 + 1).append(',').append(h.port).append(',').append(h.ips);
            }
        Map<String, String> answer = new LinkedHashMap<>();
        if (specs.length() > 0) answer.put("hosts", specs.toString());
        answer.put("limit-bandwidth", "true");
        Frame.text(4, answer).write(out);
        log("client listed " + (specs.length() > 0 ? specs : "no hosts"));
        while (true) {
            Frame f = Frame.read(in);
            if (f.tag != 7) continue;
            Host h = hosts.remove(token + "\n" + f.values().get("host-name"));
            if (h == null) { s.close(); return; }
            log("client connected to " + h.name + " through the hub");
            h.client = out;
            OutputStream hostOut = h.link.getOutputStream();
            Frame.text(8, Map.of("host-name", h.name)).write(hostOut);
            byte[] buf = new byte[16384];
            int n;
            try {
                while ((n = in.read(buf)) >= 0) { hostOut.write(buf, 0, n); hostOut.flush(); }
            } catch (IOException ex) {}
            h.link.close();
            s.close();
            return;
        }
    }

    static void log(String s) {
        System.out.println("[relay] " + s);
    }

    static class Frame {
        int format, tag;
        short[] shorts;
        byte[] data;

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

        static Frame text(int tag, Map<String, String> values) {
            Frame f = new Frame();
            f.format = TEXT;
            f.tag = tag;
            f.shorts = new short[0];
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
