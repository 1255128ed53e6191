/*
 * Deploys a proto file. It reads the file's properties and looks up the deployer for the prototype
 * file named there. That deployer deploys the prototype with the same parent name, common defaults
 * and object name. Then the proto file's own non-dot keys are written over the resulting field
 * definitions.
 */
package com.sun.jme.toolkit.bootstrap.deployer.bean;

import com.sun.jme.toolkit.bootstrap.DeployerManager;
import com.sun.jme.toolkit.bootstrap.FileDeployer;
import com.sun.jme.toolkit.bootstrap.FileUtils;
import com.sun.jme.toolkit.bootstrap.ObjectConfiguration;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

/**
 * Deploys a proto file: a properties file whose <code>.prototype</code> names another object
 * file (relative to this one) and whose other keys override that object's properties.
 */
public class ProtoFileDeployer implements FileDeployer {
    /**
     * Picks the deployer for the prototype from its file.
     */
    private final DeployerManager deployerManager;

    public ProtoFileDeployer(DeployerManager deployerManager) {
        this.deployerManager = deployerManager;
    }

    public ObjectConfiguration deploy(String parentName, Properties common, File file,
            String objectName) throws IOException {
        Properties overrides = FileUtils.readProperties(file, null);
        String prototypeName = overrides.getProperty(".prototype");
        if (prototypeName == null) {
            throw new IllegalArgumentException("No .prototype in " + file);
        }
        // The prototype path is resolved against the proto file's directory, not the working
        // directory.
        File prototype = new File(file.getParentFile(), prototypeName.trim());
        FileDeployer deployer = deployerManager.findDeployer(prototype);
        if (deployer == null) {
            throw new IllegalArgumentException("No deployer for prototype " + prototype);
        }
        // The prototype is deployed as this object, so .class, .parent, .attach and the dependency
        // lists all come from the prototype.
        ObjectConfiguration configuration = deployer.deploy(parentName, common, prototype, objectName);
        // Dot keys of the proto file, .prototype included, are skipped, so they can never override
        // the prototype's own settings. Plain keys replace or add entries in the configuration's
        // field definitions.
        for (String key : overrides.stringPropertyNames()) {
            if (!key.startsWith(".")) {
                configuration.getFieldsDefinitions().put(key, overrides.getProperty(key));
            }
        }
        return configuration;
    }

    public String fileExtension() {
        return "proto";
    }
}
