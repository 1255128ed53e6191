/*
 * A Swing window gathers registered event-generator UIs, shows each as a tab when started, and
 * answers event-data lookups by asking each UI in registration order; register calls must come
 * before start.
 */
package com.sun.kvem;

import com.sun.kvem.environment.EventGenUI;
import com.sun.kvem.util.ToolkitResources;

import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JTabbedPane;
import javax.swing.UIManager;

public class ExternalEventGeneratorWin extends JFrame 
        implements ExternalEventManager{
    
    private List<EventGenUI> ui = new ArrayList<EventGenUI>();
       
    /** Creates a new instance of ExternalEventGeneratorWin */
    public ExternalEventGeneratorWin() {
        super( ToolkitResources.getString("EVENT_GEN_WIN.TITLE")); // NOI18N
    }

    public void start() {

        // UIManager defaults apply to components created afterwards, so this must precede building
        // the pane.
        UIManager.put("TabbedPane.tabInsets", new Insets(2,1,2,1));
        JTabbedPane  pane = new JTabbedPane();
        for (EventGenUI u : ui) {
            pane.add(u.getTitle(), u.getGUI());
        }
        getContentPane().add(pane);
        pack();
    }

    /**
     * Registering after start sets the parent but adds no tab.
     */
    public void register( EventGenUI  ui ) {
        ui.setParent( this );
        this.ui.add(ui);
    }

    /**
     * Returns the first non-null answer, or null if none.
     */
    public String getEventData(String key) {
        String data = null;
        for (EventGenUI u : ui) {
           data =  u.getEventData(key);
           if( data != null ) 
              break;
        }   
        return data;
    }

    public void setTitle( String arg0 ) {
        // The title set in the constructor is kept; later changes are ignored.
    }

    /**
     * Returns the live list, so changes affect lookups.
     */
    List<EventGenUI> getUITabs(){
        return ui;
    }
}
