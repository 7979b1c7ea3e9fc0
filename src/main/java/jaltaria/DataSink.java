/*
 * Declares a sink that takes primitives and strings one at a time; an implementation such as
 * PacketWriter is committed and then read out whole through toBytes.
 */
package jaltaria;

public interface DataSink {
	public void writeByte(byte value);
	
	public void writeShort(short value);
	
	public void writeChar(char value);
	
	public void writeInt(int value);
	
	public void writeLong(long value);
	
	public void writeFloat(float value);
	
	public void writeDouble(double value);
	
	public void writeBoolean(boolean value);
	
	public void writeString(String value);
	
	public void commit();
	
	public byte[] toBytes();
}
