/*
 * Stand-in for the app's sightings/accounts JSON server (species catalogue, sightings, user accounts,
 * pictures), kept in memory. No mail is sent: each code it would mail is printed and kept for tests.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers the app's POST calls with {"status":1,"result":..} or {"status":0,"error":{..}} and serves
 * every picture path it hands out to a GET.
 */
public class GelAvistaServer {

    private static final int ERR_REQUEST = 1;
    private static final int ERR_AUTH = 2;
    private static final int ERR_EMAILUSED = 3;
    private static final int ERR_LOGIN = 4;
    private static final int ERR_CODE = 5;
    private static final int ERR_NOEMAIL = 6;
    private static final int ERR_NOTFOUND = 404;
    private static final int PAGE_SIZE = 10;
    private static final Pattern PART_NAME = Pattern.compile(";\\s*name=\"([^\"]*)\"");

    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    private final JSONArray specs;
    private final Map<Long, String> specNames = new HashMap<>();
    /** Picture bytes by the path they are served on. */
    private final Map<String, byte[]> pics = new HashMap<>();
    /** Accounts by e-mail: fn, ln, e, p, a (avatar path or NULL), ok (confirmed). */
    private final Map<String, JSONObject> accounts = new HashMap<>();
    private final Map<String, JSONObject> tokens = new HashMap<>();
    /** Pending codes by "<purpose> <e-mail>". */
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, String> mailed = new HashMap<>();
    /** Sightings as /api/avists lists them, plus "l" (place text) and "acc" (reporter's account). */
    private final List<JSONObject> avists = new ArrayList<>();
    private int lastId = 0;

    private GelAvistaServer(int port) throws IOException {
        Path dir = Paths.get("stubs/server");
        try {
            specs = new JSONArray(new String(Files.readAllBytes(dir.resolve("specs.json")), StandardCharsets.UTF_8));
            for (int i = 0; i < specs.length(); i++)
                specNames.put(specs.getJSONObject(i).getLong("id"), specs.getJSONObject(i).getString("name"));
        } catch (JSONException e) {
            throw new IOException(e);
        }
        try (DirectoryStream<Path> files = Files.newDirectoryStream(dir.resolve("pics"), "*.png")) {
            for (Path f : files)
                pics.put("/media/specs/" + f.getFileName(), Files.readAllBytes(f));
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static GelAvistaServer start(int port) throws IOException {
        return new GelAvistaServer(port);
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The last code "mailed" to this address, or null. */
    public synchronized String lastMailedCode(String email) {
        return mailed.get(email);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (ex.getRequestMethod().equals("GET")) {
            byte[] pic = pics.get(path);
            if (pic == null)
                send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            else
                send(ex, 200, path.endsWith(".png") ? "image/png" : "image/jpeg", pic);
            return;
        }
        String reply;
        int status = 200;
        try {
            JSONObject r = route(ex, path.replaceAll("/$", ""), readParts(ex));
            JSONObject error = r.optJSONObject("error");
            if (error != null && error.optInt("code") == ERR_NOTFOUND)
                status = 404;
            reply = r.toString();
        } catch (Exception e) {
            reply = "{\"status\":0,\"error\":{\"code\":" + ERR_REQUEST + ",\"extra\":" + JSONObject.quote(e.toString()) + "}}";
        }
        send(ex, status, "application/json; charset=utf-8", reply.getBytes(StandardCharsets.UTF_8));
    }

    private JSONObject route(HttpExchange ex, String path, Map<String, byte[]> parts) throws JSONException {
        byte[] raw = parts.get("data");
        String body = raw == null ? "" : new String(raw, StandardCharsets.UTF_8);
        JSONObject data = body.trim().isEmpty() ? new JSONObject() : new JSONObject(body);
        switch (path) {
            case "/api/specs": return ok(specs);
            case "/api/avists": return ok(avistsWithCoords());
            case "/api/addavist": return addAvist(data, parts, tokenAccount(ex));
            case "/apiv2/usr/regist": return regist(data);
            case "/apiv2/usr/confirmregist": return confirmRegist(data);
            case "/apiv2/usr/login": return login(data);
            case "/apiv2/usr/pwdrecov": return mailCode("pwdrecov", data.getString("e"));
            case "/apiv2/usr/confirmpwdrecov": return confirmPwdRecov(data);
            case "/apiv2/usr/accountdel": return mailCode("accountdel", data.getString("e"));
            case "/apiv2/usr/confirmaccountdel": return confirmAccountDel(data);
        }
        if (!path.startsWith("/apiv2/ausr/"))
            return err(ERR_NOTFOUND, "Caminho desconhecido: " + path);
        JSONObject acc = tokenAccount(ex);
        if (acc == null)
            return err(ERR_AUTH, "Sessão inválida");
        switch (path) {
            case "/apiv2/ausr/profile":
                return ok(new JSONObject().put("fn", acc.get("fn")).put("ln", acc.get("ln")).put("e", acc.get("e")).put("a", acc.get("a")));
            case "/apiv2/ausr/editprofile": return editProfile(acc, data, parts);
            case "/apiv2/ausr/pwdedit": return pwdEdit(acc, data);
            case "/apiv2/ausr/logout":
                tokens.remove(token(ex));
                return ok(null);
            case "/apiv2/ausr/ahist": return history(acc, data.optInt("p", 1));
        }
        return err(ERR_NOTFOUND, "Caminho desconhecido: " + path);
    }

    private JSONObject regist(JSONObject data) throws JSONException {
        String email = data.getString("e");
        if (accounts.containsKey(email))
            return err(ERR_EMAILUSED, "E-mail já registado");
        accounts.put(email, new JSONObject().put("fn", data.getString("fn")).put("ln", data.getString("ln"))
                .put("e", email).put("p", data.getString("p")).put("a", JSONObject.NULL).put("ok", false));
        return mailCode("regist", email);
    }

    private JSONObject confirmRegist(JSONObject data) throws JSONException {
        JSONObject acc = checkCode("regist", data);
        if (acc == null)
            return err(ERR_CODE, "Código inválido");
        acc.put("ok", true);
        return newSession(acc);
    }

    private JSONObject login(JSONObject data) throws JSONException {
        JSONObject acc = accounts.get(data.getString("e"));
        if (acc == null || !acc.getBoolean("ok") || !acc.getString("p").equals(data.getString("p")))
            return err(ERR_LOGIN, "Credenciais inválidas");
        return newSession(acc);
    }

    private JSONObject confirmPwdRecov(JSONObject data) throws JSONException {
        JSONObject acc = checkCode("pwdrecov", data);
        if (acc == null)
            return err(ERR_CODE, "Código inválido");
        acc.put("p", data.getString("np"));
        return ok(null);
    }

    private JSONObject confirmAccountDel(JSONObject data) throws JSONException {
        JSONObject acc = checkCode("accountdel", data);
        if (acc == null)
            return err(ERR_CODE, "Código inválido");
        accounts.remove(acc.getString("e"));
        tokens.values().removeIf(a -> a == acc);
        return ok(null);
    }

    private JSONObject editProfile(JSONObject acc, JSONObject data, Map<String, byte[]> parts) throws JSONException {
        acc.put("fn", data.getString("fn")).put("ln", data.getString("ln"));
        byte[] avatar = parts.get("file0");
        if (avatar != null) {
            String path = "/media/avatars/" + (++lastId) + ".jpg";
            pics.put(path, avatar);
            acc.put("a", path);
        }
        return ok(null);
    }

    private JSONObject pwdEdit(JSONObject acc, JSONObject data) throws JSONException {
        if (!acc.getString("p").equals(data.getString("cp")))
            return err(ERR_LOGIN, "Palavra-passe atual errada");
        acc.put("p", data.getString("np"));
        return ok(null);
    }

    /** One page of the user's own reports, newest first. */
    private JSONObject history(JSONObject acc, int page) throws JSONException {
        List<JSONObject> own = new ArrayList<>();
        for (JSONObject av : avists)
            if (av.opt("acc") == acc)
                own.add(av);
        own.sort((a, b) -> Long.compare(b.optLong("d"), a.optLong("d")));
        JSONArray items = new JSONArray();
        for (int i = (page - 1) * PAGE_SIZE; i >= 0 && i < Math.min(own.size(), page * PAGE_SIZE); i++) {
            JSONObject av = own.get(i);
            JSONArray sps = new JSONArray();
            JSONArray ids = av.getJSONArray("sp");
            for (int s = 0; s < ids.length(); s++)
                if (specNames.containsKey(ids.getLong(s)))
                    sps.put(new JSONArray().put(specNames.get(ids.getLong(s))));
            items.put(new JSONObject().put("d", av.get("d")).put("l", av.get("l")).put("sps", sps).put("na", av.get("na")));
        }
        return ok(new JSONObject().put("data", items).put("next", own.size() > page * PAGE_SIZE ? (Object) (page + 1) : JSONObject.NULL));
    }

    private JSONObject addAvist(JSONObject data, Map<String, byte[]> parts, JSONObject acc) throws JSONException {
        JSONObject basic = data.getJSONObject("basic");
        JSONObject local = basic.getJSONObject("local");
        JSONArray zones = basic.getJSONArray("zones");
        boolean sea = false, beach = false;
        for (int i = 0; i < zones.length(); i++) {
            sea |= zones.getInt(i) == 2;
            beach |= zones.getInt(i) == 1;
        }
        JSONObject marked = data.getJSONObject("specs").getJSONObject("avisSpecs");
        JSONArray sp = new JSONArray();
        for (Iterator<String> keys = marked.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (key.startsWith("id_") && marked.getBoolean(key))
                sp.put(Long.parseLong(key.substring(3)));
        }
        JSONObject navisobs = data.getJSONObject("navisobs");
        int id = ++lastId;
        JSONArray att = new JSONArray();
        for (int n = 0; parts.containsKey("file" + n); n++) {
            String path = "/media/avists/" + id + "_" + n + ".jpg";
            pics.put(path, parts.get("file" + n));
            att.put(path);
        }
        JSONObject av = new JSONObject().put("i", id).put("d", basic.getLong("date")).put("zs", sea).put("zb", beach)
                .put("na", navisobs.getInt("avisCount")).put("att", att.toString()).put("obs", navisobs.optString("obs", ""))
                .put("sp", sp).put("l", local.getString("text")).put("acc", acc == null ? JSONObject.NULL : acc);
        JSONObject coords = local.optJSONObject("coords");
        if (coords != null)
            av.put("lat", coords.getDouble("lat")).put("lon", coords.getDouble("lon"));
        avists.add(av);
        return ok(null);
    }

    private JSONArray avistsWithCoords() throws JSONException {
        JSONArray res = new JSONArray();
        for (JSONObject av : avists)
            if (av.has("lat"))
                res.put(new JSONObject(av, new String[]{"i", "d", "zs", "zb", "lat", "lon", "na", "att", "obs", "sp"}));
        return res;
    }

    /** "Mails" a new 6-digit code for the purpose to an existing account. */
    private JSONObject mailCode(String purpose, String email) throws JSONException {
        if (!accounts.containsKey(email))
            return err(ERR_NOEMAIL, "E-mail desconhecido");
        String code = String.format("%06d", random.nextInt(1_000_000));
        codes.put(purpose + " " + email, code);
        mailed.put(email, code);
        System.out.println("GelAvistaServer: código (" + purpose + ") para " + email + ": " + code);
        return ok(null);
    }

    /** The account of data's "e" when data's "c" is its pending code for the purpose, which is then used up. */
    private JSONObject checkCode(String purpose, JSONObject data) throws JSONException {
        String key = purpose + " " + data.getString("e");
        if (!data.getString("c").equals(codes.get(key)))
            return null;
        codes.remove(key);
        return accounts.get(data.getString("e"));
    }

    private JSONObject newSession(JSONObject acc) throws JSONException {
        byte[] b = new byte[20];
        random.nextBytes(b);
        StringBuilder t = new StringBuilder();
        for (byte x : b)
            t.append(String.format("%02x", x));
        tokens.put(t.toString(), acc);
        return ok(new JSONObject().put("t", t.toString()).put("n", acc.getString("fn") + " " + acc.getString("ln")));
    }

    private static String token(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        return h != null && h.startsWith("Token ") ? h.substring(6).trim() : null;
    }

    private JSONObject tokenAccount(HttpExchange ex) {
        String t = token(ex);
        return t == null ? null : tokens.get(t);
    }

    private static JSONObject ok(Object result) throws JSONException {
        return new JSONObject().put("status", 1).put("result", result == null ? JSONObject.NULL : result);
    }

    private static JSONObject err(int code, String extra) throws JSONException {
        return new JSONObject().put("status", 0).put("error", new JSONObject().put("code", code).put("extra", extra));
    }

    /** The body's parts by name; a body that is not multipart is the single part "data". */
    private static Map<String, byte[]> readParts(HttpExchange ex) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        Map<String, byte[]> parts = new LinkedHashMap<>();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type == null || !type.toLowerCase().startsWith("multipart/form-data")) {
            parts.put("data", body);
            return parts;
        }
        String boundary = type.replaceAll("(?i).*boundary=\"?([^\";]+)\"?.*", "$1");
        byte[] b = new byte[body.length + 2];
        b[0] = '\r';
        b[1] = '\n';
        System.arraycopy(body, 0, b, 2, body.length);
        byte[] delim = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(b, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < b.length && b[start] == '-' && b[start + 1] == '-')
                break;
            int head = indexOf(b, headEnd, start);
            int next = head < 0 ? -1 : indexOf(b, delim, head + 4);
            if (next < 0)
                break;
            Matcher m = PART_NAME.matcher(new String(b, start, head - start, StandardCharsets.UTF_8));
            if (m.find())
                parts.put(m.group(1), Arrays.copyOfRange(b, head + 4, next));
            pos = next;
        }
        return parts;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = from; i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++)
                if (hay[i + j] != needle[j])
                    continue outer;
            return i;
        }
        return -1;
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        GelAvistaServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("GelAvistaServer em " + s.getUrl());
    }
}
