/*
 * Stand-in for the company's PTService web service (the server the app registers with, downloads its
 * database from and uploads its transactions to), which cannot be had here. A small HTTP server on
 * 127.0.0.1 (the JDK's com.sun.net.httpserver), started in-process by the tests and the start command.
 * It holds the company of ptservice/company.sql: it checks users and passwords, issues and checks API
 * keys, serves the database (CREATE TABLEs, one INSERT per row, then the change log) and the change log
 * in the slices asked for, records changes (a password change, posted tags), stores posted transactions
 * and answers for each record. The report page is ReportHandler; the diagnostics copy is stored as sent.
 */
package ptservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PTService {

    /** Path part of the app's Constants.DIAGNOSTICS_URL. */
    public static final String DIAGNOSTICS_PATH = "/PT_Diagnostics/diagnostic";
    /** The database "file" named by databasesize and asked for by RequestDatabase. */
    public static final String DATABASE_FILE = "AlderFieldServices";

    /** Changes to these tables are configuration changes (the reply's System = 1). */
    private static final List<String> SYSTEM_TABLES = Arrays.asList("systems", "types", "typesbuttons",
            "conduitheader", "conduitfields", "tblsecurity", "cdt_sys_reportsheader", "cdt_sys_reportsdetail");
    private static final Pattern ELEMENT = Pattern.compile(
            "<(\\w+)((?:\\s+\\w+=\"[^\"]*\")*)\\s*(?:/>|>(.*?)</\\1>)", Pattern.DOTALL);
    private static final Pattern ATTRIBUTE = Pattern.compile("(\\w+)=\"([^\"]*)\"");

    /** A row of the company data: its table and column -> SQL literal. */
    private static final class Row {
        final String table;
        final LinkedHashMap<String, String> values = new LinkedHashMap<>();

        Row(String table) {
            this.table = table;
        }
    }

    /** One record received by PostTrans, with the answer it got. */
    public static final class Trans {
        /** RecordID, UserID, TransType, Field1Data .. Field9Display, StartTime, EndTime, Duration, ... */
        public final Map<String, String> fields = new LinkedHashMap<>();
        public String memo;
        /** "lat, lon" (or "") as the device had it; null when the record came without a GPS row. */
        public String gps;
        public final List<Attachment> attachments = new ArrayList<>();
        /** "ok" or the reason the record was refused. */
        public String status;

        public String get(String column) {
            return fields.get(column);
        }
    }

    /** A signature (FileType 1) or photo (FileType 2) received with a record. */
    public static final class Attachment {
        public String fileName;
        public int fileType;
        public byte[] data;
    }

    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "PTService");
        t.setDaemon(true);
        return t;
    });
    private final List<String> creates = new ArrayList<>();
    private final List<Row> rows = new ArrayList<>();
    private final Map<String, List<String>> columns = new HashMap<>();
    private final int baseLevel;
    private final List<String> changes = new ArrayList<>();
    private final List<Boolean> systemChanges = new ArrayList<>();
    private final Map<String, String> keys = new HashMap<>();
    private final Map<String, String> passwords = new LinkedHashMap<>();
    private final List<Trans> posted = new ArrayList<>();
    private final List<Map<String, String>> postedTags = new ArrayList<>();
    private final List<String> diagnostics = new ArrayList<>();
    private final List<String[]> refusals = new ArrayList<>();
    private String version = "5.5.40";
    private volatile CountDownLatch held = new CountDownLatch(0);
    private boolean emptyDatabase;
    private int nextTagRecId = 1000;

    private PTService() throws IOException {
        loadCompany();
        Row systems = find("Systems");
        baseLevel = systems == null ? 1 : Integer.parseInt(systems.values.get("LastChange"));
        for (Row r : rows)
            if (r.table.equals("Users"))
                passwords.put(unquote(r.values.get("UserID")), unquote(r.values.get("Password")));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
        http.createContext("/Rpt/WebReport", new ReportHandler(this));
        http.setExecutor(executor);
        http.start();
    }

    /** Starts a server with the sample company on a free port of 127.0.0.1. */
    public static PTService start() {
        try {
            return new PTService();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public String diagnosticsUrl() {
        return url() + DIAGNOSTICS_PATH;
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** The version /PTService/Version answers; 5.5.34 and above make the app log in by POST Login. */
    public synchronized void setVersion(String v) {
        version = v;
    }

    /** A slow server: from now on each call waits until release() (at most 10 s) before it is answered. */
    public void hold() {
        held = new CountDownLatch(1);
    }

    public void release() {
        held.countDown();
    }

    /** From now on the company's database has no records: databasesize reports 0. */
    public synchronized void emptyDatabase() {
        emptyDatabase = true;
    }

    /** Records a change (one SQL statement in the server's table names); returns its change id. */
    public synchronized int addChange(String sql) {
        String s = sql.trim().replaceAll("\\s+", " ");
        Matcher m = Pattern.compile("^(?:INSERT INTO|UPDATE|DELETE FROM) \\[?(\\w+)", Pattern.CASE_INSENSITIVE).matcher(s);
        changes.add(sql.trim());
        systemChanges.add(m.find() && SYSTEM_TABLES.contains(m.group(1).toLowerCase(Locale.ROOT)));
        return changeLevel();
    }

    public synchronized int changeLevel() {
        return baseLevel + changes.size();
    }

    public synchronized List<String> changes() {
        return new ArrayList<>(changes);
    }

    /** Records received by PostTrans, in the order they arrived, each with the answer it got. */
    public synchronized List<Trans> postedTransactions() {
        return new ArrayList<>(posted);
    }

    /** Tag selections received by PostTags (TagID, UserID, ConduitID, Transd, DefaultTag, ...). */
    public synchronized List<Map<String, String>> postedTags() {
        return new ArrayList<>(postedTags);
    }

    /** Bodies received at the diagnostics path. */
    public synchronized List<String> diagnostics() {
        return new ArrayList<>(diagnostics);
    }

    /** From now on PostTrans refuses every record whose column has this value. */
    public synchronized void refuseRecordsWhere(String column, String value) {
        refusals.add(new String[]{column, value});
    }

    /** The user's current password on the server, null for an unknown user. */
    public synchronized String password(String userId) {
        return passwords.get(userId);
    }

    /** Sets the user's password on the server, as the company's office does. */
    public synchronized void setPassword(String userId, String password) {
        passwords.put(userId, password);
    }

    /** True when the server issued this API key. */
    public synchronized boolean isKey(String key) {
        return keys.containsKey(key);
    }

    // ---- company data ------------------------------------------------------------------------

    private void loadCompany() throws IOException {
        String text;
        try (InputStream in = PTService.class.getResourceAsStream("company.sql")) {
            if (in == null)
                throw new IOException("ptservice/company.sql not found");
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        StringBuilder statement = new StringBuilder();
        for (String line : text.split("\r?\n")) {
            String l = line.trim();
            if (l.isEmpty() || l.startsWith("--"))
                continue;
            statement.append(statement.length() > 0 ? " " : "").append(l);
            if (l.endsWith(";")) {
                String s = statement.substring(0, statement.length() - 1).trim();
                statement.setLength(0);
                if (s.startsWith("CREATE"))
                    create(s);
                else
                    rows.add(parseInsert(s));
            }
        }
    }

    /** Keeps the CREATE TABLE as written and notes its column names, in order. */
    private void create(String sql) {
        creates.add(sql);
        String table = tableName(sql.substring("CREATE TABLE".length()));
        List<String> names = new ArrayList<>();
        for (String def : splitTopLevel(sql.substring(sql.indexOf('(') + 1, sql.lastIndexOf(')')))) {
            String first = def.trim().split("\\s+")[0];
            if (!first.matches("(?i)UNIQUE|PRIMARY|CHECK|FOREIGN|CONSTRAINT"))
                names.add(first.replace("[", "").replace("]", ""));
        }
        columns.put(table, names);
    }

    /** INSERT INTO [T] [(cols)] VALUES (...): the columns default to those of the table's CREATE. */
    private Row parseInsert(String sql) {
        String rest = sql.substring("INSERT INTO".length()).trim();
        Row row = new Row(tableName(rest));
        int values = rest.toUpperCase(Locale.ROOT).indexOf("VALUES");
        int open = rest.indexOf('(');
        List<String> names = columns.get(row.table);
        if (open >= 0 && open < values) {
            names = new ArrayList<>();
            for (String c : rest.substring(open + 1, rest.lastIndexOf(')', values)).split(","))
                names.add(c.trim().replace("[", "").replace("]", ""));
        }
        String list = rest.substring(rest.indexOf('(', values) + 1, rest.lastIndexOf(')'));
        List<String> literals = splitTopLevel(list);
        if (names == null || names.size() != literals.size())
            throw new IllegalArgumentException("Bad row: " + sql);
        for (int i = 0; i < literals.size(); i++)
            row.values.put(names.get(i), literals.get(i).trim());
        return row;
    }

    private static String tableName(String s) {
        Matcher m = Pattern.compile("^\\s*\\[?(\\w+)\\]?").matcher(s);
        return m.find() ? m.group(1) : "";
    }

    /** Splits on commas outside quotes and parentheses. */
    private static List<String> splitTopLevel(String s) {
        List<String> parts = new ArrayList<>();
        int depth = 0, start = 0;
        boolean quoted = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\'') quoted = !quoted;
            else if (!quoted && c == '(') depth++;
            else if (!quoted && c == ')') depth--;
            else if (!quoted && depth == 0 && c == ',') {
                parts.add(s.substring(start, i));
                start = i + 1;
            }
        }
        parts.add(s.substring(start));
        return parts;
    }

    private Row find(String table) {
        for (Row r : rows)
            if (r.table.equals(table))
                return r;
        return null;
    }

    private static String unquote(String literal) {
        if (literal == null || literal.equalsIgnoreCase("NULL"))
            return null;
        if (literal.startsWith("'") && literal.endsWith("'"))
            return literal.substring(1, literal.length() - 1).replace("''", "'");
        return literal;
    }

    private static String quote(String value) {
        return value == null ? "NULL" : "'" + value.replace("'", "''") + "'";
    }

    private static String insertSql(String table, Map<String, String> values) {
        if (table.equals("Systems")) // the app turns a Systems insert into an update by splitting "([ID],A,B) VALUES (1,x,y)"
            return "INSERT INTO [Systems] ([" + String.join(",", values.keySet()).replaceFirst(",", "],") + ") VALUES ("
                    + String.join(",", values.values()) + ")";
        return "INSERT INTO [" + table + "] ([" + String.join("], [", values.keySet()) + "]) VALUES ("
                + String.join(", ", values.values()) + ")";
    }

    /** The whole database: CREATE TABLEs, the rows (Systems at the current change level), then the change log. */
    private synchronized List<String> database() {
        if (emptyDatabase)
            return new ArrayList<>();
        List<String> all = new ArrayList<>(creates);
        for (Row r : rows) {
            Map<String, String> values = new LinkedHashMap<>(r.values);
            if (r.table.equals("Systems"))
                values.put("LastChange", String.valueOf(changeLevel()));
            all.add(insertSql(r.table, values));
        }
        all.addAll(changes);
        return all;
    }

    private synchronized String findUser(String typed) {
        if (typed == null)
            return null;
        for (Row r : rows)
            if (r.table.equals("Users") && (typed.trim().equalsIgnoreCase(unquote(r.values.get("UserID")))
                    || typed.trim().equalsIgnoreCase(unquote(r.values.get("UserName")))))
                return unquote(r.values.get("UserID"));
        return null;
    }

    private synchronized boolean knownType(String typeName) {
        for (Row r : rows)
            if (r.table.equals("Types") && unquote(r.values.get("TypeName")).equals(typeName))
                return true;
        for (String c : changes)
            if (c.startsWith("INSERT INTO [Types]") && c.contains(quote(typeName)))
                return true;
        return false;
    }

    /** A new key for the device when the user and password are right, else null. */
    private synchronized String logon(String device, String user, String password) {
        String id = findUser(user);
        if (device == null || device.isEmpty() || id == null || !passwords.get(id).equals(password))
            return null;
        String key = UUID.randomUUID().toString();
        keys.put(key, device);
        return key;
    }

    /** The key was issued, and (when the call names one) to this device. */
    private synchronized boolean keyOk(String key, String device) {
        return key != null && keys.containsKey(key) && (device == null || keys.get(key).equals(device));
    }

    // ---- HTTP --------------------------------------------------------------------------------

    private void handle(HttpExchange ex) throws IOException {
        try {
            held.await(10, TimeUnit.SECONDS);
            URI uri = ex.getRequestURI();
            String path = uri.getRawPath();
            List<String> seg = new ArrayList<>();
            for (String s : path.split("/"))
                if (!s.isEmpty())
                    seg.add(URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8));
            String key = null;
            if (uri.getRawQuery() != null)
                for (String p : uri.getRawQuery().split("&"))
                    if (p.startsWith("apiKey="))
                        key = URLDecoder.decode(p.substring(7), StandardCharsets.UTF_8);
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);

            if (("/" + String.join("/", seg)).equals(DIAGNOSTICS_PATH)) {
                synchronized (this) {
                    diagnostics.add(body);
                }
                reply(ex, 200, "<return>OK</return>");
                return;
            }
            if (seg.size() < 2 || !seg.get(0).equals("PTService")) {
                reply(ex, 404, "<error>Not found</error>");
                return;
            }
            String op = seg.get(1);
            List<String> args = seg.subList(2, seg.size());
            switch (op) {
                case "Version":
                    reply(ex, 200, "<return>" + esc(version) + "</return>");
                    return;
                case "Logon":
                    if (args.size() == 3) {
                        String k = logon(args.get(0), args.get(1), args.get(2));
                        reply(ex, 200, "<Logon><APIKEY>" + (k == null ? "Authentication Failed" : k) + "</APIKEY></Logon>");
                        return;
                    }
                    break;
                case "Login": {
                    Map<String, String> v = elements(body);
                    String k = logon(v.get("DeviceID"), v.get("UserID"), v.get("Password"));
                    reply(ex, 200, "<Login><APIKEY>" + (k == null ? "Authentication Failed" : k) + "</APIKEY></Login>");
                    return;
                }
                case "ChangePassword":
                    reply(ex, 200, "<return>" + esc(changePassword(key, elements(body))) + "</return>");
                    return;
                default:
                    break;
            }
            String device = args.isEmpty() || op.startsWith("Post") ? null : args.get(0);
            if (!keyOk(key, device)) {
                reply(ex, 401, "<error>Invalid API key</error>");
                return;
            }
            if (op.equals("databasesize") && args.size() == 1) {
                reply(ex, 200, "<DatabaseInfo><RecordCount>" + database().size() + "</RecordCount><FileName>"
                        + DATABASE_FILE + "</FileName></DatabaseInfo>");
            } else if (op.equals("RequestDatabase") && args.size() == 4) {
                if (!args.get(1).equals(DATABASE_FILE)) {
                    reply(ex, 404, "<error>Unknown database</error>");
                    return;
                }
                List<String> all = database();
                int from = Math.max(0, Integer.parseInt(args.get(2)));
                int to = Math.min(all.size(), from + Math.max(0, Integer.parseInt(args.get(3))));
                StringBuilder sb = new StringBuilder("<Database><count>").append(Math.max(0, to - from)).append("</count>");
                for (int i = from; i < to; i++)
                    sb.append("<command>").append(esc(all.get(i))).append("</command>");
                reply(ex, 200, sb.append("</Database>").toString());
            } else if (op.equals("LastChange") && args.size() == 1) {
                reply(ex, 200, "<LastChange><ChangeID>" + changeLevel() + "</ChangeID></LastChange>");
            } else if (op.equals("RequestChanges") && args.size() == 3) {
                reply(ex, 200, changesXml(Integer.parseInt(args.get(1)), Integer.parseInt(args.get(2))));
            } else if (op.equals("PostTrans")) {
                reply(ex, 200, postTrans(body));
            } else if (op.equals("PostTags")) {
                reply(ex, 200, postTags(body));
            } else {
                reply(ex, 404, "<error>Not found</error>");
            }
        } catch (RuntimeException e) {
            reply(ex, 500, "<error>" + esc(String.valueOf(e.getMessage())) + "</error>");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            ex.close();
        }
    }

    private static void reply(HttpExchange ex, int code, String xml) throws IOException {
        byte[] bytes = xml.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    /** The changes with ids from..to: count, whether any is a configuration change, the last id, the SQL. */
    private synchronized String changesXml(int from, int to) {
        StringBuilder sql = new StringBuilder();
        int count = 0, last = 0;
        boolean system = false;
        for (int id = Math.max(from, baseLevel + 1); id <= Math.min(to, changeLevel()); id++) {
            sql.append("<SQL>").append(esc(changes.get(id - baseLevel - 1))).append("</SQL>");
            system |= systemChanges.get(id - baseLevel - 1);
            last = id;
            count++;
        }
        if (count == 0)
            return "<Changes><count>0</count></Changes>";
        return "<Changes><count>" + count + "</count><System>" + (system ? 1 : 0) + "</System><ChangeId>" + last
                + "</ChangeId>" + sql + "</Changes>";
    }

    private synchronized String changePassword(String key, Map<String, String> v) {
        String device = v.get("DeviceID");
        if (!keyOk(key, device == null || device.isEmpty() ? null : device))
            return "Invalid API key";
        String id = findUser(v.get("UserID"));
        if (id == null || !passwords.get(id).equals(v.get("Password")))
            return "Invalid user or password";
        String newPassword = v.get("NewPassword");
        if (newPassword == null || newPassword.isEmpty())
            return "The new password is empty";
        passwords.put(id, newPassword);
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        addChange("UPDATE [Users] SET [Password] = " + quote(newPassword) + ", [PassEntry] = " + quote(now)
                + " WHERE [UserID] = " + quote(id));
        return "OK";
    }

    /** Stores each record and answers it: ok, or why it was refused. */
    private synchronized String postTrans(String body) {
        StringBuilder answer = new StringBuilder("<PostTrans>");
        Matcher m = Pattern.compile("<Transaction>(.*?)</Transaction>", Pattern.DOTALL).matcher(body);
        while (m.find()) {
            Trans t = new Trans();
            Matcher e = ELEMENT.matcher(m.group(1));
            while (e.find()) {
                String name = e.group(1), text = unesc(e.group(3) == null ? "" : e.group(3));
                Map<String, String> attrs = attributes(e.group(2));
                if (name.equals("Memo")) {
                    t.memo = text;
                } else if (name.equals("GPS")) {
                    t.gps = text;
                } else if (name.equals("Attachment")) {
                    Attachment a = new Attachment();
                    a.fileName = attrs.get("FileName");
                    a.fileType = Integer.parseInt(attrs.getOrDefault("FileType", "0"));
                    a.data = Base64.getMimeDecoder().decode(text);
                    t.attachments.add(a);
                } else {
                    t.fields.put(name, text);
                }
            }
            t.status = check(t);
            posted.add(t);
            String id = t.fields.getOrDefault("RecordID", "");
            if (!id.isEmpty())
                answer.append("<Record><recid>").append(esc(id)).append("</recid><status>").append(esc(t.status))
                        .append("</status></Record>");
        }
        return answer.append("</PostTrans>").toString();
    }

    private String check(Trans t) {
        if (t.fields.getOrDefault("RecordID", "").isEmpty())
            return "Missing RecordID";
        if (findUser(t.get("UserID")) == null)
            return "Unknown user " + t.get("UserID");
        if (!knownType(t.get("TransType")))
            return "Unknown transaction type " + t.get("TransType");
        for (String[] rule : refusals)
            if (rule[1].equals(t.get(rule[0])))
                return "Refused: " + rule[0] + " = " + rule[1];
        return "ok";
    }

    /** Stores each selection and records it in the change log: Transd -1 removes the tag, else adds it. */
    private synchronized String postTags(String body) {
        Matcher m = Pattern.compile("<Tag>(.*?)</Tag>", Pattern.DOTALL).matcher(body);
        String now = new SimpleDateFormat("M/d/yyyy h:mm:ss a", Locale.US).format(new Date());
        while (m.find()) {
            Map<String, String> tag = elements(m.group(1));
            postedTags.add(tag);
            String where = " WHERE [TagID] = " + quote(tag.get("TagID")) + " AND [UserID] = " + quote(tag.get("UserID"))
                    + " AND [ConduitID] = " + Integer.parseInt(tag.get("ConduitID"));
            if ("-1".equals(tag.get("Transd"))) {
                addChange("DELETE FROM [cdt_sys_TagSelect]" + where);
            } else {
                Map<String, String> values = new LinkedHashMap<>();
                values.put("TagID", quote(tag.get("TagID")));
                values.put("UserID", quote(tag.get("UserID")));
                values.put("ConduitID", String.valueOf(Integer.parseInt(tag.get("ConduitID"))));
                values.put("DateTimeAdded", quote(now));
                values.put("Transd", "1");
                values.put("PermTag", String.valueOf(Integer.parseInt(tag.getOrDefault("PermTag", "0"))));
                values.put("cdtRecID", String.valueOf(nextTagRecId++));
                addChange(insertSql("cdt_sys_TagSelect", values));
            }
        }
        return "<return>OK</return>";
    }

    // ---- XML ---------------------------------------------------------------------------------

    /** Child elements name -> text (the last one wins), unescaped. */
    private static Map<String, String> elements(String xml) {
        Map<String, String> map = new LinkedHashMap<>();
        Matcher e = ELEMENT.matcher(xml);
        while (e.find()) {
            if (e.group(3) != null && e.group(3).contains("<")) {
                map.putAll(elements(e.group(3)));
            } else {
                map.put(e.group(1), unesc(e.group(3) == null ? "" : e.group(3)));
            }
        }
        return map;
    }

    private static Map<String, String> attributes(String s) {
        Map<String, String> map = new HashMap<>();
        Matcher a = ATTRIBUTE.matcher(s == null ? "" : s);
        while (a.find())
            map.put(a.group(1), unesc(a.group(2)));
        return map;
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
                .replace("'", "&apos;");
    }

    private static String unesc(String s) {
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'")
                .replace("&amp;", "&");
    }
}
