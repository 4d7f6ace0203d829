/*
 * Serves the JSON endpoints behind the tablet's guide, dex, farm, factory, shipping and cooking
 * pages, all reading and changing state held on the shared QuestPlugin. Handlers that touch the
 * world hand a lambda to qp.schedule. Those that must report a result carry the JSON back through
 * a CompletableFuture and QuestPlugin.waitFor, with a fallback reply. The others answer at once
 * and let the scheduled work run later. Every reply is assembled by hand with StringBuilder and
 * QuestPlugin.esc. The ship and cook handlers call rollShipDay before reading or changing the pick
 * or the daily allowances.
 */
package com.ralvilia.quest;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * HTTP handlers for the farm, factory, shipping, cooking and habitat-guide pages.
 */
final class FarmRoutes {
    /**
     * Only the static handlers are used, so the class is never instantiated.
     */
    private FarmRoutes() {}

    /** Starts a habitat guide toward the place where the requested creature lives. */
    static void handleFishGuide(QuestPlugin qp, HttpExchange ex) throws IOException {
        // The whole request body, decoded as UTF-8 and trimmed, is the creature key, such as a
        // lower-cased entity name.
        String key = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        HabitatGuide.Place place = HabitatGuide.of(key);
        // An unknown key is refused here, before any work is scheduled, with a JSON reason shown
        // to the player.
        if (place == null) {
            QuestPlugin.respond(ex, 200, "application/json; charset=utf-8",
                "{\"ok\":false,\"why\":\"この ｜生《い》きものは ｜案内《あんない》 できません\"}");
            return;
        }
        // The scheduled lambda completes this future with the reply text, which lets the HTTP
        // thread return the real outcome.
        CompletableFuture<String> f = new CompletableFuture<>();
        qp.schedule(() -> {
            // Only the first player in the online collection is considered; this handler never
            // looks at any other player.
            Player p = Bukkit.getOnlinePlayers().stream().findFirst().orElse(null);
            if (p == null) {
                f.complete("{\"ok\":false,\"why\":\"マイクラに ｜入《はい》ってから ｜押《お》してください\"}");
            } else if (p.getWorld().getEnvironment() != World.Environment.NORMAL) {
                f.complete("{\"ok\":false,\"why\":\"もとの ｜世界《せかい》に ｜戻《もど》ってから ｜押《お》してください\"}");
            } else if (!QuestPlugin.guideWorld(p.getWorld())) {
                f.complete("{\"ok\":false,\"why\":\"この ｜世界《せかい》では ｜案内《あんない》 できません\"}");
            } else {
                // The guide starts before the future completes, so an "ok":true reply means the
                // guide timer has already been set up.
                startGuide(qp, p, key, place);
                f.complete("{\"ok\":true,\"place\":\"" + QuestPlugin.esc(place.icon() + " " + place.ruby()) + "\"}");
            }
        });
        // If waitFor does not get the lambda's answer, the client receives the "press again"
        // fallback instead.
        QuestPlugin.respond(ex, 200, "application/json; charset=utf-8", QuestPlugin.waitFor(f, "{\"ok\":false,\"why\":\"もう いちど おしてください\"}"));
    }

    /** Fish dex: catch counts per fish kind, plus a habitat hint where one is known. */
    static void handleFishDex(QuestPlugin qp, HttpExchange ex) throws IOException {
        Map<String, Integer> got;
        // The counts are copied while holding the plugin's monitor, so the loop below iterates a
        // private snapshot without keeping the lock.
        synchronized (qp) { got = new HashMap<>(qp.fishCount); }
        StringBuilder sb = new StringBuilder("{\"fish\":[");
        boolean first = true; int kinds = 0, total = 0;
        // Because the flag is read once here, every fish in one response is either given a guide
        // hint or not.
        boolean guideOk = qp.guideSeedOk;   // read once for the whole list
        for (EntityType t : MagicRod.DEX) {
            // Counts are keyed by the upper-case enum name, while the JSON "key" sent below is the
            // lower-cased form.
            int n = got.getOrDefault(t.name(), 0);
            if (n > 0) kinds++;
            total += n;
            sb.append(first ? "" : ",").append("{\"key\":\"").append(QuestPlugin.esc(t.name().toLowerCase()))
              .append("\",\"icon\":\"").append(QuestPlugin.esc(MagicRod.icon(t)))
              .append("\",\"en\":\"").append(QuestPlugin.esc(MagicRod.en(t)))
              .append("\",\"ja\":\"").append(QuestPlugin.esc(MagicRod.ja(t)))
              .append("\",\"n\":").append(n).append(",\"got\":").append(n > 0);
            // HabitatGuide is looked up with the same lower-case key that handleFishGuide receives
            // back from the client.
            HabitatGuide.Place gp = guideOk ? HabitatGuide.of(t.name().toLowerCase()) : null;
            if (gp != null) sb.append(",\"guide\":\"").append(QuestPlugin.esc(gp.icon() + " " + gp.ruby())).append('"');
            sb.append('}');
            first = false;
        }
        // "got" counts kinds caught at least once, and "total" counts every catch. For example, 3
        // cod and 0 salmon give got 1 and total 3.
        sb.append("],\"got\":").append(kinds).append(",\"all\":").append(MagicRod.DEX.size())
          .append(",\"total\":").append(total).append('}');
        QuestPlugin.respond(ex, 200, "application/json; charset=utf-8", sb.toString());
    }

    /** Animal dex: every listed animal with its stars, whether it was seen, and a habitat hint. */
    static void handleAnimalDex(QuestPlugin qp, HttpExchange ex) throws IOException {
        Set<String> got;
        // The seen set is copied under the plugin's monitor, as the fish counts are, so membership
        // tests below use a snapshot.
        synchronized (qp) { got = new HashSet<>(qp.animalSeen); }
        StringBuilder sb = new StringBuilder("{\"animals\":[");
        boolean first = true; int kinds = 0;
        for (AnimalDex.Animal a : AnimalDex.ALL) {
            boolean g = got.contains(a.key());
            if (g) kinds++;
            sb.append(first ? "" : ",").append("{\"key\":\"").append(QuestPlugin.esc(a.key()))
              .append("\",\"icon\":\"").append(QuestPlugin.esc(a.icon()))
              .append("\",\"en\":\"").append(QuestPlugin.esc(a.en()))
              .append("\",\"ja\":\"").append(QuestPlugin.esc(a.ruby()))
              .append("\",\"star\":").append(a.stars())
              .append(",\"got\":").append(g);
            // The hint field is left out entirely when an animal has none, rather than being sent
            // as null.
            if (a.hint() != null) sb.append(",\"hint\":\"").append(QuestPlugin.esc(a.hint())).append('"');
            // Unlike the fish dex, guideSeedOk is read again for every animal here.
            HabitatGuide.Place gp = qp.guideSeedOk ? HabitatGuide.of(a.key()) : null;
            if (gp != null) sb.append(",\"guide\":\"").append(QuestPlugin.esc(gp.icon() + " " + gp.ruby())).append('"');
            sb.append('}');
            first = false;
        }
        // "have": whether the ikimononote item is owned
        sb.append("],\"got\":").append(kinds).append(",\"all\":").append(AnimalDex.ALL.size())
          .append(",\"have\":").append(qp.owned.getOrDefault("ikimononote", 0) > 0).append('}');
        QuestPlugin.respond(ex, 200, "application/json; charset=utf-8", sb.toString());
    }

    /** Farm reference page: zones, plants, the compounds that help the field, cook recipes,
     *  breeds, plus the current field / tank / hive / factory state. */
    static void handleFarmPlants(QuestPlugin qp, HttpExchange ex) throws IOException {
        // Sections are emitted in a fixed order: zones, plants, compounds, cooks, breeds, then the
        // scalar and state fields.
        StringBuilder sb = new StringBuilder("{\"zones\":[");
        for (int i = 0; i < Farm.ZONES.length; i++) {
            Farm.Zone z = Farm.ZONES[i];
            if (i > 0) sb.append(',');
            sb.append("{\"key\":\"").append(QuestPlugin.esc(z.key())).append("\",\"icon\":\"")
              .append(QuestPlugin.esc(z.icon())).append("\",\"name\":\"").append(QuestPlugin.esc(z.name()))
              .append("\",\"hint\":\"").append(QuestPlugin.esc(z.hint())).append("\"}");
        }
        sb.append("],\"plants\":[");
        for (int i = 0; i < Farm.PLANTS.length; i++) {
            Farm.Plant p = Farm.PLANTS[i];
            if (i > 0) sb.append(',');
            sb.append("{\"key\":\"").append(QuestPlugin.esc(p.key())).append("\",\"icon\":\"")
              .append(QuestPlugin.esc(p.icon())).append("\",\"name\":\"").append(QuestPlugin.esc(p.name()))
              .append("\",\"zone\":\"").append(QuestPlugin.esc(p.zone()))
              .append("\",\"note\":\"").append(QuestPlugin.esc(p.note())).append("\"}");
        }
        sb.append("],\"compounds\":[");
        // Each row holds a compound key, an icon, what the compound does and why it helps the
        // field. Only the key is looked up in Elements; the other three columns are copied into
        // the output.
        String[][] use = {
            { "water", "💧", "｜水《みず》を ひく", "｜畑《はたけ》を ｜自分《じぶん》で ｜広《ひろ》げられる" },
            { "nh3",   "🌱", "すぐ ｜実《みの》らせる", "1｜日《にち》 ｜待《ま》たなくても きょう ｜収穫《しゅうかく》できる" },
        };
        for (int i = 0; i < use.length; i++) {
            Elements.Compound c = Elements.compound(use[i][0]);
            // A compound key that Elements does not know is skipped silently.
            if (c == null) continue;
            if (i > 0) sb.append(',');
            sb.append("{\"key\":\"").append(QuestPlugin.esc(c.key())).append("\",\"formula\":\"")
              .append(QuestPlugin.esc(c.formula())).append("\",\"name\":\"").append(QuestPlugin.esc(c.name()))
              .append("\",\"icon\":\"").append(use[i][1]).append("\",\"does\":\"")
              .append(QuestPlugin.esc(use[i][2])).append("\",\"why\":\"")
              .append(QuestPlugin.esc(use[i][3])).append("\"}");
        }
        sb.append("],\"cooks\":[");
        boolean first = true;
        // A first flag is used here because cooks() is iterated directly rather than by index.
        for (Farm.Cook c : Farm.cooks()) {
            if (!first) sb.append(',');
            first = false;
            sb.append("{\"key\":\"").append(QuestPlugin.esc(c.key())).append("\",\"icon\":\"")
              .append(QuestPlugin.esc(c.icon())).append("\",\"name\":\"").append(QuestPlugin.esc(c.name()))
              .append("\",\"cat\":\"").append(QuestPlugin.esc(c.cat()))
              .append("\",\"rate\":").append(c.rate())
              .append(",\"worth\":").append(c.worth())
              .append(",\"need\":[");
            boolean f2 = true;
            for (Map.Entry<String, Integer> e : c.need().entrySet()) {
                // An ingredient that is not a known ship product still appears, with an empty icon
                // and its raw key as the name.
                Farm.Ship m = Farm.ship(e.getKey());
                if (!f2) sb.append(',');
                f2 = false;
                sb.append("{\"key\":\"").append(QuestPlugin.esc(e.getKey()))
                  .append("\",\"icon\":\"").append(QuestPlugin.esc(m == null ? "" : m.icon()))
                  .append("\",\"name\":\"").append(QuestPlugin.esc(m == null ? e.getKey() : m.name()))
                  .append("\",\"unit\":\"").append(QuestPlugin.esc(Farm.unitRuby(e.getKey()))).append('"')
                  .append(",\"n\":").append(e.getValue()).append('}');
            }
            sb.append("]}");
        }
        sb.append("],\"breeds\":[");
        for (int i = 0; i < QuestPlugin.BREEDS.size(); i++) {
            QuestPlugin.Breed b = QuestPlugin.BREEDS.get(i);
            if (i > 0) sb.append(',');
            sb.append("{\"icon\":\"").append(QuestPlugin.esc(b.icon()))
              .append("\",\"name\":\"").append(QuestPlugin.esc(b.name()))
              .append("\",\"unit\":\"").append(QuestPlugin.esc(b.unit()))
              .append("\",\"food\":\"").append(QuestPlugin.esc(b.food())).append("\"}");
        }
        // growMin is sent as the constant 20, not read from the farm.
        sb.append("],\"animalMax\":").append(QuestPlugin.ANIMAL_MAX)
          .append(",\"growMin\":").append(20)
          .append(",\"built\":").append(qp.farm != null && qp.farm.origin() != null)
          .append(",\"field\":").append(farmFieldJson(qp))
          .append(",\"tank\":").append(farmTankJson(qp))
          .append(",\"hive\":").append(farmHiveJson(qp))
          .append(",\"factory\":").append(farmShipJson(qp))
          .append('}');
        QuestPlugin.respond(ex, 200, "application/json; charset=utf-8", sb.toString());
    }

    /** Teleports the online player to the farm entrance after refreshing the farm. */
    static void handleFarmGoto(QuestPlugin qp, HttpExchange ex) throws IOException {
        // The online check runs on the HTTP thread, and the reply is "ok":true as soon as the work
        // is scheduled, before any teleport happens.
        if (!qp.anyoneOnline()) { QuestPlugin.respond(ex, 200, "application/json; charset=utf-8", "{\"ok\":false,\"error\":\"noplayer\"}"); return; }
        qp.schedule(() -> {
            if (qp.farm == null) return;
            // The entrance is read before the refresh steps run, so the teleport goes to the
            // location that existed at this point.
            Location at = qp.farm.entrance();
            // refresh the farm before the player arrives: field, bees, day growth, chests, planted count
            qp.farm.retillField();
            qp.farm.ensureBees();
            qp.farm.advanceIfNewDay();
            qp.farm.stockChests();
            qp.farm.countPlanted();
            qp.saveFarm();
            Player p = Bukkit.getOnlinePlayers().stream().findFirst().orElse(null);
            if (p != null && at != null) {
                // farm mission (4) still open: look down at the field and get help with the seeds
                boolean msnFarm = !qp.missionClosed && !qp.missionDoneNow().contains(4);
                if (msnFarm) at.setPitch(40f);   // look down at the field
                p.teleport(at);
                // The arrival time is stored under "farm" in milliseconds, for whatever code reads
                // missionArrived.
                qp.missionArrived.put("farm", System.currentTimeMillis());
                if (msnFarm) {
                    missionFarmHelp(qp, p);
                } else {
                    // The arguments are title fade-in, stay and fade-out in ticks: 5, 90 and 12,
                    // about 5.35 seconds in all.
                    p.sendTitle("§a🌾 のうじょう", "たねは チェストの 中", 5, 90, 12);
                    p.sendMessage("§a🌾 §7たねを もって じめんを §f右クリック§7。そだつのは §fつぎの 日§7（くわしくは タブレットの 🌾のうじょう）");
                }
                // Stuck-crop labels are shown on every farm visit, whether or not the mission help
                // was given.
                markStuck(qp, p);
            }
        });
        QuestPlugin.respond(ex, 200, "application/json; charset=utf-8", "{\"ok\":true}");
    }

    /** Teleports the online player to the factory entrance after making sure its machines stand. */
    static void handleFactoryGoto(QuestPlugin qp, HttpExchange ex) throws IOException {
        // As with the farm, the reply is sent immediately; a missing factory makes the scheduled
        // work do nothing.
        if (!qp.anyoneOnline()) { QuestPlugin.respond(ex, 200, "application/json; charset=utf-8", "{\"ok\":false,\"error\":\"noplayer\"}"); return; }
        qp.schedule(() -> {
            if (qp.factory == null) return;
            Location at = qp.factory.entrance();
            // The lever and cook machine are ensured and the factory drained before saving, so the
            // saved state includes these repairs.
            qp.factory.ensureLever();
            qp.factory.ensureCookMachine();
            qp.factory.drain();
            qp.saveFactory();
            Player p = Bukkit.getOnlinePlayers().stream().findFirst().orElse(null);
            if (p != null && at != null) {
                p.teleport(at);
                p.sendTitle("§a🏭 こうじょう", "おくの §e🔴レバー§f を §e右クリック", 5, 90, 12);
                p.sendMessage("§a🏭 §7おくの §e🔴レバー§7 を §f右クリック");
                markStuck(qp, p);
            }
        });
        QuestPlugin.respond(ex, 200, "application/json; charset=utf-8", "{\"ok\":true}");
    }

    /** Expands the field; a player standing inside the farm is moved back to the entrance. */
    static void handleFarmExpand(QuestPlugin qp, HttpExchange ex) throws IOException {
        CompletableFuture<String> f = new CompletableFuture<>();
        qp.schedule(() -> {
            // A farm with no origin yet reports notbuilt and is not expanded.
            if (qp.farm == null || qp.farm.origin() == null) { f.complete("{\"ok\":false,\"why\":\"notbuilt\"}"); return; }
            // expand() reports success, and only a successful expansion is saved or moves the
            // player.
            boolean ok = qp.farm.expand();
            if (ok) qp.saveFarm();
            Player p = Bukkit.getOnlinePlayers().stream().findFirst().orElse(null);
            // Only a player standing inside the farm after a successful expansion is sent to the
            // entrance and told the new size.
            if (ok && p != null && qp.farm.inside(p.getLocation())) {
                p.teleport(qp.farm.entrance());
                p.sendMessage("§a🌾 §fはたけが ひろがりました§7 — いまの ひろさ " + qp.farm.fieldW() + "×" + qp.farm.fieldD() + " マス");
            }
            // The field JSON reflects the size after the expansion attempt, whether it succeeded
            // or not.
            f.complete("{\"ok\":" + ok + ",\"field\":" + farmFieldJson(qp) + "}");
        });
        QuestPlugin.respond(ex, 200, "application/json; charset=utf-8", QuestPlugin.waitFor(f, "{\"ok\":false}"));
    }

    /** Resets the farm and saves it. */
    static void handleFarmReset(QuestPlugin qp, HttpExchange ex) throws IOException {
        // The reset and save are fire-and-forget; the client gets "ok":true without waiting for
        // them.
        qp.schedule(() -> { if (qp.farm != null) { qp.farm.resetFarm(); qp.saveFarm(); } });
        QuestPlugin.respond(ex, 200, "application/json; charset=utf-8", "{\"ok\":true}");
    }

    /** Ship pick: a key toggles one product, "*" picks every product that still fits
     *  today's allowance, "" clears the pick. The ship day is rolled first. */
    static void handleFarmPick(QuestPlugin qp, HttpExchange ex) throws IOException {
        // An empty body clears the pick, "*" selects all fitting products, and any other text is
        // treated as a product key.
        String key = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        // The day rolls over before any allowance is read, so shipLeft below reflects today's
        // limits.
        qp.rollShipDay();
        if ("*".equals(key)) {
            // pick every product that can still ship something today
            qp.shipPick.clear();
            // The pick is rebuilt from scratch. Each product is kept only if planItems finds at
            // least one item fitting its category's remaining allowance. With no farm the pick
            // stays empty.
            if (qp.farm != null) for (Farm.Ship pl : Farm.shippables()) {
                int budget = qp.shipLeft(pl.cat());
                if (qp.farm.planItems(pl.key(), budget) > 0) qp.shipPick.add(pl.key());
            }
        } else if (key.isEmpty()) {
            qp.shipPick.clear();
        } else if (Farm.shipRate(key) > 0) {
            // Removing a product from the pick skips the allowance check that adding it goes
            // through.
            if (qp.shipPick.contains(key)) qp.shipPick.remove(key);
            else {
                String cat = Farm.shipCat(key);
                // Both budget and fitItems are needed: budget says whether the category has room,
                // and fitItems says whether this product's items fit into that room.
                int budget = qp.shipLeft(cat), fitItems =
                    qp.farm == null ? 0 : qp.farm.planItems(key, budget);
                if (budget <= 0 || fitItems <= 0) {
                    // refuse and tell the client why: allowance spent ("cap") or nothing fits ("nofit")
                    int per = Farm.shipWorth(key) * Farm.shipMult(key);
                    QuestPlugin.respond(ex, 200, "application/json; charset=utf-8",
                        "{\"ok\":false,\"full\":\"" + QuestPlugin.esc(cat) + "\"" +
                        ",\"left\":" + budget + ",\"per\":" + per +
                        ",\"why\":\"" + (budget <= 0 ? "cap" : "nofit") + "\"" +
                        ",\"pick\":" + qp.pickJson() + "}");
                    return;
                }
                // A product is added only after passing both checks, so every single-key addition
                // fits at the moment it is made.
                qp.shipPick.add(key);
            }
        }
        QuestPlugin.respond(ex, 200, "application/json; charset=utf-8", "{\"ok\":true,\"pick\":" + qp.pickJson() + "}");
    }

    /** Cook pick: "key" picks a recipe, "key +honey" picks it with honey (twice the count);
     *  an empty key or the current pick again clears it. A recipe with no ingredients
     *  on hand is refused with "need", honey without enough honey with "nohoney". */
    static void handleFarmCook(QuestPlugin qp, HttpExchange ex) throws IOException {
        String key = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        qp.rollShipDay();
        // The suffix " +honey" is exactly 7 characters, so "pancake +honey" becomes "pancake" with
        // honey set to true.
        boolean honey = key.endsWith(" +honey");
        if (honey) key = key.substring(0, key.length() - 7).trim();
        // The pick is cleared only when both the key and the honey flag match. Sending the same
        // recipe with the other honey setting falls through and re-picks it.
        if (key.isEmpty() || (key.equals(qp.cookPick) && honey == qp.cookHoney)) {
            qp.cookPick = ""; qp.cookHoney = false;   // toggle off
        } else {
            Farm.Cook c = Farm.cookOf(key);
            // An unknown recipe, or a missing farm, is refused with "no" before any stock is
            // checked.
            if (c == null || qp.farm == null) { QuestPlugin.respond(ex, 200, "application/json; charset=utf-8", "{\"ok\":false,\"why\":\"no\"}"); return; }
            // cookMax is how many of this recipe the farm's stock allows; zero or less means an
            // ingredient is short.
            int max = qp.farm.cookMax(key);
            if (max <= 0) {
                // The missing ingredient key is turned into its ship name. A null key becomes an
                // empty "miss" string.
                String miss = qp.farm.cookMissing(key);
                QuestPlugin.respond(ex, 200, "application/json; charset=utf-8",
                    "{\"ok\":false,\"why\":\"need\",\"miss\":\"" + QuestPlugin.esc(miss == null ? "" : Farm.shipName(miss)) + "\"}");
                return;
            }
            // The honey check runs after the ingredient check, so a recipe that lacks ingredients
            // reports "need" even when honey was also requested.
            if (honey && !qp.farm.canHoney()) {
                QuestPlugin.respond(ex, 200, "application/json; charset=utf-8", "{\"ok\":false,\"why\":\"nohoney\"}");
                return;
            }
            qp.cookPick = key; qp.cookHoney = honey;
            QuestPlugin.respond(ex, 200, "application/json; charset=utf-8",
                "{\"ok\":true,\"cookPick\":\"" + QuestPlugin.esc(key) + "\",\"n\":" + (honey ? max * 2 : max) + ",\"honey\":" + honey + "}");
            return;
        }
        QuestPlugin.respond(ex, 200, "application/json; charset=utf-8", "{\"ok\":true,\"cookPick\":\"\"}");
    }

    private static void startGuide(QuestPlugin qp, Player p, String key, HabitatGuide.Place place) {
        // Any running guide is stopped first, so only one guide timer exists. Its state is then
        // reset to zero seconds, with guideAfter set to -1.
        qp.stopGuide();
        qp.guideFish = key; qp.guidePlace = place; qp.guideSecs = 0; qp.guideAfter = -1;
        // The title shows the place name and the creature's Japanese name from fishJa, with a
        // 60-tick stay.
        p.sendTitle("§e🧭 " + place.name() + "へ",
            "§f" + QuestPlugin.fishJa(key) + "が すむ ばしょ。上の やじるしの ほうへ",
            5, 60, 12);
        // The guide ticks every 20 ticks, the first time after 20.
        qp.guideTask = qp.getServer().getScheduler().runTaskTimer(qp, qp::guideTick, 20L, 20L);
    }

    private static String farmShipJson(QuestPlugin qp) {
        // Because this helper rolls the ship day itself, the farm page's "factory" section reports
        // today's allowances.
        qp.rollShipDay();   // roll the ship day before reporting allowances
        int stock = qp.farm == null ? 0 : qp.farm.unsoldCount();
        int can = qp.farm == null ? 0 : qp.farm.shippableStars();
        // "left" is the crop allowance only, and it is the one used for "pay" below.
        int left = qp.shipLeft("crop");
        qp.shipLeft("fish"); qp.shipLeft("animal");
        // "here" is true when a factory exists and at least one online player stands inside it.
        boolean here = qp.sync(() -> qp.factory != null
            && Bukkit.getOnlinePlayers().stream().anyMatch(p -> qp.factory.inside(p.getLocation())), false);
        // per-product rates, stock and planned use
        StringBuilder rates = new StringBuilder("[");
        boolean first = true;
        for (Farm.Ship pl : Farm.shippables()) {
            int budget = qp.shipLeft(pl.cat());
            // "mult" is the product's worth times its multiplier, while "hot" marks a multiplier
            // above 1; for example, worth 2 at ×2 gives mult 4 and hot true.
            rates.append(first ? "" : ",")
                .append("{\"key\":\"").append(QuestPlugin.esc(pl.key()))
                .append("\",\"icon\":\"").append(QuestPlugin.esc(pl.icon()))
                .append("\",\"name\":\"").append(QuestPlugin.esc(pl.name()))
                .append("\",\"cat\":\"").append(QuestPlugin.esc(pl.cat()))
                .append("\",\"unit\":\"").append(QuestPlugin.esc(Farm.unitRuby(pl.key()))).append('"')
                .append(",\"per\":").append(pl.rate())
                .append(",\"mult\":").append(pl.worth() * Farm.shipMult(pl.key()))
                .append(",\"worth\":").append(pl.worth())
                .append(",\"cook\":").append(Farm.isCook(pl.key()))
                .append(",\"hot\":").append(Farm.shipMult(pl.key()) > 1)
                .append(",\"have\":").append(qp.farm == null ? 0 : qp.farm.unsold().getOrDefault(pl.key(), 0))
                .append(",\"stars\":").append(qp.farm == null ? 0 : qp.farm.shippableStars(pl.key()))
                .append(",\"need\":").append(qp.farm == null ? 0 : qp.farm.toNextStar(pl.key()))
                // items of this product the current pick would ship within the allowance
                .append(",\"use\":").append(qp.farm == null || !qp.shipPick.contains(pl.key()) ? 0
                    : qp.farm.planItems(pl.key(), budget));
            rates.append('}');
            first = false;
        }
        rates.append(']');
        // plan totals summed over all ship categories: [stars, items]
        int[] plan = { 0, 0 };
        // The plan runs once for each ship category, with that category's remaining allowance, and
        // the [stars, items] pairs are summed; for example, crop [3,12] plus fish [1,4] gives
        // [4,16].
        if (qp.farm != null) for (String cat : QuestPlugin.SHIP_CATS) {
            int[] q = qp.farm.plan(qp.shipPick, cat, qp.shipLeft(cat));
            plan[0] += q[0]; plan[1] += q[1];
        }
        StringBuilder bd = new StringBuilder("[");
        boolean bf = true;
        // Picked products whose planned count is zero are left out, so planList names only what
        // would actually ship.
        for (Farm.Ship pl : Farm.shippables()) {   // picked products that will actually ship
            if (qp.farm == null || !qp.shipPick.contains(pl.key())) continue;
            int use = qp.farm.planItems(pl.key(), qp.shipLeft(pl.cat()));
            if (use <= 0) continue;
            if (!bf) bd.append(',');
            bf = false;
            bd.append("{\"icon\":\"").append(QuestPlugin.esc(pl.icon()))
              .append("\",\"name\":\"").append(QuestPlugin.esc(pl.name()))
              .append("\",\"unit\":\"").append(QuestPlugin.esc(Farm.unitRuby(pl.key())))
              .append("\",\"use\":").append(use).append('}');
        }
        bd.append(']');
        // "pay" is the shippable stars capped by the crop allowance; for example, can 7 with 5
        // left gives pay 5.
        return "{\"rates\":" + rates + ",\"planStars\":" + plan[0] + ",\"planItems\":" + plan[1]
            + ",\"planList\":" + bd + ",\"hot\":" + qp.hotJson() + ",\"stock\":" + stock
            + ",\"can\":" + can + ",\"pay\":" + Math.min(can, left) + ",\"need\":"
            + (qp.farm == null ? 0 : qp.farm.toNextStar())
            + ",\"here\":" + here + ",\"pick\":" + qp.pickJson()
            + ",\"today\":" + qp.shippedIn("crop") + ",\"cap\":" + QuestPlugin.SHIP_CAP
            + ",\"fishToday\":" + qp.shippedIn("fish") + ",\"fishCap\":" + QuestPlugin.FISH_CAP
            + ",\"animalToday\":" + qp.shippedIn("animal") + ",\"animalCap\":" + QuestPlugin.ANIMAL_CAP
            + ",\"cook\":" + qp.cookJson()
            + ",\"curing\":" + qp.curingJson()
            + ",\"cookPick\":\"" + QuestPlugin.esc(qp.cookPick) + "\""
            + ",\"cookHoney\":" + qp.cookHoney
            + ",\"honey\":" + (qp.farm == null ? 0 : qp.farm.stock("honey"))
            + "}";
    }

    /** Field size, planting and level as JSON, or null when there is no farm. */
    private static String farmFieldJson(QuestPlugin qp) {
        // The string "null" is returned, so the caller can splice it straight into JSON as a
        // literal null.
        if (qp.farm == null) return "null";
        return "{\"w\":" + qp.farm.fieldW() + ",\"d\":" + qp.farm.fieldD()
            + ",\"tiles\":" + qp.farm.plantable() + ",\"planted\":" + qp.farm.planted()
            + ",\"level\":" + qp.farm.level() + ",\"max\":" + qp.farm.maxLevel()
            + ",\"built\":" + (qp.farm.origin() != null) + "}";
    }

    /** The tank's water, food and fish stock as JSON, or null when there is no farm. */
    private static String farmTankJson(QuestPlugin qp) {
        if (qp.farm == null) return "null";
        // Every tank figure comes from the same Tank object, taken once.
        Farm.Tank t = qp.farm.tank();
        return "{\"water\":" + t.water() + ",\"food\":" + t.food() + ",\"fish\":" + t.fish()
            + ",\"eggs\":" + t.eggs() + ",\"adults\":" + t.adults() + ",\"room\":" + t.room() + "}";
    }

    /** The hive's nests, level, bees and flowers as JSON, or null when there is no farm. */
    private static String farmHiveJson(QuestPlugin qp) {
        if (qp.farm == null) return "null";
        // Every hive figure comes from the single Hive object taken here.
        Farm.Hive h = qp.farm.hive();
        return "{\"nests\":" + h.nests() + ",\"level\":" + h.level() + ",\"bees\":" + h.bees()
            + ",\"flowers\":" + h.flowers() + "}";
    }

    /** Labels the spots where nothing grew and tells the player how many there are. */
    private static void markStuck(QuestPlugin qp, Player p) {
        // Nothing is shown when there is no farm or when no spot is stuck.
        if (qp.farm == null) return;
        List<Location> spots = qp.farm.stuckSpots();
        if (spots.isEmpty()) return;
        for (Location l : spots)
            qp.floatLabel(l.clone().add(0.5, 1.1, 0.5), "§e🌱 そだたなかった", 400L);
        // The count in the message is the number of stuck spots, the same spots that were just
        // labelled.
        p.sendMessage("§e🌱 そだたなかった ものが " + spots.size()
            + "か所 あります。§7ばしょが あっているか、タブレットの 🌾のうじょう で たしかめよう");
    }

    /** Farm mission help: hands out seeds if the player has none, explains planting,
     *  and makes the seed chest sparkle for a while. */
    private static void missionFarmHelp(QuestPlugin qp, Player p) {
        // seeds are handed out only when the player carries none
        boolean had = p.getInventory().contains(Material.WHEAT_SEEDS);
        // A player who already carries wheat seeds gets no new stack, only the instructions.
        if (!had) {
            ItemStack seeds = new ItemStack(Material.WHEAT_SEEDS, 16);
            ItemMeta im = seeds.getItemMeta();
            if (im != null) {
                // The legacy § name is converted to a component, and italics are turned off
                // because custom item names otherwise render italic.
                im.displayName(LegacyComponentSerializer.legacySection().deserialize("§f🌾 ムギ")
                    .decoration(TextDecoration.ITALIC, false));
                seeds.setItemMeta(im);
            }
            // giveToHand receives the 16 named seeds; the title below then says the seeds were
            // handed over.
            qp.giveToHand(p, seeds);
        }
        p.sendTitle("§a🌾 のうじょう",
            had ? "§fたねを もって はたけの つちを 右クリック"
                : "§fたねを 手に わたしました", 5, 90, 12);
        p.sendMessage("§a🌾 §fてに もった たねで §eはたけの つち§fを §e右クリック§7"
            + "（もっと ほしい ときは めのまえの きらきら チェスト）");
        // The sparkle is skipped when there is no farm, no seed chest, or the chest's world is
        // unloaded.
        Location c = qp.farm != null ? qp.farm.seedChest() : null;
        if (c != null && c.getWorld() != null) {
            Location spot = c.clone().add(0.5, 1.1, 0.5);
            // The counter sits in a one-element array so that the lambda can change it.
            int[] n = {0};
            // The first burst comes after 10 ticks and then one burst every 20 ticks.
            qp.getServer().getScheduler().runTaskTimer(qp, t -> {   // 60 bursts, one per second, over the seed chest
                // The task cancels itself on the 61st run, which leaves 60 bursts. It also cancels
                // early if the world disappears.
                if (++n[0] > 60 || spot.getWorld() == null) { t.cancel(); return; }
                spot.getWorld().spawnParticle(Particle.HAPPY_VILLAGER, spot, 6, 0.3, 0.3, 0.3, 0);
                // A second, smaller END_ROD effect rises half a block above the green burst.
                spot.getWorld().spawnParticle(Particle.END_ROD, spot.clone().add(0, 0.5, 0), 2, 0.1, 0.4, 0.1, 0.01);
            }, 10L, 20L);
        }
    }
}
