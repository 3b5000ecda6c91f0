/*
 * Converts between byte arrays and hexadecimal text, and formats dates as UTC timestamps. Decoding
 * turns each pair of characters into one byte. Encoding walks the input in chunks of sixteen bytes
 * and joins the chunks with no separator. The public encoder always produces uppercase digits with
 * no spaces.
 */
package kr.or.alvivik.openauth;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class KFTCBioOpenUtil {
	
    public static final int LOWER_CASE = 0;
    public static final int UPPER_CASE = 1;
	
	/**
	 * Each character is mapped by range alone: anything from 'a' up counts from 10, anything from
	 * 'A' up counts from 10, and the rest as c - 48. For example, "1F" gives high 1 and low
	 * 'F'-'A'+10 = 15, so (1<<4)+15 = 31, the byte 0x1F.
	 */
	private static byte[] hexDecode(byte[] bytes) throws KFTCBioOpenException {
        if(bytes == null) {
            throw new KFTCBioOpenException("byte array is null");
        }
        // Each output byte needs two characters, so an odd length is rejected before decoding
        // starts; an empty array yields an empty result.
        if(bytes.length % 2 == 1) {
            throw new KFTCBioOpenException("byte array is invalid");
        }

        byte[] decoded = new byte[bytes.length / 2];
        int temp = 0;
        for(int m=0; m<bytes.length; ) {
            int high = bytes[m];
            if(bytes[m] >= 'a') {
                high = (bytes[m] - 'a') + 10;
            }
            else {
                if(bytes[m] >= 'A') {
                    high = (bytes[m] - 'A') + 10;
                }
                else {
                    high = bytes[m] - 48;
                }
            }

            int low;
            if(bytes[m+1] >= 'a') {
                low = (bytes[m+1] - 'a') + 10;
            }
            else if(bytes[m+1] >= 'A') {
                low = (bytes[m+1] - 'A') + 10;
            }
            else {
                low = bytes[m+1] - 48;
            }

            temp = (high << 4) + low;
            decoded[m / 2] = ((byte)temp);

            m += 2;
        }
        
        return decoded;
    }
	
	 private static String hexEncode(final byte[] bytes, int letterCase, int spacing) throws KFTCBioOpenException {
	        if(bytes == null) {
	            throw new KFTCBioOpenException("byte array is null");
	        }

	        // The loop runs lineCount + 1 times so that a partial final chunk is included. For 20
	        // bytes, lineCount is 1: chunk 0 takes 16 bytes and chunk 1 takes 4. An exact multiple
	        // of 16 ends with a pass whose count is 0.
	        int lineCount = bytes.length / 0x10;
	        StringBuffer result = new StringBuffer(0x100);

	        int m;
	        for(m = 0; m <= lineCount; ++m) {
	            StringBuffer line = new StringBuffer(0x53);
	            int offset = m * 0x10;
	            int count = Math.min(0x10, bytes.length - offset);

	            int j;
	            for(j = 0; j < count; ++j) {
	                int index = offset + j;
	                // The shift sign-extends, so the mask keeps only the top nibble: 0xAB (-85) >>
	                // 4 is -6, and -6 & 15 is 10, giving 'a'. Character.forDigit returns
	                // lowercase, which is why the uppercase branch converts.
	                int high = Character.forDigit(bytes[index] >> 4 & 15, 0x10);
	                int low = Character.forDigit(bytes[index] & 15, 0x10);
	                if(letterCase == LOWER_CASE) {
	                    line.append(Character.toLowerCase(((char)high)));
	                    line.append(Character.toLowerCase(((char)low)));
	                }
	                else if(letterCase == UPPER_CASE) {
	                    line.append(Character.toUpperCase(((char)high)));
	                    line.append(Character.toUpperCase(((char)low)));
	                }

	                if(spacing == 1) {
	                    // no separator after the very last byte
	                    if(m == lineCount && j == count - 1) {
	                        continue;
	                    }

	                    line.append(" ");
	                }
	            }
	            result.append(line.toString());
	        }

	        return result.toString();
	    }

	    public static String hexEncode(byte[] bytes) throws KFTCBioOpenException {
	        return KFTCBioOpenUtil.hexEncode(bytes, UPPER_CASE, 0);
	    }
	    
	
	public static String generateDateString(Date date) {
		// A new SimpleDateFormat on each call avoids sharing that non-thread-safe class. Z prints
		// the offset as +HHMM, so UTC results end in +0000.
		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");   
		String result = null;
		if(date == null) {
			return null;
		}
		
		if(date != null) {
			dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			result = dateFormat.format( date );
		}
		

		return result;
	}	
	
	public static byte[] hexDecode(String str) throws KFTCBioOpenException {
        if(str == null) {
            throw new KFTCBioOpenException("input string is null");
        }

        return KFTCBioOpenUtil.hexDecode(str.getBytes());
    }

}
