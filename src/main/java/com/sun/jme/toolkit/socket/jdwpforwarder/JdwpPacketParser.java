/*
 * Follows JDWP packets byte by byte. It builds the four-byte length, records the flags, command
 * set and command from the header, and at each packet's end either resets for the next packet or,
 * on a VM Dispose command, yields a disposed terminal parser.
 */
package com.sun.jme.toolkit.socket.jdwpforwarder;

final class JdwpPacketParser implements JdwpProtocolParser {

    private static final int VM_COMMAND_SET = 1;
    private static final int DISPOSE_COMMAND = 6;

    private int              offset;
    private int              length;
    private boolean          isCommand;
    private int              commandSet;
    private int              command;

    public JdwpPacketParser() {

    }

    public boolean isInitialized() {

        return true;

    }

    public boolean isFinished() {

        return false;

    }

    public boolean isDisposed() {

        return false;

    }

    public boolean isBroken() {

        return false;

    }

    public JdwpProtocolParser update(final int value) {

        // the first four bytes of a packet hold its big-endian length
        if (offset < 4) {

            length = (length << 8) | value;

            ++offset;

            return this;

        }

        // A declared length below the bytes already read, such as 3, marks the stream broken.
        if (offset > length)
            return JdwpTerminalParser.getInstance(false, true);

        // header bytes: flags at 8, command set at 9, command at 10
        switch (offset) {

            case 8:
                isCommand = (value == 0);
                break;

            case 9:
                commandSet = value;
                break;

            case 10:
                command = value;
                break;

            default:
                break;

        }

        // With length 11, offsets 4 to 10 are read and the eleventh byte completes the packet.
        if (++offset == length) {

            if (isCommand && commandSet == VM_COMMAND_SET && command == DISPOSE_COMMAND)
                return JdwpTerminalParser.getInstance(true, false);

            // Clearing both counters makes the next byte start a new length field.
            offset = 0;
            length = 0;

        }

        return this;

    }

}// end class JdwpPacketParser
