package com.sun.kvem.fileconnection;

import com.sun.kvem.midp.DirectoryHelper;
import com.sun.kvem.util.ActionReflector;
import com.sun.kvem.util.ToolkitResources;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * Modal progress dialog that runs a recursive copy or delete on a worker thread and receives
 * progress callbacks from its DirectoryHelper through updateProgress.
 */
public class DirectoryOperation extends JDialog 
        implements DirectoryHelper.ProgressListener {
    /**
     * Longest path shown in the label; longer paths are cut at a folder boundary by cutPath.
     */
    private final int MAX_PATH_LEN = 60;
    
    private final DirectoryHelper dirHelper = new DirectoryHelper();
    
    private JLabel label;
    private JProgressBar progress;

    private long count;
    
    private Result result;
    private State state;
    
    private String failure;
    private String hiddenPathPrefix;
    
    public static enum Result {
        SUCCESS,
        FAILURE,
        CANCEL,
        ABORT,
    }
    
    private static enum State {
        /** no active operations */
        IDLE, 
        /** copying files */
        COPYING, 
        /** deleting files */
        DELETING, 
        /** user has requested to cancel the operation */ 
        INTERRUPTED 
    }
    
    /**
     * Creates a modal progress dialog centered over the owner frame
     * @param owner the owner frame
     */
    public DirectoryOperation(JFrame owner) {
        // Modal, so setVisible(true) in copyDir and deleteDir blocks until the worker thread hides
        // the dialog.
        super(owner, true);
        
        dirHelper.registerProgressListener(this);
        
        // Content panel with info label and progress bar
        JPanel contPanel = new JPanel(new BorderLayout(6, 6));
        contPanel.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        
        label = new JLabel();
        contPanel.add(label, BorderLayout.NORTH);
        
        progress = new JProgressBar();
        progress.setPreferredSize(new Dimension(400, 30));
        
        contPanel.add(progress, BorderLayout.CENTER);
        
        // "Cancel" button
        state = State.IDLE;

        String cancel = ToolkitResources.getString("CANCEL");
        JButton btnCancel = new JButton(cancel);
        btnCancel.setToolTipText(ToolkitResources.getString("CANCEL_HELP"));
        // CANCEL_SHORTCUT must be non-empty; its first character becomes the mnemonic.
        btnCancel.setMnemonic(ToolkitResources.getString("CANCEL_SHORTCUT").charAt(0));
        btnCancel.setActionCommand("cancel");
        
        JPanel btnPanel = new JPanel();
        btnPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
        btnPanel.add(btnCancel);
        
        contPanel.add(btnPanel, BorderLayout.SOUTH);
        
        btnCancel.addActionListener(new ActionReflector(this));
        
        getContentPane().add(contPanel);
        // pack() must run before getSize() so the centering below uses the real dialog size.
        pack();
        setResizable(false);

        Rectangle rectB = owner.getBounds();
        Point center = new Point(rectB.x + rectB.width / 2, rectB.y + rectB.height / 2);
        Dimension size = getSize();
        
        // Owner at (100,100) sized 800x600 has its center at (500,400); a 424x120 dialog is placed
        // at (288,340).
        setLocation(center.x - size.width/2, center.y - size.height / 2);
    }
    
    /**
     * Closes the dialog once it is shown, for good: the work may end before the dialog opens,
     * and a dialog hidden while it still opens stays on the screen.
     */
    private void close() {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                dispose();
            }
        });
    }

    /** Cancel current operation */
    public void cancel() {
        // While idle the dialog is simply hidden; during an operation only the state changes, and
        // the helper is interrupted on its next progress callback.
        if (state == State.IDLE) {
            setVisible(false);
            
        } else state = State.INTERRUPTED;
    }
    
    /**
     * Define common path prefix that should be deleted
     * while displaying path names
     * @param prefix - common prefix to hide
     */
    public void hidePathPrefix(String prefix) {
        hiddenPathPrefix = prefix;
    }
    
    // shortens path to max MAX_PATH_LEN symbols leaving only last folder names
    private String cutPath(String pathname) {
        int i = 0;

        if ((hiddenPathPrefix != null) && (hiddenPathPrefix.length() > 0) && 
                pathname.startsWith(hiddenPathPrefix)) {
            i = hiddenPathPrefix.length();

            // Skip the separator after the prefix so the shown path starts with a folder name.
            if (pathname.charAt(i) == File.separatorChar) {
                ++i;
            }
        }

        if (pathname.length() - i > MAX_PATH_LEN) {
            int j = pathname.indexOf(File.separator, pathname.length() - MAX_PATH_LEN);

            if (j > 0) {
                return "..." + pathname.substring(j);
            }
        }

        return pathname.substring(i);
    }

    /**
     * Show operation progress in the dialog
     */
    public void updateProgress(DirectoryHelper.ProgressData progressData) {
        // throw interrupt signal if user clicked 'cancel'
        if (state == State.INTERRUPTED) {
            // Checked before the count guard so a cancel is acted on even before the total is
            // known.
            dirHelper.interrupt();
            return;
        }
        
        // A count of 0 means the total has not been set yet; it also prevents a long division by
        // zero below.
        if (count == 0) {
            return;
        }
        
        label.setText(cutPath(progressData.getCurrentFile()));
        
        int current = 0;

        switch (state) {
        case COPYING:
            // Multiply before dividing to keep integer precision: 512 bytes of 2048 gives 25
            // percent.
            current = (int)(progressData.getBytes() * 100 / count);
            break;
            
        case DELETING:
            current = (int)(progressData.getFilesCount() * 100 / count);
            break;
        }

        // Avoids a repaint when the percentage is unchanged.
        if (progress.getValue() != current) {
            progress.setValue(current);
        }
    }
    
    /**
     * Recursive directory copy (root directory of the copy
     * operation will not be created)
     * @param source directory to copy
     * @param target destination directory
     * @return SUCCESS if copied, ABORT if interrupted, CANCEL if the size
     *         could not be determined, FAILURE in case of an error
     */
    public Result copyDir(final String source, final String target) {
        // Returned unless the worker records another outcome before the dialog is hidden.
        result = Result.CANCEL;

        setTitle(ToolkitResources.getString("FILE_CONN.COPYING_DIRECTORY"));
        label.setText(ToolkitResources.getString("FILE_CONN.GETTING_SIZE"));
        progress.setValue(0);
        // Reset so that progress callbacks are ignored until the new total is known.
        count = 0;
        state = State.COPYING;
        
        Thread countingThread = new Thread(new Runnable() {
            public void run() {
                count = dirHelper.getDirSize(source);

                // A size of -1 from the helper is reported as CANCEL.
                if (count == -1) {
                    result = Result.CANCEL;
                    close();
                    return;
                }
                
                try {
                    // start actual copying
                    if (dirHelper.copyDir(source, target)) {
                        result = Result.SUCCESS;
                        label.setText(ToolkitResources.getString("FILE_CONN.DONE"));
                        progress.setValue(100);
                        
                    } else result = Result.ABORT;
                } catch (Exception e) {
                    result = Result.FAILURE;
                    failure = e.getMessage();
                    close();
                    return;
                }
                
                close();
            }
        });
        
        countingThread.start();
        // The worker is started first; this call then blocks until the worker hides the dialog.
        setVisible(true);
        // Back to IDLE so a later cancel() only hides the dialog.
        state = State.IDLE;

        return result;
    }
    
    /**
     * Recursive directory delete
     * @param dir directory to delete
     * @return SUCCESS if deleted, ABORT if interrupted, CANCEL if the files
     *         could not be counted, FAILURE in case of an error
     */
    public Result deleteDir(final String dir) {
        result = Result.CANCEL;

        setTitle(ToolkitResources.getString("FILE_CONN.DELETING_DIRECTORY"));
        label.setText(ToolkitResources.getString("FILE_CONN.GETTING_SIZE"));
        progress.setValue(0);
        count = 0;
        state = State.DELETING;
        
        Thread countingThread = new Thread(new Runnable() {
            public void run() {
                // For deletion, progress is measured in files rather than bytes.
                count = dirHelper.getFilesCount(dir);

                if (count == -1) {
                    result = Result.CANCEL;
                    close();
                    return;
                }
                
                try {
                    // start actual delete
                    if (dirHelper.deleteDir(dir)) {
                        result = Result.SUCCESS;
                        label.setText(ToolkitResources.getString("FILE_CONN.DONE"));
                        progress.setValue(100);
                        
                    } else result = Result.ABORT;
                } catch (Exception e) {
                    result = Result.FAILURE;
                    failure = e.getMessage();
                    close();
                    return;
                }
                
                close();
            }
        });
        
        countingThread.start();
        setVisible(true);
        state = State.IDLE;

        return result;
    }
}
