/*
 * Runs Modbus RTU over a serial port through jSerialComm. The port is opened on the first openPort
 * and reused until close, both synchronized on this object. Before each request clearInput drops
 * stray bytes, and sendData writes the frame. readToBuffer loops on semi-blocking reads until the
 * wanted bytes arrive or the response timeout runs out.
 */
package certa.modbus.client;

import com.fazecast.jSerialComm.SerialPort;

import java.io.IOException;

import org.slf4j.LoggerFactory;

/**
 * RTU frames on a serial line: 8 data bits, 1 or 2 stop bits, parity 0 NO, 1 ODD, 2 EVEN.
 */
public class RtuTransport extends AbstractRtuTransport {

    /**
     * Indexed by the parity argument, so any value outside 0 to 2 makes openPort throw
     * ArrayIndexOutOfBoundsException.
     */
    private static final int[] PARITY = {SerialPort.NO_PARITY, SerialPort.ODD_PARITY, SerialPort.EVEN_PARITY};

    private final String portName;
    private final int baudRate;
    private final int stopBits;
    private final int parity;
    /**
     * Null while closed; clearInput, sendData and readToBuffer rely on openPort having run first.
     */
    private       SerialPort port;

    public RtuTransport(
            final String portName,
            final int baudRate,
            final int stopBits,
            final int parity,
            final int timeout,
            final int pause
    ) {
        super(timeout, pause, LoggerFactory.getLogger(RtuTransport.class));
        this.portName = portName;
        this.baudRate = baudRate;
        this.stopBits = stopBits;
        this.parity = parity;
    }

    @Override
    protected synchronized void openPort() throws IOException {
        // execute calls openPort before every request, so an open port is kept rather than
        // reopened.
        if (port == null) {
            log.info("Opening port: {}, {} baud, stop bits: {}, parity: {}", portName, baudRate, stopBits, parity);
            final SerialPort p = SerialPort.getCommPort(portName);
            // Any stopBits value other than 2 gives one stop bit.
            p.setComPortParameters(baudRate, 8, stopBits == 2 ? SerialPort.TWO_STOP_BITS : SerialPort.ONE_STOP_BIT,
                    PARITY[parity]);
            // A semi-blocking read returns as soon as at least one byte arrives, or after timeout
            // ms with none.
            p.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, timeout, 0);
            if (!p.openPort()) {
                throw new IOException("Cannot open port " + portName);
            }
            port = p;
        }
    }

    @Override
    public synchronized void close() {
        if (port != null) {
            log.info("Closing port");
            port.closePort();
            port = null;
        }
    }

    @Override
    protected void clearInput() throws IOException {
        int available = port.bytesAvailable();
        while (available > 0) {
            // Bytes left over from a late or unsolicited answer are read into the buffer and
            // thrown away; buildFrame overwrites them next.
            final int read = port.readBytes(buffer, Math.min(available, buffer.length));
            log.warn("Unexpected input: {} bytes", read);
            available = port.bytesAvailable();
        }
    }

    @Override
    protected void sendData(int length) throws IOException {
        if (port.writeBytes(buffer, length) != length) {
            throw new IOException("Cannot write to port " + portName);
        }
    }

    @Override
    protected boolean readToBuffer(int initialPosition, int expectedBytes, final ModbusClient client) throws IOException {
        // The deadline is for the whole call, not for each read, so a slow trickle of bytes still
        // ends at timeout ms.
        final long tEnd = System.currentTimeMillis() + timeout;
        final int end = initialPosition + expectedBytes;
        int position = initialPosition;
        while ((position < end) && (System.currentTimeMillis() < tEnd)) {
            // Asks only for the bytes still missing and stores them from position, so a read never
            // goes past end.
            final int read = port.readBytes(buffer, end - position, position);
            if (read < 0) {
                throw new IOException("Cannot read from port " + portName);
            }
            position += read;
        }
        if (position < end) {
            // this.expectedBytes is the size of the whole frame that readResponse set, while the
            // parameter covers only this part of it.
            log.warn("Response timeout ({} bytes, need {})", position, this.expectedBytes);
            return false;
        }
        return true;
    }
}
