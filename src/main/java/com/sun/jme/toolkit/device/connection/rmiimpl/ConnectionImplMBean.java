/*
 * Management interface of ConnectionImpl, exposing only the address getter.
 */
package com.sun.jme.toolkit.device.connection.rmiimpl;

import com.sun.jme.toolkit.device.connection.api.Connection;

public interface ConnectionImplMBean extends Connection {
}
