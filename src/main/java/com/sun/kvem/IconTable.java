/*
 * Builds the status icons from the device properties in one pass. Each icon.NAME.bounds key yields
 * one Icon with its rectangle and with an image for each icon.NAME.state.STATE key whose image
 * resource is found. The icons are kept by name in a TreeMap, so icons() gives them in name order.
 */
package com.sun.kvem;

import com.sun.kvem.environment.DevicePropertyManager;

import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * The status icons that the device properties describe: icon.NAME.bounds ("x,y,width,height")
 * and icon.NAME.state.STATE (the image of each state).
 */
public class IconTable {
    private final Map<String, Icon> icons = new TreeMap<String, Icon>();

    public static IconTable create() {
        IconTable table = new IconTable();
        for (String key : Device.getProperties().stringPropertyNames()) {
            if (key.startsWith("icon.") && key.endsWith(".bounds")) {
                // Strips the "icon." prefix (5 characters) and the ".bounds" suffix (7
                // characters); for example "icon.net.bounds" gives the name "net".
                String name = key.substring(5, key.length() - 7);
                // A bounds value with fewer than four comma-separated numbers fails at the array
                // index, and a part that is not a number fails in parseInt, so create() throws.
                String[] b = Device.getProperties().getProperty(key).split(",");
                Map<String, Image> states = new HashMap<String, Image>();
                String prefix = "icon." + name + ".state.";
                for (String stateKey : Device.getProperties().stringPropertyNames()) {
                    if (stateKey.startsWith(prefix)) {
                        // The property's value is resolved as a resource relative to the device
                        // properties; a state whose image is not found gets no entry, and Icon
                        // shows no image for it.
                        URL image = DevicePropertyManager.getResource(Device.getProperties(),
                                Device.getProperties().getProperty(stateKey));
                        if (image != null) {
                            // The state name is the rest of the key after the prefix; for example
                            // "icon.net.state.on" gives "on".
                            states.put(stateKey.substring(prefix.length()), Toolkit.getDefaultToolkit().getImage(image));
                        }
                    }
                }
                table.icons.put(name, new Icon(new Rectangle(Integer.parseInt(b[0].trim()),
                        Integer.parseInt(b[1].trim()), Integer.parseInt(b[2].trim()),
                        Integer.parseInt(b[3].trim())), states));
            }
        }
        return table;
    }

    /**
     * @return the icon of that name, or null
     */
    public Icon getIcon(String name) {
        return icons.get(name);
    }

    public Enumeration icons() {
        return java.util.Collections.enumeration(icons.values());
    }
}
