package com.sun.jme.toolkit.aut;

import com.sun.jme.toolkit.aut.proxy.IEProxyDiscovery;
import com.sun.jme.toolkit.aut.proxy.MozillaProxyDiscovery;
import com.sun.jme.toolkit.aut.proxy.OperaProxyDiscovery;
import com.sun.jme.toolkit.aut.proxy.ProxyDiscovery;
import com.sun.jme.toolkit.aut.proxy.SystemProxyDiscovery;
import com.sun.kvem.environment.Debug;

import java.net.InetAddress;
import java.net.Proxy;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

/**
 * 
 * Utility class for UID creating 
 * and prefered methods for browser discovery
 * to find current proxy settings
 * 
 */

public class Utils {
	
	/**
	 * Built on the first guessProxies call and kept for the life of the class.
	 */
	public static ProxyDiscovery[] discoveries;

	static {
		discoveries = null;
	}
	
	public static Debug debug = Debug.create(Utils.class);

	private Utils() {
	}

	/*
	 * 
	 * Generate new UID.
	 * 
	 * It is not important to stay this uid for the same machine 
	 * as long we manage to store it locally.
	 * So as long it is persistently on local machine and it lasts long
	 * UID will serve the purpose - separate one copy of SDK product 
	 * from another.
	 **/
	public static String createUID() {
		
		try {

			// generate key
			long mils = System.currentTimeMillis();

			// Holds the low 32 bits of the current time, least significant byte first.
			byte[] millis = new byte[4];
			
			// Generate UID part 1
			millis[0] = (byte) ((mils & 0xFF));
			millis[1] = (byte) ((mils >> 8) & 0xFF);
			millis[2] = (byte) ((mils >> 16) & 0xFF);
			millis[3] = (byte) ((mils >> 24) & 0xFF);
			
			InetAddress address = InetAddress.getLocalHost();
			byte[] ipaddress = address.getAddress();
			// The last 4 bytes of the address, so an IPv6 address fits the 40-character UID too.
			ipaddress = Arrays.copyOfRange(ipaddress, ipaddress.length - 4, ipaddress.length);
			// The identity hash of a fresh object varies from call to call and feeds the salt.
			int randomPart = System.identityHashCode(new Object());
			
			// Generate UID part 2

			byte[] salt = new byte[4];
			salt[0] = (byte) (randomPart & 0xFF);
			salt[1] = (byte) ((randomPart >> 8) & 0xFF);
			salt[2] = (byte) ((randomPart >> 16) & 0xFF);
			salt[3] = (byte) ((randomPart >> 24) & 0xFF);
			
			// If SHA1PRNG is unavailable, the exception makes this method return null.
			SecureRandom randomGenerator = SecureRandom.getInstance("SHA1PRNG");
			final int scrapCoe = randomGenerator.nextInt();

			final byte[]  scrapCoelessMillis = new byte[4];
			scrapCoelessMillis[0] = (byte) (scrapCoe & 0xFF);
			scrapCoelessMillis[1] = (byte) ((scrapCoe >> 8) & 0xFF);
			scrapCoelessMillis[2] = (byte) ((scrapCoe >> 16) & 0xFF);
			scrapCoelessMillis[3] = (byte) ((scrapCoe >> 24) & 0xFF);
			
			// calculate crc checksum.
			Checksum checksumEngine = new CRC32();
			// The bytes are checksummed in the same order they are appended below. isUIDValid
			// recomputes the CRC over the leading bytes in that order, so both orders must change
			// together.
			checksumEngine.update(scrapCoelessMillis, 0, scrapCoelessMillis.length);
			checksumEngine.update(salt, 0, salt.length);
			checksumEngine.update(ipaddress, 0, ipaddress.length);
			checksumEngine.update(millis, 0, millis.length);
			long checksum = checksumEngine.getValue();

			StringBuffer buffer = new StringBuffer();
			// uid 
			buffer.append(hexEncode(scrapCoelessMillis));
			buffer.append(hexEncode(salt));//modified for each UID !
			// The address gives 4 bytes, making 4+4+4+4 = 16 bytes (32 hex digits) before the
			// checksum.
			buffer.append(hexEncode(ipaddress));
			buffer.append(hexEncode(millis));
			// The CRC32 value is printed as 8 lowercase hex digits.
			buffer.append(String.format("%08x", checksum));
		    
		    return buffer.toString();
		    
		} catch (Exception e) {
			debug.exception(3, e);
			// Any failure, such as an unresolvable local host name, yields null.
			return null;
		}
	}
	
	/**
	 * Auto discovery browser or any other system 
	 * and trying to guess proxy servers
	 * 
	 * @return set of proxies can be empty
	 *
	 */
	public static Set<Proxy> guessProxies() {
		 
		// The discovery list is chosen once per OS, and only the Windows list includes IE
		// discovery. Array order is the query order.
		if (discoveries == null) {
	
			final String osName = System.getProperty("os.name");
	
			if (osName != null && osName.toLowerCase().contains(
					"windows")) {
	
				discoveries = new ProxyDiscovery[] {
				        new SystemProxyDiscovery(),
					    new IEProxyDiscovery(),
					    new MozillaProxyDiscovery(),
						new OperaProxyDiscovery() 
				};
		
			} else { // *nix, mac etc...
		
				discoveries = new ProxyDiscovery[] {
				    new SystemProxyDiscovery(),
					new MozillaProxyDiscovery(),
				    new OperaProxyDiscovery() 
				};
			}
		}

		final Set<Proxy> proxies = new HashSet<Proxy>();
		
		if (discoveries != null) {

			for (ProxyDiscovery discover : discoveries) {
				
				Proxy proxy = discover.getProxy();
				
				if (proxy != null) {
					// The HashSet drops a proxy equal to one already found, so the same proxy from
					// two sources gets one connector.
					if (!proxies.add(proxy)) {
					    	debug.println(3, 
							"Proxy {0} already in the set.", proxy);
					}
				}
			}
		}
		
		// The set is empty when no source reports a proxy.
		return proxies;
	}
	
	/**
	 * 
	 * CRC32 checksum validation
	 * 
	 * @param uid
	 * @return true if valid
	 */
	public static boolean isUIDValid(String uid) {
		
		boolean valid = false;
		
		// A valid UID is 40 characters: 32 hex digits of data followed by 8 of CRC32.
		if (uid == null || uid.length() != 40) {
			debug.println(3, 
				"UID is invalid (null or incorrect length) !");
			return false;
		}
		
		String checkSumStr = uid.substring(32);
		String mainPart = uid.substring(0, 32);

		// real data
		byte[] data = new byte[16];
		int i = 0;
		// y takes 0, 2, ..., 30, giving 16 pairs that cover characters 0 to 31. A non-hex pair
		// makes parseInt throw NumberFormatException.
		for (int y = 0; y < 31; y += 2) {
		
			String sym = mainPart.substring(y, y+2);
			
			int integer = Integer.parseInt(sym, 16);
		
			// Narrowing keeps the low 8 bits. For example "ff" is 255, which becomes byte -1, the
			// same byte createUID encoded.
			byte byte_value = (byte) integer;
			
			data[i++] = byte_value;
		}
		
		Checksum checksumEngine = new CRC32();
		checksumEngine.update(data, 0, data.length);
		long checksum = checksumEngine.getValue();

		String stope = String.format("%08x", checksum);

		// Case is ignored, so uppercase hex in a stored UID still matches.
		valid = stope.equalsIgnoreCase(checkSumStr);
		
		if (!valid) {
			debug.println(3, 
				"UID failed crc checksum!");
		}
		
		return valid;
	}
	
	public static String hexEncode(byte[] buf) {
		StringBuffer result;
		char HEXDIGITS[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
				'a', 'b', 'c', 'd', 'e', 'f' };
		result = new StringBuffer();
		for (int i = 0; i < buf.length; i++) {
			// Masking before the shift drops the sign-extended bits of negative bytes. For example
			// byte -1 gives indices 15 and 15, which encode as "ff".
			result.append(HEXDIGITS[(buf[i] & 0xF0) >> 4]);
			result.append(HEXDIGITS[(buf[i] & 0x0F)]);
		}
		return result.toString();

	}
}
