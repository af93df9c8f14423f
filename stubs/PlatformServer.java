// 辅导平台的替身（stand-in），不是平台本身：在本机 127.0.0.1 接收 PhoneLock 的事件上报。
// 运行（项目根目录）：java stubs/PlatformServer.java PORT SECRET [CMD]
// 签名与 SECRET 不符答 401，否则答 {"code":0,"data":{"cmd":CMD,"cmdAt":启动时刻}}（无 CMD 时 data 为空）。
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.regex.*;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.*;

public class PlatformServer {
    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        byte[] key = base32(args[1].trim().toUpperCase());
        String reply = args.length > 2
            ? "{\"code\":0,\"data\":{\"cmd\":\"" + args[2] + "\",\"cmdAt\":" + System.currentTimeMillis() + "}}"
            : "{\"code\":0,\"data\":{}}";

        char[] pass = "phonelock".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/platform.p12")) { ks.load(in, pass); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/platform/tutor/phonelock/event", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String type = field(body, "type"), atMs = field(body, "atMs");
            int code = field(body, "sig").equals(sign(key, type + ":" + atMs)) ? 200 : 401;
            System.out.println(code + " event " + type + " " + atMs);
            byte[] b = (code == 200 ? reply : "{\"code\":401}").getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(code, b.length);
            try (OutputStream os = ex.getResponseBody()) { os.write(b); }
        });
        server.start();
        System.out.println("platform stand-in on https://127.0.0.1:" + port);
    }

    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"?([^\",}]*)").matcher(json);
        return m.find() ? m.group(1).trim() : "";
    }

    private static String sign(byte[] key, String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            StringBuilder sb = new StringBuilder();
            for (byte x : mac.doFinal(text.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", x));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // RFC 4648 Base32，忽略 '=' 填充
    private static byte[] base32(String s) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int buf = 0, bits = 0;
        for (char c : s.replace("=", "").toCharArray()) {
            buf = (buf << 5) | "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567".indexOf(c);
            bits += 5;
            if (bits >= 8) {
                bits -= 8;
                out.write((buf >> bits) & 0xff);
            }
        }
        return out.toByteArray();
    }
}
