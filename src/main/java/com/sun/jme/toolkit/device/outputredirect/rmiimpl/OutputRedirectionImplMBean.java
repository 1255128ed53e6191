/*
 * Management interface of OutputRedirectionImpl, exposing only the two port getters.
 */
package com.sun.jme.toolkit.device.outputredirect.rmiimpl;

import com.sun.jme.toolkit.device.outputredirect.api.OutputRedirection;

public interface OutputRedirectionImplMBean extends OutputRedirection {
}
