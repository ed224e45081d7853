/*
 * Holds one Modbus data point: the last value read with a flag telling whether that read
 * succeeded, plus a pending value to write.
 */
package certa.spider.tool;

import certa.modbus.client.ModbusClient;

class Register {
	private boolean good = false;
	private int value = 0;
	protected boolean needWrite = false;
	protected int valueToWrite = 0;
	
	public boolean isGood() {
		return good;
	}
	
	public int getValue() {
		return value;
	}
	
	public boolean isWriting() {
		return needWrite;
	}
	
	public int writingValue() {
		return valueToWrite;
	}

	public void writeValue(int value) {
		needWrite = true;
		this.valueToWrite = value; 
	}
	
	
	/**
	 * Called after a request completes; regIndex picks the point within the response. On failure
	 * the old value is kept and only good drops, and replies to other function codes leave the
	 * value unchanged.
	 */
	protected void updateValue(ModbusClient client, int regIndex, boolean isSigned) {
		good = (client.getResult() == ModbusClient.RESULT_OK);
		final int function = client.getFunction();
		if (good) {
			// read discrete inputs (2) or coils (1)
			if ((function == ModbusClient.FN_READ_DISCRETE_INPUTS)
					|| (function == ModbusClient.FN_READ_COILS)) {
				value = client.getResponseBit(regIndex) ? 1 : 0;
			}
			// read input registers (4) or holding registers (3)
			if ((function == ModbusClient.FN_READ_INPUT_REGISTERS)
					|| (function == ModbusClient.FN_READ_HOLDING_REGISTERS)) {
				value = client.getResponseRegister(regIndex, isSigned);
			}
		}		
	}
}
