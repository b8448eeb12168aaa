/*
 * Keeps the body in an in-memory buffer fed by a DataOutputStream; writeExternal emits it as a
 * four-byte length followed by the bytes, and readExternal reads that shape back into a separate
 * input stream. The read and write helpers turn each IOException into a JMSException.
 */
package com.drararix.jms.message;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import javax.jms.BytesMessage;
import javax.jms.JMSException;

/**
 * EDB implementation of {@link javax.jms.BytesMessage}, sent as the
 * AQ$_JMS_BYTES_MESSAGE payload type. What is written is sent; what is read
 * comes from a received message. The session carries the body through
 * {@link #writeExternal} and {@link #readExternal}.
 */
public class EDBBytesMessageImpl extends EDBMessageImpl implements BytesMessage, Externalizable {

    private final ByteArrayOutputStream _body = new ByteArrayOutputStream();
    /**
     * DataOutputStream writes straight through to the ByteArrayOutputStream without buffering, so
     * _body.size() is current after every write without flushing _out.
     */
    private final DataOutputStream _out = new DataOutputStream(_body);
    /**
     * Null until readExternal runs; a read method called before then throws NullPointerException,
     * not JMSException.
     */
    private DataInputStream _in;

    private interface Read<T> {

        T read() throws IOException;
    }

    private interface Write {

        void write() throws IOException;
    }

    /**
     * Only the exception's message text is carried over; the IOException itself is not attached as
     * the cause. Reading past the end of the body, for example, raises EOFException, which arrives
     * here.
     */
    private static <T> T read(Read<T> read) throws JMSException {
        try {
            return read.read();
        } catch (IOException ex) {
            throw new JMSException(ex.getMessage());
        }
    }

    private static void write(Write write) throws JMSException {
        // Adapting the Write to a Read that returns null lets one try/catch serve both directions.
        read(() -> {
            write.write();
            return null;
        });
    }

    /**
     * Writes the body and flushes: the session takes the stream's bytes
     * without flushing it.
     */
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // Example: after writeInt(7) and writeUTF("ab") the buffer holds 4 + 2 + 2 = 8 bytes, so
        // this emits the int 8 and then those 8 bytes. The buffer is never cleared, so a later
        // call emits everything written so far.
        out.writeInt(_body.size());
        out.write(_body.toByteArray());
        out.flush();
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException {
        // A negative length throws NegativeArraySizeException, and fewer bytes than the length
        // make readFully throw EOFException; each call replaces the previous input stream.
        byte[] body = new byte[in.readInt()];
        in.readFully(body);
        _in = new DataInputStream(new ByteArrayInputStream(body));
    }

    @Override
    public boolean readBoolean() throws JMSException {
        // Values come back in the order and types they were written; reading the 8-byte body above
        // with readInt then readUTF yields 7 and "ab".
        return read(_in::readBoolean);
    }

    @Override
    public byte readByte() throws JMSException {
        return read(_in::readByte);
    }

    @Override
    public int readUnsignedByte() throws JMSException {
        return read(_in::readUnsignedByte);
    }

    @Override
    public short readShort() throws JMSException {
        return read(_in::readShort);
    }

    @Override
    public int readUnsignedShort() throws JMSException {
        return read(_in::readUnsignedShort);
    }

    @Override
    public char readChar() throws JMSException {
        return read(_in::readChar);
    }

    @Override
    public int readInt() throws JMSException {
        return read(_in::readInt);
    }

    @Override
    public long readLong() throws JMSException {
        return read(_in::readLong);
    }

    @Override
    public float readFloat() throws JMSException {
        return read(_in::readFloat);
    }

    @Override
    public double readDouble() throws JMSException {
        return read(_in::readDouble);
    }

    @Override
    public String readUTF() throws JMSException {
        return read(_in::readUTF);
    }

    @Override
    public int readBytes(byte[] value) throws JMSException {
        // Unlike the typed reads, this does not throw at the end of the body: it returns -1, or a
        // count smaller than the array when fewer bytes remain.
        return read(() -> _in.read(value));
    }

    @Override
    public int readBytes(byte[] value, int length) throws JMSException {
        return read(() -> _in.read(value, 0, length));
    }

    @Override
    public void writeBoolean(boolean value) throws JMSException {
        write(() -> _out.writeBoolean(value));
    }

    @Override
    public void writeByte(byte value) throws JMSException {
        write(() -> _out.writeByte(value));
    }

    @Override
    public void writeShort(short value) throws JMSException {
        write(() -> _out.writeShort(value));
    }

    @Override
    public void writeChar(char value) throws JMSException {
        write(() -> _out.writeChar(value));
    }

    @Override
    public void writeInt(int value) throws JMSException {
        write(() -> _out.writeInt(value));
    }

    @Override
    public void writeLong(long value) throws JMSException {
        write(() -> _out.writeLong(value));
    }

    @Override
    public void writeFloat(float value) throws JMSException {
        write(() -> _out.writeFloat(value));
    }

    @Override
    public void writeDouble(double value) throws JMSException {
        write(() -> _out.writeDouble(value));
    }

    @Override
    public void writeUTF(String value) throws JMSException {
        // writeUTF uses modified UTF-8 with a two-byte length prefix and throws
        // UTFDataFormatException, surfacing as a JMSException, when the encoding exceeds 65535
        // bytes.
        write(() -> _out.writeUTF(value));
    }

    @Override
    public void writeBytes(byte[] value) throws JMSException {
        write(() -> _out.write(value));
    }

    @Override
    public void writeBytes(byte[] value, int offset, int length) throws JMSException {
        write(() -> _out.write(value, offset, length));
    }

    @Override
    public long getBodyLength() throws JMSException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void writeObject(Object value) throws JMSException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void reset() throws JMSException {
        // reset() throws, so a body written locally cannot be reread from this object; reads see
        // only what readExternal supplied.
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
