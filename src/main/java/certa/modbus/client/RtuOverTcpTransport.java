/*
 * Sends RTU frames, with address and CRC, over a TCP connection. All port I/O goes to a
 * TcpTransport that works on this transport's buffer, while the RTU framing and checks come from
 * AbstractRtuTransport.
 */
package certa.modbus.client;

import java.io.IOException;

import org.slf4j.LoggerFactory;

/**
 * RTU frames on a TCP socket: the socket is TcpTransport's, sharing this transport's buffer.
 */
public class RtuOverTcpTransport extends AbstractRtuTransport {

    private final TcpTransport socket;

    public RtuOverTcpTransport(
            final String tcpAddress,
            final int tcpPort,
            final int connectTimeout,
            final int timeout,
            final int pause
    ) {
        super(timeout, pause, LoggerFactory.getLogger(RtuOverTcpTransport.class));
        // Only the port methods of this inner transport are called here, never its own buildFrame
        // or readResponse.
        socket = new TcpTransport(tcpAddress, tcpPort, null, 0, connectTimeout, timeout, pause, false);
        // With one shared array, the frame built here is what the socket sends, and the bytes it
        // reads land where readResponse checks them.
        socket.buffer = buffer;
    }

    @Override
    protected void openPort() throws IOException {
        socket.openPort();
    }

    @Override
    public void close() {
        socket.close();
    }

    @Override
    protected void clearInput() throws IOException {
        socket.clearInput();
    }

    @Override
    protected void sendData(int length) throws IOException {
        socket.sendData(length);
    }

    @Override
    protected boolean readToBuffer(int initialPosition, int expectedBytes, final ModbusClient client) throws IOException {
        // readResponse set expectedBytes on this object, while the socket has its own field, so
        // the value is passed on before each read.
        socket.expectedBytes = this.expectedBytes;
        return socket.readToBuffer(initialPosition, expectedBytes, client);
    }
}
