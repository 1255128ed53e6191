/*
 * Owns the off-screen ARGB face image, its colour filter and the ObservableGraphics drawing into
 * it, and relays updates, rotation and full-screen changes to each registered ScreenImpl. The
 * dimension, colour, colour-count and dithering setters must run before create, which reads them
 * once; later changes rebuild neither image nor filter, and the image, graphics and colour-model
 * getters need create first.
 */
package com.sun.kvem;

import com.sun.jme.emulator.generic.colorfiltering.Filter;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.util.Vector;

public class ScreenGraphics implements ScreenImage {
	BufferedImage visibleFaceImage;
    Dimension dimension;
    private Filter filter;
    protected int colorCount;
    private boolean dithering;
    protected float gamma = 1.0f;
    private boolean isColor = true;
    private ObservableGraphics graphics;
    /**
     * Duplicates are allowed, so a screen added twice is notified twice and removeScreen drops
     * only one entry.
     */
    private Vector<ScreenImpl> screens = new Vector<ScreenImpl>();
    private boolean touch;
    private boolean eventOnMouseMove;
    
    public void setDimension(Dimension dimension) {
		this.dimension = dimension;
	}
    
    public void setIsColor(boolean isColor) {
		this.isColor = isColor;
	}
    
    public boolean isColor(){
    	return isColor;
    }
    
    public void setColorCount(int colorCount) {
		this.colorCount = colorCount;
	}

	public void setDithering(boolean dithering) {
		this.dithering = dithering;
	}

	public void addScreen(ScreenImpl screen) {
		screens.add(screen);
	}
	
	public void removeScreen(ScreenImpl screen) {
		screens.remove(screen);
	}
	
	public void update(int x, int y, int width, int height) {
		for (ScreenImpl screen : screens) {
			screen.updateFace(x, y, width, height);
		}
	}
	
	public void notifyScreenRotated(Orientation orientation) {
		for (ScreenImpl screen : screens) {
			screen.notifyScreenImageRotated(orientation);
		}
	}

	public void setFullScreenMode(boolean fullScreenMode) {
		for (ScreenImpl screen : screens) {
			screen.setFullScreenMode(fullScreenMode);
		}
	}

	public void updateFace() {
    	for (ScreenImpl screen : screens) {
			screen.updateFace();
		}
	}
	
	public void create() {
		visibleFaceImage = new BufferedImage(dimension.width, dimension.height,
                BufferedImage.TYPE_INT_ARGB);
        filter = createFilter();
        graphics = new ObservableGraphics((Graphics2D)visibleFaceImage.getGraphics());
	}
	
	public Dimension getDimension() {
		return dimension;
	}

	public Filter getFilter() {
		return filter;
	}

	public BufferedImage getFaceImage() {
		return visibleFaceImage;
	}

	public ObservableGraphics getGraphics() {
		return graphics;
	}

	public ColorModel getColorModel() {
		return visibleFaceImage.getColorModel();
	}

	/**
	 * Built from the colour flag, colour count and dithering values current when create runs.
	 */
	Filter createFilter() {
		return Filter.createFilter(isColor, colorCount, dithering);
    }
	
	public boolean isTouch() {
		return touch;
	}

	public boolean isEventOnMouseMove() {
		return eventOnMouseMove;
	}

	public void setTouch(boolean touch) {
		this.touch = touch;
	}

	public void setEventOnMouseMove(boolean eventOnMouseMove) {
		this.eventOnMouseMove = eventOnMouseMove;
	}

	/**
	 * Only the support object's mouse-move flag is copied; the object itself is not kept, so later
	 * changes to it have no effect here.
	 */
	public void addTouchScreenSupport(TouchScreenSupport touchScreenSupport) {
		this.touch = true;
		this.eventOnMouseMove = touchScreenSupport.isEventOnMouseMove();
		
	}
}
