/*
 * Batch variant that builds and configures objects but never runs their create, start, stop or
 * destroy methods.
 */
package com.sun.jme.toolkit.bootstrap;

public class Batch_TestMode
    extends Batch
{
    @Override
    public void startObjects() throws Exception {}

    @Override
    public void stopObjects() throws Exception {}
}
