package certa.modbus.client;

import certa.modbus.ModbusPdu;

import java.io.IOException;

import org.slf4j.Logger;

/**
 * Sends a client's request and reads its answer over a port that a subclass opens; the frame
 * around the PDU is built and checked by the subclass.
 */
public abstract class ModbusTransport {

    protected final Logger log;
    protected final int timeout;
    protected final int pause;
    // Not final: RtuOverTcpTransport hands its buffer to the TcpTransport it reads through.
    protected byte[] buffer = new byte[260];
    /**
     * Size of the whole answer frame, reported when a read times out.
     */
    protected int expectedBytes;

    protected ModbusTransport(final int timeout, final int pause, final Logger log) {
        this.timeout = timeout;
        this.pause = pause;
        this.log = log;
    }

    protected abstract void openPort() throws IOException;

    public abstract void close();

    protected abstract void clearInput() throws IOException;

    protected abstract void sendData(int length) throws IOException;

    protected abstract boolean readToBuffer(int initialPosition, int expectedBytes, ModbusClient client) throws IOException;

    /**
     * Puts the client's request with its frame into the buffer and returns the frame's length.
     */
    protected abstract int buildFrame(ModbusClient client);

    /**
     * Reads the answer to the request and returns the client's result.
     */
    protected abstract int readResponse(ModbusClient client) throws IOException;

    public void open() throws IOException {
        openPort();
    }

    /**
     * Sets the client's result; I/O errors are thrown.
     */
    public void execute(final ModbusClient client) throws IOException {
        // This is called before every request, so openPort must do nothing when the port is
        // already open.
        openPort();
        try {
            // The pause comes before each request. An interrupt only cuts it short, and the
            // thread's interrupt flag stays set.
            Thread.sleep(pause);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // Leftover bytes of a late answer would otherwise be read as the start of this one.
        clearInput();
        final int length = buildFrame(client);
        if (log.isTraceEnabled()) {
            log.trace("Write: " + ModbusPdu.toHex(buffer, 0, length));
        }
        sendData(length);
        // Timeouts and bad answers become the result. An I/O exception leaves the result as it
        // was.
        client.result = readResponse(client);
    }

    /**
     * Checks the answer's PDU at offset in the buffer and, when it is valid, puts it in the client.
     */
    protected int checkPdu(final ModbusClient client, final int offset, final int size) {
        // Tested before the size check, because an exception answer is shorter than the expected
        // one.
        if (buffer[offset] == (byte) (client.pdu[0] | 0x80)) {
            log.warn("Exception answer, function {}, code {}", client.pdu[0], buffer[offset + 1]);
            return ModbusClient.RESULT_EXCEPTION;
        }
        // The size must match exactly. On success the answer overwrites the request in client.pdu.
        if ((buffer[offset] != client.pdu[0]) || (size != client.expectedPduSize)) {
            log.warn("Bad answer: " + ModbusPdu.toHex(buffer, offset, size));
            return ModbusClient.RESULT_BAD_RESPONSE;
        }
        System.arraycopy(buffer, offset, client.pdu, 0, size);
        return ModbusClient.RESULT_OK;
    }
}
