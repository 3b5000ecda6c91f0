/*
 * Stand-in for the FIDO auth server that MsgController posts to (https://auth-server.example/ +
 * message type). A small HTTP server on 127.0.0.1 answering reqSSConnect, reqFIAReg, reqFIAAuth and
 * reqFIARevoke in the JSON formats of the MsgReq and MsgRsp classes. It opens sessions (cookie
 * SESSIONID, nonces), takes the device ID and app signature encrypted with the session key, keeps
 * registrations (user public key and the registration number NIDCN it hands out encrypted to that
 * key), checks each authentication and revocation's OTP and user signature with them, and refuses
 * what doesn't check out (rspCode 1001 malformed, 1002 no session, 2001 not registered,
 * 2002 OTP or signature wrong, 2003 app signature unreadable). The system property
 * fido.auth.server points the app at it (see README).
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class FidoAuthServer {
    private static final SecureRandom RANDOM = new SecureRandom();

    private final HttpServer http;
    private final Map<String, String[]> sessions = new ConcurrentHashMap<>();   // sid -> {nonceC, nonceS}
    private final Map<String, String[]> registrations = new ConcurrentHashMap<>(); // org|svc|tech|device -> {pubkey, nidcn}
    private final KeyPair centerKey;

    private FidoAuthServer() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(2048);
        centerKey = g.generateKeyPair();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::handle);
    }

    /** Starts a server on a free port of 127.0.0.1. */
    public static FidoAuthServer start() throws Exception {
        FidoAuthServer server = new FidoAuthServer();
        server.http.start();
        return server;
    }

    /** Base address for the fido.auth.server setting. */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String type = path.substring(path.lastIndexOf('/') + 1);
        String[] setCookie = new String[1];
        JSONObject reply;
        try {
            JSONObject req = new JSONObject(read(exchange.getRequestBody()));
            if (!type.equals(req.optString("msgType"))) {
                throw new Refusal("1001");
            }
            switch (type) {
                case "reqSSConnect": reply = connect(req, setCookie); break;
                case "reqFIAReg": reply = register(req, session(exchange)); break;
                case "reqFIAAuth": reply = authenticate(req, session(exchange)); break;
                case "reqFIARevoke": reply = revoke(req, session(exchange)); break;
                default: throw new Refusal("1001");
            }
            reply.put("rspCode", "0000");
        } catch (Refusal r) {
            reply = error(type, r.getMessage());
        } catch (Exception e) {
            reply = error(type, "1001");
        }
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        if (setCookie[0] != null) {
            exchange.getResponseHeaders().set("Set-Cookie", setCookie[0]);
        }
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JSONObject connect(JSONObject req, String[] setCookie) throws Exception {
        String nonceC = required(req, "nonceC");
        required(req, "reqOrgCode");
        String sid = hex(random(16));
        String nonceS = hex(random(16));
        sessions.put(sid, new String[]{nonceC, nonceS});
        setCookie[0] = "SESSIONID=" + sid + "; Path=/";
        return new JSONObject().put("msgType", "rspSSConnect").put("nonceS", nonceS);
    }

    private JSONObject register(JSONObject req, byte[][] keyIv) throws Exception {
        String device = deviceOf(req, keyIv);
        String org = required(req, "reqOrgCode");
        required(req, "svcTrId");
        required(req, "regWayCode");
        required(req, "regConfToken");
        PublicKey userKey = publicKey(required(req, "userKData"));
        String nidcn = hex(random(16));
        Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPPadding");
        rsa.init(Cipher.ENCRYPT_MODE, userKey);
        String eNidcn = hex(rsa.doFinal(nidcn.getBytes(StandardCharsets.UTF_8)));
        registrations.put(regKey(req, device), new String[]{required(req, "userKData"), nidcn});
        return new JSONObject().put("msgType", "rspFIAReg").put("reqOrgCode", org).put("eNIDCN", eNidcn);
    }

    private JSONObject authenticate(JSONObject req, byte[][] keyIv) throws Exception {
        String[] reg = registration(req, deviceOf(req, keyIv));
        String trid = required(req, "svcTrId");
        String otp = checkOtp(req, reg, trid);
        String authType = required(req, "authType");
        String text;
        if ("1".equals(authType)) {
            text = required(req, "reqOrgCode") + required(req, "svcCode") + required(req, "authTechCode") + authType;
        } else {
            text = trid + authType + otp + req.optString("tranDataHash", "");
            if (req.has("simplSignKData")) {
                text += hex(sha256(req.getString("simplSignKData").getBytes(StandardCharsets.UTF_8)));
            }
        }
        checkSignature(req, reg, text);
        Signature center = Signature.getInstance("SHA256withRSA");
        center.initSign(centerKey.getPrivate());
        center.update((trid + otp).getBytes(StandardCharsets.UTF_8));
        JSONObject rsp = new JSONObject().put("msgType", "rspFIAAuth")
                .put("reqOrgCode", req.getString("reqOrgCode")).put("authflurCnt", "0")
                .put("centerPubVer", "01").put("centerSignData", hex(center.sign()));
        String tech = req.getString("authTechCode");
        if (tech.equals("117") || tech.equals("122") || tech.equals("124")) {
            rsp.put("certAccToken", hex(random(16)));
        }
        return rsp;
    }

    private JSONObject revoke(JSONObject req, byte[][] keyIv) throws Exception {
        String device = deviceOf(req, keyIv);
        String[] reg = registration(req, device);
        String trid = required(req, "svcTrId");
        String otp = checkOtp(req, reg, trid);
        checkSignature(req, reg, trid + "500401" + otp);
        registrations.remove(regKey(req, device));
        return new JSONObject().put("msgType", "rspFIARevoke").put("reqOrgCode", req.getString("reqOrgCode"));
    }

    /** Session key of the request's cookie: sha256(nonceC + nonceS + sid[4..12)), IV first half. */
    private byte[][] session(HttpExchange exchange) throws Exception {
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        String sid = cookie == null ? null : cookie.replaceFirst("^.*SESSIONID=([0-9A-Fa-f]+).*$", "$1");
        String[] nonces = sid == null ? null : sessions.get(sid);
        if (nonces == null) {
            throw new Refusal("1002");
        }
        byte[] hash = sha256((nonces[0] + nonces[1] + sid.substring(4, 12)).getBytes(StandardCharsets.UTF_8));
        byte[] iv = new byte[16];
        byte[] key = new byte[16];
        System.arraycopy(hash, 0, iv, 0, 16);
        System.arraycopy(hash, 16, key, 0, 16);
        return new byte[][]{key, iv};
    }

    private String deviceOf(JSONObject req, byte[][] keyIv) throws Exception {
        String device = new String(aesDecrypt(keyIv, required(req, "deviceId")), StandardCharsets.UTF_8);
        try {
            aesDecrypt(keyIv, required(req, "appSignData"));
        } catch (Refusal r) {
            throw r;
        } catch (Exception e) {
            throw new Refusal("2003");
        }
        return device;
    }

    private String[] registration(JSONObject req, String device) throws Exception {
        String[] reg = registrations.get(regKey(req, device));
        if (reg == null) {
            throw new Refusal("2001");
        }
        return reg;
    }

    private String checkOtp(JSONObject req, String[] reg, String trid) throws Exception {
        String otp = required(req, "authToken");
        if (!otp.equals(otp(reg[1], trid))) {
            throw new Refusal("2002");
        }
        return otp;
    }

    private void checkSignature(JSONObject req, String[] reg, String text) throws Exception {
        boolean ok;
        try {
            Signature s = Signature.getInstance("SHA256withRSA/PSS");
            s.initVerify(publicKey(reg[0]));
            s.update(text.getBytes(StandardCharsets.UTF_8));
            ok = s.verify(unhex(required(req, "userSignData")));
        } catch (Refusal r) {
            throw r;
        } catch (Exception e) {
            ok = false;
        }
        if (!ok) {
            throw new Refusal("2002");
        }
    }

    private static String regKey(JSONObject req, String device) throws Refusal {
        return required(req, "reqOrgCode") + "|" + required(req, "svcCode") + "|"
                + required(req, "authTechCode") + "|" + device;
    }

    /** 8-digit OTP: HMAC-SHA256(NIDCN, TRID), dynamic truncation. */
    private static String otp(String nidcn, String trid) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(nidcn.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        byte[] h = mac.doFinal(trid.getBytes(StandardCharsets.UTF_8));
        int o = h[h.length - 1] & 0x0f;
        int bin = ((h[o] & 0x7f) << 24) | ((h[o + 1] & 0xff) << 16) | ((h[o + 2] & 0xff) << 8) | (h[o + 3] & 0xff);
        return String.format("%08d", bin % 100000000);
    }

    private static PublicKey publicKey(String hex) throws Exception {
        try {
            return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(unhex(hex)));
        } catch (Exception e) {
            throw new Refusal("1001");
        }
    }

    private static byte[] aesDecrypt(byte[][] keyIv, String hex) throws Exception {
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyIv[0], "AES"), new IvParameterSpec(keyIv[1]));
        return aes.doFinal(unhex(hex));
    }

    private static String required(JSONObject req, String name) throws Refusal {
        String value = req.optString(name, "");
        if (value.isEmpty()) {
            throw new Refusal("1001");
        }
        return value;
    }

    private static JSONObject error(String type, String code) {
        try {
            return new JSONObject().put("msgType", type.replaceFirst("^req", "rsp")).put("rspCode", code);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        for (int n; (n = in.read(chunk)) != -1; ) {
            buf.write(chunk, 0, n);
        }
        return buf.toString("UTF-8");
    }

    private static byte[] sha256(byte[] data) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(data);
    }

    private static byte[] random(int n) {
        byte[] b = new byte[n];
        RANDOM.nextBytes(b);
        return b;
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b & 0xff));
        }
        return sb.toString();
    }

    private static byte[] unhex(String hex) {
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            out[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return out;
    }

    private static final class Refusal extends Exception {
        Refusal(String code) {
            super(code);
        }
    }
}
