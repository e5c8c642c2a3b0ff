/*
 * Checks MemoryBuffer round trips: shorts, ints and longs, negatives among them, are written in
 * runs long enough to cross buffer growth and must read back in order. Its stream views must write
 * into it and reset to a mark.
 */
package jp.co.cybelio.SimpleHttpd.io;

import static org.junit.Assert.assertEquals;

import java.io.InputStream;

import org.junit.Test;

public class MemoryBufferTest {

	@Test
	public void numbersWrittenAcrossGrowthReadBackInOrder() throws Exception {
		MemoryBuffer s = new MemoryBuffer(), i = new MemoryBuffer(), l = new MemoryBuffer();
		for (int n = 0; n < 17; n++) {
			s.writeShort(-n);
		}
		for (int n = 0; n < 9; n++) {
			i.writeInt(n << 20);
		}
		for (int n = 0; n < 5; n++) {
			l.writeLong(-((long) n << 40));
		}
		// Writing leaves the position at the end, so rewind before reading.
		s.seek(0);
		i.seek(0);
		l.seek(0);
		for (int n = 0; n < 17; n++) {
			assertEquals(-n, s.readShort());
		}
		for (int n = 0; n < 9; n++) {
			assertEquals(n << 20, i.readInt());
		}
		for (int n = 0; n < 5; n++) {
			assertEquals(-((long) n << 40), l.readLong());
		}
	}

	@Test
	public void streamsWriteAndResetToTheMark() throws Exception {
		MemoryBuffer b = new MemoryBuffer();
		b.getOutputStream().write("abcdefghij".getBytes("ISO8859_1"));
		b.seek(0);
		InputStream in = b.getInputStream();
		in.read();
		in.read();
		// The mark is set after two reads, so reset returns to 'c'.
		in.mark(100);
		assertEquals('c', in.read());
		in.reset();
		assertEquals('c', in.read());
	}
}
