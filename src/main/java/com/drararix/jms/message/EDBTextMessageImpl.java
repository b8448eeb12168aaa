package com.drararix.jms.message;

import javax.jms.JMSException;
import javax.jms.TextMessage;

/**
 * EDB implementation of {@link javax.jms.TextMessage}, sent as the
 * AQ$_JMS_TEXT_MESSAGE payload type.
 */
public class EDBTextMessageImpl extends EDBMessageImpl implements TextMessage {

    private String _text;

    @Override
    public void setText(String text) throws JMSException {
        _text = text;
    }

    @Override
    public String getText() throws JMSException {
        return _text;
    }
}
