/*
 * Runs one full listener session by hand: it loads a patched Instrument, then sends one-byte
 * commands with big-endian int arguments. Capacity (1), start (2) and stop (3) are each answered
 * by a single byte. Trace (4), values (5), class name (7) and hierarchy (8) are answered by a
 * byte, a length and a packet; compare (6) is answered by a byte and an int. Probe calls go
 * through reflection between start and stop, so their records fall inside the recording. Command 0
 * closes the session.
 */
package jaltaria;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;

/*
 * The example host: does the instrumenting tool's part, which is not part of this project, and no more.
 * It patches the address and port into Instrument.class, loads it, calls its probes as a traced program
 * would, and drives the listener over its socket.
 * java -cp target/classes:target/test-classes jaltaria.ExampleHost ADDRESS PORT CAPACITY VALUE...
 */
public class ExampleHost {
	public static void main(String[] args) throws Exception {
		// At least one VALUE is needed because values[0] is passed to the cursor probe further
		// down.
		if(args.length < 4) {
			System.err.println("Usage: ExampleHost ADDRESS PORT CAPACITY VALUE...");
			System.exit(2);
		}
		Class<?> instrument = load(args[0], args[1]);
		Object[] values = new Object[args.length - 3];
		for(int i=0;i<values.length;i++) {
			values[i] = parse(args[i + 3]);
		}
		try {
			Socket socket = new Socket(args[0], Integer.parseInt(args[1]));
			try {
				// Every acknowledgement is read before the next command is sent, which keeps
				// requests and replies in step on the one socket.
				send(socket, 1, Integer.parseInt(args[2])).readByte();
				send(socket, 2).readByte();
				// Probe ids count up from 1 in call order; with two values, the single-value
				// probes get 1 and 2, the no-value probe 3, the array probe 4 and the cursor probe
				// 5.
				int id = 1;
				for(Object value : values) {
					instrument.getMethod("instrument", int.class, Object.class).invoke(null, id++, value);
				}
				instrument.getMethod("instrument", int.class).invoke(null, id++);
				instrument.getMethod("instrument", int.class, Object[].class).invoke(null, id++, values);
				// The returned cursor is passed straight to the int parameter of the fill probe,
				// which reflection unboxes; fill writes values[0] into slot 0 of that record.
				Object cursor = instrument.getMethod("instrumentCursor", int.class, Object[].class).invoke(null, id++, new Object[1]);
				instrument.getMethod("instrumentCursorIndexObject", int.class, int.class, Object.class).invoke(null, cursor, 0, values[0]);
				send(socket, 3).readByte();
				
				// The trace packet holds a count, then a thread id and a probe id for each record,
				// then an overflow flag with a total call count when set.
				DataInputStream trace = packet(send(socket, 4));
				int count = trace.readInt();
				for(int i=0;i<count;i++) {
					System.out.println("record " + i + ": thread " + trace.readInt() + ", probe " + trace.readInt());
				}
				System.out.println(trace.readBoolean() ? "overflowed, " + trace.readInt() + " probe calls in all" : "not overflowed");
				
				DataInputStream data = packet(send(socket, 5));
				data.readInt();
				count = data.readInt();
				for(int i=0;i<count;i++) {
					// A length of -1 marks a record with no values, and the inner loop then runs
					// zero times.
					short length = data.readShort();
					System.out.println("values of record " + i + ":" + (length == -1 ? " none" : ""));
					for(int j=0;j<length;j++) {
						System.out.println("  " + readValue(data));
					}
				}
				
				// The four ints are record and value index pairs: here value 0 of record 0 is
				// compared with value 0 of record 1, that is the first two VALUE arguments.
				DataInputStream compare = send(socket, 6, 0, 0, 1, 0);
				compare.readByte();
				System.out.println("first two values are the same object: " + (compare.readInt() == 1));
				System.out.println("class name of the first value: " + readString(packet(send(socket, 7, 0, 0))));
				DataInputStream hierarchy = packet(send(socket, 8, 0, 0));
				System.out.println("class hierarchy of " + readString(hierarchy) + ":");
				printHierarchy(hierarchy, "  ");
				// No reply is read, because the listener closes the session after command 0.
				send(socket, 0);
			}
			finally {
				socket.close();
			}
		}
		catch(IOException ex) {
			// A closed session makes the next read fail with EOFException, which is an
			// IOException.
			System.err.println("The listener refused the request and closed the session (" + ex + ")");
			System.exit(1);
		}
	}
	
	/** Writes address and port over the placeholders of Instrument.class and loads and initialises it in a class loader of its own. */
	public static Class<?> load(String address, String port) throws Exception {
		// Paths.get on the resource URI requires Instrument.class to be a plain file rather than a
		// jar entry.
		final byte[] code = Files.readAllBytes(Paths.get(ExampleHost.class.getResource("Instrument.class").toURI()));
		// The placeholders are padded with spaces to 64 and 8 bytes, so an address or port has to
		// fit in that many bytes.
		patch(code, "ADDRESS", 64, address);
		patch(code, "PORT", 8, port);
		// Defining the class in the loader's initialiser lets findLoadedClass return the patched
		// copy before loadClass delegates to the parent, which would return the unpatched one;
		// each call to load gets a separate class with its own static state.
		ClassLoader loader = new ClassLoader(ExampleHost.class.getClassLoader()) {
			{
				defineClass("jaltaria.Instrument", code, 0, code.length);
			}
		};
		// Passing true runs Instrument's static initialiser now rather than at the first probe
		// call.
		return Class.forName("jaltaria.Instrument", true, loader);
	}
	
	private static void patch(byte[] code, String placeholder, int length, String value) throws Exception {
		// ISO-8859-1 maps each byte to one char, so the string index is also the byte offset; for
		// example "PORT" is searched for as "PORT" followed by four spaces.
		int at = new String(code, "ISO-8859-1").indexOf(String.format("%-" + length + "s", placeholder));
		byte[] bytes = String.format("%-" + length + "s", value).getBytes("UTF-8");
		// String.format pads but never truncates, so a value that is too long, or one whose UTF-8
		// form uses multibyte characters, ends up longer than length.
		if(bytes.length != length) {
			throw new IllegalArgumentException("'" + value + "' does not fit in " + length + " bytes");
		}
		System.arraycopy(bytes, 0, code, at, length);
	}
	
	/** Sends one command with its int arguments; the reply is read from the stream returned. */
	public static DataInputStream send(Socket socket, int command, int... ints) throws IOException {
		// DataInputStream does no buffering, so wrapping the socket stream anew on each call loses
		// no bytes that were read ahead.
		DataOutputStream out = new DataOutputStream(socket.getOutputStream());
		out.writeByte(command);
		for(int value : ints) {
			out.writeInt(value);
		}
		out.flush();
		return new DataInputStream(socket.getInputStream());
	}
	
	/** Reads a reply of byte 1, int length and a packet, and returns the packet. */
	public static DataInputStream packet(DataInputStream in) throws IOException {
		// The status byte is discarded, and the length-prefixed body is read fully into memory.
		in.readByte();
		byte[] data = new byte[in.readInt()];
		in.readFully(data);
		return new DataInputStream(new ByteArrayInputStream(data));
	}
	
	public static String readString(DataInputStream in) throws IOException {
		// A string is an int byte count followed by that many UTF-8 bytes, the layout that
		// PacketWriter.writeString produces.
		byte[] data = new byte[in.readInt()];
		in.readFully(data);
		return new String(data, "UTF-8");
	}
	
	private static String readValue(DataInputStream in) throws IOException {
		// Tags 0 to 8 carry null and primitives, tag 9 carries a String with its identity hash and
		// text, and any other tag carries an object's identity hash only; for example tag 3
		// followed by 7 prints "int 7".
		int tag = in.readByte();
		switch(tag) {
			case 0: return "null";
			case 1: return "byte " + in.readByte();
			case 2: return "short " + in.readShort();
			case 3: return "int " + in.readInt();
			case 4: return "long " + in.readLong();
			case 5: return "char " + in.readChar();
			case 6: return "float " + in.readFloat();
			case 7: return "double " + in.readDouble();
			case 8: return "boolean " + in.readBoolean();
			case 9: return "String @" + Integer.toHexString(in.readInt()) + " \"" + readString(in) + "\"";
			default: return "object @" + Integer.toHexString(in.readInt());
		}
	}
	
	private static void printHierarchy(DataInputStream in, String indent) throws IOException {
		// Each level is a superclass flag with that superclass's name and nested hierarchy, then
		// an interface count with each interface's name and nested hierarchy.
		if(in.readBoolean()) {
			System.out.println(indent + "extends " + readString(in));
			printHierarchy(in, indent + "  ");
		}
		int count = in.readInt();
		for(int i=0;i<count;i++) {
			System.out.println(indent + "implements " + readString(in));
			printHierarchy(in, indent + "  ");
		}
	}
	
	private static Object parse(String text) {
		// "-3" becomes an Integer and ".5" a Double, while "1." and "1e3" remain Strings because
		// the decimal pattern needs at least one digit after the point.
		if(text.matches("-?\\d+")) {
			return Integer.valueOf(text);
		}
		if(text.matches("-?\\d*\\.\\d+")) {
			return Double.valueOf(text);
		}
		if(text.equals("true") || text.equals("false")) {
			return Boolean.valueOf(text);
		}
		return text;
	}
}
