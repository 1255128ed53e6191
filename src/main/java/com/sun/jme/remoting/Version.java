/*
 * Holds a dotted version string that travels as a single string and compares part by part as
 * integers, counting missing trailing parts as zero, with equals built on that comparison.
 */
package com.sun.jme.remoting;

/**
 * A dotted version number such as "1.6", compared number by number.
 */
public class Version implements SerializableObject, Comparable<Version> {
    private String version;

    public Version() {
    }

    public Version(String version) {
        this.version = version;
    }

    public int compareTo(Version other) {
        // Both versions must be set, and every dot-separated part must parse as an int after
        // trimming, or parseInt throws; for "1.6" against "1.10", 6 is below 10, so -1, while
        // "1.0" against "1" gives 0.
        String[] mine = version.split("\\.");
        String[] theirs = other.version.split("\\.");
        for (int i = 0; i < Math.max(mine.length, theirs.length); i++) {
            int a = i < mine.length ? Integer.parseInt(mine[i].trim()) : 0;
            int b = i < theirs.length ? Integer.parseInt(theirs[i].trim()) : 0;
            if (a != b) {
                return a < b ? -1 : 1;
            }
        }
        return 0;
    }

    public void sendObject(DataSend out) throws CommException {
        out.sendString(version);
    }

    public void recvObject(DataRecv in) throws CommException {
        version = in.recvString();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Version && compareTo((Version) other) == 0;
    }

    @Override
    public int hashCode() {
        // Trailing zero parts are stripped so "1.6.0" hashes like "1.6", which equals treats as
        // equal.
        return version.replaceAll("(\\.0+)+$", "").hashCode();
    }

    @Override
    public String toString() {
        return version;
    }
}
