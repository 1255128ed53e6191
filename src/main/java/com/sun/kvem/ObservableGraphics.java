/*
 * Wraps a Graphics2D and forwards every call to it. After each call that draws, the wrapper works
 * out the device-space area the drawing could have touched and passes it to every observer. Calls
 * that only read or set state are forwarded without telling anyone. Copies from create() wrap a
 * copy of the target but keep the same observer list, so an observer added through any copy hears
 * of drawing through all of them.
 */
package com.sun.kvem;

import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ImageObserver;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderableImage;
import java.text.AttributedCharacterIterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Graphics that draw through another and tell their observers which area each drawing may have
 * changed (the clip, in device space, or the whole target without a clip). Copies made with
 * create() share the observers.
 */
public class ObservableGraphics extends Graphics2D {
    /**
     * Told of each drawing.
     */
    public interface Observer {
        /**
         * The arguments are the changed area in device space, never empty; g is the wrapper that
         * drew.
         */
        void update(ObservableGraphics g, int x, int y, int w, int h);
    }

    /**
     * The wrapped graphics, which do all the real drawing.
     */
    private final Graphics2D graphics;
    /**
     * Shared between this wrapper and every copy created from it; a copy-on-write list lets an
     * observer be added while another drawing is notifying the observers.
     */
    private final List<Observer> observers;

    public ObservableGraphics(Graphics2D graphics) {
        // A new wrapper starts its own empty observer list.
        this(graphics, new CopyOnWriteArrayList<Observer>());
    }

    /**
     * Used by create() to hand the existing observer list to the copy.
     */
    private ObservableGraphics(Graphics2D graphics, List<Observer> observers) {
        this.graphics = graphics;
        this.observers = observers;
    }

    public void addObserver(Observer observer) {
        // An observer added more than once is told more than once, because the list allows
        // duplicates.
        observers.add(observer);
    }

    /** No target is larger: repaint areas stay clear of int overflow. */
    private static final Rectangle LARGEST = new Rectangle(0, 0, Short.MAX_VALUE, Short.MAX_VALUE);

    private void changed() {
        // The starting area is the target's bounds, capped at LARGEST so that the width and height
        // stay within short range.
        Rectangle area = graphics.getDeviceConfiguration().getBounds().intersection(LARGEST);
        Shape clip = graphics.getClip();
        if (clip != null) {
            // getClip is in user space, so it is mapped through the current transform before the
            // intersection. For example, a clip of (10, 10, 20, 20) under translate(5, 0) becomes
            // (15, 10, 20, 20) in device space.
            area = area.intersection(graphics.getTransform().createTransformedShape(clip).getBounds());
        }
        // A drawing wholly outside the clip or the target reaches no observer.
        if (!area.isEmpty()) {
            for (Observer observer : observers) {
                observer.update(this, area.x, area.y, area.width, area.height);
            }
        }
    }

    public Graphics create() {
        // The copy has its own clip and transform but reports to the same observers.
        return new ObservableGraphics((Graphics2D) graphics.create(), observers);
    }

    public Graphics create(int x, int y, int width, int height) {
        return new ObservableGraphics((Graphics2D) graphics.create(x, y, width, height), observers);
    }

    public void dispose() {
        // Only the wrapped graphics are released; the observer list stays in use by the other
        // copies.
        graphics.dispose();
    }

    public void addRenderingHints(Map a0) {
        graphics.addRenderingHints(a0);
    }

    public void clearRect(int a0, int a1, int a2, int a3) {
        graphics.clearRect(a0, a1, a2, a3);
        // Reports the whole clip area, not just the rectangle cleared.
        changed();
    }

    public void clip(Shape a0) {
        // Clip and transform changes draw nothing, so they notify nobody; they only shape the area
        // that later drawings report.
        graphics.clip(a0);
    }

    public void clipRect(int a0, int a1, int a2, int a3) {
        graphics.clipRect(a0, a1, a2, a3);
    }

    public void copyArea(int a0, int a1, int a2, int a3, int a4, int a5) {
        graphics.copyArea(a0, a1, a2, a3, a4, a5);
        // The reported area is the clip area, which covers the destination of the copy whenever it
        // lies inside the clip.
        changed();
    }

    public void draw(Shape a0) {
        graphics.draw(a0);
        changed();
    }

    public void drawArc(int a0, int a1, int a2, int a3, int a4, int a5) {
        graphics.drawArc(a0, a1, a2, a3, a4, a5);
        changed();
    }

    public void drawGlyphVector(GlyphVector a0, float a1, float a2) {
        graphics.drawGlyphVector(a0, a1, a2);
        changed();
    }

    public boolean drawImage(Image a0, AffineTransform a1, ImageObserver a2) {
        boolean result = graphics.drawImage(a0, a1, a2);
        // Observers are told even when the image is not yet fully loaded and the call returns
        // false; any later drawing by the image observer is not reported.
        changed();
        return result;
    }

    public boolean drawImage(Image a0, int a1, int a2, Color a3, ImageObserver a4) {
        boolean result = graphics.drawImage(a0, a1, a2, a3, a4);
        changed();
        return result;
    }

    public boolean drawImage(Image a0, int a1, int a2, int a3, int a4, Color a5, ImageObserver a6) {
        boolean result = graphics.drawImage(a0, a1, a2, a3, a4, a5, a6);
        changed();
        return result;
    }

    public boolean drawImage(Image a0, int a1, int a2, int a3, int a4, int a5, int a6, int a7, int a8, Color a9, ImageObserver a10) {
        boolean result = graphics.drawImage(a0, a1, a2, a3, a4, a5, a6, a7, a8, a9, a10);
        changed();
        return result;
    }

    public boolean drawImage(Image a0, int a1, int a2, int a3, int a4, int a5, int a6, int a7, int a8, ImageObserver a9) {
        boolean result = graphics.drawImage(a0, a1, a2, a3, a4, a5, a6, a7, a8, a9);
        changed();
        return result;
    }

    public boolean drawImage(Image a0, int a1, int a2, int a3, int a4, ImageObserver a5) {
        boolean result = graphics.drawImage(a0, a1, a2, a3, a4, a5);
        changed();
        return result;
    }

    public boolean drawImage(Image a0, int a1, int a2, ImageObserver a3) {
        boolean result = graphics.drawImage(a0, a1, a2, a3);
        changed();
        return result;
    }

    public void drawImage(BufferedImage a0, BufferedImageOp a1, int a2, int a3) {
        graphics.drawImage(a0, a1, a2, a3);
        changed();
    }

    public void drawLine(int a0, int a1, int a2, int a3) {
        graphics.drawLine(a0, a1, a2, a3);
        changed();
    }

    public void drawOval(int a0, int a1, int a2, int a3) {
        graphics.drawOval(a0, a1, a2, a3);
        changed();
    }

    public void drawPolygon(int[] a0, int[] a1, int a2) {
        graphics.drawPolygon(a0, a1, a2);
        changed();
    }

    public void drawPolyline(int[] a0, int[] a1, int a2) {
        graphics.drawPolyline(a0, a1, a2);
        changed();
    }

    public void drawRenderableImage(RenderableImage a0, AffineTransform a1) {
        graphics.drawRenderableImage(a0, a1);
        changed();
    }

    public void drawRenderedImage(RenderedImage a0, AffineTransform a1) {
        graphics.drawRenderedImage(a0, a1);
        changed();
    }

    public void drawRoundRect(int a0, int a1, int a2, int a3, int a4, int a5) {
        graphics.drawRoundRect(a0, a1, a2, a3, a4, a5);
        changed();
    }

    public void drawString(String a0, float a1, float a2) {
        graphics.drawString(a0, a1, a2);
        changed();
    }

    public void drawString(String a0, int a1, int a2) {
        graphics.drawString(a0, a1, a2);
        changed();
    }

    public void drawString(AttributedCharacterIterator a0, float a1, float a2) {
        graphics.drawString(a0, a1, a2);
        changed();
    }

    public void drawString(AttributedCharacterIterator a0, int a1, int a2) {
        graphics.drawString(a0, a1, a2);
        changed();
    }

    public void fill(Shape a0) {
        graphics.fill(a0);
        changed();
    }

    public void fillArc(int a0, int a1, int a2, int a3, int a4, int a5) {
        graphics.fillArc(a0, a1, a2, a3, a4, a5);
        changed();
    }

    public void fillOval(int a0, int a1, int a2, int a3) {
        graphics.fillOval(a0, a1, a2, a3);
        changed();
    }

    public void fillPolygon(int[] a0, int[] a1, int a2) {
        graphics.fillPolygon(a0, a1, a2);
        changed();
    }

    public void fillRect(int a0, int a1, int a2, int a3) {
        graphics.fillRect(a0, a1, a2, a3);
        changed();
    }

    public void fillRoundRect(int a0, int a1, int a2, int a3, int a4, int a5) {
        graphics.fillRoundRect(a0, a1, a2, a3, a4, a5);
        changed();
    }

    public Color getBackground() {
        // Getters read straight from the wrapped graphics and notify nobody.
        return graphics.getBackground();
    }

    public Shape getClip() {
        return graphics.getClip();
    }

    public Rectangle getClipBounds() {
        return graphics.getClipBounds();
    }

    public Color getColor() {
        return graphics.getColor();
    }

    public Composite getComposite() {
        return graphics.getComposite();
    }

    public GraphicsConfiguration getDeviceConfiguration() {
        return graphics.getDeviceConfiguration();
    }

    public Font getFont() {
        return graphics.getFont();
    }

    public FontMetrics getFontMetrics(Font a0) {
        return graphics.getFontMetrics(a0);
    }

    public FontRenderContext getFontRenderContext() {
        return graphics.getFontRenderContext();
    }

    public Paint getPaint() {
        return graphics.getPaint();
    }

    public Object getRenderingHint(RenderingHints.Key a0) {
        return graphics.getRenderingHint(a0);
    }

    public RenderingHints getRenderingHints() {
        return graphics.getRenderingHints();
    }

    public Stroke getStroke() {
        return graphics.getStroke();
    }

    public AffineTransform getTransform() {
        return graphics.getTransform();
    }

    public boolean hit(Rectangle a0, Shape a1, boolean a2) {
        return graphics.hit(a0, a1, a2);
    }

    public void rotate(double a0, double a1, double a2) {
        // Changes the transform that changed() applies to the clip, so only later drawings see the
        // new mapping.
        graphics.rotate(a0, a1, a2);
    }

    public void rotate(double a0) {
        graphics.rotate(a0);
    }

    public void scale(double a0, double a1) {
        graphics.scale(a0, a1);
    }

    public void setBackground(Color a0) {
        graphics.setBackground(a0);
    }

    public void setClip(int a0, int a1, int a2, int a3) {
        // A null or changed clip alters the area that the next drawings report; with no clip the
        // whole target is reported.
        graphics.setClip(a0, a1, a2, a3);
    }

    public void setClip(Shape a0) {
        graphics.setClip(a0);
    }

    public void setColor(Color a0) {
        graphics.setColor(a0);
    }

    public void setComposite(Composite a0) {
        graphics.setComposite(a0);
    }

    public void setFont(Font a0) {
        graphics.setFont(a0);
    }

    public void setPaint(Paint a0) {
        graphics.setPaint(a0);
    }

    public void setPaintMode() {
        graphics.setPaintMode();
    }

    public void setRenderingHint(RenderingHints.Key a0, Object a1) {
        graphics.setRenderingHint(a0, a1);
    }

    public void setRenderingHints(Map a0) {
        graphics.setRenderingHints(a0);
    }

    public void setStroke(Stroke a0) {
        graphics.setStroke(a0);
    }

    public void setTransform(AffineTransform a0) {
        graphics.setTransform(a0);
    }

    public void setXORMode(Color a0) {
        // Drawing in XOR mode is reported like any other drawing.
        graphics.setXORMode(a0);
    }

    public void shear(double a0, double a1) {
        graphics.shear(a0, a1);
    }

    public void transform(AffineTransform a0) {
        graphics.transform(a0);
    }

    public void translate(double a0, double a1) {
        graphics.translate(a0, a1);
    }

    /**
     * The translation is applied on the wrapped graphics and is seen by the next call to
     * changed().
     */
    public void translate(int a0, int a1) {
        graphics.translate(a0, a1);
    }

}
