// Stand-in for the OceanBase connector, which can't be had here: a front on 127.0.0.1 that passes the
// PostgreSQL protocol through to a real PostgreSQL server, and does what the connector does beyond it:
// REPLACE INTO becomes an upsert on the table's primary key (read from PostgreSQL's catalog), and a varchar
// parameter takes the type that the statement gives it (a date, a number).
// Run: java -cp <project classpath> stubs/ObConnector.java <port> <PostgreSQL port> <user> <password>
// (the user and password are those of the catalog look-ups; clients sign in with their own).

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ObConnector {

    private static final Pattern REPLACE     = Pattern
        .compile("(?is)\\s*replace\\s+into\\s+([\\w.\"]+)\\s*(\\(([^)]*)\\))?\\s*(values.*?)[\\s;]*");
    private static final int     VARCHAR_OID = 1043;
    private static final int     SSL_REQUEST = 80877103, GSSENC_REQUEST = 80877104;

    private static String        catalogUrl, user, password;
    private static Connection    catalog;

    public static void main(String[] args) throws IOException {
        int pgPort = Integer.parseInt(args[1]);
        catalogUrl = "jdbc:postgresql://127.0.0.1:" + pgPort + "/";
        user = args[2];
        password = args[3];
        InetAddress loopback = InetAddress.getLoopbackAddress();
        try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, loopback)) {
            while (true) {
                Socket client = server.accept();
                Socket pg = new Socket(loopback, pgPort);
                new Thread(() -> relay(client, pg)).start();
                new Thread(() -> {
                    try {
                        pg.getInputStream().transferTo(client.getOutputStream());
                    } catch (IOException e) {
                        // the other side has closed
                    }
                    close(client, pg);
                }).start();
            }
        }
    }

    // Client to PostgreSQL: the untyped start-up messages, then typed messages, Query and Parse rewritten.
    private static void relay(Socket client, Socket pg) {
        try {
            DataInputStream in = new DataInputStream(client.getInputStream());
            OutputStream out = pg.getOutputStream();
            int code;
            do {
                byte[] body = read(in, in.readInt() - 4);
                out.write(message(-1, body));
                code = ByteBuffer.wrap(body).getInt();
            } while (code == SSL_REQUEST || code == GSSENC_REQUEST);
            int type;
            while ((type = in.read()) != -1) {
                byte[] body = read(in, in.readInt() - 4);
                if (type == 'Q') {
                    body = cstring(replace(string(body, 0)));
                } else if (type == 'P') {
                    body = parse(body);
                }
                out.write(message(type, body));
            }
        } catch (IOException e) {
            // the other side has closed
        }
        close(client, pg);
    }

    // Parse: statement name, query, parameter types; the query's REPLACE rewritten, varchar left unspecified.
    private static byte[] parse(byte[] body) throws IOException {
        ByteBuffer b = ByteBuffer.wrap(body);
        int queryStart = skipString(b);
        String query = string(body, queryStart);
        skipString(b);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(o);
        d.write(body, 0, queryStart);
        d.write(cstring(replace(query)));
        short count = b.getShort();
        d.writeShort(count);
        for (int i = 0; i < count; i++) {
            int oid = b.getInt();
            d.writeInt(oid == VARCHAR_OID ? 0 : oid);
        }
        return o.toByteArray();
    }

    // REPLACE INTO table [(columns)] VALUES ... becomes INSERT ... ON CONFLICT (key) DO UPDATE SET each column.
    private static String replace(String sql) {
        Matcher m = REPLACE.matcher(sql);
        if (!m.matches()) {
            return sql;
        }
        List<String> columns = new ArrayList<String>();
        List<String> keys = new ArrayList<String>();
        try {
            lookup(m.group(1), columns, keys);
        } catch (SQLException e) {
            System.err.println("catalog look-up of " + m.group(1) + " failed: " + e.getMessage());
            return sql;
        }
        if (m.group(3) != null) {
            columns = List.of(m.group(3).trim().split("\\s*,\\s*"));
        }
        StringBuilder s = new StringBuilder("INSERT INTO ").append(m.group(1)).append(' ');
        s.append(m.group(2) == null ? "" : m.group(2) + " ").append(m.group(4));
        if (!keys.isEmpty()) {
            s.append(" ON CONFLICT (").append(String.join(", ", keys)).append(") DO UPDATE SET ");
            for (int i = 0; i < columns.size(); i++) {
                s.append(i == 0 ? "" : ", ").append(columns.get(i)).append(" = EXCLUDED.").append(columns.get(i));
            }
        }
        return s.toString();
    }

    private static synchronized void lookup(String table, List<String> columns, List<String> keys)
        throws SQLException {
        if (catalog == null || catalog.isClosed()) {
            catalog = DriverManager.getConnection(catalogUrl, user, password);
        }
        try (PreparedStatement ps = catalog.prepareStatement(
            "select quote_ident(a.attname), coalesce(a.attnum = any(i.indkey), false) from pg_attribute a"
                + " left join pg_index i on i.indrelid = a.attrelid and i.indisprimary"
                + " where a.attrelid = ?::regclass and a.attnum > 0 and not a.attisdropped order by a.attnum")) {
            ps.setString(1, table);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                columns.add(rs.getString(1));
                if (rs.getBoolean(2)) {
                    keys.add(rs.getString(1));
                }
            }
        }
    }

    private static byte[] read(DataInputStream in, int length) throws IOException {
        byte[] body = new byte[length];
        in.readFully(body);
        return body;
    }

    // A message: its type byte (none for start-up messages), its length, its body.
    private static byte[] message(int type, byte[] body) {
        ByteBuffer b = ByteBuffer.allocate(body.length + (type < 0 ? 4 : 5));
        if (type >= 0) {
            b.put((byte) type);
        }
        return b.putInt(body.length + 4).put(body).array();
    }

    private static int skipString(ByteBuffer b) {
        while (b.get() != 0) {
        }
        return b.position();
    }

    private static String string(byte[] body, int start) {
        int end = start;
        while (body[end] != 0) {
            end++;
        }
        return new String(body, start, end - start, StandardCharsets.UTF_8);
    }

    private static byte[] cstring(String s) {
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        return ByteBuffer.allocate(bytes.length + 1).put(bytes).array();
    }

    private static void close(Socket client, Socket pg) {
        try {
            client.close();
            pg.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
