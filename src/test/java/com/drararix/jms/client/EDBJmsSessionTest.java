/*
 * Exercises the JMS session end to end over one JDBC connection per test. Each test builds a
 * session from an EDBJmsConnection, creates uniquely named queue tables and queues through it,
 * sends and receives messages, and inspects the queue tables directly with SQL. The
 * EDBJmsConnection is given a proxy of the real connection, so every Statement it creates is
 * recorded and checked closed after the test. Call order matters: a consumer returns null until
 * connection.start() has been called, so the helpers send first and start second.
 */
package com.drararix.jms.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.drararix.aq.UDTType;
import com.drararix.jms.message.EDBMessageImpl;

import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * What the library does, end to end against the stand-in AQ server (run
 * under stubs/aq-server.sh).
 */
public class EDBJmsSessionTest {

    /**
     * Static so that names stay distinct across every test in one run; nothing in this class drops
     * a queue or table, so each name must be new.
     */
    private static int queues;
    /**
     * The real connection, used directly for setup SQL and catalog checks; statements opened on it
     * directly bypass the proxy and are not recorded.
     */
    private Connection conn;
    private EDBJmsConnection connection;
    /**
     * JUnit makes a new instance per test, so this list starts empty for each test and holds only
     * the statements the library opened.
     */
    private final List<Statement> statements = new ArrayList<>();

    /* The session's connection keeps the statements it opens, so that each test checks they are closed. */
    @Before
    public void connect() throws SQLException {
        // AQ_JDBC_URL must be set in the environment; DriverManager picks the driver by the URL's
        // prefix.
        conn = DriverManager.getConnection(System.getenv("AQ_JDBC_URL"));
        // The proxy forwards every Connection call to conn unchanged and only watches results, so
        // the library sees an ordinary connection.
        connection = new EDBJmsConnection((Connection) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{Connection.class}, (p, m, a) -> {
                    Object result = m.invoke(conn, a);
                    // instanceof also matches PreparedStatement and CallableStatement, so results
                    // of prepareStatement and prepareCall are recorded too.
                    if (result instanceof Statement) {
                        statements.add((Statement) result);
                    }
                    return result;
                }));
    }

    @After
    public void disconnect() throws SQLException {
        // Fails the test if the library left any statement it opened through the proxy unclosed.
        for (Statement statement : statements) {
            assertTrue(statement.isClosed());
        }
        conn.close();
    }

    /**
     * The cast relies on createSession returning an EDBJmsSession, which the tests need for
     * createQueueTable and acknowledgeMessages.
     */
    private EDBJmsSession session(boolean transacted, int acknowledgeMode) throws JMSException {
        return (EDBJmsSession) connection.createSession(transacted, acknowledgeMode);
    }

    /* A new queue in a queue table of its own, looked up by the session. */
    private EDBJmsQueue queue(EDBJmsSession session, String payloadType) throws Exception {
        // Pre-increment starts names at queue1; the third call in a run yields queue queue3 in
        // table queue3_qt.
        String name = "queue" + ++queues;
        // The table must exist before CREATE_QUEUE names it, and the queue must exist before
        // createQueue looks it up.
        session.createQueueTable(conn, name + "_qt", payloadType, "test");
        try (CallableStatement call = conn.prepareCall("{call DBMS_AQADM.CREATE_QUEUE(?,?)}")) {
            call.setString(1, name);
            call.setString(2, name + "_qt");
            call.execute();
        }
        return (EDBJmsQueue) session.createQueue(name);
    }

    /* The message ids in the queue's table, in hex. */
    private List<String> messageIds(EDBJmsQueue queue) throws SQLException {
        // string_agg returns one row whose value is NULL when the table is empty, hence the null
        // check instead of splitting an empty value.
        ResultSet rs = conn.createStatement().executeQuery("select string_agg(encode(msgid, 'hex'), ',') from "
                + queue.getEdbQueueTbl().getQueueTableName());
        rs.next();
        return rs.getString(1) == null ? List.of() : Arrays.asList(rs.getString(1).split(","));
    }

    /* Sends, starts the connection and receives. */
    private Message sendAndReceive(EDBJmsSession session, EDBJmsQueue queue, Message message) throws JMSException {
        session.createProducer(queue).send(message);
        // Sending before start is allowed; only receiving waits for the connection to be started.
        connection.start();
        return session.createConsumer(queue).receive();
    }

    @Test
    public void receivesOnlyWhileTheConnectionIsStarted() throws Exception {
        EDBJmsSession session = session(false, Session.AUTO_ACKNOWLEDGE);
        EDBJmsQueue queue = queue(session, "aq$_jms_text_message");
        session.createProducer(queue).send(session.createTextMessage("hello"));
        MessageConsumer consumer = session.createConsumer(queue);

        // A message is queued, but the connection is not started, so receive returns null rather
        // than blocking.
        assertNull(consumer.receive());
        connection.start();
        connection.stop();
        // Stopping makes receive return null again.
        assertNull(consumer.receive());
        connection.start();
        // The message sent before the first start is still there and is delivered once the
        // connection runs.
        assertEquals("hello", ((TextMessage) consumer.receive()).getText());
    }

    @Test
    public void createsAQueueTable() throws Exception {
        EDBJmsSession session = session(false, Session.AUTO_ACKNOWLEDGE);
        // The JDBC connection is passed explicitly; the returned table object carries the given
        // name.
        EDBQueueTable table = session.createQueueTable(conn, "created_qt", "aq$_jms_message", "test");

        assertEquals("created_qt", table.getQueueTableName());
        // The catalog must record the payload type as object_type, and the new table must hold no
        // rows.
        ResultSet rs = conn.createStatement().executeQuery(
                "select object_type, (select count(*) from created_qt) from all_queue_tables where queue_table = 'created_qt'");
        assertTrue(rs.next());
        assertEquals("aq$_jms_message", rs.getString(1));
        assertEquals(0, rs.getInt(2));
    }

    @Test
    public void refusesEmptyNames() throws Exception {
        EDBJmsSession session = session(false, Session.AUTO_ACKNOWLEDGE);

        // Empty names are refused with JMSException both when creating a table and when looking up
        // a queue.
        assertThrows(JMSException.class, () -> session.createQueueTable(conn, "", "aq$_jms_message", "test"));
        assertThrows(JMSException.class, () -> session.createQueue(""));
    }

    @Test
    public void looksAQueueUpInTheCatalog() throws Exception {
        EDBJmsQueue qualified = queue(session(false, Session.AUTO_ACKNOWLEDGE), "public.aq$_jms_text_message");
        EDBJmsQueue plain = queue(session(false, Session.CLIENT_ACKNOWLEDGE), "aq$_jms_text_message");
        // createQueue does not fail for a name the catalog lacks; the queue it returns simply has
        // no queue table.
        EDBJmsQueue unknown = (EDBJmsQueue) session(false, Session.AUTO_ACKNOWLEDGE).createQueue("no_such_queue");

        assertEquals(qualified.getQueueName() + "_qt", qualified.getEdbQueueTbl().getQueueTableName());
        assertEquals("public.aq$_jms_text_message", qualified.getTypeName());
        assertEquals("public", qualified.getSchemaName());
        // Expected dequeue modes: 2 for this queue from an AUTO_ACKNOWLEDGE session, 0 for the
        // plain one from a CLIENT_ACKNOWLEDGE session.
        assertEquals(2, qualified.getDequeue_mode());
        assertEquals("aq$_jms_text_message", plain.getTypeName());
        // Without a schema prefix on the type, the schema name stays null.
        assertNull(plain.getSchemaName());
        assertEquals(0, plain.getDequeue_mode());
        assertNull(unknown.getEdbQueueTbl());
    }

    @Test
    public void sendsAndReceivesATextMessage() throws Exception {
        EDBJmsSession session = session(false, Session.AUTO_ACKNOWLEDGE);
        EDBJmsQueue queue = queue(session, "aq$_jms_text_message");
        // Quotes, a comma, parentheses and a trailing backslash are all special in PostgreSQL
        // composite literals, so this text tests escaping on the round trip.
        TextMessage sent = session.createTextMessage("a \"quoted\", (text)\\");
        sent.setStringProperty("colour", "red");
        sent.setStringProperty("size", "{big}");
        session.createProducer(queue).send(sent);
        // Read before receiving, since under AUTO_ACKNOWLEDGE the row is gone once received.
        String id = messageIds(queue).get(0);
        connection.start();

        TextMessage received = (TextMessage) session.createConsumer(queue).receive();
        assertEquals(sent.getText(), received.getText());
        assertEquals("red", received.getStringProperty("colour"));
        assertEquals("{big}", received.getStringProperty("size"));
        // The JMS id is "ID:" plus the lowercase hex of msgid; msgid bytes 0a ff would give
        // ID:0aff.
        assertEquals("ID:" + id, received.getJMSMessageID());
        assertEquals(List.of(), messageIds(queue));
        // acknowledge succeeds even though the row is already gone, and a new consumer then finds
        // nothing.
        received.acknowledge();
        assertNull(session.createConsumer(queue).receive());
        MessageProducer plain = session.createProducer(queue(session, "aq$_jms_message"));
        // A text message cannot be sent to a queue whose payload type is aq$_jms_message; send
        // throws JMSException.
        assertThrows(JMSException.class, () -> plain.send(sent));
    }

    @Test
    public void sendsAndReceivesABytesMessage() throws Exception {
        EDBJmsSession session = session(false, Session.AUTO_ACKNOWLEDGE);
        BytesMessage sent = session.createBytesMessage();
        sent.writeInt(42);
        // A non-ASCII UTF string between an int, raw bytes and a double checks that each field
        // boundary survives the round trip.
        sent.writeUTF("héllo");
        sent.writeBytes(new byte[]{1, 2, 3});
        sent.writeDouble(2.5);

        BytesMessage received = (BytesMessage) sendAndReceive(session, queue(session, "aq$_jms_bytes_message"), sent);
        assertEquals(42, received.readInt());
        assertEquals("héllo", received.readUTF());
        byte[] bytes = new byte[3];
        assertEquals(3, received.readBytes(bytes));
        assertArrayEquals(new byte[]{1, 2, 3}, bytes);
        assertEquals(2.5, received.readDouble(), 0);
        // With the body exhausted, readBytes returns -1 as BytesMessage defines.
        assertEquals(-1, received.readBytes(bytes));
    }

    @Test
    public void sendsAndReceivesAnObjectMessage() throws Exception {
        EDBJmsSession session = session(false, Session.AUTO_ACKNOWLEDGE);
        // An ArrayList of String, Integer and Double is Serializable and compares by equals, so
        // the received object can be checked against the sent one.
        ObjectMessage sent = session.createObjectMessage(new ArrayList<>(List.of("a", 1, 2.5)));

        ObjectMessage received = (ObjectMessage) sendAndReceive(session, queue(session, "aq$_jms_object_message"), sent);
        assertEquals(sent.getObject(), received.getObject());
        MessageProducer producer = session.createProducer(queue(session, "aq$_jms_object_message"));
        // A plain Object is not Serializable, so the list cannot be serialized and send throws
        // JMSException.
        assertThrows(JMSException.class, () -> producer.send(session.createObjectMessage(new ArrayList<>(List.of(new Object())))));
    }

    @Test
    public void sendsAndReceivesAPlainMessage() throws Exception {
        EDBJmsSession session = session(false, Session.AUTO_ACKNOWLEDGE);
        Message sent = session.createMessage();
        sent.setStringProperty("colour", "red");

        Message received = sendAndReceive(session, queue(session, "aq$_jms_message"), sent);
        assertEquals("red", received.getStringProperty("colour"));
    }

    /* A user-defined type with an attribute that is itself one. */
    public static class Parcel extends EDBMessageImpl implements UDTType {

        /**
         * These fields correspond to the attributes of parcel_t (label, weight, address) created
         * in sendsAndReceivesAUserDefinedType.
         */
        private String label;
        private int weight;
        private Address address;

        @Override
        public String getName() {
            // The database type name; it must match the composite type the test creates.
            return "parcel_t";
        }

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public int getWeight() {
            return weight;
        }

        public void setWeight(int weight) {
            this.weight = weight;
        }

        public Address getAddress() {
            return address;
        }

        public void setAddress(Address address) {
            this.address = address;
        }
    }

    /**
     * The nested type held by Parcel.address; unlike Lid it has a no-argument constructor, so a
     * received address_t can be rebuilt.
     */
    public static class Address extends EDBMessageImpl implements UDTType {

        private String street;

        @Override
        public String getName() {
            return "address_t";
        }

        public String getStreet() {
            return street;
        }

        public void setStreet(String street) {
            this.street = street;
        }
    }

    /* A user-defined type whose attribute's class has no constructor without arguments. */
    public static class Box extends EDBMessageImpl implements UDTType {

        private Lid lid;

        @Override
        public String getName() {
            return "box_t";
        }

        public Lid getLid() {
            return lid;
        }

        public void setLid(Lid lid) {
            this.lid = lid;
        }
    }

    public static class Lid extends EDBMessageImpl implements UDTType {

        private String colour;

        /**
         * The only constructor takes an argument, which is why the Box receive below must fail.
         */
        public Lid(String colour) {
            this.colour = colour;
        }

        @Override
        public String getName() {
            return "lid_t";
        }

        public String getColour() {
            return colour;
        }

        public void setColour(String colour) {
            this.colour = colour;
        }
    }

    @Test
    public void sendsAndReceivesAUserDefinedType() throws Exception {
        // address_t and lid_t are created before the types that use them as attributes, as
        // PostgreSQL requires.
        conn.createStatement().execute("create type address_t as (street text);"
                + " create type parcel_t as (label text, weight int, address address_t);"
                + " create type lid_t as (colour text); create type box_t as (lid lid_t)");
        EDBJmsSession session = session(false, Session.AUTO_ACKNOWLEDGE);
        EDBJmsQueue queue = queue(session, "parcel_t");
        Parcel sent = new Parcel();
        sent.setLabel("books");
        sent.setWeight(7);
        sent.setAddress(new Address());
        sent.getAddress().setStreet("1 Main St");
        Parcel prototype = new Parcel();
        // Received payloads are written into this prototype instance, which assertSame below
        // confirms.
        queue.setUdtType(prototype);

        Parcel received = (Parcel) sendAndReceive(session, queue, sent);
        assertSame(prototype, received);
        assertEquals("books", received.getLabel());
        assertEquals(7, received.getWeight());
        assertEquals("1 Main St", received.getAddress().getStreet());
        // Clearing the fields checks that null attributes, including a null nested type, come back
        // as null.
        sent.setLabel(null);
        sent.setAddress(null);
        // Received into the same prototype, so the earlier label and address must be overwritten
        // with nulls.
        received = (Parcel) sendAndReceive(session, queue, sent);
        assertNull(received.getLabel());
        assertNull(received.getAddress());

        EDBJmsQueue boxes = queue(session, "box_t");
        Box box = new Box();
        box.setLid(new Lid("red"));
        // Box itself has a no-argument constructor; only its Lid attribute lacks one.
        boxes.setUdtType(new Box());
        session.createProducer(boxes).send(box);
        // Sending works; only receive fails, because a Lid cannot be built without arguments.
        assertThrows(JMSException.class, session.createConsumer(boxes)::receive);
    }

    @Test
    public void commitsAndRollsBackATransactedSession() throws Exception {
        EDBJmsSession session = session(true, Session.SESSION_TRANSACTED);
        EDBJmsQueue queue = queue(session, "aq$_jms_text_message");
        MessageProducer producer = session.createProducer(queue);
        producer.send(session.createTextMessage("dropped"));
        // Rollback drops the uncommitted send, so only "kept" is ever enqueued.
        session.rollback();
        producer.send(session.createTextMessage("kept"));
        // messageIds reads through the same underlying connection, so an empty list means the send
        // has not reached the table at all before commit.
        assertEquals(List.of(), messageIds(queue));
        session.commit();
        assertEquals(1, messageIds(queue).size());
        connection.start();
        MessageConsumer consumer = session.createConsumer(queue);

        assertEquals("kept", ((TextMessage) consumer.receive()).getText());
        // Rolling back undoes the receive, so the same consumer gets the message again.
        session.rollback();
        assertEquals("kept", ((TextMessage) consumer.receive()).getText());
        assertEquals(1, messageIds(queue).size());
        session.commit();
        // Only the commit after a receive removes the row.
        assertEquals(List.of(), messageIds(queue));
        // Text payload to a plain aq$_jms_message queue: in a transacted session the failure
        // surfaces at commit, not at send.
        session.createProducer(queue(session, "aq$_jms_message")).send(session.createTextMessage("unsent"));
        assertThrows(JMSException.class, session::commit);
    }

    @Test
    public void keepsAClientAcknowledgedMessageUntilAcknowledged() throws Exception {
        EDBJmsSession session = session(false, Session.CLIENT_ACKNOWLEDGE);
        EDBJmsQueue queue = queue(session, "aq$_jms_text_message");
        MessageProducer producer = session.createProducer(queue);
        producer.send(session.createTextMessage("first"));
        connection.start();
        MessageConsumer consumer = session.createConsumer(queue);

        Message first = consumer.receive();
        // The single message is handed out once; its row stays in the table until acknowledged.
        assertNull(consumer.receive());
        assertEquals(1, messageIds(queue).size());
        first.acknowledge();
        assertEquals(List.of(), messageIds(queue));
        producer.send(session.createTextMessage("second"));
        assertEquals("second", ((TextMessage) consumer.receive()).getText());
        // Queue setup runs SQL on the same connection between the receive and acknowledgeMessages.
        queue(session, "aq$_jms_message");
        // Acknowledges what the session has received, here the second message, whose row must then
        // be gone.
        session.acknowledgeMessages();
        assertEquals(List.of(), messageIds(queue));
    }

    @Test
    public void refusesCallsOnAClosedSession() throws Exception {
        EDBJmsSession session = session(false, Session.AUTO_ACKNOWLEDGE);
        EDBJmsQueue queue = queue(session, "aq$_jms_text_message");
        MessageProducer producer = session.createProducer(queue);
        MessageConsumer consumer = session.createConsumer(queue);
        session.close();

        // After close, the producer and consumer created earlier are refused as well as the
        // session's own methods.
        assertThrows(IllegalStateException.class, () -> session.createTextMessage("late"));
        assertThrows(IllegalStateException.class, () -> producer.send(new EDBMessageImpl()));
        assertThrows(IllegalStateException.class, consumer::receive);
    }
}
