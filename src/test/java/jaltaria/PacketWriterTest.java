/*
 * Checks that PacketWriter, used through DataSink, writes every primitive byte for byte as
 * DataOutputStream does, committing before reading out with toBytes. Strings are the exception.
 */
package jaltaria;

import static org.junit.Assert.assertArrayEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.Test;

public class PacketWriterTest {
	@Test
	public void encodesEachTypeAsDataOutputStreamDoes() throws Exception {
		DataSink writer = new PacketWriter();
		writer.writeByte((byte) -2);
		writer.writeShort((short) -300);
		writer.writeChar('\u20ac');
		writer.writeInt(-70000);
		writer.writeLong(-5000000000L);
		writer.writeFloat(1.25f);
		writer.writeDouble(-2.5);
		writer.writeBoolean(true);
		writer.writeBoolean(false);
		writer.writeString("h\u00e9");
		writer.commit();
		
		ByteArrayOutputStream expected = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(expected);
		out.writeByte(-2);
		out.writeShort(-300);
		out.writeChar('\u20ac');
		out.writeInt(-70000);
		out.writeLong(-5000000000L);
		out.writeFloat(1.25f);
		out.writeDouble(-2.5);
		out.writeBoolean(true);
		out.writeBoolean(false);
		// writeString is matched by an int byte count and UTF-8 bytes, not by writeUTF's short
		// length; "hé" takes 3 bytes because é encodes as two.
		out.writeInt(3);
		out.write("h\u00e9".getBytes("UTF-8"));
		assertArrayEquals(expected.toByteArray(), writer.toBytes());
	}
}
