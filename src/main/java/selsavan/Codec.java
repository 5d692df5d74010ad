/*
 * Shifts each byte of a string by the next byte of a repeating key, with decode reversing encode,
 * and keeps a running sum of the encoded bytes. The key position and the sum are static, shared by
 * all instances, and reset by each constructor call.
 */
package selsavan;

//-------------------------------------------------------------------
public class Codec {
	static final String keyWord = "CODEC KEY PLACEHOLDER";
	static byte key[];
	static int keyPointer;
	static int sum;
	static final boolean ENCODE = true;
	
	Codec() {
		key = keyWord.getBytes();
		keyPointer = 0;
		sum = 0;
	}
	
	String encode(String text) {
		byte in[] = text.getBytes();
		for(int i=0;i<in.length;i++) {
			int ch = in[i];
			ch += key[keyPointer];
			// For example, byte 0x70 with key byte 0x20 gives 0x90, which folds down to 0x30.
			if (ch>=0x80) ch -= 0x60;     // substitute space+control char
			in[i] = (byte) ch;
			sum += in[i]; 
			rotateKey();		 
		}
		return new String(in);
	}
	
	String decode(String text) {
		byte in[] = text.getBytes();
		for(int i=0;i<in.length;i++) {
			// Added before decoding, so both directions sum the same encoded, signed bytes.
			sum += in[i]; 
			int ch = in[i];
			ch = ch - key[keyPointer];
			// Reverses the fold: 0x30 minus 0x20 is 0x10, below 32, so 0x60 is added back to give
			// 0x70.
			if (ch < 32) ch += 0x60;
			in[i] = (byte) ch;
			rotateKey();		 
		}
		return new String(in);
	}

	void rotateKey() {	
		keyPointer++;
		if(keyPointer>=key.length)keyPointer = 0;		
	}
	
}
