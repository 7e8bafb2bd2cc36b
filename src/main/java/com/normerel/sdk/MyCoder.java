/*
 * Two reversible XOR ciphers over a fixed key from get(), each wrapped in Base64. The old pair
 * XORs the string's chars through preprocMsg and Base64-encodes the UTF-8 result. The current pair
 * has encrypt XOR each UTF-8 byte and write it as two hex digits, then Base64-encodes that hex
 * text; decode and decrypt run the same steps backward. The four public encode/decode methods
 * catch exceptions and return null. main exercises these routines by hand, parses a local file,
 * and runs a many-thread round-trip test through check.
 */
package com.normerel.sdk;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;

import org.apache.commons.codec.binary.Base64;

public class MyCoder {

	/**
	 * Charset used whenever these routines turn strings into bytes for Base64 and back.
	 */
	public static final String DEFAULT_ENCODING = "UTF-8";

    //b64 encoding old with simple cipher
    public static String encodeOld(String message ){
		// XORs the chars with the key, then Base64-encodes the UTF-8 bytes of the result. A null
		// message or any exception yields null.
		try {
			if (message != null) {
				String key = get();
				message = preprocMsg(message, key);
				String encoded = Base64.encodeBase64String(message.getBytes(DEFAULT_ENCODING));
				return encoded;
			} else {
				return null;
			}
		} catch (Exception e) {
			return null;
		}
    }

  //b64 decoding old with simple cipher
    public static String decodeOld(String encoded ){
		try {
		  // Runs encodeOld's steps in reverse: Base64 to bytes, UTF-8 to chars, then the same XOR,
		  // which restores the text because applying the key twice cancels out.
		  byte[] decoded    = Base64.decodeBase64(encoded);
		  String message    = new String(decoded, DEFAULT_ENCODING);
		  String key        = get();
		  return   preprocMsg(message, key);
		} catch (Exception e) {
			return null;
		}
    }
	
	
	public static String encode(String message) {
		try {
			// encrypt yields lowercase hex, so the Base64 step here only sees ASCII. A null
			// message makes encrypt throw, and the catch returns null.
			message = encrypt(message);
			String encoded = Base64.encodeBase64String(message.getBytes(DEFAULT_ENCODING));
			return encoded;
		} catch (Exception e) {
			return null;
		}
	}

	public static String decode(String encoded) {
		try {
			// The decoded bytes are the hex text made by encrypt. A malformed hex pair throws
			// inside decrypt, and this catch turns it into null.
			byte[] decoded = Base64.decodeBase64(encoded);
			String message = new String(decoded, DEFAULT_ENCODING);
			return decrypt(message);
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Round-trip test for the old scheme: prints k, the encoded form and the decoded text only
	 * when decoding does not give back "test"+k.
	 */
	public void check(int k) {
		String st = "test" + k;
		String en = encodeOld(st);
		String st2 = decodeOld(en);
		if (!st2.equals(st)) {
			System.out.println(k+":"+en+":"+st2);
		}
	}
	public static void main(String[] args) {
		
		String txt = "some text to be encrypted";
		String key = "key phrase used for coding";
		System.out.println(decode("MjkwNTBkMzExNDBhNDEyNzBhMGQ1OQ=="));
		
	    String encoded  = encodeOld(txt);
	    
	    System.out.println(" is encoded to: " + encoded + " and that is decoding to: " + (txt = decodeOld(encoded)));
	    
		String code2 = "200000012714";
		System.out.println("code2="+encode(code2));
		String code3 = "250100004197";
		System.out.println("code3="+encode(code3));
		String code4 = "300000001803";
		System.out.println("code4="+encode(code4));
		String code5 = "200091926409";
		System.out.println("code5="+encode(code5));
		String code6 = "4294967296";
		System.out.println("code6="+encode(code6));
		String dd2 = "bbbbbb";
		System.out.println("dd2="+encode(dd2));
		String dd3 = "Maller";
		System.out.println("dd3="+encode(dd3));
		String txt2 = "王小明$$oAbCdEfGhIjKlMnOpQrStUvWxYz0";
		String pp1 = "13800000001";
		System.out.println("ww="+encode(txt2)+"&pp="+encode(pp1));
		
	    String dd = "aaaaaa";
	    String pp = "18812345678";
	    String pp2 = "13800000002";
	    String ww = "谁啊abc$$asdfghjkl";
	    String cc = "786657";
	    String ss = "null";
	    String ww2 = "null$$null";
	    String  prod1  = "kid_season1";
	    String  prod2  = "kid_season2";
	    String  prod3  = "alex_season1";
	    
	    System.out.println("\ndd="+dd+", en-dd="+encode(dd));
	    System.out.println("pp="+pp+", en-pp="+encode(pp));
	    System.out.println("pp2="+pp2+", en-pp2="+encode(pp2));
	    System.out.println("ww="+ww+", en-ww="+encode(ww));
	    System.out.println("cc="+cc+", en-cc="+encode(cc));
	    System.out.println("super-cc="+encode(pp1));
	    System.out.println("ss="+ss+", en-ss="+encode(ss));
	    System.out.println("ww2="+ww2+", en-ww="+encode(ww2));
	    System.out.println("prod1="+prod1+", en-ww="+encode(prod1));
	    System.out.println("prod2="+prod2+", en-ww="+encode(prod2));
	    System.out.println("prod3="+prod3+", en-ww="+encode(prod3));
	    
	    System.out.println("222---code="+decode("Nzc1YTVlNTk1ZjU3MTc%3D")+", en-ww="+decode("%EE%80%9F%20%EE%80%9F%20%EE%84%B5%20%EE%80%9D%20%EE%90%AD%24%24"));
	    
	    // Prints the char count, then the byte count in the platform default charset, for the same
	    // text.
	    System.out.println("王小明".length());
	    System.out.println("王小明".getBytes().length);
	    
	    encoded  				    =  encodeOld(txt2);	    
	    System.out.println( txt2+" is encoded to: " + encoded + " and that is decoding to: " + (txt2 = decodeOld(encoded)));

	    encoded  				    =  encode(txt2);	    
	    System.out.println("2. "+ txt2+" is encoded to: " + encoded + " and that is decoding to: " + (txt2 = decode(encoded)));
	    
	    
	    String code      =  "MjM0YzAxNGUwYzBlMDAyZDk1ZmNlNjg5";
	    System.out.println(decode(code));
	    
	    String code1       =  "YjJmM2YxZWI5N2YwYjhkZTg3ZmJkMmNmZDFmY2QwZWJmMGZkZDBmZGZkZTQ1MDBhMmQ1ZjBlMjIwODE5NTkzNjEzMDk1YTU5NTEwMTQzNDMzYjAxMTkzNzEyM2QwNDU4MTg1OTVlMWQ=";
	    System.out.println(decode(code1));
	    
	    // Passes the decoded text to MyString.mySplit with the "$$" separator and prints each
	    // token.
	    String[] tokens    = MyString.mySplit(decode(code1), "$$");
	    for (int i=0; i<tokens.length; i++) {
	    	System.out.println("token="+tokens[i]);
	    }
	    
	    tokens    = MyString.mySplit(txt2, "$$");
	    for (int i=0; i<tokens.length; i++) {
	    	System.out.println("token2="+tokens[i]);
	    }
	    
	    try {
		    int ti = Integer.parseInt("1000");
		    System.out.println(ti);  
		    ti = Integer.parseInt("10010");
		    System.out.println(ti);
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }
	    
	    try (FileInputStream fstream = new FileInputStream("test.txt")) {

	        BufferedReader br = new BufferedReader(new InputStreamReader(fstream));

	        String strLine;
	        int j = 0;
	        // Each line of test.txt is split on commas, and every field is printed with its
	        // length. The first field minus its first char is parsed as an int, so a line where
	        // that is not a number throws and ends the loop via the catch.
	        while ((strLine = br.readLine()) != null)   {
	        	String[] toks = strLine.split(",");
	        	for (int k=0; k<toks.length; k++) {
		        	System.out.println(toks[k]+"--"+toks[k].length());
	        	}
	        	System.out.println(Integer.parseInt(toks[0].substring(1)));
	          j++;
	        }

	      //Close the input stream
	        br.close();

	      }catch (Exception e){//Catch exception if any
	        e.printStackTrace();
	      }
	    
	    
		// Starts 10000 threads sharing one instance, each running check on its own number. check
		// only calls static methods and keeps no fields, so the threads share no mutable state.
		final int nThread = 10000;
		final MyCoder coder = new MyCoder();
		for (int k=0; k<nThread; ++k) {
			final int m = k;
			Thread httpThread = new Thread() {
				public void run() {
					coder.check(m);
				}
		    };
		    httpThread.start();
		}
		

	}

	/**
     * simple xor-ciphering for message
     *
     */
    private static String preprocMsg(String message, String key) {
    	try {
			if (message != null && key != null) {
				char [] keys    = key.toCharArray();
				char [] mesg    = message.toCharArray();
				int     ml      = mesg.length;
				int     kl      = keys.length;
				char [] newmsg  = new char[ml];
				// XOR is its own inverse, so this routine both ciphers and deciphers. The key
				// repeats via i % kl; for example, with a 3-char key, message char 4 uses key char
				// 1.
				for (int i = 0; i < ml; i++){
					newmsg[i] = (char)(mesg[i] ^ keys[i % kl]);
				}//for i
				return new String(newmsg);
			} else {
				return null;
			}
		} catch (Exception e) {
			return null;
		}
	    
	}
	
	/**
	 * Single source of the key for both schemes. Encoding and decoding each call this, so both
	 * sides must read the same value for output to round-trip.
	 */
	private static String get() {
		return "CIPHER_KEY_PLACEHOLDER";
	}

	public static String encrypt(String plainText) {
	    String encryption="";
	    //re-read the UTF-8 bytes as ISO-8859-1 so that each char holds a single byte
		try {
			plainText = new String(plainText.getBytes("UTF-8"), "iso-8859-1");
		} catch (Exception e) {
			e.printStackTrace();
		}
	    
	    // len counts bytes, not original chars. A char taking three UTF-8 bytes adds three
	    // positions here and six hex digits to the output.
	    int len        = plainText.length();
	    char[] key1    = get().toCharArray();
	    char[] cipher  = new char[len];
	    String strCipher;
	   
	    // j walks the key in step with i and wraps to 0 at the key's end, so each key char is
	    // reused every key-length positions.
	    for(int i = 0,j=0 ; i < len; i++,j++) {
	        //loop-back(rotate) to beginning if come to end of key
	        if (j== get().length()) j=0;
	        
	        //encrypt/cipher the plainText with the key
	        cipher[i]=(char)(plainText.charAt(i)^ key1[j]);
	       
	        //Convert to the hexadecimal equivalent of encrypted character
	        strCipher=Integer.toHexString(cipher[i]);
	        // For example, a byte 0x41 XORed with a key char 0x43 gives 0x02, whose hex is "2",
	        // padded to "02".
	        if(strCipher.length()==1)
	        {
	        	//ensure at least two digits are appended in result even if digit < 16
	        	//as substring method used in decrypt needs at least 2 chars
	            encryption += "0"+strCipher;
	        }
	        else
	        {	
	        	//if character value of encryption is 16 or more then two digits are obtained, so append as is 
	        	encryption += strCipher;
	        }
	           
	    }
	    return encryption;
	}
	
	 public static String decrypt(String encryption) {
	    // Every two hex digits hold one byte, so the byte count is half the length. A trailing odd
	    // digit is ignored.
	    int len =encryption.length()/2;
	    char[] key1     = get().toCharArray();
	    char[] decryption=new char[len];
	    int n;
	    for(int i = 0,j=0 ; i < len; i++,j++)
	    {
	        if (j== get().length()) j=0;
	        // Parses pair i from chars 2i and 2i+1. For example, "02" gives 2, which XOR 0x43
	        // turns back into 0x41.
	        n = Integer.valueOf(encryption.substring(i*2,i*2+2), 16);
	        //xor the parsed byte value with the key
	        decryption[i]=(char)(n ^ key1[j]);
	    }
	    String decoding="";
	    try {
			// Each char holds one byte value, so ISO-8859-1 turns the chars back into the exact
			// bytes. Those bytes are then read as UTF-8 to rebuild multibyte chars.
			decoding = new String(String.valueOf(decryption).getBytes("iso-8859-1"), "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
	    return  decoding;
	}
}
