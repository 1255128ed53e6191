/*
 * A serializable bean with one method's profile figures. Every field has a plain getter and setter
 * with no checks, so values are stored exactly as set. Records link into a call tree through id
 * and parentId.
 */
package com.sun.jme.toolkit.device.profiler.api;

import java.io.Serializable;

/**
 * One method of a profile: its calls, times and place in the call tree, as the device reports it.
 */
public class ProfileDataRecord implements Serializable {
    /**
     * begin, end, time and timeIncludingKids are long, while the cycle, count and interrupt
     * figures are int.
     */
    private long begin;
    private int count;
    private int cycles;
    private int cyclesIncludingKids;
    private int depth;
    private long end;
    /**
     * parentId names the id of another record of the same profile.
     */
    private int id;
    private int interruptCount;
    private int interruptTime;
    private String method;
    private int parentId;
    /**
     * Whole percents only: an int keeps no fraction.
     */
    private int percent;
    /**
     * Kept apart from percent; nothing here ties the two values together or checks their range.
     */
    private int percentIncludingKids;
    private long time;
    private long timeIncludingKids;

    public long getBegin() {
        return begin;
    }

    public void setBegin(long begin) {
        this.begin = begin;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getCycles() {
        return cycles;
    }

    public void setCycles(int cycles) {
        this.cycles = cycles;
    }

    public int getCyclesIncludingKids() {
        return cyclesIncludingKids;
    }

    public void setCyclesIncludingKids(int cyclesIncludingKids) {
        this.cyclesIncludingKids = cyclesIncludingKids;
    }

    public int getDepth() {
        return depth;
    }

    public void setDepth(int depth) {
        this.depth = depth;
    }

    public long getEnd() {
        return end;
    }

    public void setEnd(long end) {
        this.end = end;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getInterruptCount() {
        return interruptCount;
    }

    public void setInterruptCount(int interruptCount) {
        this.interruptCount = interruptCount;
    }

    public int getInterruptTime() {
        return interruptTime;
    }

    public void setInterruptTime(int interruptTime) {
        this.interruptTime = interruptTime;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public int getParentId() {
        return parentId;
    }

    public void setParentId(int parentId) {
        this.parentId = parentId;
    }

    public int getPercent() {
        return percent;
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }

    public int getPercentIncludingKids() {
        return percentIncludingKids;
    }

    public void setPercentIncludingKids(int percentIncludingKids) {
        this.percentIncludingKids = percentIncludingKids;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public long getTimeIncludingKids() {
        return timeIncludingKids;
    }

    public void setTimeIncludingKids(long timeIncludingKids) {
        this.timeIncludingKids = timeIncludingKids;
    }
}
