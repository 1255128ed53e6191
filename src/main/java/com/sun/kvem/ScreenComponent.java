/*
 * Paints the screen's rotated face image, scaled by screen.scale, with one edge moved to take in
 * the display's vertical offset inside the face. setScreen must be called before the first paint.
 */
package com.sun.kvem;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;

public class ScreenComponent extends JComponent {
	ScreenImpl screen;
	
	public void setScreen(ScreenImpl screenImpl) {
		this.screen = screenImpl;
	}
	
	public void paint(Graphics g) {
        Orientation currentRotation = screen.getRotation();
        BufferedImage currentFaceImage = screen.getRotatedFaceImage();
        Dimension currentFacePixelSize = screen.getCurrentFacePixelSize();
        Rectangle currentFaceBounds = screen.getCurrentFaceBounds();
        int leftDelta = 0;
        int rightDelta = 0;
        int bottomDelta = 0;
        int topDelta = 0;
        // Each rotation moves one edge by displayBoundsInFace.y: NORMAL extends the bottom, LEFT
        // the right, RIGHT pulls the left edge outward and UPSIDE_DOWN pulls the top upward.
        switch (currentRotation) {
        case NORMAL:
            topDelta = screen.displayBoundsInFace.y;
            break;
        case LEFT:
            leftDelta = screen.displayBoundsInFace.y;
            break;
        case RIGHT:
            rightDelta = -screen.displayBoundsInFace.y;
            break;
        case UPSIDE_DOWN:
            bottomDelta = -screen.displayBoundsInFace.y;
            break;
        default:
            break;
        }
        // Source offsets are the delta divided by pixelSize.height with integer division; with an
        // offset of 20 and pixel height 2, NORMAL adds 20 * scale destination pixels but 10 source
        // rows.
        g.drawImage(currentFaceImage,
        		(currentFaceBounds.x + rightDelta) * screen.scale, 
        		(currentFaceBounds.y + bottomDelta) * screen.scale, 
        		(currentFaceBounds.x + leftDelta + currentFaceBounds.width) * screen.scale, 
        		(currentFaceBounds.y + topDelta + currentFaceBounds.height) * screen.scale, 
                rightDelta / screen.pixelSize.height, 
                bottomDelta / screen.pixelSize.height, 
                leftDelta / screen.pixelSize.height
                    + currentFacePixelSize.width, 
                        topDelta / screen.pixelSize.height
                    + currentFacePixelSize.height,
        		null);
	}
}
