package oracle.security.ssl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

/**
 * OracleSSLSocketTable keeps the SSL sockets in a hashtable,
 * keyed by the integer descriptor handed out by getFd().
 */

public final class OracleSSLSocketTable {
   private static Hashtable table;
   private static int _fd;

   static 
   {
       table = new  Hashtable();
   }

   public OracleSSLSocketTable()
   {
       OracleSSLDebug.debug("instantiate the hashtable");
   }

   /**
    * Sets instance of OracleSSLSocketImpl in the SSLSocketTable
    */

   public void setSocketInstance(int fdin, OracleSSLSocketImpl Socketobj)
   {
      table.put(new Integer(fdin), Socketobj);
   }

   /**
    * Gets instance of OracleSSLSocketImpl in the SSLSocketTable
    *
    * @return  OracleSSLSocketImpl
    */

   public static OracleSSLSocketImpl getSocketInstance(int fd)
   {
     return (OracleSSLSocketImpl) table.get(new Integer(fd));
   }


   /**
    * Removes instance of OracleSSLSocketImpl in the SSLSocketTable
    */

   public void removeSocketInstance(int fdin)
   {
     table.remove(new Integer(fdin));
   }

    /**
     * Gets the next fd value for an SSL socket
     *
     * @return the fd value
     */
   public synchronized int getFd()
   {
       return ++_fd;
   }

    /**
     * Writes to the raw OutputStream of the socket registered under fdin
     */
    
   public static void write(int fdin, byte[] b, int off, int len)
       throws IOException 
   {
     OracleSSLDebug.debug("SocketTable write Enter " + 
                          "fdin "+fdin);
     OracleSSLSocketImpl Socketobj = (OracleSSLSocketImpl) table.get(new Integer(fdin));
     if(Socketobj == null)
        throw new IOException("In OracleSSLSocketTable - write: fd is in invalid");
     else
     {
        OutputStream t = Socketobj.getRawOutputStream();
        OracleSSLDebug.debug("SocketTable write" +
                             " offset " + off +
                             " length " + len);
        t.write(b, off, len);
 
        OracleSSLDebug.debug("SocketTable write: " + len +" bytes");
        
     }
   }

    /**
     * Reads from the raw InputStream of the socket registered under fdin
     *
     * @return bytes read
     */

   public static int read(int fdin, byte[] b, int off, int len) 
                           throws IOException 
   {
       OracleSSLDebug.debug("SocketTable read Enter");
       OracleSSLSocketImpl Socketobj = (OracleSSLSocketImpl) table.get(new Integer(fdin));
       if(Socketobj == null)
           throw new IOException("In OracleSSLSocketTable - read: fd is in invalid");
       else 
       {
            InputStream t = Socketobj.getRawInputStream();        
            int bytesread = t.read(b, off, len);
            OracleSSLDebug.debug("SocketTable read: " + bytesread +" bytes");
            return bytesread;
       }
   }
}
