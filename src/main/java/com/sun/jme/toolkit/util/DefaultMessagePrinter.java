/*
 * Logs each message at INFO through a log4j logger named after a class found on the current call
 * stack, falling back to a fixed logger.
 */
package com.sun.jme.toolkit.util;

import org.apache.log4j.Logger;

public class DefaultMessagePrinter 
	implements MessagePrinter 
{
    private static final Logger LOGGER = Logger.getLogger(MessagePrinter.class);

    /**
     * @see com.sun.jme.toolkit.util.MessagePrinter
     */
    public void printMessage(String msg) {
        // Index 3 picks the frame two calls above printMessage, so the logger is named after the
        // caller of whatever invoked printMessage.
        Logger logger = Logger.getLogger(Thread.currentThread().getStackTrace()[3].getClassName());
        if( logger == null ) {
            LOGGER.info(msg);
        } else {
            logger.info(msg);
        }
    }
}
