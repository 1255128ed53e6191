package com.sun.kvem;

import com.sun.jme.emulator.generic.colorfiltering.Filter;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Vector;

import javax.swing.JComponent;

public abstract class Screen implements ScreenSpi {
    /**
     * Starts as a NoScreenUpdatePolicy so getScreenUpdatePolicy() returns a value before any
     * policy is set.
     */
    private ScreenUpdatePolicy updatePolicy = new NoScreenUpdatePolicy();
    private boolean fullScreenMode = false;
    /**
     * Kept in registration order. A listener added twice is notified twice, and nothing here
     * removes listeners.
     */
    private Vector<VMRotationListener> rotationListeners = new Vector<VMRotationListener>();
    /**
     * Null until create() runs, so getFilter() returns null before then.
     */
    private Filter filter;

    /**
     * Installs the given video component.
     */
    public abstract void setVideoComponent(JComponent component);

    /**
     * translates the given point from vm coordinates to screen coordinates.
     * @param x vm x
     * @param y vm y
     */
    public abstract Point translatePoint(int x, int y);

    /**
     * translates the given point from vm coordinates to screen coordinates.
     * @param point the point in vm dimension
     */
    public abstract Point translatePoint(Point point);

    /** updates the specified image region on the screen */
    public abstract void updateDisplay(int x, int y, int width, int height);

    public abstract void updateDisplay();

    /**
     * repaints the unerlying display component.
     */
    protected abstract void paint( Graphics g );

    /** notifies the screen that a device rotation occured */
    public abstract void reposition( PositionTranslator translator, Orientation orientation);

    // -----------------------------------------------------------------------------------------------------------
    // ----------------------------------------- inited from outside ---------------------------------------------
    // -----------------------------------------------------------------------------------------------------------

    /**
             * sets the update policy
             * @param policy new policy
     */
    public void setUpdatePolicy( ScreenUpdatePolicy policy ) {
        // Stored as given. Null is not rejected and replaces the default policy.
        this.updatePolicy = policy;
    }

    /**
     * retrieves the screen update policy
     * @return Current screen update policy
     */
    public ScreenUpdatePolicy getScreenUpdatePolicy() {
        return this.updatePolicy;
    }

    /**
     * Sets the full screen mode
     * @param isFullscreen TRUE if this screen is to run in the fullscreen mode
     */
    public void setFullScreenMode( boolean isFullscreen ) {
        this.fullScreenMode = isFullscreen;
    }

    /*
     * Returns true if is full screen mode
     */
    protected boolean isFullScreenMode() {
        return this.fullScreenMode;
    }

    public abstract void updateFace();

    public abstract Point getNearestLocationInScreen(int x, int y);

    public abstract boolean isIn(int x, int y);

    /** returns the bounds of the current face */
    public abstract Rectangle getCurrentFaceBounds();

    public Filter getFilter() {
        return filter;
    }

    /**
     * create called just after construction. Anything requiring  external data
     * should go here.
     */
    public void create() {
        // Runs here rather than in the constructor because isColor() and getColorCount() can be
        // overridden, and subclass fields are unset while the superclass constructor runs. Each
        // call builds a new filter.
        filter = createFilter();
    }

    /**
   * Create the filter to be used.
   */
  Filter createFilter() {
      // Package-private, so only classes in com.sun.kvem can override how the filter is built.
      return Filter.createFilter(
      isColor(),
      getColorCount(),
      false
      );
  }

  public void addRotationListener(VMRotationListener listener)
  {
      rotationListeners.add(listener);
  }

  protected void notifyRotationListeners(Orientation newOrientation)
  {
      for ( VMRotationListener listener : rotationListeners)
      {
          // Listeners are called in order on the calling thread, each receiving this screen as the
          // source.
          listener.notifyRotationChanged(this, newOrientation);
      }
  }

    public abstract void setVisible(boolean visible);
    public abstract boolean isTouch();
    public abstract boolean isEventOnMouseMove();

}
