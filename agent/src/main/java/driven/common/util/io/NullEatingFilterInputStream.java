package driven.common.util.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class NullEatingFilterInputStream
    extends FilterInputStream {

  public NullEatingFilterInputStream(InputStream in) {

    super(in);
  }

  /**
   * keep reading and eating nulls (0s) UNTIL a non-null byte or -1 is read.
   *
   * @return int
   * @throws IOException
   */
  @Override
  public int read() throws IOException {

    int c;
    while ((c = in.read()) == 0) {
    }

    return c;
  }

  /**
   * FIRST keep reading and eating nulls (0s) UNTIL greater than zero length array of non-null bytes or -1 is read.
   * THEN the non-null bytes are packed at the start offset of the buffer.
   *
   * @param b   the buffer into which the data is read.
   * @param off The start offset in the destination array {@code b}
   * @param len The maximum number of bytes to be read.
   * @return -1 OR length of actual data read INTO BUFFER.
   * @throws IOException
   */
  @Override
  public int read(byte[] b, int off, int len) throws IOException {

    int finalLen = 0;
    do {
      // A read that returns only zeros yields finalLen 0, so the loop reads again rather than
      // returning 0, which callers would take as no progress; a read of length 0 returns 0.
      int readLen = in.read(b, off, len);
      if (readLen == -1) {
        return -1;
      }

      for (int i = off; i < off + readLen; i++) {
        if (b[i] != 0) {
          // Compacts in place: the write index never passes the read index, so no unread byte is
          // overwritten. Example: 0,7,0,9 from off becomes 7,9 and returns 2.
          b[off + finalLen++] = b[i];
        }
      }
    } while (finalLen == 0 && len > 0);

    return finalLen;
  }
}
