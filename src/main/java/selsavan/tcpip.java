/*
 * Wraps one TCP client connection: the constructor connects with a bounded wait and keeps the
 * socket's streams, and the other methods send, poll and read single bytes on them. Every I/O
 * method swallows its exceptions, so a failed connection leaves the streams null and later calls
 * silently do nothing or return 0.
 */
package selsavan;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

public class tcpip {
	protected Socket s=null;
	protected InputStream in=null;
	protected OutputStream out=null;


	public tcpip(InetAddress ipaddr, int port){

	    try {
		s = new Socket();
		// The time-out is in milliseconds, so the connection attempt gives up after three seconds.
		s.connect(new InetSocketAddress(ipaddr, port), 3000);   // connect time-out
		in = s.getInputStream();
		out = s.getOutputStream();
	    } catch (IOException e) { 
		s=null; 
	    }
	    if(s==null){System.out.println("Error opening socket");}

	}



	public synchronized void disconnect()
	{
		try{if(s!=null){s.close();}} catch (Exception e) { }
		s=null;
	}


	public void send(byte[] out, int len){
	    	// The parameter named out hides the stream field, so the field has to be reached as
	    	// this.out.
	    	try{this.out.write(out, 0, len); this.out.flush();} catch (Exception e) { }
	}

	public int available(){
	    	try{return in.available();} catch (Exception e) { }
		return(0);
	}

	public byte receiveByte(){
	    	try{
			int b = in.read();
			// read returns -1 at end of stream, which falls through to return 0, the same value as
			// a received zero byte.
			if(b >= 0) return (byte) b;
	    	} catch (Exception e) { }
		return(0);
	}

}
