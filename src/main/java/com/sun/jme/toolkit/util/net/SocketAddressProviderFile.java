package com.sun.jme.toolkit.util.net;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;

public class SocketAddressProviderFile extends SocketAddressProvider{
    
    private File file;
    
    /**
     * @param file The file to set.
     */
    public void setFile(File file) {
        this.file = file;
    }
    
    /**
     * @param host The host to set.
     */
    public void setHost(InetAddress host){
        this.host = host;
    }
    
    /**
     * Reads the port number stored in the file.
     */
    public void create() throws IOException {
        long length = file.length();
        // A port needs at most five digits, so a longer file is rejected before it is opened.
        if (length > 5){
            throw new IllegalArgumentException("File "+file+ " is corrupted!");
        }
        FileReader r = null;;
        try{
            r = new FileReader(file);
            char buf[] = new char[(int)length];
            r.read(buf);
            // An empty file, or any non-digit such as a trailing newline, makes parseInt throw
            // NumberFormatException.
            port = Integer.parseInt(new String(buf));
        } finally{
            if (r!=null) r.close();
        }
    }

}
