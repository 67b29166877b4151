/*
 * Implements shell commands that list, inspect and query JDBC data sources by name, plus one
 * command that opens a connection straight from a URL. Most commands get a DataSource through
 * DataSourceContext from the service registry, open a Connection, run a metadata call or SQL
 * statement, and pass the ResultSet to one of three printers: a padded text table, CSV, or raw
 * bytes with control-character separators. The printers share formatValue and pad for text, and
 * printRawValue for bytes. The connect command resolves secret references through CoreService and
 * prints a YAML configuration block built from its arguments. Every command nests
 * try-with-resources, so the ResultSet, Statement, Connection and context close in reverse order
 * of opening, even when an exception is thrown.
 */
package org.evdevia.svc.runner.jdbc.cmd;

import static java.sql.Types.BIGINT;
import static java.sql.Types.BINARY;
import static java.sql.Types.BIT;
import static java.sql.Types.BLOB;
import static java.sql.Types.BOOLEAN;
import static java.sql.Types.CHAR;
import static java.sql.Types.CLOB;
import static java.sql.Types.DATE;
import static java.sql.Types.DECIMAL;
import static java.sql.Types.DOUBLE;
import static java.sql.Types.FLOAT;
import static java.sql.Types.INTEGER;
import static java.sql.Types.LONGNVARCHAR;
import static java.sql.Types.LONGVARBINARY;
import static java.sql.Types.LONGVARCHAR;
import static java.sql.Types.NCHAR;
import static java.sql.Types.NCLOB;
import static java.sql.Types.NUMERIC;
import static java.sql.Types.NVARCHAR;
import static java.sql.Types.REAL;
import static java.sql.Types.SMALLINT;
import static java.sql.Types.TIME;
import static java.sql.Types.TIMESTAMP;
import static java.sql.Types.TINYINT;
import static java.sql.Types.VARBINARY;
import static java.sql.Types.VARCHAR;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.PrintStream;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.NClob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.evdevia.svc.api.CoreService;
import org.evdevia.svc.api.ServiceRegistry;
import org.evdevia.svc.api.cmd.Argument;
import org.evdevia.svc.api.cmd.CommandSet;
import org.evdevia.svc.api.cmd.Descriptor;
import org.evdevia.svc.api.cmd.Parameter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JDBC interactive shell commands <code>connect, connection,
 * desc, dump, lsc, query, showtables, sql</code>.
 */
public class JdbcCommands implements CommandSet {

    private static final Logger log = LoggerFactory.getLogger(JdbcCommands.class);

    /**
     * Each entry names a public method of this class whose first parameter is the output
     * PrintStream; getCommands hands back this unmodifiable list as is.
     */
    public static final List<String> COMMANDS = List.of(
            "connect",
            "connection",
            "desc",
            "dump",
            "lsc",
            "query",
            "showtables",
            "sql"
    );

    /**
     * Columns of the DatabaseMetaData.getTables result that showtables prints, in this order, when
     * -v is absent. printResultSet looks each one up by name and logs a warning for any column the
     * driver does not return.
     */
    private static final String[] DEFAULT_SHOWTABLE_RESULT_COLUMNS = {
            "TABLE_NAME",
            "TABLE_TYPE",
            "TABLE_CAT",
            "TABLE_SCHEM"};

    /**
     * Columns of the DatabaseMetaData.getColumns result that desc prints, in this order, when -v
     * is absent. Lookup works the same way as for the showtables list.
     */
    private static final String[] DEFAULT_DESC_RESULT_COLUMNS = {
            "COLUMN_NAME",
            "TYPE_NAME",
            "COLUMN_SIZE",
            "DECIMAL_DIGITS",
            "NULLABLE"};

    /**
     * Maps a nibble value 0 to 15 to its uppercase hex character; appendHexByte indexes it twice
     * per byte.
     */
    private static final char[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7', //
                                              '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
    };

    /**
     * A non-breaking space serves as the absentValue of optional string options. showtables and
     * desc turn it back into null, because JDBC metadata calls treat a null catalog, schema or
     * table pattern as no filter.
     */
    private static final String NULL_STRING = "\u00A0";

    /**
     * Matches a whole value such as secret::env:MY_PASS. Group 1 captures the scheme (env, prop or
     * void) and group 2 captures everything after the next colon, here MY_PASS, including any
     * further colons. A value with another scheme does not match and is used literally.
     */
    private static final Pattern SECRET_PATTERN = Pattern.compile("^secret::(env|prop|void):(.*)$");

    /**
     * The provider id passed to CoreService.getSecret for secret references.
     */
    public static final String SECRET_PROVIDER = "org.evdevia.jdbc.provider";

    /**
     * Used only by connect, to resolve secret references in connection properties.
     */
    private final CoreService coreService;

    /**
     * lsc reads it directly, and every command except connect passes it to DataSourceContext.
     */
    private final ServiceRegistry serviceRegistry;

    // ******************************************************** PUBLIC INTERFACE ***

    public JdbcCommands(CoreService coreService, ServiceRegistry serviceRegistry) {
        this.coreService = coreService;
        this.serviceRegistry = serviceRegistry;
    }

    @Override
    public List<String> getCommands() {
        return COMMANDS;
    }

    @Descriptor("List registered JDBC connections.")
    public void lsc(PrintStream out) throws Exception {
        // Keys are the registration names. A null or empty map prints a placeholder line, and null
        // keys are skipped rather than printed.
        Map<String, DataSource> datasources = serviceRegistry.getAll(DataSource.class);
        out.println("Registered Datasources:");
        if (datasources == null || datasources.isEmpty())
            out.println("  No datasources found.");
        else {
            for (String name : datasources.keySet()) {
                if (name != null)
                    out.println("  " + name);
            }
        }
    }

    /**
     * Shared by connection and connect. The label shown is the registered name when called from
     * connection and the JDBC URL when called from connect.
     */
    protected static final void printDatabaseMetaData(PrintStream out, String datasourceName, Connection conn) throws SQLException {
        DatabaseMetaData md = conn.getMetaData();
        out.println("Datasource [" + datasourceName + "] properties:");
        out.println("  JDBC URL:        " + md.getURL());
        out.println("  Product Name:    " + md.getDatabaseProductName());
        out.println("  Product Version: " + md.getDatabaseProductVersion());
        out.println("  Driver Name:     " + md.getDriverName());
        out.println("  Driver Version:  " + md.getDriverVersion());
        out.println("  QuoteString:     " + md.getIdentifierQuoteString());
    }

    @Descriptor("Show connection informations.")
    public void connection( //
                            PrintStream out, //
                            @Descriptor("datasource name") String datasourceName //
    ) throws Exception {
        // The inner try closes the Connection before the DataSourceContext it came from; the other
        // commands follow the same nesting.
        try (DataSourceContext ctx = new DataSourceContext(serviceRegistry, datasourceName)) {
            try (Connection conn = ctx.getDataSource().getConnection()) {
                printDatabaseMetaData(out, datasourceName, conn);
            }
        }
    }

    @Descriptor("Connect to a database by URL, username and password.")
    public void connect( //
                         PrintStream out, //
                         @Descriptor("JDBC URL") String url, //
                         @Descriptor("Connection properties like user=myuser or password=secret::env:MY_PASS") String[] props //
    ) throws Exception {
        // secrets records the scheme and key of each secret reference, keyed by property name. The
        // YAML printed later can then show the reference instead of the resolved value.
        Properties properties = new Properties(props.length);
        Map<String, Map.Entry<String, String>> secrets = new HashMap<>(props.length);
        for (String prop : props) {
            // Splits at the first '=' only and absorbs spaces around it: "user = bob" gives [user,
            // bob] and "opt=a=b" gives [opt, a=b]. A word without '=' yields a one-element array.
            String[] kv = prop.strip().split(" *= *", 2);
            String k = kv[0];
            String v;
            if (kv.length < 2) {
                v = null;
                out.println("WARNING: key [" + k + "] given without value, assuming null.");
            } else {
                v = kv[1];
                Matcher m = SECRET_PATTERN.matcher(v);
                if (m.matches()) {
                    String scheme = m.group(1);
                    String key = m.group(2);
                    secrets.put(k, new AbstractMap.SimpleImmutableEntry<>(scheme, key));
                    // The resolved value replaces the reference for the connection. If getSecret
                    // returns null, the key is left out of properties, and since the YAML loop
                    // walks properties, it is missing from the YAML too.
                    v = coreService.getSecret(SECRET_PROVIDER, scheme, key);
                }
            }
            // Properties does not accept null values, a null value is left out.
            if (v != null)
                properties.put(k, v);
        }

        // Only selects the validationQuery printed in the YAML; the connection is opened the same
        // way for every URL.
        boolean oracle = url.startsWith("jdbc:oracle:");
        
        out.println("Connecting to database [" + url + "]...");
        // DriverManager chooses a registered driver by URL, bypassing the service registry. The
        // connection serves only to print metadata and is closed once the YAML block is written.
        try (Connection conn = DriverManager.getConnection(url, properties)) {
            printDatabaseMetaData(out, url, conn);

            out.println("YAML configuration will be:");
            out.println("database:");
            out.println("  DBNAME:");
            // The URL always contains ':', so maybeQuoteYaml double-quotes it.
            out.println("      url: " + maybeQuoteYaml(url));
            out.println("      validationQuery: " + (oracle ? "select 1 from dual" : "select 1"));
            // Keys come out in the Properties map's iteration order, not necessarily the order
            // given. The JDBC key user is written as username; every other key is written
            // unchanged.
            for (Object k : properties.keySet()) {
                Map.Entry<String, String> secret = secrets.get(k);
                String yamlKey = "user".equals(k) ? "username" : k.toString();
                if (secret == null) {
                    // Never null here, because null values were kept out of properties.
                    Object v = properties.get(k);
                    out.println("      " + yamlKey + ": " + maybeQuoteYaml(v.toString()));
                } else {
                    // A secret is written as a nested map holding its scheme and key, so the
                    // resolved value does not appear in the YAML.
                    out.println("      " + yamlKey + ":");
                    out.println("        service.type: secret");
                    out.println("        scheme: " + secret.getKey());
                    out.println("        key: " + maybeQuoteYaml(secret.getValue()));
                }
            }
        }
    }

    /**
     * The & 15 mask is needed because >> sign-extends. For byte 0xAB (-85), b >> 4 is -6, and -6 &
     * 15 = 10 gives 'A'; b & 15 = 11 gives 'B', so the output is "AB".
     */
    private static final void appendHexByte(StringBuilder sb, byte b) {
        sb.append(HEX_DIGITS[(b >> 4) & 15]);
        sb.append(HEX_DIGITS[b & 15]);
    }

    /**
     * Renders 1-based column idx as text and returns null for SQL NULL. Scalar types come back
     * whole from getString and are cut later by pad. Binary values become "0x" plus hex cut to
     * about maxWidth characters, large objects are read only up to that length, and unlisted types
     * become a placeholder with their java.sql.Types code.
     */
    private static final String formatValue(ResultSetMetaData md, ResultSet rs, int idx, int maxWidth) throws SQLException {
        String o = null;
        int type = md.getColumnType(idx);
        switch (type) {
            case BIT:
            case TINYINT:
            case SMALLINT:
            case INTEGER:
            case BIGINT:
            case FLOAT:
            case REAL:
            case DOUBLE:
            case NUMERIC:
            case DECIMAL:
            case CHAR:
            case VARCHAR:
            case LONGVARCHAR:
            case DATE:
            case TIME:
            case TIMESTAMP:
            case NCHAR:
            case NVARCHAR:
            case LONGNVARCHAR:
            case BOOLEAN:
                o = rs.getString(idx);
                break;

            case BINARY:
            case VARBINARY:
            {
                byte[] b = rs.getBytes(idx);
                if (b != null) {
                    // An empty array gives "", while SQL NULL leaves o null; pad and maybeQuoteCsv
                    // render these two cases differently.
                    if (b.length == 0) o = "";
                    else {
                        // Each byte takes two hex characters after the two-character prefix.
                        // maxWidth 32 gives 15 bytes, so "0x" plus 30 digits is 32 characters. A
                        // maxWidth of 3 or less gives 0 or fewer bytes, leaving just "0x".
                        int nbytes = (maxWidth - 2) / 2;
                        StringBuilder sb = new StringBuilder(maxWidth);
                        sb.append("0x");
                        for (int i = 0; i < b.length && i < nbytes; i++)
                            appendHexByte(sb, b[i]);
                        o = sb.toString();
                    }
                }
                break;
            }

            case LONGVARBINARY:
            case BLOB: {
                // Reading through the Blob API requests only the bytes to be shown instead of the
                // full value. Positions start at 1.
                Blob blob = rs.getBlob(idx);
                if (blob != null) {
                    int nbytes = (maxWidth - 2) / 2;
                    // The long length is compared before the cast, so the cast only sees a value
                    // below nbytes. An empty blob, or a maxWidth of 3 or less, leaves nbytes at
                    // zero or below and yields "".
                    if (blob.length() < nbytes) nbytes = (int) blob.length();
                    if (nbytes <= 0) o = "";
                    else {
                        StringBuilder sb = new StringBuilder(maxWidth);
                        sb.append("0x");
                        byte[] b = blob.getBytes(1, nbytes);
                        for (int i = 0; i < b.length && i < nbytes; i++)
                            appendHexByte(sb, b[i]);
                        o = sb.toString();
                    }
                }
                break;
            }

            case CLOB: {
                Clob clob = rs.getClob(idx);
                if (clob != null) {
                    // Character LOBs get up to maxWidth characters of plain text, with no prefix,
                    // via the 1-based getSubString.
                    int nchars = maxWidth;
                    if (clob.length() < nchars) nchars = (int) clob.length();
                    o = clob.getSubString(1, nchars);
                }
                break;
            }

            case NCLOB: {
                NClob nclob = rs.getNClob(idx);
                if (nclob != null) {
                    int nchars = maxWidth;
                    if (nclob.length() < nchars) nchars = (int) nclob.length();
                    o = nclob.getSubString(1, nchars);
                }
                break;
            }

            default:
                // Locale.ENGLISH keeps the number free of locale-specific digits or grouping.
                o = String.format(Locale.ENGLISH, "<unknown type %d>", type);
        }
        return o;
    }

    /**
     * Writes column i + 1 (i is 0-based here, unlike idx in formatValue) as bytes with no width
     * limit. Text is encoded in cs, binary is written as is, and LOBs are streamed. SQL NULL
     * becomes a single 0 byte, while an empty string or array writes nothing, so the two cases
     * stay distinct.
     */
    private static final void printRawValue(PrintStream out, Charset cs, ResultSetMetaData md, ResultSet rs, int i) throws SQLException, IOException {
        int type = md.getColumnType(i + 1);
        switch (type) {
            case BIT:
            case TINYINT:
            case SMALLINT:
            case INTEGER:
            case BIGINT:
            case FLOAT:
            case REAL:
            case DOUBLE:
            case NUMERIC:
            case DECIMAL:
            case CHAR:
            case VARCHAR:
            case LONGVARCHAR:
            case DATE:
            case TIME:
            case TIMESTAMP:
            case NCHAR:
            case NVARCHAR:
            case LONGNVARCHAR:
            case BOOLEAN:
            {
                String s = rs.getString(i + 1);
                if (s == null)
                    out.write(0);
                else
                    out.write(s.getBytes(cs));
                break;
            }

            case BINARY:
            case VARBINARY:
            case LONGVARBINARY:
            {
                // LONGVARBINARY is read whole with getBytes here, whereas formatValue reads it as
                // a Blob prefix.
                byte[] b = rs.getBytes(i + 1);
                if (b == null)
                    out.write(0);
                else
                    out.write(b);
                break;
            }

            case BLOB:
            {
                Blob blob = rs.getBlob(i + 1);
                if (blob == null)
                    out.write(0);
                else {
                    // The Blob is copied in 16 KiB chunks. The loop stops when read returns -1 at
                    // the end of the stream (or 0).
                    try (InputStream is = blob.getBinaryStream()) {
                        byte[] buf = new byte[16384];
                        int n;
                        while ((n = is.read(buf)) > 0)
                            out.write(buf, 0, n);
                    }
                }
                break;
            }

            case CLOB:
            case NCLOB:
            {
                // NClob is a subtype of Clob, so NCLOB columns are read through getClob as well.
                Clob clob = rs.getClob(i + 1);
                if (clob == null)
                    out.write(0);
                else
                    try (Reader reader = clob.getCharacterStream()) {
                        // Each read writes into buf's backing array starting at its position, so
                        // characters the previous encode left unconsumed stay in front of the new
                        // ones.
                        CharsetEncoder enc = cs.newEncoder();
                        CharBuffer buf = CharBuffer.allocate(8192);
                        ByteBuffer bbuf = ByteBuffer.allocate(16384);
                        int n;
                        while ((n = reader.read(buf.array(), buf.position(), buf.remaining())) > 0) {
                            // Flips buf by hand: the limit marks the end of the valid characters
                            // and the position returns to 0 for the encoder.
                            buf.limit(buf.position() + n);
                            buf.position(0);
                            // With endOfInput false, an unpaired high surrogate at the end of a
                            // chunk stays unconsumed instead of being treated as malformed, and is
                            // completed by the next read.
                            enc.encode(buf, bbuf, false);
                            out.write(bbuf.array(), 0, bbuf.position());
                            bbuf.position(0);
                            // compact moves any unconsumed characters to the front and sets the
                            // position after them, ready for the next read.
                            buf.compact();
                        }
                        // The reader has terminated
                        // -> Characters left in the buffer are encoded as the end of the input.
                        if (buf.position() > 0) {
                            buf.limit(buf.position());
                            buf.position(0);
                            enc.encode(buf, bbuf, true);
                            out.write(bbuf.array(), 0, bbuf.position());
                            bbuf.position(0);
                        }
                    }
                break;
            }

            default:
                out.write(String.format(Locale.ENGLISH, "<unknown type %d>", type).getBytes(cs));
        }
    }

    /**
     * Wraps the value in double quotes and doubles any embedded quote: a"b becomes "a""b".
     * Iterating by code point keeps surrogate pairs intact.
     */
    private static final String quoteCsv(String v) {
        StringBuilder sb = new StringBuilder(v.length() * 2);
        sb.append('"');
        for (int i = 0; i < v.length(); i = v.offsetByCodePoints(i, 1)) {
            int cp = v.codePointAt(i);
            if (cp == '"')
                sb.append("\"\"");
            else
                sb.appendCodePoint(cp);
        }
        sb.append('"');
        return sb.toString();
    }

    /**
     * Returns a null value as an empty field and an empty string as "", so CSV readers can tell
     * the two apart. Quoting happens only when the value contains a double quote, comma, CR or LF;
     * for example, a,b becomes "a,b".
     */
    private static final String maybeQuoteCsv(String v) {
        if (v == null)
            return "";
        if (v.isEmpty())
            return "\"\"";
        for (int i = 0; i < v.length(); i = v.offsetByCodePoints(i, 1)) {
            int cp = v.codePointAt(i);
            if (cp == '"' || cp == ',' || cp == '\n' || cp == '\r')
                return quoteCsv(v);
        }
        return v;
    }

    /**
     * Produces a double-quoted YAML scalar, escaping backslash and double quote with a backslash:
     * C:\x becomes "C:\\x".
     */
    private static final String quoteYaml(String v) {
        StringBuilder sb = new StringBuilder(v.length() * 2);
        sb.append('"');
        for (int i = 0; i < v.length(); i = v.offsetByCodePoints(i, 1)) {
            int cp = v.codePointAt(i);
            if (cp == '"' || cp == '\\')
                sb.append('\\');

            sb.appendCodePoint(cp);
        }
        sb.append('"');

        return sb.toString();
    }


    /**
     * Holds the characters as boxed ints, so contains(cp) with an int code point autoboxes and
     * compares directly.
     */
    private static final Set<Integer> YAML_SPECIALS = ":{}[],&*#?|-<>=!%@\\".chars().boxed().collect(Collectors.toSet());

    /**
     * Quotes the value only if some code point is in YAML_SPECIALS: bob stays bare and a:b becomes
     * "a:b". A null value gives an empty string and an empty value gives "".
     */
    private static final String maybeQuoteYaml(String v) {
        if (v == null)
            return "";
        if (v.isEmpty())
            return "\"\"";
        for (int i = 0; i < v.length(); i = v.offsetByCodePoints(i, 1)) {
            int cp = v.codePointAt(i);
            if (YAML_SPECIALS.contains(cp))
                return quoteYaml(v);
        }
        return v;
    }

    /**
     * Prints a header line of column names, then one line per row. Binary and LOB values are cut
     * by formatValue at maxWidth, while scalar values are written whole. No row count follows.
     */
    private static void printResultSetCsv(PrintStream out, ResultSet rs, int maxWidth) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        int n = md.getColumnCount();

        // A single builder is reused for every line; setLength(0) clears it before each row.
        StringBuilder line = new StringBuilder(16384);
        for (int i = 0; i < n; i++) {
            if (i > 0) line.append(',');
            line.append(maybeQuoteCsv(md.getColumnName(i + 1)));
        }
        out.println(line.toString());

        while (rs.next()) {
            line.setLength(0);
            for (int i = 0; i < n; i++) {
                if (i > 0) line.append(',');
                String o = formatValue(md, rs, i + 1, maxWidth);
                line.append(maybeQuoteCsv(o));
            }
            out.println(line.toString());
        }
    }

    /**
     * Prints no header. Columns are separated by 0x1F and rows by 0x1E, with nothing after the
     * last row. runQuery and sql add 0x1D between result sets or statements. An unknown encoding
     * name makes Charset.forName throw before any row is read.
     */
    private static void printResultSetRaw(PrintStream out, ResultSet rs, String encoding) throws SQLException, IOException {
        Charset cs = Charset.forName(encoding);
        ResultSetMetaData md = rs.getMetaData();
        int n = md.getColumnCount();

        int irow = 0;
        while (rs.next()) {
            if (irow > 0) out.write(0x1E);
            for (int i = 0; i < n; i++) {
                if (i > 0) out.write(0x1F);
                printRawValue(out, cs, md, rs, i);
            }
            ++irow;
        }
    }

    /**
     * A null value is shown as the word null. Longer values are cut to width - 1 characters plus
     * an ellipsis, so "abcdef" at width 4 becomes "abc…". Shorter values are padded on the right
     * with spaces.
     */
    private static final String pad(String o, int width) {
        String v = o == null ? "null" : o;
        if (v.length() == width)
            return v;
        if (v.length() > width)
            return v.substring(0, width - 1) + "\u2026";
        StringBuilder sb = new StringBuilder(width);
        sb.append(v);
        while (sb.length() < width)
            sb.append(' ');
        return sb.toString();
    }

    /**
     * Prints a text table: a header row of column names, a +---+ separator, one row per record,
     * then a count line. When columns is given, only those columns are printed, in that order.
     * Each column width comes from its SQL type and header length, capped at maxWidth.
     */
    private static void printResultSet(PrintStream out, ResultSet rs, int maxWidth, String[] columns) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        int n = md.getColumnCount();
        int[] widths = new int[n];

        int[] indices;
        if (columns == null) {
            indices = new int[n];
            for (int i = 0; i < n; i++)
                indices[i] = i + 1;
        } else {
            indices = new int[columns.length];
            // Maps each column name to its 1-based index; when names repeat, the last index wins.
            Map<String, Integer> nameColumns = new HashMap<>();
            for (int i = 0; i < n; i++)
                nameColumns.put(md.getColumnName(i + 1), i + 1);

            // For defined column selection, the data is filtered.
            n = 0;
            for (int i = 0; i < columns.length; i++) {
                Integer idx = nameColumns.get(columns[i]);
                if (idx == null)
                    log.warn("Column [{}] not found in result column list [{}]", columns[i], nameColumns.keySet());
                else {
                    // indices holds the found columns in the requested order. Entries from n
                    // onward are unused when some names were missing.
                    indices[n++] = idx;
                }
            }
            // Now, we have n columns to display.
        }

        // Starts at 1 for the leading '|' and then adds width + 1 per column for the cell and its
        // trailing '|'. The result is the exact line length, used as the builder's capacity.
        int nall = 1;
        for (int i = 0; i < n; i++) {
            int type = md.getColumnType(indices[i]);
            switch (type) {
                case BLOB:
                case CLOB:
                case NCLOB:
                    widths[i] = maxWidth;
                    break;

                case BIT:
                case TINYINT:
                case SMALLINT:
                case BOOLEAN:
                    widths[i] = 6;
                    break;

                case INTEGER:
                    widths[i] = 10;
                    break;

                case BIGINT:
                case FLOAT:
                case DOUBLE:
                    widths[i] = 20;
                    break;

                case NUMERIC:
                case DECIMAL:
                    // Precision plus one: DECIMAL(10,2) gets width 11.
                    widths[i] = md.getPrecision(indices[i]) + 1;
                    break;

                case CHAR:
                case VARCHAR:
                case NCHAR:
                case NVARCHAR:
                case DATE:
                case TIME:
                case TIMESTAMP:
                    // These widths come from the precision the driver reports for the column.
                    widths[i] = md.getPrecision(indices[i]);
                    break;

                case REAL:
                case LONGVARCHAR:
                case LONGNVARCHAR:
                case BINARY:
                case VARBINARY:
                case LONGVARBINARY:
                default:
                    widths[i] = maxWidth;
                    break;
            }
            // The header name can widen a column: an INTEGER column named COLUMN_SIZE grows from
            // 10 to 11. The cap then applies, so a VARCHAR(255) column at maxWidth 32 gets width
            // 32.
            int l = md.getColumnName(indices[i]).length();
            if (l > widths[i])
                widths[i] = l;
            if (widths[i] > maxWidth)
                widths[i] = maxWidth;

            nall += widths[i];
            ++nall;
            if (log.isDebugEnabled())
                log.debug("Column {}: type={}, width={}", indices[i], type, widths[i]);
        }

        StringBuilder line = new StringBuilder(nall);
        line.append('|');
        for (int i = 0; i < n; i++) {
            line.append(pad(md.getColumnName(indices[i]), widths[i]));
            line.append('|');
        }
        out.println(line.toString());
        line.setLength(0);
        // The separator line uses '+' where the header has '|' and '-' across each column's width,
        // so the two lines align.
        line.append('+');
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < widths[i]; j++)
                line.append('-');
            line.append('+');
        }
        out.println(line.toString());

        int nlines = 0;
        while (rs.next()) {
            line.setLength(0);
            line.append('|');
            for (int i = 0; i < n; i++) {
                // Asks formatValue for two characters more than the column can hold. A hex or LOB
                // value cut at that length is then still longer than its cell, so pad marks it
                // with an ellipsis.
                String o = formatValue(md, rs, indices[i], maxWidth + 2);
                line.append(pad(o, widths[i]));
                line.append('|');
            }
            out.println(line.toString());
            ++nlines;
        }
        // The count covers rows printed, which setMaxRows may have limited.
        switch (nlines) {
            case 0:
                out.println("No results");
                break;

            case 1:
                out.println("1 result");
                break;

            default:
                out.println(String.format(Locale.ENGLISH, "%d results", nlines));
        }
    }

    @Descriptor("Show all database tables.")
    public void showtables( //
                            PrintStream out, //
                            @Descriptor("Database catalog to search") @Parameter(names = {"-C", "--catalog"}, absentValue = NULL_STRING) String catalog, //
                            @Descriptor("Database Schema pattern") @Parameter(names = {"-s", "--schema"}, absentValue = NULL_STRING) String schemaPattern, //
                            @Descriptor("Table Name pattern") @Parameter(names = {"-t", "--table"}, absentValue = NULL_STRING) String tableNamePattern, //
                            @Descriptor("Maximal output length of column data") @Parameter(names = {"-l", "--length"}, absentValue = "32") int outputLength, //
                            @Descriptor("Verbose output in normal output (print all JDBC columns)") @Parameter(names = {"-v", "--verbose"}, presentValue = "true", absentValue = "false") boolean verbose, //
                            @Descriptor("Output in CSV format") @Parameter(names = {"-c", "--csv"}, presentValue = "true", absentValue = "false") boolean csv, //
                            @Descriptor("Output in raw binary format") @Parameter(names = {"-r", "--raw"}, presentValue = "true", absentValue = "false") boolean raw, //
                            @Descriptor("Encoding of raw output") @Parameter(names = {"-e", "--encoding"}, absentValue = "UTF-8") String encoding, //
                            @Descriptor("Name of the registered datasource") @Argument(value="datasource") String datasourceName //
    ) throws Exception {
        // Converts the sentinel back to null, meaning no filter for that argument.
        if (NULL_STRING.equals(catalog)) catalog = null;
        if (NULL_STRING.equals(schemaPattern)) schemaPattern = null;
        if (NULL_STRING.equals(tableNamePattern)) tableNamePattern = null;
        try (DataSourceContext ctx = new DataSourceContext(serviceRegistry, datasourceName)) {
            try (Connection conn = ctx.getDataSource().getConnection()) {
                DatabaseMetaData md = conn.getMetaData();
                // A null types argument asks for tables of every type. csv is checked before raw,
                // so giving both flags here yields CSV rather than an error.
                try (ResultSet rs = md.getTables(catalog, schemaPattern, tableNamePattern, null)) {
                    if (csv) printResultSetCsv(out, rs, outputLength);
                    else if (raw) printResultSetRaw(out, rs, encoding);
                    else printResultSet(out, rs, outputLength, verbose ? null : DEFAULT_SHOWTABLE_RESULT_COLUMNS);
                }
            }
        }
    }

    @Descriptor("Describe a database table.")
    public void desc( //
                      PrintStream out, //
                      @Descriptor("Database catalog to search") @Parameter(names = {"-C", "--catalog"}, absentValue = NULL_STRING) String catalog, //
                      @Descriptor("Database Schema pattern") @Parameter(names = {"-s", "--schema"}, absentValue = NULL_STRING) String schemaPattern, //
                      @Descriptor("Maximal output length of column data") @Parameter(names = {"-l", "--length"}, absentValue = "32") int outputLength, //
                      @Descriptor("Verbose output in normal output (print all JDBC columns)") @Parameter(names = {"-v", "--verbose"}, presentValue = "true", absentValue = "false") boolean verbose, //
                      @Descriptor("Output in CSV format") @Parameter(names = {"-c", "--csv"}, presentValue = "true", absentValue = "false") boolean csv, //
                      @Descriptor("Output in raw binary format") @Parameter(names = {"-r", "--raw"}, presentValue = "true", absentValue = "false") boolean raw, //
                      @Descriptor("Encoding of raw output") @Parameter(names = {"-e", "--encoding"}, absentValue = "UTF-8") String encoding, //
                      @Descriptor("Name of the registered datasource") @Argument(value="datasource") String datasourceName, //
                      @Descriptor("Table Name to descibe") @Argument(value="table") String tableName //
    ) throws Exception {
        if (NULL_STRING.equals(catalog)) catalog = null;
        if (NULL_STRING.equals(schemaPattern)) schemaPattern = null;
        try (DataSourceContext ctx = new DataSourceContext(serviceRegistry, datasourceName)) {
            try (Connection conn = ctx.getDataSource().getConnection()) {
                DatabaseMetaData md = conn.getMetaData();
                // JDBC treats the table argument of getColumns as a pattern, so % and _ in the
                // name act as wildcards. The null column pattern asks for every column.
                try (ResultSet rs = md.getColumns(catalog, schemaPattern, tableName, null)) {
                    if (csv) printResultSetCsv(out, rs, outputLength);
                    else if (raw) printResultSetRaw(out, rs, encoding);
                    else printResultSet(out, rs, outputLength, verbose ? null : DEFAULT_DESC_RESULT_COLUMNS);
                }
            }
        }
    }

    /**
     * Executes sql and prints every result set it produces in the chosen format, or an
     * update-count message when the first result is not a result set.
     */
    private static void runQuery(PrintStream out, Statement statement, String sql, int outputLength, boolean csv, boolean raw, String encoding) throws SQLException, IOException {
        if (log.isDebugEnabled())
            log.debug("Executing query [{}].", sql);
        // execute returns true when the first result is a ResultSet.
        if (statement.execute(sql)) {
            int irs = 0;
            do {
                try (ResultSet rs = statement.getResultSet()) {
                    // An update count between result sets has no ResultSet and is skipped.
                    if (rs == null) continue;
                    if (csv) printResultSetCsv(out, rs, outputLength);
                    else if (raw) {
                        if (irs > 0) out.write(0x1D);
                        printResultSetRaw(out, rs, encoding);
                    } else printResultSet(out, rs, outputLength, null);
                }
                // A continue in a do-while jumps straight to the condition and skips this
                // increment. irs therefore counts only printed result sets, and 0x1D is written
                // only between them.
                ++irs;
            } while (statement.getMoreResults() || statement.getUpdateCount() != -1);
        } else {
            // No result set but number of updated rows.
            int n = statement.getUpdateCount();
            // A count of -1 prints nothing.
            if (n == 0) out.println("No row updated.");
            else if (n == 1) out.println("1 row updated.");
            else if (n > 1)
                out.println(String.format(Locale.ENGLISH, "%d rows updated.", n));
        }
    }

    @Descriptor("Perform an SQL query.")
    public void query( //
                       PrintStream out, //
                       @Descriptor("Maximal output length of column data") @Parameter(names = {"-l", "--length"}, absentValue = "32") int outputLength, //
                       @Descriptor("Maximal number of rows to show") @Parameter(names = {"-L", "--limit"}, absentValue = "-1") int limit, //
                       @Descriptor("Output in CSV format") @Parameter(names = {"-c", "--csv"}, presentValue = "true", absentValue = "false") boolean csv, //
                       @Descriptor("Output in raw binary format") @Parameter(names = {"-r", "--raw"}, presentValue = "true", absentValue = "false") boolean raw, //
                       @Descriptor("Encoding of raw output") @Parameter(names = {"-e", "--encoding"}, absentValue = "UTF-8") String encoding, //
                       @Descriptor("Name of the registered datasource") @Argument(value="datasource") String datasourceName, //
                       @Descriptor("Query parts") @Argument(value="query") String[] query //
    ) throws Exception {
        // CSV and raw are mutually exclusive here, unlike in showtables and desc, where CSV
        // silently wins.
        if (raw && csv)
            throw new IllegalArgumentException("You must not simulatenously specify -r and -c, " +
                    "choose either CSV or raw output.");
        try (DataSourceContext ctx = new DataSourceContext(serviceRegistry, datasourceName)) {
            try (Connection conn = ctx.getDataSource().getConnection()) {
                try (Statement statement = conn.createStatement()) {
                    // The default of -1 keeps the driver's setting. In JDBC, setMaxRows(0) means
                    // no limit, and rows beyond the limit are dropped silently.
                    if (limit >= 0) {
                        statement.setMaxRows(limit);
                    }
                    // Shell words are joined with single spaces: select, *, from and t become
                    // "select * from t".
                    String sql = String.join(" ", query);
                    runQuery(out, statement, sql, outputLength, csv, raw, encoding);
                }
            }
        }
    }

    @Descriptor("Dump a single database table.")
    public void dump( //
                      PrintStream out, //
                      @Descriptor("Maximal output length of column data") @Parameter(names = {"-l", "--length"}, absentValue = "32") int outputLength, //
                      @Descriptor("Maximal number of rows to show") @Parameter(names = {"-L", "--limit"}, absentValue = "-1") int limit, //
                      @Descriptor("Output in CSV format") @Parameter(names = {"-c", "--csv"}, presentValue = "true", absentValue = "false") boolean csv, //
                      @Descriptor("Output in raw binary format") @Parameter(names = {"-r", "--raw"}, presentValue = "true", absentValue = "false") boolean raw, //
                      @Descriptor("Encoding of raw output") @Parameter(names = {"-e", "--encoding"}, absentValue = "UTF-8") String encoding, //
                      @Descriptor("Name of the registered datasource") @Argument(value="datasource") String datasourceName, //
                      @Descriptor("Table name") @Argument(value="table") String tableName //
    ) throws Exception {
        if (raw && csv)
            throw new IllegalArgumentException("You must not simulatenously specify -r and -c, " +
                    "chooe either CSV or raw output.");
        try (DataSourceContext ctx = new DataSourceContext(serviceRegistry, datasourceName)) {
            try (Connection conn = ctx.getDataSource().getConnection()) {
                try (Statement statement = conn.createStatement()) {
                    if (limit >= 0) {
                        statement.setMaxRows(limit);
                    }
                    DatabaseMetaData md = conn.getMetaData();
                    // JDBC returns a space when the database does not support identifier quoting,
                    // which is why the next line checks isBlank. With quote " and table a"b, the
                    // statement becomes select * from "a""b".
                    String quote = md.getIdentifierQuoteString();
                    // Double embedded quote characters so the name cannot leave the quoted identifier.
                    String quotedName = quote == null || quote.isBlank() ? tableName : tableName.replace(quote, quote + quote);
                    String sql = "select * from " + quote + quotedName + quote;
                    runQuery(out, statement, sql, outputLength, csv, raw, encoding);
                }
            }
        }
    }


    @Descriptor("Execute SQL queries from stdin.")
    public void sql( //
                     PrintStream out, //
                     @Descriptor("Maximal output length of column data") @Parameter(names = {"-l", "--length"}, absentValue = "32") int outputLength, //
                     @Descriptor("Maximal number of rows to show") @Parameter(names = {"-L", "--limit"}, absentValue = "-1") int limit, //
                     @Descriptor("Output in CSV format") @Parameter(names = {"-c", "--csv"}, presentValue = "true", absentValue = "false") boolean csv, //
                     @Descriptor("Output in raw binary format") @Parameter(names = {"-r", "--raw"}, presentValue = "true", absentValue = "false") boolean raw, //
                     @Descriptor("Encoding of SQL script or raw output") @Parameter(names = {"-e", "--encoding"}, absentValue = "UTF-8") String encoding, //
                     @Descriptor("Name of the registered datasource") @Argument(value="datasource") String datasourceName //
    ) throws Exception {
        try (DataSourceContext ctx = new DataSourceContext(serviceRegistry, datasourceName)) {
            try (Connection conn = ctx.getDataSource().getConnection()) {
                try (Statement statement = conn.createStatement()) {
                    // Statements are read from the process's standard input, decoded with
                    // encoding; the same encoding also applies to raw output.
                    try (LineNumberReader reader = new LineNumberReader(new InputStreamReader(System.in, encoding))) {
                        if (limit >= 0)
                            statement.setMaxRows(limit);
                        StringBuilder sb = new StringBuilder();
                        String line = reader.readLine();
                        // Toggled on every single quote, so a doubled '' inside a literal toggles
                        // twice and stays inside. The flag carries over between lines, so a ';' in
                        // a literal spanning lines does not end the statement.
                        boolean inside_string = false;
                        int nquery = 0;
                        while (line != null) {
                            // Comment lines are recognised only when -- or # is in the first
                            // column and no literal is open. An indented comment, or one after SQL
                            // text on the same line, becomes part of the statement.
                            if (!inside_string && (line.startsWith("--") || line.startsWith("#"))) {
                                // Skip to next line
                                line = reader.readLine();
                                continue;
                            }
                            // Lines of a statement spanning several lines are joined with a single
                            // space, added before the new line's text.
                            if (sb.length() > 0)
                                sb.append(' ');
                            int i0 = 0;
                            for (int i = 0; i < line.length(); i = line.offsetByCodePoints(i, 1)) {
                                int cp = line.codePointAt(i);
                                // Each ';' outside a literal ends a statement, so "select 1;
                                // select 2;" on one line runs two statements in order.
                                if (cp == ';' && !inside_string) {
                                    sb.append(line.substring(i0, i));
                                    String sql = sb.toString().trim();
                                    sb.setLength(0);
                                    // A statement of exactly quit ends the command without error;
                                    // the enclosing try blocks close the reader, statement,
                                    // connection and context.
                                    if ("quit".equals(sql))
                                        return;
                                    // In raw output, 0x1D (group separator) goes between the
                                    // results of consecutive statements, as between result sets.
                                    if (nquery > 0 && raw)
                                        out.write(0x1D);
                                    else if (nquery > 0)
                                        out.println();
                                    ++nquery;
                                    // In table mode, each statement is echoed before its result.
                                    // Results are separated by a blank line, except in raw output.
                                    if (!raw && !csv)
                                        out.println(sql);
                                    runQuery(out, statement, sql, outputLength, csv, raw, encoding);
                                    // Moves the start of the next statement past the ';', so text
                                    // after it on the same line begins the next statement.
                                    i0 = line.offsetByCodePoints(i, 1);
                                } else if (cp == '\'') {
                                    inside_string = !inside_string;
                                }
                            }
                            // Text after the last ';' is carried into sb and continued on the next
                            // line.
                            sb.append(line.substring(i0));
                            line = reader.readLine();
                        }
                        // Trailing garbage handling.
                        if (sb.length() > 0) {
                            // Only non-blank leftover text is an error, so trailing whitespace or
                            // comment lines after the last ';' are accepted.
                            String trailer = sb.toString().trim();
                            if (!trailer.isEmpty()) {
                                if (inside_string) {
                                    throw new IllegalArgumentException("Unterminated string in SQL query [" + trailer + "].");
                                } else {
                                    throw new IllegalArgumentException("Found trailing garbage [" + trailer + "] after last SQL statement.");
                                }
                            }
                        }
                    }
                }
            }
        }
    }
        
}
