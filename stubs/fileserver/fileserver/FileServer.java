/*
 * Stand-in for the app's file server, serving a real folder tree. A small working server on the
 * JDK's own com.sun.net.httpserver, bound to 127.0.0.1, answering the endpoints the app calls with
 * the fields, cookies and reply XML of notes/server-api.md and of the app's own parsers. Every
 * reply is computed from the request and the stored state. Users, sessions, shares, comments,
 * versions, metadata, colour tags, favourites, recent items, activity, search terms, device codes
 * and remote commands live in memory; files live in the served folder.
 *
 * Server paths: "" is the root (lists /<user>, /SHARED and, when <folder>/teamfolders exists,
 * /SHARED/teamfolders); /<user>/... is <folder>/<user>/...; /SHARED/<owner>/<item>/... is an item
 * <owner> shared with the caller (as a user or through a group); /SHARED/teamfolders/... is
 * <folder>/teamfolders/.... Items of a public share are also reached at their owner's path
 * (/<owner>/...) without an account, after loginprotectedshare when the share has a password.
 * getprofileimage and getcustomimage read <folder>/.images/profile-<user>.<png|jpg|gif> and
 * <folder>/.images/custom-<type>.<png|jpg|gif> (404 when absent).
 *
 * Users file, one user a line (blank lines and lines starting with '#' are skipped):
 *   name:password[:option,option,...]
 * Options (values may not contain ','):
 *   email=ADDRESS          e-mail address (default name@localhost)
 *   name=DISPLAY NAME      display name (default the user name)
 *   group=GROUP            member of GROUP (repeat for more); everyone is also in group EVERYONE
 *   admin                  may queue remote commands over HTTP (/admin/queuecommand)
 *   rmc                    system status turns on remote commands (rmclevel), so the app polls them
 *   mediasync[=PATH]       system status offers photo backup into PATH (default /name/Media Sync)
 *   2fa[=CODE]             log-in needs a second step with CODE; without a value a new code is
 *                          issued at each log-in (printed, and returned by issuedCode)
 *   question=TEXT|ANSWER   log-in first asks the profile question TEXT (answered through
 *                          authenticateprofile; a user with both question and 2fa gets the question)
 * A line policy:PATH:DAYS:NAME[:DESCRIPTION] (so no user may be called "policy") assigns a retention
 * policy: items under PATH are kept DAYS days after their last change and can't be deleted or
 * moved before that.
 *
 * Run: java -cp CLASSES fileserver.FileServer PORT FOLDER USERSFILE  (prints the URL, serves until
 * killed). In-process: FileServer.start(0, folder, usersFile), url(), port(), stop().
 * Remote commands: queueCommand(user, code, message) in Java, or
 * GET/POST /admin/queuecommand?user=U&code=N&message=TEXT[&device=CLIENTID] with the session cookie
 * of an admin user. The message is sent as both <message> and <payload> (10012 reads the upload
 * folder from <payload>). Codes issued for device access and two-factor log-in: issuedCode(user);
 * e-mails the server "sent" (share invitations, codes, password resets): sentMails().
 */
package fileserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class FileServer {
    static final Charset UTF8 = StandardCharsets.UTF_8;
    static final String TEAM = "teamfolders";
    static final String EVERYONE = "EVERYONE";
    static final String COLOR_SET = "1";
    static final String COLOR_ATTR = "1_1";
    static final String[][] COLORS = {{"Red", "#E53935"}, {"Orange", "#FB8C00"}, {"Yellow", "#FDD835"},
            {"Green", "#43A047"}, {"Blue", "#1E88E5"}, {"Purple", "#8E24AA"}, {"Grey", "#757575"}};
    /** Metadata sets: id, name, description, set type, hidden; attributes: id, name, description, data type, enum values. */
    static final MSet[] SETS = {
            new MSet(COLOR_SET, "Color Tag", "Colour tag of an item", 1, true,
                    new String[][]{{COLOR_ATTR, "Color", "Colour value", "6", "#E53935,#FB8C00,#FDD835,#43A047,#1E88E5,#8E24AA,#757575"}}),
            new MSet("2", "Document", "Document details", 3, false, new String[][]{
                    {"2_1", "Author", "Who wrote it", "1", ""},
                    {"2_2", "Pages", "Number of pages", "2", ""},
                    {"2_3", "Approved", "Approved for release", "4", ""},
                    {"2_4", "Review date", "Next review", "5", ""},
                    {"2_5", "Status", "Stage of the document", "6", "Draft,Review,Final"},
                    {"2_6", "Keywords", "Tags", "7", ""}})};

    private final File root;
    private final File work;
    private HttpServer http;
    private ExecutorService pool;
    private final SecureRandom random = new SecureRandom();
    private final long startedAt = System.currentTimeMillis();
    private int nextId = 1;

    private final Map<String, User> users = new LinkedHashMap<String, User>();
    private final List<Policy> policies = new ArrayList<Policy>();
    private final Map<String, Session> sessions = new HashMap<String, Session>();
    private final Map<String, String[]> pending2fa = new HashMap<String, String[]>();
    private final Map<String, String> authTokens = new HashMap<String, String>();
    private final Map<String, String> issuedCodes = new HashMap<String, String>();
    private final Map<String, Set<String>> deviceCodes = new HashMap<String, Set<String>>();
    private final Map<String, Set<String>> devices = new HashMap<String, Set<String>>();
    private final List<Command> commands = new ArrayList<Command>();
    private final Map<String, LinkedHashSet<String>> favourites = new HashMap<String, LinkedHashSet<String>>();
    private final Map<String, List<String>> recent = new HashMap<String, List<String>>();
    private final Map<String, List<String>> searchTerms = new HashMap<String, List<String>>();
    private final Map<String, List<Comment>> comments = new HashMap<String, List<Comment>>();
    private final Map<String, List<Version>> versions = new HashMap<String, List<Version>>();
    private final Map<String, String> writers = new HashMap<String, String>();
    private final Map<String, Map<String, Map<String, String>>> metadata = new HashMap<String, Map<String, Map<String, String>>>();
    private final List<Activity> activities = new ArrayList<Activity>();
    private final Map<String, Share> shares = new LinkedHashMap<String, Share>();
    private final List<String[]> mails = new ArrayList<String[]>();
    private String lastCopy = "";

    static final class User {
        String name, password, display, email, twoFactor, question, answer, mediaSync;
        boolean admin, rmc;
        Set<String> groups = new LinkedHashSet<String>();
    }

    static final class Policy {
        String path, name, description;
        long days;
    }

    static final class Session {
        String user;
        boolean full;
        Set<String> shares = new HashSet<String>();
    }

    static final class Command {
        int rid, code;
        String user, device, message;
        Set<String> delivered = new HashSet<String>();
        Set<String> acked = new HashSet<String>();
    }

    static final class Comment {
        String id, who, text;
        long when;
    }

    static final class Version {
        String id, name, createdBy, how;
        int number;
        long size, createdOn, versionedOn;
        File data;
    }

    static final class Activity {
        String key, who;
        boolean file;
        int code;
        long when;
    }

    static final class Grant {
        boolean download = true, write, share, sync;
    }

    static final class Share {
        String id, owner, location, name, validity = "", password = "", viewMode = "DEFAULT";
        long created, lastAccess, sizeLimit;
        int maxDownloads, downloads, hideNotifications, access, upload, viewOnly, uploadOnly;
        Map<String, Grant> users = new LinkedHashMap<String, Grant>();
        Map<String, Grant> groups = new LinkedHashMap<String, Grant>();
    }

    static final class MSet {
        final String id, name, description;
        final int type;
        final boolean hidden;
        final String[][] attrs;

        MSet(String id, String name, String description, int type, boolean hidden, String[][] attrs) {
            this.id = id;
            this.name = name;
            this.description = description;
            this.type = type;
            this.hidden = hidden;
            this.attrs = attrs;
        }
    }

    /** A server path as the caller may use it. */
    static final class Loc {
        String path, key;
        File file;
        boolean virtual, read, write, download, own, shared;
        Grant grant;
        Share share;
    }

    static final class Ctx {
        User user;
        Session session;
        Set<String> shareIds = new HashSet<String>();
    }

    static final class Req {
        HttpExchange ex;
        String method, path, host;
        Map<String, String> p = new HashMap<String, String>();
        Map<String, List<String>> cookies = new HashMap<String, List<String>>();
        Media.Part file;

        String get(String k) {
            String v = p.get(k);
            return v == null ? "" : v;
        }

        long num(String k, long d) {
            try {
                return Long.parseLong(get(k).trim());
            } catch (NumberFormatException e) {
                return d;
            }
        }

        boolean flag(String k) {
            String v = get(k).trim();
            return v.equalsIgnoreCase("true") || v.equals("1");
        }

        List<String> cookie(String name) {
            List<String> v = cookies.get(name);
            return v == null ? Collections.<String>emptyList() : v;
        }
    }

    static final class Reply {
        int status = 200;
        String type;
        byte[] body;
        File file;
        long from, len;
        List<String[]> headers = new ArrayList<String[]>();

        Reply header(String k, String v) {
            headers.add(new String[]{k, v});
            return this;
        }
    }

    static final class Xml {
        private final StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        private final Deque<String> open = new ArrayDeque<String>();

        Xml(String root) {
            open(root);
        }

        Xml open(String name) {
            b.append('<').append(name).append('>');
            open.push(name);
            return this;
        }

        Xml close() {
            b.append("</").append(open.pop()).append(">\n");
            return this;
        }

        /** Leaves out null and empty values: the app's parser fails on empty numbers. */
        Xml el(String name, Object value) {
            if (value == null || value.toString().isEmpty())
                return this;
            b.append('<').append(name).append('>').append(esc(value.toString())).append("</").append(name).append('>');
            return this;
        }

        byte[] bytes() {
            while (!open.isEmpty())
                close();
            return b.toString().getBytes(UTF8);
        }

        static String esc(String s) {
            StringBuilder o = new StringBuilder(s.length());
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if (c == '&')
                    o.append("&amp;");
                else if (c == '<')
                    o.append("&lt;");
                else if (c == '>')
                    o.append("&gt;");
                else if (c == '"')
                    o.append("&quot;");
                else if (c < 32 && c != '\n' && c != '\r' && c != '\t')
                    o.append(' ');
                else
                    o.append(c);
            }
            return o.toString();
        }
    }

    private FileServer(File root, File usersFile) throws IOException {
        this.root = root.getCanonicalFile();
        if (!this.root.isDirectory() && !this.root.mkdirs())
            throw new IOException("cannot create " + root);
        work = Files.createTempDirectory("fileserver-work").toFile();
        readUsers(usersFile);
        for (User u : users.values()) {
            File home = new File(this.root, u.name);
            if (!home.isDirectory() && !home.mkdirs())
                throw new IOException("cannot create " + home);
        }
    }

    private void readUsers(File usersFile) throws IOException {
        for (String line : new String(Files.readAllBytes(usersFile.toPath()), UTF8).split("\r?\n")) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#"))
                continue;
            String[] f = line.split(":", 3);
            if (f[0].equals("policy")) {
                String[] q = line.split(":", 5);
                Policy p = new Policy();
                p.path = norm(q[1]);
                p.days = Long.parseLong(q[2].trim());
                p.name = q.length > 3 ? q[3] : "Retention";
                p.description = q.length > 4 ? q[4] : "";
                policies.add(p);
                continue;
            }
            User u = new User();
            u.name = f[0].trim();
            u.password = f.length > 1 ? f[1] : "";
            u.display = u.name;
            u.email = u.name + "@localhost";
            if (f.length > 2) {
                for (String o : f[2].split(",")) {
                    o = o.trim();
                    int eq = o.indexOf('=');
                    String k = eq < 0 ? o : o.substring(0, eq).trim();
                    String v = eq < 0 ? null : o.substring(eq + 1).trim();
                    if (k.equals("email")) u.email = v;
                    else if (k.equals("name")) u.display = v;
                    else if (k.equals("group")) u.groups.add(v);
                    else if (k.equals("admin")) u.admin = true;
                    else if (k.equals("rmc")) u.rmc = true;
                    else if (k.equals("mediasync")) u.mediaSync = v == null ? "/" + u.name + "/Media Sync" : v;
                    else if (k.equals("2fa")) u.twoFactor = v == null ? "" : v;
                    else if (k.equals("question") && v != null && v.contains("|")) {
                        u.question = v.substring(0, v.lastIndexOf('|'));
                        u.answer = v.substring(v.lastIndexOf('|') + 1);
                    } else if (!k.isEmpty())
                        throw new IOException("unknown option " + k + " for user " + u.name);
                }
            }
            users.put(u.name, u);
        }
    }

    // ---------------------------------------------------------------- API for tests and main

    public static FileServer start(int port, File root, File usersFile) throws IOException {
        if (System.getProperty("java.awt.headless") == null)
            System.setProperty("java.awt.headless", "true");
        final FileServer s = new FileServer(root, usersFile);
        s.http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        s.http.createContext("/", s::serve);
        s.pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "fileserver");
            t.setDaemon(true);
            return t;
        });
        s.http.setExecutor(s.pool);
        s.http.start();
        return s;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
        deleteTree(work);
    }

    /** Queues a remote command for every device of the user; returns its rid. */
    public synchronized int queueCommand(String user, int code, String message) {
        return queue(user, code, message, null);
    }

    /** The latest device-access or two-factor code issued to the user, or null. */
    public synchronized String issuedCode(String user) {
        return issuedCodes.get(user);
    }

    /** E-mails sent so far, each {from, to, subject, body}. */
    public synchronized List<String[]> sentMails() {
        return new ArrayList<String[]>(mails);
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 3) {
            System.err.println("usage: FileServer PORT FOLDER USERSFILE");
            System.exit(2);
        }
        final FileServer s = start(Integer.parseInt(args[0]), new File(args[1]), new File(args[2]));
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        System.out.println(s.url());
        System.out.flush();
    }

    // ---------------------------------------------------------------- HTTP plumbing

    private void serve(HttpExchange ex) {
        try {
            Req r = read(ex);
            Reply rep;
            synchronized (this) {
                rep = route(r);
            }
            write(ex, r, rep);
        } catch (Throwable t) {
            t.printStackTrace();
            try {
                byte[] b = String.valueOf(t).getBytes(UTF8);
                ex.sendResponseHeaders(500, b.length);
                ex.getResponseBody().write(b);
            } catch (IOException ignored) {
                // headers were already sent
            }
        } finally {
            ex.close();
        }
    }

    private Req read(HttpExchange ex) throws IOException {
        Req r = new Req();
        r.ex = ex;
        r.method = ex.getRequestMethod();
        r.path = decode(ex.getRequestURI().getRawPath());
        r.host = ex.getRequestHeaders().getFirst("Host");
        if (r.host == null)
            r.host = "127.0.0.1:" + port();
        decodeForm(ex.getRequestURI().getRawQuery(), r.p);
        byte[] body = readAll(ex.getRequestBody());
        String ct = ex.getRequestHeaders().getFirst("Content-Type");
        if (ct != null && ct.toLowerCase().startsWith("multipart/")) {
            for (Media.Part part : Media.multipart(body, ct)) {
                if (part.filename != null) {
                    if (r.file == null)
                        r.file = part;
                } else if (part.name != null && !r.p.containsKey(part.name)) {
                    r.p.put(part.name, unwrap(new String(part.data, UTF8)));
                }
            }
        } else if (body.length > 0) {
            decodeForm(new String(body, UTF8), r.p);
        }
        List<String> cookieHeaders = ex.getRequestHeaders().get("Cookie");
        if (cookieHeaders != null) {
            for (String h : cookieHeaders) {
                for (String c : h.split("[;,]")) {
                    int eq = c.indexOf('=');
                    if (eq <= 0)
                        continue;
                    String name = c.substring(0, eq).trim();
                    String value = c.substring(eq + 1).trim();
                    if (name.startsWith("$"))
                        continue;
                    if (value.length() > 1 && value.startsWith("\"") && value.endsWith("\""))
                        value = value.substring(1, value.length() - 1);
                    if (!r.cookies.containsKey(name))
                        r.cookies.put(name, new ArrayList<String>());
                    r.cookies.get(name).add(value);
                }
            }
        }
        return r;
    }

    /** A multipart String part written by the app's XML converter arrives as <string>value</string>. */
    static String unwrap(String v) {
        String s = v.trim();
        if (s.startsWith("<?xml"))
            s = s.substring(s.indexOf("?>") + 2).trim();
        if (s.startsWith("<") && s.endsWith(">") && s.indexOf('>') < s.lastIndexOf('<')) {
            s = s.substring(s.indexOf('>') + 1, s.lastIndexOf('<'));
            return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
        }
        if (s.endsWith("/>") && s.startsWith("<"))
            return "";
        return v;
    }

    /** Lenient: split on '&', then the first '='; valid %XX decoded, other '%' kept, '+' is a space. */
    static void decodeForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty())
            return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty())
                continue;
            int eq = pair.indexOf('=');
            String k = decodePlus(eq < 0 ? pair : pair.substring(0, eq));
            String v = eq < 0 ? "" : decodePlus(pair.substring(eq + 1));
            if (!into.containsKey(k))
                into.put(k, v);
        }
    }

    static String decodePlus(String s) {
        return decode(s.replace('+', ' '));
    }

    static String decode(String s) {
        if (s == null)
            return "";
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length() && hex(s.charAt(i + 1)) >= 0 && hex(s.charAt(i + 2)) >= 0) {
                b.write(hex(s.charAt(i + 1)) * 16 + hex(s.charAt(i + 2)));
                i += 3;
            } else {
                int cp = s.codePointAt(i);
                byte[] u = new String(Character.toChars(cp)).getBytes(UTF8);
                b.write(u, 0, u.length);
                i += Character.charCount(cp);
            }
        }
        return new String(b.toByteArray(), UTF8);
    }

    private static int hex(char c) {
        return Character.digit(c, 16);
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[65536];
        int n;
        while ((n = in.read(buf)) > 0)
            out.write(buf, 0, n);
        return out.toByteArray();
    }

    private void write(HttpExchange ex, Req r, Reply rep) throws IOException {
        Headers h = ex.getResponseHeaders();
        for (String[] kv : rep.headers)
            h.add(kv[0], kv[1]);
        if (rep.type != null)
            h.set("Content-Type", rep.type);
        boolean head = r.method.equalsIgnoreCase("HEAD");
        if (rep.file != null) {
            if (head)
                h.set("Content-Length", String.valueOf(rep.len));
            ex.sendResponseHeaders(rep.status, head || rep.len == 0 ? -1 : rep.len);
            if (head || rep.len == 0)
                return;
            OutputStream out = ex.getResponseBody();
            RandomAccessFile in = new RandomAccessFile(rep.file, "r");
            try {
                in.seek(rep.from);
                byte[] buf = new byte[65536];
                long left = rep.len;
                while (left > 0) {
                    int n = in.read(buf, 0, (int) Math.min(buf.length, left));
                    if (n < 0)
                        break;
                    out.write(buf, 0, n);
                    left -= n;
                }
            } finally {
                in.close();
            }
            return;
        }
        byte[] b = rep.body == null ? new byte[0] : rep.body;
        ex.sendResponseHeaders(rep.status, head || b.length == 0 ? -1 : b.length);
        if (!head && b.length > 0)
            ex.getResponseBody().write(b);
    }

    private static Reply xml(Xml x) {
        Reply r = new Reply();
        r.type = "text/xml; charset=utf-8";
        r.body = x.bytes();
        return r;
    }

    private static Reply cmd(String type, int result, String message) {
        Xml x = new Xml("commands").open("command");
        x.el("type", type).el("result", result).el("message", message);
        return xml(x);
    }

    private static Reply authFailed() {
        return cmd("AuthenticationFailed", 0, "Not logged in");
    }

    private static Reply text(int status, String type, String body) {
        Reply r = new Reply();
        r.status = status;
        r.type = type;
        r.body = body.getBytes(UTF8);
        return r;
    }

    private static Reply notFound() {
        return text(404, "text/plain; charset=utf-8", "Not found");
    }

    private String newToken() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b)
            s.append(String.format("%02x", x & 0xff));
        return s.toString();
    }

    private String newCode() {
        return String.format("%06d", random.nextInt(1000000));
    }

    private Session newSession(Reply rep, String cookie, String user, boolean full) {
        Session s = new Session();
        s.user = user;
        s.full = full;
        String token = newToken();
        sessions.put(token, s);
        rep.header("Set-Cookie", cookie + "=" + token + "; path=/");
        return s;
    }

    private Ctx ctx(Req r) {
        Ctx c = new Ctx();
        for (String t : r.cookie("sid")) {
            Session s = sessions.get(t);
            if (s == null)
                continue;
            if (s.full && c.user == null && users.containsKey(s.user)) {
                c.user = users.get(s.user);
                c.session = s;
            } else if (c.session == null) {
                c.session = s;
            }
        }
        for (String t : r.cookie("sharesid")) {
            Session s = sessions.get(t);
            if (s != null)
                c.shareIds.addAll(s.shares);
        }
        String token = r.p.get("authtoken");
        if (c.user == null && token != null && authTokens.containsKey(token))
            c.user = users.get(authTokens.get(token));
        return c;
    }

    // ---------------------------------------------------------------- routing

    private Reply route(Req r) throws IOException {
        Ctx c = ctx(r);
        String p = r.path;
        if (p.equals("/")) // the root sends a browser on to the web UI at the server's LAN address (its own)
            return text(302, "text/plain; charset=utf-8", "File server stand-in at " + url() + ", " + users.size() + " users\n")
                    .header("Location", url() + "/ui/core/index.html");
        // calls that work without an account
        if (p.equals("/core/loginguest")) return loginGuest(r, c);
        if (p.equals("/core/loginprofile")) return loginProfile(r);
        if (p.equals("/core/2falogin")) return twoFactorLogin(r);
        if (p.equals("/core/authenticateprofile")) return authenticateProfile(r, c);
        if (p.equals("/core/getsystemstatus")) return systemStatus(c);
        if (p.equals("/core/requestdeviceaccess")) return requestDeviceAccess(r);
        if (p.equals("/core/resetpassword")) return resetPassword(r);
        if (p.equals("/core/loginprotectedshare")) return loginProtectedShare(r, c);
        if (p.equals("/core/getprofileimage")) return image("profile-" + r.get("username"));
        if (p.equals("/core/getcustomimage")) return image("custom-" + r.get("type"));
        // calls that also serve public shares
        if (p.equals("/core/getfilelist")) return fileList(r, c);
        if (p.equals("/core/fileinfo")) return fileInfo(r, c);
        if (p.equals("/core/downloadfile")) return download(r, c);
        if (p.equals("/core/docconvert")) return docConvert(r, c);
        if (p.equals("/core/getfsthumbimage") || p.equals("/core/getfsslideimage")) return preview(r, c);
        if (p.equals("/upload")) return upload(r, c);
        if (p.equals("/core/fileexists") || p.equals("/app/explorer/fileexists")) return fileExists(r, c);
        if (!KNOWN.contains(p))
            return notFound();
        if (c.user == null)
            return authFailed();
        User u = c.user;
        switch (p) {
            case "/core/getrmccommands":
                return rmcCommands(r, u);
            case "/core/ackrmccommands":
                return ackRmc(r, u);
            case "/core/registerclientforrmc":
                registerDevice(u.name, r);
                return cmd("registerclientforrmc", 1, null);
            case "/core/getfavoritesinnamedlist":
                return namedList(r, c);
            case "/core/setfavorite":
            case "/core/unsetfavorite":
                return favourite(r, c, p.endsWith("/setfavorite"));
            case "/core/getdiskusagedetails":
                return diskUsage(u);
            case "/core/dosearch":
                return search(r, c);
            case "/core/searchtermsearch":
                return searchTerms(u);
            case "/core/getaccessdetailsforpath":
                return accessDetails(r, c);
            case "/app/explorer/createfolder":
                return createFolder(r, c);
            case "/app/explorer/renameormove":
                return renameOrMove(r, c);
            case "/app/explorer/copyfile":
                return copyFile(r, c);
            case "/app/explorer/copyfilestatus":
                return cmd("copyfilestatus", 0, lastCopy);
            case "/app/explorer/deletefile":
                return deleteFile(r, c);
            case "/core/getauthurl": {
                String token = newToken();
                authTokens.put(token, u.name);
                return text(200, "text/plain; charset=utf-8", "authtoken=" + token);
            }
            case "/core/downloadversionedfile":
            case "/core/getversions":
            case "/core/makeversionlive":
            case "/core/deleteversion":
                return versionCall(r, c, p.substring(p.lastIndexOf('/') + 1));
            case "/core/getactivitystream":
                return activityStream(r, c);
            case "/core/getretentionpoliciesforfileobject":
                return retention(r, c);
            case "/core/getcommentsforitem":
            case "/core/addcommentforitem":
            case "/core/removecommentforitem":
                return commentCall(r, c, p.substring(p.lastIndexOf('/') + 1));
            case "/core/getmetadatavalues":
            case "/core/getavailablemetadatasets":
            case "/core/addsettofileobject":
            case "/core/removesetfromfileobject":
            case "/core/saveattributevalues":
                return metadataCall(r, c, p.substring(p.lastIndexOf('/') + 1));
            case "/core/getcolortags":
                return colorTags();
            case "/core/searchprofiles":
                return searchProfiles(r);
            case "/core/searchgroups":
                return searchGroups();
            case "/core/getrandompassword": {
                String chars = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789";
                StringBuilder s = new StringBuilder();
                for (int i = 0; i < 12; i++)
                    s.append(chars.charAt(random.nextInt(chars.length())));
                return cmd("getrandompassword", 1, s.toString());
            }
            case "/core/getsharedlink":
                return sharedLink(r, c);
            case "/admin/queuecommand": {
                if (!u.admin)
                    return cmd("queuecommand", 0, "Administrators only");
                if (!users.containsKey(r.get("user")))
                    return cmd("queuecommand", 0, "No such user");
                String device = r.get("device").trim();
                if (!device.isEmpty() && (!devices.containsKey(r.get("user")) || !devices.get(r.get("user")).contains(device)))
                    return cmd("queuecommand", 0, "No such device");
                int rid = queue(r.get("user"), (int) r.num("code", 10000), r.get("message"), device.isEmpty() ? null : device);
                return cmd("queuecommand", 1, String.valueOf(rid));
            }
            default:
                return shareCall(r, c, p);
        }
    }

    static final Set<String> KNOWN = new HashSet<String>(java.util.Arrays.asList("/core/getrmccommands",
            "/core/ackrmccommands", "/core/registerclientforrmc", "/core/getfavoritesinnamedlist", "/core/setfavorite",
            "/core/unsetfavorite", "/core/getdiskusagedetails", "/core/dosearch", "/core/searchtermsearch",
            "/core/getaccessdetailsforpath", "/app/explorer/createfolder", "/app/explorer/renameormove",
            "/app/explorer/copyfile", "/app/explorer/copyfilestatus", "/app/explorer/deletefile", "/core/getauthurl",
            "/core/downloadversionedfile", "/core/getversions", "/core/makeversionlive", "/core/deleteversion",
            "/core/getactivitystream", "/core/getretentionpoliciesforfileobject", "/core/getcommentsforitem",
            "/core/addcommentforitem", "/core/removecommentforitem", "/core/getmetadatavalues",
            "/core/getavailablemetadatasets", "/core/addsettofileobject", "/core/removesetfromfileobject",
            "/core/saveattributevalues", "/core/getcolortags", "/core/searchprofiles", "/core/searchgroups",
            "/core/getrandompassword", "/core/getsharedlink", "/admin/queuecommand", "/core/getshareforpath",
            "/app/websharepro/quickshare", "/app/websharepro/getshares", "/app/websharepro/updateshare",
            "/app/websharepro/setallowpublicaccess", "/core/getsharepassword", "/app/websharepro/getuseraccessforshare",
            "/app/websharepro/getgroupaccessforshare", "/core/addusertoshare", "/core/addgrouptoshare",
            "/app/websharepro/setuseraccessforshare", "/app/websharepro/setgroupaccessforshare",
            "/app/websharepro/deleteuserfromshare", "/app/websharepro/deletegroupfromshare",
            "/app/websharepro/deleteshare", "/core/getemailtemplate", "/core/getemailsubject", "/core/sendemail"));

    // ---------------------------------------------------------------- log-in, status, devices

    private User findUser(String id) {
        if (id == null)
            return null;
        id = id.trim();
        if (users.containsKey(id))
            return users.get(id);
        for (User u : users.values())
            if (u.email.equalsIgnoreCase(id))
                return u;
        return null;
    }

    private Reply loginGuest(Req r, Ctx c) {
        User u = findUser(r.get("userid"));
        boolean ok = false;
        if (u != null && r.p.containsKey("dsc"))
            ok = deviceCodes.containsKey(u.name) && deviceCodes.get(u.name).contains(r.get("dsc").trim());
        else if (u != null)
            ok = u.password.equals(r.get("password"));
        if (!ok)
            return cmd("loginguest", 0, "Invalid username or password");
        registerDevice(u.name, r);
        return secondStep(u, "loginguest");
    }

    private Reply secondStep(User u, String type) {
        if (u.question != null) {
            Reply rep = cmd(type, 2, u.question);
            newSession(rep, "sid", u.name, false);
            return rep;
        }
        if (u.twoFactor != null) {
            String code = u.twoFactor.isEmpty() ? newCode() : u.twoFactor;
            String token = newToken();
            pending2fa.put(token, new String[]{u.name, code});
            issue(u, code, "Your log-in security code is " + code);
            return cmd(type, 3, token);
        }
        Reply rep = cmd(type, 1, null);
        newSession(rep, "sid", u.name, true);
        return rep;
    }

    private void issue(User u, String code, String body) {
        issuedCodes.put(u.name, code);
        mails.add(new String[]{"server", u.email, "Security code", body});
        System.out.println("[fileserver] code for " + u.name + ": " + code);
    }

    private Reply loginProfile(Req r) {
        User u = findUser(r.get("profile"));
        if (u == null || !sha1(u.password).equalsIgnoreCase(r.get("password").trim()))
            return cmd("loginprofile", 0, "Invalid username or password");
        Reply rep = cmd("loginprofile", 1, null);
        newSession(rep, "sid", u.name, true);
        return rep;
    }

    private Reply twoFactorLogin(Req r) {
        String[] pending = pending2fa.get(r.get("token").trim());
        User u = findUser(r.get("userid"));
        if (pending == null || u == null || !pending[0].equals(u.name))
            return cmd("2falogin", 0, "No log-in is waiting for a code");
        if (!pending[1].equals(r.get("code").trim()))
            return cmd("2falogin", 0, "Invalid code");
        pending2fa.remove(r.get("token").trim());
        registerDevice(u.name, r);
        Reply rep = cmd("2falogin", 1, null);
        newSession(rep, "sid", u.name, true);
        return rep;
    }

    private Reply authenticateProfile(Req r, Ctx c) {
        if (c.session == null || c.session.full || !users.containsKey(c.session.user))
            return cmd("authenticateprofile", 0, "No log-in is waiting for an answer");
        User u = users.get(c.session.user);
        boolean ok = sha1(u.password).equalsIgnoreCase(r.get("password").trim()) && u.question != null
                && u.question.equals(r.get("secretqn")) && u.answer.trim().equalsIgnoreCase(r.get("secretans").trim());
        if (!ok)
            return cmd("authenticateprofile", 0, "Wrong answer");
        c.session.full = true;
        return cmd("authenticateprofile", 1, null);
    }

    static String sha1(String s) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("SHA-1").digest(s.getBytes(UTF8)))
                b.append(String.format("%02x", x & 0xff));
            return b.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private Reply systemStatus(Ctx c) {
        Xml x = new Xml("systemstatus").open("status");
        if (c.user != null)
            x.el("displayname", c.user.display).el("email", c.user.email);
        x.el("needsupdate", 0).el("appversion", "1.0").el("teamfoldername", "Team Folders").el("teamfolderaccount", TEAM)
                .el("networkfoldername", "Network Shares")
                .el("OS", System.getProperty("os.name").toUpperCase(Locale.ROOT).replace(' ', '_'));
        if (c.user != null && c.user.mediaSync != null)
            x.el("mediasync", 1).el("mediasyncstorepath", c.user.mediaSync);
        if (c.user != null && c.user.rmc)
            x.el("rmclevel", 1);
        return xml(x);
    }

    /** Remembers the app install (remote_client_id) a user logs in from; commands can target it. */
    private void registerDevice(String user, Req r) {
        String id = r.get("remote_client_id").trim();
        if (id.isEmpty())
            return;
        if (!devices.containsKey(user))
            devices.put(user, new LinkedHashSet<String>());
        devices.get(user).add(id);
    }

    private Reply requestDeviceAccess(Req r) {
        User u = findUser(r.get("userid"));
        if (u == null)
            return cmd("requestdeviceaccess", 0, "Unknown account");
        registerDevice(u.name, r);
        String code = newCode();
        if (!deviceCodes.containsKey(u.name))
            deviceCodes.put(u.name, new HashSet<String>());
        deviceCodes.get(u.name).add(code);
        String device = r.get("remote_client_disp_name");
        issue(u, code, "Device " + device + " asks for access. Its access code is " + code);
        return cmd("requestdeviceaccess", 1, "An access code was sent to " + u.email);
    }

    private Reply resetPassword(Req r) {
        User u = findUser(r.get("profile"));
        if (u == null)
            return cmd("resetpassword", 0, "No account " + r.get("profile"));
        mails.add(new String[]{"server", u.email, "Password reset", "A password reset was asked for account " + u.name + "."});
        return cmd("resetpassword", 1, "A password reset e-mail was sent to " + u.email);
    }

    private int queue(String user, int code, String message, String device) {
        Command m = new Command();
        m.rid = nextId++;
        m.user = user;
        m.code = code;
        m.message = message;
        m.device = device;
        commands.add(m);
        return m.rid;
    }

    private Reply rmcCommands(Req r, User u) {
        String client = r.get("remote_client_id").trim();
        String user = u.name;
        registerDevice(user, r);
        Xml x = new Xml("rmc_commands");
        for (Command m : commands) {
            if (!m.user.equals(user) || (m.device != null && !m.device.equals(client)) || m.delivered.contains(client))
                continue;
            m.delivered.add(client);
            x.open("rmc_command").el("rid", m.rid).el("remote_command_id", m.code).el("message", m.message)
                    .el("payload", m.message).close();
        }
        return xml(x);
    }

    private Reply ackRmc(Req r, User u) {
        String client = r.get("remote_client_id").trim();
        String user = u.name;
        int n = 0;
        for (String rid : r.get("command_rids").split("#")) {
            for (Command m : commands) {
                if (m.user.equals(user) && String.valueOf(m.rid).equals(rid.trim()) && m.acked.add(client))
                    n++;
            }
        }
        return cmd("ackrmccommands", 1, n + " acknowledged");
    }

    // ---------------------------------------------------------------- paths and rights

    static String norm(String p) {
        if (p == null)
            return "";
        StringBuilder b = new StringBuilder();
        for (String s : p.replace('\\', '/').split("/")) {
            if (s.isEmpty() || s.equals("."))
                continue;
            if (s.equals(".."))
                return null;
            b.append('/').append(s);
        }
        return b.toString();
    }

    static String parentOf(String path) {
        return path.substring(0, path.lastIndexOf('/') + 1);
    }

    static String nameOf(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    static File sub(File base, String[] seg, int from) {
        File f = base;
        for (int i = from; i < seg.length; i++)
            f = new File(f, seg[i]);
        return f;
    }

    private String keyOf(File f) {
        String k = root.toURI().relativize(f.toURI()).getPath();
        if (k.endsWith("/"))
            k = k.substring(0, k.length() - 1);
        return "/" + k;
    }

    private File fileOf(String key) {
        return sub(root, key.substring(1).split("/"), 0);
    }

    private Loc real(String path, File f, boolean own) {
        Loc l = new Loc();
        l.path = path;
        l.file = f;
        l.key = keyOf(f);
        l.read = l.write = l.download = l.own = own;
        return l;
    }

    private Loc virtual(String path) {
        Loc l = new Loc();
        l.path = path;
        l.virtual = true;
        l.read = l.download = true;
        return l;
    }

    private boolean inGroup(User u, String group) {
        return group.equals(EVERYONE) || u.groups.contains(group);
    }

    /** The rights a share gives a user (as a user or through groups), or null. */
    private Grant grant(Share s, User u) {
        Grant g = null;
        for (Map.Entry<String, Grant> e : s.users.entrySet()) {
            if (e.getKey().equalsIgnoreCase(u.name) || e.getKey().equalsIgnoreCase(u.email))
                g = or(g, e.getValue());
        }
        for (Map.Entry<String, Grant> e : s.groups.entrySet())
            if (inGroup(u, e.getKey()))
                g = or(g, e.getValue());
        return g;
    }

    private static Grant or(Grant a, Grant b) {
        Grant r = new Grant();
        if (a == null) {
            a = new Grant();
            a.download = false;
        }
        r.download = a.download || b.download;
        r.write = a.write || b.write;
        r.share = a.share || b.share;
        r.sync = a.sync || b.sync;
        return r;
    }

    private boolean valid(Share s) {
        if (!fileOf(s.location).exists())
            return false;
        if (s.maxDownloads > 0 && s.downloads >= s.maxDownloads)
            return false;
        if (s.validity.length() >= 10) {
            try {
                Date end = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(s.validity.substring(0, 10));
                if (end.getTime() + 86400000L < System.currentTimeMillis())
                    return false;
            } catch (java.text.ParseException ignored) {
                // no date: no end
            }
        }
        return true;
    }

    /** Shares other users granted to u, each with the name it shows under /SHARED/<owner>. */
    private List<Share> sharedWith(User u, String owner) {
        List<Share> list = new ArrayList<Share>();
        for (Share s : shares.values())
            if (!s.owner.equals(u.name) && (owner == null || s.owner.equals(owner)) && valid(s) && grant(s, u) != null)
                list.add(s);
        return list;
    }

    /** What the caller may do at a server path; null when nothing. The file may not exist yet. */
    private Loc resolve(Ctx c, String raw) {
        String p = norm(raw);
        if (p == null)
            return null;
        String[] s = p.isEmpty() ? new String[0] : p.substring(1).split("/");
        User u = c.user;
        if (s.length == 0)
            return u == null ? null : virtual("");
        if (u != null && s[0].equals(u.name))
            return real(p, sub(root, s, 0), true);
        if (u != null && s[0].equals("SHARED")) {
            if (s.length == 1)
                return virtual(p);
            if (s[1].equals(TEAM) && new File(root, TEAM).isDirectory()) {
                Loc l = real(p, sub(new File(root, TEAM), s, 2), true);
                l.own = false;
                l.shared = true;
                return l;
            }
            List<Share> from = sharedWith(u, s[1]);
            if (from.isEmpty())
                return null;
            if (s.length == 2)
                return virtual(p);
            for (Share sh : from) {
                if (!nameOf(sh.location).equals(s[2]))
                    continue;
                Grant g = grant(sh, u);
                Loc l = real(p, sub(fileOf(sh.location), s, 3), false);
                l.read = l.shared = true;
                l.write = g.write;
                l.download = g.download;
                l.grant = g;
                l.share = sh;
                return l;
            }
            return null;
        }
        // someone else's path, reached through a share
        Loc l = null;
        for (Share sh : shares.values()) {
            if (!(p.equals(sh.location) || p.startsWith(sh.location + "/")) || !valid(sh))
                continue;
            boolean pub = (sh.access == 1 || sh.uploadOnly == 1) && (sh.password.isEmpty() || c.shareIds.contains(sh.id));
            Grant g = u == null ? null : grant(sh, u);
            if (!pub && g == null)
                continue;
            boolean download = (g != null && g.download) || (pub && sh.viewOnly == 0 && sh.uploadOnly == 0);
            if (l == null)
                l = real(p, sub(root, s, 0), false);
            if (l.share == null || (download && !l.download))
                l.share = sh; // the share a download is counted against
            l.read |= g != null || sh.uploadOnly == 0;
            l.write |= (g != null && g.write) || (pub && (sh.upload == 1 || sh.uploadOnly == 1));
            l.download |= download;
            if (g != null)
                l.grant = g;
        }
        return l;
    }

    private Loc child(Loc parent, File f, String path) {
        Loc l = real(path, f, parent.own);
        l.read = parent.read;
        l.write = parent.write;
        l.download = parent.download;
        l.shared = parent.shared;
        l.grant = parent.grant;
        l.share = parent.share;
        return l;
    }

    /** The items in a folder (real or virtual), folders first, then by name. */
    private List<Loc> children(Ctx c, Loc l) {
        List<Loc> list = new ArrayList<Loc>();
        User u = c.user;
        if (l.virtual && l.path.isEmpty()) {
            list.add(real("/" + u.name, new File(root, u.name), true));
            list.add(virtual("/SHARED"));
            if (new File(root, TEAM).isDirectory())
                list.add(resolve(c, "/SHARED/" + TEAM));
            return list;
        }
        if (l.virtual && l.path.equals("/SHARED")) {
            Set<String> owners = new LinkedHashSet<String>();
            for (Share s : sharedWith(u, null))
                owners.add(s.owner);
            if (new File(root, TEAM).isDirectory())
                list.add(resolve(c, "/SHARED/" + TEAM));
            for (String o : owners)
                list.add(virtual("/SHARED/" + o));
            return list;
        }
        if (l.virtual) {
            Set<String> names = new HashSet<String>();
            for (Share s : sharedWith(u, nameOf(l.path)))
                if (names.add(nameOf(s.location)))
                    list.add(resolve(c, l.path + "/" + nameOf(s.location)));
            return list;
        }
        File[] files = l.file.listFiles();
        if (files == null)
            return list;
        for (File f : files)
            list.add(child(l, f, l.path + "/" + f.getName()));
        Collections.sort(list, (a, b) -> {
            boolean da = a.file.isDirectory(), db = b.file.isDirectory();
            if (da != db)
                return da ? -1 : 1;
            return nameOf(a.path).compareToIgnoreCase(nameOf(b.path));
        });
        return list;
    }

    private boolean isDir(Loc l) {
        return l.virtual || l.file.isDirectory();
    }

    private boolean exists(Loc l) {
        return l != null && (l.virtual || l.file.exists());
    }

    /** Items that can't be renamed, moved or deleted: virtual folders, home folders, team root. */
    private boolean fixed(Loc l) {
        if (l.virtual)
            return true;
        String[] s = l.key.substring(1).split("/");
        return s.length == 1 || (l.share != null && l.path.startsWith("/SHARED/") && l.path.split("/").length == 4)
                || (l.path.startsWith("/SHARED/" + TEAM) && l.path.split("/").length == 3);
    }

    // ---------------------------------------------------------------- formatting

    static String flag(boolean b) {
        return b ? "1" : "0";
    }

    static String ext(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    static String human(long n) {
        if (n < 1024)
            return n + " B";
        String[] units = {"KB", "MB", "GB", "TB"};
        double v = n;
        int i = -1;
        while (v >= 1024 && i < units.length - 1) {
            v /= 1024;
            i++;
        }
        return String.format(Locale.US, "%.1f %s", v, units[i]);
    }

    static String date(long ms) {
        return new SimpleDateFormat("dd MMM yyyy HH:mm", Locale.US).format(new Date(ms));
    }

    static String iso(long ms) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(ms));
    }

    private Share shareAt(String key) {
        for (Share s : shares.values())
            if (s.location.equals(key))
                return s;
        return null;
    }

    private String colorOf(String key) {
        Map<String, Map<String, String>> m = metadata.get(key);
        if (m == null || !m.containsKey(COLOR_SET))
            return null;
        return m.get(COLOR_SET).get(COLOR_ATTR);
    }

    private void entry(Xml x, Ctx c, Loc l, boolean top) {
        entry(x, c, l, top, null);
    }

    private void entry(Xml x, Ctx c, Loc l, boolean top, String highlight) {
        String name = l.path.equals("/SHARED") ? "SHARED" : nameOf(l.path);
        if (top) // the root's folders carry the names the app's dashboard shows
            name = l.path.equals("/SHARED") ? "Shared with me" : l.path.equals("/SHARED/" + TEAM) ? "Team Folders" : "My Files";
        boolean dir = isDir(l);
        x.open("entry");
        x.el("path", l.path).el("dirpath", parentOf(l.path)).el("name", name);
        if (!dir)
            x.el("ext", ext(name));
        x.el("type", dir ? "dir" : "file");
        if (l.file != null && l.file.exists()) {
            long m = l.file.lastModified();
            if (!dir)
                x.el("fullsize", l.file.length()).el("size", human(l.file.length()));
            x.el("modified", date(m)).el("modifiedepoch", m / 1000).el("modifiediso", iso(m));
        }
        boolean shareable = !l.virtual && (l.own || (l.grant != null && l.grant.share));
        x.el("isroot", flag(top)).el("canupload", flag(dir && l.write && !l.virtual)).el("candownload", flag(l.download))
                .el("canrename", flag(l.write && !fixed(l))).el("canfavorite", flag(c.user != null && !l.virtual))
                .el("isshareable", flag(shareable)).el("showshareoption", flag(shareable))
                .el("issyncable", flag(dir && l.read && !l.virtual)).el("cansetacls", 0)
                .el("canmanageshare", flag(l.own && !l.virtual)).el("showprev", flag(!dir && l.read))
                .el("showlockunlock", 0).el("showquickedit", 0).el("disallowpreviewdownload", 0);
        if (l.key != null) {
            x.el("isshared", flag(shareAt(l.key) != null)).el("isreshared", 0);
            boolean fav = c.user != null && favourites.containsKey(c.user.name) && favourites.get(c.user.name).contains(l.path);
            x.el("favoritelistid", fav ? "default" : "0");
            x.el("colortag", colorOf(l.key));
            boolean tagged = false;
            if (metadata.containsKey(l.key))
                for (String set : metadata.get(l.key).keySet())
                    tagged |= !set.equals(COLOR_SET);
            x.el("tagged", flag(tagged));
            x.el("commented", flag(comments.containsKey(l.key) && !comments.get(l.key).isEmpty()));
        }
        x.el("highlight", highlight);
        x.close();
    }

    // ---------------------------------------------------------------- listing, search, info

    private Reply listFail(String message) {
        Xml x = new Xml("entries").open("meta").el("result", 0).el("message", message).el("total", 0).close();
        return xml(x);
    }

    private Reply fileList(Req r, Ctx c) {
        Loc l = resolve(c, r.get("path"));
        if (l == null && c.user == null)
            return authFailed();
        if (l == null || !exists(l))
            return listFail("The folder " + r.get("path") + " does not exist or may not be opened");
        if (!isDir(l))
            return listFail(r.get("path") + " is not a folder");
        List<Loc> kids = l.read ? children(c, l) : new ArrayList<Loc>();
        if (l.share != null && c.user == null)
            l.share.lastAccess = System.currentTimeMillis();
        int start = (int) Math.max(0, r.num("start", 0));
        long limit = r.num("limit", 0);
        Xml x = new Xml("entries").open("meta");
        x.el("result", 1).el("total", kids.size()).el("parentpath", l.path.isEmpty() ? "" : parentOf(l.path))
                .el("realpath", l.path).el("isroot", flag(l.path.isEmpty()))
                .el("canupload", flag(l.write && !l.virtual)).el("candownload", flag(l.download))
                .el("isshareable", flag(l.own && !l.virtual)).el("enablerealtimesync", 0)
                .el("cansetacls", "false").el("showrecyclebin", "false").close();
        for (int i = start; i < kids.size() && (limit <= 0 || i < start + limit); i++)
            entry(x, c, kids.get(i), l.path.isEmpty());
        return xml(x);
    }

    private Reply namedList(Req r, Ctx c) {
        String name = r.get("name");
        List<String> paths = new ArrayList<String>();
        if (name.equalsIgnoreCase("recent") && recent.containsKey(c.user.name))
            paths.addAll(recent.get(c.user.name));
        else if (name.equalsIgnoreCase("default") && favourites.containsKey(c.user.name))
            paths.addAll(favourites.get(c.user.name));
        Xml x = new Xml("xml");
        for (String p : paths) {
            Loc l = resolve(c, p);
            if (exists(l))
                entry(x, c, l, false);
        }
        return xml(x);
    }

    private Reply favourite(Req r, Ctx c, boolean set) {
        String type = set ? "setfavorite" : "unsetfavorite";
        Loc l = resolve(c, r.get("name"));
        if (!exists(l) || l.virtual)
            return cmd(type, 0, "No such item " + r.get("name"));
        if (!favourites.containsKey(c.user.name))
            favourites.put(c.user.name, new LinkedHashSet<String>());
        Set<String> favs = favourites.get(c.user.name);
        if (set) {
            favs.add(l.path);
            return cmd(type, 1, null);
        }
        return favs.remove(l.path) ? cmd(type, 1, null) : cmd(type, 0, l.path + " is not starred");
    }

    private void touch(Ctx c, String path) {
        if (c.user == null)
            return;
        if (!recent.containsKey(c.user.name))
            recent.put(c.user.name, new ArrayList<String>());
        List<String> list = recent.get(c.user.name);
        list.remove(path);
        list.add(0, path);
        while (list.size() > 30)
            list.remove(list.size() - 1);
    }

    private Reply diskUsage(User u) {
        long[] n = new long[3];
        count(new File(root, u.name), n);
        long used = n[2];
        long limit = used + root.getUsableSpace();
        Xml x = new Xml("diskusage").open("usage");
        x.el("storageusage", human(used)).el("sizelimit", human(limit))
                .el("usagepercent", limit > 0 ? used * 100 / limit : 0).el("totalfiles", n[0]).el("totalfolders", n[1]);
        return xml(x);
    }

    private static void count(File dir, long[] n) {
        File[] files = dir.listFiles();
        if (files == null)
            return;
        for (File f : files) {
            if (f.isDirectory()) {
                n[1]++;
                count(f, n);
            } else {
                n[0]++;
                n[2] += f.length();
            }
        }
    }

    private Reply search(Req r, Ctx c) {
        String q = r.get("searchstring").trim();
        String loc = r.get("searchloc");
        if (!searchTerms.containsKey(c.user.name))
            searchTerms.put(c.user.name, new ArrayList<String>());
        List<String> terms = searchTerms.get(c.user.name);
        if (!q.isEmpty()) {
            terms.remove(q);
            terms.add(0, q);
        }
        Loc base = resolve(c, loc);
        if (!exists(base))
            base = resolve(c, "");
        List<Loc> hits = new ArrayList<Loc>();
        if (!q.isEmpty())
            walk(c, base, q.toLowerCase(Locale.ROOT), hits, 0);
        Xml x = new Xml("entries").open("meta");
        x.el("status", "COMPLETE").el("id", Integer.toHexString((c.user.name + "\n" + loc + "\n" + q).hashCode()))
                .el("completedtime", System.currentTimeMillis() / 1000).el("total", hits.size())
                .el("totalmatch", hits.size()).el("searchstring", q).el("location", loc).close();
        for (Loc l : hits) {
            String name = nameOf(l.path);
            int i = name.toLowerCase(Locale.ROOT).indexOf(q.toLowerCase(Locale.ROOT));
            entry(x, c, l, false, name.substring(0, i) + "<b>" + name.substring(i, i + q.length()) + "</b>" + name.substring(i + q.length()));
        }
        return xml(x);
    }

    private void walk(Ctx c, Loc dir, String q, List<Loc> hits, int depth) {
        if (depth > 30 || hits.size() >= 1000 || !dir.read)
            return;
        for (Loc l : children(c, dir)) {
            if (l == null)
                continue;
            if (!l.virtual && nameOf(l.path).toLowerCase(Locale.ROOT).contains(q))
                hits.add(l);
            if (isDir(l))
                walk(c, l, q, hits, depth + 1);
        }
    }

    private Reply searchTerms(User u) {
        Xml x = new Xml("searchterms");
        if (searchTerms.containsKey(u.name))
            for (String t : searchTerms.get(u.name))
                x.open("searchterm").el("term", t).close();
        return xml(x);
    }

    private Reply fileInfo(Req r, Ctx c) {
        Loc l = resolve(c, r.get("file"));
        if (l == null && c.user == null)
            return authFailed();
        if (!exists(l))
            return cmd("fileinfo", 0, "No such item " + r.get("file"));
        Xml x = new Xml("fileinfo");
        entry(x, c, l, false);
        return xml(x);
    }

    private Reply fileExists(Req r, Ctx c) {
        Loc l = resolve(c, r.get("file"));
        if (l == null && c.user == null)
            return authFailed();
        return cmd("fileexists", 1, flag(exists(l)));
    }

    private Reply accessDetails(Req r, Ctx c) {
        Loc l = resolve(c, r.get("fullpath"));
        Xml x = new Xml("permissions");
        if (exists(l)) {
            boolean sync = l.own || (l.grant != null && l.grant.sync) || (l.shared && l.grant == null);
            boolean share = l.own || (l.grant != null && l.grant.share);
            x.open("permission").el("emailnotifications", 0).el("read", flag(l.read)).el("write", flag(l.write))
                    .el("share", flag(share)).el("sync", flag(sync)).el("issharedtoyou", flag(l.shared))
                    .el("shareowner", l.share != null ? l.share.owner : null).close();
        }
        return xml(x);
    }

    private Reply sharedLink(Req r, Ctx c) {
        Loc l = resolve(c, r.get("sharelocation"));
        if (!exists(l) || l.virtual)
            return cmd("getsharedlink", 0, "No such item " + r.get("sharelocation"));
        String link = isDir(l) ? "http://" + r.host + "/core/getfilelist?path=" + enc(l.path)
                : "http://" + r.host + "/core/downloadfile?filepath=" + enc(l.path) + "&filename=" + enc(nameOf(l.path));
        return cmd("getsharedlink", 1, link);
    }

    static String enc(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- state kept per item

    private String who(Ctx c) {
        return c.user != null ? c.user.name : "Anonymous";
    }

    private void log(Ctx c, String key, boolean file, int code) {
        Activity a = new Activity();
        a.key = key;
        a.who = who(c);
        a.file = file;
        a.code = code;
        a.when = System.currentTimeMillis();
        activities.add(a);
    }

    static boolean under(String k, String base) {
        return k.equals(base) || k.startsWith(base + "/");
    }

    /** Moves (to != null) or drops (to == null) the entries kept under a path. */
    @SuppressWarnings("unchecked")
    private static <V> void rekey(Map<String, V> m, String from, String to) {
        Map<String, V> moved = new LinkedHashMap<String, V>();
        for (Iterator<Map.Entry<String, V>> it = m.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, V> e = it.next();
            if (!under(e.getKey(), from))
                continue;
            it.remove();
            if (to != null)
                moved.put(to + e.getKey().substring(from.length()), e.getValue());
        }
        for (Map.Entry<String, V> e : moved.entrySet()) {
            V old = m.get(e.getKey());
            if (old instanceof List && e.getValue() instanceof List)
                ((List<Object>) old).addAll((List<Object>) e.getValue());
            else
                m.put(e.getKey(), e.getValue());
        }
    }

    private void movePaths(Iterable<? extends java.util.Collection<String>> lists, String from, String to) {
        for (java.util.Collection<String> list : lists) {
            List<String> copy = new ArrayList<String>(list);
            list.clear();
            for (String p : copy) {
                if (!under(p, from))
                    list.add(p);
                else if (to != null)
                    list.add(to + p.substring(from.length()));
            }
        }
    }

    private void moveState(String fromKey, String toKey, String fromPath, String toPath) {
        rekey(comments, fromKey, toKey);
        rekey(versions, fromKey, toKey);
        rekey(writers, fromKey, toKey);
        rekey(metadata, fromKey, toKey);
        for (Activity a : activities)
            if (under(a.key, fromKey))
                a.key = toKey + a.key.substring(fromKey.length());
        for (Share s : shares.values())
            if (under(s.location, fromKey))
                s.location = toKey + s.location.substring(fromKey.length());
        movePaths(favourites.values(), fromPath, toPath);
        movePaths(recent.values(), fromPath, toPath);
    }

    private void dropState(String key, String path) {
        for (Map.Entry<String, List<Version>> e : versions.entrySet())
            if (under(e.getKey(), key))
                for (Version v : e.getValue())
                    v.data.delete();
        rekey(comments, key, null);
        rekey(versions, key, null);
        rekey(writers, key, null);
        rekey(metadata, key, null);
        movePaths(favourites.values(), path, null);
        movePaths(recent.values(), path, null);
    }

    /** Keeps the current content of a file as a version before it is replaced. */
    private void keepVersion(String key, File f, String how) throws IOException {
        if (!f.isFile())
            return;
        Version v = new Version();
        v.id = String.valueOf(nextId++);
        v.data = new File(work, "version-" + v.id);
        Files.copy(f.toPath(), v.data.toPath(), StandardCopyOption.REPLACE_EXISTING);
        v.name = f.getName();
        v.size = f.length();
        v.createdOn = f.lastModified();
        v.versionedOn = System.currentTimeMillis();
        v.createdBy = writerOf(key);
        v.how = how;
        if (!versions.containsKey(key))
            versions.put(key, new ArrayList<Version>());
        List<Version> list = versions.get(key);
        v.number = list.isEmpty() ? 1 : list.get(list.size() - 1).number + 1;
        list.add(v);
    }

    /** Who last wrote the item: the recorded writer, else its owner. */
    private String writerOf(String key) {
        return writers.containsKey(key) ? writers.get(key) : key.substring(1).split("/")[0];
    }

    private Policy retained(String key) {
        long now = System.currentTimeMillis();
        for (Policy p : policies) {
            if (under(key, p.path) && fileOf(key).lastModified() + p.days * 86400000L > now)
                return p;
            if (p.path.startsWith(key + "/") && fileOf(p.path).exists() && fileOf(p.path).lastModified() + p.days * 86400000L > now)
                return p;
        }
        return null;
    }

    private static void deleteTree(File f) {
        File[] kids = f.listFiles();
        if (kids != null)
            for (File k : kids)
                deleteTree(k);
        f.delete();
    }

    // ---------------------------------------------------------------- file operations

    private Reply createFolder(Req r, Ctx c) {
        Loc parent = resolve(c, r.get("path"));
        String name = r.get("name").trim();
        if (!exists(parent) || parent.virtual || !isDir(parent) || !parent.write)
            return cmd("createfolder", 0, "No permission to create a folder in " + r.get("path"));
        if (name.isEmpty() || name.contains("/") || name.contains("\\") || name.equals(".") || name.equals(".."))
            return cmd("createfolder", 0, "Invalid folder name");
        File f = new File(parent.file, name);
        if (f.exists())
            return cmd("createfolder", 0, "An item named " + name + " already exists");
        if (!f.mkdir())
            return cmd("createfolder", 0, "Could not create " + name);
        log(c, keyOf(f), false, 2);
        touch(c, parent.path + "/" + name);
        return cmd("createfolder", 1, null);
    }

    private Reply renameOrMove(Req r, Ctx c) throws IOException {
        Loc from = resolve(c, r.get("fromname"));
        String toPath = norm(r.get("toname"));
        if (!exists(from) || !from.write || fixed(from))
            return cmd("renameormove", 0, "No permission to rename or move " + r.get("fromname"));
        Loc dest = toPath == null || toPath.isEmpty() ? null : resolve(c, toPath);
        Loc destDir = dest == null ? null : resolve(c, parentOf(toPath));
        if (dest == null || dest.virtual || !exists(destDir) || destDir.virtual || !destDir.write)
            return cmd("renameormove", 0, "No permission to write " + r.get("toname"));
        Policy p = retained(from.key);
        if (p != null)
            return cmd("renameormove", 0, from.path + " is kept by the retention policy " + p.name);
        if (dest.file.equals(from.file))
            return cmd("renameormove", 1, null);
        if (under(dest.key, from.key))
            return cmd("renameormove", 0, "A folder can't be moved into itself");
        if (dest.file.exists()) {
            if (!from.file.isFile() || !dest.file.isFile())
                return cmd("renameormove", 0, "An item named " + nameOf(dest.path) + " already exists");
            keepVersion(dest.key, dest.file, "Replaced by a move");
        }
        boolean file = from.file.isFile();
        Files.move(from.file.toPath(), dest.file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        moveState(from.key, dest.key, from.path, dest.path);
        log(c, dest.key, file, 10);
        touch(c, dest.path);
        return cmd("renameormove", 1, null);
    }

    private Reply copyFile(Req r, Ctx c) throws IOException {
        String name = r.get("name");
        Loc src = resolve(c, r.get("path") + "/" + name);
        Loc dir = resolve(c, r.get("copyto"));
        if (!exists(src) || src.virtual || !src.read) {
            lastCopy = "No permission to copy " + name;
            return cmd("copyfile", 0, lastCopy);
        }
        if (!exists(dir) || dir.virtual || !isDir(dir) || !dir.write) {
            lastCopy = "No permission to copy into " + r.get("copyto");
            return cmd("copyfile", 0, lastCopy);
        }
        File target = new File(dir.file, src.file.getName());
        if (under(keyOf(target), src.key)) {
            lastCopy = "An item can't be copied onto or into itself";
            return cmd("copyfile", 0, lastCopy);
        }
        try {
            copyTree(c, src.file, target);
        } catch (IOException e) {
            lastCopy = "Copy of " + name + " failed: " + e.getMessage();
            return cmd("copyfile", 0, lastCopy);
        }
        log(c, keyOf(target), target.isFile(), 1);
        touch(c, dir.path + "/" + target.getName());
        lastCopy = "Copied " + name + " to " + dir.path;
        return cmd("copyfile", 1, lastCopy);
    }

    private void copyTree(Ctx c, File from, File to) throws IOException {
        if (from.isDirectory()) {
            if (to.isFile())
                throw new IOException(to.getName() + " is a file");
            if (!to.isDirectory() && !to.mkdirs())
                throw new IOException("cannot create " + to.getName());
            File[] kids = from.listFiles();
            if (kids != null)
                for (File k : kids)
                    copyTree(c, k, new File(to, k.getName()));
            return;
        }
        if (to.isDirectory())
            throw new IOException(to.getName() + " is a folder");
        if (to.exists())
            keepVersion(keyOf(to), to, "Replaced by a copy");
        Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        writers.put(keyOf(to), who(c));
    }

    private Reply deleteFile(Req r, Ctx c) {
        Loc l = resolve(c, r.get("path") + "/" + r.get("name"));
        if (!exists(l) || !l.write || fixed(l))
            return cmd("deletefile", 0, "No permission to delete " + r.get("name"));
        Policy p = retained(l.key);
        if (p != null)
            return cmd("deletefile", 0, l.path + " is kept by the retention policy " + p.name);
        boolean file = l.file.isFile();
        deleteTree(l.file);
        if (l.file.exists())
            return cmd("deletefile", 0, "Could not delete " + r.get("name"));
        dropState(l.key, l.path);
        log(c, l.key, file, 3);
        return cmd("deletefile", 1, null);
    }

    // ---------------------------------------------------------------- transfers and images

    static String mime(String name) {
        String e = ext(name);
        String[][] known = {{"mp4", "video/mp4"}, {"m4v", "video/mp4"}, {"mov", "video/quicktime"}, {"webm", "video/webm"},
                {"mkv", "video/x-matroska"}, {"mp3", "audio/mpeg"}, {"m4a", "audio/mp4"}, {"wav", "audio/wav"},
                {"ogg", "audio/ogg"}, {"pdf", "application/pdf"}, {"txt", "text/plain; charset=utf-8"},
                {"jpg", "image/jpeg"}, {"jpeg", "image/jpeg"}, {"png", "image/png"}, {"gif", "image/gif"},
                {"webp", "image/webp"}, {"bmp", "image/bmp"}, {"json", "application/json"},
                {"docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document"},
                {"odt", "application/vnd.oasis.opendocument.text"}, {"zip", "application/zip"}};
        for (String[] k : known)
            if (k[0].equals(e))
                return k[1];
        String t = URLConnection.guessContentTypeFromName(name);
        return t != null ? t : "application/octet-stream";
    }

    private Reply fileReply(Req r, File f, String name) {
        Reply rep = new Reply();
        rep.type = mime(name);
        rep.file = f;
        rep.header("Accept-Ranges", "bytes");
        rep.header("Content-Disposition", "attachment; filename*=UTF-8''" + enc(name));
        long len = f.length(), from = 0, to = len - 1;
        String range = r.ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.trim().startsWith("bytes=") && !range.contains(",")) {
            String spec = range.trim().substring(6).trim();
            int dash = spec.indexOf('-');
            try {
                if (dash == 0) {
                    from = Math.max(0, len - Long.parseLong(spec.substring(1).trim()));
                } else if (dash > 0) {
                    from = Long.parseLong(spec.substring(0, dash).trim());
                    String end = spec.substring(dash + 1).trim();
                    if (!end.isEmpty())
                        to = Math.min(len - 1, Long.parseLong(end));
                }
                if (dash >= 0) {
                    if (from >= len || from > to)
                        return text(416, "text/plain; charset=utf-8", "Range not satisfiable").header("Content-Range", "bytes */" + len);
                    rep.status = 206;
                    rep.header("Content-Range", "bytes " + from + "-" + to + "/" + len);
                }
            } catch (NumberFormatException e) {
                from = 0;
                to = len - 1;
            }
        }
        rep.from = from;
        rep.len = Math.max(0, to - from + 1);
        return rep;
    }

    private Reply download(Req r, Ctx c) {
        String path = r.get("filepath"), name = r.get("filename");
        Loc l = resolve(c, path);
        if (exists(l) && isDir(l) && !name.isEmpty())
            l = resolve(c, path + "/" + name);
        if (!exists(l) || isDir(l) || !l.download)
            return notFound();
        String range = r.ex.getRequestHeaders().getFirst("Range");
        boolean first = range == null || range.replace(" ", "").startsWith("bytes=0-");
        if (first) {
            if (l.share != null && l.grant == null && !l.own) {
                l.share.downloads++;
                l.share.lastAccess = System.currentTimeMillis();
            }
            log(c, l.key, true, 6);
            touch(c, l.path);
        }
        return fileReply(r, l.file, nameOf(l.path));
    }

    private Reply upload(Req r, Ctx c) throws IOException {
        Loc dir = resolve(c, r.get("path"));
        if (dir == null && c.user == null)
            return text(401, "text/plain; charset=utf-8", "Not logged in");
        if (r.file == null)
            return text(400, "text/plain; charset=utf-8", "No file in the request");
        String name = nameOf(r.file.filename.replace('\\', '/'));
        if (!exists(dir) || dir.virtual || !isDir(dir) || !dir.write)
            return text(403, "text/plain; charset=utf-8", "No permission to upload into " + r.get("path"));
        if (name.isEmpty() || name.equals(".") || name.equals(".."))
            return text(400, "text/plain; charset=utf-8", "Invalid file name");
        File target = new File(dir.file, name);
        if (target.isDirectory())
            return text(409, "text/plain; charset=utf-8", "A folder is named " + name);
        long offset = Math.max(0, r.num("offset", 0));
        boolean complete = !r.p.containsKey("complete") || r.flag("complete");
        File temp = new File(work, "upload-" + sha1(who(c) + "\n" + keyOf(target)));
        if (offset == 0)
            temp.delete();
        else if (!temp.exists() || temp.length() < offset)
            return text(409, "text/plain; charset=utf-8", "Missing the part before offset " + offset);
        RandomAccessFile out = new RandomAccessFile(temp, "rw");
        try {
            out.seek(offset);
            out.write(r.file.data);
            out.setLength(offset + r.file.data.length);
        } finally {
            out.close();
        }
        if (complete) {
            String key = keyOf(target);
            boolean existed = target.exists();
            if (existed)
                keepVersion(key, target, "Upload");
            Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            writers.put(key, who(c));
            log(c, key, true, existed ? 5 : 1);
            touch(c, dir.path + "/" + name);
        }
        return text(200, "text/plain; charset=utf-8", "OK");
    }

    private Reply preview(Req r, Ctx c) throws IOException {
        Loc l = resolve(c, r.get("name"));
        if (!exists(l) || isDir(l) || !l.read)
            return notFound();
        String[] type = new String[1];
        byte[] b = Media.fitted(l.file, (int) r.num("width", 0), (int) r.num("height", 0), type);
        if (b == null)
            return notFound();
        Reply rep = new Reply();
        rep.type = type[0] != null ? type[0] : mime(l.file.getName());
        rep.body = b;
        return rep;
    }

    private File imageFile(String base) {
        if (base.contains("/") || base.contains("\\") || base.contains(".."))
            return null;
        for (String e : new String[]{"png", "jpg", "jpeg", "gif"}) {
            File f = new File(new File(root, ".images"), base + "." + e);
            if (f.isFile())
                return f;
        }
        return null;
    }

    private Reply image(String base) throws IOException {
        File f = imageFile(base);
        if (f == null)
            return notFound();
        Reply rep = new Reply();
        rep.type = mime(f.getName());
        rep.body = Files.readAllBytes(f.toPath());
        return rep;
    }

    /** A PDF of the document: a PDF as it is, else one written from the document's text. */
    private Reply docConvert(Req r, Ctx c) throws IOException {
        Loc l = resolve(c, r.get("name"));
        if (l == null && c.user == null)
            return authFailed();
        if (!exists(l) || isDir(l) || !l.read)
            return notFound();
        byte[] pdf;
        if (ext(l.file.getName()).equals("pdf")) {
            pdf = Files.readAllBytes(l.file.toPath());
        } else {
            String t = Media.text(l.file);
            if (t == null)
                return notFound();
            pdf = Media.pdf(t);
        }
        log(c, l.key, true, 13);
        touch(c, l.path);
        Reply rep = new Reply();
        rep.type = "application/pdf";
        rep.body = pdf;
        return rep;
    }

    // ---------------------------------------------------------------- versions, activity, retention, comments

    private Reply versionCall(Req r, Ctx c, String op) throws IOException {
        Loc l = resolve(c, r.get("filepath") + "/" + r.get("filename"));
        boolean ok = exists(l) && !isDir(l);
        List<Version> list = ok && versions.containsKey(l.key) ? versions.get(l.key) : new ArrayList<Version>();
        Version v = null;
        for (Version x : list)
            if (x.id.equals(r.get("fileid").trim()))
                v = x;
        if (op.equals("getversions")) {
            Xml x = new Xml("versions");
            // A file with past versions lists its live content first (fileid 0, which no past version has).
            if (!list.isEmpty())
                x.open("version").el("versionnumber", list.get(list.size() - 1).number + 1).el("size", human(l.file.length()))
                        .el("how", "Current").el("createdon", date(l.file.lastModified()))
                        .el("createdby", writerOf(l.key))
                        .el("filename", l.file.getName()).el("sizeinbytes", l.file.length()).el("fileid", 0).close();
            for (int i = list.size() - 1; i >= 0; i--) {
                Version e = list.get(i);
                x.open("version").el("versionnumber", e.number).el("size", human(e.size)).el("how", e.how)
                        .el("createdon", date(e.createdOn)).el("createdby", e.createdBy).el("filename", e.name)
                        .el("sizeinbytes", e.size).el("fileid", e.id).el("versionedon", date(e.versionedOn)).close();
            }
            return xml(x);
        }
        if (op.equals("downloadversionedfile"))
            return v == null || !l.download ? notFound() : fileReply(r, v.data, v.name);
        if (v == null || !l.write)
            return cmd(op, 0, "No such version or no permission");
        if (op.equals("makeversionlive")) {
            keepVersion(l.key, l.file, "Replaced by version " + v.number);
            Files.copy(v.data.toPath(), l.file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            writers.put(l.key, who(c));
            log(c, l.key, true, 5);
        }
        list.remove(v);
        v.data.delete();
        return cmd(op, 1, null);
    }

    private Reply activityStream(Req r, Ctx c) {
        Loc l = resolve(c, r.get("fullpath"));
        Xml x = new Xml("activities");
        if (!exists(l) || l.key == null)
            return xml(x);
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity a = activities.get(i);
            if (!a.key.equals(l.key) && !parentOf(a.key).equals(l.key + "/"))
                continue;
            x.open("activitystreamrecord").el("path", a.key).el("isfile", flag(a.file)).el("parent", parentOf(a.key))
                    .el("who", a.who).el("actioncode", a.code).el("whents", a.when / 1000)
                    .el("hasprofileimage", flag(imageFile("profile-" + a.who) != null)).close();
        }
        return xml(x);
    }

    private Reply retention(Req r, Ctx c) {
        Loc l = resolve(c, r.get("realpath"));
        Xml x = new Xml("assignedpolicies");
        if (!exists(l) || l.key == null)
            return xml(x);
        for (Policy p : policies) {
            if (!under(l.key, p.path))
                continue;
            long end = l.file.lastModified() + p.days * 86400000L;
            x.open("assignedpolicy").el("name", p.name).el("description", p.description).el("expiry_date_local", date(end))
                    .el("expiry_date_ts", end / 1000).el("is_effective", flag(end > System.currentTimeMillis())).close();
        }
        return xml(x);
    }

    private static void comment(Xml x, Comment m) {
        x.open("comment").el("who", m.who).el("when", date(m.when)).el("whents", m.when / 1000).el("text", m.text)
                .el("id", m.id).close();
    }

    private Reply commentCall(Req r, Ctx c, String op) {
        Loc l = resolve(c, r.get("fullpath"));
        if (!exists(l) || l.key == null)
            return op.equals("getcommentsforitem") ? xml(new Xml("comments")) : cmd(op, 0, "No such item " + r.get("fullpath"));
        if (!comments.containsKey(l.key))
            comments.put(l.key, new ArrayList<Comment>());
        List<Comment> list = comments.get(l.key);
        if (op.equals("getcommentsforitem")) {
            Xml x = new Xml("comments");
            for (Comment m : list)
                comment(x, m);
            return xml(x);
        }
        if (op.equals("addcommentforitem")) {
            String text = r.get("text").trim();
            if (text.isEmpty())
                return cmd(op, 0, "Empty comment");
            Comment m = new Comment();
            m.id = String.valueOf(nextId++);
            m.who = c.user.name;
            m.text = text;
            m.when = System.currentTimeMillis();
            list.add(m);
            Xml x = new Xml("comments");
            for (int i = list.size() - 1; i >= 0; i--)
                comment(x, list.get(i));
            return xml(x);
        }
        for (Iterator<Comment> it = list.iterator(); it.hasNext(); ) {
            Comment m = it.next();
            if (m.id.equals(r.get("id").trim())) {
                if (!m.who.equals(c.user.name) && !l.own)
                    return cmd(op, 0, "Only the author or the owner may remove a comment");
                it.remove();
                return cmd(op, 1, null);
            }
        }
        return cmd(op, 0, "No such comment");
    }

    // ---------------------------------------------------------------- metadata and colour tags

    private static MSet set(String id) {
        for (MSet s : SETS)
            if (s.id.equals(id))
                return s;
        return null;
    }

    /** One set with its attributes, each an <attribute> element (the shape the app's MetadataValue reads). */
    private static void setXml(Xml x, String tag, MSet s, Map<String, String> values, boolean write) {
        x.open(tag).el("id", s.id).el("name", s.name).el("description", s.description).el("type", s.type)
                .el("write", flag(write)).el("totalattributes", s.attrs.length);
        for (String[] a : s.attrs) {
            x.open("attribute").el("attributeid", a[0]).el("name", a[1]).el("description", a[2]).el("datatype", a[3])
                    .el("value", values == null ? null : values.get(a[0])).el("enumvalues", a[4]).close();
        }
        x.close();
    }

    private Reply metadataCall(Req r, Ctx c, String op) {
        Loc l = resolve(c, r.get("fullpath"));
        boolean ok = exists(l) && l.key != null;
        Map<String, Map<String, String>> assigned = ok && metadata.containsKey(l.key) ? metadata.get(l.key)
                : new LinkedHashMap<String, Map<String, String>>();
        if (op.equals("getmetadatavalues") || op.equals("getavailablemetadatasets")) {
            boolean values = op.equals("getmetadatavalues");
            List<MSet> list = new ArrayList<MSet>();
            for (MSet s : SETS) {
                if (!ok || (values && !assigned.containsKey(s.id)) || (!values && (assigned.containsKey(s.id) || s.hidden)))
                    continue;
                if (values && s.hidden && r.flag("excludehidden"))
                    continue;
                list.add(s);
            }
            Xml x = new Xml(values ? "metadatavalues" : "metadatasets");
            x.open("meta").el("total", list.size()).close();
            for (MSet s : list)
                setXml(x, values ? "metadatasetvalue" : "metadataset", s, assigned.get(s.id), l.write);
            return xml(x);
        }
        MSet s = set(r.get("setid").trim());
        if (!ok || s == null || !l.write)
            return cmd(op, 0, "No such item or set, or no permission");
        if (op.equals("addsettofileobject")) {
            if (!assigned.containsKey(s.id))
                assigned.put(s.id, new LinkedHashMap<String, String>());
            metadata.put(l.key, assigned);
            log(c, l.key, l.file.isFile(), 15);
            return cmd(op, 1, null);
        }
        if (op.equals("removesetfromfileobject")) {
            if (assigned.remove(s.id) == null)
                return cmd(op, 0, s.name + " is not set on " + l.path);
            log(c, l.key, l.file.isFile(), 16);
            return cmd(op, 1, null);
        }
        // saveattributevalues: values go to a set on the item; only the colour tag set is put on by saving
        if (!assigned.containsKey(s.id) && !s.id.equals(COLOR_SET))
            return cmd(op, 0, s.name + " is not set on " + l.path);
        Map<String, String> values = assigned.containsKey(s.id) ? assigned.get(s.id) : new LinkedHashMap<String, String>();
        long n = r.num("attributes_total", 0);
        for (int i = 0; i < n; i++) {
            String id = r.get("attribute" + i + "_attributeid").trim();
            boolean known = false;
            for (String[] a : s.attrs)
                known |= a[0].equals(id);
            if (!known)
                return cmd(op, 0, "No attribute " + id + " in " + s.name);
            values.put(id, r.get("attribute" + i + "_value"));
        }
        assigned.put(s.id, values);
        metadata.put(l.key, assigned);
        log(c, l.key, l.file.isFile(), 17);
        return cmd(op, 1, null);
    }

    private Reply colorTags() {
        Xml x = new Xml("colortags");
        x.open("meta").el("setId", COLOR_SET).el("write", 1).el("attributeId", COLOR_ATTR).close();
        for (String[] col : COLORS)
            x.open("color").el("label", col[0]).el("value", col[1]).close();
        return xml(x);
    }

    // ---------------------------------------------------------------- profiles, groups, shares

    private Reply searchProfiles(Req r) {
        String f = r.get("filter").trim().toLowerCase(Locale.ROOT);
        Xml x = new Xml("profiles");
        for (User u : users.values()) {
            if (!(u.name + "\n" + u.email + "\n" + u.display).toLowerCase(Locale.ROOT).contains(f))
                continue;
            x.open("profile").el("userid", u.name).el("username", u.name).el("emailid", u.email).el("displayname", u.display)
                    .el("status", 1).el("hasprofileimage", flag(imageFile("profile-" + u.name) != null)).close();
        }
        return xml(x);
    }

    private Map<String, Integer> groups() {
        Map<String, Integer> g = new LinkedHashMap<String, Integer>();
        g.put(EVERYONE, users.size());
        for (User u : users.values())
            for (String name : u.groups)
                g.put(name, g.containsKey(name) ? g.get(name) + 1 : 1);
        return g;
    }

    private void group(Xml x, String id, int members, Grant rights) {
        x.open("group").el("groupid", id).el("groupname", id).el("createdon", date(startedAt)).el("createdonts", startedAt / 1000)
                .el("removemembersonsync", 0).el("everyonegroup", flag(id.equals(EVERYONE))).el("membercount", members);
        if (rights != null)
            x.el("read", "true").el("write", rights.write).el("sync", rights.sync).el("share", rights.share)
                    .el("download", rights.download).el("disallowdelete", "false").el("allowmanage", "false");
        x.close();
    }

    private Reply searchGroups() {
        Map<String, Integer> g = groups();
        Xml x = new Xml("groups");
        x.open("meta").el("total", g.size()).close();
        for (Map.Entry<String, Integer> e : g.entrySet())
            group(x, e.getKey(), e.getValue(), null);
        return xml(x);
    }

    private String shareUrl(Share s, Req r) {
        boolean secure = !s.password.isEmpty();
        String base = "http://" + r.host + "/s/" + s.id;
        if (!fileOf(s.location).isDirectory())
            return base + "?path=" + s.location + (secure ? "&secure=1" : "");
        if (s.uploadOnly == 1)
            return base + "?mode=upload" + (secure ? "&secure=1" : "") + "#" + s.location;
        return base + "?mode=public" + (secure ? "&secure=1" : "") + "#expl-tabl." + s.location;
    }

    private void shareXml(Xml x, Share s, Req r) {
        long week = System.currentTimeMillis() - 7 * 86400000L;
        int recentCount = 0;
        for (Activity a : activities)
            if (a.when > week && under(a.key, s.location))
                recentCount++;
        x.open("share").el("shareid", s.id).el("sharename", s.name).el("sharelocation", s.location)
                .el("readablelocation", s.location).el("shareurl", shareUrl(s, r)).el("sharedobjname", nameOf(s.location))
                .el("viewmode", s.viewMode).el("validityperiod", s.validity).el("sharesizelimit", s.sizeLimit)
                .el("maxdownloads", s.maxDownloads).el("downloadcount", s.downloads).el("allowpublicaccess", s.access)
                .el("allowpublicupload", s.upload).el("allowpublicviewonly", s.viewOnly)
                .el("allowpublicuploadonly", s.uploadOnly).el("isdir", flag(fileOf(s.location).isDirectory()))
                .el("isvalid", flag(valid(s))).el("createddate", date(s.created)).el("createdts", s.created / 1000)
                .el("shareowner", s.owner).el("hidenotifications", s.hideNotifications)
                .el("ispublicsecure", flag(!s.password.isEmpty()))
                .el("lastaccess", s.lastAccess > 0 ? date(s.lastAccess) : null)
                .el("lastaccessdts", s.lastAccess > 0 ? s.lastAccess / 1000 : null)
                .el("recentactivitycount", recentCount).close();
    }

    private Reply shareList(Req r, Share first, User owner) {
        Xml x = new Xml("shares");
        if (first != null)
            shareXml(x, first, r);
        if (owner != null)
            for (Share s : shares.values())
                if (s.owner.equals(owner.name) && s != first)
                    shareXml(x, s, r);
        return xml(x);
    }

    private Reply loginProtectedShare(Req r, Ctx c) {
        String q = r.get("fullquerystring");
        Set<String> locations = new HashSet<String>();
        int hash = q.indexOf('#');
        if (hash >= 0) {
            locations.add(norm(decode(q.substring(hash + 1)).replace("expl-tabl.", "")));
            q = q.substring(0, hash);
        }
        for (String kv : q.split("&"))
            if (kv.startsWith("path="))
                locations.add(norm(decode(kv.substring(5))));
        if (!r.get("path").isEmpty())
            locations.add(norm(r.get("path")));
        for (Share s : shares.values()) {
            if (!locations.contains(s.location) || s.password.isEmpty() || !s.password.equals(r.get("password")) || !valid(s))
                continue;
            Reply rep = cmd("loginprotectedshare", 1, null);
            Session session = newSession(rep, "sharesid", null, false);
            session.shares.addAll(c.shareIds);
            session.shares.add(s.id);
            s.lastAccess = System.currentTimeMillis();
            return rep;
        }
        return cmd("loginprotectedshare", 0, "Wrong password");
    }

    private static String findKey(Map<String, Grant> m, String id) {
        for (String k : m.keySet())
            if (k.equalsIgnoreCase(id.trim()))
                return k;
        return null;
    }

    private Reply shareCall(Req r, Ctx c, String p) throws IOException {
        User u = c.user;
        String op = p.substring(p.lastIndexOf('/') + 1);
        if (op.equals("getshares"))
            return shareList(r, null, u);
        if (op.equals("getshareforpath") || op.equals("quickshare")) {
            Loc l = resolve(c, r.get(op.equals("quickshare") ? "sharelocation" : "path"));
            if (!exists(l) || l.virtual)
                return xml(new Xml("shares"));
            Share s = shareAt(l.key);
            if (s != null && !s.owner.equals(u.name))
                s = null;
            if (s == null && op.equals("quickshare")) {
                if (!l.own && (l.grant == null || !l.grant.share))
                    return xml(new Xml("shares"));
                s = new Share();
                s.id = String.valueOf(nextId++);
                s.owner = u.name;
                s.location = l.key;
                s.name = nameOf(l.path);
                s.created = System.currentTimeMillis();
                shares.put(s.id, s);
                log(c, l.key, l.file.isFile(), 8);
            }
            Xml x = new Xml("shares");
            if (s != null)
                shareXml(x, s, r);
            return xml(x);
        }
        if (op.equals("getemailtemplate")) {
            if (!r.get("templatename").contains("addnewusertoshare"))
                return notFound();
            User to = findUser(r.get("toemailid"));
            return text(200, "text/plain; charset=utf-8", "Hello " + (to != null ? to.display : r.get("toemailid")) + ",\n\n"
                    + u.display + " (" + u.email + ") shared \"" + r.get("sharename") + "\" with you.\n\nOpen it here: "
                    + r.get("shareurl") + "\n");
        }
        if (op.equals("getemailsubject")) {
            Xml x = new Xml("config");
            if (r.get("param").contains("addnewusertoshare"))
                x.open("setting").el("value", u.display + " shared an item with you").close();
            return xml(x);
        }
        if (op.equals("sendemail")) {
            if (r.get("toemailid").trim().isEmpty())
                return cmd("sendemail", 0, "No recipient");
            mails.add(new String[]{r.get("from") + " <" + (r.get("replyto").isEmpty() ? u.email : r.get("replyto")) + ">",
                    r.get("toemailid"), r.get("subject"), r.get("message")});
            Share s = shares.get(r.get("publicshare"));
            if (s != null)
                log(c, s.location, fileOf(s.location).isFile(), 14);
            return cmd("sendemail", 1, "Mail sent to " + r.get("toemailid"));
        }
        Share s = shares.get(r.get("shareid").trim());
        if (s == null || !s.owner.equals(u.name)) {
            if (op.equals("updateshare"))
                return xml(new Xml("shares"));
            return cmd(op, 0, "No such share " + r.get("shareid"));
        }
        switch (op) {
            case "updateshare": {
                if (!r.get("sharename").trim().isEmpty())
                    s.name = r.get("sharename").trim();
                if (!r.get("sharelocation").isEmpty()) {
                    Loc l = resolve(c, r.get("sharelocation"));
                    if (exists(l) && !l.virtual && (l.own || (l.grant != null && l.grant.share)))
                        s.location = l.key;
                }
                if (r.p.containsKey("viewmode")) s.viewMode = r.get("viewmode");
                if (r.p.containsKey("validityPeriod")) s.validity = r.get("validityPeriod");
                s.sizeLimit = r.num("sharesizelimit", s.sizeLimit);
                s.maxDownloads = (int) r.num("maxdownload", s.maxDownloads);
                s.hideNotifications = (int) r.num("hidenotifications", s.hideNotifications);
                if (r.p.containsKey("sharepassword"))
                    s.password = r.get("sharepassword");
                Xml x = new Xml("shares");
                shareXml(x, s, r);
                return xml(x);
            }
            case "setallowpublicaccess":
                s.access = (int) r.num("allowpublicaccess", 0);
                s.upload = (int) r.num("allowpublicupload", 0);
                s.viewOnly = (int) r.num("allowpublicviewonly", 0);
                s.uploadOnly = (int) r.num("allowpublicuploadonly", 0);
                log(c, s.location, fileOf(s.location).isFile(), s.access == 1 || s.uploadOnly == 1 ? 7 : 8);
                return cmd(op, 1, null);
            case "getsharepassword":
                return cmd(op, 1, s.password);
            case "getuseraccessforshare": {
                Xml x = new Xml("users");
                x.open("meta").el("ispublic", flag(s.access == 1 || s.uploadOnly == 1)).close();
                for (Map.Entry<String, Grant> e : s.users.entrySet()) {
                    Grant g = e.getValue();
                    x.open("user").el("name", e.getKey()).el("read", "true").el("write", g.write).el("sync", g.sync)
                            .el("share", g.share).el("download", g.download).el("disallowdelete", "false")
                            .el("allowmanage", "false").close();
                }
                return xml(x);
            }
            case "getgroupaccessforshare": {
                Map<String, Integer> all = groups();
                Xml x = new Xml("groups");
                for (Map.Entry<String, Grant> e : s.groups.entrySet())
                    group(x, e.getKey(), all.containsKey(e.getKey()) ? all.get(e.getKey()) : 0, e.getValue());
                return xml(x);
            }
            case "addusertoshare": {
                String id = r.get("userid").trim();
                if (id.isEmpty())
                    return cmd(op, 0, "No user given");
                if (findKey(s.users, id) == null)
                    s.users.put(id, new Grant());
                log(c, s.location, fileOf(s.location).isFile(), 8);
                return cmd(op, 1, null);
            }
            case "addgrouptoshare": {
                String id = r.get("groupid").trim();
                if (!groups().containsKey(id))
                    return cmd(op, 0, "No such group " + id);
                if (!s.groups.containsKey(id))
                    s.groups.put(id, new Grant());
                log(c, s.location, fileOf(s.location).isFile(), 8);
                return cmd(op, 1, null);
            }
            case "setuseraccessforshare":
            case "setgroupaccessforshare": {
                boolean user = op.startsWith("setuser");
                Map<String, Grant> m = user ? s.users : s.groups;
                String k = findKey(m, r.get(user ? "userid" : "groupid"));
                if (k == null)
                    return cmd(op, 0, "Not on this share: " + r.get(user ? "userid" : "groupid"));
                Grant g = m.get(k);
                g.download = r.flag("download");
                g.write = r.flag("write");
                g.share = r.flag("share");
                g.sync = r.flag("sync");
                return cmd(op, 1, null);
            }
            case "deleteuserfromshare":
            case "deletegroupfromshare": {
                boolean user = op.startsWith("deleteuser");
                Map<String, Grant> m = user ? s.users : s.groups;
                String k = findKey(m, r.get(user ? "userid" : "groupid"));
                if (k == null)
                    return cmd(op, 0, "Not on this share: " + r.get(user ? "userid" : "groupid"));
                m.remove(k);
                return cmd(op, 1, null);
            }
            case "deleteshare":
                shares.remove(s.id);
                log(c, s.location, fileOf(s.location).isFile(), 9);
                return cmd(op, 1, null);
            default:
                return notFound();
        }
    }
}
