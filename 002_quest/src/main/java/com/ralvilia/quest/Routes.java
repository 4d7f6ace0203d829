/*
 * Registers every web route on the plugin and serves the page and the talk endpoints. install
 * wraps each static handler, which takes both the plugin and the exchange, into an exchange-only
 * lambda and passes it to qp.ctx or qp.post, so the gate and method checks in those calls run
 * before any handler does. handleStatic answers the page files from the jar. handleTalkState and
 * handleTalkStart pass through to the plugin's scripted-talk state. handleAiTalk relays to an
 * outside AI server, caches that server's scene list on the plugin and queues the in-world effects
 * of each reply.
 */
package com.ralvilia.quest;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * The route table of the web UI: every handler of the *Routes classes, each path once, through
 * {@code qp.ctx} (origin and login gate) or {@code qp.post} (the same, POST only, for handlers that
 * read a body without checking the method). The paths that must work before sign-in are exactly
 * the free ones of the gate ({@code /}, {@code /auth/*}, {@code /alive}, {@code /leaving},
 * {@code /netinfo}, {@code /ping}, {@code /spellkeys}, {@code /tex/*.png}); the rest live under
 * {@code /api/}. Also the page itself and the talk entries.
 */
final class Routes {

    private Routes() {}

    /** A handler of the *Routes classes. */
    private interface Handler {
        /**
         * Matches the method references of the *Routes classes, whose handlers take the plugin as
         * well as the exchange; get and post close over the plugin to fit the exchange-only
         * handler that ctx and post expect.
         */
        void handle(QuestPlugin qp, HttpExchange ex) throws IOException;
    }

    /**
     * Registered through ctx, which does not limit the method, so a "get" route also takes POST;
     * handleAiTalk depends on this, answering GET with the scene list and POST with a turn of
     * talk.
     */
    private static void get(QuestPlugin qp, String path, Handler h) { qp.ctx(path, ex -> h.handle(qp, ex)); }

    /**
     * For handlers that read the request body without looking at the method; registering them here
     * keeps a GET from reaching them.
     */
    private static void post(QuestPlugin qp, String path, Handler h) { qp.post(path, ex -> h.handle(qp, ex)); }

    /**
     * Each path is registered exactly once. The server matches contexts by prefix, so "/tex/" and
     * "/api/town" also catch the longer paths under them, and their handlers split those paths
     * themselves.
     */
    static void install(QuestPlugin qp) {
        // "/" is also where every unregistered path lands; handleStatic answers those 404.
        get(qp, "/", Routes::handleStatic);

        // sign-in, settings, network, leaving, quitting
        get(qp, "/auth/state", AuthRoutes::handleAuthState);
        get(qp, "/auth/login", AuthRoutes::handleAuthLogin);
        get(qp, "/auth/logout", AuthRoutes::handleAuthLogout);
        get(qp, "/netinfo", AuthRoutes::handleNetInfo);
        get(qp, "/leaving", AuthRoutes::handleLeaving);
        get(qp, "/api/settings", AuthRoutes::handleSetting);
        post(qp, "/api/tablet/on", AuthRoutes::handleTabletOn);
        get(qp, "/api/quit", AuthRoutes::handleQuit);
        get(qp, "/api/sso", (q, ex) -> {
            // The app name comes from the query string; an unknown or missing app gives a null
            // base from Sso.base, which handleSso receives as it is.
            String app = QuestPlugin.parseQuery(ex.getRequestURI().getQuery()).get("app");
            AuthRoutes.handleSso(q, ex, app, Sso.base(app));
        });

        // backups and the record room
        get(qp, "/api/backup-progress", BackupRoutes::handleBackupProgress);
        get(qp, "/api/backup-full", BackupRoutes::handleBackupFull);
        get(qp, "/api/backup-list", BackupRoutes::handleBackupList);
        get(qp, "/api/backup-file", BackupRoutes::handleBackupFile);
        get(qp, "/api/backup-delete", BackupRoutes::handleBackupDelete);
        get(qp, "/api/backup-restore", BackupRoutes::handleBackupRestore);
        get(qp, "/api/records", BackupRoutes::handleRecords);
        get(qp, "/api/records-diary", BackupRoutes::handleRecordsDiary);
        get(qp, "/api/records-attend", BackupRoutes::handleRecordsAttend);

        // quest, subject, English town, the daily card and the shared small routes
        get(qp, "/ping", QuestRoutes::handlePing);
        get(qp, "/alive", QuestRoutes::handleAlive);
        get(qp, "/spellkeys", QuestRoutes::handleSpellKeys);
        post(qp, "/api/level", QuestRoutes::handleLevel);
        post(qp, "/api/mode", QuestRoutes::handleMode);
        get(qp, "/api/quest/state", QuestRoutes::handleQuestState);
        post(qp, "/api/quest/level", QuestRoutes::handleQuestLevel);
        post(qp, "/api/quest/restart", QuestRoutes::handleQuestRestart);
        get(qp, "/api/quest/skip", QuestRoutes::handleQuestSkip);
        get(qp, "/api/quest/clear", QuestRoutes::handleQuestClear);
        get(qp, "/api/mission", QuestRoutes::handleMission);
        get(qp, "/api/mission/prep", QuestRoutes::handleMissionPrep);
        post(qp, "/api/mission/close", QuestRoutes::handleMissionClose);
        post(qp, "/api/subject", QuestRoutes::handleSubject);
        get(qp, "/api/en/town-reset", QuestRoutes::handleEnTownReset);
        get(qp, "/api/en/undo", QuestRoutes::handleEnUndo);
        get(qp, "/api/en/report", QuestRoutes::handleEnReport);
        get(qp, "/api/en/import", QuestRoutes::handleEnImport);
        // the action is the last segment: /api/town (list), /api/town/add|go|remove|rename
        get(qp, "/api/town", QuestRoutes::handleTown);
        get(qp, "/api/items", QuestRoutes::handleItems);
        get(qp, "/api/hint", QuestRoutes::handleHint);
        get(qp, "/api/update/close", QuestRoutes::handleUpdateClose);
        get(qp, "/api/update/state", QuestRoutes::handleUpdateState);
        get(qp, "/api/today", QuestRoutes::handleToday);
        get(qp, "/api/today/seen", QuestRoutes::handleTodaySeen);
        get(qp, "/api/today/next", QuestRoutes::handleTodayNext);
        get(qp, "/api/issues", QuestRoutes::handleIssues);
        get(qp, "/api/issue", QuestRoutes::handleIssue);

        // talks: the scripted ones and the AI partner
        get(qp, "/api/talk/state", Routes::handleTalkState);
        // POST only, because handleTalkStart reads the body as the script key without checking the
        // method.
        post(qp, "/api/talk/start", Routes::handleTalkStart);
        get(qp, "/api/talk/ai", Routes::handleAiTalk);

        // drill
        get(qp, "/api/quiz", QuizRoutes::handleQuiz);
        get(qp, "/api/quiz/next", QuizRoutes::handleQuizNext);
        post(qp, "/api/quiz/answer", QuizRoutes::handleQuizAnswer);
        get(qp, "/api/quiz/state", QuizRoutes::handleQuizState);

        // programming
        post(qp, "/api/prog/test", ProgRoutes::handleProgTest);
        post(qp, "/api/prog/step", ProgRoutes::handleProgTest);
        post(qp, "/api/prog/run", ProgRoutes::handleProgRun);
        post(qp, "/api/prog/item", ProgRoutes::handleProgItem);
        get(qp, "/api/prog/bag", ProgRoutes::handleProgBag);
        post(qp, "/api/prog/js", ProgRoutes::handleProgJs);
        get(qp, "/api/prog/task", ProgRoutes::handleProgTask);
        get(qp, "/api/prog/report", ProgRoutes::handleProgReport);
        post(qp, "/api/prog/draft", ProgRoutes::handleProgDraft);
        post(qp, "/api/prog/goto", ProgRoutes::handleProgGoto);
        get(qp, "/api/prog/demo", ProgRoutes::handleProgDemo);
        get(qp, "/api/prog/hint", ProgRoutes::handleProgHint);
        post(qp, "/api/prog/show", ProgRoutes::handleProgShow);
        get(qp, "/api/prog/reset", ProgRoutes::handleProgReset);
        get(qp, "/api/prog/town-reset", ProgRoutes::handleProgTownReset);
        get(qp, "/api/prog/works", ProgRoutes::handleProgWorks);
        post(qp, "/api/prog/save", ProgRoutes::handleProgSave);
        post(qp, "/api/prog/place", ProgRoutes::handleProgPlace);
        post(qp, "/api/prog/delwork", ProgRoutes::handleProgDelWork);
        post(qp, "/api/prog/undo", ProgRoutes::handleProgUndo);
        get(qp, "/api/prog/keep", ProgRoutes::handleProgKeep);
        get(qp, "/api/prog/home", ProgRoutes::handleProgHome);
        get(qp, "/api/prog/frame", ProgRoutes::handleProgFrame);
        get(qp, "/api/prog/capture", ProgRoutes::handleProgCapture);
        get(qp, "/api/prog/clear", ProgRoutes::handleProgClear);
        get(qp, "/api/prog/roof", ProgRoutes::handleProgRoof);
        get(qp, "/api/prog/town/state", ProgRoutes::handleProgTownState);
        get(qp, "/api/prog/town/next", ProgRoutes::handleProgTownNext);
        get(qp, "/api/prog/town/here", ProgRoutes::handleProgTownHere);
        get(qp, "/api/prog/town/flat", ProgRoutes::handleProgTownFlat);
        get(qp, "/api/prog/lib", ProgRoutes::handleProgLib);
        post(qp, "/api/prog/lib/save", ProgRoutes::handleProgLibSave);
        post(qp, "/api/prog/lib/open", ProgRoutes::handleProgLibOpen);
        post(qp, "/api/prog/lib/del", ProgRoutes::handleProgLibDel);

        // math
        get(qp, "/api/math/build", MathRoutes::handleMathBuild);
        post(qp, "/api/math/pin", MathRoutes::handleMathPin);
        get(qp, "/api/math/town-reset", MathRoutes::handleMathTownReset);
        get(qp, "/api/math/undo", MathRoutes::handleMathUndo);
        get(qp, "/api/math/next", MathRoutes::handleMathNext);
        get(qp, "/api/math/report", MathRoutes::handleMathReport);

        // science
        post(qp, "/api/rika/predict", RikaRoutes::handleRikaPredict);
        post(qp, "/api/rika/build", RikaRoutes::handleRikaBuild);
        post(qp, "/api/rika/grow", RikaRoutes::handleRikaGrow);
        post(qp, "/api/rika/power", RikaRoutes::handleRikaPower);
        get(qp, "/api/rika/inventions", RikaRoutes::handleRikaInventions);
        get(qp, "/api/rika/recipes", RikaRoutes::handleRikaRecipes);
        post(qp, "/api/rika/sample", RikaRoutes::handleRikaSample);
        get(qp, "/api/rika/shop", RikaRoutes::handleRikaShop);
        post(qp, "/api/rika/save", RikaRoutes::handleRikaSave);
        post(qp, "/api/rika/place", RikaRoutes::handleRikaPlace);
        get(qp, "/api/rika/undo", RikaRoutes::handleRikaUndo);
        post(qp, "/api/rika/delete", RikaRoutes::handleRikaDelete);
        get(qp, "/api/rika/shop-clear", RikaRoutes::handleRikaShopClear);
        get(qp, "/api/rika/shop-reset", RikaRoutes::handleRikaShopReset);
        get(qp, "/api/rika/pending", RikaRoutes::handleRikaPending);
        get(qp, "/api/rika/where", RikaRoutes::handleRikaWhere);
        get(qp, "/api/rika/goto-lab", RikaRoutes::handleRikaGotoLab);
        get(qp, "/api/rika/seen", RikaRoutes::handleRikaSeen);
        get(qp, "/api/rika/skip-check", RikaRoutes::handleRikaSkipCheck);
        post(qp, "/api/rika/synth", RikaRoutes::handleRikaSynth);
        post(qp, "/api/rika/kit", RikaRoutes::handleRikaKit);
        post(qp, "/api/rika/kit-check", RikaRoutes::handleRikaKitCheck);
        get(qp, "/api/rika/dex", RikaRoutes::handleRikaDex);
        get(qp, "/api/rika/report", RikaRoutes::handleRikaReport);

        // social studies
        get(qp, "/api/shakai/report", ShakaiRoutes::handleShakaiReport);
        get(qp, "/api/shakai/map", ShakaiRoutes::handleShakaiMap);
        get(qp, "/api/shakai/go", ShakaiRoutes::handleShakaiGo);
        post(qp, "/api/shakai/place", ShakaiRoutes::handleShakaiPlace);
        get(qp, "/api/shakai/dex", ShakaiRoutes::handleShakaiDex);
        post(qp, "/api/shakai/remove", ShakaiRoutes::handleShakaiRemove);
        get(qp, "/api/shakai/town-reset", ShakaiRoutes::handleShakaiTownReset);
        post(qp, "/api/shakai/quest/start", ShakaiRoutes::handleShakaiQuestStart);
        get(qp, "/api/shakai/quest/state", ShakaiRoutes::handleShakaiQuestState);
        post(qp, "/api/shakai/quest/answer", ShakaiRoutes::handleShakaiQuestAnswer);
        post(qp, "/api/shakai/quest/place", ShakaiRoutes::handleShakaiQuestPlace);
        get(qp, "/api/shakai/quest/stop", ShakaiRoutes::handleShakaiQuestStop);

        // stars and the shop
        get(qp, "/api/stars/log", ShopRoutes::handleStarsLog);
        get(qp, "/api/shop/list", ShopRoutes::handleShopList);
        get(qp, "/api/sync/pull", ShopRoutes::handleSyncPull);
        get(qp, "/api/shop/buy", ShopRoutes::handleShopBuy);
        get(qp, "/api/shop/pet", ShopRoutes::handleShopPet);
        post(qp, "/api/shop/undo", ShopRoutes::handleShopUndo);
        post(qp, "/api/shop/place", ShopRoutes::handleShopPlace);
        get(qp, "/api/shop/regive", ShopRoutes::handleShopRegive);

        // textures, skins, rewards
        get(qp, "/tex/", SkinRoutes::handleTex);
        get(qp, "/api/skins", SkinRoutes::handleSkins);
        post(qp, "/api/skin", SkinRoutes::handleSkin);
        get(qp, "/api/skin/img", SkinRoutes::handleSkinImg);
        get(qp, "/api/skin/preview", SkinRoutes::handleBuildPreview);
        get(qp, "/api/skin/wear", SkinRoutes::handleBuildWear);
        get(qp, "/api/reward", SkinRoutes::handleReward);

        // farm, factory, dexes
        post(qp, "/api/fish/guide", FarmRoutes::handleFishGuide);
        get(qp, "/api/fish/dex", FarmRoutes::handleFishDex);
        get(qp, "/api/animal/dex", FarmRoutes::handleAnimalDex);
        get(qp, "/api/farm/plants", FarmRoutes::handleFarmPlants);
        get(qp, "/api/farm/goto", FarmRoutes::handleFarmGoto);
        get(qp, "/api/factory/goto", FarmRoutes::handleFactoryGoto);
        get(qp, "/api/farm/expand", FarmRoutes::handleFarmExpand);
        get(qp, "/api/farm/reset", FarmRoutes::handleFarmReset);
        post(qp, "/api/farm/pick", FarmRoutes::handleFarmPick);
        post(qp, "/api/farm/cook", FarmRoutes::handleFarmCook);
    }

    /** The page and its files from the jar: "/" is /web/index.html, "/web/..." the file itself; anything else 404. */
    static void handleStatic(QuestPlugin qp, HttpExchange ex) throws IOException {
        // Only the path part is used, so a query string never affects which resource is picked.
        String p = ex.getRequestURI().getPath();
        // "/" maps to /web/index.html and "/web/app.js" maps to itself. Anything ending in "/" or
        // containing ".." gets null, as does every other path, including unregistered ones that
        // fall to "/", so all of these are answered 404 without a jar lookup.
        String res = "/".equals(p) ? "/web/index.html"
                : p.startsWith("/web/") && !p.endsWith("/") && !p.contains("..") ? p : null;
        byte[] body = null;
        // getResourceAsStream returns null for a missing resource, which leaves body null and ends
        // in the same 404 as a rejected path.
        if (res != null) try (InputStream in = Routes.class.getResourceAsStream(res)) {
            if (in != null) body = in.readAllBytes();
        }
        if (body == null) { QuestPlugin.respond(ex, 404, "text/plain", "not found"); return; }
        // The type comes from the text after the last dot: "/web/app.min.js" gives "js". A name
        // without a dot makes lastIndexOf return -1, so the whole path becomes ext and falls to
        // the octet-stream default.
        String ext = res.substring(res.lastIndexOf('.') + 1);
        QuestPlugin.respondBytes(ex, 200, switch (ext) {
            case "html" -> "text/html; charset=utf-8";
            case "css" -> "text/css; charset=utf-8";
            case "js" -> "text/javascript; charset=utf-8";
            case "json" -> "application/json; charset=utf-8";
            case "png" -> "image/png";
            case "mp4" -> "video/mp4";
            default -> "application/octet-stream";
        }, body);
    }

    /** /api/talk/state —— 会話の話題の一覧と、いまのターン。 */
    static void handleTalkState(QuestPlugin qp, HttpExchange ex) throws IOException {
        // The reply is whatever talkJson builds, the same body handleTalkStart sends after a
        // change.
        QuestPlugin.respond(ex, 200, "application/json; charset=utf-8", qp.talkJson());
    }

    /** POST /api/talk/start（body = Talk.SCRIPTS の key）—— その話を最初から始め、村人を前に出す。
     *  知らない key（空も）なら、いまの話をやめる。 */
    static void handleTalkStart(QuestPlugin qp, HttpExchange ex) throws IOException {
        // The whole trimmed body is the script key; an empty body gives "" and ends the current
        // talk like any unknown key.
        String key = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        if (Talk.script(key) == null) qp.endTalk();
        else qp.startTalk(key);
        // Both branches answer with the talk state after the change, so the page can redraw from
        // this reply alone.
        QuestPlugin.respond(ex, 200, "application/json; charset=utf-8", qp.talkJson());
    }

    /** The AI partner's server (setting EQ_AI_URL); unset = the AI talk is off. */
    private static final String AI = Auth.setting("EQ_AI_URL", null);

    /**
     * /api/talk/ai —— AI の相手との会話。GET: シーンの一覧（AI サーバーから読んで覚える）と、いま会える人数。
     * POST {"scene","topic","turns","line",…}: 子どもの言葉を AI のレベルを添えて AI サーバーへ渡し、
     * 返事に 新しい言い方の ★・話し終えた数・引っ越し を足して返す。返事の give は手元に届ける。
     */
    static void handleAiTalk(QuestPlugin qp, HttpExchange ex) throws IOException {
        // The error body says why: "off" when no AI address is set, "unreachable" otherwise. It is
        // built first so that every early return below can reuse it.
        String off = "{\"ok\":false,\"error\":\"" + (AI == null ? "off" : "unreachable") + "\"}";
        if (AI == null) { QuestPlugin.respond(ex, 200, "application/json; charset=utf-8", off); return; }
        // The scene list is fetched on the first call of either method and kept on the plugin. A
        // failed or non-200 fetch leaves aiSceneList null, so the next request tries again.
        if (qp.aiSceneList == null) try {
            Auth.Reply r = Auth.call("GET", AI + "/scenes", qp.authToken, null, null, 10_000);
            Map<?, ?> m = r.status() == 200 ? qp.jsonMap(r.text()) : null;
            // Both fields are set together, and only when the reply holds a "scenes" list, so this
            // step never leaves one of them set without the other.
            if (m != null && m.get("scenes") instanceof List<?> l) { qp.aiScenesJson = r.text().trim(); qp.aiSceneList = l; }
        } catch (IOException e) { qp.getLogger().warning("[aitalk] シーンを読めませんでした: " + e.getMessage()); }
        if (!"POST".equals(ex.getRequestMethod())) {
            // The cached text is a trimmed JSON object, so dropping its last character and
            // appending the count splices in a field: {"scenes":[…]} becomes
            // {"scenes":[…],"people":3} when unlockedPeople returns 3. With no cached scenes the
            // reply is the "unreachable" error.
            String s = qp.aiScenesJson;
            QuestPlugin.respond(ex, 200, "application/json; charset=utf-8", s == null ? off
                    : s.substring(0, s.length() - 1) + ",\"people\":" + qp.unlockedPeople() + "}");
            return;
        }
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        Map<?, ?> in = qp.jsonMap(body);
        // An unparsable or empty object is refused before anything is sent on, because the splice
        // below needs a non-empty JSON object ending in "}".
        if (in == null || in.isEmpty()) { QuestPlugin.respond(ex, 400, "application/json; charset=utf-8", "{\"ok\":false}"); return; }
        String scene = in.get("scene") instanceof String s ? s : null;
        String topic = in.get("topic") instanceof String s ? s : null;
        // A missing or non-numeric "turns" reads as 0, which the scheduled task treats like a
        // first turn.
        int turns = in.get("turns") instanceof Number n ? n.intValue() : 0;
        String json;
        Map<?, ?> m;
        try {
            // The child's body is forwarded whole, with the plugin's AI level spliced in before
            // its closing brace: {"scene":"cafe","line":"hi"} with aiLevel 2 goes out as
            // {"scene":"cafe","line":"hi","level":2}.
            Auth.Reply r = Auth.call("POST", AI + "/talk", qp.authToken, "application/json",
                    body.substring(0, body.length() - 1) + ",\"level\":" + qp.aiLevel + "}", 30_000);
            json = r.text();
            m = r.status() == 200 ? qp.jsonMap(json) : null;
        } catch (IOException e) {
            qp.getLogger().warning("[aitalk] AI サーバーに届きませんでした: " + e.getMessage());
            m = null;
            json = null;
        }
        // A failed call, a non-200 status or an unparsable reply all end here with the
        // "unreachable" error, before any stars or words are counted.
        if (m == null) { QuestPlugin.respond(ex, 200, "application/json; charset=utf-8", off); return; }
        // talkStars is read before aiTalkPatterns so that big can tell whether that call raised
        // it; for example, 12 before and 13 after marks a new star.
        int stars = qp.talkStars;
        json = qp.aiTalkPatterns(m, json);
        // good means the AI reply named at least one pattern, and it decides below whether the
        // villager cheers.
        boolean good = m.get("patterns") instanceof List<?> ps && !ps.isEmpty(), big = qp.talkStars > stars;
        // Each of these calls takes the current json and returns a new one, so their additions
        // stack onto the text that is finally sent back.
        json = qp.aiTalkGrow(m, json, turns, scene, topic);
        Map<?, ?> sc = qp.aiScene(scene), give = m.get("give") instanceof Map<?, ?> g ? g : null;
        qp.aiTalkWords(scene, sc, in.get("line") instanceof String l ? l : "");
        // The lambda captures only values fixed above (turns, sc, good, big, give), so later
        // requests cannot change what it does.
        qp.schedule(() -> {
            // The effects go to the first online player; with nobody online they are dropped,
            // while the HTTP reply below is still sent.
            Player p = Bukkit.getOnlinePlayers().stream().findFirst().orElse(null);
            if (p == null) return;
            // A first turn (turns 0 or 1) in a known scene whose "speaker" is a string brings that
            // speaker in to meet the player.
            if (turns <= 1 && sc != null && sc.get("speaker") instanceof String who) qp.aiTalkMeet(p, who);
            // The cheer targets the entity aiTalkV when it is set and null otherwise; big marks a
            // turn that raised the star count.
            if (good) qp.aiTalkCheer(p, qp.aiTalkV == null ? null : Bukkit.getEntity(qp.aiTalkV), big);
            // aiCheered records this turn's result, true or false, so it is overwritten on every
            // turn that reaches the task.
            qp.aiCheered = good;
            if (give != null) qp.aiTalkGive(p, give);
        });
        // The reply is the AI server's text as reshaped by aiTalkPatterns and aiTalkGrow.
        QuestPlugin.respond(ex, 200, "application/json; charset=utf-8", json);
    }
}
