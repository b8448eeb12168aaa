package com.drararix.jms.message;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;

import javax.jms.JMSException;
import javax.jms.ObjectMessage;

/**
 * EDB implementation of {@link javax.jms.ObjectMessage}, sent as the
 * AQ$_JMS_OBJECT_MESSAGE payload type. The session carries the object
 * through {@link #writeExternal} and {@link #readExternal}.
 */
public class EDBObjectMessageImpl extends EDBMessageImpl implements ObjectMessage, Externalizable {

    private Serializable _object;

    @Override
    public void setObject(Serializable object) throws JMSException {
        _object = object;
    }

    @Override
    public Serializable getObject() throws JMSException {
        return _object;
    }

    /**
     * Writes the object and flushes: the session takes the stream's bytes
     * without flushing it.
     */
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeObject(_object);
        out.flush();
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        _object = (Serializable) in.readObject();
    }
}
