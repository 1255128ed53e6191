/*
 * Declares how a launcher builds the VM argument list, by appending or prepending one argument or
 * a collection, and how it exposes an output stream.
 */
package com.sun.jme.toolkit.vm;

import java.io.OutputStream;
import java.util.Collection;

/**
 * An interface for launching VM.
 */
public interface ProcessLauncher {
   public void appendArgument(String argument);
   public void prependArgument(String argument);   
   public void appendArguments(Collection<String> arguments);
   public void prependArguments(Collection<String> arguments);   
   public OutputStream getOutputStream() throws InterruptedException;
}
