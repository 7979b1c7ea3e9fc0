/*
 * Records probe hits from instrumented code into fixed-size static arrays and serves them over a
 * TCP socket to one client at a time. The static initializer binds the server socket and starts a
 * daemon thread running run(), which reads one-byte commands: 1 sizes and clears the buffers, 2
 * resets the cursor and starts recording, 3 stops it, 4 and 5 dump recorded ids and values, and 6
 * to 8 query single recorded values by slot index and element key. The instrument methods claim
 * slots through the shared atomic cursor while enabled is set, so command 1 must come before
 * command 2 for anything to be stored. Replies to 4, 5, 7 and 8 are a 1 byte, a big-endian length
 * and a PacketWriter payload.
 */
package jaltaria;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;

public class Instrument implements Runnable {
	/**
	 * Read by every instrument call; volatile so a start or stop from the listener thread is seen
	 * by recording threads without locking.
	 */
	private static volatile boolean enabled = false;
	/**
	 * Number of usable slots; the instrument methods compare a claimed index against this, not
	 * against the array lengths.
	 */
	private static int capacity = 0;
	private static int[] threadIds = null;
	private static int[] probeIds = null;
	/**
	 * One entry per slot: null for a bare probe, a one-element array for a single value, or the
	 * caller's own array.
	 */
	private static Object[][] values = null;
	/**
	 * Next slot to hand out; getAndIncrement keeps counting past capacity, so after a run it holds
	 * the total number of hits, dropped ones included.
	 */
	private static AtomicInteger cursor = new AtomicInteger(0);
	/**
	 * Set once any hit finds no free slot; dumps then send capacity entries and also report the
	 * full hit count.
	 */
	private static volatile boolean overflowed = false;
	
	private static ServerSocket serverSocket = null;
	
	static {
		try {
			// Address and port come from fixed-width string constants trimmed of padding; any
			// failure here is printed and leaves the class usable but with no listener.
			String address = "ADDRESS                                                         ".trim();
			int port = Integer.parseInt("PORT    ".trim());
			InetAddress bindAddress = InetAddress.getByName(address);
			// Allows a backlog of 16 pending connections, bound to the given address only.
			serverSocket = new ServerSocket(port,16,bindAddress);
			serverSocket.setSoTimeout(0);
			Thread thread = new Thread(new Instrument());
			thread.setPriority(Thread.NORM_PRIORITY + 1);
			// Daemon, so the listener never keeps the JVM running.
			thread.setDaemon(true);
			thread.start();
		}catch(Exception ex) {
			System.err.println("Instrumentation Socket Listener Error - "+ex.getMessage());
		}
	}
	
	@Override
	public void run() {
		// The outer loop resumes accepting after an accept error; the inner loop serves one
		// connection until command 0 or an exception.
		while(true) {
			try {
				while(true) {
					Socket socket = serverSocket.accept();
					try {
						try {
							InputStream in = socket.getInputStream();
							OutputStream out = socket.getOutputStream();
							while(true) {
								// A closed stream returns -1, which reaches the invalid-command
								// branch, so the exception closes the socket.
								int command = in.read();
								// command 0 ends the session
								if(command == 0) 
									break;
								if(command == 1) {
									int count = readInt(in);
									if(count < 0) {
										throw new Exception("Invalid Capacity "+count);
									}
									// New arrays are made only when a length differs; otherwise
									// the existing ones are cleared in place. Allocating into
									// locals first leaves the old buffers untouched if allocation
									// fails.
									if(threadIds == null || threadIds.length != count || probeIds == null || probeIds.length != count || values == null || values.length != count) {	
										int[] newThreadIds;
										int[] newProbeIds;
										Object[][] newValues;
										try {
											newThreadIds = new int[count];
											newProbeIds = new int[count];
											newValues = new Object[count][];
										}
										catch(OutOfMemoryError err) {
											// OutOfMemoryError becomes an Exception so the
											// per-connection handler reports it and the listener
											// keeps running.
											throw new Exception("Unable to allocate capacity "+count);
										}
										threadIds = newThreadIds;
										probeIds = newProbeIds;
										values = newValues;
									}
									else {
										for(int i=0;i<count;i++) {
											threadIds[i] = 0;
											probeIds[i] = 0;
											values[i] = null;
										}
									}
									capacity = count;
									// Each control command is acknowledged with a single 0 byte.
									out.write(0);
									out.flush();
								}
								else if(command == 2) {
									// Cursor and overflow flag are reset before enabling so the
									// first hit of the run lands in slot 0.
									cursor.set(0);
									overflowed = false;
									enabled = true;
									out.write(0);
									out.flush();
								}
								else if(command == 3) {
									enabled = false;
									out.write(0);
									out.flush();
								}
								else if(command == 4) {
									DataSink writer = new PacketWriter();
									int size = cursor.get();
									// Sends the cursor value when nothing was dropped, otherwise
									// capacity. Example: capacity 100 with 130 hits gives count
									// 100, overflowed true, and 130 written after the id pairs.
									int count = (!overflowed && size <= capacity) ? size : capacity;
									writer.writeInt(count);
									for(int i=0;i<count;i++) {
										writer.writeInt(threadIds[i]);
										writer.writeInt(probeIds[i]);
									}
									writer.writeBoolean(overflowed);
									if(overflowed) {
										writer.writeInt(size);
									}
									writer.commit();
									byte[] data = writer.toBytes();
									out.write(1);
									writeInt(out, data.length);
									out.write(data);
									out.flush();
								}
								else if(command == 5) {
									DataSink writer = new PacketWriter();
									writer.writeInt(1);
									int size = cursor.get();
									int count = (!overflowed && size <= capacity) ? size : capacity;
									writer.writeInt(count);
									for(int i=0;i<count;i++) {
										Object[] vals = values[i];
										if(vals != null) {
											int length = vals.length;
											// Each entry is a short element count, or -1 when the
											// probe carried no values, then per element a tag byte
											// 0 to 10 and its payload; a value array longer than
											// 32767 would wrap in this cast.
											writer.writeShort((short) length);
											for(int j=0;j<length;j++) {
												Object val = vals[j];
												if(val == null) {
													writer.writeByte((byte) 0);
												}
												else if(val instanceof Byte) {
													writer.writeByte((byte) 1);
													writer.writeByte(((Byte) val).byteValue());
												}
												else if(val instanceof Short) {
													writer.writeByte((byte) 2);
													writer.writeShort(((Short) val).shortValue());
												}
												else if(val instanceof Integer) {
													writer.writeByte((byte) 3);
													writer.writeInt(((Integer) val).intValue());
												}
												else if(val instanceof Long) {
													writer.writeByte((byte) 4);
													writer.writeLong(((Long) val).longValue());
												}
												else if(val instanceof Character) {
													writer.writeByte((byte) 5);
													writer.writeChar(((Character) val).charValue());
												}
												else if(val instanceof Float) {
													writer.writeByte((byte) 6);
													writer.writeFloat(((Float) val).floatValue());
												}
												else if(val instanceof Double) {
													writer.writeByte((byte) 7);
													writer.writeDouble(((Double) val).doubleValue());
												}
												else if(val instanceof Boolean) {
													writer.writeByte((byte) 8);
													writer.writeBoolean(((Boolean) val).booleanValue());
												}
												else if(val instanceof String) {
													writer.writeByte((byte) 9);
													// Strings send their identity hash and their text;
													// any other object type sends only its identity
													// hash.
													writer.writeInt(System.identityHashCode(val));
													writer.writeString((String) val);
												}
												else {
													writer.writeByte((byte) 10);
													writer.writeInt(System.identityHashCode(val));
												}
											}
										}
										else {
											writer.writeShort((short) -1);
										}
									}
									writer.commit();
									byte[] data = writer.toBytes();
									out.write(1);
									writeInt(out, data.length);
									out.write(data);
									out.flush();
								}
								else if(command == 6) {
									int index1 = readInt(in);
									int key1 = readInt(in);
									int index2 = readInt(in);
									int key2 = readInt(in);
									// Reference comparison, so this reports whether both slots
									// hold the same instance, not equal contents; a bad index or
									// key throws and ends the session.
									boolean isSame = (valueAt(index1, key1) == valueAt(index2, key2));
									out.write(1);
									// This reply is a 1 byte and then the int 1 or 0, with no
									// length prefix.
									writeInt(out, (isSame) ? 1 : 0);
									out.flush();
								}
								else if(command == 7) {
									int index = readInt(in);
									int key = readInt(in);
									Object object = valueAt(index, key);
									DataSink writer = new PacketWriter();
									Class<?> cls = object.getClass();
									// Only the runtime class name is sent.
									writer.writeString(cls.getName());
									writer.commit();
									byte[] data = writer.toBytes();
									out.write(1);
									writeInt(out, data.length);
									out.write(data);
									out.flush();
								}
								else if(command == 8) {
									int index = readInt(in);
									int key = readInt(in);
									Object object = valueAt(index, key);
									DataSink writer = new PacketWriter();
									Class<?> cls = object.getClass();
									writer.writeString(cls.getName());
									// The class name is followed by the full superclass and
									// interface tree written by writeHierarchy.
									writeHierarchy(cls,writer);
									writer.commit();
									byte[] data = writer.toBytes();
									out.write(1);
									writeInt(out, data.length);
									out.write(data);
									out.flush();
								}
								else {
									throw new Exception("Invalid Command "+command);
								}
							}
						}
						finally {
							socket.close();
						}
					}
					catch(Exception ex) {
						// Per-connection errors go to standard output and the loop returns to
						// accept.
						System.out.println("Instrumentation Error - "+ex.getMessage());
					}
				}
			}
			catch (Exception ex) {
				System.err.println("Instrumentation Socket Error - "+ex.getMessage());
			}
		}
	}
	
	private static Object valueAt(int index, int key) throws Exception {
		// Reads the field once so the bounds check and the lookup use the same array even if
		// command 1 replaces it meanwhile.
		Object[][] current = values;
		if(current == null || index < 0 || index >= current.length || current[index] == null || key < 0 || key >= current[index].length) {
			throw new Exception("Invalid Value Index "+index+":"+key);
		}
		return current[index][key];
	}
	
	/**
	 * Depth first: a flag and the superclass name followed by that superclass's own tree, then the
	 * interface count and each interface name followed by its tree. Example: a class extending
	 * Object with no interfaces yields true, Object's name, false, 0 for Object, then 0.
	 */
	private static void writeHierarchy(Class<?> cls, DataSink writer) {
		Class<?> next = cls.getSuperclass();
		if(next != null) {
			writer.writeBoolean(true);
			writer.writeString(next.getName());
			writeHierarchy(next,writer);
		}
		else {
			writer.writeBoolean(false);
		}
		Class<?>[] interfaces = cls.getInterfaces();
		writer.writeInt(interfaces.length);
		for(int i=0;i<interfaces.length;i++) {
			Class<?> interfce = interfaces[i];
			writer.writeString(interfce.getName());
			writeHierarchy(interfce,writer);
		}
	}
	
	/**
	 * Loops because read may return fewer than four bytes; end of stream before all four arrive
	 * throws IOException. Bytes are combined big-endian.
	 */
	private static int readInt(InputStream stream) throws IOException
    {
        byte[] buffer = new byte[4];
        int length = buffer.length;
        int read = 0;
        int offset = 0;
        while(offset < length) {
        	read = stream.read(buffer, offset, length - offset);
        	if(read != -1) {
        		offset = offset + read;
        	}
        	else {
        		throw new IOException("Unable to read stream completely");
        	}
        }
        return ((buffer[0] & 0xff) << 24) | ((buffer[1] & 0xff) << 16) | ((buffer[2] & 0xff) << 8) | (buffer[3] & 0xff);
    }
	
	/**
	 * Big-endian, the same byte order readInt expects.
	 */
	private static void writeInt(OutputStream stream, int value) throws IOException
    {
        byte[] buffer = new byte[4];
        buffer[0] = (byte) (value >>> 24);
        buffer[1] = (byte) (value >> 16);
        buffer[2] = (byte) (value >> 8);
        buffer[3] = (byte) value;
        stream.write(buffer);
    }
	
	/**
	 * Bare probe hit: records thread and probe id with no value; the thread id is narrowed to int.
	 */
	public static void instrument(int probeId) {
		if(enabled) {
			// getAndIncrement gives each concurrent caller its own slot without locking.
			int index = cursor.getAndIncrement();
			if(index < capacity) {
				int thread = (int) Thread.currentThread().getId();
				threadIds[index] = thread;
				probeIds[index] = probeId;
				values[index] = null;
			}
			else {
				overflowed = true;
			}
		}
	}
	
	/**
	 * Wraps the single value in a one-element array so dumps treat it as a list of length 1.
	 */
	public static void instrument(int probeId, Object value) {
		if(enabled) {
			int index = cursor.getAndIncrement();
			if(index < capacity) {
				int thread = (int) Thread.currentThread().getId();
				threadIds[index] = thread;
				probeIds[index] = probeId;
				values[index] = new Object[]{value};
			}
			else {
				overflowed = true;
			}
		}
	}
	
	public static void instrument(int probeId, Object[] value) {
		if(enabled) {
			int index = cursor.getAndIncrement();
			if(index < capacity) {
				int thread = (int) Thread.currentThread().getId();
				threadIds[index] = thread;
				probeIds[index] = probeId;
				// Stores the caller's array reference, so later changes to its elements show up in
				// dumps and lookups.
				values[index] = value;
			}
			else {
				overflowed = true;
			}
		}
	}
	
	/**
	 * Returns the claimed slot, or -1 when disabled or full, for later use with
	 * instrumentCursorIndexObject.
	 */
	public static int instrumentCursor(int probeId, Object[] value) {
		if(enabled) {
			int index = cursor.getAndIncrement();
			if(index < capacity) {
				int thread = (int) Thread.currentThread().getId();
				threadIds[index] = thread;
				probeIds[index] = probeId;
				values[index] = value;
				return index;
			}
			else {
				overflowed = true;
				return -1;
			}
		}
		return -1;
	}
	
	/**
	 * Sets element key of the array recorded at that slot; -1 from instrumentCursor makes this a
	 * no-op. The parameter shadows the static cursor field.
	 */
	public static void instrumentCursorIndexObject(int cursor, int key, Object value) {
		if(cursor != -1) {
			values[cursor][key] = value;
		}
	}
}
