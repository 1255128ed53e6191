/*
 * Bootstraps the container process: start installs JVM-wide network hooks, configures the
 * container from system properties, then hands control to a MainNamespace whose result becomes the
 * process exit code. Hosts recognised as loopback get a direct connection. Every other URI goes to
 * whatever proxy selector was the default before start ran. run builds the namespace chosen in
 * newMainNamespace, links it back to this container and gives it a fresh naming context.
 */
package com.sun.jme.toolkit.bootstrap;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetPermission;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.security.Permission;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class Container extends AbstractContainer 
{
	private static final Logger LOGGER = Logger.getLogger(Container.class);
	


	public static void main(String[] args) throws Exception 
	{
		Container c = new Container();
		c.start(args);
	}


	public  void start(final String[] args) 
	{
		try 
		{

			// When a security manager is present, it is wrapped so the ProxySelector.setDefault
			// call below is allowed. The NetPermission "setProxySelector" passes, and every other
			// check, in either form, goes to the previous manager.
			SecurityManager m = System.getSecurityManager();
			if (m != null) {
				// Allow setting the proxy selector; delegate every other check.
				System.setSecurityManager(new SecurityManager() {
					public void checkPermission(Permission perm) {
						if (perm instanceof NetPermission
								&& "setProxySelector".equals(perm.getName())) {
							//ok.
							return;
						}
						m.checkPermission(perm);
					}

					public void checkPermission(Permission perm, Object o) {
						m.checkPermission(perm,o);
					}
				});
			}

			// The previous default is captured before replacement so that select and connectFailed
			// can delegate to it.
			final ProxySelector defaultProxySelector = ProxySelector.getDefault();
			ProxySelector.setDefault(new ProxySelector() {
				// Sets bits 48 to 57, one per character code of the digits '0' to '9', as tested
				// by match.
				private final long L_DIGIT = lowMask('0','9');
				private final long H_DIGIT = 0;
				private final Pattern loopbackPattern = Pattern.compile("::1|(0:){7}1|(0:){1,6}:1");
				// Holds the value of the last digit group parsed by scanByte; the loopback check
				// needs the final group to be nonzero.
				private int number;

				private boolean isLoopback(String host) {
					if (host == null || host.length() == 0) {
						return false;
					}

					if (host.equalsIgnoreCase("localhost")) {
						return true;
					}

					// Failures looking up the local host are swallowed so the check falls through
					// to the textual tests.
					try {
						InetAddress localHost = InetAddress.getLocalHost();
						if (localHost != null
								&& (host.equals(localHost.getHostName()) || host
										.equals(localHost.getCanonicalHostName()))) {
							return true;
						}
					} catch (Throwable t) {
						// ignored
					}

					if (host.startsWith("127.")) {
						int pos = 4;
						final int len = host.length();

						int pos0 = pos;

						// second group of 1-3 digits:
						if ((pos = scanByte(host,pos,len)) <= pos0) {
							return false;
						}

						int pos1 = pos;

						if ((pos = scan(host,pos,len,'.')) <= pos1) {
							return (pos == len) && (number > 0);
						}

						int pos2 = pos;

						// third group of 1-3 digits:
						if ((pos = scanByte(host,pos,len)) <= pos2) {
							return false;
						}

						int pos3 = pos;

						if ((pos = scan(host,pos,len,'.')) <= pos3) {
							return (pos == len) && (number > 0);
						}

						int pos4 = pos;

						// fourth group of 1-3 digits:
						if ((pos = scanByte(host,pos,len)) <= pos4) {
							return false;
						}

						return (pos == len) && (number > 0);
					} else if (host.endsWith(":1")) {
						// Accepts IPv6 forms such as "::1" or "0:0:0:0:0:0:0:1"; other hosts
						// ending in ":1" fail.
						return loopbackPattern.matcher(host).matches();
					}

					return false;
				}

	            
	            // Clamps both bounds to 0..63 so each character fits one bit of a single long.
	            private long lowMask(char a,char b) 
	            {
	                long m = 0;
	                int aa = Math.max(Math.min((int)a,63),0);
	                int bb = Math.max(Math.min((int)b,63),0);
	                for (int i=aa; i<=bb; i++)
	                    m |= 1L << i;
	                return m;
	            }
	            
	            
	            // Returns the end of a run of digits. It returns the start position when there are
	            // no digits or their value exceeds 255. number keeps the parsed value even when it
	            // is rejected.
	            private int scanByte(String h,int s,int l) 
	            {
	            	int i0 = s;
	            	int i1 = scan(h,i0,l,L_DIGIT,0);
	            	if (i1 <= i0) {
	            		return i1;
	            	}
	            	number =  Integer.parseInt(h.substring(i0,i1));
	            	return number <= 255 ? i1 : i0;
	            }
	            
	            
	            // Consumes c only when it is the next character, so a return equal to s means c
	            // was absent.
	            private int scan(String h,int s,int l,char c)
	            {
	            	return ((s < l) && (h.charAt(s) == c)) ? s + 1 : s;
	            }
	            
	            
				private int scan(String h,int s,int l,long lowMask,long highMask) 
				{
	            	int p = s;
	            	while ((p < l) && (match(h.charAt(p),lowMask,highMask))) p++;
	            	return p;
	            	
				}
				
				
				
	            // Characters below '@' test lowMask, codes 64 to 127 test highMask at c minus 64,
	            // and anything else never matches.
	            private boolean match(char c,long lowMask,long highMask) 
	            {
	            	if (c < '@') {
	                    return ((1L << c) & lowMask) != 0;
	                } else if (c < 128) {
	                    return ((1L << (c - 64)) & highMask) != 0;    
	                } else {
	                    return false;
	            	}
	            }
				
				
				public List<Proxy> select(URI uri) {
					if (isLoopback(uri.getHost())) {
						return Arrays.asList(new Proxy[] { Proxy.NO_PROXY });
					} else {
						return defaultProxySelector.select(uri);
					}
				}
				
				
				public void connectFailed(URI uri,SocketAddress sa,IOException ioe) {
					defaultProxySelector.connectFailed(uri,sa,ioe);
				}
			});

			// The container is configured in this order before run, and run's return value becomes
			// the process exit status.
			readSystemProperties(System.getProperties());
			if (LOGGER.isTraceEnabled()) {
				LOGGER.trace("System properties: " + System.getProperties());
			}
			setModulesDirs(modulesDirectories());
			setModulesDir(modulesDirectory());
			initClassLoader(Thread.currentThread().getContextClassLoader());

			System.exit(run(args));
		} catch (Exception e) 
		{
			// Both exceptions and missing-class errors during startup are logged and end the
			// process with status 1.
			LOGGER.fatal(e,e);
			System.exit(1);
		} catch (NoClassDefFoundError ncdfe) 
		{
			LOGGER.fatal(ncdfe,ncdfe);
			System.exit(1);
		}
	}
	
	
	
	public int run(String[] args) throws Exception 
	{
		MainNamespace mainNamespace = newMainNamespace();
		mainNamespace.container = this;
		mainNamespace.setNamingContext(newNamingContext(null));
		return mainNamespace.run(args);
	}
	
	
	
	/**
	 * container.main.namespace.class wins and is instantiated reflectively with its no-argument
	 * constructor; any failure surfaces as IllegalArgumentException. Otherwise main.class selects
	 * MainNamespace_Class, and the fallback is MainNamespace_Latch.
	 */
	protected MainNamespace newMainNamespace() 
	{
		String mainNamespaceClassName = System
				.getProperty("container.main.namespace.class");
		if (mainNamespaceClassName != null) 
		{
			try 
			{
				return (MainNamespace) Class.forName(mainNamespaceClassName)
						.newInstance();
			} catch (Exception e) 
			{
				throw new IllegalArgumentException(e);
			}
		} else if (System.getProperty("main.class") != null) 
		{
			return new MainNamespace_Class();
		} else {
			return new MainNamespace_Latch();
		}
	}
}
