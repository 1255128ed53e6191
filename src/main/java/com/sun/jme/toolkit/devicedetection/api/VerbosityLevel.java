package com.sun.jme.toolkit.devicedetection.api;

/**
 * How detailed a detection report is: LOW for what a user must see, HIGH for details.
 */
public enum VerbosityLevel {
    LOW, MEDIUM, HIGH
}
