/*
 * Packs a day of year, hour, minute and 10-digit id into an 18-digit number ending in a Luhn check
 * digit, and writes it as 13 characters from the 32-character alphabet B32. CaleCodeDecode
 * reverses this and throws when the check digit does not match. Encode32 takes 5-bit groups from
 * the low end of the little-endian bytes produced by GetBytes, and Decode32 rebuilds those bytes
 * in the same order before ToInt64 assembles them into a long. Setters return this so values can
 * be chained before CaleCodeEncode.
 */
package com.veldavik.opsmobile.printer;

public class CaleCode {

	public static String B32 = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

	private int DayOfYear;
	private int Hour;
	//Minute of the hour.
	private int Minute;
	//10-digit id.
	private long Id;
	public CaleCode(){}
	
	public CaleCode setDayOfYear(int dayOfYear){
		this.DayOfYear = dayOfYear;
		return this;
	}
	public CaleCode setHour(int hour){
		this.Hour = hour;
		return this;
	}
	public int getMinute() {
		return Minute;
	}
	public CaleCode setMinute(int minute) {
		Minute = minute;
		return this;
	}
	public long getId() {
		return Id;
	}
	public CaleCode setId(long id) {
		Id = id;
		return this;
	}
	
	
	public static String CaleCodeEncode(CaleCode c) {
		// The largest accepted values, 366, 23, 59 and 9999999999 plus a check digit, give
		// 366235999999999999, which still fits in a long.
		if (c.DayOfYear<1 || c.DayOfYear>366)
			throw new IllegalArgumentException("Julian day of year must be 1-366");
		if (c.Hour<0 || c.Hour>23)
			throw new IllegalArgumentException("Hour must be 0-23");
		if (c.Minute <0 || c.Minute>59)
			throw new IllegalArgumentException("Minute must be 0-59");
		if (c.Id <0 || c.Id>9999999999L)
			throw new IllegalArgumentException("Id must be 0-9999999999");
		// Zero-padded fields make 17 digits: day 45, hour 9, minute 5 and id 1234567890 give
		// "04509051234567890", the check digit 8 makes "045090512345678908", and parsing drops the
		// leading zero.
		StringBuilder caleCodeBuilder = new StringBuilder();
		caleCodeBuilder.append(String.format("%03d", c.DayOfYear));
		caleCodeBuilder.append(String.format("%02d", c.Hour));
		caleCodeBuilder.append(String.format("%02d", c.Minute));
		caleCodeBuilder.append(String.format("%010d", c.Id));
		String caleCodeWithCheckDigit = caleCodeBuilder.append(
				GetLuhnCheckDigit(caleCodeBuilder.toString())).toString();
		String base32Calecode = Encode32(Long.parseLong(caleCodeWithCheckDigit));
		return base32Calecode;
	}
	
	public static CaleCode CaleCodeDecode(String s) {
		// %018d restores the leading zeros lost when the number was parsed, so the fields can be
		// cut at fixed offsets.
		String trimmedCaleCode = String.format("%018d", Decode32(s));
		// The last digit is the check digit, compared with one recomputed from the first 17.
		String data = trimmedCaleCode.substring(trimmedCaleCode.length() -1, trimmedCaleCode.length());
		String checkDigit = GetLuhnCheckDigit(trimmedCaleCode.substring(0, trimmedCaleCode.length() - 1));
		if (!data.equals(checkDigit))
			throw new IllegalArgumentException("Check digit error: got " + data +
					"; expecting " + checkDigit);

		CaleCode retVal = new CaleCode();
		retVal.DayOfYear = Integer.parseInt(trimmedCaleCode.substring(0, 3));
		retVal.Hour = Integer.parseInt(trimmedCaleCode.substring(3,5));
		retVal.Minute = Integer.parseInt(trimmedCaleCode.substring(5, 7));
		retVal.Id = Long.parseLong(trimmedCaleCode.substring(7, 17));
		return retVal;
	}
	
	private static String GetLuhnCheckDigit(String s) {
		char[] chars = s.toCharArray();
		int l = chars.length;
		int sum=0;
		// Digits are read from the right, doubling every second one starting with the rightmost,
		// since the check digit is appended after it; a doubled value over 9 loses 9. For "7", 14
		// becomes 5 and the check digit is 10 - 5 = 5.
		boolean alt=true;
		int i = l -1;
		while (i>=0) {
			int n = (int)chars[i] - (int)'0';
			if (alt) {
				n*=2;
				if (n>9)
					n = n - 9;
			}
			sum += n;
			alt = !alt;
			i--;
		}
		int mod = sum % 10;
		String retVal;
		// A sum that is already a multiple of 10 gives 0 rather than 10.
		if (mod==0)
			retVal = "0";
		else
			retVal = String.valueOf(10 - mod);
		return retVal;
	}
	public static final int SIZEOF_LONG = 8;
	
	   private static String Encode32(long data) {
	        byte[] bytes = GetBytes(data);

	        StringBuilder sb = new StringBuilder();
	        int index = 0;
	        // Bit position inside the current byte, starting at 5.
	        int digit = 5;
	        int currByte = 0;
	        int nextByte = 0;

	        while (index < bytes.length)
	        {
	            // Above 8 the group runs past this byte: its low bits are the current byte's
	            // remaining high bits, its top bits come from the next byte's low bits, and the
	            // index moves on.
	            if (digit > 8)
	            {
	                currByte = bytes[index++] & 0xFF;
	                currByte >>= (digit - 5);

	                if (index != bytes.length)
	                {
	                    nextByte = bytes[index] & 0xFF;
	                    nextByte <<= (16 - digit);
	                    nextByte &= 0xFF;
	                    nextByte >>= 3;
	                    currByte |= nextByte;
	                }

	                digit -= 3;
	            }
	            else if (digit != 8)
	            {
	                // Below 8 the whole group lies inside the current byte, so the index stays
	                // put.
	                currByte = bytes[index] & 0xFF;
	                currByte <<= (8 - digit);
	                currByte &= 0xFF;
	                currByte >>= 3;
	                digit += 5;
	            }
	            else
	            {
	                // At exactly 8 the group is the byte's top five bits, after which the index
	                // advances.
	                currByte = bytes[index++] & 0xFF;
	                currByte >>= 3;
	                digit -= 3;
	            }
	            sb.append(B32.charAt(currByte));
	        }

	        return sb.toString();
	    }
	    private static long Decode32(String data)
	    {
	        // Thirteen characters give 13 * 5 / 8 = 8 bytes, which ToInt64 needs; shorter input
	        // gives fewer bytes and ends in an IllegalArgumentException.
	        int[] intArray = new int[data.length() * 5 / 8];
	        String decoded = data.toUpperCase();

	        if (decoded.length() < 3)
	        {
	        	intArray[0] = B32.indexOf(decoded.charAt(0)) | (B32.indexOf(decoded.charAt(1)) << 5);
	            return ToInt64(intArray);
	        }

	        // Characters are read as 5-bit values stacked from the low end of intByte; each pass
	        // emits its low 8 bits as one byte, least significant first, then refills until at
	        // least 8 bits are waiting.
	        int intByte = B32.indexOf(decoded.charAt(0)) | (B32.indexOf(decoded.charAt(1)) << 5);
	        int bits = 10;
	        int index = 2;

	        for (int i = 0; i < intArray.length; i++)
	        {
	            intArray[i] = intByte & 0xFF;
	            intByte >>= 8;
	            bits -= 8;

	            while (bits < 8 && index < decoded.length())
	            {
	                intByte |= B32.indexOf(decoded.charAt(index++)) << bits;
	                bits += 5;
	            }
	        }

	        return ToInt64(intArray);
	    }
		
	    private static IllegalArgumentException explainWrongLengthOrOffset(final byte[] val, int offset, int length, final int requiredLength) {
	        String message;
	        if (length != requiredLength) {
	            message = "Wrong length: " + length + ", expected " + requiredLength;
	        }
	        else {
	            message = "offset (" + offset + ") + length (" + length + ") exceed the capacity of the array: " + val.length;
	        }
	        return new IllegalArgumentException(message);
	    }
	    private static long ToInt64(int[] data) {
	        byte[] bytes = new byte[data.length];

	        for (int i = 0; i < data.length; i++)
	        {
	            // The order is reversed because Decode32 produces the least significant byte
	            // first, while the three-argument ToInt64 reads the most significant first.
	            bytes[data.length - 1 - i] = (byte)(0xFF & data[i]);
	        }

	        return ToInt64(bytes, 0, SIZEOF_LONG);
	    }
	    
	    private static long ToInt64(byte bytes[]) {
	    	return ToInt64(bytes, 0, SIZEOF_LONG);
	    }
	    
	    private static long ToInt64(byte bytes[], int offset) {
	    	return ToInt64(bytes, offset, SIZEOF_LONG);
	    }

	    private static long ToInt64(final byte[] bytes, final int offset, final int length) {
	        // Only exactly 8 bytes inside the array are accepted; otherwise
	        // explainWrongLengthOrOffset's message says which check failed.
	        if (length != SIZEOF_LONG || offset + length > bytes.length) {
	            throw explainWrongLengthOrOffset(bytes, offset, length, SIZEOF_LONG);
	        }
	        long l = 0;
	        for (int i = offset; i < offset + length; i++) {
	            l <<= 8;
	            // The low byte is zero after the shift, so XOR acts as OR here.
	            l ^= bytes[i] & 0xFF;
	        }
	        return l;
	    }
	    
	    private static byte[] GetBytes(long data)
	    {
	        // Least significant byte first: 258 gives the bytes 2, 1 and then zeros.
	        byte[] bytes = new byte[8];

	        for (int i = 0; i < 7; i++)
	        {
	            bytes[i] = (byte)data;
	            data >>= 8;
	        }

	        bytes[7] = (byte)data;

	        return bytes;
	    }
}
