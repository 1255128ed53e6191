/*
 * Parses an XML object file and turns an element into the key-and-value form of a bean file: dot
 * keys come from its attributes and plain keys from its property elements.
 * BeanFileDeployer.configuration then builds the ObjectConfiguration from them. Child elements are
 * turned into configurations the same way, recursively, and added as child definitions of their
 * parent. Only the root gets the directory's common defaults; each child starts from an empty
 * Properties.
 */
package com.sun.jme.toolkit.bootstrap.deployer.xml;

import com.sun.jme.toolkit.bootstrap.DeployerManager;
import com.sun.jme.toolkit.bootstrap.FileDeployer;
import com.sun.jme.toolkit.bootstrap.ObjectConfiguration;
import com.sun.jme.toolkit.bootstrap.deployer.bean.BeanFileDeployer;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Deploys an XML object file: one <code>object</code> element whose attributes
 * <code>class</code>, <code>parent</code>, <code>attach</code>, <code>depends</code> and
 * <code>dependents</code> mean what the dot keys of a bean file mean, with
 * <code>&lt;property name="..."&gt;value&lt;/property&gt;</code> elements for its properties and
 * <code>child</code> elements (same form, <code>attach</code> required) for anonymous children
 * attached to it.
 */
public class XmlFileDeployer implements FileDeployer {
    /**
     * Attributes are copied as dot keys in this order; any other attribute is ignored.
     */
    private static final String[] ATTRIBUTES = {"class", "parent", "attach", "depends", "dependents"};

    public XmlFileDeployer(DeployerManager deployerManager) {
    }

    public ObjectConfiguration deploy(String parentName, Properties common, File file,
            String objectName) throws IOException {
        Element root;
        try {
            // Any parser setup or parse failure becomes an IOException that keeps the cause.
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file)
                    .getDocumentElement();
        } catch (Exception e) {
            throw new IOException("Cannot parse " + file, e);
        }
        return configuration(root, common, file);
    }

    private ObjectConfiguration configuration(Element element, Properties common, File file) {
        // Common keys go into the set first, so they keep their place in the order. When the
        // element sets the same key, the element's value wins, because Properties looks up its own
        // entries before its defaults.
        Set<String> keys = new LinkedHashSet<String>(common.stringPropertyNames());
        Properties properties = new Properties(common);
        for (String attribute : ATTRIBUTES) {
            if (element.hasAttribute(attribute)) {
                properties.setProperty("." + attribute, element.getAttribute(attribute));
                keys.add("." + attribute);
            }
        }
        // A property's value is its full text content, untrimmed. A property element without a
        // name attribute gets the name "", as DOM's getAttribute gives. A repeated name keeps its
        // last value.
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && node.getNodeName().equals("property")) {
                String name = ((Element) node).getAttribute("name");
                properties.setProperty(name, node.getTextContent());
                keys.add(name);
            }
        }
        // Throws IllegalArgumentException when this element has no class attribute, so one child
        // without a class fails the whole deploy.
        ObjectConfiguration configuration = BeanFileDeployer.configuration(properties, keys, file);
        // This second pass comes after the parent configuration exists, so each child is attached
        // to it in document order.
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && node.getNodeName().equals("child")) {
                // Giving the child an empty Properties keeps the common defaults out of children.
                configuration.addChildDefinition(configuration((Element) node, new Properties(), file));
            }
        }
        return configuration;
    }

    public String fileExtension() {
        return "xml";
    }
}
