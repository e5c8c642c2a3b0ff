/*
 * A growable byte array with one cursor shared by reads and writes, implementing DataInput and
 * DataOutput in big-endian byte order. Writes past the logical length grow it through expand,
 * which reallocates the backing array in 8192-byte steps unless expansion has been switched off.
 * Reads stop at the logical length, not at the array's capacity. Strings can also be stored as an
 * int byte count followed by bytes in a chosen encoding, with -1 marking null. The stream adapters
 * returned by getInputStream and getOutputStream share the same cursor, so using them in turn
 * moves a single offset.
 */
package jp.co.cybelio.SimpleHttpd.io;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UTFDataFormatException;

/**
 * Memory data reader/writer.
 */
public class MemoryBuffer implements DataInput, DataOutput {
  /**
   * seek set
   */
  public static final int SEEK_SET = 0;
  /**
   * seek cur
   */
  public static final int SEEK_CUR = 1;
  /**
   * seek end
   */
  public static final int SEEK_END = 2;

  /**
   * Backing array whose capacity can exceed length; getBuffer returns it directly, so callers also
   * see any bytes past length.
   */
  protected byte buffer[];
  /**
   * Logical end of data: reads return -1 or throw EOFException at this point.
   */
  protected int length;
  /**
   * Shared read/write cursor; seek does not bound it, and a later write past length extends length
   * up to the new end.
   */
  protected int offset;
  /**
   * Set by every write method and cleared only by the copying constructor.
   */
  protected boolean writed;
  /**
   * When false, growing past the array's capacity throws EOFException instead of reallocating.
   */
  protected boolean expandible;
  /**
   * Null means readString and writeString use the platform default charset.
   */
  protected String encoding;

  /**
   * Used as a mask of 8191 to round new capacities up to a multiple of 8192.
   */
  private static final int BUFFER_EXPAND_SIZE = (8192-1);

  /**
   * Create memory buffer.
   */
  public MemoryBuffer() {
    this(32);
  }
  /**
   * Create memory buffer.
   * @param length Initial buffer length.
   */
  public MemoryBuffer(int length) {
    buffer = new byte[length];
    this.length = 0;
    this.offset = 0;
    this.writed = false;
    this.expandible = true;
    this.encoding = null;
  }

  /**
   * Create memory buffer from byte array.
   * @param stream byte stream.
   */
  public MemoryBuffer(byte stream[]) throws IOException {
    this(stream, 0, stream.length);
  }

  /**
   * Create memory buffer from byte stream.
   * @param stream byte stream.
   * @param offset byte offset.
   * @param length byte length.
   */
  public MemoryBuffer(byte stream[], int offset, int length) throws IOException {
    // write advances offset and sets writed, so both are reset afterwards to present the copied
    // bytes as unread, unwritten data.
    this(length);
    write(stream, offset, length);
    writed = false;
    seek(0);
  }

  /**
   * Close memory buffer.
   */
  public void close() {
  }

  /**
   * Set string encoding scheme.
   * @param encoding encoding scheme name.
   */
  public void setStringEncoding(String encoding) {
  	this.encoding = encoding;
  }
  /**
   * Get string encoding scheme.
   * @return encoding scheme name.
   */
  public String getStringEncoding() {
  	return encoding;
  }
  /**
   * Set expandible mode. Default is true.
   * @param flag expandible.
   */
  public void setExpandMode(boolean flag) {
    expandible = flag;
  }
  /**
   * Get expandible mode.
   * @return expandible mode.
   */
  public boolean getExpandMode() {
    return expandible;
  }
  /**
   * Return whether memory buffer is wrote has data.
   * @return true is wrote data.
   */
  public boolean isWrited() {
    return writed;
  }
  /**
   * Set writed flag.
   */
  public void setWrited() {
    writed = true;
  }
  /**
   * Get current offset.
   * @return offset.
   */
  public int position() {
    return offset;
  }
  /**
   * Set offset.
   * @param offset offset.
   */
  public void seek(int offset) {
    this.offset = offset;
  }

  /**
   * Seek offset with base point.
   * @param offset offset.
   * @param whence base point.
   * @return previous offset.
   */
  public int seek(int offset, int whence) {
    // Nothing checks the range, and an unknown whence leaves the offset unchanged while still
    // returning it.
    int r = this.offset;
    switch(whence) {
      case SEEK_SET:
        this.offset = offset;
        break;
      case SEEK_CUR:
        this.offset += offset;
        break;
      case SEEK_END:
        this.offset = this.length + offset;
        break;
    }
    return r;
  }
  /**
   * Get buffer length.
   * @return length.
   */
  public int length() {
    return length;
  }

  /**
   * Set memory buffer length.
   * If length is larger than the buffer, expand it.
   * @param length length.
   */
  public void setLength(int length) throws IOException {
    // expand never shrinks, so a smaller length is simply assigned, and the bytes beyond it stay
    // in the array.
    expand(length);
    this.length = length;
  }

  /**
   * Expand memory buffer.
   * If length is larger than the buffer, expand it.
   * @param length length.
   */
  public void expand(int length) throws IOException {
    byte newbuf[];
    // Returns early when the length does not grow, even if the capacity is already large enough.
    if (length <= this.length) return;
    if (length > this.buffer.length) {
      if (!expandible) {
        throw new EOFException();
      }
      // For example, expand(100) on a 32-byte array gives (100 + 8191) & ~8191 = 8192 bytes, and
      // expand(8193) gives 16384.
      newbuf = new byte[(length + BUFFER_EXPAND_SIZE) & ~BUFFER_EXPAND_SIZE];
      // Only the logical bytes are copied; the rest of the new array is zero.
      System.arraycopy(this.buffer, 0, newbuf, 0, this.length);
      buffer = newbuf;
    }
    // Moving length here lets every write method rely on expand alone to extend the data.
    this.length = length;
  }

  /**
   * Get byte array.
   * @return byte array.
   */
  public byte[] getBuffer() {
    return buffer;
  }

  /**
   * Write data to output stream.
   * @param out output stream.
   */
  public void writeTo(OutputStream out) throws IOException {
    // Writes only the logical bytes and leaves the cursor where it is.
    out.write(buffer, 0, length);
  }

  public void write(int b) throws IOException {
    int length = offset + 1;
    if (this.length < length) {
      expand(length);
    }
    offset = length;
    writed = true;
    // offset has already been advanced, so the byte goes to the old cursor position.
    this.buffer[offset - 1] = (byte)b;
  }
  public void write(byte b[]) throws IOException {
    write(b, 0, b.length);
  }
  public void write(byte b[], int off, int len) throws IOException {
    if (b == null) {
      throw new NullPointerException();
    } else if ((off < 0) || (off > b.length) || (len < 0) ||
               ((off + len) > b.length) || ((off + len) < 0)) {
      throw new IndexOutOfBoundsException();
    } else if (len == 0) {
      return;
    }
    int length = offset + len;
    if (this.length < length) {
      expand(length);
    }
    offset = length;
    writed = true;
    // offset - len is the cursor position from before this write.
    System.arraycopy(b, off, this.buffer, offset - len, len);
  }

  public void writeBoolean(boolean v) throws IOException {
    write(v ? 1 : 0);
  }
  public void writeByte(int v) throws IOException {
    write(v);
  }
  public void writeShort(int v) throws IOException {
    int length = offset + 2;
    if (this.length < length) {
      expand(length);
    }
    offset = length;
    writed = true;
    // High byte first, matching readShort.
    buffer[offset - 2] = (byte)(v >> 8);
    buffer[offset - 1] = (byte)(v >> 0);
  }
  public void writeChar(int v) throws IOException {
    writeShort(v);
  }
  public void writeInt(int v) throws IOException {
    int length = offset + 4;
    if (this.length < length) {
      expand(length);
    }
    offset = length;
    writed = true;
    buffer[offset - 4] = (byte)(v >> 24);
    buffer[offset - 3] = (byte)(v >> 16);
    buffer[offset - 2] = (byte)(v >> 8);
    buffer[offset - 1] = (byte)(v >> 0);
  }
  public void writeLong(long v) throws IOException {
    int length = offset + 8;
    if (this.length < length) {
      expand(length);
    }
    offset = length;
    writed = true;
    // The long is split into high and low ints, and the high half is written first.
    int v1 = (int)(v >> 32);
    int v2 = (int)v;
    buffer[offset - 8] = (byte)(v1 >> 24);
    buffer[offset - 7] = (byte)(v1 >> 16);
    buffer[offset - 6] = (byte)(v1 >> 8);
    buffer[offset - 5] = (byte)(v1 >> 0);
    buffer[offset - 4] = (byte)(v2 >> 24);
    buffer[offset - 3] = (byte)(v2 >> 16);
    buffer[offset - 2] = (byte)(v2 >> 8);
    buffer[offset - 1] = (byte)(v2 >> 0);
  }
  public void writeFloat(float v) throws IOException {
    writeInt(Float.floatToIntBits(v));
  }
  public void writeDouble(double v) throws IOException {
    writeLong(Double.doubleToLongBits(v));
  }
  /**
   * Only the low 8 bits of each char are kept.
   */
  public void writeBytes(String s) throws IOException {
    char[] c = s.toCharArray();
    expand(offset + c.length);
    for (int i = 0; i < c.length; i++) {
      this.buffer[offset++] = (byte)c[i];
    }
    writed = true;
  }
  public void writeChars(String s) throws IOException {
    char[] c = s.toCharArray();
    // Two bytes per char, high byte first, which readChars(n) reverses.
    expand(offset + (c.length << 1));
    for (int i = 0; i < c.length; i++) {
      this.buffer[offset++] = (byte)(c[i] >> 8);
      this.buffer[offset++] = (byte)c[i];
    }
    writed = true;
  }
  /**
   * Modified UTF-8: char 0 fails the first test and so takes two bytes, U+00E9 takes two, and
   * U+3042 takes three.
   */
  public void writeUTF(String str) throws IOException {
    int strlen = str.length();
    int utflen = 0;
    for (int i = 0; i < strlen; i++) {
      int c = str.charAt(i);
      if (c >= 0x0001 && c <= 0x007F) utflen++;
      else if (c > 0x07FF) utflen += 3;
      else utflen += 2;
    }
    // The count is stored in two bytes, so longer encodings are rejected before anything is
    // written.
    if (utflen > 65535) throw new UTFDataFormatException();
    write((utflen >>> 8) & 0xFF);
    write((utflen >>> 0) & 0xFF);
    for (int i = 0; i < strlen; i++) {
      int c = str.charAt(i);
      if (c >= 0x0001 && c <= 0x007F) {
        write(c);
      } else if (c > 0x07FF) {
        write(0xE0 | ((c >> 12) & 0x0F));
        write(0x80 | ((c >>  6) & 0x3F));
        write(0x80 | ((c >>  0) & 0x3F));
      } else {
        write(0xC0 | ((c >>  6) & 0x1F));
        write(0x80 | ((c >>  0) & 0x3F));
      }
    }
    writed = true;
  }
  /**
   * Write string data. Its format is byte data length(int).
   * @param str string.
   */
  public void writeString(String str) throws IOException {
  	writeString(str, encoding);
  }
  /**
   * Write string data. Its format is byte data length(int).
   * @param str string.
   * @param encoding encoding scheme name.
   */
  public void writeString(String str, String encoding) throws IOException {
    // null and empty are stored as -1 and 0, so readString can tell them apart.
    if (str == null) {
      writeInt(-1);
    }
    else if (str.length() == 0) {
      writeInt(0);
    }
    else {
      byte b[];
      if (encoding != null) {
        b = str.getBytes(encoding);
      } else {
        b = str.getBytes();
      }
      writeInt(b.length);
      write(b);
    }
  }

  public int available() throws IOException {
    // Clamped because a seek can put offset past length.
    int r = length - offset;
    return (r > 0) ? r : 0;
  }
  public int read() throws IOException {
    // Masked to 0..255 so that -1 can only mean end of data.
    return (offset < length) ? (buffer[offset++] & 0xFF) : -1;
  }
  public int read(byte b[]) throws IOException {
    return read(b, 0, b.length);
  }
  public int read(byte b[], int off, int len) throws IOException {
    if (b == null) {
      throw new NullPointerException();
    } else if ((off < 0) || (off > b.length) || (len < 0) ||
               ((off + len) > b.length) || ((off + len) < 0)) {
      throw new IndexOutOfBoundsException();
    } else if (len == 0) {
      return 0;
    }
    // A short read returns fewer bytes than asked; -1 comes only when nothing is left.
    int avail = length - offset;
    if (avail <= 0) return -1;
    if (avail < len) len = avail;
    System.arraycopy(this.buffer, offset, b, off, len);
    offset += len;
    return len;
  }
  public void readFully(byte b[]) throws IOException {
    readFully(b, 0, b.length);
  }
  public void readFully(byte b[], int off, int len) throws IOException {
    if (b == null) {
      throw new NullPointerException();
    } else if ((off < 0) || (off > b.length) || (len < 0) ||
               ((off + len) > b.length) || ((off + len) < 0)) {
      throw new IndexOutOfBoundsException();
    } else if (len == 0) {
      return;
    }
    // All or nothing: on EOFException neither the target nor offset has been changed.
    int length = offset + len;
    if (this.length < length) {
      throw new EOFException();
    }
    System.arraycopy(this.buffer, offset, b, off, len);
    offset = length;
  }
  public int skipBytes(int n) throws IOException {
    int avail;
    // A request larger than what remains is cut down to the remaining bytes.
    if (n <= 0) return 0;
    avail = length - offset;
    if (avail < n) n = avail;
    offset += n;
    return n;
  }
  public boolean readBoolean() throws IOException {
    int ch = this.read();
    if (ch < 0) throw new EOFException();
    return (ch != 0);
  }
  public byte readByte() throws IOException {
    int ch = this.read();
    if (ch < 0) throw new EOFException();
    return (byte)ch;
  }
  public int readUnsignedByte() throws IOException {
    int ch = this.read();
    if (ch < 0) throw new EOFException();
    return ch;
  }
  public short readShort() throws IOException {
    byte[] buffer = this.buffer;
    int length = offset + 2;
    // The bound is checked before the cursor moves, so a failed read leaves offset unchanged; the
    // same pattern is used by the other fixed-width reads.
    if (this.length < length) throw new EOFException();
    offset = length;
    return (short)(((buffer[offset - 2] & 0xFF) << 8) + ((buffer[offset - 1] & 0xFF) << 0));
  }
  public int readUnsignedShort() throws IOException {
    byte[] buffer = this.buffer;
    int length = offset + 2;
    if (this.length < length) throw new EOFException();
    offset = length;
    return ((buffer[offset - 2] & 0xFF) << 8) + ((buffer[offset - 1] & 0xFF) << 0);
  }
  public char readChar() throws IOException {
    byte[] buffer = this.buffer;
    int length = offset + 2;
    if (this.length < length) throw new EOFException();
    offset = length;
    return (char)(((buffer[offset - 2] & 0xFF) << 8) + ((buffer[offset - 1] & 0xFF) << 0));
  }
  /**
   * Read chars.
   * @param n char length.
   * @return string.
   */
  public String readChars(int n) throws IOException {
    byte[] buffer = this.buffer;
    int offset = this.offset;
    // Each char is two bytes; the local offset keeps the start position while the field moves to
    // the end.
    int length = offset + (n << 1);
    if (this.length < length) throw new EOFException();
    this.offset = length;
    char[] c = new char[n];
    for (int i = 0; i < n; i++) {
      int p = offset + (i << 1);
      c[i] = (char)(((buffer[p] & 0xFF) << 8) + ((buffer[p+1] & 0xFF) << 0));
    }
    return new String(c);
  }
  public int readInt() throws IOException {
    byte[] buffer = this.buffer;
    int length = offset + 4;
    if (this.length < length) throw new EOFException();
    offset = length;
    return ((buffer[offset - 4] & 0xFF) << 24) + ((buffer[offset - 3] & 0xFF) << 16) +
           ((buffer[offset - 2] & 0xFF) << 8) + ((buffer[offset - 1] & 0xFF) << 0);
  }
  public long readLong() throws IOException {
    byte[] buffer = this.buffer;
    int length = offset + 8;
    if (this.length < length) throw new EOFException();
    offset = length;
    int v1 = ((buffer[offset - 8] & 0xFF) << 24) + ((buffer[offset - 7] & 0xFF) << 16) +
             ((buffer[offset - 6] & 0xFF) << 8) + ((buffer[offset - 5] & 0xFF) << 0);
    int v2 = ((buffer[offset - 4] & 0xFF) << 24) + ((buffer[offset - 3] & 0xFF) << 16) +
             ((buffer[offset - 2] & 0xFF) << 8) + ((buffer[offset - 1] & 0xFF) << 0);
    // v2 is masked so it is not sign-extended: with v1 = 0 and v2 = 0xFFFFFFFF the result is
    // 4294967295 instead of -1.
    return (((long)v1) << 32) + (v2 & 0x00000000FFFFFFFFL);
  }
  public float readFloat() throws IOException {
    return Float.intBitsToFloat(readInt());
  }
  public double readDouble() throws IOException {
    return Double.longBitsToDouble(readLong());
  }
  /**
   * A line ends at LF, CR, CR LF or end of data, and each byte becomes one char. null is returned
   * only at end of data with nothing read, so an empty line gives "".
   */
  public String readLine() throws IOException {
    StringBuffer buf = new StringBuffer();
    for (; ; ) {
      int c = read();
      switch (c) {
        case -1:
        case '\n':
          break;
        case '\r':
          // A -1 from read leaves offset unchanged, which is why no push-back is done in that
          // case.
          int next = read();
          // push back a character that does not belong to a CR LF pair
          if (next != '\n' && next != -1) {
            seek(-1, SEEK_CUR);
          }
          break;
        default:
          buf.append((char)c);
          continue;
      }
      if (c == -1 && buf.length() == 0) return null;
      return buf.toString();
    }
  }
  public String readUTF() throws IOException {
    // The prefix counts bytes, not chars, so the char array is an upper bound and strlen tracks
    // how many were actually decoded.
    int utflen = readUnsignedShort();
    char str[] = new char[utflen];
    int strlen = 0;
    for (int count = 0; count < utflen; ) {
      int c = readUnsignedByte();
      // The high nibble picks the sequence length: 0-7 is one byte, 12-13 is two and 14 is three.
      // Continuation bytes (8-11) and 15 are rejected.
      switch (c >> 4) {
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
          count++;
          str[strlen++] = (char)c;
          break;
        case 12:
        case 13:
          count += 2;
          // Checked before the continuation byte is read, so a sequence running past the declared
          // length fails.
          if (count > utflen) throw new UTFDataFormatException();
          int char2 = readUnsignedByte();
          if ((char2 & 0xC0) != 0x80) throw new UTFDataFormatException();
          str[strlen++] = (char)(((c & 0x1F) << 6) | (char2 & 0x3F));
          break;
        case 14:
          count += 3;
          if (count > utflen) throw new UTFDataFormatException();
          int char3 = readUnsignedByte();
          int char4 = readUnsignedByte();
          if (((char3 & 0xC0) != 0x80) || ((char4 & 0xC0) != 0x80))
            throw new UTFDataFormatException();
          str[strlen++] = (char)(((c & 0xF) << 12) | ((char3 & 0x3F) << 6) |
                                 ((char4 & 0x3F) << 0));
          break;
        default:
          throw new UTFDataFormatException();
      }
    }
    return new String(str, 0, strlen);
  }
  /**
   * Read string data. Its format is byte data length(int).
   * @return string.
   */
  public String readString() throws IOException {
    return readString(encoding);
  }

  /**
   * Read string data. Its format is byte data length(int).
   * @param encoding encoding scheme name.
   * @return string.
   */
  public String readString(String encoding) throws IOException {
    String s;
    // Any negative count reads as null, matching the -1 written by writeString.
    int n = readInt();
    if (n < 0) {
      return null;
    }
    else if (n == 0) {
      return "";
    }
    int off = offset;
    int length = off + n;
    // readInt has already moved past the count, so on this EOFException the cursor sits just after
    // it.
    if (this.length < length) throw new EOFException();
    this.offset = length;
    if (encoding != null) {
      s = new String(buffer, off, n, encoding);
    } else {
      s = new String(buffer, off, n);
    }
    return s;
  }

  /**
   * Return input stream.
   * @return input stream.
   */
  public InputStream getInputStream() {
    // Created on first use; later calls return the same adapter, which reads at the shared cursor.
    if (_in == null) _in = new MemoryInputStream();
    return _in;
  }

  /**
   * Return output stream.
   * @return output stream.
   */
  public OutputStream getOutputStream() {
    if (_out == null) _out = new MemoryOutputStream();
    return _out;
  }

  private MemoryInputStream _in = null;
  private class MemoryInputStream extends InputStream {
    /**
     * Holds the position saved by mark; readlimit is ignored because the whole buffer stays
     * available.
     */
    private int mark = 0;
    public MemoryInputStream() {
    }
    public int read() throws IOException {
      return MemoryBuffer.this.read();
    }
    public int read(byte b[], int off, int len) throws IOException {
      return MemoryBuffer.this.read(b, off, len);
    }
    public boolean markSupported() {
      return true;
    }
    public void mark(int readlimit) {
      mark = MemoryBuffer.this.position();
    }
    public long skip(long n) throws IOException {
      return MemoryBuffer.this.skipBytes((int)n);
    }
    public void reset() throws IOException {
      // Without an earlier mark this returns to position 0.
      MemoryBuffer.this.seek(mark);
    }
    public int available() throws IOException {
      return MemoryBuffer.this.available();
    }
  }

  private MemoryOutputStream _out = null;
  /**
   * Writes at the shared cursor, so bytes land wherever the last read or seek left offset.
   */
  private class MemoryOutputStream extends OutputStream {
    public MemoryOutputStream() {
    }
    public void write(int b) throws IOException {
      MemoryBuffer.this.write(b);
    }
    public void write(byte b[], int off, int len) throws IOException {
      MemoryBuffer.this.write(b, off, len);
    }
  }
}
