/*
 * Reads line lists and Properties files for bootstrap configuration. All property reading goes
 * through addPropertiesFromFile, which loads a file into a given Properties and always closes the
 * stream.
 */
package com.sun.jme.toolkit.bootstrap;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class FileUtils {
	/**
	 * Lines are trimmed, and blank lines and lines starting with # are dropped.
	 */
	static List<String> readListFromFile(File file) throws IOException {
		ArrayList list = new ArrayList();
		FileReader fileReader = new FileReader(file);
		BufferedReader bufferReader = new BufferedReader(fileReader);

		String line;
		while ((line = bufferReader.readLine()) != null) {
			String trimmed = line.trim();
			if ((trimmed.length() != 0) && (!trimmed.startsWith("#")))
				list.add(trimmed);
		}
		bufferReader.close();
		return list;
	}

	/**
	 * Files are applied in list order, so a later file overrides earlier keys. Missing paths and
	 * non-files are skipped without error.
	 */
	static void mergeProperties(Properties properties, List<String> propertyFiles)
			throws IOException {
		for (String propertyFile : propertyFiles) {
			File file = new File(propertyFile);
			if ((!file.exists()) || (!file.isFile()))
				continue;
			properties.putAll(readProperties(file));
		}
	}

	/**
	 * defaultProperties are consulted only as getProperty fallbacks and are not copied into the
	 * result's own entries.
	 */
	public static Properties readProperties(File propertiesFile, Properties defaultProperties)
			throws IOException {
		Properties properties = new Properties(defaultProperties);

		addPropertiesFromFile(propertiesFile, properties);
		return properties;
	}

	static Properties readProperties(File propertiesFile) throws IOException {
		Properties properties = new Properties();

		addPropertiesFromFile(propertiesFile, properties);
		return properties;
	}

	/**
	 * Properties.load with a stream reads ISO 8859-1, and values from the file overwrite existing
	 * keys.
	 */
	static void addPropertiesFromFile(File propertiesFile, Properties properties)
			throws IOException {
		InputStream input = new BufferedInputStream(new FileInputStream(
				propertiesFile));
		try {
			properties.load(input);
		} finally {
			input.close();
		}
	}
}
