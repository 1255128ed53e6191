/*
 * Gives access to one AccessPointModel and lets callers listen for its property changes.
 */
package com.sun.jme.toolkit.ui.accesspoint;

import java.beans.PropertyChangeListener;

public interface AccessPointProxy
{
    
  public AccessPointModel getAccessPointInfo();
  
  public void addPropertyChangeListener(PropertyChangeListener l);
  public void removePropertyChangeListener(PropertyChangeListener l);

}
