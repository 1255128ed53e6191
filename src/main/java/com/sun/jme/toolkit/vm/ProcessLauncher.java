/*
 * Operations for building a launched process's argument list, getting an output stream to it, and
 * requesting shutdown.
 */
package com.sun.jme.toolkit.vm;

import java.io.OutputStream;
import java.util.Collection;

@SuppressWarnings({"platform"})
public interface ProcessLauncher {
  public void appendArgument(String arg);
  public void prependArgument(String arg);
  public void appendArguments(Collection<String> arg);
  public void prependArguments(Collection<String> arg);

  public void shutdown();

  public OutputStream getOutputStream() throws InterruptedException;
}
