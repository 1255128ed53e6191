package com.sun.jme.toolkit.bootstrap.deployer.bean;

import com.sun.jme.toolkit.bootstrap.FileDeployer;
import com.sun.jme.toolkit.bootstrap.ObjectConfiguration;
import com.sun.jme.toolkit.bootstrap.StringUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Deploys a bean file: a properties file whose keys are the object's properties, set through
 * their setters, and whose keys starting with a dot are the object's own settings:
 * <code>.class</code> (mandatory), <code>.parent</code>, <code>.attach</code>,
 * <code>.depends</code> and <code>.dependents</code> (comma lists of full object names). The
 * directory's <code>.common</code> gives defaults for every key.
 */
public class BeanFileDeployer implements FileDeployer {
    private static final Logger LOGGER = Logger.getLogger(BeanFileDeployer.class);

    public ObjectConfiguration deploy(String parentName, Properties common, File file,
            String objectName) throws IOException {
        final Set<String> keys = new LinkedHashSet<String>(common.stringPropertyNames());
        Properties properties = new Properties(common) {
            @Override
            public synchronized Object put(Object key, Object value) {
                keys.add((String) key);
                return super.put(key, value);
            }
        };
        InputStream input = new BufferedInputStream(new FileInputStream(file));
        try {
            properties.load(input);
        } finally {
            input.close();
        }
        return configuration(properties, keys, file);
    }

    /**
     * Builds the configuration from the keys in the order given; the values come from the
     * properties.
     */
    public static ObjectConfiguration configuration(Properties properties, Iterable<String> keys,
            File file) {
        ObjectConfiguration configuration = new ObjectConfiguration();
        Map<String, Object> fields = new LinkedHashMap<String, Object>();
        for (String key : keys) {
            String value = properties.getProperty(key);
            if (key.equals(".class")) {
                configuration.setClassName(value.trim());
            } else if (key.equals(".parent")) {
                configuration.setParent(value.trim());
            } else if (key.equals(".attach")) {
                configuration.setParentAttachMethod(value.trim());
            } else if (key.equals(".depends")) {
                for (String name : StringUtils.parseList(value)) {
                    configuration.addDependency(name);
                }
            } else if (key.equals(".dependents")) {
                for (String name : StringUtils.parseList(value)) {
                    configuration.addDependent(name);
                }
            } else if (key.startsWith(".")) {
                LOGGER.warn("Unknown key " + key + " in " + file);
            } else {
                fields.put(key, value);
            }
        }
        if (configuration.getClassName() == null) {
            throw new IllegalArgumentException("No .class in object file " + file);
        }
        configuration.setFieldsDefinitions(fields);
        return configuration;
    }

    public String fileExtension() {
        return "bean";
    }
}
