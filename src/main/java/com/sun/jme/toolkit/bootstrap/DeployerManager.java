/*
 * Turns a directory tree of configuration files into a tree of Module definitions. deployDirectory
 * lists a directory and picks a FileDeployer for each file by its extension, with files that have
 * no extension going to the bean deployer. It stores each returned ObjectConfiguration under the
 * file name minus its last extension, follows .module files into module directories, and then
 * recurses into subdirectories. commonProperties supplies each directory's default properties.
 * Module directories are found through modulesDirs and then modulesDir, and their classpath is
 * added to containerClassLoader.
 */
package com.sun.jme.toolkit.bootstrap;

import com.sun.jme.toolkit.bootstrap.deployer.bean.BeanFileDeployer;
import com.sun.jme.toolkit.bootstrap.deployer.bean.ProtoFileDeployer;
import com.sun.jme.toolkit.bootstrap.deployer.xml.XmlFileDeployer;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

public abstract class DeployerManager {
	static final Logger LOGGER = Logger.getLogger(DeployerManager.class);
	static final String COMMON_PROPERTIES_FILE_NAME = ".common";

	/** Handlers for all known file extensions */
	private Map<String, FileDeployer> extension2deployer = new ConcurrentHashMap<String, FileDeployer>();

	/** Handler for files without extensions - Java beans */
	private BeanFileDeployer beanFileDeployer = new BeanFileDeployer();

	/** Default dir for module's file */
	protected File modulesDir;

	protected File[] modulesDirs;

	/** Repository for module classes */
	protected ContainerClassLoader containerClassLoader;

	/**
	 * Registers the three built-in deployers under their own extensions. beanFileDeployer is also
	 * kept in its own field, so it keeps serving extension-less files even if another deployer
	 * later replaces its map entry.
	 */
	public DeployerManager() {
		addFileDeployer(beanFileDeployer);
		addFileDeployer(new ProtoFileDeployer(this));
		addFileDeployer(new XmlFileDeployer(this));
	}

	/**
	 * The map is keyed by the deployer's fileExtension(), so registering a second deployer for the
	 * same extension replaces the first.
	 */
	public void addFileDeployer(FileDeployer deployer) {
		extension2deployer.put(deployer.fileExtension(), deployer);
	}

	/**
	 * Wraps the contents of directoryFile in a fresh Directory, whose children map receives one
	 * entry per deployed object or subdirectory.
	 */
	Directory deployDirectory(File directoryFile, String parentName, String moduleName) throws IOException {
		Directory directory = new Directory();

		deployDirectory(directoryFile, parentName, moduleName, directory);
		return directory;
	}

	void deployDirectory(File directoryFile, String parentName, String moduleName, Directory directory) throws IOException {
		deployDirectory(directoryFile, parentName, moduleName, directory.createChildrenDefinitions());
	}

	/**
	 * directoryFile must be a listable directory, because listFiles returns null otherwise.
	 * Entries go into children. parentName becomes the .parent default for files here, and
	 * moduleName is the dotted prefix for parent names and nested directories.
	 */
	void deployDirectory(File directoryFile, String parentName, String moduleName, final Map<String, Module> children)
			throws IOException {
		if (LOGGER.isDebugEnabled())
			LOGGER.debug("Reading object configurations from " + directoryFile);

		if (LOGGER.isDebugEnabled())
			LOGGER.debug("Parent: " + parentName);

		// Hidden entries such as .common are skipped here, so they are read only as shared
		// properties.
		final File[] objectFiles = directoryFile.listFiles(new FileFilter() {
			@Override
			public boolean accept(File candidate) {
				return !candidate.isDirectory() && !candidate.getName().startsWith(".");
			}
		});
		// Subdirectories named code, conf or log, and hidden ones, are never deployed as children.
		File[] subdirectories = directoryFile.listFiles(new FileFilter() {
			public boolean accept(File candidate) {
				return candidate.isDirectory() && !candidate.getName().equals("code") && !candidate.getName().equals("conf")
						&& !candidate.getName().equals("log") && !candidate.getName().startsWith(".");
			}
		});
		Properties properties = commonProperties(directoryFile, parentName);

		LOGGER.debug("Deploying object files...");
		for (File objectFile : objectFiles) {
			FileDeployer deployer = findDeployer(objectFile);

			if (deployer == null) {
				// A .module file has no registered deployer. Its .module property names a module
				// directory; that directory's classpath is added, and its contents are merged into
				// this same children map with the current parent and no name prefix.
				if (objectFile.getName().endsWith(".module")) {
					File moduleDirectory = moduleFile(FileUtils.readProperties(objectFile).getProperty(".module"));

					addModuleClasspath(moduleDirectory);
					deployDirectory(moduleDirectory, parentName, null, children);
				} else {
					LOGGER.warn("No deployer found for object file " + objectFile);
				}
				continue;
			}

			// For server.listener.xml the deployer registered for xml is used, and objectName is
			// server.listener.
			String objectName = objectName(objectFile);
			final ObjectConfiguration configuration = deployer.deploy(parentName, properties, objectFile, objectName);

			if (configuration != null) {
				// A dot left in the object name marks a nested object. With moduleName app and
				// objectName server.listener, parent becomes app.server and the attach method is
				// the setter name ReflectionUtils builds from listener.
				int lastIndexOf = objectName.lastIndexOf(46); // '.'

				if (lastIndexOf != -1) {
					configuration.parent = Module.name(moduleName, objectName.substring(0, lastIndexOf));
					configuration.parentAttachMethod = ReflectionUtils.setterName(objectName.substring(lastIndexOf + 1));
				}
				children.put(objectName, configuration);
			}
		}

		ArrayList unprocessedSubdirs = new ArrayList();

		// A subdirectory named like an object deployed above holds that object's children. The
		// object gets a new children map, and the subdirectory's files default to the object's
		// dotted name as parent.
		for (File subdirectory : subdirectories) {
			String name = subdirectory.getName();
			Module module = children.get(name);

			if (module != null) {
				File childDirectory = new File(directoryFile, name);
				String childParentName = Module.name(moduleName, childDirectory.getName());

				module.createChildrenDefinitions();
				deployDirectory(childDirectory, childParentName, Module.name(moduleName, childDirectory.getName()),
						module.childrenDefinitions);
			} else {
				unprocessedSubdirs.add(subdirectory);
			}
		}

		// Remaining subdirectories become Directory entries under their own name. Their files keep
		// this directory's parentName; only the name prefix grows.
		for (File subdirectory : (ArrayList<File>) unprocessedSubdirs) {
			String name = subdirectory.getName();
			if (children.get(name) != null) {
				continue;
			}
			LOGGER.debug("Processing directory " + subdirectory);
			children.put(name, deployDirectory(subdirectory, parentName, Module.name(moduleName, name)));
		}

	}

	public FileDeployer findDeployer(File file) {
		if (LOGGER.isDebugEnabled())
			LOGGER.debug("Looking for deployer for " + file);

		String name = file.getName();
		int lastIndex = name.lastIndexOf('.');

		// Only the text after the last dot counts, so a.b.xml maps to xml. An extension with no
		// registered deployer gives null.
		return lastIndex == -1 ? beanFileDeployer : findDeployer(name.substring(lastIndex + 1));
	}

	public FileDeployer findDeployer(String extension) {
		if (LOGGER.isDebugEnabled())
			LOGGER.debug("Looking for deployer for extension " + extension);

		return extension2deployer.get(extension);
	}

	private String objectName(File file) {
		String name = file.getName();
		// Strips only the last extension: a.b.xml becomes a.b, and a name without a dot is kept as
		// is.
		int lastIndex = name.lastIndexOf(46); // '.'

		return lastIndex == -1 ? name : name.substring(0, lastIndex);
	}

	/**
	 * Seeds .parent with parentName and then loads the directory's .common file over it, so a
	 * .parent entry in .common wins.
	 */
	Properties commonProperties(File directoryFile, String parentName) throws IOException {
		if (LOGGER.isDebugEnabled())
			LOGGER.debug("Creating common properties for dir " + directoryFile);

		Properties properties = new Properties();

		if (parentName != null) {
			if (LOGGER.isDebugEnabled())
				LOGGER.debug("Default parent: " + parentName);

			properties.put(".parent", parentName);
		}

		File commonFile = new File(directoryFile, ".common");

		if ((commonFile.exists()) && (commonFile.isFile())) {
			if (LOGGER.isDebugEnabled())
				LOGGER.debug("Reading common properties from " + commonFile);
			FileUtils.addPropertiesFromFile(commonFile, properties);
		}

		return properties;
	}

	/**
	 * Each modulesDirs entry is tried in order, and the first existing match wins. modulesDir is
	 * the fallback, and a miss there throws IllegalArgumentException.
	 */
	protected File moduleFile(String moduleName) {
		if (modulesDirs != null) {
			for (int i = 0; i < modulesDirs.length; i++) {
				File dir = modulesDirs[i];
				File file = new File(dir, moduleName);

				if (file.exists()) {
					return file;
				}
			}
		}
		File file = new File(modulesDir, moduleName);

		if (!file.exists()) {
			throw new IllegalArgumentException("Cannot find module " + moduleName);
		}
		return file;
	}

	/**
	 * Does nothing when no containerClassLoader is set.
	 */
	protected void addModuleClasspath(File file) throws MalformedURLException {
		if (containerClassLoader != null)
			containerClassLoader.addModuleClasspath(file);
	}
}
