/*
 * Holds a message's identity and its string properties: the message ID, an acknowledgement ID and
 * the owning session are plain fields set from outside, and properties live in an
 * insertion-ordered map. Of the JMS headers only the message ID can be read or set, and of the
 * properties only string values; the other accessors throw UnsupportedOperationException.
 * acknowledge() hands off to the session, which must have been supplied through setSession first.
 * The bytes and object message classes inherit all of this.
 */
package com.drararix.jms.message;

import com.drararix.jms.client.EDBJmsSession;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;

/**
 * EDB implementation of {@link javax.jms.Message}: a message of string
 * properties only, sent as the AQ$_JMS_MESSAGE payload type.
 */
public class EDBMessageImpl implements Message {

    /**
     * LinkedHashMap keeps the order in which names were first set: setting a, b and then a again
     * enumerates a, b, with a holding the later value.
     */
    private final Map<String, String> _properties = new LinkedHashMap<>();
    /**
     * Null until setJMSMessageID is called; nothing in this class assigns it otherwise.
     */
    private String _messageID;
    private String _ackMessageID;
    /**
     * Null until setSession; acknowledge() dereferences it without a check and throws
     * NullPointerException on a message that never got one.
     */
    private EDBJmsSession _session;

    public void setAckMessageID(String ackMessageID) {
        _ackMessageID = ackMessageID;
    }

    /**
     * Replaces any earlier session, so acknowledge() reaches whichever session was set last.
     */
    public void setSession(EDBJmsSession session) {
        _session = session;
    }

    @Override
    public String getJMSMessageID() throws JMSException {
        return _messageID;
    }

    @Override
    public void setJMSMessageID(String id) throws JMSException {
        // No format check: any string, null included, is stored and returned as is.
        _messageID = id;
    }

    @Override
    public long getJMSTimestamp() throws JMSException {
        // The timestamp and every other JMS header except the message ID throw from both getter
        // and setter, so none of them can carry a value.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setJMSTimestamp(long value) throws JMSException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public byte[] getJMSCorrelationIDAsBytes() throws JMSException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setJMSCorrelationIDAsBytes(byte[] value) throws JMSException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setJMSCorrelationID(String value) throws JMSException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String getJMSCorrelationID() throws JMSException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Destination getJMSReplyTo() throws JMSException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setJMSReplyTo(Destination destination) throws JMSException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Destination getJMSDestination() throws JMSException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setJMSDestination(Destination destination) throws JMSException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public int getJMSDeliveryMode() throws JMSException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setJMSDeliveryMode(int value) throws JMSException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean getJMSRedelivered() throws JMSException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setJMSRedelivered(boolean value) throws JMSException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String getJMSType() throws JMSException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setJMSType(String value) throws JMSException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public long getJMSExpiration() throws JMSException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setJMSExpiration(long value) throws JMSException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public long getJMSDeliveryTime() throws JMSException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setJMSDeliveryTime(long value) throws JMSException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public int getJMSPriority() throws JMSException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setJMSPriority(int value) throws JMSException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void clearProperties() throws JMSException {
        // Properties cannot be removed, so a name once set stays in getPropertyNames() for the
        // life of the message.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean propertyExists(String name) throws JMSException {
        // propertyExists throws; getStringProperty returning null is the nearest test, though it
        // cannot tell a missing name from one set to null.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean getBooleanProperty(String name) throws JMSException {
        // Typed getters throw rather than converting, so a property set as "5" can be read only as
        // the string "5", not as an int.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public byte getByteProperty(String name) throws JMSException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public short getShortProperty(String name) throws JMSException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public int getIntProperty(String name) throws JMSException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public long getLongProperty(String name) throws JMSException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public float getFloatProperty(String name) throws JMSException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public double getDoubleProperty(String name) throws JMSException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Object getObjectProperty(String name) throws JMSException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String getStringProperty(String name) throws JMSException {
        // Returns null both for a missing name and for a name explicitly set to null.
        return _properties.get(name);
    }

    @Override
    public Enumeration getPropertyNames() throws JMSException {
        // The enumeration walks the live key set, so adding a new property while iterating can
        // make it throw ConcurrentModificationException.
        return Collections.enumeration(_properties.keySet());
    }

    @Override
    public void setBooleanProperty(String name, boolean value) throws JMSException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setByteProperty(String name, byte value) throws JMSException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setShortProperty(String name, short value) throws JMSException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setIntProperty(String name, int value) throws JMSException {
        // Numbers must be stored as text: setIntProperty("n", 5) throws, while
        // setStringProperty("n", "5") stores the value.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setLongProperty(String name, long value) throws JMSException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setFloatProperty(String name, float value) throws JMSException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setDoubleProperty(String name, double value) throws JMSException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setStringProperty(String name, String value) throws JMSException {
        // Overwrites an existing value in place; a null value is stored and later reported by
        // getStringProperty as null.
        _properties.put(name, value);
    }

    @Override
    public void setObjectProperty(String name, Object value) throws JMSException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Acknowledges every message the session has received so far.
     */
    @Override
    public void acknowledge() throws JMSException {
        // Nothing of this message is passed to the session, so the call has the same effect
        // whichever received message it is made on.
        _session.acknowledgeMessages();
    }

    @Override
    public void clearBody() throws JMSException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public <T> T getBody(Class<T> c) throws JMSException {
        // getBody and isBodyAssignableTo throw, so a subclass's body is reached only through that
        // subclass's own typed accessors.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean isBodyAssignableTo(Class c) throws JMSException {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
