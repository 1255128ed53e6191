/*
 * Copies bytes from one stream to another on its own thread, flushing the output at each line end
 * and at the end of input. The put and flushln hooks let subclasses see each character and each
 * line end. run also clears the shared Syntax replacer list and sets the usage.match and
 * usage.replace system properties, which drive its prefix replacement.
 */
package com.sun.kvem.environment;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamCopier implements Runnable
{
    protected final InputStream in;
    protected final OutputStream out;
    private boolean repOutput;

    public StreamCopier( InputStream in, OutputStream out ) {
        this(in,out,false);
    }

    public StreamCopier( InputStream in, OutputStream out, boolean repOutput ) {
        this.in = in;
        // Nothing reaches the target stream until a flush.
        this.out = new BufferedOutputStream(out);
	this.repOutput = repOutput;
    }

    /**
     * Synchronized, so one instance never copies on two threads at once.
     */
    public synchronized void run() {
        int bufsz = 80;
        byte[] buf = new byte[bufsz];
        int bufptr = 0;
	String out = null;
	boolean replaced = false;
        int in;
	Syntax syntax = Syntax.getInstance();
	syntax.setOutputReplacerList(new OutputReplacer[0]);
	System.setProperty("usage.match","");
	System.setProperty("usage.replace","");
	byte[] propCheckMatch = System.getProperty("usage.match").getBytes();
	boolean filtering = true;
        try {
            do {
                in = this.in.read();
		// Once a replacement has been written, every later byte is read and dropped.
		if (replaced) {
		    continue;
		}
                switch (in) {
		case -1:
		    // The pending bytes of a last line without a line end are written too.
		    this.out.write(buf,0,bufptr);
		    this.out.flush();
		    flushln();
                    return;

		// '\r' and '\n' each end a line, so a "\r\n" pair calls flushln twice.
		case '\n':
		case '\r':
		    this.out.write(buf,0,bufptr);
		    bufptr = 0;
                    this.out.write(in);
		    this.out.flush();
		    filtering = true;
		    flushln();
		    break;

		default:
		    buf[bufptr] = (byte)in;
		    // Each byte is cast to a char on its own, so a multi-byte UTF-8 character reaches put
		    // as several chars.
		    put((char)in);
		    // With repOutput on, once checkMatch has returned a string, the next byte makes that
		    // string be written and copying stops.
		    if (repOutput) {
			if (out != null) {
			    this.out.write(out.getBytes());
			    this.out.flush();
			    return;
			}
			out = syntax.checkMatch((byte)in);
		    }
		    // filtering stays true only while the bytes of the line so far equal the start of
		    // usage.match.
		    if (bufptr >= propCheckMatch.length || 
			(in != propCheckMatch[bufptr])) {
			filtering = false;
		    }
		    ++bufptr;
		    if (filtering && (bufptr == propCheckMatch.length)) {
			this.out.write(System.getProperty("usage.replace").getBytes());
			this.out.flush();
			bufptr = 0;
			replaced = true;
		    }
		    // A full 80-byte buffer is written out mid-line, keeping bufptr inside buf; put still
		    // sees every byte.
		    if (bufptr == buf.length) {
			this.out.write(buf,0,bufptr);
			bufptr = 0;
		    }
		}
	    } while(true);
	} catch (IOException ioe) {
            // After an I/O error, pending bytes are written on a best-effort basis, and flushln is
            // not called.
            try {
                this.out.write(buf,0,bufptr);
                this.out.flush();
            } catch (IOException ignored) {
            }
            return;
        }
    }

    /**
     * Hook called at each line end and at end of input; it does nothing here.
     */
    protected void flushln() {
    }

    /**
     * Hook called with each byte that is not a line end; it does nothing here.
     */
    protected void put( char c ) {
    }

}
