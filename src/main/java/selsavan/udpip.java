/*
 * Wraps a UDP socket with a three-second receive timeout. broadcast sends bytes to port 30718 of a
 * named host, and response waits for one datagram of up to 256 bytes. The datagram's data and
 * sender address go into static fields that every instance shares and each reply overwrites.
 */
package selsavan;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public class udpip {
	protected DatagramSocket s=null;
	static byte[] reply;
	static String ipaddr;


	public udpip(){

	    try {
		s = new DatagramSocket();
		s.setSoTimeout(3000);   // NOTE: Timeout error has to be caught
	    } catch (SocketException e) { 
		s=null; 
	    }
	    if(s==null){System.out.println("Error opening socket");}

	}



	public synchronized void disconnect()
	{
		if(s!=null){s.close();}
		s=null;
	}


	public void broadcast(String ip, byte[] out){
		InetAddress ipaddr = null;
		try{ ipaddr =  InetAddress.getByName(ip);} catch (UnknownHostException e){}
	    	DatagramPacket sendPacket = new DatagramPacket(out, out.length, ipaddr, 30718);
	    	try{s.send(sendPacket);} catch (IOException e) { }
	
	}

        public int response(){
	    	DatagramPacket receivePacket;
	    	int len=0;
	
	    	receivePacket = new DatagramPacket(new byte[256], 256);
	    	boolean response=false;

	    	// A timeout or other I/O error leaves response false, so the call returns 0 and the
	    	// earlier reply is kept.
	    	try{s.receive(receivePacket);
		    response=true;
	    	}catch (IOException e){}

	    	if(response)
	    	{
			len=receivePacket.getLength();
			reply = receivePacket.getData();
			ipaddr = receivePacket.getAddress().getHostAddress();
			return(len);
	    	}
		return(0);
	}

}
