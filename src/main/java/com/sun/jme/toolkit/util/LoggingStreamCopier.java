/*
 * Extends the stream copier so that each copied line is also logged through log4j at a chosen
 * level, without its line-end characters. put collects the characters of the current line and
 * flushln logs them and clears the buffer.
 */
package com.sun.jme.toolkit.util;

import com.sun.kvem.environment.StreamCopier;

import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class LoggingStreamCopier extends StreamCopier
{
    private StringBuilder buffer = new StringBuilder();
    private Logger logger;
    private Level level;

    public LoggingStreamCopier( InputStream in, OutputStream out, boolean repOutput, Logger logger, Level level ) {
        super(in,out,repOutput);
        this.logger = logger;
        this.level = level;
    }

    public LoggingStreamCopier( InputStream in, OutputStream out ) {
        // Defaults to the root logger at INFO, with output replacement turned off.
        this(in,out,false,Logger.getRootLogger(),Level.INFO);
    }

    @Override
    protected void flushln() {
        if( logger == null ) {
            return;
        }
        // A "\r\n" pair makes the copier call flushln twice; the second call finds an empty
        // buffer, so no blank entry is logged.
        if( buffer.length() > 0 ) {
            logger.log(level,buffer.toString()) ;
            buffer.delete(0,buffer.length());
        }
    }

    @Override
    protected void put( char c ) {
        if ( c != '\r' && c != '\n') {
            buffer.append(c);
        }
    }
}
