package com.sun.xlet;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import javax.microedition.xlet.Xlet;
import javax.microedition.xlet.XletContext;

/**
 * Stand-in (stubs/) for the Xlet runner of the CDC VM: "-name CLASS -path CLASSPATH [-args
 * ARG...]" loads the Xlet from the class path, initializes and starts it with the arguments, and
 * returns once the Xlet says it is destroyed.
 */
public class XletRunner {
    public static void main(String[] args) throws Exception {
        String name = null;
        String path = "";
        String[] xletArgs = new String[0];
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("-name") && i + 1 < args.length) {
                name = args[++i];
            } else if (args[i].equals("-path") && i + 1 < args.length) {
                path = args[++i];
            } else if (args[i].equals("-args")) {
                xletArgs = Arrays.copyOfRange(args, i + 1, args.length);
                break;
            }
        }
        if (name == null) {
            throw new IllegalArgumentException("Usage: XletRunner -name CLASS -path CLASSPATH [-args ARG...]");
        }
        String[] entries = path.split(File.pathSeparator);
        URL[] urls = new URL[entries.length];
        for (int i = 0; i < entries.length; i++) {
            urls[i] = new File(entries[i]).toURI().toURL();
        }
        Xlet xlet = (Xlet) new URLClassLoader(urls, XletRunner.class.getClassLoader()).loadClass(name)
                .getDeclaredConstructor().newInstance();
        final CountDownLatch destroyed = new CountDownLatch(1);
        final String[] arguments = xletArgs;
        xlet.initXlet(new XletContext() {
            public void notifyDestroyed() {
                destroyed.countDown();
            }

            // notifyPaused and resumeRequest do nothing here, so the Xlet is never resumed, while
            // an Xlet manager may call startXlet again after a resumeRequest.
            public void notifyPaused() {
            }

            public Object getXletProperty(String key) {
                return ARGS.equals(key) ? arguments.clone() : null;
            }

            public void resumeRequest() {
            }
        });
        xlet.startXlet();
        destroyed.await();
    }
}
