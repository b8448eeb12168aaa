package com.drararix.jms.client;

import com.drararix.aq.UDTType;

import javax.jms.Queue;

/**
 * EDB implementation of {@link javax.jms.Queue}: a queue of the AQ server with
 * its queue table, its payload type and the dequeue mode the session fixed.
 */
public class EDBJmsQueue implements Queue {

    private final String queueName;
    private String typeName;
    private String schemaName;
    private EDBQueueTable edbQueueTbl;
    private int dequeue_mode;
    private boolean dequeue_mode_forced;
    private UDTType udtType;
    private int messageType;

    public EDBJmsQueue(String queueName) {
        this.queueName = queueName;
    }

    @Override
    public String getQueueName() {
        return queueName;
    }

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    public String getSchemaName() {
        return schemaName;
    }

    public void setSchemaName(String schemaName) {
        this.schemaName = schemaName;
    }

    public EDBQueueTable getEdbQueueTbl() {
        return edbQueueTbl;
    }

    public void setEdbQueueTbl(EDBQueueTable edbQueueTbl) {
        this.edbQueueTbl = edbQueueTbl;
    }

    /**
     * @return 0 (BROWSE) or 2 (REMOVE)
     */
    public int getDequeue_mode() {
        return dequeue_mode;
    }

    /**
     * Fixes the dequeue mode, as the session does for its acknowledge mode.
     */
    public void setDequeue_mode_forced(int dequeue_mode) {
        this.dequeue_mode = dequeue_mode;
    }

    /**
     * @return whether a message already delivered to the session may be
     * delivered again
     */
    public boolean getDequeue_mode_forced() {
        return dequeue_mode_forced;
    }

    public UDTType getUdtType() {
        return udtType;
    }

    /**
     * Sets the message that a receive from a queue of a user-defined type fills
     * and returns.
     */
    public void setUdtType(UDTType udtType) {
        this.udtType = udtType;
    }

    public int getMessageType() {
        return messageType;
    }
}
