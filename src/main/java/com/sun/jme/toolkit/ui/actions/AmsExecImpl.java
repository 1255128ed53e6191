/*
 * Runs application-management commands on an emulated device one at a time. Callers enqueue
 * AmsEvent objects with put(), and the run() loop takes each one and maps its type to an inner
 * AmsExecAction: Install, Run, Stop, Execute, Remove, Pause or Resume. The action may be shown
 * behind a modal wait dialog, and it runs on a worker thread that holds execLock. It makes a
 * remote application-manager call, then blocks on its inherited latch until handleAmsEvent sees a
 * matching event id. Failures are stored as resource keys and shown in an error dialog afterwards.
 * Runs that ask to suspend for the network monitor wait until attached() has been called back.
 */
package com.sun.jme.toolkit.ui.actions;

import com.sun.jme.emulator.ui.frame.DeviceFrame;
import com.sun.jme.toolkit.device.appmanager.InstallException;
import com.sun.jme.toolkit.device.appmanager.api.AppEventListener;
import com.sun.jme.toolkit.device.connection.api.Connection;
import com.sun.jme.toolkit.deviceadapter.api.DeviceProperties;
import com.sun.jme.toolkit.netmon.NetmonAttachListener;
import com.sun.jme.toolkit.netmon.channel.ChannelProxyApi;
import com.sun.jme.toolkit.remoting.client.api.ObjectServerConnection;
import com.sun.jme.toolkit.ueiproxy.AppManagerHelper;
import com.sun.jme.toolkit.ueiproxy.ExceptionTranslator;
import com.sun.jme.toolkit.ueiproxy.RunOptions;
import com.sun.jme.toolkit.ueiproxy.ServerRunner;
import com.sun.kvem.util.ToolkitResources;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.Box;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * Consumer side of the event queue: run() is meant to execute on its own thread, while put() and
 * stop() are called from other threads.
 */
public class AmsExecImpl implements Runnable, NetmonAttachListener {
    /**
     * The same id is used to look up the network-monitor proxy and to register this object as its
     * attach callback.
     */
    private static final String NETMON_CHANNEL_PROXY_ID = "Profiler";
    private static final String HTTP_PREFIX="http://";
    /**
     * Stripped from a URL that cannot be parsed as a file URI, and prepended to the absolute path
     * when a canonical file URL is built.
     */
    private static final String FILE_PREFIX="file:///";
    private DeviceFrame deviceFrame;
    private ObjectServerConnection deviceConnection;
    /**
     * Rebuilt for every event when amsIndication is true; the worker thread disposes it once the
     * action finishes, which unblocks the modal setVisible call.
     */
    private JDialog waitDialog;
    /**
     * Created only by initWaitDialogWithProgressBar; the Install and Execute event handlers write
     * progress values into it.
     */
    private JProgressBar progressBar;
    /**
     * Set once in the constructor, depending on whether the device exposes the network-monitor
     * proxy.
     */
    private boolean isNetworkMonitorSupported;
    /**
     * Also used as the monitor for wait/notifyAll, so the flag and its signal are always changed
     * under the same lock.
     */
    private AtomicBoolean netmonAttached=new AtomicBoolean(false);
    
    private static final Logger LOGGER=Logger.getLogger(AmsExecImpl.class); 
    /**
     * When false, no dialogs are built and the action thread starts at once without any visible
     * indication.
     */
    private boolean amsIndication;
    /**
     * A profile name starting with "IMP" switches every action to its IMLET-specific error message
     * key.
     */
    private String profileName;
    /**
     * When false, local files are published through a temporary HTTP server, because the device is
     * then given an HTTP URL instead of a file URL.
     */
    private boolean supportFileProtocol;
    /**
     * Shared by every worker thread so that only one device interaction runs at a time, even when
     * no modal dialog holds back the queue thread.
     */
    private Object execLock=new Object();
    
    public AmsExecImpl(DeviceFrame deviceFrame,
            ObjectServerConnection deviceConnection,
            boolean amsInd,DeviceProperties properties) 
    throws Exception 
    {
        this.profileName=properties.getProfile();
        this.supportFileProtocol=properties.getSupportFileProtocol();
        this.deviceFrame=deviceFrame;
        this.deviceConnection=deviceConnection;
        isNetworkMonitorSupported=false;
        this.amsIndication=amsInd;
        // A null result means the device has no network-monitor support; the cast then succeeds
        // and the callback is never registered.
        ChannelProxyApi netmon = (ChannelProxyApi)deviceConnection.findObject(ChannelProxyApi.class , 
            NETMON_CHANNEL_PROXY_ID);
        if(netmon != null){
            // Registers this object as a NetmonAttachListener using the proxy's add/remove method
            // names, so that attached() can be invoked when a monitor attaches.
            deviceConnection.registerCallback(NETMON_CHANNEL_PROXY_ID, NetmonAttachListener.class, 
                this, "addNetMonitorAttachListener", "removeNetMonitorAttachListener");
            isNetworkMonitorSupported=true;
        }
    }
    
    /**
     * Asks the remote "Connection" object for the device address. Any Throwable, including a
     * failed lookup, falls back to the local host, so callers get an address unless getLocalHost
     * itself throws.
     */
    public InetAddress getDeviceHostAddress() throws UnknownHostException{
        try {
            return ((Connection)deviceConnection.
                    findObject(Connection.class,"Connection")).getDeviceHostAddress();
        } catch (Throwable th) {
            return InetAddress.getLocalHost();
        }
    }
    
    /**
     * Sets the flag and wakes every thread blocked in waitForNetMonitorAttached; doing both under
     * the flag's monitor means no wakeup is lost.
     */
    public void attached() {
        synchronized(netmonAttached){
            netmonAttached.set(true);
            netmonAttached.notifyAll();
        }
    }
    
    /**
     * Blocks until attached() has set the flag. An interrupt is swallowed and the loop simply
     * waits again, so this only returns once attachment happens.
     */
    public void waitForNetMonitorAttached(){
        synchronized(netmonAttached){
            while(!netmonAttached.get()){
                try {
                    netmonAttached.wait();
                } catch (InterruptedException ie) {
                }
            }
        }
    }

    /**
     * Returns false to make process() drop the event. Suspend is requested but unsupported: show
     * an error dialog. Otherwise the queue thread blocks until a monitor attaches, unless one
     * already has.
     */
    private boolean processNetworkMonitorOptions(AmsEvent event) throws Exception{
        if(event.getRunOptions().isNetworkMonitor()){
            // Resetting the flag makes any later wait depend on a fresh attached() callback rather
            // than a stale one from an earlier run.
            netmonAttached.set(false);
        }
        if(event.getRunOptions().isSuspendNetworkMonitor()){
            // With no proxy there is nothing that could ever call attached(), so waiting here
            // would block the queue forever.
            if(!isNetworkMonitorSupported){
                JOptionPane.showMessageDialog(deviceFrame,
                        ToolkitResources.getString("AMS-EXEC.ERROR.NETMON.NOT.SUPPORT"),
                        ToolkitResources.getString("AMS-EXEC.ERROR.TITLE"),
                        JOptionPane.ERROR_MESSAGE);
                return false;
            }else{
                ChannelProxyApi netmon = (ChannelProxyApi)deviceConnection.findObject(ChannelProxyApi.class, 
                        NETMON_CHANNEL_PROXY_ID);
                // a network monitor may already be attached
                if(!netmon.hasAttachedNetMonitors()){
                    LOGGER.info("Waiting for network monitor attachment");
                    // This runs on the queue thread, so no further event is taken until the
                    // monitor attaches.
                    waitForNetMonitorAttached();
                    LOGGER.info("Network monitor is attached.");
                }
            }
        }
        return true;
    }
    
    /**
     * Loops until isStop is seen after a take. A null event only comes from an interrupted take,
     * which has already set isStop, so the loop returns right away.
     */
    public void run() {
        while (true){
            AmsEvent event=getNextEvent();
            // Checked after every take, so once stop() sets the flag, the next event taken,
            // whether the sentinel or an earlier queued event, ends the loop without being
            // processed.
            if (isStop){
                return;
            }
            if (event != null){
                try {
                    // Exceptions are logged per event so that one failing command does not stop
                    // the loop.
                    process(event); 
                } catch (Exception ex) {
                    LOGGER.error("Failed to process event",ex);
                }
            }
        }
    }

    /**
     * put blocks while the queue already holds 300 events; if interrupted, the event is dropped
     * and the loop is told to stop.
     */
    public void put(AmsEvent event){
        try {
            queue.put(event);
        } catch (InterruptedException e) {
            isStop=true;
        }
    }
    
    /**
     * The flag is set before the sentinel is enqueued, so the take that returns the sentinel
     * already sees isStop and exits.
     */
    public void stop(){
        isStop=true;
        // this is for unblocking the getNextEvent() method
        put(new AmsEvent());
    }
    
    /**
     * An interrupted take is turned into a stop request, and null tells run() there is nothing to
     * process.
     */
    private AmsEvent getNextEvent(){
        try {
            return queue.take();
        } catch (InterruptedException e) {
            isStop=true;
            return null;
        }
    }
    
    /**
     * Event types 0 to 6 select the action class; any other type is ignored. Types 1 and 3 first
     * go through the network-monitor checks, and types 0 and 3 get a progress-bar dialog.
     */
    private void process(AmsEvent event) throws Exception{
        switch(event.getType()){
        case 0:
            initWaitDialogWithProgressBar("AMS-EXEC.INSTALL.WAIT",
                    new Install(event,deviceConnection));
            break;
        case 1:
            // A false result means the error dialog has already been shown, so no action is
            // started.
            if(!processNetworkMonitorOptions(event))
                return;
            
            initWaitDialog("AMS-EXEC.RUN.IMLET.WAIT",
                new Run(event,deviceConnection));
            break;
        case 2:
            initWaitDialog("AMS-EXEC.STOP.IMLET.WAIT",
                new Stop(event,deviceConnection));
            break;
        case 3:
            if(!processNetworkMonitorOptions(event))
                return;
            initWaitDialogWithProgressBar("AMS-EXEC.INSTALL.WAIT",
                    new Execute(event,deviceConnection));
            break;
        case 4:
            initWaitDialog("AMS-EXEC.REMOVE.IMLET.WAIT",
                    new Remove(event,deviceConnection));
            break;
        case 5:
            initWaitDialog("AMS-EXEC.PAUSE.IMLET.WAIT",
                    new Pause(event,deviceConnection));
            break;
        case 6:
            initWaitDialog("AMS-EXEC.RESUME.IMLET.WAIT",
                    new Resume(event,deviceConnection));
            break;
        }
    }
    
    /**
     * Builds a one-column GridBagLayout dialog only when indication is on; displayDialog then
     * either shows it or starts the action directly.
     */
    private void initWaitDialog(String titleKey,AmsExecAction action){
        if(amsIndication){
            initWaitDialog("IMP-NG.PLEASE_WAIT");
            // Row 0 holds the localized message for the action, centred with a 5-pixel inset on
            // each side.
            waitDialog.getContentPane().add(
                    new JLabel(ToolkitResources.getString(titleKey)),
                    new GridBagConstraints(0,0,1,1,0,0,GridBagConstraints.CENTER,
                            GridBagConstraints.NONE,new Insets(5,5,5,5),0,0));
            // Row 1 is a 200-pixel horizontal strut that gives the packed dialog a minimum width.
            waitDialog.getContentPane().add(
                    Box.createHorizontalStrut(200),
                    new GridBagConstraints(0,1,1,1,0,0,GridBagConstraints.WEST,
                            GridBagConstraints.HORIZONTAL,new Insets(0,0,0,0),0,0));
        }
        displayDialog(action);
    }
    
    /**
     * Same as initWaitDialog, but with a 0-100 progress bar between the label and the width strut;
     * the bar is left in the shared field for the action's event handler.
     */
    private void initWaitDialogWithProgressBar(String titleKey,AmsExecAction action){
        if(amsIndication){
            initWaitDialog("IMP-NG.PLEASE_WAIT");
            // The range 0-100 means event values are taken as percentages; a value of 42 decoded
            // by fromBytes fills the bar to 42%.
            progressBar=new JProgressBar(0,100);
            progressBar.setValue(0);
            
            waitDialog.getContentPane().add(
                    new JLabel(ToolkitResources.getString(titleKey)),
                    new GridBagConstraints(0,0,1,1,0,0,GridBagConstraints.WEST,
                            GridBagConstraints.HORIZONTAL,new Insets(5,5,0,5),0,0));
            waitDialog.getContentPane().add(
                    progressBar,
                    new GridBagConstraints(0,1,1,1,0,0,GridBagConstraints.WEST,
                            GridBagConstraints.HORIZONTAL,new Insets(5,5,5,5),0,0));
            waitDialog.getContentPane().add(
                    Box.createHorizontalStrut(200),
                    new GridBagConstraints(0,2,1,1,0,0,GridBagConstraints.WEST,
                            GridBagConstraints.HORIZONTAL,new Insets(0,0,0,0),0,0));
        }
        displayDialog(action);
    }

    /**
     * Creates a modal dialog owned by the device frame, so setVisible(true) in displayDialog
     * blocks its caller until the dialog is disposed.
     */
    private void initWaitDialog(String titleKey){
        waitDialog=new JDialog(deviceFrame,ToolkitResources.getString(titleKey),true);
        waitDialog.setContentPane(new JPanel(new GridBagLayout()));
    }
    
    /**
     * Installs an application suite from an HTTP URL or a local file. It waits on the latch until
     * an event with id 1 or 10 arrives, and the progress bar follows events with id 11.
     */
    public class Install extends AmsExecAction implements AppEventListener{
        /**
         * Written by handleAmsEvent on the callback thread and read by execAction after the latch
         * is released; any non-zero value marks the install as failed.
         */
        private int errorCode=0;

        Install(AmsEvent event,ObjectServerConnection deviceConnection) {
            super(event,deviceConnection);
        }
        
        public void execAction() {
            String url=event.getUrl();
            ServerRunner serverRunner=null;
            // Only non-HTTP URLs are resolved to local files; an HTTP URL is passed to the
            // application manager unchanged.
            if(!url.startsWith(HTTP_PREFIX)){
                //We assume that it is a local file, first we must convert
                //it to an acceptable format
                File selectedFile=null;
                try {
                    // Works for well-formed file URLs. Malformed strings or other schemes throw,
                    // which makes the code treat the string as a plain path.
                    selectedFile=new File(new URL(url).toURI());
                }catch(Throwable t){
                    // as a fallback just mangle the string into a file path
                    if (url.startsWith(FILE_PREFIX)) {
                        url = url.substring(FILE_PREFIX.length());
                    }
                    selectedFile=new File(url);
                }
                // A missing file is reported with the URL as errorParam, so the error dialog
                // formats the message with the path.
                if(!selectedFile.exists()){
                    errorTitle="AMS-EXEC.ERROR.TITLE";
                    errorMessage="LAPI.FILE_NOT_EXISTS_MSG";
                    errorParam=url;
                    return;
                }
                // first lets make it a canonical url ie file:///
                url =
                FILE_PREFIX + selectedFile.getAbsolutePath().replace('\\', '/');
                // The server is started with the device's host address and returns the URL the
                // device should fetch; it must be stopped on every path after this point.
                if(!supportFileProtocol){
                    serverRunner=new ServerRunner();
                    try{
                        url=serverRunner.startServer(url,getDeviceHostAddress());
                    }catch(UnknownHostException uhex){
                        LOGGER.error("Couldn't start the http server",uhex);
                        errorTitle="AMS-EXEC.ERROR.TITLE";
                        errorMessage="AMS-EXEC.INSTALL.INIT.ERROR";
                        return;
                    }
                }
            }
            String errorMessageKey="AMS-EXEC.INSTALL.MIDLET.ERROR";
            // The profile prefix only changes which error message key is reported on failure.
            if(profileName.startsWith("IMP")){
                errorMessageKey="AMS-EXEC.INSTALL.IMLET.ERROR";
            }
            // If registration fails, the action returns without installing, but the HTTP server
            // started above still has to be stopped first.
            if(!registerAppManagerListener("AMS-EXEC.ERROR.TITLE",errorMessageKey)){
                if (serverRunner != null) {
                    serverRunner.stopServer();
                }
                return;
            }

            try {
                // The outer try/finally stops the server on both the early return after a failed
                // call and the normal path after the latch is released.
                try{
                    //we are installing the new application
                	appManager.installMIDletSuite(url,false, event.getDomain());
                }catch(Throwable th){
                    errorTitle="AMS-EXEC.ERROR.TITLE";
                    errorMessage="AMS-EXEC.INSTALL.INIT.ERROR";
                    unRegisterAppManagerListener();
                    return;
                }
                // we ignore interruption
                try {
                    // The install call returns before the result is known; the latch is released
                    // by handleAmsEvent when the completion or error event arrives.
                    latch.await();
                } catch (InterruptedException ie) {
                }
            } finally {
                // The server is stopped only after the latch is released, so the device has
                // finished fetching from it by then.
                if (serverRunner != null) {
                    serverRunner.stopServer();
                }
            }
            unRegisterAppManagerListener();
            // The error code is logged through the install-exception translator, while the user
            // only sees the generic message key.
            if(errorCode!=0){
                errorTitle="AMS-EXEC.ERROR.TITLE";
                errorMessage=errorMessageKey;
                LOGGER.fatal(ExceptionTranslator.messageForInstallException(
                        new InstallException("",errorCode,"")));
            }
            
        }
        
        /**
         * Called with an event id and its payload. For id 10 the decoded error code is stored and
         * control falls through to case 1, so both ids release the latch. Id 11 only updates
         * progress.
         */
        public void handleAmsEvent(byte[] data,int id) {
            switch (id) {
                case 10:
                    // The code is stored before the countDown, so execAction sees it once await
                    // returns.
                    errorCode = fromBytes(data);
                case 1:
                    latch.countDown();
                break;
                case 11:
                    if(progressBar!=null){
                        progressBar.setValue(fromBytes(data));
                    }
                break;
            }
        }
    }
    
    /**
     * Same flow as Install, but calls executeMIDletSuite with the run flags built from the event's
     * run options, so the suite is installed and then run in one request.
     */
    public class Execute extends AmsExecAction implements AppEventListener{
        private int errorCode=0;

        Execute(AmsEvent event,ObjectServerConnection deviceConnection) {
            super(event,deviceConnection);
        }
        
        public void execAction() {
            String url=event.getUrl();
            ServerRunner serverRunner=null;
            if(!url.startsWith(HTTP_PREFIX)){
                //We assume that it is a local file
                File selectedFile=null;
                try {
                    selectedFile=new File(new URL(url).toURI());
                }catch(Throwable t){
                    // as a fallback just mangle the string into a file path
                    if (url.startsWith(FILE_PREFIX)) {
                        url = url.substring(FILE_PREFIX.length());
                    }
                    selectedFile=new File(url);
                }
                if(!selectedFile.exists()){
                    errorTitle="AMS-EXEC.ERROR.TITLE";
                    errorMessage="LAPI.FILE_NOT_EXISTS_MSG";
                    errorParam=url;
                    return;
                }
                // first lets make it a canonical url ie file:///
                url = FILE_PREFIX + selectedFile.getAbsolutePath().replace('\\', '/');
                if(!supportFileProtocol){
                    serverRunner=new ServerRunner();
                    try{
                        url=serverRunner.startServer(url,getDeviceHostAddress());
                    }catch(UnknownHostException uhex){
                        LOGGER.error("Couldn't start the http server",uhex);
                        errorTitle="AMS-EXEC.ERROR.TITLE";
                        errorMessage="AMS-EXEC.INSTALL.INIT.ERROR";
                        return;
                    }
                }
            }
            String errorMessageKey="AMS-EXEC.INSTALL.MIDLET.ERROR";
            if(profileName.startsWith("IMP")){
                errorMessageKey="AMS-EXEC.INSTALL.IMLET.ERROR";
            }
            
            if(!registerAppManagerListener("AMS-EXEC.ERROR.TITLE",errorMessageKey)){
                if (serverRunner != null) {
                    serverRunner.stopServer();
                }
                return;
            }
            
            // Resets the error code before the remote call so that only events from this request
            // can mark it as failed.
            errorCode=0;
            
            try {
                // Any Throwable from the remote call is reported as an init error, and the
                // listener is unregistered before the early return.
                try {
                    // We are running after new installation
                    appManager.executeMIDletSuite(url, true,event.getDomain(),
                    		event.getRemoveMIDletSuite(),AppManagerHelper.constructRunFlags(event.getRunOptions()));
                } catch (Throwable th) {
                    errorTitle = "AMS-EXEC.ERROR.TITLE";
                    errorMessage = "AMS-EXEC.INSTALL.INIT.ERROR";
                    unRegisterAppManagerListener();
                    return;
                }
                // we ignore interruption of the current thread
                try {
                    latch.await();
                } catch (InterruptedException ie) {
                }
            } finally {
                if (serverRunner != null) {
                    serverRunner.stopServer();
                }
            }

            unRegisterAppManagerListener();
            if(errorCode!=0){
                errorTitle="AMS-EXEC.ERROR.TITLE";
                errorMessage=errorMessageKey;
                LOGGER.fatal(ExceptionTranslator.messageForInstallException(
                        new InstallException("",errorCode,"")));
            }
        }
        
        /**
         * Uses the same id handling as Install.handleAmsEvent: 10 records the error and falls
         * through to release the latch, 1 releases it, and 11 updates progress.
         */
        public void handleAmsEvent(byte[] data,int id) {
            switch (id) {
                case 10:
                    errorCode = fromBytes(data);
                case 1:
                    latch.countDown();
                break;
                case 11:
                    if(progressBar!=null){
                        progressBar.setValue(fromBytes(data));
                    }
                break;
            }
        }
    }
    
    
    /**
     * Removes a suite by name and vendor. It polls the application manager until the suite is
     * gone, or until an error has been recorded, for example by an id-15 event.
     */
    public class Remove extends AmsExecAction implements AppEventListener{
        Remove(AmsEvent event,ObjectServerConnection deviceConnection) {
            super(event,deviceConnection);
        }
        
        public void execAction() {
            String errorMessageKey="AMS-EXEC.REMOVE.MIDLET.ERROR";
            if(profileName.startsWith("IMP")){
                errorMessageKey="AMS-EXEC.REMOVE.IMLET.ERROR";
            }
            if(!registerAppManagerListener("AMS-EXEC.ERROR.TITLE",errorMessageKey))
                return;

            try {
                appManager.removeMIDletSuite(event.getName(),event.getVendor());
                //wait until suite is removed
                while(!isError() && isMIDletSuiteInstalled(event.getName(),event.getVendor())){
                    try {
                        // The one-second timeout bounds each wait, so the installed check is
                        // repeated even when no event arrives.
                        latch.await(1000, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException ie) {
                    }
                }
            } catch (Exception ex) {
                // Any exception, from the remove call or from the installed check, replaces an
                // event-reported error with the generic remove error key.
                errorTitle="AMS-EXEC.ERROR.TITLE";
                errorMessage=errorMessageKey;
            }
            unRegisterAppManagerListener();
            
        }
        
        /**
         * Id 15 records a remove error and falls through to release the latch; id 256 only
         * releases it. Other ids are ignored.
         */
        public void handleAmsEvent(byte[] data,int id) {
            switch(id){
                case 15:
                    errorTitle="AMS-EXEC.ERROR.TITLE";
                    errorMessage="AMS-EXEC.REMOVE.ERROR";
                case 256:
                    latch.countDown();
                break;
            }
        }
        
    }
    
    /**
     * Pauses a named application class of a suite and waits for an event with id 12 before
     * finishing.
     */
    public class Pause extends AmsExecAction implements AppEventListener{
        Pause(AmsEvent event,ObjectServerConnection deviceConnection) {
            super(event,deviceConnection);
        }
        
        public void execAction() {
            String errorMessageKey="AMS-EXEC.PAUSE.MIDLET.ERROR";
            if(profileName.startsWith("IMP")){
                errorMessageKey="AMS-EXEC.PAUSE.IMLET.ERROR";
            }
            if(!registerAppManagerListener("AMS-EXEC.ERROR.TITLE",errorMessageKey))
                return;

            try {
                appManager.pauseMIDletSuite(event.getName(),
                    event.getVendor(),event.getClassName());
                //wait for response
                try {
                    // An interrupt ends the wait early without recording an error, and the
                    // listener is unregistered afterwards anyway.
                    latch.await();
                } catch (InterruptedException ie) {
                }
            } catch (Exception ex) {
                errorTitle="AMS-EXEC.ERROR.TITLE";
                errorMessage=errorMessageKey;
            }
            unRegisterAppManagerListener();
        }

        /**
         * Only id 12 releases the latch; every other event is ignored.
         */
        public void handleAmsEvent(byte[] data,int id) {
            switch(id){
                case 12:
                    latch.countDown();
                break;
            }
        }
    }
    
    /**
     * Resumes a paused application class and waits for an event with id 258.
     */
    public class Resume extends AmsExecAction implements AppEventListener{
        Resume(AmsEvent event,ObjectServerConnection deviceConnection) {
            super(event,deviceConnection);
        }
        
        public void execAction() {
            String errorMessageKey="AMS-EXEC.RESUME.MIDLET.ERROR";
            if(profileName.startsWith("IMP")){
                errorMessageKey="AMS-EXEC.RESUME.IMLET.ERROR";
            }
            if(!registerAppManagerListener("AMS-EXEC.ERROR.TITLE",errorMessageKey))
                return;

            try {
                appManager.resumeMIDletSuite(event.getName(),
                    event.getVendor(),event.getClassName());
                //wait for response
                try {
                    latch.await();
                } catch (InterruptedException ie) {
                } 
            } catch (Exception ex) {
                errorTitle="AMS-EXEC.ERROR.TITLE";
                errorMessage=errorMessageKey;
            }
            unRegisterAppManagerListener();
            
        }
        
        /**
         * Only id 258 releases the latch, so a resume never completes on the ids used by Pause or
         * Stop.
         */
        public void handleAmsEvent(byte[] data,int id) {
            switch(id){
                case 258:
                    latch.countDown();
                break;
            }
        }
    }
    
    /**
     * Starts an application class with run flags built from the event's run options. It waits for
     * one of several event ids, except when the run is both debug and suspended.
     */
    public class Run extends AmsExecAction implements AppEventListener{
        Run(AmsEvent event,ObjectServerConnection deviceConnection) {
            super(event,deviceConnection);
        }
        
        public void execAction() {
            String errorMessageKey="AMS-EXEC.RUN.MIDLET.ERROR";
            if(profileName.startsWith("IMP")){
                errorMessageKey="AMS-EXEC.RUN.IMLET.ERROR";
            }
            if(!registerAppManagerListener("AMS-EXEC.ERROR.TITLE",errorMessageKey))
                return;

            try {
                RunOptions runOptions=event.getRunOptions();
                appManager.runMIDletSuite(event.getName(),
                    event.getVendor(),event.getClassName(),AppManagerHelper.constructRunFlags(runOptions));
                
                // A run that is both debug and suspended is not waited for. For example,
                // debug=true and suspend=true skip the await, while debug=true with suspend=false
                // still blocks until an accepted id arrives.
                if(!runOptions.isDebug() || !runOptions.isSuspend()){
                    try {
                        latch.await();
                    } catch (InterruptedException ie) {
                    }
                }
            } catch (Exception ex) {
                errorTitle="AMS-EXEC.ERROR.TITLE";
                errorMessage=errorMessageKey;
            }
            unRegisterAppManagerListener();
        }
        
        /**
         * Ids 12, 258, 513 and 515 all release the latch, so whichever of these events comes first
         * ends the wait.
         */
        public void handleAmsEvent(byte[] data,int id) {
            switch(id){
                case 12:
                case 258:
                case 513:
                case 515:
                    latch.countDown();
                break;
            }
        }
    }
    
    /**
     * Stops a running application class and waits for an event with id 13 or 513.
     */
    public class Stop extends AmsExecAction implements AppEventListener{
        Stop(AmsEvent event,ObjectServerConnection deviceConnection) {
            super(event,deviceConnection);
        }
        
        public void execAction() {
            String errorMessageKey="AMS-EXEC.STOP.MIDLET.ERROR";
            if(profileName.startsWith("IMP")){
                errorMessageKey="AMS-EXEC.STOP.IMLET.ERROR";
            }
            if(!registerAppManagerListener("AMS-EXEC.ERROR.TITLE",errorMessageKey))
                return;

            try {
                appManager.stopMIDletSuite(event.getName(),
                    event.getVendor(),event.getClassName());
                //wait for response
                try {
                    latch.await();
                } catch (InterruptedException ie) {
                } 
            } catch (Exception ex) {
                errorTitle="AMS-EXEC.ERROR.TITLE";
                errorMessage=errorMessageKey;
            }
            unRegisterAppManagerListener();
        }

        /**
         * Either id 13 or id 513 releases the latch; the payload is not read.
         */
        public void handleAmsEvent(byte[] data,int id) {
            switch(id){
                case 13:
                case 513:
                    latch.countDown();
                break;
            }
        }
    }

    /**
     * Reads the first four bytes as a big-endian int, so {0,0,0,42} gives 42. A null or shorter
     * array throws, and 0 is returned.
     */
    private int fromBytes(byte[] bytes){
        try{
            return new DataInputStream(new ByteArrayInputStream(bytes)).readInt();
        }catch(Throwable th){
            return 0;
        }
    }

    /**
     * Without indication the action starts at once. Otherwise the action starts only from
     * windowOpened, so the worker cannot dispose the dialog before it is shown, which would leave
     * the modal setVisible blocked forever.
     */
    private void displayDialog(final AmsExecAction action){
        if(!amsIndication){
            startExecThread(action);
        }else{
            // The listener is added before setVisible, because windowOpened fires while the modal
            // dialog is being shown.
            waitDialog.addWindowListener(
                new WindowAdapter(){
                    public void windowOpened(WindowEvent we){
                        startExecThread(action);
                    }
                }
            );
            // Closing is disabled so the user cannot dismiss the dialog while the action runs;
            // only the worker's dispose closes it.
            waitDialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
            waitDialog.pack();
            waitDialog.setLocationRelativeTo(deviceFrame);
            waitDialog.setVisible(true);
        }
    }
    
    /**
     * Each action gets a new thread. execLock makes these threads run one after another in the
     * order they get the lock.
     */
    private void startExecThread(final AmsExecAction action){
        new Thread(
            new Runnable() {
                public void run() {
                    // run one device interaction at a time
                    synchronized (execLock) {
                        // execAction blocks this worker while it waits on the device, and the lock
                        // stays held during that time.
                        action.execAction();
                        if (amsIndication) {
                            // Disposing ends the modal setVisible in displayDialog, which lets the
                            // queue thread go on to the next event.
                            waitDialog.dispose();
                        }
                        // The error dialog is shown after the wait dialog is gone, and it is
                        // posted to the Swing event thread instead of being shown from this
                        // worker.
                        if (action.isError()) {
                            SwingUtilities.invokeLater(
                                    new Runnable() {

                                        public void run() {
                                            // If an errorParam is present, it is formatted into
                                            // the message; for a missing file, the URL is put into
                                            // the file-not-exists message. Otherwise the key is
                                            // looked up as a plain string.
                                            JOptionPane
                                                    .showMessageDialog(
                                                            deviceFrame,
                                                            action
                                                                    .getErrorParam() != null
                                                                        ? ToolkitResources
                                                                                .format(
                                                                                        action
                                                                                                .getErrorMessage(),
                                                                                        action
                                                                                                .getErrorParam())
                                                                        : ToolkitResources
                                                                                .getString(action
                                                                                        .getErrorMessage()),
                                                            ToolkitResources.getString(action.getErrorTitle()), JOptionPane.ERROR_MESSAGE);
                                        }
                                    });
                        }
                    }
                }
            }
        ).start();
    }
    
    /**
     * Set by stop() or by an interrupted put/take, and read by run() after each take.
     */
    private boolean isStop=false;
    /**
     * A bounded queue of 300 events shared between producers calling put() and the run() loop.
     */
    ArrayBlockingQueue<AmsEvent> queue=new ArrayBlockingQueue<AmsEvent>(300);
}
