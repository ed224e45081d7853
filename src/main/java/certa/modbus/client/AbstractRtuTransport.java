/*
 * Wraps a client's PDU in a Modbus RTU frame and reads the answer back into the shared buffer,
 * checking the CRC and the slave address before checkPdu takes the PDU. buildFrame writes the
 * address, the PDU and the CRC. readResponse reads the answer in two steps, so a short exception
 * answer is not waited on until the timeout.
 */
package certa.modbus.client;

import org.slf4j.Logger;

import java.io.IOException;

/**
 * Modbus RTU framing: slave address, PDU, CRC-16 (low byte first).
 */
public abstract class AbstractRtuTransport extends ModbusTransport {

    protected AbstractRtuTransport(final int timeout, final int pause, final Logger log) {
        super(timeout, pause, log);
    }

    /**
     * Modbus CRC-16 over the first length bytes: it starts at 0xFFFF, uses the reflected
     * polynomial 0xA001 and yields a 16-bit value.
     */
    static int crc16(final byte[] data, final int length) {
        int crc = 0xFFFF;
        for (int i = 0; i < length; i++) {
            crc ^= data[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
            }
        }
        return crc;
    }

    @Override
    protected int buildFrame(final ModbusClient client) {
        buffer[0] = (byte) client.slaveAddress;
        System.arraycopy(client.pdu, 0, buffer, 1, client.pduSize);
        // The CRC covers the address byte and the PDU, so it is computed once both are in the
        // buffer, and its low byte goes first.
        final int crc = crc16(buffer, client.pduSize + 1);
        buffer[client.pduSize + 1] = (byte) crc;
        buffer[client.pduSize + 2] = (byte) (crc >> 8);
        return client.pduSize + 3;
    }

    @Override
    protected int readResponse(final ModbusClient client) throws IOException {
        expectedBytes = client.expectedPduSize + 3;
        // address and function first: an exception answer is shorter than the expected one
        if (!readToBuffer(0, 2, client)) {
            return ModbusClient.RESULT_TIMEOUT;
        }
        // Bit 7 of the function byte marks an exception answer of 5 bytes: address, function, code
        // and two CRC bytes. Otherwise the whole expected frame is read; one holding register
        // gives PDU 4 + 3 = 7 bytes.
        final int length = (buffer[1] & 0x80) != 0 ? 5 : expectedBytes;
        if (!readToBuffer(2, length - 2, client)) {
            return ModbusClient.RESULT_TIMEOUT;
        }
        // The received CRC is little-endian, the same order buildFrame writes.
        final int crc = (buffer[length - 2] & 0xFF) | ((buffer[length - 1] & 0xFF) << 8);
        if (crc != crc16(buffer, length - 2)) {
            log.warn("CRC error");
            return ModbusClient.RESULT_BAD_RESPONSE;
        }
        if (buffer[0] != (byte) client.slaveAddress) {
            log.warn("Answer from slave {}, not {}", buffer[0] & 0xFF, client.slaveAddress);
            return ModbusClient.RESULT_BAD_RESPONSE;
        }
        // The PDU starts after the address byte, and its size leaves out the three framing bytes.
        return checkPdu(client, 1, length - 3);
    }
}
