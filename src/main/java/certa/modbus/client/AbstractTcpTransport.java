/*
 * Builds and checks Modbus TCP frames in the shared buffer, a 7-byte MBAP header followed by the
 * PDU. buildFrame gives each request the next transaction id. readResponse reads the header first
 * and uses its length field to read the rest. It then compares the id and unit with what was sent
 * before handing the PDU to checkPdu. strict decides whether a mismatch rejects the answer or is
 * only logged.
 */
package certa.modbus.client;

import org.slf4j.Logger;

import java.io.IOException;

/**
 * Modbus TCP framing: the MBAP header (transaction id, protocol 0, length, unit id), then the PDU.
 */
public abstract class AbstractTcpTransport extends ModbusTransport {

    private static final int HEADER_SIZE = 7;

    private final boolean strict;
    /**
     * Id of the last request built; readResponse compares the answer with it, so buildFrame must
     * run before readResponse for each request, as execute does.
     */
    private int transactionId;

    protected AbstractTcpTransport(final int timeout, final int pause, final boolean strict, final Logger log) {
        super(timeout, pause, log);
        this.strict = strict;
    }

    private int readInt16(final int offset) {
        return ((buffer[offset] & 0xFF) << 8) | (buffer[offset + 1] & 0xFF);
    }

    private void writeInt16(final int offset, final int value) {
        buffer[offset] = (byte) (value >> 8);
        buffer[offset + 1] = (byte) value;
    }

    @Override
    protected int buildFrame(final ModbusClient client) {
        // Wraps from 65535 back to 0.
        transactionId = (transactionId + 1) & 0xFFFF;
        writeInt16(0, transactionId);
        writeInt16(2, 0);
        // The MBAP length counts the unit id byte plus the PDU.
        writeInt16(4, client.pduSize + 1);
        buffer[6] = (byte) client.slaveAddress;
        System.arraycopy(client.pdu, 0, buffer, HEADER_SIZE, client.pduSize);
        return HEADER_SIZE + client.pduSize;
    }

    @Override
    protected int readResponse(final ModbusClient client) throws IOException {
        expectedBytes = HEADER_SIZE + client.expectedPduSize;
        if (!readToBuffer(0, HEADER_SIZE, client)) {
            return ModbusClient.RESULT_TIMEOUT;
        }
        final int length = readInt16(4);
        // The length must cover at least the unit id and the function (2) and fit the buffer: with
        // 260 bytes it may reach 260 - 7 + 1 = 254, so a PDU of up to 253 bytes.
        if ((readInt16(2) != 0) || (length < 2) || (length > buffer.length - HEADER_SIZE + 1)) {
            log.warn("Bad header: protocol {}, length {}", readInt16(2), length);
            return ModbusClient.RESULT_BAD_RESPONSE;
        }
        if (!readToBuffer(HEADER_SIZE, length - 1, client)) {
            return ModbusClient.RESULT_TIMEOUT;
        }
        // By this point the whole frame has been read, whatever the outcome of the check.
        if ((readInt16(0) != transactionId) || (buffer[6] != (byte) client.slaveAddress)) {
            log.warn("Header mismatch: transaction {} (sent {}), unit {} (sent {})",
                    readInt16(0), transactionId, buffer[6] & 0xFF, client.slaveAddress);
            // When not strict, the mismatch is only logged and the PDU is still checked and used.
            if (strict) {
                return ModbusClient.RESULT_BAD_RESPONSE;
            }
        }
        return checkPdu(client, HEADER_SIZE, length - 1);
    }
}
