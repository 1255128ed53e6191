package com.sun.kvem.cdc.launcher;

/**
 * This exception is used to indicate that a user explicitly
 * canceled the process.
 */
public class CancelException extends Exception {
}
