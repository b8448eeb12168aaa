/*
 * Holds the name of a queue table of the AQ server as given to the constructor; getQueueTableName
 * returns it unchanged.
 */
package com.drararix.jms.client;

import java.sql.Connection;

/**
 * A queue table of the AQ server.
 */
public class EDBQueueTable {

    private final String queueTableName;

    public EDBQueueTable(Connection conn, String queueTableName, String queuePayloadType, String comments) {
        this.queueTableName = queueTableName;
    }

    public String getQueueTableName() {
        return queueTableName;
    }
}
