/*
 * Runs a command-line JDBC shell: run reads an optional -f YAML file into DataSources registered
 * by name, then hands the remaining words to execute, or, when none remain, reads command lines
 * from stdin in shell. The Runner serves the JdbcCommands set as both its CoreService for secrets
 * and its ServiceRegistry for those DataSources, so configure must finish before any command looks
 * a datasource up. execute maps the first word to a public command method, and parse turns the
 * other words into that method's parameter values from their annotations. Mistakes and command
 * errors go to err with status 1.
 */
package org.evdevia.svc.runner;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.sql.DataSource;

import org.apache.commons.dbcp2.BasicDataSource;
import org.evdevia.svc.api.CoreService;
import org.evdevia.svc.api.ServiceRegistry;
import org.evdevia.svc.api.cmd.Argument;
import org.evdevia.svc.api.cmd.CommandSet;
import org.evdevia.svc.api.cmd.Descriptor;
import org.evdevia.svc.api.cmd.Parameter;
import org.evdevia.svc.runner.jdbc.cmd.JdbcCommands;
import org.yaml.snakeyaml.Yaml;

/**
 * The JDBC shell: reads the datasources of a YAML configuration given with <code>-f FILE</code>,
 * then runs the command given after the options, or else the command lines typed on stdin.
 */
public class Runner implements CoreService, ServiceRegistry {

    private static final String PROMPT = "jdbc> ";

    /**
     * Services by type, each a TreeMap by name filled by register; getAll hands out these maps
     * themselves.
     */
    private final Map<Class<?>, Map<String, Object>> services = new HashMap<>();

    /**
     * Built while the fields initialize, before the constructor body runs, with this Runner as
     * both its secret source and its registry.
     */
    private final CommandSet commands = new JdbcCommands(this, this);

    /**
     * Command methods by name; the TreeMap makes the unknown-command listing come out in name
     * order.
     */
    private final Map<String, Method> methods = new TreeMap<>();

    public Runner() {
        // getMethods yields public methods only, inherited ones included, so a command must be
        // public; methods whose names getCommands does not return are left out.
        for (Method m : commands.getClass().getMethods()) {
            if (commands.getCommands().contains(m.getName()))
                methods.put(m.getName(), m);
        }
    }

    public static void main(String[] args) {
        System.exit(run(args, System.out, System.err));
    }

    /**
     * @return the exit status: 0, or 1 after an error in a command given on the command line.
     */
    public static int run(String[] args, PrintStream out, PrintStream err) {
        Runner runner = new Runner();
        int i = 0;
        // -f needs a following word; a lone -f is handed to execute as a command name and reported
        // as unknown.
        if (args.length > 1 && "-f".equals(args[0])) {
            try {
                // A configuration failure ends the run with 1 before any command runs.
                runner.configure(Path.of(args[1]));
            } catch (Exception e) {
                err.println("ERROR: " + e.getMessage());
                return 1;
            }
            i = 2;
        }
        // Words after the options run as one command whose status becomes the exit status.
        if (i < args.length)
            return runner.execute(Arrays.asList(args).subList(i, args.length), out, err);
        try {
            // In the shell each command's status is dropped, so the run ends with 0 unless reading
            // stdin fails.
            runner.shell(out, err);
        } catch (IOException e) {
            err.println("ERROR: " + e.getMessage());
            return 1;
        }
        return 0;
    }

    // ******************************************************** SERVICES ***

    @Override
    public String getSecret(String provider, String scheme, String key) {
        // The provider argument is not consulted; the scheme alone picks the source, so scheme env
        // with key HOME reads the environment variable HOME.
        switch (scheme) {
            case "env":
                return System.getenv(key);
            case "prop":
                return System.getProperty(key);
            case "void":
                return null;
            default:
                // configure passes String.valueOf of a missing scheme, the text null, which ends
                // here and fails the whole configuration.
                throw new IllegalArgumentException("Unknown secret scheme [" + scheme + "].");
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> Map<String, T> getAll(Class<T> type) {
        // Values stored through register under Class<T> are of type T, which the cast relies on;
        // an unregistered type gets an immutable empty map.
        return (Map<String, T>) services.getOrDefault(type, Map.of());
    }

    public <T> void register(Class<T> type, String name, T service) {
        // Registering a name again for the same type replaces the earlier service.
        services.computeIfAbsent(type, t -> new TreeMap<>()).put(name, service);
    }

    /**
     * Registers a DataSource for each entry under "database" in the YAML file.
     */
    @SuppressWarnings("unchecked")
    private void configure(Path file) throws IOException {
        Map<String, Object> config;
        try (Reader reader = Files.newBufferedReader(file)) {
            // An empty file loads as null, and a file without a database entry registers nothing.
            config = new Yaml().load(reader);
        }
        if (config == null || config.get("database") == null)
            return;
        // Each entry under database names one datasource and maps property names to values.
        Map<String, Map<String, Object>> databases = (Map<String, Map<String, Object>>) config.get("database");
        for (Map.Entry<String, Map<String, Object>> database : databases.entrySet()) {
            BasicDataSource ds = new BasicDataSource();
            for (Map.Entry<String, Object> e : database.getValue().entrySet()) {
                Object v = e.getValue();
                // A map whose service.type is secret is replaced by the value getSecret finds; for
                // example scheme prop with key runner.test.password reads that system property.
                if (v instanceof Map && "secret".equals(((Map<String, Object>) v).get("service.type"))) {
                    Map<String, Object> secret = (Map<String, Object>) v;
                    v = getSecret(JdbcCommands.SECRET_PROVIDER, String.valueOf(secret.get("scheme")), String.valueOf(secret.get("key")));
                }
                // A null value is left out, as connect leaves it out.
                if (v == null)
                    continue;
                // Four keys go to BasicDataSource setters; any other key becomes a connection
                // property holding the value's text.
                switch (e.getKey()) {
                    case "url":
                        ds.setUrl(v.toString());
                        break;
                    case "username":
                        ds.setUsername(v.toString());
                        break;
                    case "password":
                        ds.setPassword(v.toString());
                        break;
                    case "validationQuery":
                        ds.setValidationQuery(v.toString());
                        break;
                    default:
                        ds.addConnectionProperty(e.getKey(), v.toString());
                }
            }
            // The datasource is registered under its YAML name, which commands then pass to
            // DataSourceContext.
            register(DataSource.class, database.getKey(), ds);
        }
    }

    // ******************************************************** SHELL ***

    private void shell(PrintStream out, PrintStream err) throws IOException {
        // Each read returns one line at most, so a reader on top, such as the one of sql, takes
        // nothing past the line it needs, and closing it leaves the input open.
        InputStream lines = new FilterInputStream(new BufferedInputStream(System.in)) {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                // c starts at 0 so the loop reads at least one byte; it stops after copying a
                // newline, at end of input or when b is full. For input ab, newline, cd and len 8,
                // the calls return 3, then 2, then -1.
                int n = 0;
                int c = 0;
                while (n < len && c != '\n' && (c = in.read()) >= 0)
                    b[off + n++] = (byte) c;
                // End of input is reported only when nothing was copied; a zero-length request
                // returns 0 as the InputStream contract asks.
                return n == 0 && len > 0 ? -1 : n;
            }

            @Override
            public int available() {
                // Reports nothing as ready, matching read, which hands out no more than one line
                // per call.
                return 0;
            }

            @Override
            public void close() {
            }
        };
        // Commands that read System.in, such as sql, then share this line-at-a-time stream with
        // the shell's own reader.
        System.setIn(lines);
        BufferedReader reader = new BufferedReader(new InputStreamReader(lines));
        out.print(PROMPT);
        // The prompt is printed before each read; empty or blank-only lines split into no words
        // and are skipped.
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            List<String> words = split(line);
            if (!words.isEmpty())
                execute(words, out, err);
            out.print(PROMPT);
        }
        // At end of input the last prompt is followed by a line break, so output ends with the
        // prompt and a newline.
        out.println();
    }

    /**
     * Splits a command line into words at blanks, with "..." making one word.
     */
    private static List<String> split(String line) {
        // quoted tracks an open quote and word whether the current word has begun; a quote alone
        // sets word, so two quotes give an empty word.
        List<String> words = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        boolean quoted = false;
        boolean word = false;
        // A quote toggles quoting without ending the word, so a"b c"d yields ab cd, and an
        // unclosed quote runs to the end of the line. For query mem "select 1" the words are
        // query, mem and select 1.
        for (char c : line.toCharArray()) {
            if (c == '"') {
                quoted = !quoted;
                word = true;
            } else if (Character.isWhitespace(c) && !quoted) {
                // A run of blanks outside quotes ends at most one word.
                if (word)
                    words.add(sb.toString());
                sb.setLength(0);
                word = false;
            } else {
                sb.append(c);
                word = true;
            }
        }
        if (word)
            words.add(sb.toString());
        return words;
    }

    // ******************************************************** COMMANDS ***

    /**
     * Runs the command named by the first word with the other words as its arguments.
     *
     * @return 0, or 1 after an error.
     */
    private int execute(List<String> words, PrintStream out, PrintStream err) {
        Method m = methods.get(words.get(0));
        if (m == null) {
            err.println("Unknown command [" + words.get(0) + "].");
            err.println("Commands:");
            for (Method c : methods.values())
                err.println("  " + c.getName() + "  " + c.getAnnotation(Descriptor.class).value());
            return 1;
        }
        Object[] values;
        try {
            // Parse mistakes print the message and the command's usage; errors from the command
            // itself print only ERROR and the message.
            values = parse(m, words.subList(1, words.size()), out);
        } catch (IllegalArgumentException e) {
            err.println(e.getMessage());
            printUsage(err, m);
            return 1;
        }
        try {
            // invoke wraps an exception thrown by the command, so its cause carries the message,
            // as in ERROR: No datasource registered under the name [nope].
            m.invoke(commands, values);
            return 0;
        } catch (ReflectiveOperationException e) {
            Throwable t = e.getCause() == null ? e : e.getCause();
            err.println("ERROR: " + t.getMessage());
            return 1;
        } finally {
            // Flushing in finally pushes out what a command printed even when it failed.
            out.flush();
        }
    }

    /**
     * Turns the words of a command line into the values of the method's parameters: the output
     * stream, the options, then the positional arguments.
     */
    private static Object[] parse(Method m, List<String> words, PrintStream out) {
        java.lang.reflect.Parameter[] params = m.getParameters();
        Object[] values = new Object[params.length];
        List<Integer> positional = new ArrayList<>();
        Map<String, Integer> options = new HashMap<>();
        for (int k = 0; k < params.length; k++) {
            Parameter option = params[k].getAnnotation(Parameter.class);
            // A PrintStream parameter receives out wherever it stands and consumes no word.
            if (params[k].getType() == PrintStream.class)
                values[k] = out;
            else if (option == null)
                positional.add(k);
            else {
                // Each option starts at its absentValue, converted like a given word, and is
                // reachable under every one of its names.
                values[k] = convert(params[k], option.absentValue());
                for (String name : option.names())
                    options.put(name, k);
            }
        }
        int i = 0;
        // Options are read only up front: the first word not starting with - ends them, and every
        // later word is positional, even one starting with -.
        for (; i < words.size() && words.get(i).startsWith("-"); i++) {
            Integer k = options.get(words.get(i));
            if (k == null)
                throw new IllegalArgumentException("Unknown option [" + words.get(i) + "].");
            Parameter option = params[k].getAnnotation(Parameter.class);
            // A presentValue makes the option a flag set to that value; otherwise the next word is
            // its value, so -L 1 converts 1 for that parameter. When no word follows, i has passed
            // the end, so the error names words.get(i - 1), the option itself.
            if (!Parameter.UNSPECIFIED.equals(option.presentValue()))
                values[k] = convert(params[k], option.presentValue());
            else if (++i < words.size())
                values[k] = convert(params[k], words.get(i));
            else
                throw new IllegalArgumentException("Missing value of option [" + words.get(i - 1) + "].");
        }
        for (int k : positional) {
            // A String[] as the last parameter takes all remaining words, possibly none, so query
            // mem select name from person gets select, name, from and person.
            if (k == params.length - 1 && params[k].getType() == String[].class) {
                values[k] = words.subList(i, words.size()).toArray(new String[0]);
                i = words.size();
            } else if (i < words.size())
                values[k] = convert(params[k], words.get(i++));
            else
                throw new IllegalArgumentException("Missing argument [" + name(params[k]) + "].");
        }
        // Words left after all positionals are an error rather than ignored.
        if (i < words.size())
            throw new IllegalArgumentException("Surplus argument [" + words.get(i) + "].");
        return values;
    }

    private static Object convert(java.lang.reflect.Parameter param, String word) {
        // int words go through parseInt, a failure naming the parameter; boolean words are true
        // only for true in any letter case; other types get the word unchanged.
        if (param.getType() == int.class) {
            try {
                return Integer.parseInt(word);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Not a number [" + word + "] for [" + name(param) + "].");
            }
        }
        if (param.getType() == boolean.class)
            return Boolean.parseBoolean(word);
        return word;
    }

    /**
     * @return the name of an argument, or the first name of an option, or else its description.
     */
    private static String name(java.lang.reflect.Parameter param) {
        // Argument first, then option, then Descriptor decides the name shown in messages such as
        // Missing argument [table].
        Argument argument = param.getAnnotation(Argument.class);
        Parameter option = param.getAnnotation(Parameter.class);
        if (argument != null)
            return argument.value();
        if (option != null)
            return option.names()[0];
        return param.getAnnotation(Descriptor.class).value();
    }

    private static void printUsage(PrintStream out, Method m) {
        StringBuilder arguments = new StringBuilder();
        StringBuilder details = new StringBuilder();
        boolean hasOptions = false;
        for (java.lang.reflect.Parameter param : m.getParameters()) {
            Parameter option = param.getAnnotation(Parameter.class);
            Descriptor descriptor = param.getAnnotation(Descriptor.class);
            // The PrintStream parameter is filled by parse, so it gets no usage entry.
            if (param.getType() == PrintStream.class)
                continue;
            if (option != null) {
                hasOptions = true;
                // Only options that take a word show VALUE, giving lines such as -l, --length
                // VALUE and the description; flags show their names alone.
                String value = Parameter.UNSPECIFIED.equals(option.presentValue()) ? " VALUE" : "";
                details.append("  ").append(String.join(", ", option.names())).append(value)
                        .append("  ").append(descriptor.value()).append('\n');
            } else {
                // Every positional appears in the usage line, with ... after a String[] one, but
                // only those with @Argument get a detail line.
                arguments.append(" <").append(name(param)).append('>');
                if (param.getType() == String[].class)
                    arguments.append("...");
                if (param.getAnnotation(Argument.class) != null)
                    details.append("  ").append(name(param)).append("  ").append(descriptor.value()).append('\n');
            }
        }
        // For desc this prints Usage: desc [options] <datasource> <table>, then the command's
        // Descriptor and the detail lines.
        out.println("Usage: " + m.getName() + (hasOptions ? " [options]" : "") + arguments);
        out.println(m.getAnnotation(Descriptor.class).value());
        out.print(details);
    }
}
