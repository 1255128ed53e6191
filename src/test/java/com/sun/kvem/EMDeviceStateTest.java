/*
 * A device state that has only a default skin, supports orientation 0 and is set up by create and
 * then start hands out that same image as its pressed and highlighted skins.
 */
package com.sun.kvem;

import static org.junit.Assert.assertSame;

import java.awt.image.BufferedImage;

import org.junit.Test;

/**
 * A device state's skins as its buttons draw them.
 */
public class EMDeviceStateTest {
    @Test
    public void aStateWithOnlyADefaultSkinPressesAndHighlightsWithIt() {
        EMDeviceState state = new EMDeviceState();
        BufferedImage skin = new BufferedImage(20, 30, BufferedImage.TYPE_INT_RGB);
        state.setDefaultSkin(skin);
        state.setSupportsOrientation0(true);
        state.create();
        state.start();
        assertSame(skin, state.getPressedImage());
        assertSame(skin, state.getHighlightedImage());
    }
}
