package com.drararix.jms.client;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Looks a queue up in the AQ server's catalog: its queue table and the payload
 * type of that table. All stay null for a queue the catalog lacks.
 */
public class EDBJmsQueueResolver {

    private static final String QUERY = "SELECT q.queue_table, q.owner, t.object_type FROM all_queues q"
            + " LEFT JOIN all_queue_tables t ON t.owner = q.owner AND t.queue_table = q.queue_table WHERE q.name = ?";

    private final String queueName;
    private String queueTable;
    private String queueTableSchema;
    private String payLoadSchema;
    private String payloadType;

    public EDBJmsQueueResolver(String queueName) {
        this.queueName = queueName;
    }

    public void resolve(Statement stmt) throws SQLException {
        try (PreparedStatement query = stmt.getConnection().prepareStatement(QUERY)) {
            query.setString(1, queueName);
            ResultSet rs = query.executeQuery();
            if (rs.next()) {
                queueTable = rs.getString(1);
                queueTableSchema = rs.getString(2);
                payloadType = rs.getString(3);
                int dot = payloadType == null ? -1 : payloadType.indexOf('.');
                if (dot >= 0) {
                    payLoadSchema = payloadType.substring(0, dot);
                    payloadType = payloadType.substring(dot + 1);
                }
            }
        }
    }

    public String getQueueTable() {
        return queueTable;
    }

    public String getQueueTableSchema() {
        return queueTableSchema;
    }

    /**
     * @return the schema of the payload type, where the catalog names one
     */
    public String getPayLoadSchema() {
        return payLoadSchema;
    }

    public String getPayloadType() {
        return payloadType;
    }
}
