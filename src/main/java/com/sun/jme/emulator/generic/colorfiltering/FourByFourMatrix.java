package com.sun.jme.emulator.generic.colorfiltering;

/**
 * A <code>DitheringMatrix</code> that contains a 4x4 matrix.
 *  It is used for ordered dithering.
 */

public final class FourByFourMatrix implements DitheringMatrix {

    /**
     * One instance is shared by every dithering filter.
     */
    private static final DitheringMatrix instance;
    
    private final int[] elements;
    private final int denominator;
    private final int width;
    private final int height;
    
    static
    {
        instance = new FourByFourMatrix();
    }
    
    private FourByFourMatrix()
    {
        // Row-major, with values 1..16 each appearing once. With denominator 17 every m/q lies
        // strictly between 0 and 1. Width and height must stay powers of two for the filters'
        // masks.
        elements = new int[] {1, 9, 3, 11, 13, 5, 15, 7, 4, 12, 2, 10, 16, 8, 14, 6};
        denominator = 17;
        width = 4;
        height = 4;
    }
    
    /** Returns the elements of the matrix. */
    public int[] getElements() {
        // Returns the shared array itself, so callers must not modify it.
        return elements;
    }
    
    /** The denominator used in the matrix. */
    public int getDenominator() {
        return denominator;
    }
        
    /** The width of the matrix. */
    public int getWidth() {
        return width;
    }
        
    /** The height of the matrix. */
    public int getHeight() {
        return height;
    }
    
    public static DitheringMatrix getInstance() {
        return instance;
    }
}
