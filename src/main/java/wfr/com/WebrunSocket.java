/*
 * Wraps a TCP client socket opened in the constructor, reading text through one buffered reader
 * kept for the socket's lifetime and writing through a writer made for each call. Every read,
 * write or close first checks that the socket is set. Calls block until the peer sends data.
 */
package wfr.com;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.UnknownHostException;

import unnamed.a;

public class WebrunSocket {
    private Socket socket;
    private BufferedReader reader;
    
    public Character readChar() throws Exception {
        validateSocket();
        
        // A single character is read so that end of stream can be reported as null, not as a
        // character.
        char[] buffer = new char[1];
        int len = reader.read(buffer);
        if(len == -1) {
            return null;
        }
        return buffer[0];
    }
    
    
    public WebrunSocket(String host, int port) throws UnknownHostException, IOException {
       socket = new Socket(host, port);
       reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
    }

    public Socket getSocket() {
        return this.socket;
    }
    
    private void validateSocket() throws Exception {
        // Throws if no socket was assigned, so each public method fails with a checked exception
        // instead of a NullPointerException.
        if(socket == null) throw new Exception(a.a(""));
    }
    
    public void close() throws Exception {
       validateSocket();
       socket.close();
    }
    
    public String readLine() throws Exception {
       validateSocket();
       return reader.readLine();
       
    }
    
    public void write(String string) throws Exception {
       validateSocket();
       // A new writer is made on each call and flushed right away, so nothing stays buffered
       // between writes.
       PrintWriter writer = new PrintWriter(socket.getOutputStream());
       writer.write(string);
       writer.flush();
    }

    public void write(char[] charAr) throws Exception {
       write(new String(charAr));
    }
}
