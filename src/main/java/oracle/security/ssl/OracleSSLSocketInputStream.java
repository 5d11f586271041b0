/*
 * Gives callers an InputStream over the SSL connection: each read pins the socket's native context
 * with acquireSSLContext, reads through the native sslInputStreamRead and releases the context in
 * a finally block, so a concurrent close frees it only after the read ends. End of stream arrives
 * as EOFException and is remembered in eof. The FileInputStream base gets the raw descriptor, but
 * reading, available and close are overridden.
 */
package oracle.security.ssl;

import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;

class OracleSSLSocketInputStream extends FileInputStream {
  /**
   * Once set, every read returns -1 without touching the context.
   */
  private boolean eof;
  private byte[] oneByte = new byte[1];
  private OracleSSLSocketImpl _impl;

  OracleSSLSocketInputStream(OracleSSLSocketImpl impl) throws IOException  {
    super(impl.getInputFD());
    _impl = impl;
  }

  public int read(byte[] b) throws IOException {
    return read(b, 0, b.length);
  }

  public synchronized int read(byte[] b, int off, int len) throws IOException {
    if (eof) {
      return -1;
    }

    OracleSSLDebug.debug("read: " + len +" bytes");

    byte[] ctx = _impl.acquireSSLContext();
    int result = 0;
    if (ctx == null)
    {
       throw new IOException("Attempting to read from a closed stream");
    }

    try {
      result = sslInputStreamRead(b, off, len, ctx, _impl);
      OracleSSLDebug.debug("Got " + result + " bytes" + b.toString());
    }
    catch (EOFException e) {
      // end of the SSL stream reached
      eof = true;
    }
    finally
    {
      _impl.releaseSSLContext();    
    }
    if (eof) {
      return -1;
    }
    return result;
  }

  public int read() throws IOException {
    if (eof || read(oneByte, 0, 1) <= 0) {
      return -1;
    }
    // Masks to 0..255: byte 0xF0 is -16 and becomes 240, so data is never mistaken for the -1 end
    // marker.
    return (oneByte[0] & 0xff);
  }

  public int available() throws IOException
  {
    byte[] ctx = _impl.acquireSSLContext();
    
    // A closed socket reports nothing available instead of throwing.
    if(ctx == null)
        return 0;

    try
    {
      return _impl.sslInputStreamAvailable();
    }
    finally
    {
      _impl.releaseSSLContext();    
    }
  }

  public void close() throws IOException {
     _impl.InputStreamClose();
  }

  protected native int sslInputStreamRead(byte[] b, int off, int len, byte ctx[], 
                                          OracleSSLSocketImpl o ) throws IOException;
}
