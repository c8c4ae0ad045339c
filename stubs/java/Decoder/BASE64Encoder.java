// Stand-in for the unserved Decoder.BASE64Encoder library class: Base64 through the JDK.
package Decoder;

import java.util.Base64;

public class BASE64Encoder {
    public String encode(byte[] bytes) {
        // No line breaks here; the library's encoder, like sun.misc's, breaks its output every 76
        // characters.
        return Base64.getEncoder().encodeToString(bytes);
    }
}
