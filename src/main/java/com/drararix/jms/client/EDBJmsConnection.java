/*
 * Wraps one JDBC connection as a JMS connection whose working parts are session creation and a
 * started flag. createSession(boolean, int) hands each new session this object, and start() and
 * stop() only flip the flag that isStopped() reports; they open, close or wait on nothing. Every
 * other interface method throws UnsupportedOperationException.
 */
package com.drararix.jms.client;

import java.sql.Connection;

import javax.jms.ConnectionConsumer;
import javax.jms.ConnectionMetaData;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.ServerSessionPool;
import javax.jms.Session;
import javax.jms.Topic;

/**
 * EDB implementation of {@link javax.jms.Connection} over a JDBC connection to
 * the AQ server. It is stopped until {@link #start()}.
 */
public class EDBJmsConnection implements javax.jms.Connection {

    /**
     * The one JDBC connection behind this object; getConn() hands out this same reference.
     */
    private final Connection _conn;
    /**
     * Starts true, so the connection counts as stopped from construction until start() is called;
     * the consumer's receive documents a null result while it is stopped.
     */
    private boolean _stopped = true;

    public EDBJmsConnection(Connection conn) {
        _conn = conn;
    }

    public Connection getConn() {
        return _conn;
    }

    public boolean isStopped() {
        return _stopped;
    }

    @Override
    public Session createSession(boolean transacted, int acknowledgeMode) throws JMSException {
        // Each call builds a new session, passing it this connection and both arguments unchecked.
        return new EDBJmsSession(this, transacted, acknowledgeMode);
    }

    @Override
    public Session createSession(int sessionMode) throws JMSException {
        // Only the two-argument form creates sessions; this one and the no-argument form throw.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Session createSession() throws JMSException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String getClientID() throws JMSException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setClientID(String clientID) throws JMSException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public ConnectionMetaData getMetaData() throws JMSException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public ExceptionListener getExceptionListener() throws JMSException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setExceptionListener(ExceptionListener listener) throws JMSException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void start() throws JMSException {
        // Repeated calls are harmless: the flag just stays false, and stop() sets it back to true
        // at any time.
        _stopped = false;
    }

    @Override
    public void stop() throws JMSException {
        // stop() changes no session directly; it affects only what reads isStopped().
        _stopped = true;
    }

    @Override
    public void close() throws JMSException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public ConnectionConsumer createConnectionConsumer(Destination destination, String messageSelector, ServerSessionPool sessionPool, int maxMessages) throws JMSException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public ConnectionConsumer createSharedConnectionConsumer(Topic topic, String subscriptionName, String messageSelector, ServerSessionPool sessionPool, int maxMessages) throws JMSException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public ConnectionConsumer createDurableConnectionConsumer(Topic topic, String subscriptionName, String messageSelector, ServerSessionPool sessionPool, int maxMessages) throws JMSException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public ConnectionConsumer createSharedDurableConnectionConsumer(Topic topic, String subscriptionName, String messageSelector, ServerSessionPool sessionPool, int maxMessages) throws JMSException {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
