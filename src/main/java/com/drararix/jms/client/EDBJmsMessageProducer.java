/*
 * Sends to one destination fixed at construction: send(Message) forwards the message and that
 * destination to the session's sendMessage and returns nothing of its own. Every other member
 * throws UnsupportedOperationException, the send overloads that take a destination, delivery
 * settings or a CompletionListener among them, so the target queue cannot change per call and no
 * send here is asynchronous.
 */
package com.drararix.jms.client;

import javax.jms.CompletionListener;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;

/**
 * EDB implementation of {@link javax.jms.MessageProducer}: sends through its
 * session to its destination.
 */
public class EDBJmsMessageProducer implements MessageProducer {

    private final EDBJmsSession session;
    /**
     * The only target this producer can reach; to send elsewhere, create another producer for that
     * destination.
     */
    private final Destination destination;

    /**
     * The destination is stored unchecked, so a null or unknown one surfaces, if at all, only when
     * send() reaches the session.
     */
    public EDBJmsMessageProducer(EDBJmsSession session, Destination destination) {
        this.session = session;
        this.destination = destination;
    }

    @Override
    public void send(Message message) throws JMSException {
        // The message goes to the session as given, and anything the session throws, such as a
        // JMSException, reaches the caller directly.
        session.sendMessage(message, destination);
    }

    @Override
    public void setDisableMessageID(boolean disableMessageID) throws JMSException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean getDisableMessageID() throws JMSException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setDisableMessageTimestamp(boolean disableMessageTimestamp) throws JMSException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean getDisableMessageTimestamp() throws JMSException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Delivery mode, priority, time to live and delivery delay cannot be set here; their setters
     * and getters all throw rather than holding values.
     */
    @Override
    public void setDeliveryMode(int deliveryMode) throws JMSException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public int getDeliveryMode() throws JMSException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setPriority(int priority) throws JMSException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public int getPriority() throws JMSException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setTimeToLive(long timeToLive) throws JMSException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public long getTimeToLive() throws JMSException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setDeliveryDelay(long deliveryDelay) throws JMSException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public long getDeliveryDelay() throws JMSException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * The fixed destination is not exposed: getDestination() throws.
     */
    @Override
    public Destination getDestination() throws JMSException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void close() throws JMSException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void send(Message message, int deliveryMode, int priority, long timeToLive) throws JMSException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Naming a destination per send is not supported; only send(Message) delivers.
     */
    @Override
    public void send(Destination destination, Message message) throws JMSException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void send(Destination destination, Message message, int deliveryMode, int priority, long timeToLive) throws JMSException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Completion listeners are not supported, so send(Message) returns only after the session's
     * sendMessage returns.
     */
    @Override
    public void send(Message message, CompletionListener completionListener) throws JMSException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void send(Message message, int deliveryMode, int priority, long timeToLive, CompletionListener completionListener) throws JMSException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void send(Destination destination, Message message, CompletionListener completionListener) throws JMSException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void send(Destination destination, Message message, int deliveryMode, int priority, long timeToLive, CompletionListener completionListener) throws JMSException {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
