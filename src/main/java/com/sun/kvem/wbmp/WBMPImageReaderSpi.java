/*
 * Registers a WBMP reader provider whose work is all passed to the platform's own WBMP reader.
 * Both the decode check and each new reader come from the first reader that image I/O lists for
 * "wbmp" at the time of the call.
 */
package com.sun.kvem.wbmp;

import java.io.IOException;
import java.util.Locale;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.spi.ImageReaderSpi;
import javax.imageio.stream.ImageInputStream;

/**
 * Makes the readers of WBMP images the device's images are decoded with: those of the Java
 * platform's image I/O.
 */
public class WBMPImageReaderSpi extends ImageReaderSpi {

    public WBMPImageReaderSpi() {
        // Names "wbmp" as the only format name and suffix and ImageInputStream as the only input
        // type; the remaining metadata arguments are null or false.
        super("toolkit", "1.0", new String[] {"wbmp"}, new String[] {"wbmp"}, null, ImageReader.class.getName(),
                new Class<?>[] {ImageInputStream.class}, null, false, null, null, null, null, false, null, null, null, null);
    }

    public String getDescription(Locale locale) {
        return "WBMP image reader";
    }

    /**
     * Accepts exactly what the first listed WBMP reader's provider accepts; with no such reader
     * registered, next() throws NoSuchElementException.
     */
    public boolean canDecodeInput(Object source) throws IOException {
        return ImageIO.getImageReadersByFormatName("wbmp").next().getOriginatingProvider().canDecodeInput(source);
    }

    public ImageReader createReaderInstance(Object extension) throws IOException {
        return ImageIO.getImageReadersByFormatName("wbmp").next();
    }
}
