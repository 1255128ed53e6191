package devicevm;

import com.sun.kvem.midp.io.j2se.wma.common.DatagramRecord;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stand-in (stubs/) for an application of the device's VM that sends WMA messages: a line of its
 * input <code>sms://NUMBER[:PORT] TEXT</code> sends the text as a short message,
 * <code>cbs TEXT</code> broadcasts it, and <code>mms://NUMBER[;NUMBER...] FILE</code> sends the
 * file as the part of a multimedia message with the file's name as subject. The messages go to
 * the device's WMA client through the port it gave the VM (-wmaport).
 */
class VmMessages {
    private final int port;

    VmMessages(int port) {
        this.port = port;
    }

    /**
     * @return whether the line was a message to send
     */
    boolean send(String line) throws IOException {
        int space = line.indexOf(' ');
        if (space < 0) {
            return false;
        }
        String address = line.substring(0, space);
        String text = line.substring(space + 1);
        DatagramRecord record = new DatagramRecord();
        if (address.startsWith("sms://")) {
            record.setHeader("Address", address);
            record.setHeader("Content-Type", "text");
            record.setHeader("Encoding", "ucs2");
            record.setData(text.getBytes(StandardCharsets.UTF_16BE));
        } else if (address.equals("cbs")) {
            record.setHeader("Content-Type", "text");
            record.setHeader("Encoding", "ucs2");
            record.setData(text.getBytes(StandardCharsets.UTF_16BE));
        } else if (address.startsWith("mms://")) {
            File file = new File(text);
            String type = URLConnection.guessContentTypeFromName(file.getName());
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF("");
            out.writeUTF("To");
            out.writeUTF(address.substring("mms://".length()).replace(";", "; "));
            out.writeUTF("Subject");
            out.writeUTF(file.getName());
            out.writeUTF("Date");
            out.writeUTF(String.valueOf(System.currentTimeMillis()));
            out.writeUTF("nEntries");
            out.writeUTF("1");
            out.writeUTF(type == null ? "application/octet-stream" : type);
            out.writeUTF(file.getName());
            out.writeUTF(file.getName());
            out.writeUTF("");
            byte[] content = Files.readAllBytes(file.toPath());
            out.writeInt(content.length);
            out.write(content);
            record.setHeader("Address", "mms://" + address.substring("mms://".length()).split(";")[0]);
            record.setHeader("Content-Type", "multipart");
            record.setData(bytes.toByteArray());
        } else {
            return false;
        }
        byte[] data = record.getFormattedData();
        DatagramSocket socket = new DatagramSocket();
        socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), port));
        socket.close();
        return true;
    }
}
