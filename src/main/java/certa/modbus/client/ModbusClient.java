package certa.modbus.client;

/**
 * Builds one request at a time as a PDU (function code at offset 0) and keeps the answer's PDU
 * that a transport puts back in its place.
 */
public class ModbusClient {
    public static final int RESULT_OK = 0;
    public static final int RESULT_TIMEOUT = 1;
    public static final int RESULT_BAD_RESPONSE = 2;
    public static final int RESULT_EXCEPTION = 3;

    public static final byte FN_READ_COILS = 1;
    public static final byte FN_READ_DISCRETE_INPUTS = 2;
    public static final byte FN_READ_HOLDING_REGISTERS = 3;
    public static final byte FN_READ_INPUT_REGISTERS = 4;
    public static final byte FN_WRITE_SINGLE_COIL = 5;
    public static final byte FN_WRITE_SINGLE_REGISTER = 6;

    /**
     * 253 bytes is the largest Modbus PDU. It holds the request, and after a valid answer the
     * answer replaces it.
     */
    final byte[] pdu = new byte[253];
    int pduSize;
    int expectedPduSize;
    int slaveAddress;
    /**
     * Until a request has been executed, the result reads as a timeout.
     */
    int result = RESULT_TIMEOUT;
    private int firstAddress;

    /**
     * Only the function code is written here; the caller fills bytes 1 to pduSize - 1.
     * expectedPduSize counts the answer's function code, and checkPdu requires that size exactly.
     */
    public void initCustomRequest(int slaveAddress, int pduSize, byte function, int expectedPduSize) {
        this.slaveAddress = slaveAddress;
        this.pduSize = pduSize;
        this.expectedPduSize = expectedPduSize;
        pdu[0] = function;
    }

    /**
     * The standard requests: an address and a count or value, each 16 bits.
     */
    private void initRequest(int slaveAddress, byte function, int address, int value, int expectedPduSize) {
        initCustomRequest(slaveAddress, 5, function, expectedPduSize);
        writeInt16ToPDU(1, address);
        writeInt16ToPDU(3, value);
        // Kept so the answer can be indexed by device address.
        firstAddress = address;
    }

    public void InitReadCoilsRequest(int slaveAddress, int address, int count) {
        // Function, byte count, then the bits packed eight to a byte: 9 inputs give 2 + 2 = 4.
        initRequest(slaveAddress, FN_READ_COILS, address, count, 2 + (count + 7) / 8);
    }

    public void InitReadDInputsRequest(int slaveAddress, int address, int count) {
        initRequest(slaveAddress, FN_READ_DISCRETE_INPUTS, address, count, 2 + (count + 7) / 8);
    }

    public void InitReadHoldingsRequest(int slaveAddress, int address, int count) {
        // Function, byte count, then two bytes per register: 75 registers give 2 + 150 = 152.
        initRequest(slaveAddress, FN_READ_HOLDING_REGISTERS, address, count, 2 + 2 * count);
    }

    public void InitReadInputsRequest(int slaveAddress, int address, int count) {
        initRequest(slaveAddress, FN_READ_INPUT_REGISTERS, address, count, 2 + 2 * count);
    }

    public void InitWriteCoilRequest(int slaveAddress, int address, boolean value) {
        // The answer echoes function, address and value: 5 bytes. A coil that is on is sent as
        // 0xFF00, one that is off as 0.
        initRequest(slaveAddress, FN_WRITE_SINGLE_COIL, address, value ? 0xFF00 : 0, 5);
    }

    public void InitWriteRegisterRequest(int slaveAddress, int address, int value) {
        initRequest(slaveAddress, FN_WRITE_SINGLE_REGISTER, address, value, 5);
    }

    public void writeByteToPDU(int offset, byte value) {
        pdu[offset] = value;
    }

    public void writeInt16ToPDU(int offset, int value) {
        pdu[offset] = (byte) (value >> 8);
        pdu[offset + 1] = (byte) value;
    }

    public int getResult() {
        return result;
    }

    public byte getFunction() {
        return pdu[0];
    }

    /**
     * Bit of a read coils or discrete inputs answer, by its address on the device.
     */
    public boolean getResponseBit(int address) {
        final int i = address - firstAddress;
        // The first address is bit 0 of pdu[2]: firstAddress + 10 is bit 2 of pdu[3].
        return (pdu[2 + i / 8] & (1 << (i % 8))) != 0;
    }

    /**
     * Register of a read holding or input registers answer, by its address on the device.
     */
    public int getResponseRegister(int address, boolean isSigned) {
        // Meaningful only after RESULT_OK, for an address the last read request covered.
        final int offset = 2 + 2 * (address - firstAddress);
        final int value = ((pdu[offset] & 0xFF) << 8) | (pdu[offset + 1] & 0xFF);
        // The short cast sign-extends: 0xFFF6 gives -10 when isSigned, and 65526 otherwise.
        return isSigned ? (short) value : value;
    }
}
