/*
 * Declares a class with no fields, constructors or methods, so it holds no state.
 */
package com.sun.jme.toolkit.deviceRegistry.rmi;

public class UserDirectoryManager {
}
