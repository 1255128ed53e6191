/*
 * Parses command-line options for a memory profiler, then loads the profiler from a separate jar
 * and runs its main method. The jar path, host and port are kept in static fields, so setJar and
 * setArguments must be called before start. Bad input ends the process with exit status 1 after
 * printing a message to standard error.
 */
package com.sun.jme.toolkit.memprof;

import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Iterator;
import java.util.List;

public class MemoryProfilerLoader {
	
	private static String host;
	private static int port;
	private static String jar;
	
	/**
	 * Class name looked up inside the profiler jar; its static main method receives the host and
	 * port.
	 */
	private static final String profilerMainClass = "view.Client";
	
	public static void setJar(String s) {
		jar = s;
	}
	
	public static void setArguments(List<String> arguments) {
		// Defaults are reset on each call; -1 marks the port as not yet given and is checked after
		// the loop.
		host = "localhost";
		port = -1;
		
		Iterator<String> it = arguments.iterator();
		while (it.hasNext()) {
			String str = it.next();
			if(str.equals("-host")) {
				// A flag with no value after it ends the process here, so the next call to next()
				// is never reached.
				if (!it.hasNext())
					argError("Host argument is missing.");
				host = it.next();
			} else if(str.equals("-port")) {
				if (!it.hasNext())
					argError("Port argument is missing.");
				String portStr = it.next();
				try {
					// For example, "-port 8000" sets port to 8000, while "-port abc" prints usage
					// and exits.
					port = Integer.parseInt(portStr);
				} catch (NumberFormatException ex) {
					argError("Port number cannot be parsed: '" + portStr + "'.");
				}
			} else if(str.equals("-h") || str.equals("--help")) {
				// Help goes to standard output and exits with status 0; errors go to standard
				// error with status 1.
				usage(System.out, null);
				System.exit(0);
			} else {
				argError("Unknown argument '" + str + "'.");
			}
		}
		
		if(port == -1)
			argError("Missing -port argument.");
	}
	
	public static void start() throws Exception {
		File file = new File(jar);
		if(!file.exists())
			error("Cannot open file: " + file.getPath());
		URI uri = file.toURI();
		try {
			URL url = uri.toURL();
			// Classes the parent loader can't supply are searched for only in this jar.
			URLClassLoader loader = new URLClassLoader(new URL[] {url});
			Class<?> profilerClass = loader.loadClass(profilerMainClass);
			Method main = profilerClass.getMethod("main", String[].class);
			// The cast to Object passes the array as main's single String[] argument instead of
			// spreading it as varargs.
			main.invoke(null, (Object) new String[] {
					"-host", host, "-port", Integer.toString(port) });
			// Printed only after the profiler's main returns.
			System.out.println("Memory profiler is running,"
					+ " will communicate to runtime on "
					+ host + ", port " + port);
		} catch (MalformedURLException ex) {
			error("Cannot load memory profiler jar (wrong URI): " + uri);
		} catch (ClassNotFoundException ex) {
			error("Cannot find " + profilerMainClass + " class in profiler jar: "
					+ file.getPath());
		} catch (NoSuchMethodException ex) {
			error("Memory profiler's class " + profilerMainClass + " has no main method.");
		} catch (IllegalAccessException ex) {
			error("Memory profiler's main method cannot be accessed.");
		} catch (InvocationTargetException ex) {
			error("Memory profiler's main method cannot be invoked.");
		}
	}
	
	private static void argError(String str) {
		usage(System.err, str);
		System.exit(1);
	}
	private static void error(String str) {
		System.err.println(str);
		System.exit(1);
	}
	private static void usage(PrintStream ps, String error) {
		// With a null error, only the usage lines are printed.
		if(error != null)
			ps.println(error);
		ps.println("memory-profiler [-host <host>] -port <port>");
		ps.println("  -host <host>: host of the profiled runtime, defaults to localhost");
		ps.println("  -port <port>: JDWP debugging port of the profiled runtime");
	}
}
