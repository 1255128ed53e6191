/*
 * Loads classes for container modules, starting with no URLs and growing as modules are added. In
 * the default mode it behaves as a plain URLClassLoader. In not-lockable mode, jar files are
 * opened through NotLockableJarFile together with every jar reachable through their manifest
 * Class-Path entries, and classes and most resources are served from those. addModuleClasspath
 * gathers a module's code entries followed by its conf directory and passes each URL on once.
 */
package com.sun.jme.toolkit.bootstrap;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import org.apache.log4j.Logger;

public class ContainerClassLoader extends URLClassLoader 
{
	private static final Logger LOGGER = Logger.getLogger(ContainerClassLoader.class);
	/**
	 * Records URLs already passed on by addModuleClasspath, so repeats across modules are skipped.
	 */
	private HashSet<URL> addedUrls = new HashSet<URL>();
	private boolean notLockable;
	/**
	 * Holds opened jars keyed by file; the key check also stops Class-Path cycles from recursing
	 * forever. Being a HashMap, it is not iterated in the order jars were added.
	 */
	private Map<File,NotLockableJarFile> jars = new HashMap<File,NotLockableJarFile>();

	
	public ContainerClassLoader(ClassLoader parent) 
	{
		this(parent,false);
	}
	
	
	public ContainerClassLoader(ClassLoader parent,boolean notLockable) 
	{
		super(new URL[0],parent);

		// Setting export.container.classloader publishes this loader in the system properties
		// under container.classloader.
		if (System.getProperty("export.container.classloader") != null) 
		{
			System.getProperties().put("container.classloader",this);
		}

		this.notLockable = notLockable;
	}
	

	/**
	 * In not-lockable mode, only existing .jar files are diverted. Directories, other URLs and any
	 * failure converting the URL to a File fall through to the normal URL path.
	 */
	protected void addURL(URL url) 
	{
		if (notLockable) 
		{
			try 
			{				
				File f = new File(url.toURI());
				
				if (f.isFile()&&f.getName().endsWith(".jar")) 
				{
					addNotLockableJars(f);
					return;
				}
			} 
			catch (Throwable ex) 
			{
				//Do nothing.
			}
		}
		super.addURL(url);
	}
	
	
	
	/**
	 * A jar that cannot be opened is skipped silently, and a missing manifest or Class-Path ends
	 * the recursion. Entries are resolved relative to the jar's own directory, and empty pieces
	 * from repeated spaces are ignored.
	 */
	private void addNotLockableJars(File file) 
	{
		if (file.exists()&&!jars.containsKey(file)) 
		{
			NotLockableJarFile jf;
			try 
			{
				jf = new NotLockableJarFile(file);
			} catch (IOException ioe) 
			{
				return;
			}

			jars.put(file,jf);

			Manifest manifest = jf.getManifest();
			if (manifest==null) 
			{
				return;
			}
			String classpath = manifest.getMainAttributes().getValue(Attributes.Name.CLASS_PATH);
			if (classpath == null) 
			{
				return;
			}
			File dir = file.getParentFile();
			for (String lib : classpath.split(" ")) 
			{
				if (lib.length()==0) 
				{
					continue;
				}
				addNotLockableJars(new File(dir,lib));
			}
		}
	}
	
	
	
	@Override
	protected Class<?> findClass(String name) throws ClassNotFoundException 
	{
		
		// In this mode only the opened jars are searched for classes. URLs that went to
		// super.addURL, such as directories, are not consulted here.
		if (notLockable) 
		{
			byte[] data = loadClassDataFromNotLockableJars(name);

			if (data==null) 
			{
				throw new ClassNotFoundException("Could not find class " + name);
			}

			Class clazz = defineClass(name,data, 0, data.length);

			String packageName = extractPackageName(name);
			
			// A package without manifest attributes is defined once per name; classes without a
			// dot in their name get none.
			if (packageName != null && getPackage(packageName) == null) 
			{
				definePackage(packageName,null,null,null,null,null,null,null);
			}

			return clazz;
		} 
		else 
		{
			return super.findClass(name);
		}
	}
	
	
	
	private String extractPackageName(String className) 
	{
		int index = className.lastIndexOf('.');
		return (index>=0)?className.substring(0,index):null;
	}
	
	
	
	private byte[] loadClassDataFromNotLockableJars(String className) 
	{
		// Example: "a.b.C" becomes "a/b/C.class".
		String classFileName = className.replace('.','/') + ".class";
		byte[] classData = getResourceFromNotLockableJarFile(classFileName);
		if (classData==null) 
		{
			return null;
		}
		return classData;
	}
	
	
	
	/**
	 * Returns the bytes from the first opened jar that has the entry, or null when none has it. A
	 * read error is logged and the next jar is tried.
	 */
	private byte[] getResourceFromNotLockableJarFile(String classFileName) 
	{
		Iterator<NotLockableJarFile> it = jars.values().iterator();
		
		while (it.hasNext()) 
		{
			NotLockableJarFile jf = it.next();
			
			if (jf.hasEntry(classFileName)) 
			{
				try 
				{
					return jf.getData(classFileName);
				} 
				catch (IOException ioe) 
				{
					LOGGER.error("Unable to read from JAR file [" + jf.getJarFilePointer() + "]",ioe);
				}
			}
		}
		return null;
	}
	
	
	
	public InputStream getResourceAsStream(String name)
	{
		// Lookup order here is the parent loader, then the opened jars, then the URLs held by
		// URLClassLoader; an error opening that last URL yields null.
		if (notLockable) 
		{
			// Ask the parent class loader first.
			InputStream is = getParent().getResourceAsStream(name);
			if (is!=null) 
			{
				return is;
			}

			byte[] data = getResourceFromNotLockableJarFile(name);
			if (data!=null) 
			{
				return new ByteArrayInputStream(data);
			}
			URL url = super.findResource(name);
			try 
			{
				return (url==null)?null:url.openStream();
			} 
			catch (IOException ioe) 
			{
				return null;
			}
		} 
		else 
		{
			return super.getResourceAsStream(name);
		}
	}
	
	
	
	/**
	 * In this mode only the opened jars are searched, and the first URL they yield is returned.
	 */
	public URL findResource(String name) 
	{
		if (notLockable) 
		{
			try 
			{
				Enumeration<URL> e = findResources(name);
				return e.hasMoreElements()?e.nextElement():null;
			} 
			catch (IOException ioe) 
			{
				return null;
			}
		} else {
			return super.findResource(name);
		}
	}
	
	
	
	public Enumeration<URL> findResources(String name) throws IOException 
	{
		if (notLockable) 
		{
			List<URL> urls = new ArrayList<URL>();
			
			Iterator<NotLockableJarFile> it = jars.values().iterator();
			while (it.hasNext()) 
			{
				NotLockableJarFile jf = it.next();
				if (jf.hasEntry(name)) 
				{
					URL url = jf.getEntryURL(name);
					// Entries whose URL cannot be built are left out.
					if (url != null) 
					{
						urls.add(url);
					}
				}
			}
			return Collections.enumeration(urls);
		} 
		else 
		{
			return super.findResources(name);
		}
	}
	
	
	/**
	 * A plain file is added directly without the repeat check. For a directory, entries from its
	 * code subdirectory come before its conf directory, which fixes their search order in the URL
	 * path.
	 */
	void addModuleClasspath(File moduleDir) throws MalformedURLException 
	{
		if (moduleDir.isFile()) 
		{
			addURL(moduleDir.toURI().toURL());
			return;
		}
		List<URL> list = new ArrayList<URL>();
		addModuleCodeToClasspath(list,moduleDir);
		addModuleConfToClasspath(list,moduleDir);
		
		Iterator<URL> it = list.iterator();
		while (it.hasNext()) 
		{
			URL url = it.next();
			
			if (addedUrls.contains(url)) 
			{
				LOGGER.debug("Already added: " + url);
			} 
			else 
			{
				LOGGER.debug("Adding to classpath: " + url);
				addURL(url);
				addedUrls.add(url);
			}
		}
	}
	
	
	static void addModuleConfToClasspath(List<URL> urls,File moduleDir) throws MalformedURLException 
	{
		File config = new File(moduleDir,"conf");
		
		if (config.exists()&&config.isDirectory()) 
		{
			urls.add(config.toURI().toURL());
		}
	}
	
	
	static void addModuleCodeToClasspath(List<URL> urls,File moduleDir) throws MalformedURLException 
	{
		File code = new File(moduleDir,"code");

		if (code.exists()&&code.isDirectory()) 
		{
			DirectoryListUtils.appendAllFilesInDirectory(urls,code);
		}
	}
}
