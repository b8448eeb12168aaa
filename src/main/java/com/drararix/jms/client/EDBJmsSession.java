/*
 * Implements a JMS Session on a JDBC Connection by turning JMS messages into database struct
 * values and passing them to the DBMS_AQ stored procedures. sendMessage maps each message kind to
 * a struct: a property array plus text, a hex-encoded serialized body, or reflected UDTType field
 * values. It then either enqueues that struct at once or, in a transacted session, caches it until
 * commit. receive dequeues one struct, records its id for later acknowledgement in transacted or
 * CLIENT_ACKNOWLEDGE sessions, and rebuilds the matching message type. createQueue must first
 * resolve a queue's table and payload type, because send and receive read both from the queue
 * object.
 */
package com.drararix.jms.client;

import com.drararix.aq.UDTType;
import com.drararix.aq.operations.QueueTable;
import com.drararix.aq.operations.UDTTypeReflection;
import com.drararix.jms.message.EDBBytesMessageImpl;
import com.drararix.jms.message.EDBMessageImpl;
import com.drararix.jms.message.EDBObjectMessageImpl;
import com.drararix.jms.message.EDBTextMessageImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Array;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Struct;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicSubscriber;

/**
 * EDB implementation of {@link javax.jms.Session}
 */
public class EDBJmsSession implements Session {

    /**
     * One of the Session acknowledge constants, fixed for the session's life. Together with
     * _transacted it decides whether receivedMessages exists, and it decides which forced dequeue
     * value createQueue stores on each queue.
     */
    private final int _acknowledgeMode;
    /**
     * The JDBC connection taken from the JMS connection at construction; every enqueue, dequeue,
     * count and delete in this class runs on it.
     */
    private final Connection _connection;
    private final EDBJmsConnection _jmsConnection;
    /**
     * Set only by close. Once it is true, ensureOpen throws, and so do getTransacted and
     * getAcknowledgeMode, which call it.
     */
    private boolean _closed = false;
    /**
     * Holds the queue table name last passed to getQueueTable or createQueueTable.
     */
    private String _queueTableName;
    private final boolean _transacted;
    /**
     * Created only when the session is transacted and null otherwise. Holds built structs with
     * their queue names in send order until commit enqueues them or rollback discards them.
     */
    private List<EDBCachedMessage> sentMessages;
    /**
     * Created only for transacted or CLIENT_ACKNOWLEDGE sessions and null otherwise. Maps each
     * received message's hex id to its queue table. The linked map keeps receive order, so
     * acknowledgement deletes rows in that order, and a repeated key tells dequeueMessage the
     * message was already seen.
     */
    private Map<String, String> receivedMessages;    

    public EDBJmsSession(EDBJmsConnection connection, boolean transacted, int acknowledgeMode) {

        _jmsConnection = connection;
        _connection = connection.getConn();
        _transacted = transacted;
        _acknowledgeMode = acknowledgeMode;
        // getTransacted passes ensureOpen here because _closed starts false. Each collection is
        // allocated only for the modes that later read it, and code elsewhere touches them only
        // under those same conditions.
        try {
            if (this.getTransacted()) {
                sentMessages = new ArrayList<>();
            }
            if (this.getTransacted() || _acknowledgeMode == Session.CLIENT_ACKNOWLEDGE) {
                receivedMessages = new LinkedHashMap<>();
            }

        } catch (Exception ex) {
            Logger.getLogger(EDBJmsSession.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public Connection getConnection() {
        return _connection;
    }

    public EDBJmsConnection getJmsConnection() {
        return _jmsConnection;
    }

    /* Get an array of message properties
     */
    private java.sql.Array getPropsArray(EDBMessageImpl message, String schemaName) throws JMSException {
        // Element type of the property array; each element is a struct holding a property name and
        // its string value.
        String propType = "AQ$_JMS_USERPROPERTY";

        // With a schema such as sales, the type becomes sales.AQ$_JMS_USERPROPERTY, matching the
        // schema-qualified payload type that createQueue sets.
        if (schemaName != null) {
            propType = schemaName + "." + propType;
        }
        //Get message properties
        Enumeration props = message.getPropertyNames();
        // Names are collected first so the struct array can be sized before any struct is built.
        List<String> propNames = new ArrayList<String>();

        while (props.hasMoreElements()) {
            String propName = (String) props.nextElement();
            propNames.add(propName);
        }

        Struct[] propStructs = new Struct[propNames.size()];

        try {
            for (int i = 0; i < propNames.size(); i++) {
                String propName = propNames.get(i);
                // Every property is read as a string, so non-string property values travel in
                // their string form.
                String propVal = message.getStringProperty(propName);
                propStructs[i] = _connection.createStruct(propType, new java.lang.Object[]{propName, propVal});
            }
            // With no properties this is a zero-length array, not null.
            return _connection.createArrayOf(propType, propStructs);
        } catch (SQLException ex) {
            Logger.getLogger(EDBJmsSession.class.getName()).log(Level.SEVERE, null, ex);
        }
        // Reached only when building a struct or the array threw; the caller then puts null in the
        // property slot of its struct.
        return null;
    }

    /**
     * Builds one struct per message in the queue's payload type, then enqueues it now or, when
     * transacted, appends it to sentMessages. The instanceof checks run from most to least
     * specific: text, bytes and object messages first, then a plain EDBMessageImpl that is not a
     * UDTType. Everything else is treated as a UDTType. An SQLException from building structs is
     * rethrown as a JMSException with the same text.
     */
    protected void sendMessage(Message message, Destination dest) throws JMSException {

        ensureOpen();
        // The destination must be an EDBJmsQueue set up by createQueue; its type name fixes the
        // struct layout the database expects.
        EDBJmsQueue queue = (EDBJmsQueue) dest;

        String queueName = queue.getQueueName();
        String typeName = queue.getTypeName();
        try {
            if (message instanceof EDBTextMessageImpl) {
                EDBTextMessageImpl textMessage = (EDBTextMessageImpl) message;

                java.sql.Array propsTypeArray = getPropsArray(textMessage, queue.getSchemaName());


                // Text payload layout is the property array first, then the text; dequeueMessage
                // reads the attributes back in that order.
                Struct texttype = _connection.createStruct(typeName, new java.lang.Object[]{propsTypeArray, textMessage.getText()});

                if (this.getTransacted()) {
                    sentMessages.add(new EDBCachedMessage(queueName, texttype));
                } else {
                    enqueueMessage(texttype, queueName);
                }

            } else if (message instanceof EDBBytesMessageImpl) {
                EDBBytesMessageImpl bytesMessage = (EDBBytesMessageImpl) message;

                // Starts empty, so if externalizing fails the failure is only logged and a
                // zero-length body is still sent.
                byte[] bytes = new byte[0];
                try {
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    ObjectOutputStream out = new ObjectOutputStream(stream);
                    // The body is written through the message's own writeExternal and then
                    // hex-encoded, because the struct carries it as text; dequeueMessage reverses
                    // both steps with hexStringToByteArray and readExternal.
                    bytesMessage.writeExternal(out);
                    bytes = stream.toByteArray();

                    stream.close();
                } catch (Exception ex) {
                    Logger.getLogger(EDBJmsSession.class.getName()).log(Level.SEVERE, null, ex);
                }

                java.sql.Array propsTypeArray = getPropsArray(bytesMessage, queue.getSchemaName());
                    
                Struct bytestype = _connection.createStruct(typeName, new java.lang.Object[]{propsTypeArray, bytesToHex(bytes)});
                if (this.getTransacted()) {
                    sentMessages.add(new EDBCachedMessage(queueName, bytestype));
                } else {
                    enqueueMessage(bytestype, queueName);
                }

            } else if (message instanceof EDBObjectMessageImpl) {
                EDBObjectMessageImpl objMessage = (EDBObjectMessageImpl) message;

                byte[] bytes = new byte[0];
                try {
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    ObjectOutputStream out = new ObjectOutputStream(stream);
                    objMessage.writeExternal(out);
                    bytes = stream.toByteArray();

                    stream.close();
                } catch (Exception ex) {
                    // Unlike the bytes branch, a serialization failure here stops the send with a
                    // JMSException.
                    throw new JMSException(ex.getMessage());
                }

                java.sql.Array propsTypeArray = getPropsArray(objMessage, queue.getSchemaName());
                Struct objtype = _connection.createStruct(typeName, new java.lang.Object[]{propsTypeArray, bytesToHex(bytes)});

                if (this.getTransacted()) {
                    sentMessages.add(new EDBCachedMessage(queueName, objtype));
                } else {
                    enqueueMessage(objtype, queueName);
                }

            } else if (message instanceof EDBMessageImpl && !(message instanceof UDTType)) {
                // A plain message carries only its property array, so the payload struct has one
                // attribute; dequeueMessage expects exactly one when rebuilding it.
                java.sql.Array propsTypeArray = getPropsArray((EDBMessageImpl) message, queue.getSchemaName());

                Struct msgtype = _connection.createStruct(typeName, new java.lang.Object[]{propsTypeArray});

                if (this.getTransacted()) {
                    sentMessages.add(new EDBCachedMessage(queueName, msgtype));
                } else {
                    enqueueMessage(msgtype, queueName);
                }
            } else {

                // UDT payloads are built from reflected field values under the type's own name
                // rather than the queue's type name, with inner UDTType values nested as structs.
                Object[] paramObjects = UDTTypeReflection.getParamValues((UDTType) message);
                Struct udtStruct = createMixedStruct(_connection, ((UDTType) message).getName(), paramObjects);

                if (this.getTransacted()) {
                    sentMessages.add(new EDBCachedMessage(queueName, udtStruct));
                } else {
                    enqueueMessage(udtStruct, queueName);
                }
            }
        } catch (SQLException ex) {
            throw new JMSException(ex.getMessage());
        }

    }

    /**
     * Calls DBMS_AQ.ENQUEUE with the queue name, fixed enqueue options, fixed message properties
     * and the payload struct. Always returns true; a database failure surfaces as a JMSException
     * instead. Direct sends and commit both go through here, so they store identical rows.
     */
    private boolean enqueueMessage(Struct structType, String queueName) throws JMSException {
        
        try {

            try (CallableStatement callStmt = _connection.prepareCall("{call DBMS_AQ.ENQUEUE(?,?,?,?,?)}")) {
                callStmt.setString(1, queueName);

                //Set enqueue option
                java.sql.Struct enqueueOptions = _connection.createStruct("dbms_aq.enqueue_options_t", new java.lang.Object[]{0, null, null, null, 0});
                // The option and property structs are positional attribute lists whose order must
                // match the database types named in createStruct.
                callStmt.setObject(2, enqueueOptions);

                java.sql.Struct messageProperties = _connection.createStruct("dbms_aq.message_properties_t", new java.lang.Object[]{1, 0, null, null, null, null, null, null, null, null, null, 0});
                callStmt.setObject(3, messageProperties);

                //Message
                callStmt.setObject(4, structType);
                // The fifth argument is an out parameter and must be registered before execute, or
                // the call has nothing to bind it to.
                callStmt.registerOutParameter(5, Types.BINARY);
                callStmt.execute();

                Logger.getLogger(EDBJmsSession.class.getName()).log(Level.FINE, "Message Queued Successfully.");
            }
        } catch (SQLException ex) {
            throw new JMSException(ex.getMessage());
        }

        return true;
    }

    /**
     * Turns a UDTType's field values into a struct, recursing depth-first so nested UDTType values
     * become nested structs. Nulls pass through unchanged, and so do values whose class name
     * contains java., such as Integer or String. Any other value must be a UDTType or the cast
     * throws. Example: values {42, addressUdt} give createStruct(typeName, {42, a struct of
     * addressUdt's values under addressUdt.getName()}).
     */
    private Struct createMixedStruct(Connection connection, String typeName, Object[] paramValues) throws SQLException {

        Object[] structParams = new Object[paramValues.length];

        for (int i = 0; i < paramValues.length; i++) {
            if (paramValues[i] == null || paramValues[i].getClass().getName().contains("java.")) {
                structParams[i] = paramValues[i];
            } else {
                UDTType innerUdt = (UDTType) paramValues[i];
                Object[] innerObj = UDTTypeReflection.getParamValues(innerUdt);

                structParams[i] = createMixedStruct(connection, innerUdt.getName(), innerObj);
            }
        }

        return connection.createStruct(typeName, structParams);
    }

    /**
     * Reverses bytesToHex by turning each pair of hex digits into one byte, so the input must have
     * an even number of digits. Example: 0aff gives {10, -1}; for the second byte, f shifted left
     * four bits is 240, plus f is 255, which casts to -1.
     */
    static private byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * Encodes each byte as two lowercase hex digits. Example: {10, -1} gives 0aff, because the
     * formatter treats a negative byte as its unsigned value and -1 prints as ff. Used both for
     * payload bodies and for the message ids kept in receivedMessages.
     */
    static private String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /**
     * Returns at most one message without waiting. Null means the connection is stopped, the queue
     * table is empty, or the message was already delivered.
     */
    public Message receive(Destination dest) throws JMSException {
        ensureOpen();
        // A stopped connection gives null and a warning, not an exception.
        if (_jmsConnection.isStopped()) {

            Logger.getLogger(EDBJmsSession.class.getName()).log(Level.WARNING, "Connection is closed.");
            return null;
        }

        EDBJmsQueue queue = (EDBJmsQueue) dest;
        String typeName = queue.getTypeName();
        // The queue must already be linked to a queue table by createQueue. dequeueMessage counts
        // that table's rows, and each received id is recorded against that table.
        String queueTableName = queue.getEdbQueueTbl().getQueueTableName();
        int dequeueMode = queue.getDequeue_mode();

        return dequeueMessage(queue.getUdtType(), queue, queueTableName, typeName, dequeueMode, queue.getMessageType());

    }

    /**
     * Dequeues one payload and rebuilds a message from its attributes. The type name drives both
     * the cast on the payload placeholder and the choice of message class. JMS type names produce
     * the matching *Impl class with its properties restored. Any other type, or a JMS type with an
     * unexpected attribute count, is written into the queue's UDTType through its setters. Each
     * built message gets ID: plus the hex id as its JMS message id.
     */
    private Message dequeueMessage(UDTType udtType, EDBJmsQueue queue, String queueTbl, String udtName, int dequeueMode, int msgType) throws JMSException {
        String queueName = queue.getQueueName();
        Message message = null;

        try {
            // The payload placeholder carries a :: cast to the queue's type name, written into the
            // SQL text rather than bound; the plain statement serves the emptiness check.
            try (CallableStatement callStmt = _connection.prepareCall("{call DBMS_AQ.DEQUEUE(?,?,?,?::" + udtName + ",?)}");
                    Statement stmt = _connection.createStatement()) {
                // Counting rows first lets an empty table return null without calling DEQUEUE.
                ResultSet rs = stmt.executeQuery("select count(*) from " + queueTbl);
                if (rs.next()) {

                    int msgCnt = rs.getInt(1);

                    if (msgCnt == 0) {
                        rs.close();
                        stmt.close();
                        Logger.getLogger(Queue.class.getName()).log(Level.FINE, "Queue '" + queueName + "' is empty.");
                        return null;
                    }
                }

                callStmt.setString(1, queueName);

                //Set dequeu option
                java.sql.Struct dequeueOptions = _connection.createStruct("dbms_aq.dequeue_options_t", new java.lang.Object[]{null, dequeueMode, 1, 0, 1, null, null, null, null, 0});
                // The queue's dequeueMode goes into the second position of the options struct; the
                // other positions are fixed.
                callStmt.setObject(2, dequeueOptions);
                callStmt.registerOutParameter(3, Types.STRUCT, "dbms_aq.message_properties_t");
                callStmt.registerOutParameter(4, Types.STRUCT, udtName);
                callStmt.registerOutParameter(5, Types.BINARY);
                // After execute, position 3 holds the message properties, position 4 the payload
                // struct and position 5 the message id bytes.
                callStmt.execute();
                
                String mid = null;
                try {
                    // The id bytes are hex-encoded, so {10, -1} becomes 0aff; this string is both
                    // the acknowledgement key and the suffix of the JMS message id.
                    mid = bytesToHex(callStmt.getBytes(5));
                    // Only sessions that acknowledge later record the id; AUTO_ACKNOWLEDGE and
                    // DUPS_OK sessions record nothing here.
                    if (this.getTransacted() || _acknowledgeMode == Session.CLIENT_ACKNOWLEDGE) {
                        //Keep messageId in queue for acknowledgement
                        if (!receivedMessages.containsKey(mid)) {                            
                            // Remembers the source queue table so acknowledgeMessage can delete
                            // the row there.
                            receivedMessages.put(mid, queueTbl);
                        } else //This should not happen. Message is already delivered.
                        {
                            //If Queue is forced for optimistic  then procceed
                            if (false == queue.getDequeue_mode_forced()) {
                                // An id that is already recorded and not yet acknowledged means
                                // the same message came back. Unless the queue's forced flag is
                                // set, the message is skipped and null is returned.
                                Logger.getLogger(Queue.class.getName()).log(Level.FINE, "Message already delivered.");
                                return null;
                            }
                        }
                    }
                } catch (Exception ex) {

                }
                    
                // Reached even if reading or recording the id failed, since that catch passes
                // nothing on and mid keeps whatever it held. The payload attributes follow the
                // type's declared order.
                Struct attrStruct = (Struct) callStmt.getObject(4);

                Object[] attrs = attrStruct.getAttributes();

                //Construct JMS Message
                if (udtName.toLowerCase().contains("aq$_jms_message")) {

                    // This type holds only the property array. The checks compare lowercase
                    // substrings, so a schema-qualified name such as hr.AQ$_JMS_MESSAGE also
                    // matches.
                    if (attrs.length == 1) {

                        // Built through this session's factory methods, which call ensureOpen
                        // first.
                        EDBMessageImpl msg = (EDBMessageImpl) createMessage();
                        msg.setAckMessageID(mid);
                        msg.setSession(this);
                        msg.setJMSMessageID("ID:" + mid);
                        java.sql.Array array = (java.sql.Array) attrs[0];

                        // In JDBC, each row of an array's result set holds the element index in
                        // column 1 and the element itself in column 2, so column 2 is the
                        // name/value struct.
                        ResultSet rs2 = array.getResultSet();
                        while (rs2.next()) {
                            Struct pair = (Struct) rs2.getObject(2);
                            Object[] pairVals = pair.getAttributes();
                            // Properties come back as strings, mirroring getPropsArray.
                            msg.setStringProperty((String) pairVals[0], (String) pairVals[1]);
                        }
                        return msg;
                    } else {
                        // A wrong attribute count does not return here; control falls through to
                        // reconstructUdt below.
                        Logger.getLogger(Queue.class.getName()).log(Level.SEVERE, "Invalid Message");
                    }
                } else if (udtName.toLowerCase().contains("aq$_jms_text_message")) {
                    if (attrs.length == 2) {

                        // Same layout as sendMessage: attribute 0 is the property array and
                        // attribute 1 the text.
                        EDBTextMessageImpl msg = (EDBTextMessageImpl) createTextMessage((String) attrs[1]);
                        msg.setAckMessageID(mid);
                        msg.setSession(this);
                        msg.setJMSMessageID("ID:" + mid);
                        java.sql.Array array = (java.sql.Array) attrs[0];
                        ResultSet rs2 = array.getResultSet();
                        while (rs2.next()) {
                            Struct pair = (Struct) rs2.getObject(2);
                            Object[] pairVals = pair.getAttributes();
                            msg.setStringProperty((String) pairVals[0], (String) pairVals[1]);
                        }
                        return msg;
                    } else {
                        Logger.getLogger(Queue.class.getName()).log(Level.SEVERE, "Invalid Text Message");
                    }
                } else if (udtName.toLowerCase().contains("aq$_jms_bytes_message")) {

                    if (attrs.length == 2) {

                        EDBBytesMessageImpl msg = (EDBBytesMessageImpl) createBytesMessage();
                        msg.setAckMessageID(mid);
                        msg.setSession(this);
                        msg.setJMSMessageID("ID:" + mid);
                        // Attribute 1 is the hex body written by sendMessage; it is decoded and
                        // fed to readExternal. A read failure is only logged, and the message is
                        // returned with whatever readExternal left.
                        byte[] bytes = hexStringToByteArray((String) attrs[1]);

                        try {
                            ByteArrayInputStream stream = new ByteArrayInputStream(bytes);
                            ObjectInputStream in = new ObjectInputStream(stream);
                            msg.readExternal(in);
                            stream.close();
                        } catch (Exception ex) {
                            Logger.getLogger(EDBJmsSession.class.getName()).log(Level.SEVERE, null, ex);
                        }
                        java.sql.Array array = (java.sql.Array) attrs[0];
                        ResultSet rs2 = array.getResultSet();
                        while (rs2.next()) {
                            Struct pair = (Struct) rs2.getObject(2);
                            Object[] pairVals = pair.getAttributes();
                            msg.setStringProperty((String) pairVals[0], (String) pairVals[1]);
                        }
                        return msg;
                    } else {
                        Logger.getLogger(Queue.class.getName()).log(Level.SEVERE, "Invalid Bytes Message");
                    }
                } else if (udtName.toLowerCase().contains("aq$_jms_object_message")) {
                    if (attrs.length == 2) {

                        EDBObjectMessageImpl msg = (EDBObjectMessageImpl) createObjectMessage();
                        msg.setAckMessageID(mid);
                        msg.setSession(this);
                        msg.setJMSMessageID("ID:" + mid);
                        // Decoded the same way as a bytes message, with the body restored through
                        // the object message's readExternal.
                        byte[] bytes = hexStringToByteArray((String) attrs[1]);

                        try {
                            ByteArrayInputStream stream = new ByteArrayInputStream(bytes);
                            ObjectInputStream in = new ObjectInputStream(stream);
                            msg.readExternal(in);
                            stream.close();
                        } catch (Exception ex) {
                            Logger.getLogger(EDBJmsSession.class.getName()).log(Level.SEVERE, null, ex);
                        }

                        java.sql.Array array = (java.sql.Array) attrs[0];
                        ResultSet rs2 = array.getResultSet();
                        while (rs2.next()) {
                            Struct pair = (Struct) rs2.getObject(2);
                            Object[] pairVals = pair.getAttributes();
                            msg.setStringProperty((String) pairVals[0], (String) pairVals[1]);
                        }
                        return msg;
                    } else {
                        Logger.getLogger(Queue.class.getName()).log(Level.SEVERE, "Invalid Object Message");
                    }
                }

                // Reached for non-JMS type names and for JMS names whose attribute count did not
                // match; the queue's own UDTType instance is filled and returned.
                message = reconstructUdt(udtType, attrs);
                message.setJMSMessageID("ID:" + mid);
            }
        } catch (SQLException ex) {
            throw new JMSException(ex.getMessage());
        }

        return message;
    }

    /**
     * Fills the given UDTType in place, calling its setters in the order getSetterMethods returns
     * and pairing the nth setter with the nth struct attribute. That order must match the database
     * type's attribute order, and there must be at least as many attributes as setters. Returns
     * the same instance it was given.
     */
    private UDTType reconstructUdt(UDTType udtType, Object[] udtAttributeValues) throws JMSException {

        ArrayList<Method> setterMethods = UDTTypeReflection.getSetterMethods(udtType);

        int i = 0;
        try {
            for (Method setterMethod : setterMethods) {

                // Looked up again by name and first parameter type on the runtime class, so the
                // setter must be public there.
                Method method = udtType.getClass().getMethod(setterMethod.getName(), setterMethod.getParameterTypes()[0]);

                // Nested UDT values arrive as structs and are rebuilt recursively before being
                // set.
                Object reconstructedValue = reconstructObject(setterMethod, udtAttributeValues[i]);
                method.invoke(udtType, reconstructedValue);
                i++;
            }
        } catch (SQLException | NoSuchMethodException | IllegalAccessException | InvocationTargetException | InstantiationException ex) {
            throw new JMSException(ex.getMessage());
        }

        return udtType;
    }

    /**
     * Converts one struct attribute to the setter's parameter type. Nulls and primitives are
     * returned as they are, as are types whose Class.toString contains java., for example class
     * java.lang.String. Any other type is created with its no-argument constructor, cast to
     * UDTType, and filled from the struct's attributes in setter order, recursing for deeper
     * nesting.
     */
    private Object reconstructObject(Method setterMethod, Object attributeValue) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException, InstantiationException, SQLException {

        if (attributeValue == null || setterMethod.getParameterTypes()[0].isPrimitive() || setterMethod.getParameterTypes()[0].toString().contains("java.")) {

            return attributeValue;
        }

        // The parameter type needs an accessible no-argument constructor, and the attribute must
        // then be a Struct or the cast throws.
        Object innerObj = setterMethod.getParameterTypes()[0].getDeclaredConstructor().newInstance();
        ArrayList<Method> innerSetterMethods = UDTTypeReflection.getSetterMethods((UDTType) innerObj);

        Struct innerStruct = (Struct) attributeValue;
        Object[] innerObjAttributes = innerStruct.getAttributes();
        int j = 0;
        for (Method innerSetterMethod : innerSetterMethods) {

            // Same lookup and index pairing as reconstructUdt, one level down.
            Method innerMethod = innerObj.getClass().getMethod(innerSetterMethod.getName(), innerSetterMethod.getParameterTypes()[0]);

            Object returnValue = reconstructObject(innerSetterMethod, innerObjAttributes[j]);
            innerMethod.invoke(innerObj, returnValue);
            j++;
        }

        return innerObj;

    }

    @Override
    public BytesMessage createBytesMessage() throws JMSException {
        ensureOpen();
        return new EDBBytesMessageImpl();
    }

    public BytesMessage createBytesMessage(String text) throws JMSException {

        ensureOpen();
        return new EDBBytesMessageImpl();

    }

    @Override
    public MapMessage createMapMessage() throws JMSException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Message createMessage() throws JMSException {
        ensureOpen();
        return new EDBMessageImpl();
    }

    @Override
    public ObjectMessage createObjectMessage() throws JMSException {
        ensureOpen();
        return new EDBObjectMessageImpl();
    }

    @Override
    public ObjectMessage createObjectMessage(Serializable obj) throws JMSException {
        EDBObjectMessageImpl objMsg = new EDBObjectMessageImpl();
        objMsg.setObject(obj);
        return objMsg;
    }

    @Override
    public StreamMessage createStreamMessage() throws JMSException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public TextMessage createTextMessage() throws JMSException {
        ensureOpen();
        return new EDBTextMessageImpl();
    }

    @Override
    public TextMessage createTextMessage(String text) throws JMSException {
        ensureOpen();
        EDBTextMessageImpl txtMsg = new EDBTextMessageImpl();
        txtMsg.setText(text);
        return txtMsg;
    }

    /**
     * Calls ensureOpen, so the transacted checks in sendMessage, commit and rollback also throw
     * once the session is closed.
     */
    @Override
    public boolean getTransacted() throws JMSException {
        ensureOpen();
        return _transacted;
    }

    /**
     * Called by methods to ensure session is opened. Some methods may be called
     * after the session is closed, and this method ensures these cause an
     * exception to be thrown.
     *
     * @throws IllegalStateException if this session is closed.
     */
    protected void ensureOpen() throws IllegalStateException {
        if (isClosed()) {
            throw new IllegalStateException("Cannot perform operation - session has been closed");
        }
    }

    /**
     * Being final, this closed check cannot be overridden, so ensureOpen always reads _closed.
     */
    protected final boolean isClosed() {
        return _closed;
    }
    
    /**
     * Deletes every message recorded since the last acknowledgement from its queue table, then
     * forgets them all. Transacted sessions return early and acknowledge through commit instead;
     * AUTO and DUPS_OK sessions only log.
     */
    public void acknowledgeMessages() throws JMSException {

        if (this.getTransacted()) {
            Logger.getLogger(EDBJmsSession.class.getName()).log(Level.INFO, "Cannot acknowledge messages in transacted session.");
            return;
        }

        int ackMode = this.getAcknowledgeMode();
        if (ackMode == Session.AUTO_ACKNOWLEDGE || ackMode == Session.DUPS_OK_ACKNOWLEDGE) {
            Logger.getLogger(EDBJmsSession.class.getName()).log(Level.INFO, "Cannot acknowledge messages in Session.AUTO_ACKNOWLEDGE mode. Messages are automatically acknowleged");
            return;
        }

        try {

            // Deletes run in receive order. A failure becomes a JMSException and leaves the map
            // uncleared, so rows already deleted are tried again on the next call and only log as
            // already acknowledged.
            for (String ackId : receivedMessages.keySet()) {
                acknowledgeMessage(ackId, receivedMessages.get(ackId));
            }
            receivedMessages.clear();
            return;
        } catch (Exception ex) {
            throw new JMSException("Failed to acknowledge message. Error: " + ex.getMessage());
        }

    }
    
    /**
     * Deletes one dequeued message row, matched by id, from the given queue table. A null id or
     * table name throws before any SQL runs.
     */
    private void acknowledgeMessage(String ackId, String queueTableName) throws JMSException {

        if (ackId == null) {
            throw new JMSException("Cannot acknowlege. Message id is null.");
        }

        if (queueTableName == null) {
            throw new JMSException("Cannot acknowlege. Queue Table is not known.");
        }
        // Ids from bytesToHex have no prefix, so 0aff is matched as \x0aff; an id that already
        // starts with a backslash is used as it is.
        if (!ackId.startsWith("\\")) {
            ackId = "\\x" + ackId;
        }
        try (Statement stmt = _connection.createStatement()) {

            String query = "DELETE FROM " + queueTableName + " WHERE MSGID = '" + ackId + "'";
            int count = stmt.executeUpdate(query);

            // Zero deleted rows is not an error; it is logged at INFO, which also covers the retry
            // after a partly failed acknowledgement.
            if (count < 1) {
                Logger.getLogger(EDBJmsSession.class.getName()).log(Level.INFO, "Message does not exist. It looks like it has already been acknowledged.");
            }
        } catch (SQLException ex) {
            throw new JMSException(ex.getMessage());
        }

    }

    @Override
    public int getAcknowledgeMode() throws JMSException {
        ensureOpen();
        return _acknowledgeMode;
    }

    /**
     * For transacted sessions, first enqueues every cached send in send order, then deletes every
     * recorded received message. Both collections are cleared only after both loops succeed; on
     * failure they keep their contents. Non-transacted sessions return without doing anything.
     */
    @Override
    public void commit() throws JMSException {
        
        if (_connection != null) {
            try {

                if (this.getTransacted()) {
                    try {
                        
                        for (EDBCachedMessage message : sentMessages) {
                            enqueueMessage(message.getMessage(), message.getQueueName());
                        }
                    } catch (Exception ex) {
                        throw new JMSException("Failed to save message in transaction. Error: " + ex.getMessage());
                    }

                    try {
                        
                        for (String ackId : receivedMessages.keySet()) {
                            acknowledgeMessage(ackId, receivedMessages.get(ackId));                            
                        }
                    } catch (Exception ex) {
                        throw new JMSException("Failed to acknowledge message in transaction. Error: " + ex.getMessage());
                    }
                    sentMessages.clear();
                    receivedMessages.clear();
                    
                }
            } catch (Exception e) {
                // Any exception, including the closed-session check inside getTransacted, ends up
                // as a JMSException that carries the inner message.
                throw new JMSException(e.getMessage());
            }
        }
    }   

    /**
     * Drops cached sends, which therefore never reach the database, and forgets recorded receives
     * without deleting their rows. Non-transacted sessions are unaffected.
     */
    @Override
    public void rollback() throws JMSException {
        if (_connection != null) {
            try {
                if (this.getTransacted()) {
                    sentMessages.clear();
                    receivedMessages.clear();
                }
            } catch (Exception e) {
                throw new JMSException(e.getMessage());
            }
        }
    }

    /**
     * Only sets the flag. The JDBC connection stays open, and cached sends and recorded ids are
     * neither committed nor dropped; later calls that check ensureOpen throw.
     */
    @Override
    public void close() throws JMSException {
        _closed = true;
    }

    @Override
    public void recover() throws JMSException {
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
    public void run() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public MessageProducer createProducer(Destination destination) throws JMSException {
        return new EDBJmsMessageProducer(this, destination);
    }

    @Override
    public MessageConsumer createConsumer(Destination destination) throws JMSException {
        return new EDBJmsMessageConsumer(this, 1L, destination, null);
    }

    @Override
    public MessageConsumer createConsumer(Destination destination, String messageSelector) throws JMSException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public MessageConsumer createConsumer(Destination destination, String messageSelector, boolean noLocal) throws JMSException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public MessageConsumer createSharedConsumer(Topic topic, String name) throws JMSException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public MessageConsumer createSharedConsumer(Topic topic, String name, String messageSelector) throws JMSException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Builds a queue object and uses EDBJmsQueueResolver, with a statement on this session's
     * connection, to look up its queue table, payload type and payload schema. The queue is linked
     * to a table and given a type name only when both the table and the payload type are found.
     * Otherwise it is returned with just its name, and an INFO message is logged.
     */
    @Override
    public Queue createQueue(String queueName) throws JMSException {
        if (queueName == null || queueName.length() <= 0) {
            throw new JMSException("Cannot create a queue with null or empty name");
        }

        EDBJmsQueue queue = new EDBJmsQueue(queueName);

        try (Statement stmt = _connection.createStatement()) {

            EDBJmsQueueResolver resolver = new EDBJmsQueueResolver(queueName);
            resolver.resolve(stmt);

            String queueTableName = resolver.getQueueTable();
            String payloadSchema = resolver.getPayLoadSchema();
            String payloadName = resolver.getPayloadType();

            //If queue table exists then associate with queue
            if (queueTableName != null) {

                if (payloadName != null) //if payload type is not known then established queue table can not be verfied
                {
                    
                    // getQueueTable only wraps the existing table; this method creates nothing in
                    // the database.
                    EDBQueueTable queueTable = getQueueTable(_connection, queueTableName, payloadName, "Message queue table");

                    queue.setEdbQueueTbl(queueTable);
                    queue.setTypeName(payloadName);
                    // With a schema, the type name becomes schema.payload, such as sales.ORDER_T;
                    // the schema is also kept for the property type that getPropsArray builds.
                    if (payloadSchema != null) {
                        queue.setTypeName(payloadSchema + "." + payloadName);
                        queue.setSchemaName(payloadSchema);
                    }

                    // Sessions that acknowledge later get 0, and AUTO or DUPS_OK sessions get 2;
                    // dequeueMessage reads the forced flag back when an id repeats.
                    if (_acknowledgeMode != Session.AUTO_ACKNOWLEDGE
                            && _acknowledgeMode != Session.DUPS_OK_ACKNOWLEDGE) {
                        queue.setDequeue_mode_forced(0);
                    } else {
                        queue.setDequeue_mode_forced(2);
                    }
                } else {
                    Logger.getLogger(EDBJmsSession.class.getName()).log(Level.INFO, "No associated payload type found for Queue '" + queueName + "'.");
                }

            } else {
                Logger.getLogger(EDBJmsSession.class.getName()).log(Level.INFO, "No associated Queue table found for Queue '" + queueName + "'.");
            }

            return queue;

        } catch (SQLException exp) {
            throw new JMSException(exp.getMessage());
        }

    }

    /**
     * Wraps an existing table in an EDBQueueTable without running SQL in this method, and records
     * the name in _queueTableName. A null or empty name throws.
     */
    public EDBQueueTable getQueueTable(Connection conn, String queueTableName, String queuePayloadType, String comments) throws JMSException {

        if (queueTableName == null || queueTableName.length() <= 0) {
            throw new JMSException("Cannot create a queue with null or empty name");
        }
        
        EDBQueueTable queueTable = new EDBQueueTable(conn, queueTableName, queuePayloadType, comments);
        this._queueTableName = queueTableName;

        return queueTable;
    }

    /**
     * Creates a queue table through DBMS_AQADM.CREATE_QUEUE_TABLE and returns an EDBQueueTable for
     * it. The name, payload type and comments are bound at positions 1, 2 and 7; the other nine
     * arguments are fixed values.
     */
    public EDBQueueTable createQueueTable(Connection conn, String queueTableName, String queuePayloadType, String comments) throws JMSException {

        if (queueTableName == null || queueTableName.length() <= 0) {
            throw new JMSException("Cannot create a queue table with null or empty name");
        }
        EDBQueueTable queueTable = new EDBQueueTable(conn, queueTableName, queuePayloadType, comments);

        try {

            try (CallableStatement callStmt = conn.prepareCall("{call DBMS_AQADM.CREATE_QUEUE_TABLE(?,?,?,?,?,?,?,?,?,?,?,?)}")) {

                callStmt.setString(1, queueTableName);
                callStmt.setString(2, queuePayloadType);
                callStmt.setString(3, null);
                callStmt.setString(4, null);
                callStmt.setBoolean(5, false);
                callStmt.setInt(6, 0);
                callStmt.setString(7, comments);
                callStmt.setBoolean(8, true);
                callStmt.setInt(9, 0);
                callStmt.setInt(10, 0);
                callStmt.setString(11, null);
                callStmt.setBoolean(12, false);
                
                callStmt.execute();
                Logger.getLogger(QueueTable.class.getName()).log(Level.FINE, "Queue table '" + queueTableName + "' created successfully.");

            }

        } catch (SQLException ex) {
            // A database failure is only logged; the table object is still returned and the name
            // still recorded.
            Logger.getLogger(QueueTable.class.getName()).log(Level.SEVERE, null, ex);
        }

        this._queueTableName = queueTableName;
        return queueTable;
    }

    @Override
    public Topic createTopic(String topicName) throws JMSException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public TopicSubscriber createDurableSubscriber(Topic topic, String name) throws JMSException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public TopicSubscriber createDurableSubscriber(Topic topic, String name, String messageSelector, boolean noLocal) throws JMSException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public MessageConsumer createDurableConsumer(Topic topic, String name) throws JMSException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public MessageConsumer createDurableConsumer(Topic topic, String name, String messageSelector, boolean noLocal) throws JMSException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public MessageConsumer createSharedDurableConsumer(Topic topic, String name) throws JMSException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public MessageConsumer createSharedDurableConsumer(Topic topic, String name, String messageSelector) throws JMSException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public QueueBrowser createBrowser(Queue queue) throws JMSException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public QueueBrowser createBrowser(Queue queue, String messageSelector) throws JMSException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public TemporaryQueue createTemporaryQueue() throws JMSException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public TemporaryTopic createTemporaryTopic() throws JMSException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void unsubscribe(String name) throws JMSException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

}
