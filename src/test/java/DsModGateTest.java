/*
 * Tests DsModGate against three in-memory H2 databases that act as servers 3 (target), 5 (source)
 * and 7 (stage). A temporary connection file ties them together, and its path goes into
 * -DconnectionFile. Each test builds a load of dwh.vv_customers from crm.customers, runs it
 * through DsModGate and reads the answer back as a JSON map. It then inspects the target table.
 * The assertions fix the expected choice: with a usable stage the rows come from the stage table,
 * and otherwise DsModRemote runs the original query on the source.
 */
import com.fasterxml.jackson.databind.ObjectMapper;
import de.softquadrat.datasqill.entity.validate.Action;
import de.softquadrat.datasqill.entity.validate.ActionAttribute;
import de.softquadrat.datasqill.entity.validate.ObjectDs;
import de.softquadrat.datasqill.json.JsonMapper;
import de.softquadrat.datasqill.modules.datasqillTransformationRequest;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;

class DsModGateTest {

    /**
     * Counts setups across the whole run, so each call of databases() gets new database names.
     * With DB_CLOSE_DELAY=-1, earlier databases live on in memory, and reusing a name would make
     * CREATE SCHEMA fail.
     */
    private static int run = 0;
    private String target;
    private String source;
    private String stage;

    /** Fresh databases: target 3 with one old row, source 5 with two rows, its stage 7 with three. */
    @BeforeEach
    void databases() throws Exception {
        run++;
        // DB_CLOSE_DELAY=-1 keeps the content after sql() closes its connection, so the module and
        // rows() see what the setup wrote.
        target = "jdbc:h2:mem:target" + run + ";DB_CLOSE_DELAY=-1";
        source = "jdbc:h2:mem:source" + run + ";DB_CLOSE_DELAY=-1";
        stage = "jdbc:h2:mem:stage" + run + ";DB_CLOSE_DELAY=-1";
        String table = "CREATE TABLE dwh.vv_customers (id INT, name VARCHAR(40), sqdv_load_ts TIMESTAMP)";
        sql(target, "CREATE SCHEMA dwh", table, "INSERT INTO dwh.vv_customers VALUES (0, 'Old', NULL)");
        sql(source, "CREATE SCHEMA crm", "CREATE TABLE crm.customers (id INT, name VARCHAR(40))",
            "INSERT INTO crm.customers VALUES (1, 'Anna'), (2, 'Ben')");
        sql(stage, "CREATE SCHEMA dwh", table,
            "INSERT INTO dwh.vv_customers VALUES (1, 'Anna', NOW()), (2, 'Ben', NOW()), (3, 'Carla', NOW())");
        // The stageFromDB entry of source server 5 names server 7 as its stage. A later call of
        // connections() replaces the file, and only the entries passed to that call remain.
        connections(target, "SQTS_DB_5.stageFromDB=7");
        System.setProperty("moduleClass", "DsModRemote");
    }

    @AfterEach
    void clearProperties() {
        // System properties are JVM-wide, so each test removes them; otherwise a value set by one
        // test, such as doAnonymize, would reach the next.
        System.clearProperty("moduleClass");
        System.clearProperty("connectionFile");
        System.clearProperty("doAnonymize");
    }

    private void connections(String targetUrl, String... extra) throws Exception {
        List<String> lines = new ArrayList<>(List.of("SQTS_DB_3.url=" + targetUrl, "SQTS_DB_5.url=" + source, "SQTS_DB_7.url=" + stage));
        // Extra lines follow the url lines, and Properties.load keeps the last value of a repeated
        // key, so an extra SQTS_DB_7.url=dummy overrides the stage url.
        lines.addAll(List.of(extra));
        // Each call writes a new file and repoints connectionFile at it. ConnectionReader reads
        // the file on every lookup, so a later call takes effect at once.
        Path file = Files.createTempFile("connections", ".properties");
        Files.write(file, lines);
        System.setProperty("connectionFile", file.toString());
    }

    private static void sql(String url, String... statements) throws Exception {
        try (Connection connection = DriverManager.getConnection(url); Statement statement = connection.createStatement()) {
            for (String sql : statements) {
                statement.execute(sql);
            }
        }
    }

    private static String rows(String url, String query) throws Exception {
        StringBuilder rows = new StringBuilder();
        try (Connection connection = DriverManager.getConnection(url);
             ResultSet resultSet = connection.createStatement().executeQuery(query)) {
            while (resultSet.next()) {
                for (int i = 1; i <= resultSet.getMetaData().getColumnCount(); i++) {
                    // Columns are joined by a space and rows by "|", and SQL NULL prints as null:
                    // rows (1, 'Anna', NULL) and (2, 'Ben', NULL) give "1 Anna null|2 Ben null".
                    rows.append(i > 1 ? " " : rows.length() > 0 ? "|" : "").append(resultSet.getString(i));
                }
            }
        }
        return rows.toString();
    }

    /** A load of dwh.vv_customers on server 3 from crm.customers on the given servers. */
    private static datasqillTransformationRequest request(Long... sourceServers) {
        List<ObjectDs> sources = new ArrayList<>();
        for (Long server : sourceServers) {
            sources.add(new ObjectDs(10L, 1L, server, "customers", "crm", null));
        }
        datasqillTransformationRequest request = new datasqillTransformationRequest();
        request.setRequestId(1L);
        request.setCommand("Run");
        // Truncate Before = Y makes DsModRemote delete the target rows first, so in the expected
        // results row 0 'Old' marks loads where that delete did not run. The single target has
        // object type 1, the type DsModRemote asks for.
        request.setAction(new Action("load", 100L, "Load_from_db", "SELECT id, name FROM crm.customers", "DsModRemote", "DsModRemote",
            List.of(new ActionAttribute("Truncate Before", "Y", "BOOLEAN")), sources, List.of(new ObjectDs(20L, 1L, 3L, "vv_customers", "dwh", null))));
        return request;
    }

    private static Map<?, ?> execute(datasqillTransformationRequest request) throws Exception {
        // The answer is written with JsonMapper and parsed back, so assertions see the JSON field
        // names. Jackson reads small whole numbers as Integer, which is why a Long rowsProcessed
        // of 2 equals the int literal 2.
        return new ObjectMapper().readValue(JsonMapper.toPrettyJson(new DsModGate().execute(request)), Map.class);
    }

    @Test
    void withoutModuleClassAnswersError101() throws Exception {
        System.clearProperty("moduleClass");

        Map<?, ?> answer = execute(request(5L));

        assertEquals(-101, answer.get("errorCode"));
        assertEquals("Called Module not specified. Use -DmoduleClass=<moduleClass> when calling DsModGate", answer.get("errorMessage"));
    }

    @Test
    void withoutStageRunsTheModuleOnTheOriginalRequest() throws Exception {
        // A file without stageFromDB gives server 5 no stage. The expected result is DsModRemote's
        // own delete and insert: only the two source rows remain, with sqdv_load_ts null.
        connections(target);

        assertEquals(2, execute(request(5L)).get("rowsProcessed"));
        assertEquals("1 Anna null|2 Ben null", rows(target, "SELECT * FROM dwh.vv_customers ORDER BY id"));
    }

    @Test
    void stageLoadKeepsVvRowsAndLeavesSqdvColumnsOut() throws Exception {
        // A second source on target server 3 does not switch the stage off, unlike servers 5 and 6
        // below. The three stage rows, Carla included, join row 0 'Old', and sqdv_load_ts stays
        // null although the stage rows hold NOW().
        assertEquals(3, execute(request(5L, 3L)).get("rowsProcessed"));
        assertEquals("0 Old null|1 Anna null|2 Ben null|3 Carla null", rows(target, "SELECT * FROM dwh.vv_customers ORDER BY id"));
    }

    @Test
    void anonymisedStageLoadAppliesTheExpression() throws Exception {
        // RUNSCRIPT runs a SQL script from the test classpath on the stage, and that script must
        // create dws_konfig.vv_anonymisierung for the insert. The inserted row maps
        // DWH.VV_CUSTOMERS.NAME to the expression UPPER(name).
        sql(stage, "RUNSCRIPT FROM 'classpath:/vv_anonymisierung.sql'",
            "INSERT INTO dws_konfig.vv_anonymisierung VALUES ('DWH', 'VV_CUSTOMERS', 'NAME', 'UPPER(name)')");
        System.setProperty("doAnonymize", "Y");

        execute(request(5L));
        // The three loaded names come out upper-cased while row 0 keeps 'Old', so the expression
        // touches the loaded rows only.
        assertEquals("0 Old|1 ANNA|2 BEN|3 CARLA", rows(target, "SELECT id, name FROM dwh.vv_customers ORDER BY id"));
    }

    @Test
    void gateIsOffWhenTheStageCannotServe() throws Exception {
        sql(stage, "ALTER TABLE dwh.vv_customers ALTER COLUMN name VARCHAR(30)");
        // Each case expects 2 rows, the plain source load of Anna and Ben. Here the cause is the
        // stage column, VARCHAR(30) against VARCHAR(40) on the target.
        assertEquals(2, execute(request(5L)).get("rowsProcessed"), "columns differ");

        // Each case changes the databases or the connection file, so databases() runs again to
        // give fresh databases and a reset file.
        databases();
        sql(stage, "DELETE FROM dwh.vv_customers");
        assertEquals(2, execute(request(5L)).get("rowsProcessed"), "stage table empty");

        databases();
        // The sources sit on servers 5 and 6, neither of them the target, and server 6 has no
        // connection entry.
        assertEquals(2, execute(request(5L, 6L)).get("rowsProcessed"), "sources on two servers");

        databases();
        // SQTS_DB_7.url=dummy comes after the real url and wins, so opening server 7 through
        // DsProxyConnection gives null.
        connections(target, "SQTS_DB_5.stageFromDB=7", "SQTS_DB_7.url=dummy");
        assertEquals(2, execute(request(5L)).get("rowsProcessed"), "stage set to dummy");
    }

    @Test
    void snowflakeTargetClonesTheTable() throws Exception {
        // WHERE 1=0 copies only the columns, and the insert then adds three rows. H2 upper-cases
        // unquoted names, so three-part names under PROD, such as PROD.DWH.VV_CUSTOMERS, reach
        // this table through StandInDriver's rewrite into PROD_DWH.VV_CUSTOMERS.
        sql(target, "CREATE SCHEMA prod_dwh", "CREATE TABLE prod_dwh.vv_customers AS SELECT * FROM dwh.vv_customers WHERE 1=0",
            "INSERT INTO prod_dwh.vv_customers VALUES (1, 'Anna', NOW()), (2, 'Ben', NOW()), (3, 'Carla', NOW())");
        // The prefix swap sends the target through snowflake.StandInDriver, which opens the same
        // in-memory database: jdbc:snowflake-standin:mem:targetN;DB_CLOSE_DELAY=-1 becomes
        // jdbc:h2:mem:targetN;DB_CLOSE_DELAY=-1. This file sets cloneFromDB=PROD and has no
        // stageFromDB.
        connections(target.replace("jdbc:h2:", "jdbc:snowflake-standin:"), "SQTS_DB_5.cloneFromDB=PROD");

        assertEquals(3, execute(request(5L)).get("rowsProcessed"));
        // Row 0 'Old' is gone and exactly the three PROD rows remain, read back over plain H2.
        assertEquals("1 Anna|2 Ben|3 Carla", rows(target, "SELECT id, name FROM dwh.vv_customers ORDER BY id"));
    }
}
