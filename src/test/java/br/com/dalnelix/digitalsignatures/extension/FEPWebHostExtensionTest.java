package br.com.dalnelix.digitalsignatures.extension;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class FEPWebHostExtensionTest {

  // Starts the host as the browser does, sends the messages, closes its stdin and reads the replies; it must exit 0
  static List<JSONObject> host(String osName, String... messages) throws Exception {
    Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
        "-Dos.name=" + osName, FEPWebHostExtension.class.getName()).redirectError(ProcessBuilder.Redirect.INHERIT).start();
    try (OutputStream in = process.getOutputStream()) {
      for (String message : messages) {
        in.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(message.length()).array());
        in.write(message.getBytes());
      }
    }
    List<JSONObject> replies = new ArrayList<>();
    try {
      while (true) {
        replies.add(new JSONObject(Utils.readMessage(process.getInputStream())));
      }
    } catch (InterruptedIOException end) {
      assertEquals(0, process.waitFor());
    }
    return replies;
  }

  @Test
  void answersVersionAndRefusesUnknownOperations() throws Exception {
    List<JSONObject> replies = host("Linux", "{\"operation\":\"version\"}", "{\"operation\":\"desconhecida\"}");
    assertEquals("[{\"success\":true,\"version\":\"1.3.5\"}, {\"success\":false,\"message\":\"invalido\"}]", replies.toString());
  }
}
