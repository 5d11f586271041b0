/*
 * Implements an SSL socket whose protocol work is done by native methods operating on a
 * per-connection context array, ssl_context. Each instance takes an integer fd from
 * OracleSSLSocketTable, registers itself under it and passes that fd to initSSLContextNative; the
 * table's static read and write look a socket up by fd and use its raw streams. The socket is
 * either itself the TCP connection or wraps another connected Socket held in m_socket.
 * startHandshake pulls protocol version, credentials and trust managers from the factory given to
 * setSSLSocketFactory, so that setter must be called first. Reads, writes and close share the
 * context through a count kept by acquireSSLContext and releaseSSLContext, and the context is
 * freed only after close, once no holder remains.
 */
package oracle.security.ssl;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Vector;

import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.security.cert.CertificateException;
import javax.security.cert.CertificateExpiredException;
import javax.security.cert.CertificateNotYetValidException;
import javax.security.cert.X509Certificate;

import oracle.security.cert.X509CertificateImpl;

class OracleSSLSocketImpl extends SSLSocket implements OracleSSLSocket
{
   /**
    * Source of protocol version, credentials and trust managers for startHandshake; null until
    * setSSLSocketFactory is called.
    */
   private OracleSSLSocketFactoryImpl      m_factoryImpl;
   private OracleSSLSession     m_session = new OracleSSLSession();
   protected Vector             m_listeners = new Vector();
   /**
    * The connection used for raw I/O and timeouts: this for sockets connected by a superclass
    * constructor, otherwise the socket passed to the wrapping constructor.
    */
   private Socket               m_socket;
   /**
    * Raw streams of m_socket, fetched lazily by the accessors below and reused afterwards.
    */
   private InputStream          m_istream;
   private OutputStream         m_ostream;
   private boolean              m_isClientAuthReqd = false;
   protected boolean            m_clientmode = true;       
   /**
    * False only for the wrapping constructor; close then leaves the wrapped socket open for its
    * owner.
    */
   private boolean              m_isSocketOpenedByUs=true;
   /**
    * Key of this socket in OracleSSLSocketTable; -1 before registration and again after close
    * removes the entry.
    */
   private int fd = -1;
   /**
    * SSL streams handed to callers, each created once on first request.
    */
   private OracleSSLSocketInputStream  sslInStream;
   private OracleSSLSocketOutputStream sslOutStream;
   /**
    * Taken from the factory in startHandshake and read by checkTrustedCertChain, so it is null
    * before a handshake starts.
    */
   private OracleX509TrustManagerInterface m_trustManagerA[];
   private OracleSSLSocketTable _table = new OracleSSLSocketTable();
   /**
    * Set by close; after that acquireSSLContext returns null, which makes the SSL streams refuse
    * reads and writes.
    */
   private boolean isClosed = false;
   /**
    * Number of acquireSSLContext calls not yet matched by releaseSSLContext; the context is freed
    * when this drops to zero after close.
    */
   private int iSSLContextCount;

   /**
    * Result codes returned by checkTrustedCertChain, SSLNoErr meaning the chain was accepted.
    */
   final int SSLBadParameterErr = -6981;
   final int X509CertChainInvalidErr = -6986;
   final int X509CertExpiredErr = -6985;
   final int SSLNoErr = 0;
   final int SSLUnknownErr = -6997;

   /**
    * Trusted certificates as a list built by the native addCertList; each call returns the
    * extended list, which replaces the stored one.
    */
   protected byte trustedCert_ctx[][];

   // The following is used for client authentication
   protected byte certChain_ctx[][];

   /**
    * Native context passed to the native calls; set to null by releaseSSLContext once it has been
    * freed.
    */
   protected byte ssl_context[]; 

   /**
    * The native methods of this class need the njssl9 library; it is loaded only when the
    * oracle.server.version system property is absent, otherwise the natives must already be bound.
    */
   static
   {
     if ( System.getProperty("oracle.server.version") == null )
     {
        System.loadLibrary("njssl9");
     }
   }

   /**
    * Registers an unconnected socket but creates no SSL context and gives the session none, so
    * acquireSSLContext returns null unless initSSLContext is called later.
    */
   OracleSSLSocketImpl() throws IOException, UnknownHostException
   {
      super();                     
      m_socket = this;
      fd = _table.getFd();
      _table.setSocketInstance(fd, this);
   }
 
   // Wraps an already connected socket
   OracleSSLSocketImpl( Socket s ) throws IOException, UnknownHostException
   {
      super();
      m_socket = s;              
      m_isSocketOpenedByUs=false;
      // The fd is taken before initSSLContext because the native setup receives it; when s is null
      // no context is created and the session is given a null ssl_context.
      fd = _table.getFd();
      if(m_socket != null)
            initSSLContext(m_socket.getInetAddress().getAddress(), 
                          m_socket.getPort(), this);

      _table.setSocketInstance(fd, this);
      m_session.setSSLSessionContext(ssl_context);
   }
     
   OracleSSLSocketImpl( String host, int port ) throws IOException
   {
      // super connects first, so a connection failure throws before any fd or context is taken.
      super( host, port );
      fd = _table.getFd();
      // Each connecting constructor keeps this order: fd, native setup with the raw address bytes
      // (four for IPv4), registration, session context, then m_socket.
      initSSLContext(InetAddress.getByName(host).getAddress(), port, this);
      _table.setSocketInstance(fd, this);
      m_session.setSSLSessionContext(ssl_context);
      m_socket = this;
   }
     
   OracleSSLSocketImpl( InetAddress addr, int port ) throws IOException
   {
      super( addr, port );
      fd = _table.getFd();
      initSSLContext(addr.getAddress(), port, this);
      _table.setSocketInstance(fd, this);
      m_session.setSSLSessionContext(ssl_context);
      m_socket = this;
   } 

   protected OracleSSLSocketImpl( String host, int port, InetAddress localAdd, 
                                  int localPort ) throws IOException,
                                  UnknownHostException 
    {
       super( host, port, localAdd, localPort);        
       fd = _table.getFd();
       initSSLContext(InetAddress.getByName(host).getAddress(), port, this);
       _table.setSocketInstance(fd, this);
       m_session.setSSLSessionContext(ssl_context);
       m_socket = this;
    }

   protected OracleSSLSocketImpl( InetAddress addr, int port, InetAddress localAdd,
                                  int localPort ) throws IOException, 
                                  UnknownHostException
   {
     super( addr, port, localAdd, localPort );
     fd = _table.getFd();
     initSSLContext(addr.getAddress(), port, this);
     _table.setSocketInstance(fd, this);
     m_session.setSSLSessionContext(ssl_context);
     m_socket = this;
   }

   /**
    * Hands the remote address bytes, port, this socket and its fd to the native setup; callers
    * must take fd from the table first.
    */
   public void initSSLContext( byte[] address, int port, Object obj)
   { 
      initSSLContextNative( address, port, obj, fd ); 
   }

  public synchronized void close() throws IOException
  {
      // fd is -1 after a completed close, so a repeated call, such as from finalize, skips all of
      // this.
      if(fd >= 0)
      {
         // Close takes its own reference so the context cannot be freed underneath it. If a read
         // still holds one, the free happens at that reader's release: a blocked read holds count
         // 1, close raises it to 2 and back to 1, and the read's release brings it to 0 and frees
         // the context.
         byte[] ctx = acquireSSLContext();
         isClosed = true;
         OracleSSLDebug.debug("SSLSocketImpl close Thread:" + Thread.currentThread());

         // Only sockets this class connected are closed here; a wrapped socket stays open.
         if( m_isSocketOpenedByUs )
         {
            if (m_socket == this)
               super.close();
            else
               m_socket.close();
         }
         // The entry is removed, and fd cleared, only if the table still maps fd to this object.
         if ( OracleSSLSocketTable.getSocketInstance(fd) == this )
         {
            _table.removeSocketInstance(fd);
            OracleSSLDebug.debug("In close removing fd " + fd + "Thread " + Thread.currentThread());
            fd = -1;
         }
         // Releasing only after a successful acquire keeps the count balanced; a null ctx means
         // the context was already gone.
         if (ctx != null)
            releaseSSLContext();
      }
   }  

   protected synchronized byte[] getSSLContext()
   {
      return ssl_context;
   }

   final synchronized byte[] acquireSSLContext()
   {
      if(!isClosed && ssl_context != null)
      {
         iSSLContextCount++;
         return ssl_context;
      }
      return null;
   }

   final synchronized void releaseSSLContext()
   {
      iSSLContextCount--;

      // Freeing needs no holders, a closed socket and a context still present, so it happens at
      // most once.
      if((0 == iSSLContextCount) && (isClosed) && (ssl_context != null))
      {
         try
         {
            OracleSSLDebug.debug("Deleting ssl_context");
            freeSSLContext(ssl_context);
            ssl_context=null;
         }
         catch (IOException e)
         {
            /*  Ignore the error AS ALREADY CLOSED */
         }
      }
   }

   /**
    * One SSL input stream per socket; repeated calls return the same object.
    */
   public synchronized InputStream getInputStream() throws IOException
   {
      if(sslInStream == null)
         sslInStream = new OracleSSLSocketInputStream(this);
      return sslInStream;
   }

   /**
    * Adds what the native layer reports as available in the context to the bytes waiting on the
    * raw stream; it reads ssl_context directly, so callers hold an acquired context, as
    * OracleSSLSocketInputStream.available does.
    */
   protected int sslInputStreamAvailable() throws IOException
   {
      if(m_istream==null)
      if(m_socket == this)
         m_istream = super.getInputStream();
      else    
          m_istream = m_socket.getInputStream();

      return (sslDataAvailable(ssl_context) + m_istream.available());
   }

   public FileDescriptor getOutputFD() throws IOException
   {

      if(m_ostream==null)
         if(m_socket == this)
            m_ostream = super.getOutputStream();
         else 
            m_ostream = m_socket.getOutputStream();
      // The SSL streams extend the file stream classes and need a descriptor; a raw stream that is
      // not a FileOutputStream yields a new unattached FileDescriptor instead.
      return m_ostream instanceof FileOutputStream ? ((FileOutputStream)m_ostream).getFD() : new FileDescriptor();
   }
   
   public FileDescriptor getInputFD() throws IOException
   {
      if(m_istream==null)
         if(m_socket == this)
            m_istream = super.getInputStream();
         else
            m_istream = m_socket.getInputStream();
       // Same fallback as getOutputFD, for the input side.
       return m_istream instanceof FileInputStream ? ((FileInputStream)m_istream).getFD() : new FileDescriptor();
   }

   public synchronized OutputStream getOutputStream() throws IOException
   {
      if(sslOutStream == null)
         sslOutStream = new OracleSSLSocketOutputStream(this);
      return sslOutStream;
   }

   /**
    * Fetches the raw input stream first if needed so it can be closed even when nothing was read;
    * for a java.net.Socket, closing its input stream also closes the socket.
    */
   public void InputStreamClose() throws IOException
   {
      if(m_istream==null)
         if(m_socket == this)
            m_istream = super.getInputStream();
         else 
            m_istream = m_socket.getInputStream();
      
      m_istream.close();
   }
   
   /**
    * Closes the raw output stream, which for a java.net.Socket also closes the socket.
    */
   public void OutputStreamClose() throws IOException
   {

      if(m_ostream==null)
         if(m_socket == this)
            m_ostream = super.getOutputStream();
         else 
            m_ostream = m_socket.getOutputStream();
      
      m_ostream.close();
   }

   /**
    * Raw byte streams of m_socket, bypassing the SSL layer; OracleSSLSocketTable.read and write
    * use these.
    */
   public InputStream getRawInputStream() throws IOException
   {

      if(m_istream==null)
         if(m_socket == this)
            m_istream = super.getInputStream();
         else 
            m_istream = m_socket.getInputStream();

      return m_istream;
   }

   public OutputStream getRawOutputStream() throws IOException
   {
      if(m_ostream==null)
      {
         if(m_socket == this)
            m_ostream = super.getOutputStream();
         else 
            m_ostream = m_socket.getOutputStream();
      }
      return m_ostream;
   }

   // Sets the socket time out. If this socket was opened by us the time out
   // is applied directly to it, otherwise to the wrapped underlying Socket.

   public synchronized void setSoTimeout(int timeout) throws SocketException
   {
      if(m_socket == this)
         super.setSoTimeout(timeout);
      else
         m_socket.setSoTimeout(timeout);
   }

   // Gets the socket time out, either from this socket or from the wrapped
   // underlying Socket.

   public synchronized int getSoTimeout() throws SocketException
   {
      if(m_socket == this)
         return super.getSoTimeout();
      else
         return m_socket.getSoTimeout();
   }

   void setSSLSocketFactory( OracleSSLSocketFactoryImpl factory )
   {
      m_factoryImpl = factory;
   }

   /**
    * Loads the credential into the native context: trusted certificates become trust points, and a
    * certificate chain with its private key is installed when present. With no trusted
    * certificates, trust point checking is switched off and DH parameters are set instead. The
    * lists are fields that are not reset, so a second call appends to what earlier calls added.
    */
   void setSSLCredentials( OracleSSLCredential cred ) throws SSLException
   {
      int nTrustedCerts  = 0;
      int nCertChainCert = 0;
      byte trustedCert[] = null;
      byte certChainCert[] = null;
      byte privateKey[] = null;
      String pvtKeyPassword = null;

      nTrustedCerts = cred.getTrustedCertCount();

      for( int i=0; i<nTrustedCerts; i++ )
      {
          trustedCert = cred.getTrustedCert( i );
          trustedCert_ctx = addCertList( ssl_context, trustedCert_ctx,
                                         trustedCert );
      }

      if ( nTrustedCerts > 0 )
         setTrustpoints(ssl_context, trustedCert_ctx);
      else
      {
         setCheckTrustPoints(ssl_context, false);
         setDHParam();
      }

      nCertChainCert = cred.getCertChainCount();
       
      if ( nCertChainCert > 0 ) // Client certificate is available
      {
          for(int j=0; j<nCertChainCert; j++)
          {
             certChainCert = cred.getCertChainCert( j );
             certChain_ctx = addCertList( ssl_context, certChain_ctx,
                                          certChainCert );
          }

          int whichUsed = 0; // Use certificate and private key from index 0
                             // of the ctx.

          int iBulkBitFlag = 1; 
          // The flag is 0 for a single certificate and 1 for a chain, e.g. three certificates give
          // 1.
          if ( nCertChainCert == 1 )
               iBulkBitFlag = 0;

          setCertificate(ssl_context, certChain_ctx, whichUsed, iBulkBitFlag);

          privateKey = cred.getPrivateKey();
          pvtKeyPassword = cred.getPvtKeyPassword();

          setPrivateKey( ssl_context, privateKey, pvtKeyPassword);
      }
   }

   public void setSSLSessionContext()
   {
      m_session.setSSLSessionContext(ssl_context);   
   }

   public SSLSession getSession()
   {
      return m_session;
   }

   public String[] getSupportedCipherSuites()
   {
      return OracleSSLCipherSuite.getSupportedCipherSuites();
   }
    
   public String[] getEnabledCipherSuites()
   {
      return getEnabledCipherSuites(ssl_context);
   }

   /**
    * An unknown name throws IllegalArgumentException from enabledCipherSuites before the native
    * list changes. Each name is encoded with the platform default charset, and that byte array
    * replaces the row allocated for it.
    */
   public void setEnabledCipherSuites( String[] selSuites )
   {
      String[] enabledCiphers = enabledCipherSuites( selSuites );
      byte[][] cipherList = new byte[enabledCiphers.length][64]; 

      for(int i=0; i<enabledCiphers.length; i++)
         cipherList[i] = enabledCiphers[i].getBytes();

      setCipherList(ssl_context, cipherList);
   }

   public boolean getNeedClientAuth()
   {
        return m_isClientAuthReqd;
   }

   /**
    * Checks each requested name against the supported list and returns them in order; one unknown
    * name aborts the call, so every slot of the result is filled and validIndex ends equal to
    * selSuites.length. With supported A and B, input B,A yields B,A, while A,C throws with message
    * C. Duplicates are kept.
    */
   static String[] enabledCipherSuites( String[] selSuites ) throws
                                                        IllegalArgumentException 
   {
      int validIndex=0;
      int j;
      String[] supportedSuites;
      String[] enabledSuites;
            
      supportedSuites = OracleSSLCipherSuite.getSupportedCipherSuites();
      enabledSuites = new String[selSuites.length];

      for (int i = 0; i < selSuites.length; i++)
      {
         for (j = 0; j < supportedSuites.length; j++)
            if (selSuites[i].equals(supportedSuites[j]))
               break;
            // The inner loop leaves j at supportedSuites.length only when no name matched; this
            // check runs once per requested suite despite its indentation.
            if (j == supportedSuites.length)
               throw new IllegalArgumentException(selSuites[i]);

            enabledSuites[validIndex++] = selSuites[i];
      }
      return enabledSuites;
   }

  /* Set this to true if server requires Client to authenticate itself
     once SSL handshake completes successfully */

  public void setNeedClientAuth(boolean flag)
  {
      // The flag is kept in Java for getNeedClientAuth and also pushed to the native context.
      m_isClientAuthReqd = flag;
      setNeedClientAuth(ssl_context, m_isClientAuthReqd);
  }
   
  public void addHandshakeCompletedListener
                                           (HandshakeCompletedListener listener)
  {
      m_listeners.addElement(listener);
  }

  public void removeHandshakeCompletedListener
                                          (HandshakeCompletedListener listener)
  {
      m_listeners.removeElement(listener);
  }


  /**
    This method sets the version of the SSL protocol which must be used in the
    SSL handshake.
    @param protocol the protocol version
   */

  void setSSLProtocolVersion( int protocol )
  {
      setSSLProtocolVersion( ssl_context, protocol );
  }

  // Performs the handshake using the protocol version, credentials and trust
  // managers of the factory. Without credentials DH parameters are used.
  public void startHandshake() throws IOException
  {
      try
      {
          // m_factoryImpl must already be set; if it is null the NullPointerException is caught
          // below like any other failure.
          setSSLProtocolVersion( m_factoryImpl.getSSLProtocolVersion() );

          OracleSSLCredential cred =  m_factoryImpl.getSSLCredentials();

          m_trustManagerA = m_factoryImpl.getTrustManagers();
          
          // With credentials, setSSLCredentials sets DH parameters itself only when the credential
          // has no trusted certificates.
          if ( cred != null )
          {
             setSSLCredentials(cred);
          }
          else
             setDHParam();
          startHandshake( ssl_context );

      } catch ( Exception e )
      {
        // Any failure closes the socket and is rethrown as an IOException carrying only the
        // original's text, not the exception itself.
        close();
        throw new IOException( e.toString() );
      }
  }

   public void setUseClientMode(boolean mode)
   {
      // Only false has an effect: it switches the native context to server mode, and a later true
      // does not switch it back.
      if(!mode)
      {
           setUseServerMode(ssl_context);
           m_clientmode=false;
      }
   }

   public boolean getUseClientMode()
   {
      return m_clientmode;
   }

   /**
    * Session creation, protocol lists and want-client-auth are not supported: setters ignore their
    * input and getters return false or null; the protocol version comes from the factory in
    * startHandshake instead.
    */
   public void setEnableSessionCreation(boolean flag)
   {
   }

   public boolean getEnableSessionCreation()
   {
      return false;
   }

   public String[] getSupportedProtocols()
   {
      return null;
   }

   public String[] getEnabledProtocols()
   {
      return null;
   }

   public void setEnabledProtocols(String[] protocols)
   {
   }

   public void setWantClientAuth(boolean flag)
   {
   }

   public boolean getWantClientAuth()
   {
      return false;
   }

   /**
    * Same as the supported list, so every supported suite is offered by default.
    */
   public String[] getDefaultCipherSuites( )
   {
      return  OracleSSLCipherSuite.getSupportedCipherSuites();
   }

   void setDHParam() throws SSLException
   {
       setDHParam(ssl_context);
   }

   public static boolean isSSLLibDomestic() 
   {
       return nativeIsDomesticLib();
   }
  
   public void finalize() throws IOException
   {
         // Closes a socket collected without having been closed, dropping its table entry and, if
         // no reader or writer holds it, the native context.
         this.close(); 
   }

   // Checks the given certificate chain against the trust managers.
   // Returns SSLNoErr if the chain is trusted, otherwise an error code.
   int checkTrustedCertChain(byte[][] cert_chain)
   {
      try{
         OracleSSLDebug.debug("Building cert chain from " + 
                              cert_chain.length + " certs");

         // copy into a X509Certificate array, in reverse order.
         X509Certificate[] certChain = new X509Certificate[cert_chain.length];
         // Reverses the order: with three certificates, cert_chain[0] goes to certChain[2] and
         // cert_chain[2] to certChain[0].
         for (int i = cert_chain.length -1, index = 0; 
              index < cert_chain.length;
              i--, index++) {
            try {
               certChain[i] = new X509CertificateImpl(cert_chain[index]);
               OracleSSLDebug.debug("cert[" + i + "] is " + certChain[i]);
            }
            catch(CertificateException ce) {
               OracleSSLDebug.debug("Certificate #" +
                                    index + " is invalid");
               // A certificate that fails to parse rejects the whole chain before any trust
               // manager is asked.
               return SSLBadParameterErr;
            }
         }

         // Every trust manager must accept the chain and the first rejection returns its code;
         // with no trust managers the chain passes.
         for (int i = 0; i < m_trustManagerA.length; i++) {
            // m_trustManagerA is typed as this interface, so the test fails only for a null entry.
            if (!(m_trustManagerA[i] instanceof 
                  OracleX509TrustManagerInterface)) {
               OracleSSLDebug.debug("TrustManager #" + i + " is of an unsupported type");
               return SSLBadParameterErr;
            }
            try {
               // In server mode the peer is a client, so its chain is checked as a client chain;
               // in client mode as a server chain.
               if (!getUseClientMode()) {
                 m_trustManagerA[i].checkClientTrusted(certChain);
               } else {
                  OracleSSLDebug.debug("checkServerTrusted called");
                  m_trustManagerA[i].checkServerTrusted(certChain);
               }
            }
            catch(CertificateExpiredException cce) {
               // The expiry subclasses are caught before their parent CertificateException;
               // expired and not-yet-valid both map to X509CertExpiredErr.
               OracleSSLDebug.debug("Caught " + cce);
               return X509CertExpiredErr;
            }
            catch(CertificateNotYetValidException cne) {
               OracleSSLDebug.debug("Caught " + cne);
               return X509CertExpiredErr;
            }
            catch(CertificateException ce) {
               OracleSSLDebug.debug("Caught " + ce);
               return X509CertChainInvalidErr;
            }
         }
      }
      catch(Throwable t) {
         // Anything else, including a NullPointerException when m_trustManagerA was never set,
         // maps to SSLUnknownErr.
         OracleSSLDebug.debug("Caught " + t);
         return SSLUnknownErr;
      }
      OracleSSLDebug.debug("Certificate chain is OK");
      return SSLNoErr;
   }

    /* Internal API - adds a certificate to the certificate list and returns
       the resulting list.
     */
    private native byte[][] addCertList( byte ctx[], byte[][] chain, 
                                         byte[] cert );

    public native void initSSLContextNative( byte[] address, int port, Object socket, 
                                       int fdinval);

    public native void setSSLProtocolVersion( byte ctx[], int protocol);

    private native String[] getEnabledCipherSuites(byte ctx[]);

    private native void setCipherList(byte ctx[], byte [][]cipherList);

    private native void setAuthOption(int authoption) throws SSLException;

      
    private native void setPrivateKey( byte ctx[], byte pvtKey[], 
                                       String password ) throws SSLException;
      
    private native void setCertificate( byte ctx[], byte certList[][], 
                                        int certused, int iBulkBitFlag) throws SSLException;

    private native void setTrustpoints( byte ctx[], byte trustpoints[][] ) 
                                        throws SSLException;

    private native void startHandshake( byte ctx[] ) throws SSLException; 

   private native void freeSSLContext(byte ctx[]) throws SSLException;  

    private native void setNeedClientAuth( byte ctx[], boolean flag );

    private native void setUseServerMode(byte ctx[] );
    private native void setDHParam( byte ctx[] ) throws SSLException;

    private static native boolean nativeIsDomesticLib();

    private native void setCheckTrustPoints( byte ctx[], boolean flag );
    /**
     * Supplies the context's share of the count returned by sslInputStreamAvailable.
     */
    private native int sslDataAvailable(byte ctx[]);

}
