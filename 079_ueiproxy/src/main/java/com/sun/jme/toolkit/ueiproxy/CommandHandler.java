package com.sun.jme.toolkit.ueiproxy;

/** CommandHandler is an interface for handling commands sent from the proxy client.
 **/
public interface CommandHandler {

    /** Process a command sent over the socket
     * @param command : The main command (first token) from the command incoming from the client
     * @param tokens : any tokenizations from the command string - 0 is the 1st one after
     *                 "command". If there are no following tokens that are non-empty strings,
     *                 then tokens will be empty. Tokens that are the empty string (i.e. resulting from
     *                 white space) will be set to null.
     * @param deviceName : the deviceName that was set with the "device" command
     * @param runOptions : the RunOptions object for this proxy instance
     * @throws UeiProxyException if the command cannot be executed or fails for some reason.
     **/
    public void processCommand(String command, String[] tokens, String deviceName, RunOptions runOptions) throws UeiProxyException;

    /** Get the command that this CommandHandler instance handles
     * @return the command this instance handles
     **/
    public String getCommand();

    /** Get the command description - a description of the command and the tokens it takes.
     * @return the description of the command
     **/
    public String getCommandDescription();

    /** Returns whether the handler requires a device name
     * @return true if the handler requires a device name
     */
    public boolean requiresDeviceName();

    /** Adds another command to the supported commands
     * @param command the command the handler should handle in addition to the command
     *         it was originally registered with.
     * @return true if command was added.
     **/
    public boolean addSupportedCommand(String command);
}
