package selsavan;

import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.swing.JOptionPane;

/*
  iPAK Comm:  Sits atop "tcpip.java"
  in case of protocol-specific stuff.
  Really isn't anything but a shim
  between SelsaVan and Actual I/O
  code.
  */

public class iPAKcomm {
    static String statusString = "not connected";
    static InetAddress ipaddr = null;
    static tcpip tcp = null;
    static byte[] in = new byte[1024];
    static int Tid = 0;
    static final int MAXRETRIES = 20;
    static int retries = MAXRETRIES;

    Thread timer;

    /**
     * Reference count of openConnection callers that share tcp.
     */
    static int connections = 0;
    static int incomplete = 0;

    /**
     * The socket is closed only when the last user leaves. A call at zero still clears the state.
     */
    public static void closeConnection() {      /* to the iPAK */
        if (connections > 0) {
            connections --;
        }
        if (connections == 0) {
            if (tcp != null) {
                tcp.disconnect();
            }
            tcp = null;
            ipaddr = null;
            statusString = "not connected";
        }
    }

    /**
     * Port 502, or 503 when SelsaVan.protocol is set. Later callers share the first socket.
     */
    public static boolean openConnection(String ip) {
        int port = 502;
        if (SelsaVan.protocol) {
            port = 503;
        }

        /* convert the supplied IP address to
           an internet address */
        try {
            // Overwritten even when a connection is already shared, so ipaddr can name a host
            // other than the one tcp talks to.
            ipaddr = InetAddress.getByName(ip);
        } catch (UnknownHostException x) {
            statusString = "Bad IP address";
            if (connections == 0) tcp = null;     // an open connection stays for its other users
            return false;
        }

        if (connections > 0) {
            connections ++;
        } else {
            tcp = new tcpip(ipaddr, port);
            if (tcp.s == null) {
                tcp = null;
                statusString = "connection failed";
                return false;
            } else if (tcp == null) {
                statusString = "not connected";
                return false;
            } else {
                statusString = "connected";
                connections ++;
            }
        }
        return true;
    }

    /**
     * Returns bytes received. It returns 0 with no connection or no reply, and -1 when the reply's
     * function code differs.
     */
    public static int transact(byte[] f, int Txlen, int RxWant) {
        /* we take the "transaction frame" from the Protocol modules,
        add the MODBUS-TCP stuff, and send it on its way.  Any response
        is returned in the global variable "in", which the Protocol
        modules must read back immediately */
        int mbl = 0;
        int i = 0;
        // Nine header bytes precede the payload. The length field counts everything after byte 5,
        // so Txlen 4 gives 13 bytes with length 7.
        byte[] d = new byte[Txlen + 9];
        String s1 = " ";
        String s2 = " ";
        int j, r, length = 0, expectedLength = 6 /*raw msg hdr*/;

        in = null;

        byte[] inp = new byte[1024];

        if (tcp != null) {
            // Only the low 16 bits reach the frame: Tid 65537 is sent as 00,01.
            Tid ++;

            mbl = Txlen + 3;            // MODBUS length: Txlen + station addr + fcn code + id type

            d[0] = (byte)(Tid / 256);   // XID MSbyte
            d[1] = (byte)(Tid % 256);   // XID LSbyte
            d[2] = 0;                   // protocol -- none
            d[3] = 0;
            d[4] = (byte)(mbl / 256);   // data length, MSbyte
            d[5] = (byte)(mbl % 256);   // data length, LSbyte
            d[6] = (byte) 0xFF;         // station addr
            d[7] = (byte) 43;           // "get ident" fcn code
            d[8] = (byte) 128;          // reps id type

            for (i = 0 ; i < Txlen; i ++) {
                d[i + 9] = f[i];             // copy the payload
            }
            j = i + 9;

            s1 = "transact>:";
            for (i = 0 ; i < (Txlen + 9); i ++) {
                s1 = s1.concat(Integer.toString(d[i], 16).toUpperCase());
                if (i < (Txlen + 8)) {
                    s1 = s1.concat(",");
                }
            }
            System.out.println(s1);

            tcp.send(d, Txlen + 9);

            try { /* yield delay */
                Thread.sleep(100);
            } catch (InterruptedException x1) {
            }

            /* check for response */
            i = 0;
            j = 0;
            length = 0;
            // Each empty poll sleeps 50 ms. The default 20 retries wait about one second after the
            // first 100 ms.
            for (r = 0; r < retries; r ++) {
                if ((j = tcp.available()) == 0) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException x1) {
                    }
                } else {
                    while ((j > 0) & (i < 1024)) {
                        inp[i] = tcp.receiveByte();
                        j--;
                        i ++;
                    }
                    length = i;
		    /* see if the response is long enough to tell us a length,
		       and read that length if possible */
                    if (i > 5) {
                        expectedLength =
                        SelsaVan.bytesToInt(inp[5],inp[4]) + 6 /*raw msg hdr*/;
                    }

                    // A partial reply keeps polling and uses up a retry. If retries run out, the
                    // partial count is returned.
                    if (i < expectedLength) {
                        incomplete ++;
                        continue;
                    }

                    if (inp[7] != d[7]) {
                        i = -1;
                        break;
                    }

                    if (i >= expectedLength) {
                        break;
                    }
                }
            }   // for
        } else {
            System.out.println("tcp==null");
        }

        // in stays null unless bytes arrived.
        if (i != 0) {
            in = inp;
        }
        if (i == -1) {
            s1 = s1.concat("\ntransact<:");
            for (j = 0; (j < length) && (j < 32); j ++) {
                s1 = s1.concat(Integer.toString(inp[j], 16).toUpperCase());
                if (j < (length - 1)) {
                    s1 = s1.concat(",");
                }
            }
            s2 = "MODBUS Exception, code " + Integer.toString(in[9], 16);
            JOptionPane.showMessageDialog
            (null,s1,s2,JOptionPane.ERROR_MESSAGE,null);
        }
        return i;
    }   // transact()

    /**
     * Applies to every later transact until setDefaultRetries.
     */
    public static void setRetries(int x) {
        retries = x;
    }

    public static void setDefaultRetries() {
        retries = MAXRETRIES;
    }

    public static byte[] getReply() {
        return in;
    }
}
