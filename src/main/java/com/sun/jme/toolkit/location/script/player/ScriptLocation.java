package com.sun.jme.toolkit.location.script.player;

/**
 * A waypoint of a location script: where the device is at a time of the script.
 */
public class ScriptLocation {
    private final long time;
    private final double latitude;
    private final double longitude;
    private final float altitude;
    private float course;

    ScriptLocation(long time, double latitude, double longitude, float altitude) {
        this.time = time;
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
    }

    /**
     * @return the milliseconds from the script's start
     */
    long getTime() {
        return time;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public float getAltitude() {
        return altitude;
    }

    /**
     * @return the degrees from north to the next waypoint
     */
    public float getCourse() {
        return course;
    }

    void setCourse(float course) {
        this.course = course;
    }
}
