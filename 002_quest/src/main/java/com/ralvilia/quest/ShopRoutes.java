/*
 * Serves the quest plugin's web routes for the star log and the star shop, each writing one
 * hand-built JSON (or plain text) reply to the HttpExchange. The routes cover shop listing,
 * buying, pets, placing or undoing landmark builds, and handing tools out again. Handlers run off
 * the game thread, so work that touches the world goes through qp.sync when the reply needs its
 * result, or through qp.schedule and the scheduler when it does not. They share state kept on
 * QuestPlugin: the pets map, owned counts, shopHeld, and the shop undo record. buildLandmark fills
 * that undo record, and shopUndoItem reads it back to decide which landmark can be undone or
 * rebuilt.
 */
package com.ralvilia.quest;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Sittable;
import org.bukkit.entity.Tameable;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.persistence.PersistentDataType;

/**
 * Only static handlers and helpers live here; the private constructor keeps it from being created.
 */
final class ShopRoutes {
  private ShopRoutes() {}

  /**
   * Replies with three arrays: today's stars per source, grouped recent rows, and drill stars per
   * level over the last 30 days with a percentage each.
   */
  static void handleStarsLog(QuestPlugin qp, HttpExchange ex) throws IOException {
    // With no star log the reply has the three empty arrays but no levelTotal key, so clients must
    // allow for it missing.
    if (qp.starLog == null) {
      QuestPlugin.respond(ex, 200, "application/json; charset=utf-8",
          "{\"today\":[],\"recent\":[],\"level\":[]}");
      return;
    }
    String today = QuestPlugin.todayKey();
    StringBuilder sb = new StringBuilder("{\"today\":[");
    // f is true until the first element is written, so a comma goes before every element but the
    // first; it is reset before each array.
    boolean f = true;
    for (var e : qp.starLog.bySrc(today).entrySet()) {
      if (!f) sb.append(',');
      f = false;
      sb.append("{\"src\":\"").append(QuestPlugin.esc(e.getKey())).append("\",\"stars\":")
          .append(e.getValue()).append('}');
    }
    sb.append("],\"recent\":[");
    f = true;
    for (var r : qp.starLog.grouped(40)) {
      if (!f) sb.append(',');
      f = false;
      sb.append("{\"day\":\"").append(QuestPlugin.esc(r.day())).append("\",\"src\":\"")
          .append(QuestPlugin.esc(r.src())).append("\",\"subj\":\"").append(QuestPlugin.esc(r.subj()))
          .append("\",\"lv\":").append(r.lv()).append(",\"n\":").append(r.n())
          .append(",\"stars\":").append(r.stars()).append('}');
    }
    // ドリルの星を レベルごとに 30にちぶん まとめて 割合も出す
    sb.append("],\"level\":[");
    // The window starts 30 days before today; the map holds level to star count.
    Map<Integer, Integer> lv = qp.starLog.drillByLevel(Daily.today().minusDays(30));
    int tot = Stars.total(lv);
    f = true;
    for (var e : lv.entrySet()) {
      if (!f) sb.append(',');
      f = false;
      // Percent is rounded per level, e.g. 7 of 20 stars gives 35; three levels with 1 star each
      // give 33 each, so the sum can miss 100. A total of zero or less gives 0 and avoids dividing
      // by zero.
      sb.append("{\"lv\":").append(e.getKey()).append(",\"stars\":").append(e.getValue())
          .append(",\"pct\":").append(tot <= 0 ? 0 : Math.round(e.getValue() * 100.0 / tot))
          .append('}');
    }
    QuestPlugin.respond(ex, 200,
        "application/json; charset=utf-8", sb.append("],\"levelTotal\":")
            .append(tot).append('}').toString());
  }

  static void handleShopList(QuestPlugin qp, HttpExchange ex) throws IOException {
    // Strays are adopted on the game thread first, so the pets listed below include them.
    qp.sync(() -> { qp.adoptStraysNow(); return true; }, false);
    StringBuilder sb = new StringBuilder();
    sb.append("{\"balance\":").append(qp.starBalance())
        .append(",\"total\":").append(qp.quizStars)
        .append(",\"earn\":").append(qp.earnJson());
    sb.append(",\"petMax\":").append(QuestPlugin.PET_MAX)
        .append(",\"pets\":[");
    boolean fp = true;
    for (var e : qp.pets.entrySet()) {
      // Index 0 of a pet record is its shop item id; an unknown id falls back to a paw emoji.
      Shop.Item pit = Shop.byId(e.getValue()[0]);
      if (!fp) sb.append(',');
      fp = false;
      sb.append("{\"uuid\":\"").append(e.getKey())
          .append("\",\"emoji\":\"").append(QuestPlugin.esc(pit == null ? "🐾" : pit.emoji()))
          .append("\",\"name\":\"").append(QuestPlugin.esc(e.getValue()[1])).append("\"}");
    }
    sb.append("],\"cats\":[");
    // Read once, so only the item of the landmark now standing in the shop undo record gets undo
    // true.
    Shop.Item undoItem = shopUndoItem(qp);
    boolean firstCat = true;
    for (Shop.Category c : Shop.CATEGORIES) {
      if (!firstCat) sb.append(',');
      firstCat = false;
      sb.append("{\"emoji\":\"").append(QuestPlugin.esc(c.emoji()))
          .append("\",\"name\":\"").append(QuestPlugin.esc(c.name())).append("\",\"items\":[");
      boolean first = true;
      for (Shop.Item i : c.items()) {
        if (!first) sb.append(',');
        first = false;
        // got is the owned count (0 if never bought), regive is true when the item has a tool key,
        // and held is true for a built item that was taken back and can be placed again.
        sb.append("{\"id\":\"").append(QuestPlugin.esc(i.id()))
            .append("\",\"emoji\":\"").append(QuestPlugin.esc(i.emoji()))
            .append("\",\"name\":\"").append(QuestPlugin.esc(i.name()))
            .append("\",\"ja\":\"").append(QuestPlugin.esc(i.nameJa()))
            .append("\",\"note\":\"").append(QuestPlugin.esc(i.note() == null ? "" : i.note()))
            .append("\",\"pet\":").append(i.pet() != null)
            .append(",\"build\":").append(i.build() != null)
            .append(",\"price\":").append(i.price())
            .append(",\"got\":").append(qp.owned.getOrDefault(i.id(), 0))
            .append(",\"undo\":").append(undoItem != null && undoItem.id().equals(i.id()))
            .append(",\"regive\":").append(qp.toolKey(i.id()) != null)
            .append(",\"held\":").append(qp.shopHeld.contains(i.id())).append('}');
      }
      sb.append("]}");
    }
    // The final "]}" closes the cats array and the outer object.
    QuestPlugin.respond(ex, 200,
        "application/json; charset=utf-8", sb.append("]}").toString());
  }

  // 同期の取りこみを はじめて、おわるか 2.5秒たつまで まつ
  static void handleSyncPull(QuestPlugin qp, HttpExchange ex) throws IOException {
    // The latch is released by syncPull's callback; the wait ends after 2.5 seconds even if the
    // pull is still going, and the reply is ok either way.
    var done = new java.util.concurrent.CountDownLatch(1);
    qp.syncPull(true, done::countDown);
    try { done.await(2500, java.util.concurrent.TimeUnit.MILLISECONDS); }
    catch (InterruptedException ie) { Thread.currentThread().interrupt(); }
    QuestPlugin.respond(ex, 200, "application/json; charset=utf-8", "{\"ok\":true}");
  }

  static void handleShopBuy(QuestPlugin qp, HttpExchange ex) throws IOException {
    if (!"POST".equals(ex.getRequestMethod())) {
      QuestPlugin.respond(ex, 405, "text/plain", "POST only");
      return;
    }
    String body = new String(ex.getRequestBody().readAllBytes(),
        java.nio.charset.StandardCharsets.UTF_8);
    String[] parts = body.split("\n", 2); // 1行目が id、2行目は なかまの なまえ
    // With no newline the whole body is the id and the pet name stays empty, which makes spawnPet
    // use the item's Japanese name.
    String id = parts[0].trim();
    String petName = parts.length > 1 ? parts[1].trim() : "";
    Shop.Item item = Shop.byId(id);
    if (item == null) {
      QuestPlugin.respond(ex, 400, "application/json; charset=utf-8", "{\"ok\":false,\"error\":\"その品は ありません\"}");
      return;
    }
    // Checks run in order: known item, enough stars, a player online, room for a pet; the first
    // failure replies and nothing is spent.
    if (qp.starBalance() < item.price()) {
      QuestPlugin.respond(ex, 200, "application/json; charset=utf-8", "{\"ok\":false,\"error\":\"⭐が たりません\",\"balance\":" + qp.starBalance() + "}");
      return;
    }
    // A player must be in the game because every delivery acts on the first online player.
    Boolean online = qp.sync(() -> !Bukkit.getOnlinePlayers().isEmpty(), false);
    if (!online) {
      QuestPlugin.respond(ex, 200, "application/json; charset=utf-8", "{\"ok\":false,\"error\":\"マインクラフトに 入ってから 買ってください\"}");
      return;
    }
    if (item.pet() != null && qp.pets.size() >= QuestPlugin.PET_MAX) {
      QuestPlugin.respond(ex, 200, "application/json; charset=utf-8", "{\"ok\":false,\"error\":\"なかまは 3ひきまでです。だれかと おわかれすると あたらしい なかまを むかえられます\"}");
      return;
    }
    // The spend and the new owned count are saved before the delivery runs, so the balance in the
    // reply already has the price taken off.
    qp.starsSpent += item.price(); qp.owned.merge(item.id(), 1, Integer::sum);
    qp.saveShop();
    // Pets spawn through sync, so the reply waits for the pet record; landmarks and plain items
    // are only scheduled.
    if (item.pet() != null)
      qp.sync(() -> { spawnPet(qp, item, petName); return true; }, false);
    else qp.schedule(() -> {
      if (item.build() != null) buildLandmark(qp, item); else qp.giveShopItem(item);
    });
    qp.getLogger().info("[shop] 交換: " + item.id() + " (-" + item.price() + "⭐) 残り " + qp.starBalance());
    QuestPlugin.respond(ex, 200, "application/json; charset=utf-8",
        "{\"ok\":true,\"balance\":" + qp.starBalance() + ",\"got\":" + qp.owned.get(item.id()) + "}");
  }

  // 本文は「コマンド\tUUID[\tなまえ]」。コマンドは bye / call / rename
  static void handleShopPet(QuestPlugin qp, HttpExchange ex) throws IOException {
    if (!"POST".equals(ex.getRequestMethod())) { QuestPlugin.respond(ex, 405, "text/plain", "POST only"); return; }
    // The -1 limit keeps trailing empty fields, so "rename\tUUID\t" splits into three parts and
    // then fails the blank-name test.
    String[] a = new String(ex.getRequestBody().readAllBytes(),
        java.nio.charset.StandardCharsets.UTF_8).split("\t", -1);
    if (a.length < 2) { QuestPlugin.respond(ex, 400, "application/json; charset=utf-8", "{\"ok\":false}"); return; }
    UUID u;
    try { u = UUID.fromString(a[1].trim()); }
    catch (IllegalArgumentException e) { QuestPlugin.respond(ex, 400, "application/json; charset=utf-8", "{\"ok\":false}"); return; }
    // rec is the array held in qp.pets, so rename changes the stored record directly.
    String[] rec = qp.pets.get(u);
    if (rec == null) {
      QuestPlugin.respond(ex, 404, "application/json; charset=utf-8", "{\"ok\":false,\"error\":\"その なかまが みつかりません\"}");
      return;
    }
    // Removal in the world is scheduled, but the record is dropped, the UUID is added to petsGone,
    // and both are saved at once, before the entity is gone.
    if ("bye".equals(a[0])) {
      qp.schedule(() -> {
        Entity e = findPet(qp, u);
        if (e != null) {
          e.getWorld().spawnParticle(Particle.CLOUD, e.getLocation().add(0, 1, 0), 12, 0.4, 0.4, 0.4);
          e.remove();
        } else {
          // 肩に のっている なかまは エンティティとして 見つからないので 肩から おろす
          for (Player p : Bukkit.getOnlinePlayers()) {
            // Only the first shoulder slot that holds this UUID is cleared, then the search stops.
            Entity l = p.getShoulderEntityLeft(), r = p.getShoulderEntityRight();
            if (l != null && u.equals(l.getUniqueId())) { p.setShoulderEntityLeft(null); break; }
            if (r != null && u.equals(r.getUniqueId())) { p.setShoulderEntityRight(null); break; }
          }
        }
      });
      qp.pets.remove(u); qp.savePets();
      qp.petsGone.add(u); qp.savePetsGone();
      QuestPlugin.respond(ex, 200, "application/json; charset=utf-8", "{\"ok\":true}");
    } else if ("call".equals(a[0])) {
      qp.schedule(() -> {
        // Calling teleports the pet to the first online player; if no player or no entity is
        // found, the task does nothing.
        Player p = Bukkit.getOnlinePlayers().stream().findFirst().orElse(null);
        Entity e = findPet(qp, u);
        if (p == null || e == null) return;
        if (e instanceof Sittable si) si.setSitting(false);
        // Puts the pet one block in front of the player, using the look direction flattened to the
        // ground.
        e.teleport(p.getLocation().add(p.getLocation().getDirection().setY(0).normalize()));
        e.getWorld().spawnParticle(Particle.HEART, e.getLocation().add(0, 1, 0), 10, 0.4, 0.4, 0.4);
        p.playSound(p.getLocation(), org.bukkit.Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1f, 1.6f);
        p.sendActionBar(Component.text("§e" + rec[1] + " が きました！"));
      });
      QuestPlugin.respond(ex, 200, "application/json; charset=utf-8", "{\"ok\":true}");
    } else if ("rename".equals(a[0]) && a.length >= 3 && !a[2].isBlank()) {
      // The name is cleaned by plainJa, trimmed, and cut to 16 characters, so a 20-character name
      // keeps only its first 16.
      String nm = QuestPlugin.plainJa(a[2]).trim();
      if (nm.length() > 16) nm = nm.substring(0, 16);
      String fn = nm;
      qp.schedule(() -> {
        Entity e = findPet(qp, u);
        if (e != null) { e.setCustomName("§e" + fn); e.setCustomNameVisible(true); }
      });
      // The stored name changes and is saved even when no entity is found to rename.
      rec[1] = nm; qp.savePets();
      QuestPlugin.respond(ex, 200, "application/json; charset=utf-8", "{\"ok\":true}");
    } else {
      QuestPlugin.respond(ex, 400, "application/json; charset=utf-8", "{\"ok\":false}");
    }
  }

  static void handleShopUndo(QuestPlugin qp, HttpExchange ex) throws IOException {
    // An empty body undoes whatever landmark is standing; a non-empty body must match that
    // landmark's id, or nothing is undone.
    String id = new String(ex.getRequestBody().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8).trim();
    Shop.Item item = shopUndoItem(qp);
    if (item == null || !(id.isEmpty() || id.equals(item.id()))) {
      QuestPlugin.respond(ex, 200, "application/json; charset=utf-8", "{\"ok\":false,\"error\":\"いまは 取りけせません\"}");
      return;
    }
    qp.getServer().getScheduler().runTask(qp, () -> {
      int n = shopUndoNow(qp);
      // とりけした たてものは あとで 建てなおせるように もっている ことにする
      if (n > 0) qp.shopHeld.add(item.id());
      // The shop undo state is saved after every attempt, whether or not anything was undone.
      MagicUndo.SHOP.save(qp.getDataFolder()); qp.saveShopUndo();
      Player p = Bukkit.getOnlinePlayers().stream().findFirst().orElse(null);
      if (p != null && n > 0) {
        p.sendTitle("§a↩ " + item.emoji() + " とりけしました",
            "ちがう ところに 立って、また 建てよう！",
            5, 70, 10);
        p.sendMessage("§a↩ " + QuestPlugin.plainJa(item.nameJa())
            + " を とりけしました。§f⭐は へっていない§a ので、§fちがう ところに 立って§a から 交換所の §f🗼 ここに 建てる§a を おしてください");
        p.playSound(p.getLocation(), org.bukkit.Sound.BLOCK_AMETHYST_BLOCK_CHIME, 1f, 0.8f);
      }
      qp.freePlayerLater();
    });
    // This reply goes out before the task runs, so ok true does not mean anything was undone.
    QuestPlugin.respond(ex, 200, "application/json; charset=utf-8", "{\"ok\":true}");
  }

  // もっている たてものを 建てる。いま 立っている ものなら とりけしてから 建てなおす（⭐は とらない）
  static void handleShopPlace(QuestPlugin qp, HttpExchange ex) throws IOException {
    String id = new String(ex.getRequestBody().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8).trim();
    Shop.Item item = Shop.byId(id);
    Shop.Item standing = shopUndoItem(qp);
    // rebuild is true when the requested id is the landmark now standing, e.g. asking for the
    // standing tower again.
    boolean rebuild = standing != null && standing.id().equals(id);
    // Placing needs a buildable item owned at least once, and it must be the standing one or held
    // from an earlier undo.
    if (item == null || item.build() == null || qp.owned.getOrDefault(id, 0) <= 0
        || !(rebuild || qp.shopHeld.contains(id))) {
      QuestPlugin.respond(ex, 200, "application/json; charset=utf-8", "{\"ok\":false,\"error\":\"いまは 建てられません\"}");
      return;
    }
    if (!qp.sync(() -> !Bukkit.getOnlinePlayers().isEmpty(), false)) {
      QuestPlugin.respond(ex, 200, "application/json; charset=utf-8", "{\"ok\":false,\"error\":\"マインクラフトに 入ってから おしてください\"}");
      return;
    }
    qp.schedule(() -> {
      // The old copy is undone in the same task before the new build, so the undo record then
      // points at the new one.
      if (rebuild) shopUndoNow(qp);
      buildLandmark(qp, item);
    });
    qp.getLogger().info("[shop] " + (rebuild ? "建て直し" : "置き直し") + ": " + item.id() + "（⭐は取らない）");
    QuestPlugin.respond(ex, 200, "application/json; charset=utf-8", "{\"ok\":true}");
  }

  // こうかんずみの 道具を もう一度 わたす。もっていれば 手に もたせる
  static void handleShopRegive(QuestPlugin qp, HttpExchange ex) throws IOException {
    if (!"POST".equals(ex.getRequestMethod())) { QuestPlugin.respond(ex, 405, "text/plain", "POST only"); return; }
    String id = new String(ex.getRequestBody().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8).trim();
    Shop.Item item = Shop.byId(id);
    // Only items with a tool key can be given again; an unknown id also gets a null key.
    NamespacedKey key = item == null ? null : qp.toolKey(item.id());
    if (key == null) {
      QuestPlugin.respond(ex, 400, "application/json; charset=utf-8", "{\"ok\":false,\"error\":\"その品は もう一度 もらえません\"}"); return;
    }
    if (qp.owned.getOrDefault(item.id(), 0) <= 0) {
      QuestPlugin.respond(ex, 200, "application/json; charset=utf-8", "{\"ok\":false,\"error\":\"まだ こうかんして いません\"}"); return;
    }
    // The lambda returns "off" with no player, and "off" is also the value passed to sync, so
    // either case reads as not in the game; otherwise it is "had" or "new".
    String r = qp.sync(() -> { Player p = Bukkit.getOnlinePlayers().stream().findFirst().orElse(null);
      return p == null ? "off" : regiveTool(qp, p, item, key); }, "off");
    if ("off".equals(r)) {
      QuestPlugin.respond(ex, 200, "application/json; charset=utf-8", "{\"ok\":false,\"error\":\"マインクラフトに 入ってから おしてください\"}"); return;
    }
    qp.getLogger().info("[shop] もう一度: " + item.id() + ("had".equals(r) ? "（もう もっていたので 手に もたせた）" : "（あたらしく わたした・⭐なし）"));
    QuestPlugin.respond(ex, 200, "application/json; charset=utf-8", "{\"ok\":true,\"had\":" + "had".equals(r) + "}");
  }

  // 見つからなければ ほぞんした ざひょうの チャンクを 読みこんで もう一度 さがす
  private static Entity findPet(QuestPlugin qp, UUID u) {
    // First tries the entity as it is already loaded.
    Entity e = Bukkit.getEntity(u);
    if (e != null) return e;
    String[] v = qp.pets.get(u);
    // The fallback needs the world name at index 2 and block x and z at indexes 3 and 5; shorter
    // records, like the two-field ones spawnPet writes, give null.
    if (v == null || v.length < 6) return null;
    try {
      var w = Bukkit.getWorld(v[2]);
      if (w == null) return null;
      // Shifting right by 4 turns a block coordinate into a chunk coordinate, rounding down: x 35
      // gives chunk 2, x -1 gives chunk -1.
      w.getChunkAt(Integer.parseInt(v[3]) >> 4, Integer.parseInt(v[5]) >> 4).load();
      // After loading the chunk the same lookup is tried again.
      return Bukkit.getEntity(u);
    } catch (Exception ex) { qp.getLogger().warning("[shop] なかまを 見つけられなかった: " + ex); return null; }
  }

  private static void buildLandmark(QuestPlugin qp, Shop.Item item) {
    // Builds near the first online player; with nobody online nothing is built and nothing is
    // marked.
    Player p = Bukkit.getOnlinePlayers().stream().findFirst().orElse(null);
    if (p == null) return;
    Parser.Action a = new Parser.Action("build", item.build(), null, null, null, null, false, false, false, false, null, null, null, null, null, 1, 0);
    p.sendTitle("§e" + item.emoji() + " " + QuestPlugin.plainJa(item.nameJa()),
        "近くの 広い ところに 建てます！",
        5, 60, 10);
    // おみせの 建物は おみせ用の とりけし記録に のこす
    qp.buildUndo = qp.shopUndo;
    try { qp.runBuild(a, null); } finally { qp.buildUndo = qp.enUndo; }
    // A landmark that stands again is no longer held, so it can only be rebuilt through the undo
    // path.
    qp.shopHeld.remove(item.id());
    MagicUndo.SHOP.save(qp.getDataFolder()); qp.saveShopUndo();
    if (item.note() != null)
      p.sendMessage("§e" + item.emoji() + " " + QuestPlugin.plainJa(item.nameJa()) + "§f — " + QuestPlugin.plainJa(item.note()));
    p.sendMessage("§7↩ 気に入らなければ 交換所の §f↩ とりけす§7 で もどせます（⭐は へりません）");
  }

  /**
   * Undoes the last shop build and returns the count MagicUndo.SHOP.undo gives back; builds is
   * only trimmed when that count is above zero.
   */
  private static int shopUndoNow(QuestPlugin qp) {
    qp.shopUndo.stopRise();
    int n = MagicUndo.SHOP.undo();
    if (n > 0) {
      // 建てる前の 記録の ところまで builds を もどす
      if (qp.shopUndo.mark >= 0 && qp.shopUndo.mark <= qp.builds.size()) {
        while (qp.builds.size() > qp.shopUndo.mark)
          qp.builds.remove(qp.builds.size() - 1);
        qp.last = qp.builds.isEmpty() ? null : qp.builds.get(qp.builds.size() - 1);
        qp.saveBuilds();
      }
      // Resetting the mark keeps a later undo from trimming builds again.
      qp.shopUndo.mark = -1;
    }
    return n;
  }

  /**
   * Gives the item named by the shop undo record only when a record exists and that item is
   * buildable; otherwise null.
   */
  private static Shop.Item shopUndoItem(QuestPlugin qp) {
    if (!MagicUndo.SHOP.has()) return null;
    Shop.Item it = Shop.byId(MagicUndo.SHOP.what().trim());
    return it == null || it.build() == null ? null : it;
  }

  private static void spawnPet(QuestPlugin qp, Shop.Item item, String name) {
    Player p = Bukkit.getOnlinePlayers().stream().findFirst().orElse(null);
    if (p == null) return;
    // A blank or null name falls back to the item's Japanese name; either is cleaned and cut to 16
    // characters.
    String nm = QuestPlugin.plainJa(name == null || name.isBlank() ? item.nameJa() : name).trim();
    if (nm.length() > 16) nm = nm.substring(0, 16);
    // The pet appears two blocks ahead of the player along the flattened look direction.
    Entity e = p.getWorld().spawnEntity(
        p.getLocation().add(p.getLocation().getDirection().setY(0).normalize().multiply(2)), item.pet());
    e.setCustomName("§e" + nm); e.setCustomNameVisible(true);
    // The pet cannot be hurt, is tagged, is not despawned for distance, and is tamed to the player
    // when its type allows it.
    e.setInvulnerable(true);
    e.addScoreboardTag("petbuddy");
    if (e instanceof LivingEntity le) le.setRemoveWhenFarAway(false);
    if (e instanceof Tameable t) { t.setTamed(true); t.setOwner(p); }
    if (e instanceof Sittable si) si.setSitting(false);
    // Horses are also tamed, given a saddle, and set to full domestication so they can be ridden
    // at once.
    if (e instanceof org.bukkit.entity.AbstractHorse h) {
      h.setTamed(true); h.setOwner(p);
      h.getInventory().setSaddle(new ItemStack(Material.SADDLE));
      h.setDomestication(h.getMaxDomestication());
    }
    p.sendTitle("§e" + item.emoji() + " " + nm,
        "なかまに なりました！",
        5, 60, 10);
    p.sendMessage("§e" + item.emoji() + " " + nm + "§f — " + QuestPlugin.plainJa(item.note()));
    p.playSound(p.getLocation(), org.bukkit.Sound.ENTITY_PLAYER_LEVELUP, 1f, 1.6f);
    p.getWorld().spawnParticle(Particle.HEART, e.getLocation().add(0, 1, 0), 14, 0.5, 0.5, 0.5);
    // The record stores only item id and name; the UUID is the key used by the pet routes.
    qp.pets.put(e.getUniqueId(), new String[]{item.id(), nm}); qp.savePets();
    qp.getLogger().info("[shop] なかま: " + item.id() + " 「" + nm + "」（" + qp.pets.size() + "/3）");
  }

  private static String regiveTool(QuestPlugin qp, Player p, Shop.Item item, NamespacedKey key) {
    PlayerInventory inv = p.getInventory();
    // Looks through every inventory slot for an item whose persistent data has the tool key as a
    // byte.
    for (int i = 0; i < inv.getSize(); i++) {
      ItemStack st = inv.getItem(i);
      if (st == null || !st.hasItemMeta()) continue;
      if (!st.getItemMeta().getPersistentDataContainer().has(key, PersistentDataType.BYTE)) continue;
      // Slots 0 to 8 are the hotbar, so the tool is just selected; e.g. slot 20 is emptied and its
      // stack moved to the hand by giveToHandAt.
      if (i < 9) inv.setHeldItemSlot(i); // ホットバーに あれば そこを えらぶ
      else {
        inv.setItem(i, null);
        qp.giveToHandAt(p, st, java.util.Set.of());
      }
      p.sendTitle("§e" + item.emoji() + " " + QuestPlugin.plainJa(item.nameJa()),
          "もう もって いました。手に もたせました",
          5, 50, 10);
      return "had";
    }
    // With no marked copy anywhere, a new one is given without charging stars.
    qp.giveShopItem(item);
    return "new";
  }
}
