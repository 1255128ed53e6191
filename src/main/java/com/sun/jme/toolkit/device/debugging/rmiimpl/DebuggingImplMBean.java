/*
 * Management interface of DebuggingImpl, exposing only the port getter.
 */
package com.sun.jme.toolkit.device.debugging.rmiimpl;

import com.sun.jme.toolkit.device.debugging.api.Debugging;

public interface DebuggingImplMBean extends Debugging {
}
