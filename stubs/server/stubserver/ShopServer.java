// Stand-in, on 127.0.0.1 (HTTPS 443, HTTP 80), for the outside servers the app calls: the shop API (m.shop-api.example),
// the picture service (p.picservice.example, p.service.example), suggest.taobao.com, api.weixin.qq.com and api.weibo.com.
package stubserver;

import com.sun.net.httpserver.*;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.*;
import java.util.concurrent.*;
import javax.imageio.ImageIO;
import javax.net.ssl.*;

public class ShopServer {
    static final String KEYSTORE = "stubs/server.p12";
    static final Map<String, byte[]> pics = new ConcurrentHashMap<>();
    static volatile Shop shop;
    static boolean started;

    /** Runs the server in this JVM until its standard input closes (so a server started by tests ends with them). */
    public static void main(String[] args) throws Exception {
        listen();
        System.out.println("stand-in shop server on 127.0.0.1:80 and :443");
        if (args.length > 0 && args[0].equals("--until-stdin-closes")) {
            while (System.in.read() >= 0) { }
        } else {
            Thread.currentThread().join();
        }
    }

    /** Starts the server once, in a JVM of its own (Robolectric's sandbox does not host it); one already listening counts as started. */
    public static synchronized void start() {
        if (started) return;
        try {
            hook("state");
        } catch (UncheckedIOException notUp) {
            try {
                String java = System.getProperty("java.home") + "/bin/java";
                Process p = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), ShopServer.class.getName(), "--until-stdin-closes")
                        .redirectOutput(ProcessBuilder.Redirect.INHERIT).redirectError(ProcessBuilder.Redirect.INHERIT).start();
                Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
                for (int i = 0; ; i++) {
                    try { hook("state"); break; } catch (UncheckedIOException e) { if (i > 300 || !p.isAlive()) throw e; Thread.sleep(100); }
                }
            } catch (IOException | InterruptedException e) {
                throw new IllegalStateException("stand-in server did not start", e);
            }
        }
        started = true;
    }

    static void listen() throws Exception {
        System.setProperty("java.awt.headless", "true");
        shop = new Shop();
        InetAddress lo = InetAddress.getByAddress(new byte[]{127, 0, 0, 1});
        HttpServer http = HttpServer.create(new InetSocketAddress(lo, 80), 0);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(lo, 443), 0);
        char[] pw = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYSTORE)) { ks.load(in, pw); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(ks, pw);
        SSLContext sc = SSLContext.getInstance("TLS", "SunJSSE");
        sc.init(kmf.getKeyManagers(), null, null);
        https.setHttpsConfigurator(new HttpsConfigurator(sc));
        ExecutorService pool = Executors.newCachedThreadPool();
        for (HttpServer s : List.of(http, https)) { s.createContext("/", ShopServer::serve); s.setExecutor(pool); s.start(); }
    }

    /** Puts the data back to shop-data.json's and forgets uploads, sessions and sent codes. */
    public static void reset() { hook("reset"); }

    /** The last check code "sent" by SMS or e-mail to this phone number or address, or "" when none. */
    public static String lastCode(String to) { return hook("code?to=" + URLEncoder.encode(to, StandardCharsets.UTF_8)); }

    /** The whole server state as JSON (tables by name, e.g. "users", "orders", "money"; "lastCodes"). */
    public static String state() { return hook("state"); }

    static String hook(String q) {
        if (!started && !q.equals("state")) start();
        try (InputStream in = new URL("http://127.0.0.1/__stub/" + q).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static void serve(HttpExchange x) {
        try {
            String host = String.valueOf(x.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "").toLowerCase();
            String path = x.getRequestURI().getPath(), type = "application/json; charset=utf-8";
            byte[] body = x.getRequestBody().readAllBytes();
            Map<String, String> p = form(x.getRequestURI().getRawQuery());
            Object out;
            if (path.startsWith("/__stub/")) out = control(path.substring(8), p);
            else if (host.equals("m.shop-api.example") && path.startsWith("/app/")) {
                p.putAll(form(new String(body, StandardCharsets.UTF_8)));
                out = shop.handle(path.substring(5), p);
            } else if (host.startsWith("p.") && path.startsWith("/img/")) {
                // Any picture name that was never uploaded here gets a made-up 64x64 picture of
                // one colour, coloured by the name, instead of a not-found answer. A real picture
                // host serves only pictures it actually holds.
                byte[] b = pics.computeIfAbsent(path.substring(5), ShopServer::solid);
                type = b.length > 2 && (b[0] & 0xff) == 0xff ? "image/jpeg" : "image/png";
                out = b;
            } else if (host.startsWith("p.") && path.equals("/service")) {
                out = pictures(p, body, x.getRequestHeaders().getFirst("Content-Type"));
            } else if (host.equals("api.weixin.qq.com") && !x.getRequestMethod().equals("GET")) {
                out = Shop.obj("errcode", 43001, "errmsg", "require GET method");
            } else {
                out = shop.outside(host, path, p);
                if (host.equals("suggest.taobao.com")) type = "text/javascript; charset=utf-8";
            }
            byte[] b = out instanceof byte[] ? (byte[]) out : ascii(out.toString()).getBytes(StandardCharsets.UTF_8);
            x.getResponseHeaders().set("Content-Type", type);
            // Every request that is handled without an exception answers with status 200, whatever
            // the host or path, so the client gets a JSON or picture body rather than an HTTP
            // error status. Only a thrown exception gives 500.
            x.sendResponseHeaders(200, b.length);
            x.getResponseBody().write(b);
        } catch (Exception e) {
            e.printStackTrace();
            try { x.sendResponseHeaders(500, -1); } catch (IOException ignored) { }
        } finally {
            x.close();
        }
    }

    /** JSON text with every non-ASCII character escaped, so that a client reading it in any charset gets the same text. */
    static String ascii(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) b.append(c < 128 ? String.valueOf(c) : String.format("\\u%04x", (int) c));
        return b.toString();
    }

    static Map<String, String> form(String s) {
        Map<String, String> m = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        if (s != null) for (String kv : s.split("&")) {
            int e = kv.indexOf('=');
            if (e > 0) m.put(kv.substring(0, e), decode(kv.substring(e + 1)));
        }
        return m;
    }

    static String decode(String v) {
        try { return URLDecoder.decode(v, StandardCharsets.UTF_8); } catch (IllegalArgumentException e) { return v; }
    }

    static synchronized String control(String what, Map<String, String> p) throws Exception {
        switch (what) {
            case "reset": shop = new Shop(); pics.clear(); return "ok";
            case "code": return shop.codes.getOrDefault(p.getOrDefault("to", ""), "");
            default: return shop.state();
        }
    }

    // ---- picture service
    static String pictures(Map<String, String> p, byte[] body, String contentType) throws IOException {
        String action = p.getOrDefault("Action", "");
        if (action.equals("UpLoadPic") || action.equals("OrderTkPostPics")) {
            byte[] file = part(body, contentType);
            if (file.length == 0) return Shop.env(0, "请选择图片", null, null).toString();
            String full = store(file);
            if (action.equals("UpLoadPic")) return Shop.env(1, full, null, null).toString();
            return Shop.env(1, "", Shop.obj("picUrlTh0", store(scale(file, 200)), "picUrlTh1", full), null).toString();
        }
        if (action.equals("UserEditHeadPic")) {
            String url = p.getOrDefault("pPicUrl", "");
            if (!url.startsWith(Shop.PIC)) return Shop.env(0, "图片不存在", null, null).toString();
            byte[] src = pics.computeIfAbsent(url.substring(Shop.PIC.length()), ShopServer::solid);
            int[] r = new int[4];
            String[] k = {"pX", "pY", "pW", "pH"};
            for (int n = 0; n < 4; n++) r[n] = Integer.parseInt(p.getOrDefault(k[n], "0"));
            return Shop.env(1, store(crop(src, new Rectangle(r[0], r[1], r[2], r[3]))), null, null).toString();
        }
        return Shop.env(0, "未知的请求", null, null).toString();
    }

    static String store(byte[] b) {
        String name = "u" + (pics.size() + 1) + "-" + UUID.randomUUID().toString().substring(0, 8) + ((b[0] & 0xff) == 0xff ? ".jpg" : ".png");
        pics.put(name, b);
        return Shop.PIC + name;
    }

    static byte[] part(byte[] body, String contentType) {
        int m = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (m < 0) return body;
        String bd = "--" + contentType.substring(m + 9).split(";")[0].replace("\"", "").trim();
        String s = new String(body, StandardCharsets.ISO_8859_1);
        int f = s.indexOf("filename="), st = s.indexOf("\r\n\r\n", Math.max(f, 0));
        if (st < 0) return new byte[0];
        int en = s.indexOf("\r\n" + bd, st + 4);
        return Arrays.copyOfRange(body, st + 4, en < 0 ? body.length : en);
    }

    static byte[] png(BufferedImage im) {
        try {
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            ImageIO.write(im, "png", o);
            return o.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static BufferedImage read(byte[] b) {
        try { return ImageIO.read(new ByteArrayInputStream(b)); } catch (IOException e) { return null; }
    }

    /** A 64x64 picture of one colour chosen by the name, for image URLs that nothing was uploaded under. */
    static byte[] solid(String name) {
        BufferedImage im = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        int[] px = new int[64 * 64];
        Arrays.fill(px, java.awt.Color.HSBtoRGB((name.hashCode() & 0xff) / 255f, 0.55f, 0.85f));
        im.setRGB(0, 0, 64, 64, px, 0, 64);
        return png(im);
    }

    static byte[] crop(byte[] b, Rectangle r) {
        BufferedImage im = read(b);
        if (im == null) return b;
        Rectangle c = r.intersection(new Rectangle(im.getWidth(), im.getHeight()));
        return c.isEmpty() ? png(im) : png(im.getSubimage(c.x, c.y, c.width, c.height));
    }

    static byte[] scale(byte[] b, int max) {
        BufferedImage im = read(b);
        if (im == null || Math.max(im.getWidth(), im.getHeight()) <= max) return b;
        double f = (double) max / Math.max(im.getWidth(), im.getHeight());
        BufferedImage t = new BufferedImage(Math.max(1, (int) (im.getWidth() * f)), Math.max(1, (int) (im.getHeight() * f)), BufferedImage.TYPE_INT_RGB);
        t.createGraphics().drawImage(im, 0, 0, t.getWidth(), t.getHeight(), null);
        return png(t);
    }
}
