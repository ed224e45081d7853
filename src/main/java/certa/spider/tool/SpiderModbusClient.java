/*
 * Adds two device-specific Modbus requests to the generic client, each built as a custom request
 * with its own function code and payload bytes.
 */
package certa.spider.tool;

import certa.modbus.client.ModbusClient;

public class SpiderModbusClient extends ModbusClient {
	
	public final static byte EXT_FN_SET_CALIBRATION_MODE = 77;
	public final static byte EXT_FN_READ_WRITE_EEPROM = 78;

	public void InitSetCalibrationModeRequest(int slaveAddress, int udValue, boolean enable) {
		initCustomRequest(slaveAddress, 4, EXT_FN_SET_CALIBRATION_MODE, 4);
		// The payload goes at PDU offset 1 as a 16-bit value and at offset 3 as a flag of 1 or 0.
		writeInt16ToPDU(1, udValue);
		writeByteToPDU(3, enable ? (byte)1 : (byte)0);	
	}

	public void InitLoadSaveRequest(int slaveAddress, boolean write) {
		initCustomRequest(slaveAddress, 2, EXT_FN_READ_WRITE_EEPROM, 2);
		writeByteToPDU(1, write ? (byte)1 : (byte)0);	
	}
		
	
}
