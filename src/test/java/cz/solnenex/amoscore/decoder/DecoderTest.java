/*
 * Checks the decodeAppCode action. A UTF-8 text that was Base64-encoded twice comes back as the
 * original string, and input that is not Base64 gives the error 1.
 */
package cz.solnenex.amoscore.decoder;

import static org.junit.Assert.assertEquals;

import cz.solnenex.amos.renewableenergysources.AppTestCase;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.cordova.PluginResult;
import org.junit.Test;

public class DecoderTest extends AppTestCase {

  @Test
  public void decodeAppCodeGivesTheText() throws Exception {
    // Accented letters and an en dash check that the decoded bytes are read back as UTF-8.
    String text = "Obnovitelné zdroje – vítr, slunce";
    Base64.Encoder base64 = Base64.getEncoder();
    // Decoder.KEY is empty: the XOR step leaves the inner Base64 text as it is.
    String code = base64.encodeToString(base64.encode(text.getBytes(StandardCharsets.UTF_8)));

    PluginResult result = exec("decodeAppCode", code).last();
    assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
    assertEquals(text, result.getStrMessage());
  }

  @Test
  public void aCodeThatIsNotBase64GivesError1() throws Exception {
    // The spaces and the exclamation mark lie outside the Base64 alphabet.
    PluginResult result = exec("decodeAppCode", "no Base64 here!").last();
    assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
    assertEquals("1", result.getMessage());
  }
}
