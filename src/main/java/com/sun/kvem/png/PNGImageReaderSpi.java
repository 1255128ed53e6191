/*
 * Registers a PNG reader provider that hands every real decision to the first PNG reader the
 * platform's image I/O lists. Both the input check and each new reader come from that reader, so
 * this class adds only its names, its suffix and its description.
 */
package com.sun.kvem.png;

import java.io.IOException;
import java.util.Locale;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.spi.ImageReaderSpi;
import javax.imageio.stream.ImageInputStream;

/**
 * Makes the readers of PNG images the device's images are decoded with: those of the Java
 * platform's image I/O.
 */
public class PNGImageReaderSpi extends ImageReaderSpi {

    public PNGImageReaderSpi() {
        // The superclass stores the vendor, version, format names, suffixes and reader class name,
        // and takes an image input stream as the input type.
        super("toolkit", "1.0", new String[] {"png"}, new String[] {"png"}, null, ImageReader.class.getName(),
                new Class<?>[] {ImageInputStream.class}, null, false, null, null, null, null, false, null, null, null, null);
    }

    public String getDescription(Locale locale) {
        return "PNG image reader";
    }

    public boolean canDecodeInput(Object source) throws IOException {
        // Each call asks ImageIO anew; if it lists no PNG reader, next() throws
        // NoSuchElementException.
        return ImageIO.getImageReadersByFormatName("png").next().getOriginatingProvider().canDecodeInput(source);
    }

    public ImageReader createReaderInstance(Object extension) throws IOException {
        return ImageIO.getImageReadersByFormatName("png").next();
    }
}
