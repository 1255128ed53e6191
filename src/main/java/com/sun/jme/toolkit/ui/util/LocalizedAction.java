/*
 * Abstract action whose name, mnemonic and tooltip are given as resource keys; each key is looked
 * up through ToolkitResources before reaching the matching Action setter.
 */
package com.sun.jme.toolkit.ui.util;

import com.sun.kvem.util.ToolkitResources;

public abstract class LocalizedAction extends Action {
 
    public void setActionNameProperty(String propertyName) {
       setActionName(localizedValue(propertyName));
    }

    public void setMnemonicCharProperty(String propertyName) {
       setMnemonicChar(localizedValue(propertyName));
    }

    public void setTooltipStringProperty(String propertyName) {
       setTooltipString(localizedValue(propertyName));
    }    

    /**
     * Shared by all three property setters.
     */
    private String localizedValue(String key) {
       return ToolkitResources.getString(key);
    }

}
