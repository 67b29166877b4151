/*
 * Tests Runner.run end to end with out and err captured in byte buffers and stdin replaced per
 * test, against an H2 database in memory created once with a PERSON table of two rows. The
 * configuration written once beside it names that database mem and takes its password from a
 * system property through a secret reference, so runWithConfig exercises configure as well as the
 * commands. Each test restores System.in afterwards because the shell replaces it.
 */
package org.evdevia.svc.runner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the shell as main does, on an H2 database in memory that holds the table PERSON.
 */
class RunnerTest {

    /**
     * DB_CLOSE_DELAY=-1 keeps the memory database and its table alive after the setup connection
     * closes, so each run's datasource still sees them.
     */
    private static final String URL = "jdbc:h2:mem:runner;DB_CLOSE_DELAY=-1";

    /**
     * Static so the BeforeAll method can write the configuration into it.
     */
    @TempDir
    static Path dir;

    static String config;

    /**
     * Captured per test instance before any test replaces System.in, so restoreStdin can put it
     * back.
     */
    private final InputStream stdin = System.in;

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    private final ByteArrayOutputStream err = new ByteArrayOutputStream();

    @BeforeAll
    static void createDatabase() throws Exception {
        // configure resolves the prop secret with System.getProperty, so the property must be set
        // before any run.
        System.setProperty("runner.test.password", "s3cret");
        // The database exists with this password, so the configured one must resolve to it.
        try (Connection conn = DriverManager.getConnection(URL, "sa", "s3cret");
             Statement st = conn.createStatement()) {
            st.execute("create table person(id int, name varchar(20))");
            st.execute("insert into person values (1, 'Ann'), (2, 'Bob')");
        }
        config = dir.resolve("test.yaml").toString();
        // The password entry is a map with service.type secret rather than text, which configure
        // replaces with the property's value.
        Files.writeString(Path.of(config), String.join("\n",
                "database:",
                "  mem:",
                "      url: " + URL,
                "      validationQuery: select 1",
                "      username: sa",
                "      password:",
                "        service.type: secret",
                "        scheme: prop",
                "        key: runner.test.password",
                ""));
    }

    @AfterEach
    void restoreStdin() {
        // The shell sets System.in to its own stream, so without this a later test would read a
        // used-up input.
        System.setIn(stdin);
    }

    private int run(String... args) {
        // Autoflushing streams leave everything printed in the buffers by the time run returns.
        return Runner.run(args, new PrintStream(out, true), new PrintStream(err, true));
    }

    /**
     * Prefixes -f and the configuration path, so an empty command starts the shell with the
     * datasources registered.
     */
    private int runWithConfig(String... command) {
        String[] args = new String[command.length + 2];
        args[0] = "-f";
        args[1] = config;
        System.arraycopy(command, 0, args, 2, command.length);
        return run(args);
    }

    private void stdin(String text) {
        System.setIn(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
    }

    private String out() {
        return out.toString(StandardCharsets.UTF_8);
    }

    private String err() {
        return err.toString(StandardCharsets.UTF_8);
    }

    @Test
    void shellStartsWithConfigAndPromptsAgainAfterSql() {
        // sql mem takes the next lines as its input until quit;, the empty line is skipped by the
        // shell, and dump then runs as a shell command.
        stdin("sql mem\nselect name from person where id = 2;\nquit;\n\ndump mem PERSON\n");
        assertEquals(0, runWithConfig());
        assertEquals("", err());
        String out = out();
        assertTrue(out.contains("|Bob"), out);
        // The line after quit; is read by the shell, not lost to sql.
        assertTrue(out.contains("2 results"), out);
        // End of input leaves a final prompt followed by the newline the shell prints when it
        // stops.
        assertTrue(out.endsWith("jdbc> \n"), out);
    }

    @Test
    void lscListsConfiguredDatasources() {
        assertEquals(0, runWithConfig("lsc"));
        assertEquals("Registered Datasources:\n  mem\n", out());
        out.reset();
        // Without -f nothing is registered.
        assertEquals(0, run("lsc"));
        assertEquals("Registered Datasources:\n  No datasources found.\n", out());
    }

    @Test
    void connectionPrintsMetaData() {
        assertEquals(0, runWithConfig("connection", "mem"));
        assertTrue(out().contains("JDBC URL:        jdbc:h2:mem:runner\n"), out());
    }

    @Test
    void connectPrintsYamlWithSecretReference() {
        // connect needs no configured datasource, and the password word is a secret reference
        // whose resolved value must not appear in the output.
        assertEquals(0, run("connect", "jdbc:h2:mem:other", "user=sa", "password=secret::prop:runner.test.password"));
        String out = out();
        assertTrue(out.contains("      username: sa\n"), out);
        assertTrue(out.contains("        scheme: prop\n        key: runner.test.password\n"), out);
        assertFalse(out.contains("s3cret"), out);
    }

    @Test
    void showtablesListsTable() {
        // -t is an option, so it must come before the positional datasource name.
        assertEquals(0, runWithConfig("showtables", "-t", "PERSON", "mem"));
        assertTrue(out().contains("|PERSON "), out());
        assertTrue(out().contains("1 result"), out());
    }

    @Test
    void descListsColumns() {
        assertEquals(0, runWithConfig("desc", "mem", "PERSON"));
        assertTrue(out().contains("|NAME "), out());
        assertTrue(out().contains("2 results"), out());
    }

    @Test
    void queryJoinsItsWords() {
        // The words after mem fill the trailing String[] parameter.
        assertEquals(0, runWithConfig("query", "mem", "select", "name", "from", "person", "where", "id", "=", "1"));
        assertTrue(out().contains("|Ann "), out());
    }

    @Test
    void dumpPrintsTable() {
        assertEquals(0, runWithConfig("dump", "mem", "PERSON"));
        assertTrue(out().contains("|Ann ") && out().contains("|Bob "), out());
    }

    @Test
    void sqlRunsStatementsSpreadOverLines() {
        // Statements spread over lines are echoed joined by single spaces, each before its result.
        stdin("-- names\nselect name\nfrom person\nwhere id = 1; select id from person\nwhere id = 2;\n");
        assertEquals(0, runWithConfig("sql", "mem"), err());
        assertTrue(out().contains("select name from person where id = 1\n|NAME"), out());
        assertTrue(out().contains("select id from person where id = 2\n|ID"), out());
        out.reset();
        stdin("select name from person where id = 1;\nselect id from person where id = 2;\n");
        // -r prints raw values with control characters as separators, without a header or an echo.
        assertEquals(0, runWithConfig("sql", "-r", "mem"), err());
        assertEquals("Ann\u001D2", out());
    }

    @Test
    void outputFormatsHonourLimit() {
        assertEquals(0, runWithConfig("query", "-L", "1", "mem", "select id, name from person order by id"));
        assertTrue(out().endsWith("|Ann                 |\n1 result\n"), out());
        out.reset();
        // --limit is the long name of -L; -c gives comma-separated output with a header line.
        assertEquals(0, runWithConfig("query", "-c", "--limit", "1", "mem", "select id, name from person order by id"));
        assertEquals("ID,NAME\n1,Ann\n", out());
        out.reset();
        assertEquals(0, runWithConfig("query", "-r", "-L", "1", "mem", "select id, name from person order by id"));
        assertEquals("1\u001FAnn", out());
    }

    @Test
    void commandErrorsPrintErrorAndExitOne() {
        assertEquals(1, runWithConfig("connection", "nope"));
        assertEquals("ERROR: No datasource registered under the name [nope].\n", err());
        err.reset();
        // The command itself rejects -r together with -c, so the message comes with ERROR rather
        // than with usage.
        assertEquals(1, runWithConfig("query", "-r", "-c", "mem", "select 1"));
        assertTrue(err().startsWith("ERROR: You must not simulatenously specify -r and -c"), err());
        err.reset();
        stdin("select 'abc;\n");
        assertEquals(1, runWithConfig("sql", "mem"));
        // An unterminated quote in sql is a command error and ends the run with 1.
        assertEquals("ERROR: Unterminated string in SQL query [select 'abc;].\n", err());
    }

    @Test
    void commandLineMistakesPrintUsage() {
        assertEquals(1, runWithConfig("desc", "mem"));
        // A missing positional prints the message, then the usage with the option detail lines.
        assertTrue(err().startsWith("Missing argument [table].\nUsage: desc [options] <datasource> <table>\n"), err());
        assertTrue(err().contains("  -l, --length VALUE  Maximal output length of column data\n"), err());
        err.reset();
        // An unknown command lists every command with its description.
        assertEquals(1, run("frob"));
        assertTrue(err().startsWith("Unknown command [frob].\nCommands:\n"), err());
        assertTrue(err().contains("  query  Perform an SQL query.\n"), err());
    }
}
