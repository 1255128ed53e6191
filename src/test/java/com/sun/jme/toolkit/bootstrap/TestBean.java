/*
 * Records each lifecycle call as "create", "start", "stop" or "destroy" followed by the bean's
 * name in EVENTS. Each bean registers itself in INSTANCES under every name passed to setName, so
 * tests can find the beans the container built. Both collections are static and shared across
 * tests, so tests clear them first. main keeps the container and the arguments it receives in
 * static fields for checking.
 */
package com.sun.jme.toolkit.bootstrap;

import java.awt.Color;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * A bean for the container tests; every lifecycle call is recorded in EVENTS.
 */
public class TestBean {
    public static final List<String> EVENTS = new ArrayList<String>();
    public static final Map<String, TestBean> INSTANCES = new HashMap<String, TestBean>();
    static String[] mainArguments;
    static Object mainContainer;

    String name;
    int count;
    File file;
    Color color;
    TimeUnit unit;
    Map<String, File> paths;
    Object reference;
    Object owner;
    List<Object> items = new ArrayList<Object>();

    /**
     * A later bean set to the same name replaces the earlier one in INSTANCES.
     */
    public void setName(String name) { this.name = name; INSTANCES.put(name, this); }
    public void setCount(int count) { this.count = count; }
    public void setFile(File file) { this.file = file; }
    public void setColor(Color color) { this.color = color; }
    public void setUnit(TimeUnit unit) { this.unit = unit; }
    public void setPaths(Map<String, File> paths) { this.paths = paths; }
    public void setReference(Object reference) { this.reference = reference; }
    public void setOwner(Object owner) { this.owner = owner; }
    /**
     * Keeps the items in the order of the calls, which tests compare against.
     */
    public void addItem(TestBean item) { items.add(item); }

    public void create() { EVENTS.add("create " + name); }
    public void start() { EVENTS.add("start " + name); }
    public void stop() { EVENTS.add("stop " + name); }
    public void destroy() { EVENTS.add("destroy " + name); }

    /**
     * Static entry point that takes the container as its first argument.
     */
    public static void main(Container container, String[] args) {
        mainContainer = container;
        mainArguments = args;
    }
}
