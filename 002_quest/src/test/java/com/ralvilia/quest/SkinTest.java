/*
 * Checks the skin routes by their bytes and by what they put on Steve. Previews are decoded as PNG
 * and their pure red pixels are counted. Wearing a made skin must sign it, apply it to his profile
 * and save it in worn.dat. Preset skins must switch the single current entry. Block icons are
 * compared byte for byte with textures read straight from the client jar named by MC_CLIENT_JAR.
 * bare strips Steve's profile first, so a test only ever sees the skin its own call applies.
 */
package com.ralvilia.quest;

import static org.junit.jupiter.api.Assertions.*;

import com.destroystokyo.paper.profile.PlayerProfile;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.Base64;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.Test;

/** The preset skins, the skin maker (with the MineSkin stand-in) and the block and item icons from the client jar. */
class SkinTest {

    static HttpResponse<byte[]> bytes(String path) throws Exception {
        // Touching Started forces its static setup, so the plug-in is listening before the request
        // is sent.
        Started.onMain(() -> true);   // Started starts the plug-in on first use
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + QuestPlugin.PORT + path)).build(),
                HttpResponse.BodyHandlers.ofByteArray());
    }

    static int redPixels(byte[] png) throws Exception {
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(png));
        int n = 0;
        // The mask drops the alpha byte, so only fully red colour counts, whatever the pixel's
        // transparency.
        for (int x = 0; x < img.getWidth(); x++) for (int y = 0; y < img.getHeight(); y++) if ((img.getRGB(x, y) & 0xFFFFFF) == 0xFF0000) n++;
        return n;
    }

    /** Takes Steve's skin off, so a test sees the skin its own call puts on. */
    static void bare() {
        Started.onMain(() -> {
            // A new profile with the same UUID and name carries no textures property.
            Started.host.player.setPlayerProfile(new PlayerProfile(Started.host.player.getUniqueId(), "Steve"));
            return true;
        });
    }

    @Test
    void theMakerPaintsTheChoicesAndTheWornSkinIsSignedAppliedAndKept() throws Exception {
        // The default preview has no pure red at all, while robe=FF0000 paints some.
        HttpResponse<byte[]> plain = bytes("/api/skin/preview"), red = bytes("/api/skin/preview?robe=FF0000&hair=long");
        assertEquals("image/png", red.headers().firstValue("Content-Type").orElse(""));
        assertEquals(0, redPixels(plain.body()));
        assertTrue(redPixels(red.body()) > 0);

        String q = "robe=FF0000&hair=long&hat=crown";
        bare();
        assertEquals("{\"ok\":true}", Started.get("/api/skin/wear?" + q));
        Started.await(() -> Started.qp.wornSkins.containsKey("Steve"));
        // The profile's text shows a textures entry only once a signed skin has been applied. The
        // saved value is Base64 JSON that holds a url.
        assertTrue(Started.onMain(() -> Started.host.player.getPlayerProfile().toString()).contains("[textures]"));
        String value = Started.qp.wornSkins.get("Steve").value();
        assertTrue(new String(Base64.getDecoder().decode(value)).contains("\"url\""));
        // worn.dat is under taro's users folder when one exists, and otherwise in the plug-in's
        // folder. Its line starts with the name, the query and the signed value, tab-separated.
        File worn = new File(Started.DIR, "plugins/MinecraftEnglishQuest/users/taro/worn.dat");
        if (!worn.exists()) worn = new File(Started.DIR, "plugins/MinecraftEnglishQuest/worn.dat");
        assertTrue(Files.readString(worn.toPath()).startsWith("Steve\t" + q + "\t" + value + "\t"));
    }

    @Test
    void aPresetSkinBecomesCurrentAndIsPutOnAndAnUnknownOneIs404() throws Exception {
        bare();
        Started.post("/api/skin", "jeb");
        Pattern jeb = Pattern.compile("\"id\":\"jeb\",[^}]*\"current\":true}");
        String list = Started.get("/api/skins");
        // Splitting with limit -1 keeps trailing pieces, so a length of 2 means exactly one entry
        // is current: jeb's.
        assertTrue(jeb.matcher(list).find() && list.split("\"current\":true", -1).length == 2, list);
        Started.await(() -> Started.onMain(() -> Started.host.player.getPlayerProfile().toString()).contains("[textures]"));
        // An unknown preset answers 404 and leaves jeb current.
        assertEquals(404, Started.call("/api/skin", "herobrine").statusCode());
        assertTrue(jeb.matcher(Started.get("/api/skins")).find());
    }

    @Test
    void iconsComeFromTheClientJarWithLookAlikesAndUnknownNamesAre404() throws Exception {
        // red_carpet is served with the red wool texture's exact bytes, and a one-day
        // Cache-Control header comes with it.
        try (ZipFile jar = new ZipFile(System.getenv("MC_CLIENT_JAR"))) {
            byte[] wool = jar.getInputStream(jar.getEntry("assets/minecraft/textures/block/red_wool.png")).readAllBytes();
            byte[] stone = jar.getInputStream(jar.getEntry("assets/minecraft/textures/block/stone.png")).readAllBytes();
            HttpResponse<byte[]> carpet = bytes("/tex/red_carpet.png");
            assertEquals(200, carpet.statusCode());
            assertEquals("max-age=86400", carpet.headers().firstValue("Cache-Control").orElse(""));
            assertArrayEquals(wool, carpet.body());
            assertArrayEquals(stone, bytes("/tex/stone.png").body());
        }
        assertEquals(404, bytes("/tex/no_such_block.png").statusCode());
        // Icon names are matched case-sensitively, so Stone.png is not found.
        assertEquals(404, bytes("/tex/Stone.png").statusCode());
    }
}
