/*
 * Collects event generator panels and, when started, shows each registered panel as a tab in this
 * frame. Panels must be registered before start, because the tabs are built only from the list as
 * it stands at that call. Event data lookups ask the panels in registration order and return the
 * first non-null answer.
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

public class ExternalEventGeneratorWin extends JFrame implements ExternalEventManager {
	
	private List<EventGenUI> ui = new ArrayList<EventGenUI>();
	
	public void start(){
		// Changes a global look-and-feel default, so the narrower tab padding applies to this
		// tabbed pane and any created later.
		UIManager.put("TabbedPane.tabInsets", new Insets( 2, 1, 2, 1 ));

		JTabbedPane tabbedPane = new JTabbedPane();
		
		for (EventGenUI eui : ui) {
			tabbedPane.add(eui.getTitle(), eui.getGUI());
		}
		
		getContentPane().add(tabbedPane);		
		pack();
	}
	
	public void register(EventGenUI generator) {
		generator.setParent(this);
		ui.add(generator);
	}

	public ExternalEventGeneratorWin() {
		super(ToolkitResources.getString(
                "EVENT_GEN_WIN.TITLE"));
	}

	public void setTitle(String title) {
		// title changes are ignored; the title is fixed at construction
	}
	
	public String getEventData(String event) {
		String data = null;
		// Returns null when no panel is registered or none has data for the event.
		for (EventGenUI eui : ui) {
			data = eui.getEventData(event);
			if (data!=null){
				//the first one that returns
				break;
			}
		} 
		return data;
	}
	List getUITabs() {
		return ui;
	}

	public List<EventGenUI> getEventGenUI(Class<?> type) {
		List<EventGenUI> panels = new ArrayList<EventGenUI>();
		for (EventGenUI eui : ui) {
			// Uses isInstance, so subclasses of the type also match; the result is a new list each
			// call.
			if (type.isInstance(eui)) {
				panels.add(eui);
			}
		}
		return panels;
	}

	public JFrame getFrame() {
		return this;
	}
}
