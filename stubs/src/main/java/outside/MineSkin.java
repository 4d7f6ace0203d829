// Stand-in of MineSkin and the skin texture host (see the class comment).
package outside;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

/**
 * Stand-in for the MineSkin skin-signing service and the skin texture host. POST /v2/generate takes
 * the multipart upload's "file" part, a 64×64 PNG, and answers {"value":"…","signature":"…"}: value is
 * the Base64 profile JSON whose SKIN url points back here at /texture/&lt;id&gt;, signature a digest of it
 * (this stand-in holds no signing key). GET /texture/&lt;id&gt; serves that PNG, and a blank 64×64 one for
 * any texture it does not hold (so EQ_TEXTURES_URL can point here too).
 */
final class MineSkin {

    private MineSkin() {}

    private static final Map<String, byte[]> TEXTURES = new ConcurrentHashMap<>();

    static void install(HttpServer http, String self) throws IOException {
        ByteArrayOutputStream blank = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB), "png", blank);
        http.createContext("/v2/generate", ex -> {
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            byte[] png = filePart(ex.getRequestBody().readAllBytes(), type.substring(type.indexOf("boundary=") + 9));
            BufferedImage img = png == null ? null : ImageIO.read(new ByteArrayInputStream(png));
            if (img == null || img.getWidth() != 64 || img.getHeight() != 64) {
                Services.json(ex, 400, "{\"error\":\"a 64x64 PNG is needed\"}");
                return;
            }
            String id = HexFormat.of().formatHex(sha256(png));
            TEXTURES.put(id, png);
            String value = Base64.getEncoder().encodeToString(("{\"textures\":{\"SKIN\":{\"url\":\"" + self + "/texture/" + id
                    + "\"}}}").getBytes(StandardCharsets.UTF_8));
            String sig = Base64.getEncoder().encodeToString(sha256(value.getBytes(StandardCharsets.US_ASCII)));
            Services.json(ex, 200, "{\"value\":\"" + value + "\",\"signature\":\"" + sig + "\"}");
        });
        http.createContext("/texture/", ex -> {
            String id = ex.getRequestURI().getPath().substring("/texture/".length());
            Services.send(ex, 200, "image/png", TEXTURES.getOrDefault(id, blank.toByteArray()));
        });
    }

    /** The bytes of the multipart part named "file", or null. */
    private static byte[] filePart(byte[] body, String boundary) {
        String s = new String(body, StandardCharsets.ISO_8859_1);  // one char a byte, so indexes match
        int at = s.indexOf("name=\"file\"");
        int start = at < 0 ? -1 : s.indexOf("\r\n\r\n", at);
        int end = start < 0 ? -1 : s.indexOf("\r\n--" + boundary, start + 4);
        return end < 0 ? null : java.util.Arrays.copyOfRange(body, start + 4, end);
    }

    private static byte[] sha256(byte[] b) {
        try { return MessageDigest.getInstance("SHA-256").digest(b); }
        catch (NoSuchAlgorithmException e) { throw new IllegalStateException(e); }
    }
}
