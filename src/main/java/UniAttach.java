/*
 * Opens a TCP connection to a host. It connects straight to the configured port or, when the
 * engine flag is 1, to a port first fetched from a dispatcher listening on the configured port.
 * attachToHost retries attachHost with a pause between attempts. On success the socket and its
 * data streams sit in package fields until disconnectHost closes the socket.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * Class UniAttach
 *
 */

class UniAttach
{
  // Private construction attributes
        private int    m_Port;
        private String m_Host;
		private int    m_Engine ;
		private int m_iTryCount; 
		private int m_iTryWait; 
		/**
		 * Applied through setSoTimeout to both the dispatcher socket and the working socket.
		 * Blocking reads give up after this many milliseconds, and 0 means no limit.
		 */
		private int m_iSocketTimeout;

  // Socket properties
   /* package */  Socket             m_Socket;
   /* package */  DataInputStream    m_InStream;
   /* package */  DataOutputStream   m_OutStream;


/**
 * UniAttach
 * Sets up the connection in the class properties.
 */
public UniAttach(
  int      Port,
  String   Host,
  int      Engine,
  int iTryCount, 
  int iTryWait, 
  int iSocketTimeout
)
{
  // Set up members
  m_Port   = Port;
  m_Host   = Host;
  m_Engine = Engine;
   
  m_iTryCount = iTryCount;
  m_iTryWait = iTryWait;
  m_iSocketTimeout = iSocketTimeout;
    
    

}   // End of UniAttach constructor
  


/**
 * attachToHost
 *return true if attached
 */
public boolean attachToHost()
{
    // The loop body runs at least once, so even a count of 0 or less makes one attempt.
    int attachCount = m_iTryCount;
    boolean attached = false;
    boolean terminateFault = false;


    try {
      do {
    
        attached = attachHost(terminateFault);
        if (attached) 
          break;
        else {
          attachCount = attachCount - 1;
          try {
            // Waits m_iTryWait milliseconds between attempts. An interrupt ends retrying with
            // attached still false.
            Thread.sleep(m_iTryWait);
          } catch (InterruptedException e) {
            us_pyra.uLog.Log("X","attachToHost: Server no longer responding, shutting down" + e.getMessage());         
            break;
          }
          // Once fewer than two tries remain, the following attempts log their connection
          // failures. With a count of 3, attempts one and two fail silently and the count drops to
          // 1. The third attempt then runs with terminateFault set, after which the count reaches
          // 0 and the loop ends.
          if (attachCount < 2) {
            terminateFault = true;
          }
        }
      }

      while (attachCount > 0);

    }
    catch (Exception e)
     {
      us_pyra.uLog.Log("X","attachToHost: Other exception" + e.getMessage());     
      return false;
     }

    return attached;

} //End of attachToHost

//-------------------------------------------------------------
   private int GetNewPort(boolean terminateFault) 
//-------------------------------------------------------------
{

   int iNewPort = 0;
   Socket sSocket = null;

   // ask the engine dispatcher for a port
   try {
     sSocket = new Socket (m_Host, m_Port);
     sSocket.setSoTimeout(m_iSocketTimeout);
     DataInputStream InStream  = new DataInputStream  (sSocket.getInputStream());
     // The dispatcher's reply is the port to use. Here and in attachHost, 0 means failure, whether
     // the reply was bad or the connection failed.
     iNewPort = receiveNewPort(InStream);
     InStream.close();
     if (iNewPort == 0)
       us_pyra.uLog.Log("S","Multiengine: WTS returned a zero Port");
   }  
   catch (IOException e) 
    {
      if (terminateFault)
        us_pyra.uLog.Log("X","Could not attach to host in GetNewPort, shutting down: (Host=" + m_Host + " Port=" + iNewPort + ") " + e.getMessage());     
      iNewPort = 0;
    }
   finally {
     // Closes the dispatcher socket in every case and ignores close errors, since only the port
     // number is needed from it.
     try {
       if (sSocket != null)
         sSocket.close();
     } catch (IOException e) {
     }
   }

   us_pyra.uLog.Log( "D", "engin port nr: " + iNewPort); 
   return iNewPort;
}


/**
 * attachHost
 */
//-------------------------------------------------------------
      private boolean attachHost(boolean terminateFault)
//-------------------------------------------------------------
{
 
 int iNewPort = m_Port;

  try {

    // Only engine mode 1 goes through the dispatcher. Any other value connects straight to m_Port.
    if (m_Engine == 1)
      iNewPort = GetNewPort(terminateFault);

    if (iNewPort == 0)
       return(false);

    // The new socket and its streams replace the package fields that callers read and write
    // through.
    m_Socket    = new Socket( m_Host, iNewPort);
    m_Socket.setSoTimeout(m_iSocketTimeout);
    m_InStream  = new DataInputStream  ( m_Socket.getInputStream  ());
    m_OutStream = new DataOutputStream ( m_Socket.getOutputStream ());
      m_OutStream.flush();

  }
  catch (IOException e) 
   {
    if (terminateFault)
      us_pyra.uLog.Log("X","Could not attach to port within trycount, shutting down: (Host=" + m_Host + " Port=" + iNewPort + ") " + e.getMessage());
    return false;
   }
   catch (Exception f)
   {
    us_pyra.uLog.Log("X","Other exception in attachHost: (Host=" + m_Host + " Port=" + iNewPort + ") " + f.getMessage());
    return false;
   }

  return true;
}


//-------------------------------------------------------------
 public int receiveNewPort(FilterInputStream InStream)
//-------------------------------------------------------------
{
   int    iNewPort = 0;
   String sNewPort;
   int iLen = 0;
 
   try {
      byte[] Stream = new byte[100];

      // A single read of up to 100 bytes is taken as the whole reply, so the port must arrive in
      // one read as the bare decimal number. Any surrounding whitespace makes parseInt fail, and 0
      // is returned.
      iLen = InStream.read(Stream,0,Stream.length);
      sNewPort = new String(Stream,0,iLen);
      iNewPort = Integer.parseInt(sNewPort);
   }
   catch (IOException f) 
   {
     us_pyra.uLog.Log("X","receiveNewPort: IOException " + f.getMessage());
     return 0;
   }
   catch (NumberFormatException n)
   {
     us_pyra.uLog.Log("X","receiveNewPort: NumberFormatException <"+ n.getMessage()+">");
     return 0;
   }
  
   return iNewPort;
}

/**
 * disconnectHost
 */

//-------------------------------------------------------------
 public boolean disconnectHost()
//-------------------------------------------------------------
{
  try {

    // Requires an earlier successful attach, since m_Socket is used without a null check. Closing
    // the socket also closes the streams taken from it.
    m_Socket.close();
    m_Socket    = null;

  }
  catch (IOException f)
   {
     us_pyra.uLog.Log("X","disconnectHost: IOException " + f.getMessage());
     return false;
   }
   return true;
}

} // End class UniAttach
