/*
 * Pairs a payload struct with the name of the queue it is bound for; both are fixed at
 * construction and only read afterwards.
 */
package com.drararix.jms.client;

import java.sql.Struct;

/**
 * A message a transacted session holds until commit.
 */
public class EDBCachedMessage {

    private final String queueName;
    private final Struct message;

    public EDBCachedMessage(String queueName, Struct message) {
        this.queueName = queueName;
        this.message = message;
    }

    public String getQueueName() {
        return queueName;
    }

    public Struct getMessage() {
        return message;
    }
}
