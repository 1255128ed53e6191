package com.sun.kvem.standin;

import com.sun.jme.toolkit.vm.ProcessLauncher;
import com.sun.mmedia.JavaCallBridge;
import com.sun.mmedia.MediaBridge;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

/**
 * Stand-in (stubs/) for the media side of the device's VM (its MMAPI port), which the native
 * bridge would carry: it tells the VM stand-in (-mediaport P) a loopback UDP port, takes there
 * the lines typed on the VM's input <code>play URL [X Y]</code>, <code>stop</code> and
 * <code>snapshot [ENCODING]</code>, and plays through JavaCallBridge as the VM would: a sound or
 * video player by the file's type (a video's frames at X,Y of the screen), started at once. The
 * screen shows the player's state, media time and duration, or its error (MediaBridge.getError);
 * each new state goes to the status bar (JavaCallBridge.put_status_string).
 * The media classes are loaded by the device module's class loader (code/mmedia.jar), which
 * takes QuickTime's QTJava.zip.
 */
public class VmMedia implements Runnable {
    private ProcessLauncher launcher;
    private VmDisplay vmDisplay;
    private DatagramSocket socket;
    private int player = -1;
    private String state = "none";
    private String snapshot = "";
    private String told = "";

    public void setLauncher(ProcessLauncher launcher) {
        this.launcher = launcher;
    }

    public void setVmDisplay(VmDisplay vmDisplay) {
        this.vmDisplay = vmDisplay;
    }

    public void start() throws IOException {
        socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        socket.setSoTimeout(250);
        launcher.appendArgument("-mediaport");
        launcher.appendArgument(String.valueOf(socket.getLocalPort()));
        Thread thread = new Thread(this, "VM media");
        thread.setDaemon(true);
        thread.start();
    }

    public void stop() {
        socket.close();
    }

    public void run() {
        byte[] buffer = new byte[4096];
        while (!socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
                command(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8).trim().split("\\s+"));
            } catch (SocketTimeoutException e) {
                // the player's time is shown again
            } catch (IOException e) {
                // the device stops
            } catch (NumberFormatException e) {
                state = "no place " + e.getMessage();
            }
            show();
        }
    }

    private void command(String[] words) throws IOException {
        if (words[0].equals("play") && words.length > 1) {
            if (player != -1) {
                JavaCallBridge.close(player);
            }
            String type = URLConnection.guessContentTypeFromName(words[1]);
            boolean video = type != null && (type.startsWith("image/") || type.startsWith("video/"));
            player = (int) (video ? JavaCallBridge.createVideoPlayer(type, words[1])
                    : JavaCallBridge.createSoundPlayer(type, words[1]));
            snapshot = "";
            if (player == -1) {
                state = "cannot play " + words[1];
                return;
            }
            if (video) {
                JavaCallBridge.setDisplayX(player, words.length > 3 ? Integer.parseInt(words[2]) : 0);
                JavaCallBridge.setDisplayY(player, words.length > 3 ? Integer.parseInt(words[3]) : 0);
                JavaCallBridge.setVisible(player, true);
            }
            JavaCallBridge.start(player);
            state = error("started");
        } else if (words[0].equals("stop") && player != -1) {
            JavaCallBridge.stop(player);
            state = error("stopped");
        } else if (words[0].equals("snapshot") && player != -1) {
            String encoding = words.length > 1 ? words[1] : "png";
            byte[] image = JavaCallBridge.snapshot(player, "encoding=" + encoding);
            BufferedImage read = image.length == 0 ? null : ImageIO.read(new ByteArrayInputStream(image));
            snapshot = read == null ? "Snapshot: " + error("none")
                : "Snapshot: " + read.getWidth() + "x" + read.getHeight() + " "
                    + ImageIO.getImageReaders(ImageIO.createImageInputStream(new ByteArrayInputStream(image)))
                        .next().getFormatName() + ", " + image.length + " bytes";
        }
    }

    /**
     * The state, or the error of the last call.
     */
    private static String error(String state) {
        String error = new String(MediaBridge.getError(), StandardCharsets.UTF_8);
        return error.isEmpty() ? state : "error " + error;
    }

    /**
     * The player's lines, cut to the screen's width.
     */
    private void show() {
        if (state.equals("none")) {
            return;
        }
        String time = "";
        String now = state;
        if (player != -1 && !state.startsWith("error") && !state.startsWith("cannot")) {
            long duration = JavaCallBridge.getDuration(player);
            long played = JavaCallBridge.getTime(player);
            now = state.equals("started") && played >= duration ? "ended" : state;
            time = " " + played + "/" + duration + " ms";
        }
        String event = "Media " + player + ": " + now;
        if (!event.equals(told)) {
            told = event;
            JavaCallBridge.put_status_string(event);
        }
        vmDisplay.setMedia((event + time + "\n" + snapshot).split("(?<=\\G.{28})|\n"));
    }
}
