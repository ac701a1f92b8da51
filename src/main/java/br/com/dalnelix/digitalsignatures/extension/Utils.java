package br.com.dalnelix.digitalsignatures.extension;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

//##### Native messaging framing (4-byte little-endian length, then UTF-8 JSON) and the log file
public class Utils {

  static final String LOG_FILE = System.getProperty("java.io.tmpdir") + "/FEPWebHostExtension.log";

  // Read one message; at the end of input the communication is over
  public static String readMessage(InputStream in) throws IOException {
    DataInputStream data = new DataInputStream(in);
    byte[] length = new byte[4];
    byte[] message;
    try {
      data.readFully(length);
      message = new byte[ByteBuffer.wrap(length).order(ByteOrder.LITTLE_ENDIAN).getInt()];
      data.readFully(message);
    } catch (EOFException ex) {
      throw new InterruptedIOException("End of input");
    }
    return new String(message, StandardCharsets.UTF_8);
  }

  public static void sendMessage(String message) throws IOException {
    byte[] bytes = message.getBytes(StandardCharsets.UTF_8);
    System.out.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(bytes.length).array());
    System.out.write(bytes);
    System.out.flush();
  }

  // Never writes to System.out: it is the message channel
  public static void log(String message) {
    try (PrintWriter writer = new PrintWriter(new FileWriter(LOG_FILE, true))) {
      writer.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + " " + message);
    } catch (IOException ex) {
      // no log file: nothing else may be written
    }
  }
}
