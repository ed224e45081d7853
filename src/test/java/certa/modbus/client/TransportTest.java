/*
 * Checks how the transports classify answers that a working controller would not send. A loopback
 * server thread answers each request it receives with whatever the test's reply function returns.
 * Each test asks for one holding register at address 10 with a single execute and checks the
 * result for a bad CRC, an exception answer, a mismatched MBAP header under strict and lenient
 * checks, and silence.
 */
package certa.modbus.client;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.function.Function;

import org.junit.jupiter.api.Test;

/**
 * Answers that the controller stand-in never gives, from a peer that sends what each test makes.
 */
class TransportTest {

    /**
     * Accepts one connection on a free loopback port and returns the port; the server closes when
     * its thread ends.
     */
    static int peer(final Function<byte[], byte[]> reply) throws IOException {
        final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        final Thread thread = new Thread(() -> {
            // try-with-resources closes both the server and the accepted socket.
            try (server; Socket socket = server.accept()) {
                final byte[] request = new byte[260];
                int read;
                // Each chunk read is treated as one whole request, and a null reply sends nothing.
                while ((read = socket.getInputStream().read(request)) > 0) {
                    final byte[] answer = reply.apply(Arrays.copyOf(request, read));
                    if (answer != null) {
                        socket.getOutputStream().write(answer);
                    }
                }
            } catch (IOException e) {
            }
        });
        thread.setDaemon(true);
        thread.start();
        return server.getLocalPort();
    }

    /** An MBAP answer to request, with the transaction id moved by shift. */
    static byte[] mbap(final byte[] request, final int shift, final int... pdu) {
        // Copies the request's header, so the answer echoes its transaction id and unit. shift is
        // added to the id's low byte, and byte 5 becomes the MBAP length of unit id plus PDU.
        final byte[] answer = Arrays.copyOf(request, 7 + pdu.length);
        answer[1] += shift;
        answer[5] = (byte) (pdu.length + 1);
        for (int i = 0; i < pdu.length; i++) {
            answer[7 + i] = (byte) pdu[i];
        }
        return answer;
    }

    static ModbusClient readRegister(final ModbusTransport transport) throws IOException {
        final ModbusClient client = new ModbusClient();
        // The expected answer PDU is function 3, byte count 2 and two data bytes.
        client.InitReadHoldingsRequest(1, 10, 1);
        try {
            transport.execute(client);
        } finally {
            transport.close();
        }
        return client;
    }

    static TcpTransport tcp(final int port, final boolean strict) {
        // Connect timeout 1000 ms, response timeout 300 ms and no pause.
        return new TcpTransport("localhost", port, null, 0, 1000, 300, 0, strict);
    }

    @Test
    void rtuAnswerWithBadCrcIsBad() throws IOException {
        // Slave 1, function 3, 2 bytes and value 5, then two CRC bytes. The low CRC byte is
        // inverted, so the length fits but the check fails.
        final byte[] answer = {1, 3, 2, 0, 5, 0, 0};
        final int crc = AbstractRtuTransport.crc16(answer, 5);
        answer[5] = (byte) ~crc;
        answer[6] = (byte) (crc >> 8);
        final int port = peer(request -> answer);
        assertEquals(ModbusClient.RESULT_BAD_RESPONSE,
                readRegister(new RtuOverTcpTransport("localhost", port, 1000, 300, 0)).getResult());
    }

    @Test
    void exceptionAnswerHasItsOwnResult() throws IOException {
        // 0x83 is function 3 with the exception bit set, followed by code 2.
        final int port = peer(request -> mbap(request, 0, 0x83, 2));
        assertEquals(ModbusClient.RESULT_EXCEPTION, readRegister(tcp(port, true)).getResult());
    }

    @Test
    void headerMismatchIsBadOnlyWhenStrict() throws IOException {
        // Shift 1 makes the transaction id one more than the one sent. The strict transport
        // rejects the answer, while the lenient one accepts the same PDU and register 10 reads 5.
        assertEquals(ModbusClient.RESULT_BAD_RESPONSE,
                readRegister(tcp(peer(request -> mbap(request, 1, 3, 2, 0, 5)), true)).getResult());
        final ModbusClient lenient = readRegister(tcp(peer(request -> mbap(request, 1, 3, 2, 0, 5)), false));
        assertEquals(ModbusClient.RESULT_OK, lenient.getResult());
        assertEquals(5, lenient.getResponseRegister(10, false));
    }

    @Test
    void silentPeerTimesOut() throws IOException {
        // With no answer, the header read gives up after the 300 ms response timeout.
        assertEquals(ModbusClient.RESULT_TIMEOUT, readRegister(tcp(peer(request -> null), true)).getResult());
    }
}
