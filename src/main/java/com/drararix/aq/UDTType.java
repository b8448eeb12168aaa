package com.drararix.aq;

import javax.jms.Message;

/**
 * A message whose payload is a user-defined SQL type. The implementing class
 * declares one field for each attribute of the SQL type, in the type's order,
 * each with a public getter and setter; an attribute is a java.* value or
 * another UDTType.
 */
public interface UDTType extends Message {

    /**
     * @return the name of the SQL type
     */
    String getName();
}
