package com.alnorel.powertrack.Utility;

import com.alnorel.powertrack.Utility.DeviceInterface.Logger;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * This class provides common security functions.
 * 
 */
public final class PTSecurity {
	
	private PTSecurity() {
		//un-needed constructor
	}
	
	/**
	 * Given a string, return an MD5 hash of the string.
	 * @param data the string to hash
	 * @return a hexadecimal representation of the hash
	 */
	public static final String getMD5(final String data) {
		String result = "";
		MessageDigest md;
		
		try {
			md = MessageDigest.getInstance("MD5");
			// getBytes uses the platform default charset, so the hash of non-ASCII text depends on
			// it.
			md.update(data.getBytes());
			byte[] array = md.digest();
			StringBuffer sb = new StringBuffer();
			for (int j = 0; j < array.length; ++j)
			{
				// Masking makes the byte unsigned (0–255). Padding gives two digits, e.g. 10 ->
				// "0a", so the result is always 32 hex characters.
				int b = array[j] & 0xFF;
				String s = Integer.toHexString(b);
				while(s.length() < 2)
				{
					s = "0" + s;
				}
				
				sb.append(s);
			}
			
			result = sb.toString();
		} catch (NoSuchAlgorithmException e) {
			// If MD5 is unavailable, the empty string is returned.
			Logger.Write(e.getMessage(), "PTSecurity.MD5", Logger.LogType.ERROR);
		}
		
		return result;
	}	
	
    /**
     * Ensure the supplied user has appropriate permission to access
     *   the requested resource
     * @param user The supplied user's permissions
     * @param req The requested resource's required permissions
     * @return True if the user has permission to access the resource
     * 
     * Remarks - incoming strings contain the concatenation of 7 integers.
     *   Each integer is preceded by a two-digit length.  Each integer
     *   represents a set of 64 bit flags.
     */
    public static final boolean checkPermission(String user, String req) {
    	// Blocks that are absent from the input stay 0. For example, "03123015" parses to [123, 5,
    	// 0, 0, 0, 0, 0].
    	long[] uPerms = {0,0,0,0,0,0,0};
    	long[] rPerms = {0,0,0,0,0,0,0};
    	
    	//if either string is missing, deny access
    	if (user==null) return false;
    	if (req==null) return false;
    	
    	//if there is insufficient info in the strings, deny access
    	if (user.length()<3) return false;
    	if (req.length()<3) return false;
    	
    	//parse the data from the user string into the array
    	for (int i=0, j=2, k=0; i<=6; i++) {
    		int x;
    		long y;
    		// k points at the two-digit length prefix and j at the digits after it. Malformed
    		// input throws here uncaught.
    		x = Integer.parseInt(user.substring(k, k+2));
    		y = Long.parseLong(user.substring(j, j+x));
    		uPerms[i] = y;
    		k=k+x+2;
    		j = k + 2;
    		// Stops once the string is used up, so fewer than 7 blocks is allowed.
    		if (k>=user.length()) break;
    	}
    	
    	//parse the data from the requested string into the array
    	for (int i=0, j=2, k=0; i<=6; i++) {
    		int x;
    		long y;
    		x = Integer.parseInt(req.substring(k, k+2));
    		y = Long.parseLong(req.substring(j, j+x));
    		rPerms[i] = y;
    		k=k+x+2;
    		j = k + 2;
    		if (k>=req.length()) break;
    	}
    	
    	//find the first non-zero block of required permissions, and check them
    	for (int i=0; i<=6; i++) {
        	if (rPerms[i] != 0) {	//ignore values of zero
        		if ( (uPerms[i] & rPerms[i]) != 0) {
        			return true;
        		} else return false;	//if any value (as soon as one is found) doesn't match, deny access
        	}
    	}
    	
    	//no requirements were found, if we got this far
    	return false;
    }
	
}
