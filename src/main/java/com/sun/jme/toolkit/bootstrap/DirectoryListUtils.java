/*
 * Builds classpath-style URL lists from directories. subdirectoryList picks the existing
 * subdirectories with a given name under each listed path. urls and traverseOneLevel turn the
 * immediate entries of those directories, files and subdirectories alike, into file URLs without
 * descending further.
 */
package com.sun.jme.toolkit.bootstrap;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DirectoryListUtils {
	static List<File> subdirectoryList(String paths, String subdirectoryName) {
		return subdirectoryList(StringUtils.parseList(paths), subdirectoryName);
	}

	/**
	 * Keeps input order and silently drops paths whose named subdirectory is missing or is not a
	 * directory.
	 */
	static List<File> subdirectoryList(List<String> paths, String subdirectoryName) {
		List list = new ArrayList();

		for (String path : paths) {
			File file = new File(path, subdirectoryName);
			if ((file.exists()) && (file.isDirectory())) {
				list.add(file);
			}
		}
		return list;
	}

	static URL[] urls(List<File> directories) throws MalformedURLException {
		List list = traverseOneLevel(directories);
		return (URL[]) list.toArray(new URL[list.size()]);
	}

	static List<URL> traverseOneLevel(File directory, List<String> subdirectoryNames) throws MalformedURLException {
		ArrayList list = new ArrayList();

		for (String subdirectoryName : subdirectoryNames)
			appendAllFilesInDirectory(list, new File(directory, subdirectoryName));
		return list;
	}

	static List<URL> traverseOneLevel(List<File> directories) throws MalformedURLException {
		ArrayList list = new ArrayList();
		for (File file : directories) {
			appendAllFilesInDirectory(list, file);
		}
		return list;
	}

	static void appendAllFilesInDirectory(List<URL> urls, File directory) throws MalformedURLException {
		urls.addAll(Arrays.asList(filesInDirectoryAsUrls(directory)));
	}

	static URL[] urls(String path) throws MalformedURLException {
		return filesInDirectoryAsUrls(new File(path));
	}

	/**
	 * A missing path or a plain file yields an empty array. If listFiles returns null for an
	 * existing directory, as on an I/O error, IllegalArgumentException is thrown. URL order
	 * follows listFiles, which File leaves unspecified.
	 */
	static URL[] filesInDirectoryAsUrls(File directory) throws MalformedURLException {
		if ((!directory.exists()) || (directory.isFile())) {
			return new URL[0];
		}
		File[] files = directory.listFiles();
		if (files == null) {
			throw new IllegalArgumentException("Cannot use code in " + directory);
		}
		return toUrlArray(files);
	}

	static URL[] toUrlArray(File[] files) throws MalformedURLException {
		URL[] urls = new URL[files.length];
		for (int i = 0; i < files.length; i++) {
			urls[i] = files[i].toURI().toURL();
		}
		return urls;
	}

	static List<URL> toUrlList(List<File> files) throws MalformedURLException {
		List list = new ArrayList(files.size());

		for (File file : files) {
			list.add(file.toURI().toURL());
		}
		return list;
	}
}
