package com.sun.kvem.midp.io.j2se.wma.client;

import com.sun.jme.toolkit.jsr120.shared.WmaClientInterface;

/**
 * The device's WMA client bridge as the WMA server reaches it.
 */
public interface WMAClientBridgeMBean extends WmaClientInterface {
}
