package com.sun.jme.toolkit.ui.about;

import com.sun.kvem.environment.ToolkitDirs;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.io.File;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**
 * A panel with text in a read-only editor pane.
 */
@SuppressWarnings("serial")
public class CenterPanel extends JPanel implements HyperlinkListener {
    /** The message for the dialog */
    private String message;

    /** The product name */
    private String productName;

    /**
     * Must be set to a non-null value before create(), because panel() calls equals on it.
     */
    public void setProductName(String productName) {
        this.productName = productName;
    }

    /**
     * Must be set to a non-null value before create(), because panel() calls trim() on it. A
     * message of only whitespace counts as empty.
     */
    public void setMessage(String message) {
        this.message = message;
    }

    public void create() {
        setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        add(scrollPane());
    }

    /**
     * Returns the scroller pane.
     * 
     * @return Scroller pane.
     */
    private JScrollPane scrollPane() {
        return (new JScrollPane(panel()));
    }

    /**
     * Returns the editor pane.
     * 
     * @return editor pane.
     */
    private JEditorPane panel() {
        String fileSeparator = java.io.File.separator;
        String path = "AboutDialogBox_TopGraphic.png"; //$NON-NLS-1$
        String iconFile = ToolkitDirs.LIB + fileSeparator + "images" + fileSeparator + path;

        // getImage loads in the background. The tracker wait below is what makes getWidth and
        // getHeight return real sizes instead of -1.
        Image img = Toolkit.getDefaultToolkit().getImage(iconFile);
        MediaTracker mt = new MediaTracker(this);
        mt.addImage(img, 0);

        String target = iconFile;
        try {
            // If canonicalizing fails, the path as built above is used unchanged.
            target = (new File(iconFile)).getCanonicalPath();
        } catch (IOException ioe) {
            System.err.println("Exception caught in canonicalizing icon filename"); //$NON-NLS-1$
        }

        //now, convert from windows to html path
        target = target.replaceAll("\\\\", "/"); //$NON-NLS-1$ //$NON-NLS-2$

        //now use HTML to display the text content of the panel
        StringBuffer buf = new StringBuffer();
        String tableTags = "<td></td><td>"; //$NON-NLS-1$

        buf.append("<html>"); //$NON-NLS-1$
        buf.append("<body>"); //$NON-NLS-1$

        // image is displayed only when the image file exists
        File iconFile2 = new File(iconFile);
        if (iconFile2.exists()) {
            buf.append("<img src=\"file:///"); // $NON-NLS-1$
            buf.append(target);
            buf.append("\" align=\"center\" border=\"0\">"); //$NON-NLS-1$
        }

        boolean isSimplePanel = true;

        // The text table is added when the message is non-blank or the product name is non-empty.
        // Only when both are empty does the panel show just the image.
        if (!(message.trim().equals("")) || !(productName.equals(""))) { //$NON-NLS-1$ //$NON-NLS-2$
            isSimplePanel = false;
            buf.append("<table><tr>"); // $NON-NLS-1$

            // Table tags
            buf.append(tableTags);
            buf.append("<FONT SIZE=13pt> "); // $NON-NLS-1$ 
            buf.append(productName);
            buf.append("<br>"); // $NON-NLS-1$
            buf.append(message);
            buf.append("</FONT>"); // $NON-NLS-1$ 
            buf.append("</td></tr></table>"); // $NON-NLS-1$
        }

        buf.append("</body></html>"); //$NON-NLS-1$

        JEditorPane aboutPane = new JEditorPane("text/html", buf.toString()); //$NON-NLS-1$
        aboutPane.setEditable(false);
        aboutPane.addHyperlinkListener(this);

        // wait for the image so that its size is known
        try {
            mt.waitForID(0);
        } catch (InterruptedException ie) {
            // Ignore this
        }

        int editorPaneHeight = 200;
        int editorPaneWidth = 450;

        if (isSimplePanel) {
            // For example, a 400-pixel image gives 406; a 120-pixel image gives 300. A missing
            // image reports -1, so 5 loses to 300.
            editorPaneHeight = Math.max(300, img.getHeight(null)+ 6);
        }

        // For example, a 500-pixel-wide image gives 506; anything up to 444 keeps 450.
        editorPaneWidth = Math.max(editorPaneWidth, img.getWidth(null)+ 6);

        aboutPane.setBackground(Color.white);
        aboutPane.setPreferredSize(new Dimension(editorPaneWidth, editorPaneHeight));

        return aboutPane;
    }

    public void hyperlinkUpdate(HyperlinkEvent e) {
        if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
            // Links are opened only on Windows, through rundll32. Elsewhere activation does
            // nothing, and a failed exec is ignored.
            if (System.getProperty("os.name").toLowerCase().startsWith("windows")) { //$NON-NLS-1$ //$NON-NLS-2$
                try {
                    Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler " + e.getURL()); //$NON-NLS-1$
                } catch (IOException ex) {
                }
            }
        }
    }
}
