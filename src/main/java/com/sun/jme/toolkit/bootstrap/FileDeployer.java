/*
 * Contract for a per-extension handler. DeployerManager selects it by fileExtension() and calls
 * deploy with the directory's common properties to build one object's configuration.
 */
package com.sun.jme.toolkit.bootstrap;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

public abstract interface FileDeployer {
	public abstract ObjectConfiguration deploy(String parentName,
			Properties properties, File file,
			String objectName) throws IOException;

	public abstract String fileExtension();
}
