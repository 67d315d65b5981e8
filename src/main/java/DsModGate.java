/*
 * Fronts another datasqill module named by the moduleClass system property. For a Run request it
 * checks whether the action's single target table can be filled from a staging database or a
 * database clone instead of the original source; if not, it passes the request through unchanged.
 * execute resolves a source object type id, finds the source server, reads that server's
 * stageFromDB and cloneFromDB connection parameters, then calls compareTables, which opens the
 * target connection into dbConTargetDb and returns a SELECT only when the source table has rows
 * and matching columns. On the clone path cloneTable rebuilds the target table and answers
 * directly. On the stage path the request is rebuilt as a DsModRemote load that uses the SELECT.
 * Because the three instance fields carry state between these calls, compareTables must run before
 * cloneTable, and execute closes the target connection in its finally block.
 */
import de.datasqill.connectioninfo.ConnectionInfo;
import de.datasqill.connectioninfo.ConnectionReader;
import de.datasqill.dsproxy.DsProxyConnection;
import de.softquadrat.datasqill.entity.validate.Action;
import de.softquadrat.datasqill.entity.validate.ActionAttribute;
import de.softquadrat.datasqill.entity.validate.ObjectDs;
import de.softquadrat.datasqill.json.JsonMapper;
import de.softquadrat.datasqill.modules.datasqillProgram;
import de.softquadrat.datasqill.modules.datasqillProgramStart;
import de.softquadrat.datasqill.modules.datasqillTransformationAnswer;
import de.softquadrat.datasqill.modules.datasqillTransformationRequest;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Module to execute a DsMod with an instead of statement
 *
 */
public class DsModGate implements datasqillProgram {

    /**
     * Traces each gate decision at FINE level; the full rebuilt request is dumped only at FINEST.
     */
    private static final Logger LOGGER = Logger.getLogger("de.softquadrat.datasqill.modules");

    /**
     * Fallback source object type id per module class name, used only when the sourceObjectTypeId
     * property is absent; a class name not listed here yields null, which turns the gate off.
     */
    private static final Map<String, Long> SOURCE_OBJECT_TYPES = Map.ofEntries(
        Map.entry("DsModRemote", 1L),
        Map.entry("DsModSAP", 10L),
        Map.entry("DsModWebServiceClient", 8L)
    );

    /**
     * Opened by compareTables and deliberately left open for runSql, getTableCount and cloneTable;
     * execute closes it.
     */
    private DsProxyConnection dbConTargetDb = null;
    /**
     * Database prefix for reading the source table; compareTables resets it to null when it
     * chooses the stage path.
     */
    private String cloneFromDatabase = null;
    /**
     * Server id of the staging source; compareTables resets it to null when it chooses the clone
     * path, which is how execute later tells the two paths apart.
     */
    private Long stageFromDatabaseID = null;

    /**
     * Returns the first matching expression for one column, or an empty string when no row matches
     * or the query fails. With an empty result the caller's select item becomes just " NAME".
     */
    private String anonymize(DsProxyConnection dbConDb, String schema, String table, String column) {
        final String stmt = "SELECT ausdruck FROM dws_konfig.vv_anonymisierung WHERE schema_name=? AND tabellen_name=? AND spalten_name=?";
        String result = "";
        try (PreparedStatement getExpressionStatement = dbConDb.prepareStatement(stmt)) {
            getExpressionStatement.setString(1, schema);
            getExpressionStatement.setString(2, table);
            getExpressionStatement.setString(3, column);
            try (ResultSet resultSet = getExpressionStatement.executeQuery()) {
                if (resultSet.next()) {
                    result = resultSet.getString(1);
                }
            }
        } catch (Exception ex) {
            // The failure is only printed, and the method still returns the empty string.
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Reads names and types from the metadata of a query that can return no rows. Both are
     * upper-cased, and character types get their display size appended: a VARCHAR of size 20
     * becomes "VARCHAR(20)", so a length difference makes two maps unequal. Duplicate column names
     * collapse into one entry.
     */
    private Map<String, String> getColumns(DsProxyConnection dbConDb, String database, String schema, String table) throws Exception {
        Map<String, String> map = new HashMap<>();

        try (Statement columnStatement = dbConDb.createStatement()) {
            // The database prefix is added only when one is given, e.g. "CLONEDB.S.T" versus
            // "S.T".
            ResultSet resultSet = columnStatement.executeQuery("SELECT * FROM " + (database == null ? "" : (database + ".")) + schema + "." + table + " WHERE 1=0");
            ResultSetMetaData rsMetaData = resultSet.getMetaData();

            int numberOfColumns = rsMetaData.getColumnCount();

            for (int i = 1; i <= numberOfColumns; i++) {
                String columnName = rsMetaData.getColumnName(i).toUpperCase();
                String columnType = rsMetaData.getColumnTypeName(i).toUpperCase();
                if (columnType.equals("VARCHAR") || columnType.equals("VARCHAR2") || columnType.equals("CHAR")) {
                    columnType = columnType + "(" + rsMetaData.getColumnDisplaySize(i) + ")";
                }
                map.put(columnName, columnType);
            }
        }

        return map;
    }

    /**
     * Returns a SELECT over the source table, or null whenever the gate must not be used; every
     * failure is printed to stdout rather than thrown. Reads the fields set by execute, may null
     * one of them, and always assigns dbConTargetDb.
     */
    private String compareTables(Long targetDatabaseID, String schema, String table, String doAnonymize) {
        // With neither stageFromDB nor cloneFromDB configured there is nothing to compare.
        if (stageFromDatabaseID == null && cloneFromDatabase == null) {
            return null;
        }

        DsProxyConnection dbConSourceDb = null;
        DsProxyConnection dbConEffectiveSourceDb = null;
        try {
            // A null connection means the target is configured as a dummy, which is handled at the
            // else branch below.
            dbConTargetDb = DsProxyConnection.createConnection(targetDatabaseID);
            if (dbConTargetDb != null) {
                try {
                    String dbName = dbConTargetDb.getDatabaseProductName();
                    // Cloning wins only when the target reports this product name and a clone
                    // database is configured. Otherwise a stage id is required and any clone
                    // setting is cleared, so a target of another product with only cloneFromDB
                    // returns null.
                    if ("Snowflake".equals(dbName) && cloneFromDatabase != null) {
                        stageFromDatabaseID = null;
                    } else if (stageFromDatabaseID == null) {
                        return null;
                    } else {
                        cloneFromDatabase = null;
                    }
                    if (stageFromDatabaseID != null) {
                        try {
                            // The separate source connection is opened only on the stage path and
                            // is closed in the finally block below.
                            dbConSourceDb = DsProxyConnection.createConnection(stageFromDatabaseID);
                            if (dbConSourceDb == null) {
                                System.out.printf("stageFromDB %d has NOT been used, because the source connection is set to dummy\n", stageFromDatabaseID);
                                return null;
                            } else {
                                dbConEffectiveSourceDb = dbConSourceDb;
                            }
                        } catch (Exception ex) { // Database not available
                            System.out.printf("stageFromDB %d has NOT been used, because source database could not be opened\n", stageFromDatabaseID);
                            return null;
                        }
                    } else {
                        // On the clone path the clone database is read through the target
                        // connection, using the database prefix.
                        dbConEffectiveSourceDb = dbConTargetDb;
                    }

                    Map<String, String> insteadOfColumns = null;
                    try {
                        insteadOfColumns = getColumns(dbConEffectiveSourceDb, cloneFromDatabase, schema, table);
                    } catch (Exception ex) { // table cannot be read at source
                        if (stageFromDatabaseID != null) {
                            System.out.printf("stageFromDB %d has NOT been used, because metadata of source table \"%s.%s\" could not be read\n", stageFromDatabaseID, schema, table);
                        } else {
                            System.out.printf("cloneFromDatabase %s has NOT been used, because metadata of source table \"%s.%s\" could not be read\n", cloneFromDatabase, schema, table);
                        }
                        return null;
                    }
                    // An empty source table returns null, so execute falls back to the original
                    // module.
                    if (dbConEffectiveSourceDb.queryReturnsNoRows("SELECT * FROM " + (cloneFromDatabase == null ? "" : (cloneFromDatabase + ".")) + schema + "." + table)) { // table is empty at source
                        if (stageFromDatabaseID != null) {
                            System.out.printf("stageFromDB %d has NOT been used, because source table \"%s.%s\" is empty\n", stageFromDatabaseID, schema, table);
                        } else {
                            System.out.printf("cloneFromDatabase %s has NOT been used, because source table \"%s.%s\" is empty\n", cloneFromDatabase, schema, table);
                        }
                        return null;
                    }
                    // The target table is read without a database prefix.
                    Map<String, String> targetColumns = getColumns(dbConTargetDb, null, schema, table);
                    // Map equality requires the same column names with the same types; column
                    // order is irrelevant.
                    if (insteadOfColumns.equals(targetColumns)) {
                        StringBuilder columns = new StringBuilder();
                        // Columns appear in HashMap iteration order, not table order, so the
                        // INSERT side of any later load must match them by name.
                        for (String colName : insteadOfColumns.keySet()) {
                            // Columns starting with SQDV_ are skipped, as is ZEITSTEMPEL for the
                            // one table named here; the table name is compared case-insensitively.
                            if (!colName.startsWith("SQDV_") && !("ZEITSTEMPEL".equals(colName) && "SAP_CE10058".equalsIgnoreCase(table))) {
                                if (!columns.isEmpty()) {
                                    columns.append(",");
                                }
                                // Only the exact value "Y" enables anonymization. For expression E
                                // and column NAME the item becomes "E NAME", which aliases the
                                // expression to the column.
                                if ("Y".equals(doAnonymize)) {
                                    columns.append(anonymize(dbConEffectiveSourceDb, schema.toUpperCase(), table.toUpperCase(), colName)).append(" ").append(colName);
                                } else {
                                    columns.append(" ").append(colName);
                                }
                            }
                        }
                        // Columns A and B give "SELECT  A, B FROM S.T". The FROM clause has no
                        // database prefix, because it runs at the stage source.
                        return "SELECT " + columns + " FROM " + schema + "." + table;
                    } else {
                        if (stageFromDatabaseID != null) {
                            System.out.printf("stageFromDB %d has NOT been used, because the table schema does not match\n", stageFromDatabaseID);
                        } else {
                            System.out.printf("cloneFromDatabase %s has NOT been used, because the table schema does not match\n", cloneFromDatabase);
                        }
                        return null;
                    }
                } finally {
                    // Only the source connection is closed here; the target connection stays open
                    // for execute and cloneTable.
                    if (dbConSourceDb != null) {
                        dbConSourceDb.close();
                    }
                }
            } else {
                System.out.printf("stageFromDB %d has NOT been used, because the target connection is set to dummy\n", targetDatabaseID);
            }
            return null;
        } catch (Exception ex) { // Unexpected error
            if (stageFromDatabaseID != null) {
                System.out.printf("stageFromDB %d has NOT been used, because an unexpected error occured\n", stageFromDatabaseID);
            } else {
                System.out.printf("cloneFromDatabase %s has NOT been used, because the unexpected error \"%s\" occured\n", cloneFromDatabase, ex.getMessage());
            }
            return null;
        }
    }

    /**
     * Requires dbConTargetDb to have been opened by compareTables.
     */
    private void runSql(String sql) throws SQLException {
        try (PreparedStatement runSqlStatement = dbConTargetDb.prepareStatement(sql)) {
            runSqlStatement.execute();
        }
    }

    /**
     * Returns 0 when the count query yields no row.
     */
    private int getTableCount(String fullTableName) throws SQLException {
        try (Statement stmt = dbConTargetDb.createStatement();
             ResultSet rs = stmt.executeQuery("SELECT COUNT(*) FROM " + fullTableName)) {
            if (rs.next()) {
                return rs.getInt(1);
            }
        }
        return 0;
    }

    /**
     * Replaces the target table with a clone: drop, clone, count. Errors are written into the same
     * response object instead of being thrown. The parameter shadows the field of the same name.
     */
    private datasqillTransformationAnswer cloneTable(datasqillTransformationAnswer response, String cloneFromDatabase, String schema, String table) throws Exception {
        // Without a target connection the response is returned as constructed, with error code 0.
        if (this.dbConTargetDb == null) {
            return response;
        }

        // A null schema leaves only the bare table name.
        String fullTableName = (schema != null ? schema + "." : "") + table;

        String dropTable = "DROP TABLE IF EXISTS " + fullTableName;
        String cloneTable = "CREATE TABLE " + fullTableName + " CLONE " + cloneFromDatabase + "." + fullTableName;
        String undropTable = "UNDROP TABLE " + fullTableName;

        System.out.printf("cloneFromDB %s will be used\n", cloneFromDatabase);

        try {
            // If the drop fails, control goes straight to the outer catch and no UNDROP is
            // attempted.
            runSql(dropTable);

            try {
                runSql(cloneTable);
                // The reported processed-row count is the row count of the new clone.
                response.setRowsProcessed(getTableCount(fullTableName));
            } catch (Exception clone) {
                // Restore the dropped table before rethrowing
                try {
                    // UNDROP restores the table dropped above. Its own failure is ignored, so the
                    // clone error is what gets reported.
                    runSql(undropTable);
                } catch (Exception e) {
                }
                throw clone;
            }
        } catch (Exception e) {
            // The error is reported through the response; execute returns that response without
            // calling the wrapped module.
            response.setErrorCode(-103L);
            response.setErrorMessage("Error during cloning table: " + e.getMessage());
        }

        return response;
    }

    /**
     * Returns null for null, empty or non-numeric text: "12" gives 12, and "abc" gives null.
     */
    private Long toLong(String s) {
        if (s == null || s.isEmpty()) {
            return null;
        }
        try {
            return Long.parseLong(s);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Answers with error -101 only when moduleClass is unset or empty. Otherwise it always
     * delegates to the named module, unless the clone path answers first. Reflection and module
     * exceptions propagate out.
     */
    @Override
    public datasqillTransformationAnswer execute(datasqillTransformationRequest request) throws Exception {

        LOGGER.log(Level.FINE, "Start DsModGate");

        // The response to be returned
        datasqillTransformationAnswer response = new datasqillTransformationAnswer(request.getRequestId(), 0L, "Module Gate", null, 0L, null, -1L, null, null);

        // Names the wrapped module class; the stage path replaces it with DsModRemote.
        String className = System.getProperty("moduleClass");

        LOGGER.log(Level.FINE, "className="+className);

        if (className != null && !className.isEmpty()) {

            // Handle datasqillTransformationRequest Run
            if ("Run".equals(request.getCommand())) {

                LOGGER.log(Level.FINE, "Run");

                // The property overrides the class-name table. When the property is present but
                // not a number, toLong gives null, the table is not consulted, and the gate stays
                // off.
                String sourceObjectType = System.getProperty("sourceObjectTypeId");
                Long sourceObjectTypeId = toLong(sourceObjectType);
                if (sourceObjectType == null) {
                    sourceObjectTypeId = SOURCE_OBJECT_TYPES.get(className);
                }
                LOGGER.log(Level.FINE, "sourceObjectType="+sourceObjectType);
                LOGGER.log(Level.FINE, "sourceObjectTypeId="+sourceObjectTypeId);
                String doAnonymize = System.getProperty("doAnonymize");
                // An absent property defaults to "N"; compareTables treats any value other than
                // "Y" as no anonymization.
                doAnonymize = doAnonymize == null ? "N" : doAnonymize;
                LOGGER.log(Level.FINE, "doAnonymize="+doAnonymize);

                // Each following step runs only while this flag is true. Any failed check turns it
                // off, and the original request then passes through unchanged.
                boolean useGate = sourceObjectTypeId != null;

                Action origAction = null;
                if (useGate) {
                    origAction = request.getAction();
                    LOGGER.log(Level.FINE, "origAction="+origAction);
                    useGate = (origAction != null);
                }

                ObjectDs target = null;
                if (useGate) {
                    // A missing single target turns the gate off.
                    target = origAction.getSingleTargetObject(1L);
                    LOGGER.log(Level.FINE, "target="+target);
                    useGate = (target != null);
                }

                Long targetDatabaseID = null;
                String targetOwner = null;
                String targetTable = null;
                List<ObjectDs> sources = null;
                Long sourceDatabaseID = null;
                if (useGate) {
                    targetDatabaseID = target.getServerId();
                    targetOwner = target.getObjectOwner();
                    targetTable = target.getObjectName();
                    sources = origAction.getSources();
                    LOGGER.log(Level.FINE, "sources="+sources);
                    if (sources != null) {
                        // Picks one source server among sources of the resolved type and lets the
                        // target's own server be overridden. With target T and sources on T then
                        // A, the id becomes T and then A. Sources on A then T keep A. A third
                        // server B that is neither A nor T turns the gate off.
                        for (ObjectDs obj : sources) {
                            if (obj.getSqtsObjectTypeId().equals(sourceObjectTypeId)) {
                                if (sourceDatabaseID == null || sourceDatabaseID.equals(targetDatabaseID)) {
                                    sourceDatabaseID = obj.getServerId();
                                } else if (!obj.getServerId().equals(sourceDatabaseID) && !obj.getServerId().equals(targetDatabaseID)) {
                                    useGate = false;
                                    break;
                                }
                            }
                        }
                    }
                    // No source of the resolved type means there is nothing to redirect.
                    if (sourceDatabaseID == null) {
                        useGate = false;
                    }
                }

                ConnectionInfo connectionInfo = null;
                if (useGate) {
                    ConnectionReader cr = ConnectionReader.getInstance();
                    try {
                        // Server id 5 reads "SQTS_DB_5"; a read failure turns the gate off instead
                        // of failing the request.
                        connectionInfo = cr.readConnectionInfo("SQTS_DB_" + sourceDatabaseID);
                        LOGGER.log(Level.FINE, "connectionInfo="+connectionInfo);
                    } catch (Exception e) {
                        useGate = false;
                    }
                }

                if (useGate) {
                    // A non-numeric stageFromDB becomes null through toLong.
                    String strStageFromDatabaseID = connectionInfo.getParam("stageFromDB");
                    cloneFromDatabase = connectionInfo.getParam("cloneFromDB");
                    stageFromDatabaseID = toLong(strStageFromDatabaseID);
                    LOGGER.log(Level.FINE, "stageFromDatabaseID="+stageFromDatabaseID);
                    LOGGER.log(Level.FINE, "cloneFromDatabase="+cloneFromDatabase);
                    if (stageFromDatabaseID == null && cloneFromDatabase == null) {
                        useGate = false;
                    }
                }

                // Clone the table or replace the request if the gate is used
                if (useGate) {
                    try {
                        // A null query means compareTables rejected the gate, and the original
                        // request and module are used.
                        String query = compareTables(targetDatabaseID, targetOwner, targetTable, doAnonymize);
                        LOGGER.log(Level.FINE, "query="+query);
                        if (query != null) {
                            // compareTables nulls stageFromDatabaseID when it picks cloning, so
                            // null here means the clone path.
                            if (stageFromDatabaseID == null) {
                                // The clone path answers directly; the wrapped module is never
                                // called.
                                return cloneTable(response, cloneFromDatabase, targetOwner, targetTable);
                            } else {

                                LOGGER.log(Level.FINE, "className="+className);
                                // Change class name to DsModRemote
                                className = "DsModRemote";
                                LOGGER.log(Level.FINE, "className2="+className);

                                // Create a new set of action attributes
                                List<ActionAttribute> myAttributes = new ArrayList<>();

                                //   Add Truncate Before Attribute
                                String truncateBefore = targetTable.toUpperCase().startsWith("VV_") ? "N" : "Y";
                                // A target table whose upper-cased name starts with VV_ gets "N";
                                // every other table gets "Y".
                                LOGGER.log(Level.FINE, "Truncate Before="+truncateBefore);
                                myAttributes.add(new ActionAttribute("Truncate Before", truncateBefore, "BOOLEAN"));

                                // Create source
                                List<ObjectDs> mySources = new ArrayList<>();
                                // The single source points at the stage server, with the same
                                // owner and table as the target.
                                mySources.add(new ObjectDs(-1L, 1L, stageFromDatabaseID, targetTable, targetOwner, null));

                                // Create target
                                List<ObjectDs> myTargets = new ArrayList<>();
                                // The single target keeps the original target server, owner and
                                // table.
                                myTargets.add(new ObjectDs(-2L, 1L, targetDatabaseID, targetTable, targetOwner, null));

                                // Change the request action to use class DsModRemote
                                // with the generated query
                                Action newAction = new Action(
                                    origAction.getActionName(),
                                    origAction.getSqtsActionId(),
                                    "Load_from_db",
                                    query,
                                    "DsModRemote",
                                    "DsModRemote",
                                    myAttributes,
                                    mySources,
                                    myTargets
                                );

                                // Must be executed at targetDatabaseID
                                newAction.setExecutingHostId(targetDatabaseID);

                                // Build new request
                                Long requestId = request.getRequestId();
                                // Only the request id, variable list and trigger statements carry
                                // over from the original request; the command is set to Run again.
                                datasqillTransformationRequest oldRequest = request;
                                request = new datasqillTransformationRequest();
                                request.setRequestId(requestId);
                                request.setCommand("Run");
                                LOGGER.log(Level.FINE, "newAction="+newAction);
                                request.setAction(newAction);
                                request.setVariableList(oldRequest.getVariableList());
                                request.setTriggerStatementList(oldRequest.getTriggerStatementList());

                                // Written to stdout alongside the printed reasons from
                                // compareTables.
                                System.out.printf("stageFromDB %d will be used\n", stageFromDatabaseID);
                                System.out.printf("Action:\n%s\n", newAction.getAction());
                                // The JSON rendering is built even when FINEST is disabled,
                                // because the string concatenation runs before the log call.
                                LOGGER.finest("Modified Request:\n"+JsonMapper.toPrettyJson(request));
                            }
                        }
                    } finally {
                        // Closes the target connection on every gate outcome, including after
                        // cloneTable returns, after the request is rebuilt, when compareTables
                        // returns null, and when an exception propagates.
                        if (dbConTargetDb != null) {
                            dbConTargetDb.close();
                        }
                    }
                }
            }

            // Call the real module with the (possibly modified) request
            Class<? extends datasqillProgram> clazz = Class.forName(className).asSubclass(datasqillProgram.class);
            // The class must implement datasqillProgram and have a public no-argument constructor;
            // otherwise the reflection exception leaves execute.
            datasqillProgram module = clazz.getDeclaredConstructor().newInstance();

            LOGGER.log(Level.FINE, "Before execute(request)");

            // The wrapped module's answer is returned unchanged, so the response built above is
            // discarded on this path.
            return module.execute(request);
        }

        // Reached only when moduleClass is missing or empty.
        response.setErrorCode(-101L);
        response.setErrorMessage("Called Module not specified. Use -DmoduleClass=<moduleClass> when calling DsModGate");
        return response;
    }

    /**
     * main() method to start the module
     *
     * @param args
     */
    public static void main(String[] args) {
        // Handle the start of the program
        datasqillProgramStart.init(args, new DsModGate());
    }
}
