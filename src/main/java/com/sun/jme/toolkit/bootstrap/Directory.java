package com.sun.jme.toolkit.bootstrap;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class Directory extends Module {
	/**
	 * List of modules to import to this directory, read from the conf/modules
	 * file in the directory.
	 */
	private List<String> importedModules;

	private static final String MODULES_FILE = "modules";

	/**
	 * importedModules stays null when conf/modules does not exist.
	 */
	void initImports(File directory) throws IOException {
		File modulesFile = importedModulesFile(directory);

		if (modulesFile.exists())
			importedModules = FileUtils.readListFromFile(modulesFile);
	}

	@Override
	public List<String> getImportedModules() {
		return importedModules;
	}

	static File importedModulesFile(File directory) {
		return new File(directory, "conf/modules");
	}
}
