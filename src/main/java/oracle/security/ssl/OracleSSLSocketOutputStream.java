/*
 * Gives callers an OutputStream over the SSL connection: each write pins the socket's native
 * context with acquireSSLContext, passes the bytes to the native sslOutputStreamWrite and releases
 * the context in a finally block, so close frees it only after the write ends. Writing after close
 * throws IOException.
 */
package oracle.security.ssl;

import java.io.FileOutputStream;
import java.io.IOException;

class OracleSSLSocketOutputStream extends FileOutputStream {
  private OracleSSLSocketImpl _impl;
  private byte[] oneByte = new byte[1];

  OracleSSLSocketOutputStream(OracleSSLSocketImpl impl) throws IOException {
    super(impl.getOutputFD());
    _impl = impl;
  }

  public synchronized void write(int b) throws IOException {
    // Only the low 8 bits of b are kept.
    oneByte[0] = (byte)b;
    write(oneByte, 0, 1);
  }

  public void write(byte[] b) throws IOException {
    write(b, 0, b.length);
  }

  public synchronized void write(byte[] b, int off, int len) throws IOException {

    OracleSSLDebug.debug("write: " + len +" bytes" + b.toString());
    
    byte[] ctx = _impl.acquireSSLContext();

    if (ctx == null)
       throw new IOException ("Attempt to write to a closed output stream");
    
    try{
       sslOutputStreamWrite(b, off, len, ctx, _impl);
    }
    finally
    {
      _impl.releaseSSLContext();    
    }
  }

  public void close() throws IOException {
     _impl.OutputStreamClose();
  }

  /**
   * An empty override, so collecting this stream closes nothing; shutdown is left to the socket's
   * close.
   */
  protected void finalize() {
  }

  private native int sslOutputStreamWrite(byte[] b, int off, int len, byte[] ctx,
                                          OracleSSLSocketImpl o) throws IOException;
}
