/*
 * Prints a prompt, then blocks until standard input yields a byte or ends.
 */
package com.sun.jme.toolkit.devicemanager;

public class Main1 {
    public static void main(String[] args) throws Exception {
        System.out.println("Press any key to stop device manager");
        System.in.read();
    }
}
