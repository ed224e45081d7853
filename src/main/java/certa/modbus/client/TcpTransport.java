/*
 * Carries Modbus frames over a TCP socket. openPort creates and connects the socket only when it
 * is missing or closed, and close tears it down and nulls it so the next openPort reconnects.
 * clearInput discards stray bytes, sendData writes a prepared frame, and readToBuffer collects a
 * reply until the expected count arrives or the response timeout passes. All three use the same
 * socket and the inherited buffer.
 */
package certa.modbus.client;

import certa.modbus.ModbusPdu;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

import org.slf4j.LoggerFactory;

public class TcpTransport extends AbstractTcpTransport {

    private final String remoteAddressString;
    private final int remotePort;
    private final String localAddressString;
    private final int localPort;
    private final int connectTimeout;
    /**
     * Null until openPort succeeds and again after close.
     */
    private       Socket socket;

    public TcpTransport(
            final String tcpAddress,
            final int tcpPort,
            final String localHost,
            final int localPort,
            final int connectTimeout,
            final int timeout,
            final int pause,
            final boolean strict
    ) {
        super(timeout, pause, strict, LoggerFactory.getLogger(TcpTransport.class));
        this.remoteAddressString = tcpAddress;
        // A port of 0 selects 502, the standard Modbus TCP port.
        this.remotePort = tcpPort == 0 ? 502 : tcpPort;
        // A null local host becomes the wildcard address, so any local interface may be used.
        this.localAddressString = localHost != null ? localHost : "0.0.0.0";
        this.localPort = localPort;
        this.connectTimeout = connectTimeout;
    }

    @Override
    protected synchronized void openPort() throws IOException {
        if ((socket == null) || socket.isClosed()) {
            log.info("Opening socket: {}:{} <-> {}:{}, respTO: {}, connTO: {}, pause: {}",
                    localAddressString, localPort, remoteAddressString, remotePort, timeout, connectTimeout, pause);
            // An empty local address yields null, and bind(null) lets the system pick an ephemeral
            // local address and port.
            InetSocketAddress local = (localAddressString != null) && !localAddressString.isEmpty() ? new InetSocketAddress(InetAddress.getByName(localAddressString), localPort) : null;
            InetSocketAddress remote = new InetSocketAddress(InetAddress.getByName(remoteAddressString), remotePort);
            try {
                // short pause before connecting
                Thread.sleep(500);
            } catch (InterruptedException e) {
                // An interrupted pause is only logged, and connecting still goes ahead.
                log.error("Error opening socket {} (sleep: {}", remote, e);
            }
            socket = new Socket();
            try {
                // Linger with a zero timeout makes close reset the connection at once instead of
                // draining unsent data.
                socket.setSoLinger(true, 0);
                socket.bind(local);
                socket.connect(remote, connectTimeout);
                // This bounds each blocking read in readToBuffer, so its loop can recheck the
                // deadline.
                socket.setSoTimeout(timeout);
            } catch (IOException e) {
                // Closing the half-opened socket leaves the field null, so the next openPort
                // starts fresh.
                close();
                throw e;
            }
            log.info("Socket opened: {} <-> {}", socket.getLocalSocketAddress(), socket.getRemoteSocketAddress());
        }
    }

    @Override
    public synchronized void close() {
        if ((socket != null) && !socket.isClosed()) {
            log.info("Closing socket");
            try {
                socket.close();
            } catch (IOException e) {
                log.error("Error closing socket {}: {}", socket.getRemoteSocketAddress(), e);
            }
            // Clearing the reference makes openPort build a new socket rather than reuse a closed
            // one.
            socket = null;
            log.info("Socket closed");
        }
    }

    @Override
    protected void clearInput() throws IOException {
        final InputStream in = socket.getInputStream();
        int available = in.available();
        while (available > 0) {
            // Bytes are copied into buffer from index 0, overwriting what it held.
            final int read = Math.min(available, buffer.length);
            in.read(buffer, 0, read);
            if (log.isWarnEnabled()) {
                log.warn("Unexpected input: " + ModbusPdu.toHex(buffer, 0, read));
            }
            available = in.available();
        }
    }

    @Override
    protected void sendData(int length) throws IOException {
        socket.getOutputStream().write(buffer, 0, length);
    }

    @Override
    protected boolean readToBuffer(int initialPosition, int expectedBytes, final ModbusClient client) throws IOException {
        final InputStream in = socket.getInputStream();
        long now = System.currentTimeMillis();
        final long tEnd = now + timeout;
        int position = initialPosition;
        int bytesToRead = expectedBytes;
        // read until expected number of bytes or timeout
        while ((now < tEnd) && (bytesToRead > 0)) {
            int read = 0;
            try {
                // A read timeout leaves read at 0, so the loop just rechecks the clock.
                read = in.read(buffer, position, bytesToRead);
            } catch (SocketTimeoutException e) {
                log.debug("readToBuffer(): SocketTimeoutException");
            }
            // A return of -1 means the peer closed the connection, which is raised as an error
            // rather than treated as a timeout.
            if (read < 0) {
                throw new IOException("Socket's InputStream is at End Of File");
            }
            position += read;
            bytesToRead -= read;
            if (bytesToRead > 0) {
                // The clock is refreshed only while bytes remain, so a complete read exits on the
                // byte count alone.
                now = System.currentTimeMillis();
            }
        }
        int bytesRead = expectedBytes - bytesToRead;
        // check if data received within timeout
        if (bytesRead < expectedBytes) {
            // timeout occurred
            if ((bytesRead > 0) && log.isTraceEnabled()) {
                log.trace("Read (incomplete): " + ModbusPdu.toHex(buffer, 0, initialPosition + bytesRead));
            }
            log.warn("Response timeout ({} bytes, need {})", initialPosition + bytesRead, this.expectedBytes);
        } else {
            // complete response read
            return true;
        }
        // incomplete response
        return false;
    }

}
