package com.sun.jme.toolkit.ueiproxy;

/** ArgumentHandler handles line arguments used by main to pass initialization
 *  parameters to the proxy.
 **/
public interface ArgumentHandler {

    /** Used to pass the argument to a concrete handler for processing.
     * @param argument the arguement from the command line.
     * @throws UeiProxyException may be thrown if there is problem with the argument
     *          being processed is wrong or malformed.
     **/
    public void processArgument(String argument, RunOptions runOptions) throws UeiProxyException;

    /** Used to ask the concrete instance if it handles the passed in parameter.
     * @param option the argument option you want to query
     * @return true if the argument is handled
     **/
    public boolean handles(String option);

    /** Gets the description of what the argument option does
     * @return description of the argument
     **/
    public String getArgumentDescription();
}
