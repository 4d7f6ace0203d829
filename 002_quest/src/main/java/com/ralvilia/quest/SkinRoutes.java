/*
 * Serves the HTTP side of the skin and texture features: it hands out block and item textures read
 * from the client jar, lists and applies preset skins, renders and wears skins assembled from
 * builder query parameters, and reports reward progress. Handlers share state held on the
 * QuestPlugin instance: caches for textures, rendered bodies and signed skins, the current skin
 * id, worn skins and reward sets. Profile changes are handed to qp.schedule instead of being made
 * on the handler thread, and they always target the first online player. A built skin goes from
 * the query map to buildSkinPng, then either to composeBody for a preview or to mineskinSign and a
 * profile property for wearing.
 */
package com.ralvilia.quest;

import com.destroystokyo.paper.profile.PlayerProfile;
import com.destroystokyo.paper.profile.ProfileProperty;
import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;

import javax.imageio.ImageIO;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

// HTTP routes for textures, preset skins, the skin builder and rewards
final class SkinRoutes {
  private SkinRoutes() {}

  // MineSkin and the skin texture host; EQ_MINESKIN_URL / EQ_TEXTURES_URL point them elsewhere
  private static final String TEXTURES_HOST = "http://textures.minecraft.net";
  /**
   * Both settings are read once when the class is initialised, with the public defaults used when
   * Auth.setting finds nothing.
   */
  private static final String MINESKIN = Auth.setting("EQ_MINESKIN_URL", "https://api.mineskin.org");
  /**
   * Defaults to TEXTURES_HOST itself, so the URL rewrite in renderSkinBody changes nothing unless
   * this setting is overridden.
   */
  private static final String TEXTURES = Auth.setting("EQ_TEXTURES_URL", TEXTURES_HOST);

  // /tex/<name>.png -> block or item texture from the client jar
  static void handleTex(QuestPlugin qp, HttpExchange ex) throws IOException {
    String path = ex.getRequestURI().getPath();
    // The name is the last path segment, e.g. "/tex/oak_planks.png" gives "oak_planks", which
    // becomes "oak_planks" after the suffix is stripped.
    String name = path.substring(path.lastIndexOf('/') + 1);
    if (name.endsWith(".png")) name = name.substring(0, name.length() - 4);
    // Only lowercase letters, digits and underscores get through, so the name cannot add slashes
    // or dots when it is built into jar entry paths; an empty name also fails because of the +.
    if (!name.matches("[a-z0-9_]+")) { QuestPlugin.respond(ex, 404, "text/plain", "no"); return; }
    byte[] png = texBytes(qp, name);
    if (png == null) { QuestPlugin.respond(ex, 404, "text/plain", "not found"); return; }
    // Textures come from the jar and do not change while it is loaded, so clients may keep them
    // for a day.
    ex.getResponseHeaders().set("Cache-Control", "max-age=86400");
    QuestPlugin.respondBytes(ex, 200, "image/png", png);
  }

  // list of preset skins as JSON, marking the current one
  static void handleSkins(QuestPlugin qp, HttpExchange ex) throws IOException {
    StringBuilder sb = new StringBuilder("[");
    // The current flag compares each id with qp.currentSkin, so at most the matching preset
    // reports true.
    for (int i = 0; i < QuestPlugin.SKINS.size(); i++) {
      QuestPlugin.Skin s = QuestPlugin.SKINS.get(i);
      if (i > 0) sb.append(',');
      sb.append("{\"id\":\"").append(s.id()).append("\",\"name\":\"").append(s.name()).append("\",\"emoji\":\"").append(s.emoji())
        .append("\",\"current\":").append(s.id().equals(qp.currentSkin)).append('}');
    }
    sb.append(']');
    QuestPlugin.respond(ex, 200, "application/json; charset=utf-8", sb.toString());
  }

  // applies the preset skin whose id is the request body
  static void handleSkin(QuestPlugin qp, HttpExchange ex) throws IOException {
    // The body is trimmed so that a trailing newline from the client still matches a preset id.
    String id = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
    QuestPlugin.Skin s = QuestPlugin.SKINS.stream().filter(x -> x.id().equals(id)).findFirst().orElse(null);
    if (s == null) { QuestPlugin.respond(ex, 404, "application/json; charset=utf-8", "{\"ok\":false}"); return; }
    // The current id is recorded before the profile change runs, so handleSkins reports it even if
    // no player is online when the scheduled task runs.
    qp.currentSkin = s.id();
    qp.schedule(() -> { // runs on the server thread
      // Only the first online player is changed; with several players online, the rest keep their
      // skins.
      Player p = Bukkit.getOnlinePlayers().stream().findFirst().orElse(null);
      if (p == null) { qp.getLogger().warning("skin: no player online"); return; }
      try {
        PlayerProfile prof = p.getPlayerProfile();
        // The preset value and signature replace the textures property, and setPlayerProfile
        // pushes the changed profile back to the player.
        prof.setProperty(new ProfileProperty("textures", s.value(), s.sig()));
        p.setPlayerProfile(prof);
        qp.getLogger().info("skin: applied " + s.id() + " to " + p.getName());
      } catch (Throwable t) { qp.getLogger().warning("skin apply failed: " + t); }
    });
    // ok:true means only that the preset exists and the task was scheduled; a failed apply shows
    // up in the log alone.
    QuestPlugin.respond(ex, 200, "application/json; charset=utf-8", "{\"ok\":true,\"id\":\"" + s.id() + "\"}");
  }

  // body render of a preset skin, cached per id
  static void handleSkinImg(QuestPlugin qp, HttpExchange ex) throws IOException {
    String q = ex.getRequestURI().getQuery();
    // The id is everything after "id=", so the query must begin with it; "id=a&x=1" would look up
    // "a&x=1" and get 404.
    String id = q != null && q.startsWith("id=") ? q.substring(3) : "";
    QuestPlugin.Skin s = QuestPlugin.SKINS.stream().filter(x -> x.id().equals(id)).findFirst().orElse(null);
    byte[] png = s == null ? null : qp.skinImgCache.get(s.id());
    // Only successful renders are cached, so a failed download is tried again on the next request.
    if (png == null && s != null) { png = renderSkinBody(qp, s); if (png != null) qp.skinImgCache.put(s.id(), png); }
    if (png == null) { QuestPlugin.respond(ex, 404, "text/plain", "no"); return; }
    ex.getResponseHeaders().set("Cache-Control", "max-age=86400");
    QuestPlugin.respondBytes(ex, 200, "image/png", png);
  }

  // body render of a skin built from the query parameters
  static void handleBuildPreview(QuestPlugin qp, HttpExchange ex) throws IOException {
    byte[] png = buildSkinPng(qp, QuestPlugin.parseQuery(ex.getRequestURI().getQuery()));
    // The PNG is decoded back into an image because composeBody takes a BufferedImage; a failure
    // at either step leaves body null.
    byte[] body = png == null ? null : qp.composeBody(ImageIO.read(new ByteArrayInputStream(png)));
    if (body == null) { QuestPlugin.respond(ex, 500, "text/plain", "err"); return; }
    // The output depends entirely on the query, so it must not be cached by the client.
    ex.getResponseHeaders().set("Cache-Control", "no-store");
    QuestPlugin.respondBytes(ex, 200, "image/png", body);
  }

  // builds a skin from the query, signs it via MineSkin and puts it on the online player
  static void handleBuildWear(QuestPlugin qp, HttpExchange ex) throws IOException {
    // Checked first so that no skin is built or signed when no one could wear it.
    if (!qp.anyoneOnline()) {
      QuestPlugin.respond(ex, 200, "application/json; charset=utf-8", "{\"ok\":false,\"error\":\"noplayer\"}"); return;
    }
    String q = ex.getRequestURI().getQuery();
    byte[] png = buildSkinPng(qp, QuestPlugin.parseQuery(q));
    if (png == null) { QuestPlugin.respond(ex, 500, "application/json; charset=utf-8", "{\"ok\":false}"); return; }
    // The sign cache is keyed by the raw query string, so the same options given in a different
    // order are signed again.
    String[] tex = qp.signCache.get(q);
    if (tex == null) { // not signed yet for this query
      tex = mineskinSign(qp, png);
      if (tex != null) qp.signCache.put(q, tex);
    }
    // A null here means the MineSkin call failed or its reply lacked a value and signature.
    if (tex == null) { QuestPlugin.respond(ex, 502, "application/json; charset=utf-8", "{\"ok\":false,\"err\":\"sign\"}"); return; }
    // Copied into finals so that the scheduled lambda can capture them.
    final String value = tex[0], sig = tex[1];
    qp.schedule(() -> {
      Player pl = Bukkit.getOnlinePlayers().stream().findFirst().orElse(null);
      if (pl == null) { qp.getLogger().warning("wear: no player online"); return; }
      try {
        PlayerProfile prof = pl.getPlayerProfile();
        prof.setProperty(new ProfileProperty("textures", value, sig));
        pl.setPlayerProfile(prof);
        // The query is stored with the signed texture, so the skin can be put back without signing
        // it again.
        qp.wornSkins.put(pl.getName(), new QuestPlugin.WornSkin(q, value, sig)); // remembered so it can be reapplied
        qp.saveWorn();
        qp.getLogger().info("wear: applied custom skin to " + pl.getName());
      } catch (Throwable t) { qp.getLogger().warning("wear apply: " + t); }
    });
    QuestPlugin.respond(ex, 200, "application/json; charset=utf-8", "{\"ok\":true}");
  }

  // reward status; a POST with level 3..6 cleared without hints records it
  static void handleReward(QuestPlugin qp, HttpExchange ex) throws IOException {
    boolean earned = false;
    // A GET only reads the status; only a POST can record a level.
    if ("POST".equals(ex.getRequestMethod())) {
      String q = ex.getRequestURI().getQuery();
      String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
      // The level may come from either the query or the body, which are joined with "&", e.g.
      // query null and body "level=4" gives "&level=4", which yields 4; when the level is missing,
      // 0 fails the range check.
      int lv = QuestPlugin.paramInt((q == null ? "" : q) + "&" + body, "level", 0);
      // A level that has had a hint is never recorded; earned is true for every qualifying POST,
      // even if the level was stored before.
      if (lv >= 3 && lv <= 6 && !qp.hintedLevels.contains(lv)) {
        qp.noHintLevels.add(lv); qp.saveRewards(); earned = true;
      }
    }
    QuestPlugin.respond(ex, 200, "application/json; charset=utf-8",
      "{\"nohint\":" + qp.noHintJson() + ",\"hinted\":" + qp.hintedJson()
        + ",\"earned\":" + earned + ",\"quizStars\":" + qp.quizStars
        + ",\"mathCleared\":" + qp.mathClearedJson()
        + ",\"rikaCleared\":" + rikaClearedJson(qp)
        + ",\"rikaHit\":" + qp.rikaHit
        + ",\"rikaPredicted\":" + qp.rikaPredicted
        + ",\"rikaUnits\":" + doneCount(qp.rikaUnits)
        + ",\"rikaInventions\":" + qp.inventions.size()
        + ",\"shakaiCleared\":" + shakaiClearedJson(qp) + "}");
  }

  /**
   * Builds a JSON array in the set's iteration order, e.g. levels 2 and 5 give "[2,5]"; the flag f
   * leaves out the comma before the first item.
   */
  private static String rikaClearedJson(QuestPlugin qp) {
    StringBuilder sb = new StringBuilder("[");
    boolean f = true;
    for (int lv : qp.rikaClearedLevels) { sb.append(f ? "" : ",").append(lv); f = false; }
    return sb.append("]").toString();
  }

  private static String shakaiClearedJson(QuestPlugin qp) {
    StringBuilder sb = new StringBuilder("[");
    boolean f = true;
    for (int lv : qp.shakai.clearedLevels()) { sb.append(f ? "" : ",").append(lv); f = false; }
    return sb.append("]").toString();
  }

  /**
   * Counts the units with at least one correct answer, not the total number of answers.
   */
  private static int doneCount(Map<String, QuestPlugin.UnitStat> m) {
    int n = 0;
    for (QuestPlugin.UnitStat s : m.values()) if (s.correct > 0) n++;
    return n;
  }

  // texture bytes from the client jar, trying substitute names; misses are cached as TEX_MISSING
  private static byte[] texBytes(QuestPlugin qp, String name) {
    byte[] cached = qp.texCache.get(name);
    // Misses are stored as the TEX_MISSING sentinel and compared by reference, so a name known to
    // be missing is not searched for again.
    if (cached != null) return cached == QuestPlugin.TEX_MISSING ? null : cached;
    byte[] out = null;
    if (qp.clientJar != null) {
      String base = "assets/minecraft/textures/";
      String alt = null;
      // Names with no texture of their own borrow a related one, e.g. "red_carpet" becomes
      // "red_wool" and "oak_fence" becomes "oak_planks".
      if (name.endsWith("_carpet")) alt = name.replace("_carpet", "_wool");
      else if (name.endsWith("_fence_gate")) alt = name.replace("_fence_gate", "_planks");
      else if (name.endsWith("_fence")) alt = name.replace("_fence", "_planks");
      else if (name.equals("snow_block")) alt = "snow";
      else if (name.equals("redstone_wire")) alt = "item/redstone";
      else if (name.endsWith("_pressure_plate")) alt = name.replace("_pressure_plate", "").equals("stone") ? "stone" : name.replace("_pressure_plate", "_planks");
      else if (name.endsWith("_button")) alt = name.replace("_button", "").equals("stone") ? "stone" : name.replace("_button", "_planks");
      else if (name.equals("sticky_piston")) alt = "piston_top_sticky";
      else if (name.equals("dispenser") || name.equals("observer")) alt = name + "_front";
      if (alt != null) {
        // An alt that starts with "item/" already holds its folder; every other alt is looked up
        // under block/.
        ZipEntry ae = qp.clientJar.getEntry(base + (alt.startsWith("item/") ? "" : "block/") + alt + ".png");
        if (ae != null) {
          try (InputStream in = qp.clientJar.getInputStream(ae)) { out = in.readAllBytes(); } catch (Exception ignored) {}
        }
        // If the substitute is missing, the search falls through to the generated and direct
        // lookups below.
        if (out != null) { qp.texCache.put(name, out); return out; }
      }
      // Generated textures are tried in a fixed order (tinted, chest front, bed top, fluid top),
      // and the first non-null result is cached and returned.
      byte[] tinted = qp.tinted(base, name);
      if (tinted != null) { qp.texCache.put(name, tinted); return tinted; }
      byte[] chest = qp.chestFront(name);
      if (chest != null) { qp.texCache.put(name, chest); return chest; }
      byte[] bed = qp.bedTop(name);
      if (bed != null) { qp.texCache.put(name, bed); return bed; }
      byte[] fluid = qp.fluidTop(name);
      if (fluid != null) { qp.texCache.put(name, fluid); return fluid; }
      // Spawn eggs fall back to the generic egg texture, but only after their own files have been
      // tried.
      String egg = name.endsWith("_spawn_egg") ? base + "item/spawn_egg.png" : null;
      // Candidates are tried in order (item, block, block _side, block _top, then egg), and the
      // first entry read wins.
      for (String c : new String[]{base + "item/" + name + ".png", base + "block/" + name + ".png",
          base + "block/" + name + "_side.png", base + "block/" + name + "_top.png", egg == null ? "" : egg}) {
        // The empty string stands for the egg slot when the name is not a spawn egg.
        if (c.isEmpty()) continue;
        ZipEntry e = qp.clientJar.getEntry(c);
        if (e == null) continue;
        try (InputStream in = qp.clientJar.getInputStream(e)) { out = in.readAllBytes(); } catch (Exception ignored) {}
        if (out != null) break;
      }
    }
    // This also runs when clientJar is null, so every name is then cached as missing.
    qp.texCache.put(name, out == null ? QuestPlugin.TEX_MISSING : out);
    return out;
  }

  // downloads the skin texture named in the profile value and renders its body
  private static byte[] renderSkinBody(QuestPlugin qp, QuestPlugin.Skin s) {
    try {
      // The profile value is Base64 JSON; the first "url" string found in it names the skin image.
      String json = new String(Base64.getDecoder().decode(s.value()), StandardCharsets.UTF_8);
      Matcher m = Pattern.compile("\"url\"\\s*:\\s*\"([^\"]+)\"").matcher(json);
      if (!m.find()) return null;
      String url = m.group(1);
      if (url.startsWith(TEXTURES_HOST + "/")) url = TEXTURES + url.substring(TEXTURES_HOST.length());
      BufferedImage skin = ImageIO.read(new URL(url));
      return qp.composeBody(skin);
    } catch (Throwable t) {
      qp.getLogger().warning("renderSkinBody(" + s.id() + "): " + t);
      return null;
    }
  }

  // paints a 64x64 skin PNG from the builder parameters
  private static byte[] buildSkinPng(QuestPlugin qp, Map<String, String> p) {
    try {
      // Each colour comes from a hex parameter, with a fixed fallback when the parameter is absent
      // or hex cannot read it.
      Color skin = QuestPlugin.hex(p.getOrDefault("skin", "EAC085"), 0xEAC085);
      Color hair = QuestPlugin.hex(p.getOrDefault("haircol", "5A3A1A"), 0x5A3A1A);
      Color robe = QuestPlugin.hex(p.getOrDefault("robe", "3F51B5"), 0x3F51B5);
      Color trim = QuestPlugin.hex(p.getOrDefault("trim", "F2C438"), 0xF2C438);
      // The hat colour defaults to the robe parameter, and then to the robe default.
      Color hatc = QuestPlugin.hex(p.getOrDefault("hatcol", p.getOrDefault("robe", "3F51B5")), 0x3F51B5);
      String hairStyle = p.getOrDefault("hair", "short");
      String pat = p.getOrDefault("pat", "none");
      String hat = p.getOrDefault("hat", "none");
      String eyes = p.getOrDefault("eyes", "normal");
      Color eyecol = QuestPlugin.hex(p.getOrDefault("eyecol", "1B1B1B"), 0x1B1B1B);
      // An ARGB image starts fully transparent, so overlay areas that are never painted stay
      // clear.
      BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
      Graphics2D g = img.createGraphics();
      String legend = p.getOrDefault("legend", "none");
      // Any legend name other than "none" paints the whole skin, and names not in the switch fall
      // through to paintDragon.
      if (!"none".equals(legend)) { // legend outfits replace the whole skin
        switch (legend) {
          case "wizard": qp.paintWizard(g, robe, trim); break;
          case "king": qp.paintKing(g, robe, trim); break;
          case "robo": qp.paintRobo(g, robe, trim); break;
          case "hero": qp.paintHero(g, robe, trim); break;
          case "ninja": qp.paintNinja(g, robe, trim); break;
          case "phoenix": qp.paintPhoenix(g, robe, trim); break;
          case "ice": qp.paintIce(g, robe, trim); break;
          case "star": qp.paintStarKnight(g, robe, trim); break;
          case "rikadr": qp.paintRikaDoctor(g, robe, trim); break;
          case "unitm": qp.paintUnitMaster(g, robe, trim); break;
          case "inventor": qp.paintInventor(g, robe, trim); break;
          case "explorer": qp.paintExplorer(g, robe, trim); break;
          case "mapper": qp.paintMapper(g, robe, trim); break;
          default: qp.paintDragon(g, robe, trim); break;
        }
        g.dispose();
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        ImageIO.write(img, "png", bo);
        return bo.toByteArray();
      }
      // These fill the head faces in the standard 64x64 skin layout: the top and bottom strip,
      // then the row of side faces.
      QuestPlugin.px(g, skin, 8, 0, 16, 8);
      QuestPlugin.px(g, skin, 0, 8, 32, 8);
      Color skinSh = QuestPlugin.darker(skin, 0.9);
      Color skinHi = QuestPlugin.lighter(skin, 1.06);
      // The face (x 8–15, y 8–15) gets a lighter top row and shaded bottom and side edges.
      QuestPlugin.px(g, skinHi, 8, 8, 8, 1);
      QuestPlugin.px(g, skinSh, 8, 15, 8, 1);
      QuestPlugin.px(g, skinSh, 8, 8, 1, 7);
      QuestPlugin.px(g, skinSh, 15, 8, 1, 7);
      // Hair covers the top, back and side faces and the top two rows of the face; the brighter
      // rows drawn next act as highlights.
      if (!"none".equals(hairStyle)) {
        QuestPlugin.px(g, hair, 8, 0, 8, 8);
        QuestPlugin.px(g, hair, 24, 8, 8, 8);
        QuestPlugin.px(g, hair, 0, 8, 8, 8);
        QuestPlugin.px(g, hair, 16, 8, 8, 8);
        QuestPlugin.px(g, hair, 8, 8, 8, 2);
        QuestPlugin.px(g, QuestPlugin.lighter(hair, 1.28), 8, 8, 8, 1);
        QuestPlugin.px(g, QuestPlugin.lighter(hair, 1.18), 9, 0, 6, 1);
        if ("long".equals(hairStyle)) {
          QuestPlugin.px(g, hair, 8, 10, 1, 6);
          QuestPlugin.px(g, hair, 15, 10, 1, 6);
        }
      }
      // Eyes are drawn after the hair and shading so that neither covers them.
      QuestPlugin.drawEyes(g, eyes, eyecol);
      qp.paintBody(g, p.getOrDefault("clothes", "robe"), robe, trim, skin, pat);
      // Long hair strands on the body are drawn after paintBody so they stay on top of the
      // clothes.
      if ("long".equals(hairStyle)) {
        QuestPlugin.px(g, hair, 20, 20, 1, 8);
        QuestPlugin.px(g, hair, 27, 20, 1, 8);
      }
      // Hats are drawn last, so they cover any hair drawn in the same area.
      if ("cap".equals(hat)) {
        QuestPlugin.px(g, hatc, 8, 0, 16, 8);
        QuestPlugin.px(g, hatc, 0, 8, 32, 2);
        QuestPlugin.px(g, hatc, 8, 8, 8, 2);
        QuestPlugin.px(g, QuestPlugin.darker(hatc, 0.6), 8, 10, 8, 1);
      } else if ("point".equals(hat)) {
        QuestPlugin.px(g, hatc, 8, 0, 16, 8);
        QuestPlugin.px(g, hatc, 0, 8, 32, 3);
        QuestPlugin.px(g, hatc, 8, 8, 8, 2);
        QuestPlugin.px(g, trim, 8, 10, 8, 1);
      } else if ("crown".equals(hat)) {
        Color gold = QuestPlugin.hex("FFD54A", 0xFFD54A);
        QuestPlugin.px(g, gold, 8, 9, 8, 1);
        // The crown puts gold prongs at x = 8, 10, 12, 14 above a gold band, with three gem pixels
        // on the band.
        for (int xx = 8; xx < 16; xx += 2) QuestPlugin.px(g, gold, xx, 8, 1, 1);
        QuestPlugin.px(g, QuestPlugin.hex("E53935", 0xE53935), 9, 9, 1, 1);
        QuestPlugin.px(g, QuestPlugin.hex("1E88E5", 0x1E88E5), 12, 9, 1, 1);
        QuestPlugin.px(g, QuestPlugin.hex("43A047", 0x43A047), 14, 9, 1, 1);
      } else if ("mortar".equals(hat)) {
        Color board = QuestPlugin.hex("22223A", 0x22223A);
        Color boardHi = QuestPlugin.hex("34345A", 0x34345A);
        QuestPlugin.px(g, board, 8, 0, 16, 8);
        QuestPlugin.px(g, boardHi, 8, 0, 16, 1);
        QuestPlugin.px(g, board, 0, 8, 32, 1);
        QuestPlugin.px(g, board, 8, 8, 8, 1);
        QuestPlugin.px(g, trim, 12, 3, 1, 1);
        QuestPlugin.px(g, trim, 15, 8, 1, 3);
        QuestPlugin.px(g, QuestPlugin.lighter(trim, 1.15), 15, 10, 1, 1);
      }
      g.dispose();
      ByteArrayOutputStream bo = new ByteArrayOutputStream();
      ImageIO.write(img, "png", bo);
      return bo.toByteArray();
    } catch (Throwable t) {
      qp.getLogger().warning("buildSkinPng: " + t);
      return null;
    }
  }

  // uploads the PNG to MineSkin and returns {value, signature}, or null
  private static String[] mineskinSign(QuestPlugin qp, byte[] png) {
    try {
      // The boundary comes from the PNG length in hex, e.g. a 4096-byte PNG gives
      // "----questskin1000".
      String boundary = "----questskin" + Integer.toHexString(png.length);
      HttpURLConnection c = (HttpURLConnection) new URL(MINESKIN + "/v2/generate").openConnection();
      c.setRequestMethod("POST");
      c.setDoOutput(true);
      c.setConnectTimeout(15000);
      c.setReadTimeout(60000);
      c.setRequestProperty("User-Agent", "MinecraftEnglishQuest/0.1");
      // The key is sent only when one is configured; otherwise the request goes out without
      // authorisation.
      if (!qp.mineskinKey.isEmpty()) c.setRequestProperty("Authorization", "Bearer " + qp.mineskinKey);
      c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
      ByteArrayOutputStream bo = new ByteArrayOutputStream();
      // Three multipart parts: variant set to "classic", visibility set to "unlisted", then the
      // PNG as the file part.
      String pre = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"variant\"\r\n\r\nclassic\r\n--"
        + boundary + "\r\nContent-Disposition: form-data; name=\"visibility\"\r\n\r\nunlisted\r\n--"
        + boundary
        + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"skin.png\"\r\nContent-Type: image/png\r\n\r\n";
      bo.write(pre.getBytes(StandardCharsets.UTF_8));
      bo.write(png);
      bo.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
      byte[] payload = bo.toByteArray();
      // The whole body is buffered first, so its exact length is known and can be streamed without
      // chunking.
      c.setFixedLengthStreamingMode(payload.length);
      try (OutputStream os = c.getOutputStream()) { os.write(payload); }
      int code = c.getResponseCode();
      // Codes of 400 and above are read from the error stream, so the service's error text can be
      // logged.
      InputStream is = code < 400 ? c.getInputStream() : c.getErrorStream();
      String resp = new String(is.readAllBytes(), StandardCharsets.UTF_8);
      // The first "value" and "signature" strings are pulled out with regexes rather than parsed
      // as JSON.
      Matcher mv = Pattern.compile("\"value\"\\s*:\\s*\"([^\"]+)\"").matcher(resp);
      Matcher ms = Pattern.compile("\"signature\"\\s*:\\s*\"([^\"]+)\"").matcher(resp);
      if (mv.find() && ms.find()) return new String[]{mv.group(1), ms.group(1)};
      // The log keeps at most the first 200 characters of a reply that lacks the fields.
      qp.getLogger().warning("mineskin resp: " + resp.substring(0, Math.min(200, resp.length())));
      return null;
    } catch (Throwable t) {
      qp.getLogger().warning("mineskinSign: " + t);
      return null;
    }
  }
}
