/*
 * Decodes one binary request and invokes the static Java method it names. The request holds a
 * sequence number, two ints that are ignored, a method id, and parameters read by the method's
 * DataHandlers. The request buffer goes back to BufferPool once it has been parsed. The reply
 * holds the same sequence number, the total reply length and the serialized result.
 */
package com.sun.kvem.sublime;

import com.sun.kvem.Sublime;
import com.sun.kvem.lime.DataHandler;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class MethodExecution {

    static byte[] process(byte[] request) throws IOException {

        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(request));
        int sequence = stream.readInt();
        stream.readInt();
        stream.readInt();
        
        // MethodLookup turns the numeric id into the method and gives the handlers for its
        // parameters and result.
        Method m = MethodLookup.getMethod(stream.readInt());
        DataHandler[] paramHandlers = MethodLookup.getParameterHandlers(m);
        Object[] params = new Object[paramHandlers.length];
        for (int i = 0; i < params.length; i++) {
            params[i] = paramHandlers[i].readData(stream);
        }        
        
        // The buffer is freed only after every parameter has been read, because the stream reads
        // from it.
        BufferPool.freeBuffer(request);                
                
        BufferPool.BufferDataOutputStream out = BufferPool.getOutputStream(256);
        out.writeInt(sequence); 
        // Placeholder for the reply length; it is filled in once the result has been written.
        out.writeInt(0);
                
        try {
            Sublime.profileMethodCallStart(m, params);
            // The null receiver means only static methods can be invoked.
            Object result = m.invoke(null, params);
            DataHandler resultHandler = MethodLookup.getResultHandler(m);
            resultHandler.writeData(out, result);
        } catch (InvocationTargetException ex) {
            // When the invocation throws, no result is written, so the reply holds only the
            // header.
            ex.getTargetException().printStackTrace();
        } catch (IllegalAccessException ex) {
            System.err.println("LIME: Cannot access method " + m);
        } finally {
            Sublime.profileMethodCallEnd(m, params);
        }
        
        // store the reply size big-endian in the second header word
        byte[] reply = out.getBuffer();
        int replyLength = out.getSize();
        // The length counts the header; a length of 300 (0x12C) gives bytes 4 to 7 the values 0,
        // 0, 0x01 and 0x2C.
        reply[7] = (byte) (replyLength & 0xff);
        reply[6] = (byte) ((replyLength >> 8) & 0xff);
        reply[5] = (byte) ((replyLength >> 16) & 0xff);
        reply[4] = (byte) ((replyLength >> 24) & 0xff); 
        return reply;
    }
}
