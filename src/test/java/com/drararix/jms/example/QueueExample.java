/*
 * Creates a queue table and a text-message queue, sends two text messages that each carry a
 * lowercase greeting property, then starts the connection and receives and prints them. The
 * connection must be started before receive hands out messages. A final receive on the drained
 * queue prints what receive returns when nothing is queued.
 */
package com.drararix.jms.example;

import com.drararix.jms.client.EDBJmsConnection;
import com.drararix.jms.client.EDBJmsSession;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;

import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.TextMessage;

/**
 * Sends two text messages through a queue of the AQ server and receives them
 * back. Run it as the README says.
 */
public class QueueExample {

    public static void main(String[] args) throws Exception {
        // AQ_JDBC_URL must name the database; the JDBC connection is closed directly at the end.
        Connection conn = DriverManager.getConnection(System.getenv("AQ_JDBC_URL"));
        EDBJmsConnection connection = new EDBJmsConnection(conn);
        EDBJmsSession session = (EDBJmsSession) connection.createSession(false, Session.AUTO_ACKNOWLEDGE);

        session.createQueueTable(conn, "example_qt", "aq$_jms_text_message", "Example queue table");
        try (CallableStatement call = conn.prepareCall("{call DBMS_AQADM.CREATE_QUEUE(?,?)}")) {
            call.setString(1, "example_queue");
            call.setString(2, "example_qt");
            call.execute();
        }
        Queue queue = session.createQueue("example_queue");

        MessageProducer producer = session.createProducer(queue);
        for (String text : new String[]{"Hello", "World"}) {
            TextMessage message = session.createTextMessage(text);
            message.setStringProperty("greeting", text.toLowerCase());
            producer.send(message);
        }

        // Started only after both sends; before this, receive would return no message.
        connection.start();
        MessageConsumer consumer = session.createConsumer(queue);
        for (int i = 0; i < 2; i++) {
            TextMessage message = (TextMessage) consumer.receive();
            System.out.println(message.getText() + " greeting=" + message.getStringProperty("greeting"));
        }
        // The queue is drained now, so this prints the value receive gives with nothing queued.
        System.out.println("Then: " + consumer.receive());
        conn.close();
    }
}
