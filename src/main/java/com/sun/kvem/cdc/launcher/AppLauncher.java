/*
 * Shows a Swing window where the user picks an application and a device, then runs or debugs that
 * application. The application list is filled once from Application.getAllApps(). Selecting an
 * application refills the device list, and every selection change recomputes whether the Run and
 * Debug actions are enabled. Both actions, and a double-click on either list, read the current
 * selections and hand them to the chosen Application, which starts a separate Java process.
 * createUI() must run after construction and before the frame is shown, because it creates the
 * lists and actions that the listeners use.
 */
package com.sun.kvem.cdc.launcher;

import com.sun.kvem.environment.DevicePropertyManager;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class AppLauncher extends JFrame {

    /**
     * Kept static so DebugAction can pass the frame to DebugPort as the dialog's parent.
     */
    private static AppLauncher launcher;
    private static final DevicePropertyManager devices =
        new DevicePropertyManager();

    private JList appList;
    private JList deviceList;
    private Action runAction;
    private Action debugAction;

    public static void main(String[] args) {
        launcher = new AppLauncher();
        launcher.createUI();
        //Position Frame
        Dimension screenSize
            = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension frameSize = launcher.getSize();
        // The frame is placed one third of the free space from the top-left corner; a 1280x1024
        // screen and a 400x300 frame give (293, 241). getSize() is meaningful here only because
        // createUI() has already packed the frame.
        launcher.setLocation((screenSize.width - frameSize.width) / 3,
            (screenSize.height - frameSize.height) / 3);
        //Set Launcher visible
        launcher.setVisible(true);
    }

    public AppLauncher() {
        super("CDC Application Launcher");
    }

    private void createUI() {
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        //Add UI components
        Box sections = Box.createHorizontalBox();
        sections.add(createAppPanel());
        sections.add(createDevicePanel());
        getContentPane().add(sections);
        getContentPane().add(createButtonPanel(),
            BorderLayout.SOUTH);
        // Called before any selection exists, so both actions start disabled.
        setButtonEnablement();

        //Size window tightly
        pack();

        //Run Application on doubleclick
        DoubleClickListener mouseListener = new DoubleClickListener();
        appList.addMouseListener(mouseListener);
        deviceList.addMouseListener(mouseListener);
    }

    private Component createAppPanel() {
        Box panel = Box.createVerticalBox();
        panel.add(new JLabel("Select Application"));

        appList = new JList(Application.getAllApps());
        appList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        appList.addListSelectionListener(new AppSelectionListener());
        appList.addMouseListener(new MouseAdapter() {
        });
        panel.add(new JScrollPane(appList));

        return panel;
    }

    private Component createDevicePanel() {
        Box panel = Box.createVerticalBox();
        panel.add(new JLabel("Select Device"));
        // The device list starts empty and is filled only when an application selection event
        // calls setupDeviceList().
        deviceList = new JList();
        deviceList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        deviceList.addListSelectionListener(new DevicesSelectionListener());
        panel.add(new JScrollPane(deviceList));

        return panel;
    }

    private JPanel createButtonPanel() {
        JPanel panel = new JPanel();
        
        runAction = new RunAction();
        debugAction = new DebugAction();
        
        panel.add(new JButton(runAction));
        panel.add(new JButton(debugAction));
        return panel;
    }

    /**
     * Run and Debug are enabled only when both lists have a selection, which is what lets the
     * actions cast and use the selected values without null checks.
     */
    private void setButtonEnablement() {
        runAction.setEnabled(appList.getSelectedIndex() != -1 &&
            deviceList.getSelectedIndex() != -1);
        debugAction.setEnabled(appList.getSelectedIndex() != -1 &&
            deviceList.getSelectedIndex() != -1);
    }

    private void setupDeviceList() {
        DefaultListModel deviceListModel = new DefaultListModel();
        // The shared device list from DevicePropertyManager is used when no application is
        // selected or when the selected application names no devices of its own.
        if(appList.getSelectedIndex() == -1) {
            deviceList.setListData(devices.getDeviceList());
        }
        else {
            Application app = (Application)
                appList.getSelectedValue();
            if(app.getDeviceList() == null) {
                deviceList.setListData(devices.getDeviceList());
            }
            else {
                deviceList.setListData(app.getDeviceList());
            }
        }
    }

    class DoubleClickListener extends MouseAdapter {
        public void mouseClicked(MouseEvent e) {
            if(e.getClickCount() == 2) {
                JList list = (JList) e.getSource();
                //Get index of selected item
                Point p = e.getPoint();
                int index = list.locationToIndex(p);
                if(index >= 0) {
                    Rectangle r = list.getCellBounds(index, index);
                    // locationToIndex returns the nearest cell even for a click in the empty area
                    // below the last item, so the cell-bounds check makes sure the click actually
                    // hit an item before running.
                    if(r.contains(p) && runAction.isEnabled()) {
                        ActionEvent evt = 
                            new ActionEvent(e.getSource(), 
                            ActionEvent.ACTION_PERFORMED, "");
                        runAction.actionPerformed(evt);
                    }
                }
            }
        }
    }

    class DevicesSelectionListener implements ListSelectionListener {
        public void valueChanged(ListSelectionEvent e) {
            if(!e.getValueIsAdjusting()) {
                setButtonEnablement();
            }
        }
    }

    class AppSelectionListener implements ListSelectionListener {
        public void valueChanged(ListSelectionEvent e) {
            if(!e.getValueIsAdjusting()) {
                // The selected device is saved before the list is replaced and selected again
                // afterwards. If the new list does not contain it, no device is selected and Run
                // and Debug become disabled.
                String dev = (String) deviceList.getSelectedValue();
                setupDeviceList();
                deviceList.setSelectedValue(dev, true);
                setButtonEnablement();
            }
        }
    }

    class DebugAction extends AbstractAction {

        public DebugAction() {
            putValue(NAME, "Debug");
        }

        public void actionPerformed(ActionEvent e) {
            int debugPort;

            DebugPort dlg = new DebugPort(launcher);
            try {
                // The dialog is modal, so this call blocks until the user confirms or cancels;
                // 5050 is only the text pre-filled in the port field. On cancel, CancelException
                // skips the launch.
                debugPort = dlg.getPortValue(5050);
                Application app = (Application)
                    appList.getSelectedValue();
                app.debug((String) deviceList.getSelectedValue(),
                    debugPort);
            } catch (CancelException ex) {
            }
        }
    }

    class RunAction extends AbstractAction {

        public RunAction() {
            putValue(NAME, "Run");
        }

        public void actionPerformed(ActionEvent e) {
            Application app = (Application)
                appList.getSelectedValue();
            app.run((String) deviceList.getSelectedValue());
        }
    }
}
