/*
 * Encodes primitives and UTF-8 strings big-endian into an in-memory buffer through a
 * BufferedOutputStream, rethrowing any IOException as RuntimeException. Callers write their
 * fields, call commit to push all buffered bytes into the byte array, then call toBytes.
 */
package jaltaria;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

public final class PacketWriter implements DataSink {
	private OutputStream out = null;
	private ByteArrayOutputStream buffer = null;
	/**
	 * Reused by every write; eight bytes cover the widest value, a long.
	 */
	private byte[] scratch = new byte[8];
	private Charset charset = Charset.forName("UTF-8");
	
	public PacketWriter() {
		buffer = new ByteArrayOutputStream();
		out = new BufferedOutputStream(buffer);
	}
	
	@Override
	public final void writeByte(byte value) {
		try {
			scratch[0] = value;
			out.write(scratch,0,1);
		}
		catch(IOException ex) {
			throw new RuntimeException(ex);
		}
	}
	
	@Override
	public final void writeShort(short value) {
		try {
			scratch[0] = (byte) (value >> 8);
			scratch[1] = (byte) value;
			out.write(scratch,0,2);
		}
		catch(IOException ex) {
			throw new RuntimeException(ex);
		}
	}
	
	@Override
	public final void writeChar(char value) {
		try {
			// A char is written as two bytes, high byte first, exactly like a short.
			scratch[0] = (byte) (value >> 8);
			scratch[1] = (byte) value;
			out.write(scratch,0,2);
		}
		catch(IOException ex) {
			throw new RuntimeException(ex);
		}
	}
	
	@Override
	public final void writeInt(int value) {
		try {
			scratch[0] = (byte) (value >>> 24);
			scratch[1] = (byte) (value >> 16);
			scratch[2] = (byte) (value >> 8);
			scratch[3] = (byte) value;
			out.write(scratch,0,4);
		}
		catch(IOException ex) {
			throw new RuntimeException(ex);
		}
	}
	
	@Override
	public final void writeLong(long value) {
		try {
			// Most significant byte first; for example 1L becomes seven 0 bytes followed by 1.
			scratch[0] = (byte) (value >> 56 & 0xff);
			scratch[1] = (byte) (value >> 48 & 0xff);
			scratch[2] = (byte) (value >> 40 & 0xff);
			scratch[3] = (byte) (value >> 32 & 0xff);
			scratch[4] = (byte) (value >> 24 & 0xff);
			scratch[5] = (byte) (value >> 16 & 0xff);
			scratch[6] = (byte) (value >> 8 & 0xff);
			scratch[7] = (byte) (value & 0xff);
			out.write(scratch,0,8);	
		}
		catch(IOException ex) {
			throw new RuntimeException(ex);
		}
	}
	
	@Override
	public final void writeFloat(float value) {
		// Floats and doubles go out as their raw IEEE bit patterns through the int and long
		// encoders.
		writeInt(Float.floatToIntBits(value));
	}
	
	@Override
	public final void writeDouble(double value) {
		writeLong(Double.doubleToLongBits(value));
	}
	
	@Override
	public final void writeBoolean(boolean value) {
		writeByte(value ? (byte) 1 : (byte) 0);
	}
	
	@Override
	public final void writeString(String value) {
		try {
			// The length prefix is the UTF-8 byte count, not the char count; "é" gives length 2.
			byte[] data = value.getBytes(charset);
			int length = data.length;
			writeInt(length);
			out.write(data,0,length);
		}
		catch(IOException ex) {
			throw new RuntimeException(ex);
		}
	}

	@Override
	public final void commit() {
		try {
			out.close();
			byte[] data = buffer.toByteArray();
			buffer = new ByteArrayOutputStream();
			out = new BufferedOutputStream(buffer);
			try {
				out.write(data, 0, data.length);
			}
			finally {
				out.close();
			}
		}
		catch(IOException ex) {
			throw new RuntimeException(ex);
		}
	}
	
	@Override
	public final byte[] toBytes() {
		return buffer.toByteArray();
	}
}
