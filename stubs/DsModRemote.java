import de.datasqill.dsproxy.DsProxyConnection;
import de.softquadrat.datasqill.entity.validate.Action;
import de.softquadrat.datasqill.entity.validate.ActionAttribute;
import de.softquadrat.datasqill.entity.validate.ObjectDs;
import de.softquadrat.datasqill.modules.datasqillProgram;
import de.softquadrat.datasqill.modules.datasqillTransformationAnswer;
import de.softquadrat.datasqill.modules.datasqillTransformationRequest;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;

/**
 * Stand-in for the host's module that loads a table from a query on another database: it runs the
 * action text on the server of the action's first source and inserts the rows into the action's
 * single target table, emptied first when the attribute "Truncate Before" is "Y".
 */
public class DsModRemote implements datasqillProgram {

    @Override
    public datasqillTransformationAnswer execute(datasqillTransformationRequest request) throws Exception {
        Action action = request.getAction();
        ObjectDs target = action.getSingleTargetObject(1L);
        String targetTable = target.getObjectOwner() + "." + target.getObjectName();
        DsProxyConnection sourceDb = DsProxyConnection.createConnection(action.getSources().get(0).getServerId());
        DsProxyConnection targetDb = DsProxyConnection.createConnection(target.getServerId());
        int rows = 0;
        try (Statement query = sourceDb.createStatement();
             ResultSet resultSet = query.executeQuery(action.getAction())) {
            for (ActionAttribute attribute : action.getAttributes()) {
                if ("Truncate Before".equals(attribute.getName()) && "Y".equals(attribute.getValue())) {
                    try (Statement truncate = targetDb.createStatement()) {
                        truncate.execute("DELETE FROM " + targetTable);
                    }
                }
            }
            ResultSetMetaData metaData = resultSet.getMetaData();
            StringBuilder columns = new StringBuilder();
            StringBuilder values = new StringBuilder();
            for (int i = 1; i <= metaData.getColumnCount(); i++) {
                columns.append(i > 1 ? "," : "").append(metaData.getColumnLabel(i));
                values.append(i > 1 ? ",?" : "?");
            }
            try (PreparedStatement insert = targetDb.prepareStatement("INSERT INTO " + targetTable + " (" + columns + ") VALUES (" + values + ")")) {
                while (resultSet.next()) {
                    for (int i = 1; i <= metaData.getColumnCount(); i++) {
                        insert.setObject(i, resultSet.getObject(i));
                    }
                    rows += insert.executeUpdate();
                }
            }
        } finally {
            sourceDb.close();
            targetDb.close();
        }
        datasqillTransformationAnswer answer = new datasqillTransformationAnswer(request.getRequestId(), 0L, "DsModRemote", null, 0L, null, -1L, null, null);
        answer.setRowsProcessed(rows);
        return answer;
    }
}
