/*
 * Receives from one destination fixed at construction by handing each receive() call to the
 * session; the session's result, message or null, is returned unchanged. Every other consumer
 * method throws UnsupportedOperationException, the timed and no-wait receives included.
 */
package com.drararix.jms.client;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;

/**
 * EDB implementation of {@link javax.jms.MessageConsumer}: receives through its
 * session from its destination.
 */
public class EDBJmsMessageConsumer implements MessageConsumer {

    private final EDBJmsSession session;
    /**
     * Set once and passed on every receive, so one consumer never reads from another queue.
     */
    private final Destination destination;

    public EDBJmsMessageConsumer(EDBJmsSession session, long id, Destination destination, String messageSelector) {
        this.session = session;
        this.destination = destination;
    }

    /**
     * @return the next message, or null when the queue holds none or the
     * connection is stopped
     */
    @Override
    public Message receive() throws JMSException {
        // No filtering happens here; whatever the session returns for this destination is the
        // result.
        return session.receive(destination);
    }

    @Override
    public String getMessageSelector() throws JMSException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public MessageListener getMessageListener() throws JMSException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setMessageListener(MessageListener listener) throws JMSException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Message receive(long timeout) throws JMSException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Message receiveNoWait() throws JMSException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void close() throws JMSException {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
