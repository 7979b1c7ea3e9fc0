/*
 * Tests the listener of a single Instrument copy, loaded once on a free local port, over a new
 * socket session for each test. begin sets the capacity and starts recording, the probes are then
 * called by reflection on the test thread, and stopAndFetch stops recording and reads one reply
 * packet. The assertions check the byte layout of each reply as well as how the listener handles
 * overflow, stopped recording, cursor slots and bad requests.
 */
package jaltaria;

import static jaltaria.ExampleHost.packet;
import static jaltaria.ExampleHost.readString;
import static jaltaria.ExampleHost.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class InstrumentTest {
	/**
	 * Sample extends Base, which implements Runnable, giving a known superclass chain with one
	 * interface for the hierarchy test.
	 */
	static class Base implements Runnable {
		public void run() {}
	}
	
	static class Sample extends Base {}
	
	private static int port;
	private static Method none, single, array, cursor, fill;
	/**
	 * The probes run on this thread through Method.invoke, so every record should carry this id
	 * narrowed to the int that the trace holds.
	 */
	private static final int thread = (int) Thread.currentThread().getId();
	private Socket socket;
	
	@BeforeClass
	public static void load() throws Exception {
		// Port 0 makes the system choose a free port, which is released again so that the
		// Instrument listener can bind to it.
		ServerSocket free = new ServerSocket(0);
		port = free.getLocalPort();
		free.close();
		Class<?> instrument = ExampleHost.load("127.0.0.1", String.valueOf(port));
		none = instrument.getMethod("instrument", int.class);
		single = instrument.getMethod("instrument", int.class, Object.class);
		array = instrument.getMethod("instrument", int.class, Object[].class);
		cursor = instrument.getMethod("instrumentCursor", int.class, Object[].class);
		fill = instrument.getMethod("instrumentCursorIndexObject", int.class, int.class, Object.class);
	}
	
	private void begin(int capacity) throws IOException {
		socket = new Socket("127.0.0.1", port);
		// The timeout makes a missing reply fail the test instead of blocking it.
		socket.setSoTimeout(5000);
		assertEquals(0, send(socket, 1, capacity).readByte());
		assertEquals(0, send(socket, 2).readByte());
	}
	
	private DataInputStream stopAndFetch(int command, int... ints) throws IOException {
		assertEquals(0, send(socket, 3).readByte());
		return packet(send(socket, command, ints));
	}
	
	@After
	public void end() throws IOException {
		if(socket != null) {
			socket.close();
		}
	}
	
	@Test
	public void capacityStartAndStopAreAcknowledged() throws Exception {
		begin(4);
		assertEquals(0, send(socket, 3).readByte());
		send(socket, 0);
		// Command 0 gets no reply; reading -1 shows that the listener has closed the connection.
		assertEquals(-1, socket.getInputStream().read());
	}
	
	@Test
	public void traceHoldsThreadAndProbeOfEachCall() throws Exception {
		begin(4);
		none.invoke(null, 11);
		single.invoke(null, 12, "x");
		DataInputStream trace = stopAndFetch(4);
		assertEquals(2, trace.readInt());
		assertEquals(thread, trace.readInt());
		assertEquals(11, trace.readInt());
		assertEquals(thread, trace.readInt());
		assertEquals(12, trace.readInt());
		assertFalse(trace.readBoolean());
		// Command 1 is also acknowledged after recording has stopped.
		assertEquals(0, send(socket, 1, 1).readByte());
		assertEquals(1, packet(send(socket, 4)).readInt());
	}
	
	@Test
	public void valuesCoverEveryTagAndARecordWithout() throws Exception {
		begin(2);
		String text = "text";
		Object other = new Object();
		// There is one value for each of tags 0 to 9 plus a plain Object, so record 0 holds eleven
		// values.
		array.invoke(null, 1, new Object[]{null, (byte) 1, (short) 2, 3, 4L, 'c', 5.5f, 6.5, true, text, other});
		none.invoke(null, 2);
		DataInputStream values = stopAndFetch(5);
		assertEquals(1, values.readInt());
		// The count is two records, from the array probe and the no-value probe.
		assertEquals(2, values.readInt());
		assertEquals(11, values.readShort());
		assertEquals(0, values.readByte());
		assertEquals(1, values.readByte());
		assertEquals(1, values.readByte());
		assertEquals(2, values.readByte());
		assertEquals(2, values.readShort());
		assertEquals(3, values.readByte());
		assertEquals(3, values.readInt());
		assertEquals(4, values.readByte());
		assertEquals(4L, values.readLong());
		assertEquals(5, values.readByte());
		assertEquals('c', values.readChar());
		assertEquals(6, values.readByte());
		assertEquals(5.5f, values.readFloat(), 0);
		assertEquals(7, values.readByte());
		assertEquals(6.5, values.readDouble(), 0);
		assertEquals(8, values.readByte());
		assertTrue(values.readBoolean());
		assertEquals(9, values.readByte());
		// Strings and other objects carry System.identityHashCode, which lets the reader tell
		// objects apart by identity.
		assertEquals(System.identityHashCode(text), values.readInt());
		assertEquals(text, readString(values));
		assertEquals(10, values.readByte());
		assertEquals(System.identityHashCode(other), values.readInt());
		// The no-value probe's record is written as length -1 with nothing after it.
		assertEquals(-1, values.readShort());
	}
	
	@Test
	public void compareTellsTheSameObjectFromAnEqualOne() throws Exception {
		begin(1);
		String text = "same";
		// The first two elements are the same reference, while the third is an equal but distinct
		// String.
		array.invoke(null, 1, new Object[]{text, text, new String(text)});
		assertEquals(0, send(socket, 3).readByte());
		DataInputStream same = send(socket, 6, 0, 0, 0, 1);
		// Compare replies start with byte 1 rather than the 0 that commands 1 to 3 return.
		assertEquals(1, same.readByte());
		assertEquals(1, same.readInt());
		DataInputStream equal = send(socket, 6, 0, 0, 0, 2);
		assertEquals(1, equal.readByte());
		assertEquals(0, equal.readInt());
	}
	
	@Test
	public void classNameOfAValue() throws Exception {
		begin(1);
		single.invoke(null, 1, new Sample());
		assertEquals(Sample.class.getName(), readString(stopAndFetch(7, 0, 0)));
	}
	
	@Test
	public void classHierarchyOfAValue() throws Exception {
		begin(1);
		single.invoke(null, 1, new Sample());
		DataInputStream hierarchy = stopAndFetch(8, 0, 0);
		assertEquals(Sample.class.getName(), readString(hierarchy));
		// Layout traced: Sample, then true and Base, then true and Object, then false and 0 for
		// Object, 1 and Runnable (false, 0) for Base, and 0 for Sample.
		assertTrue(hierarchy.readBoolean());
		assertEquals(Base.class.getName(), readString(hierarchy));
		assertTrue(hierarchy.readBoolean());
		assertEquals("java.lang.Object", readString(hierarchy));
		assertFalse(hierarchy.readBoolean());
		assertEquals(0, hierarchy.readInt());
		assertEquals(1, hierarchy.readInt());
		assertEquals("java.lang.Runnable", readString(hierarchy));
		assertFalse(hierarchy.readBoolean());
		assertEquals(0, hierarchy.readInt());
		assertEquals(0, hierarchy.readInt());
	}
	
	@Test
	public void cursorSlotIsFilledLater() throws Exception {
		begin(1);
		// The cursor probe returns its record's index, which fill then uses to put the boxed char
		// 'f' into slot 0 of that record.
		int index = (Integer) cursor.invoke(null, 1, new Object[1]);
		fill.invoke(null, index, 0, 'f');
		DataInputStream values = stopAndFetch(5);
		assertEquals(1, values.readInt());
		assertEquals(1, values.readInt());
		assertEquals(1, values.readShort());
		assertEquals(5, values.readByte());
		assertEquals('f', values.readChar());
	}
	
	@Test
	public void probesWhileStoppedAreNotRecorded() throws Exception {
		begin(2);
		assertEquals(0, send(socket, 3).readByte());
		none.invoke(null, 1);
		// While recording is stopped, the cursor probe returns -1, and filling index -1 leaves the
		// trace unchanged.
		assertEquals(-1, cursor.invoke(null, 2, new Object[1]));
		fill.invoke(null, -1, 0, "ignored");
		DataInputStream trace = packet(send(socket, 4));
		assertEquals(0, trace.readInt());
		assertFalse(trace.readBoolean());
	}
	
	@Test
	public void callsPastTheCapacityOverflowAndAreCounted() throws Exception {
		begin(1);
		none.invoke(null, 1);
		// With capacity 1 the first probe fills the trace, so the cursor probe gets -1 and its
		// call is counted but not recorded.
		assertEquals(-1, cursor.invoke(null, 2, new Object[1]));
		DataInputStream trace = stopAndFetch(4);
		assertEquals(1, trace.readInt());
		assertEquals(thread, trace.readInt());
		assertEquals(1, trace.readInt());
		assertTrue(trace.readBoolean());
		assertEquals(2, trace.readInt());
	}
	
	@Test
	public void errorsCloseTheSessionAndTheNextIsServed() throws Exception {
		// The requests are a negative capacity, a class name for a missing record 1, a class name
		// for a missing value 1, and unknown command 99; each one should close the session.
		int[][] requests = {{1, -1}, {7, 1, 0}, {7, 0, 1}, {99}};
		for(int[] request : requests) {
			begin(1);
			single.invoke(null, 1, "v");
			send(socket, request[0], Arrays.copyOfRange(request, 1, request.length));
			assertEquals(-1, socket.getInputStream().read());
			socket.close();
		}
		// Another session still opening and being acknowledged shows that the listener kept
		// serving after each error.
		begin(1);
	}
	
	@Test
	public void unusableAddressIsReportedAndLoadingGoesOn() throws Exception {
		PrintStream err = System.err;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		// Standard error is captured with autoflush and restored in finally, so later tests write
		// to the real stream.
		System.setErr(new PrintStream(captured, true));
		try {
			// This second copy uses the port that the copy from load() already holds, and it
			// reports on standard error while load itself still returns.
			ExampleHost.load("127.0.0.1", String.valueOf(port));
		}
		finally {
			System.setErr(err);
		}
		assertTrue(captured.toString().startsWith("Instrumentation Socket Listener Error - "));
	}
}
