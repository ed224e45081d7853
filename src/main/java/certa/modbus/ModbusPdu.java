package certa.modbus;

/**
 * Helpers for Modbus protocol data units.
 */
public class ModbusPdu {

    /**
     * Bytes as two hex digits each, separated by spaces: {1, 0x10} gives "01 10".
     */
    public static String toHex(byte[] data, int offset, int length) {
        StringBuilder sb = new StringBuilder(length * 3);
        for (int i = offset; i < offset + length; i++) {
            // The space goes only between bytes, so an empty range gives "". The & 0xFF keeps
            // negative bytes from printing sign-extended.
            if (sb.length() > 0)
                sb.append(' ');
            sb.append(String.format("%02X", data[i] & 0xFF));
        }
        return sb.toString();
    }
}
