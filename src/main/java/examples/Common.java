/*
 * Shared helpers for the example programs: a one-character marker payload and a check for it, a
 * helper that binds a JMocket to a local port and connects it to a loopback port, a URL-to-file
 * download, and a way to send root logback output into an in-memory appender that can later be
 * dumped to a file. Call initMemoryLogger before writeOnFile, otherwise there is no appender to
 * dump; writeOnFile does nothing when given null.
 */
package examples;

import ch.qos.logback.classic.Logger;

import examples.utilities.logger.MemoryAppender;

import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.charset.StandardCharsets;

import org.slf4j.LoggerFactory;

import us.quadenia.jmockets.JMocket;
import us.quadenia.jmockets.connection.ConnectResult;

public class Common {

    public static final byte[] poisonPill = StandardCharsets.UTF_8.encode("\u001a").array();

    public static boolean isPoisonPill(byte[] b, int len){
        // The length test rejects any buffer whose byte count differs from the marker's, so
        // decoding only happens for possible matches.
        if(len!=poisonPill.length){
            return false;
        }
        // Only the first len bytes are decoded, so leftover content after len in a reused buffer
        // does not affect the result.
        CharBuffer cb = StandardCharsets.UTF_8.decode(ByteBuffer.wrap(b,0,len));
        return cb.toString().equals("\u001a");
    }

    public static JMocket mocket(short connectPort, short bindPort) throws SocketException, InterruptedException {
        JMocket mocket = JMocket.builder()
                .build(new InetSocketAddress(bindPort));

        ConnectResult cr = mocket.connect(new InetSocketAddress("127.0.0.1",connectPort));
        if(cr.equals(ConnectResult.SUCCESS)){
            return mocket;
        }
        // Closing before returning null releases the bound local port.
        mocket.close();
        return null;
    }

    /**
     * Simple method to download from a string url an object
     * and store it into the fileName specified
     * @param strURL url to download
     * @param outputFileName fileName where to store the object
     * @throws IOException
     */
    public static void downloadFile(String strURL, String outputFileName) throws IOException {
        URL url = new URL(strURL);
        try (InputStream in = url.openStream();
             ReadableByteChannel rbc = Channels.newChannel(in);
             FileOutputStream fos = new FileOutputStream(outputFileName)) {
            // With a blocking source, a count of Long.MAX_VALUE copies until end of stream,
            // writing from position 0, so an existing file is overwritten; try-with-resources
            // closes all three streams even if the copy fails.
            fos.getChannel().transferFrom(rbc, 0, Long.MAX_VALUE);
        }
    }

    public static MemoryAppender initMemoryLogger() {
        Logger root = (Logger)LoggerFactory.getLogger("ROOT");
        //the default appender "console", must be removed
        //otherwise everything is logged on the console
        root.detachAppender("console");
        MemoryAppender memoryAppender = new MemoryAppender();
        // From this point every event that reaches ROOT is collected in memory instead of on the
        // console.
        root.addAppender(memoryAppender);
        memoryAppender.setName("Memory Appender");
        memoryAppender.start(); // this is very important!
        return memoryAppender;
    }

    public static void writeOnFile(MemoryAppender memoryAppender, String fileName) {
        if(memoryAppender == null){
            return;
        }
        try (FileWriter myWriter = new FileWriter(fileName)) {
            // An IOException is only printed, not rethrown, so callers get no signal that the file
            // was not written.
            myWriter.write(memoryAppender.getResult());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
