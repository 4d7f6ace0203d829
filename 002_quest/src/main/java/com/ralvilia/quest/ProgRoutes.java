/*
 * Implements the HTTP handlers behind the block-programming pages, plus the JSON and world helpers
 * they share. Each handler reads the raw request body and parses it with ProgJson and ProgIR where
 * needed. It keeps its state in fields of the QuestPlugin it is given, such as progProgram,
 * progRun, progLastBuild, progDone, progPaid, progHelp and progTownPlot, so one request sees what
 * another stored. Run stores progLastBuild, which bag, save and free-workshop replies later read,
 * and goto, hint, show and demo all follow progTask(). Anything that touches the world runs on the
 * server thread via runTask, schedule or callSyncMethod, and handlers that need its outcome block
 * on a CompletableFuture or a timed get before writing hand-built JSON.
 */
package com.ralvilia.quest;

import static com.ralvilia.quest.QuestPlugin.esc;
import static com.ralvilia.quest.QuestPlugin.respond;
import static com.ralvilia.quest.QuestPlugin.todayKey;
import static com.ralvilia.quest.QuestPlugin.waitFor;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Color;
import org.bukkit.FireworkEffect;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.Firework;
import org.bukkit.inventory.ItemStack;

/**
 * /prog/* の HTTP ハンドラ本体。
 * QuestPlugin と共有するヘルパー (schedule / waitFor / sync / respond / PROG_ITEM_KEY ほか) を使う。
 */
final class ProgRoutes {

  /**
   * Only static handlers and helpers live here, so no instance is ever created.
   */
  private ProgRoutes() {}

  /**
   * Runs a program in one go, or one step per request when the path ends in "step". A body holding
   * "program" replaces the stored program; any other body reruns the last valid one. All world
   * work happens in the scheduled task, and this method blocks until that task completes the
   * future.
   */
  static void handleProgTest(QuestPlugin qp, HttpExchange ex) throws IOException {
    // POST … プログラムを受け取って最後まで一気に動かす。/step で終わるときは 1 手だけ進める。
    var rq = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    // The choice rests only on the path suffix, so a path ending in "/prog/step" steps and one
    // ending in "/prog/test" runs to the end.
    var stepOnly = ex.getRequestURI().getPath().endsWith("step");
    String bodyProg = null;
    boolean bHere = false, bMachi = false;
    // The flags come from plain substring tests, not parsed JSON. With a program they need the
    // exact text "here":true with no space, so "here": true reads as false. Without a program, any
    // occurrence of "here" or "machi" anywhere in the body sets the flag.
    if (rq.contains("\"program\"")) {
      bodyProg = rq;
      bHere = rq.contains("\"here\":true");
      bMachi = rq.contains("\"machi\":true");
    } else {
      // プログラムが無いときは、いま持っているプログラムをもう一度動かす。
      bHere = rq.contains("here");
      bMachi = rq.contains("machi");
    }
    // Final copies are needed because the scheduled lambda below captures them.
    final String progJson = bodyProg;
    final boolean here = bHere, machi = bMachi;
    var f = new CompletableFuture<String>();
    // 解析は HTTP スレッドで先にやっておき、解析エラーはそのまま返す（ゲームを止めない）。
    if (progJson != null) {
      try {
        Object json = ProgJson.parse(progJson);
        var j = json;
        Object funcRaw = null;
        // An object body supplies "program" and "funcs". Any other JSON value is passed whole to
        // parseAll as the main program, with no functions.
        if (json instanceof Map<?, ?> m) {
          j = m.get("program");
          funcRaw = m.get("funcs");
        }
        var loaded = ProgIR.parseAll(j, funcRaw);
        // Problems are gathered from the main program, from every user function, and from calls to
        // function names that are not defined. Any single message blocks the run, and the joined
        // list is returned with status 200 and why "invalid".
        var bad = new ArrayList<>(ProgIR.validate(loaded.main()));
        for (var fn : loaded.funcs().values()) bad.addAll(ProgIR.validate(fn));
        for (var miss : ProgIR.missingCalls(loaded.main(), loaded.funcs().keySet()))
          bad.add("「" + miss + "」という まとまりが 見つかりません");
        if (!bad.isEmpty()) {
          qp.getLogger().warning("[prog] 🚨 1手ずつ: めいれいの中身が足りない: "
              + String.join(" / ", bad));
          respond(ex, 200, "application/json; charset=utf-8", "{\"ok\":false,\"why\":\"invalid\","
              + "\"message\":\"" + esc(String.join(" / ", bad)) + "\"}");
          return;
        }
        // The stored program changes only after validation passes, so a later rerun with no
        // program uses the last program that passed.
        qp.progProgram = loaded.main();
        qp.progUserFuncs = loaded.funcs();
      } catch (RuntimeException e) {
        // Any RuntimeException while parsing or checking becomes why "parse", and the stored
        // program stays as it was.
        respond(ex, 200, "application/json; charset=utf-8", "{\"ok\":false,\"why\":\"parse\"}");
        return;
      }
    }
    // Everything from here on runs on the server's main thread and must end by completing f.
    // Otherwise the HTTP side only gets the busy fallback.
    qp.getServer().getScheduler().runTask(qp, () -> {
      // The raw body text is compared, not the parsed program. Two step requests with
      // byte-identical bodies continue one run, while any difference, even in spacing, starts
      // over. Reruns without a program carry null and match only when the previous source was also
      // null.
      boolean sameSrc = Objects.equals(qp.progRunSrc, progJson);
      // 同じプログラムの続きなら、作り直さずに 1 手だけ進める。
      if (stepOnly && qp.progRun != null && !qp.progRun.done() && sameSrc) {
        // The agent's blocked count is sampled before the step, so stepJson can report how many
        // new blocked moves that one step caused.
        int before = qp.progAgent == null ? 0 : qp.progAgent.blocked();
        qp.progRun.one();
        f.complete(stepJson(qp, before, false));
        return;
      }
      // In step mode, restarted is true whenever an old run existed but could not be continued,
      // for example because it had finished or the body changed.
      boolean restarted = stepOnly && qp.progRun != null;
      // The source is recorded before the emptiness check, so even an empty result becomes the
      // baseline for the next sameSrc comparison.
      qp.progRunSrc = progJson;
      if (qp.progProgram != null && !qp.progProgram.isEmpty()) {
        // here でも machi でもなければ、エージェント広場で動かす。
        boolean fast = !here && !machi;
        if (fast) {
          // The old run is cancelled before the lot is reset, so it cannot keep placing blocks
          // onto the freshly cleared lot.
          if (qp.progRun != null) qp.progRun.cancel();
          var home = qp.progTown.openWorkshop("prog:5:2");
          if (home == null) {
            qp.getLogger().warning("[prog] エージェント広場が作れなかった（プレイヤーが居ない？）");
            f.complete("{\"ok\":false,\"why\":\"noplace\"}");
            return;
          }
          // The order matters: reset the lot, spawn the agent at its home, then fence it in with
          // the six values returned by lotBounds. The fence is skipped when lotBounds returns
          // null.
          qp.progTown.reset("prog:5:2");
          qp.progAgent.spawn(home);
          var fb = qp.progTown.lotBounds("prog:5:2");
          if (fb != null)
            qp.progAgent.bounds(fb[0], fb[1], fb[2], fb[3], fb[4], fb[5]);
          ProgIR.Build built;
          try {
            // ProgIR.run expands the program into blocks and steps, and its Runaway exception is
            // reported as why "toobig" before any run is created.
            built = ProgIR.run(qp.progProgram, qp.progUserFuncs);
          } catch (ProgIR.Runaway e) {
            qp.getLogger().warning("[prog] " + e.getMessage());
            f.complete("{\"ok\":false,\"why\":\"toobig\"}");
            return;
          }
          // The new ProgRun replaces any previous one and is tied to this agent and lot home.
          qp.progRun = new ProgRun(qp, qp.progAgent, home, built);
          // プレイヤーを広場の見学位置へ移す。
          var np = qp.getServer().getOnlinePlayers().stream().findFirst().orElse(null);
          var look = qp.progTown.viewSpot("prog:5:2");
          if (np != null && look != null) {
            np.teleport(look);
            np.setVelocity(new org.bukkit.util.Vector(0, 0, 0));
          }
          // pinWorkshop is called even when no view spot was found, in which case look is null.
          qp.pinWorkshop(look);
          qp.getLogger().info("[prog] " + built.blocks.size() + " ブロック / " + built.steps.size() + " 手");
          // In step mode only the first step is taken here, and the run stays stored so later step
          // requests continue it.
          if (stepOnly) {
            int before = qp.progAgent.blocked();
            qp.progRun.one();
            f.complete(stepJson(qp, before, restarted));
            return;
          }
          // The reply is completed before playback starts, so the HTTP caller does not wait for
          // the whole animation.
          f.complete("{\"ok\":true}");
          // The end callback logs the result, warns about blocked moves, and wakes mobs inside the
          // lot bounds fb, which may be null.
          qp.progRun.play(60L, ProgRun.PLAY_SLOW, () -> {
            qp.getLogger().info("[prog] おわり " + qp.progAgent.describe());
            qp.warnBlocked(qp.progAgent.blocked());
            int woke = Agent.wakeMobs(qp, home.getWorld(), fb);
            if (woke > 0) qp.getLogger().info("[prog] 🐑 " + woke + " ひきが 動き出した");
          });
          return;
        }
        // The here and machi modes rebuild the program and hand it to qp.startProg, passing
        // stepOnly and the machi flag. Mobs are woken later only for full runs.
        ProgIR.Build b;
        try {
          b = ProgIR.run(qp.progProgram, qp.progUserFuncs);
        } catch (ProgIR.Runaway e) {
          qp.getLogger().warning("[prog] " + e.getMessage());
          f.complete("{\"ok\":false,\"why\":\"toobig\"}");
          return;
        }
        qp.startProg(b, stepOnly, false, true, machi);
        if (!stepOnly)
          qp.wakeLater(b);
        f.complete("{\"ok\":true,\"restart\":" + restarted + "}");
        return;
      }
      // The program is missing or empty, for example a rerun before any valid program was stored.
      f.complete("{\"ok\":false,\"why\":\"empty\"}");
    });
    // The HTTP thread waits up to the limit 30 for the main-thread result, with the busy JSON as
    // waitFor's fallback value.
    respond(ex, 200, "application/json; charset=utf-8",
        waitFor(f, "{\"ok\":false,\"why\":\"busy\"}", 30));
  }

  /**
   * Runs a program against the current task and grades it. The body is parsed, validated and built
   * with the task's setup and seed, then the build is either reported as a free-workshop result or
   * judged, with stars paid on a first pass. Unlike the test handler, invalid or unparsable
   * programs are answered with status 400.
   */
  static void handleProgRun(QuestPlugin qp, HttpExchange ex) throws IOException {
    // {"task": ..., "program": [...], "funcs": {...}, "here": bool, "force": bool}
    String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
    String taskId = null;
    boolean here = false, force = false;
    java.util.Map<String, List<ProgIR.Cmd>> funcs = java.util.Map.of();
    List<ProgIR.Cmd> prog;
    ProgIR.Build built;
    try {
      // An empty body is read as an empty program list "[]" rather than failing.
      Object json = ProgJson.parse(body.isEmpty() ? "[]" : body);
      Object j = json;
      Object funcRaw = null;
      if (json instanceof Map<?, ?> m) {
        // The task id is stringified from whatever JSON value was sent. The here and force flags
        // count only for a real JSON true; the string "true" leaves them false.
        taskId = m.get("task") == null ? null : String.valueOf(m.get("task"));
        j = m.get("program");
        funcRaw = m.get("funcs");
        here = Boolean.TRUE.equals(m.get("here"));
        force = Boolean.TRUE.equals(m.get("force"));
      }
      var pf = ProgIR.parseAll(j, funcRaw);
      prog = pf.main();
      funcs = pf.funcs();
      var bad = new java.util.ArrayList<>(ProgIR.validate(prog));
      for (var fn : funcs.values()) bad.addAll(ProgIR.validate(fn));
      for (var miss : ProgIR.missingCalls(prog, funcs.keySet()))
        bad.add("「" + miss + "」という まとまりが 見つかりません");
      if (!bad.isEmpty()) {
        qp.getLogger().warning("[prog] 🚨 めいれいの中身が足りない: " + String.join(" / ", bad));
        respond(ex, 400, "application/json; charset=utf-8", "{\"ok\":false,\"error\":\"invalid\","
            + "\"message\":\"" + esc(String.join(" / ", bad)) + "\"}");
        return;
      }
      // The task comes from the requested id, falling back to the plugin's current task. With no
      // task at all, the program is built without setup or seed.
      var cur = taskId != null ? ProgQuests.byId(taskId) : null;
      if (cur == null) cur = qp.progTask();
      built = cur == null ? ProgIR.run(prog, funcs)
          : ProgIR.run(prog, funcs, cur.setup(), cur.seed());
    } catch (ProgIR.Runaway e) {
      // When the exception carries a message, the reply sends that message with "よ" appended;
      // otherwise it sends a fixed default message.
      respond(ex, 200, "application/json; charset=utf-8",
          "{\"ok\":false,\"error\":\"runaway\",\"message\":\""
              + esc(e.getMessage() == null ? "くりかえしが おわらないよ" : e.getMessage() + "よ")
              + "\"}");
      return;
    } catch (RuntimeException e) {
      respond(ex, 400, "application/json; charset=utf-8", "{\"ok\":false,\"error\":\"parse\"}");
      return;
    }
    // The program and functions are stored only once they have both validated and built.
    qp.progProgram = prog;
    qp.progUserFuncs = funcs;
    final ProgIR.Build b = built;
    // 自由工房で「ここに建てる」ときは、先に重なりを下見する（force なら聞かずに建てる）。
    boolean atMe = here && "prog:free".equals(taskId);
    if (atMe && !force) {
      // The overlap preview runs on the main thread with a 3-second wait. If it fails or times
      // out, the count stays 0 and building goes ahead.
      int over = 0;
      try {
        over = qp.getServer().getScheduler()
            .callSyncMethod(qp, () -> {
              var p = qp.getServer().getOnlinePlayers().stream().findFirst().orElse(null);
              return p == null ? 0 : ProgHere.overlapHere(p, b);
            })
            .get(3, java.util.concurrent.TimeUnit.SECONDS);
      } catch (Exception e) {
        qp.getLogger().warning("[prog] 🚧 下見できなかった: " + e);
      }
      // A positive overlap count returns the count without building, so the client can ask and
      // resend with force set to true.
      if (over > 0) {
        qp.getLogger().info("[prog] 🚧 重なり " + over + " マス — 聞いてから建てる");
        respond(ex, 200, "application/json; charset=utf-8",
            "{\"ok\":false,\"error\":\"overlap\",\"overlap\":" + over + "}");
        return;
      }
    }
    // The build is queued on the main thread, and the reply below does not wait for it to be
    // placed.
    qp.getServer().getScheduler().runTask(qp, () -> qp.startProg(b, false, false, atMe));
    // 自由工房: 採点はせず、できたものを伝える
    if ("prog:free".equals(taskId)) {
      // The free-workshop message is chosen in stages, and each later assignment overrides the
      // earlier ones. An empty build gets the how-to hint and a non-empty one gets the counts.
      // Ground-only placement then swaps in the ground note, and an unset variable overrides
      // everything.
      String msg = built.blocks.isEmpty() && built.spawns.isEmpty()
          ? "｜動《うご》きました。ブロックを ｜持《も》って「おく」と、｜作《つく》れます"
          : "▶ " + built.blocks.size() + " こ ｜置《お》きました"
              + (built.spawns.isEmpty() ? "" : "／｜生《い》きもの " + built.spawns.size() + " ひき") + "。"
              + (atMe
                  ? "そのままで よければ 🔒、やり｜直《なお》すなら ↩ を ｜押《お》そう"
                  : "｜気《き》に｜入《い》ったら 🏠 さくひんに しよう");
      if (built.ground > 0 && built.blocks.isEmpty())
        msg = ProgGrade.groundNote().message();
      if (!built.unset.isEmpty())
        msg = "「" + built.unset.iterator().next() + "」に まだ ｜数《かず》を ｜入《い》れていません";
      // progLastBuild is what the bag and save handlers read later.
      qp.progLastBuild = built;
      if (!atMe)
        qp.wakeLater(built);
      respond(ex, 200, "application/json; charset=utf-8",
          "{\"ok\":true,\"free\":true,\"blocks\":" + built.blocks.size() + ",\"steps\":"
              + built.steps.size() + (atMe ? ",\"here\":true" : "") + ",\"message\":\""
              + esc(msg) + "\",\"wait\":" + ProgRun.playMillis(built.steps.size(), 60L) + "}");
      return;
    }

    // The task is resolved from the request id with the current task as fallback, and the day's
    // activity is recorded for it even if the run then fails.
    var task = taskId != null ? ProgQuests.byId(taskId) : null;
    if (task == null)
      task = qp.progTask();
    if (task != null)
      qp.records.touchProg(todayKey(), task.id());
    // The task is resolved again the same way. When the request named a known task that differs
    // from progAtId, the current task is switched to match the page. An unknown id keeps the
    // fallback and leaves progAtId as it is.
    task = taskId != null ? ProgQuests.byId(taskId) : null;
    if (task == null)
      task = qp.progTask();
    else if (!task.id().equals(qp.progAtId)) {
      qp.progAtId = task.id();
      qp.getLogger().info("[prog] 画面に合わせて課題を " + task.id() + " にした");
    }
    qp.progLastBuild = built;
    int gained = 0, unlockedStars = 0;
    ProgGrade.Result r = null;
    // Grading order: a build that only hit the ground gets the ground note; a free task is judged
    // on its own and records whether "repeat" appears in the main program or any function; any
    // other task is compared with its expected build using the task's seed and anywhere flag.
    if (task != null) {
      if (built.ground > 0 && built.blocks.isEmpty())
        r = ProgGrade.groundNote();
      else if (task.isFree()) {
        r = ProgGrade.judgeFree(built);
        boolean tool = ProgGrade.uses(prog, "repeat");
        for (var fn : funcs.values()) tool |= ProgGrade.uses(fn, "repeat");
        qp.progFreeUsedTool = tool;
      } else {
        r = ProgGrade.judge(task.build(task.seed()), built, task.anywhere());
        // For a "none" failure, slotNote may supply a more specific message. The missing count,
        // extra count and kind are kept unchanged.
        if (!r.ok() && "none".equals(r.kind())) {
          String note = ProgGrade.slotNote(prog, funcs.values(), task.level());
          if (note != null) r = new ProgGrade.Result(false, note, r.missing(), r.extra(), r.kind());
        }
        // チェック課題で外れたら、戻ってやり直す課題を案内する
        if (!r.ok() && task.isCheck()) {
          String go = task.back().get(r.kind());
          if (go == null) go = task.back().get("none");
          var backTo = go == null ? null : ProgQuests.byId(go);
          if (backTo != null) r = new ProgGrade.Result(false, r.message()
              + "<br>👉 「" + backTo.title() + "」を もう｜一度《いちど》 やってみよう",
              r.missing(), r.extra(), r.kind());
        }
        // A matching build still fails if the needs/avoids check over the main program and every
        // function body returns a message.
        if (r.ok()) {
          var all = new ArrayList<>(prog);
          for (var fn : funcs.values()) all.addAll(fn);
          String tool = ProgGrade.toolCheck(all, task.needs(), task.avoids());
          if (tool != null) r = new ProgGrade.Result(false, tool, 0, 0);
        }
      }
      if (built.ground > 0) qp.getLogger().info("[prog] ⛔ 地面に置こうとした " + built.ground + " 回（型が違う）");
      // A build that used randomness cannot be compared, so a failing random build gets this
      // explanation in place of its own. A random build that passes still passes.
      if (!r.ok() && built.random) {
        r = new ProgGrade.Result(false, "🎲 さいころが ｜入《はい》っていると、｜毎回《まいかい》 ｜違《ちが》う ものが できるので ｜比《くら》べられません。カリキュラムでは ｜数《かず》に しましょう（🧰 クリエイティブ では ｜使《つか》えます）", 0, 0);
      }
      // This check runs after the random one, so an unset variable's message wins when both apply.
      if (!r.ok() && !built.unset.isEmpty()) {
        String name = built.unset.iterator().next();
        qp.getLogger().info("[prog] 🔢 まだ作っていないへんすうを使った: " + built.unset);
        r = new ProgGrade.Result(false, "「" + name + "」に まだ ｜数《かず》を ｜入《い》れていません。さきに <b>「" + name + "」を ◯ にする</b> を ｜置《お》こう", 0, 0);
      }
      // On a pass, the task is marked done, a mission is counted, and for check tasks the level is
      // added to progVerified.
      if (r.ok()) {
        qp.progDone.add(task.id());
        qp.markMission(1);
        if (task.isCheck()) qp.progVerified.add(task.level());
        // 星は課題ごとに最初の合格でだけ払う（ヒントを見た分だけ減る）
        if (qp.progPaid.add(task.id())) {
          gained = com.ralvilia.quest.QuestPlugin.PROG_STARS[Math.min(2,
              qp.progHelp.getOrDefault(task.id(), 0))];
          qp.award("prog", "prog", 0, gained);
          // prev is taken as the wallet minus gained, that is, before this award. Every unlock
          // threshold lying between prev and the new total is crossed, and the last one in array
          // order is reported. Example: wallet 8 plus 3 stars gives 11, so a threshold of 10 gives
          // prev 8 < 10 ≤ 11 and unlocked 10.
          int prev = qp.quizStars - gained;
          for (int th : com.ralvilia.quest.QuestPlugin.QUIZ_UNLOCK_STARS)
            if (qp.quizStars >= th && prev < th) unlockedStars = th;
          qp.saveQuiz();
        }
        qp.saveProg();
        // 動き終わるころに花火を上げる
        qp.getServer().getScheduler().runTaskLater(qp,
            () -> progFireworks(qp, qp.progTown.home("prog:5:2")), QuestPlugin.playDone(built));
      }
    }
    // Mobs are woken for every graded or ungraded run that reaches this point.
    qp.wakeLater(built);
    // pass and message are included only when a task was graded. Spoken lines are appended through
    // saysJson, which limits them to 20.
    respond(ex, 200, "application/json; charset=utf-8",
        "{\"ok\":true,\"blocks\":" + built.blocks.size() + ",\"steps\":" + built.steps.size()
            + (task != null && task.isFree() ? ",\"free\":true" : "") + ",\"stars\":" + gained
            + ",\"wallet\":" + qp.quizStars + ",\"help\":"
            + (task == null ? 0 : qp.progHelp.getOrDefault(task.id(), 0))
            + ",\"paid\":" + (task != null && qp.progPaid.contains(task.id()))
            + (unlockedStars > 0 ? ",\"unlocked\":" + unlockedStars : "")
            + (r == null ? ""
                : ",\"pass\":" + r.ok() + ",\"message\":\"" + esc(r.message()) + "\"")
            + saysJson(built.says)
            + ",\"wait\":" + ProgRun.playMillis(built.steps.size(), 60L) + "}");
  }

  /**
   * Makes a programmed item for the first online player. The body's "kind" picks the item type,
   * ProgItem.plan checks the program, and the item is given on the main thread with a 3-second
   * wait.
   */
  static void handleProgItem(QuestPlugin qp, HttpExchange ex) throws IOException {
    var body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
    ProgItem.Kind kind;
    try {
      Object j = ProgJson.parse(body.isEmpty() ? "{}" : body);
      // A body that is not a JSON object, or that fails to parse, leaves kind null and gets status
      // 400.
      kind = j instanceof Map<?, ?> m ? ProgItem.Kind.of(String.valueOf(m.get("kind"))) : null;
    } catch (RuntimeException e) {
      kind = null;
    }
    if (kind == null) {
      respond(ex, 400, "application/json; charset=utf-8", "{\"ok\":false,\"error\":\"kind\"}");
      return;
    }
    // When the program uses the hand, the plan is made with "WHEAT_SEEDS" as the hand item;
    // otherwise with null.
    var plan = ProgItem.plan(body, ProgItem.usesHand(body) ? "WHEAT_SEEDS" : null);
    if (plan.error() != null) {
      respond(ex, 200, "application/json; charset=utf-8",
          "{\"ok\":false,\"message\":\"" + esc(plan.error()) + "\"}");
      return;
    }
    var k = kind;
    boolean given;
    try {
      // The sync call returns false when no player is online. That, or any timeout or exception,
      // ends as given=false and a "join the game first" message.
      given = qp.getServer().getScheduler().callSyncMethod(qp, () -> {
        var p = qp.getServer().getOnlinePlayers().stream().findFirst().orElse(null);
        if (p == null) return false;
        qp.giveToHandAt(p, ProgItem.make(k, body, p.getName(), qp.PROG_ITEM_KEY(),
            qp.PROG_ITEM_KIND_KEY()), Set.of());
        p.playSound(p.getLocation(), Sound.ENTITY_ITEM_PICKUP, 1f, 1.2f);
        p.sendTitle("§e" + k.icon + " " + k.name, "§fできました！ 右クリックで ふってみよう", 3, 50, 12);
        return true;
      }).get(3, java.util.concurrent.TimeUnit.SECONDS);
    } catch (Exception e) {
      qp.getLogger().warning("[prog] 🪄 アイテムを 渡せなかった: " + e);
      given = false;
    }
    // The log reports how many cells the planned build changes, taken from ProgItem.changes, and
    // whether the hand-over failed.
    qp.getLogger().info("[prog] 🪄 " + k.name + " を 作った（"
        + ProgItem.changes(plan.built()) + " マス）"
        + (given ? "" : " 🚨 渡せなかった"));
    respond(ex, 200, "application/json; charset=utf-8", given
        ? "{\"ok\":true,\"message\":\"" + esc(k.icon + " " + k.name + " が 手元に とどきました。マイクラで 右クリックで ふってみよう") + "\"}"
        : "{\"ok\":false,\"message\":\"" + esc("マイクラに 入ってから 押してください") + "\"}");
  }

  /**
   * Shows the agent's inventory from the last run in a 27-slot chest opened for the first online
   * player.
   */
  static void handleProgBag(QuestPlugin qp, HttpExchange ex) throws IOException {
    // 最後に動かしたエージェントの持ち物を、チェスト画面で見せる
    var b = qp.progLastBuild;
    if (b == null) {
      respond(ex, 200, "application/json; charset=utf-8", "{\"ok\":false,\"error\":\"notrun\"}");
      return;
    }
    int held = 0;
    // Slot 0 is skipped, and every later non-null slot is counted across the whole array. held can
    // therefore exceed what the 27-slot chest shows.
    for (int i = 1; i < b.slots.length; i++)
      if (b.slots[i] != null) held++;
    // qp.sync runs the lambda on the main thread and yields false as its default. The reply uses
    // that to tell "no player" apart from success.
    boolean opened = qp.sync(() -> {
      var p = Bukkit.getOnlinePlayers().stream().findFirst().orElse(null);
      if (p == null) return false;
      // The AgentBag holder keeps a reference to its own inventory, so the chest can be recognised
      // later.
      var holder = new QuestPlugin.AgentBag();
      var inv = Bukkit.createInventory(holder, 27, "Agent");
      holder.inv = inv;
      // Build slot i goes to chest index i−1, so slot 1 lands in chest index 0 and slot 27 in
      // index 26. Slots past 27, and slots whose material is null or AIR, are left out.
      for (int i = 1; i < b.slots.length && i <= 27; i++) {
        var m = ProgRun.material(b.slots[i]);
        if (m != null && m != Material.AIR) inv.setItem(i - 1, new ItemStack(m));
      }
      p.openInventory(inv);
      return true;
    }, false);
    if (!opened) {
      respond(ex, 200, "application/json; charset=utf-8", "{\"ok\":false,\"error\":\"noplayer\"}");
      return;
    }
    qp.getLogger().info("[prog] 🎒 エージェントの持ち物を開いた（" + held + " マス）");
    respond(ex, 200, "application/json; charset=utf-8", "{\"ok\":true,\"held\":" + held + "}");
  }

  /**
   * Converts a program into JavaScript text plus notes. "hats" entries without a "cmd" are
   * skipped, and a repeated cmd replaces the earlier body while keeping its first position in the
   * map.
   */
  static void handleProgJs(QuestPlugin qp, HttpExchange ex) throws IOException {
    // {"program": [...], "funcs": {...}, "hats": [{"cmd": ..., "cmds": [...]}]} → {"ok":true,"js":"...","notes":[...]}
    var body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
    ProgJs.Out out;
    try {
      Object json = ProgJson.parse(body.isEmpty() ? "[]" : body);
      Object j = json;
      Object funcRaw = null;
      if (json instanceof Map<?, ?> m) {
        j = m.get("program");
        funcRaw = m.get("funcs");
      }
      var pf = ProgIR.parseAll(j, funcRaw);
      var hats = new LinkedHashMap<String, List<ProgIR.Cmd>>();
      if (json instanceof Map<?, ?> m2 && m2.get("hats") instanceof List<?> hl)
        for (Object h : hl)
          if (h instanceof Map<?, ?> hm && hm.get("cmd") != null)
            hats.put(String.valueOf(hm.get("cmd")), ProgIR.parse(hm.get("cmds")));
      out = ProgJs.toJs(pf.main(), pf.funcs(), hats);
    } catch (RuntimeException e) {
      respond(ex, 400, "application/json; charset=utf-8", "{\"ok\":false,\"error\":\"parse\"}");
      return;
    }
    // The JS comes back as one escaped string, and each note is escaped into a JSON string array.
    var sb = new StringBuilder("{\"ok\":true,\"js\":\"")
        .append(esc(out.js())).append("\",\"notes\":[");
    for (int i = 0; i < out.notes().size(); i++)
      sb.append(i > 0 ? "," : "").append('"').append(esc(out.notes().get(i))).append('"');
    respond(ex, 200, "application/json; charset=utf-8", sb.append("]}").toString());
  }

  static void handleProgTask(QuestPlugin qp, HttpExchange ex) throws IOException {
    respond(ex, 200, "application/json; charset=utf-8", progTaskJson(qp));
  }

  static void handleProgReport(QuestPlugin qp, HttpExchange ex) throws IOException {
    respond(ex, 200, "application/json; charset=utf-8", qp.progReportJson());
  }

  /**
   * Stores a half-written program per task. The body is "taskId\nprogram", for example
   * "prog:3\n[...]". A missing newline (indexOf −1) or an empty first line (indexOf 0) is rejected
   * with status 400. The id is trimmed, and the program text after the newline is kept as sent.
   */
  static void handleProgDraft(QuestPlugin qp, HttpExchange ex) throws IOException {
    // 1 行目が課題 ID、残りが書きかけのプログラム
    var body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    int nl = body.indexOf('\n');
    if (nl <= 0) {
      respond(ex, 400, "application/json; charset=utf-8", "{\"ok\":false,\"why\":\"no task\"}");
      return;
    }
    qp.progDraft.put(body.substring(0, nl).trim(), body.substring(nl + 1));
    respond(ex, 200, "application/json; charset=utf-8", "{\"ok\":true}");
  }

  /**
   * Switches to the task whose id is the trimmed body. An unknown id changes nothing, but the
   * current task JSON is still returned.
   */
  static void handleProgGoto(QuestPlugin qp, HttpExchange ex) throws IOException {
    // 本文の課題 ID へ移る
    var body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
    ProgQuests.Task t = ProgQuests.byId(body);
    if (t != null) {
      qp.progAtId = t.id();
      // The stored program is cleared and saved at once. Cancelling the old run and starting the
      // new task's setup build are queued for the main thread.
      qp.progProgram = null;
      qp.saveProg();
      qp.schedule(() -> {
        if (qp.progRun != null) { qp.progRun.cancel(); qp.progRun = null; }
        if (t.hasSetup()) {
          var prep = t.setupOnly();
          qp.startProg(prep, false);
          qp.wakeLater(prep);
        }
      });
    }
    respond(ex, 200, "application/json; charset=utf-8", progTaskJson(qp));
  }

  /**
   * Plays the current task's model build in the world. The wait value adds 4000 ms on top of the
   * play time at 60.
   */
  static void handleProgDemo(QuestPlugin qp, HttpExchange ex) throws IOException {
    // いまの課題のお手本を動かして見せる
    var task = qp.progTask();
    if (task == null) {
      respond(ex, 200, "application/json; charset=utf-8", "{\"ok\":false}");
      return;
    }
    var b = task.build();
    qp.getServer().getScheduler().runTask(qp, () -> qp.startProg(b, false, true));
    qp.wakeLater(b);
    respond(ex, 200, "application/json; charset=utf-8",
        "{\"ok\":true,\"steps\":" + b.steps.size() + ",\"wait\":"
            + (ProgRun.playMillis(b.steps.size(), 60L) + 4000) + "}");
  }

  /**
   * Returns the current task's answer program and functions as a hint and raises its help level to
   * 1.
   */
  static void handleProgHint(QuestPlugin qp, HttpExchange ex) throws IOException {
    var task = qp.progTask();
    if (task == null) {
      qp.getLogger().warning("[prog] 🆘 お手本が無い（課題 " + qp.progAtId + "）");
      respond(ex, 200, "application/json; charset=utf-8", "{\"ok\":false}");
      return;
    }
    // Check tasks always get empty program, funcs and cmds, and their help level is not raised.
    if (task.isCheck()) { // チェック課題には答えを返さない
      respond(ex, 200, "application/json; charset=utf-8", "{\"ok\":true,\"program\":[],\"funcs\":{},\"cmds\":[]}");
      return;
    }
    // merge with Math::max only ever raises the level. A hint after the answer has been shown
    // leaves it at 2, so the star payout never recovers.
    qp.progHelp.merge(task.id(), 1, Math::max);
    qp.getLogger().info("[prog] 🆘 わからない " + task.id());
    respond(ex, 200, "application/json; charset=utf-8",
        "{\"ok\":true,\"program\":" + qp.progJson(task.answer())
            + ",\"funcs\":" + progFuncsJson(qp, task) + "}");
  }

  static void handleProgShow(QuestPlugin qp, HttpExchange ex) throws IOException {
    // こたえを見る。本文が "view" なら画面に出すだけで、マイクラでは動かさない
    var task = qp.progTask();
    if (task == null) {
      respond(ex, 200, "application/json; charset=utf-8", "{\"ok\":false}");
      return;
    }
    if (task.isCheck()) {
      respond(ex, 200, "application/json; charset=utf-8", "{\"ok\":true,\"program\":[],\"funcs\":{},\"cmds\":[]}");
      return;
    }
    // Only a body of exactly "view", after trimming, skips playing the answer in the world. Any
    // other body also plays it.
    var viewOnly = "view".equals(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim());
    // Seeing the answer sets the help level to 2, the lowest payout index in PROG_STARS.
    qp.progHelp.merge(task.id(), 2, Math::max);
    qp.getLogger().info("[prog] 📖 こたえを見る " + task.id()
        + (viewOnly ? "（合言葉・画面だけ）" : ""));
    ProgIR.Build b = task.build();
    if (!viewOnly) qp.getServer().getScheduler().runTask(qp, () -> qp.startProg(b, true, false));
    var cmds = new StringBuilder();
    // cmds lists each step's command id in playback order, so the page can follow along with the
    // blocks being placed.
    for (var st : b.steps) cmds.append(cmds.length() > 0 ? "," : "").append(st.cmdId());
    respond(ex, 200, "application/json; charset=utf-8",
        "{\"ok\":true,\"program\":" + qp.progJson(task.answer())
            + ",\"funcs\":" + progFuncsJson(qp, task) + ",\"cmds\":[" + cmds + "]}");
  }

  /**
   * Clears the workshop lot, respawns and fences the agent, then replays the current task's setup
   * build if it has one. The reply does not wait for the queued task.
   */
  static void handleProgReset(QuestPlugin qp, HttpExchange ex) throws IOException {
    qp.getServer().getScheduler().runTask(qp, () -> {
      if (qp.progRun != null) qp.progRun.cancel();
      var home = qp.progTown.openWorkshop("prog:5:2");
      if (home == null) return;
      qp.progTown.reset("prog:5:2");
      qp.progAgent.spawn(home);
      var rb = qp.progTown.lotBounds("prog:5:2");
      if (rb != null) qp.progAgent.bounds(rb[0], rb[1], rb[2], rb[3], rb[4], rb[5]);
      var t = qp.progTask();
      if (t != null && t.hasSetup()) {
        var prep = t.setupOnly();
        qp.startProg(prep, false);
        qp.wakeLater(prep);
      }
    });
    respond(ex, 200, "application/json; charset=utf-8", "{\"ok\":true}");
  }

  /**
   * Rebuilds the whole practice town. The agent is despawned before resetTown, and every online
   * player, not only the first, is moved 3 blocks along z from the new home.
   */
  static void handleProgTownReset(QuestPlugin qp, HttpExchange ex) throws IOException {
    qp.getServer().getScheduler().runTask(qp, () -> {
      if (qp.progRun != null) qp.progRun.cancel();
      qp.progAgent.despawn();
      qp.progTown.resetTown();
      var home = qp.progTown.openWorkshop("prog:5:2");
      if (home == null) return;
      qp.progAgent.spawn(home);
      var fb = qp.progTown.lotBounds("prog:5:2");
      if (fb != null)
        qp.progAgent.bounds(fb[0], fb[1], fb[2], fb[3], fb[4], fb[5]);
      for (var p : qp.getServer().getOnlinePlayers())
        p.teleport(home.clone().add(0, 0, 3));
    });
    respond(ex, 200, "application/json; charset=utf-8", "{\"ok\":true}");
  }

  static void handleProgWorks(QuestPlugin qp, HttpExchange ex) throws IOException {
    respond(ex, 200, "application/json; charset=utf-8",
        "{\"ok\":true,\"works\":" + qp.progWorks.json() + ",\"undo\":" + qp.progWorks.canUndo() + "}");
  }

  /**
   * Saves the last build as a named work. The workshop sends "prog:free\n" followed by the name.
   * Because the body is trimmed first, "prog:free\n" with no name no longer starts with that
   * prefix and is saved under the name "prog:free".
   */
  static void handleProgSave(QuestPlugin qp, HttpExchange ex) throws IOException {
    // 本文は作品の名前。自由工房からは "prog:free\n" + 名前
    String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
    boolean free = body.startsWith("prog:free\n");
    String name = free ? body.substring("prog:free".length() + 1).trim() : body;
    // A build with spawned mobs but no blocks still counts as nothing made.
    if (qp.progLastBuild == null || qp.progLastBuild.blocks.isEmpty()) {
      respond(ex, 200, "application/json; charset=utf-8",
          "{\"ok\":false,\"message\":\"まだ 作ったものが ありません\"}");
      return;
    }
    qp.progWorks.add(name, qp.progLastBuild.blocks, qp.progLastBuild.spawns);
    // Saving from the workshop prefix never pays stars. Otherwise stars are paid only when the
    // current task is a free task that has not been paid yet, using the same help-capped index as
    // grading.
    ProgQuests.Task st = free ? null : qp.progTask();
    int gained = 0;
    if (st != null && st.isFree() && qp.progPaid.add(st.id())) {
      qp.progDone.add(st.id());
      gained = com.ralvilia.quest.QuestPlugin.PROG_STARS[Math.min(2,
          qp.progHelp.getOrDefault(st.id(), 0))];
      qp.award("prog", "prog", 0, gained);
      qp.saveQuiz();
      qp.saveProg();
    }
    qp.getLogger().info("[prog] 💾 保存: " + name + "（" + qp.progLastBuild.blocks.size()
        + "ブロック／" + qp.progLastBuild.spawns.size() + "ひき）");
    int mobCount = qp.progLastBuild.spawns.size();
    respond(ex, 200, "application/json; charset=utf-8",
        "{\"ok\":true,\"works\":" + qp.progWorks.json() + ",\"stars\":" + gained
            + ",\"tool\":" + qp.progFreeUsedTool + ",\"mobs\":" + mobCount + "}");
  }

  /**
   * Places saved work number i at the first player's position. Only digits and '-' are kept for
   * the number, so "2 force" gives 2, while "1 2" would give 12. A body with no digits fails with
   * status 400.
   */
  static void handleProgPlace(QuestPlugin qp, HttpExchange ex) throws IOException {
    // 本文は作品の番号。"force" を含めば重なりを聞かずにプレイヤーの所へ置く
    String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
    int i;
    try {
      i = Integer.parseInt(body.replaceAll("[^0-9-]", ""));
    } catch (NumberFormatException e) {
      respond(ex, 400, "application/json; charset=utf-8", "{\"ok\":false}");
      return;
    }
    // Any occurrence of "force" skips the overlap preview.
    boolean force = body.contains("force");
    if (!force) {
      int over = 0;
      // The preview runs on the main thread with a 3-second wait. If it fails, the count stays 0
      // and placing goes ahead.
      try {
        over = qp.getServer().getScheduler()
            .callSyncMethod(qp, () -> {
              var p = qp.getServer().getOnlinePlayers().stream().findFirst().orElse(null);
              return p == null ? 0 : qp.progWorks.overlap(i, p);
            })
            .get(3, java.util.concurrent.TimeUnit.SECONDS);
      } catch (Exception e) {
        qp.getLogger().warning("[prog] 🚧 下見できなかった: " + e);
      }
      if (over > 0) {
        qp.getLogger().info("[prog] 🚧 重なり " + over + " マス — 聞いてから置く");
        respond(ex, 200, "application/json; charset=utf-8",
            "{\"ok\":false,\"error\":\"overlap\",\"overlap\":" + over + "}");
        return;
      }
    }
    boolean placed = false;
    try {
      // The placement waits up to 4 seconds. A null result means no player was online or place
      // returned null, and any exception leaves placed false.
      var at = qp.getServer().getScheduler().callSyncMethod(qp, () -> {
        var p = qp.getServer().getOnlinePlayers().stream().findFirst().orElse(null);
        if (p == null) {
          qp.getLogger().warning("[prog] 🏠 置けない（プレイヤーが居ない）");
          return null;
        }
        return qp.progWorks.place(i, p);
      }).get(4, java.util.concurrent.TimeUnit.SECONDS);
      placed = at != null;
      qp.getLogger().info("[prog] 🏠 置いた "
          + (at == null ? "失敗" : at.getBlockX() + "," + at.getBlockZ()));
    } catch (Exception e) {
      qp.getLogger().warning("[prog] 🏠 置くのを待てなかった（世界には置かれているかもしれない）: " + e);
    }
    respond(ex, 200, "application/json; charset=utf-8",
        "{\"ok\":" + placed + ",\"undo\":" + qp.progWorks.canUndo() + "}");
  }

  /**
   * Deletes a saved work by number. Unlike place, the trimmed body must be a plain integer, so
   * "#3" is rejected with status 400.
   */
  static void handleProgDelWork(QuestPlugin qp, HttpExchange ex) throws IOException {
    String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
    int i;
    try {
      i = Integer.parseInt(body);
    } catch (NumberFormatException e) {
      respond(ex, 400, "application/json; charset=utf-8", "{\"ok\":false,\"why\":\"番号が おかしい\"}");
      return;
    }
    qp.progWorks.remove(i);
    respond(ex, 200, "application/json; charset=utf-8",
        "{\"ok\":true,\"works\":" + qp.progWorks.json() + "}");
  }

  /**
   * Undoes either the last build made with "here" or the last placed work, depending on whether
   * the body contains "here".
   */
  static void handleProgUndo(QuestPlugin qp, HttpExchange ex) throws IOException {
    // 本文に "here" があれば「ここに建てる」の取り消し、無ければ作品を置いたのの取り消し
    boolean here = new String(ex.getRequestBody().readAllBytes(),
        StandardCharsets.UTF_8).contains("here");
    // had is read on the HTTP thread before the queued undo runs, so it reports whether an undo
    // was available, not whether it succeeded.
    boolean had = here ? qp.progHere.canUndo() : qp.progWorks.canUndo();
    qp.getServer().getScheduler().runTask(qp, () -> {
      if (here)
        qp.progHere.undo();
      else
        qp.progWorks.undo();
    });
    respond(ex, 200, "application/json; charset=utf-8",
        "{\"ok\":true,\"done\":" + had + "}");
  }

  static void handleProgKeep(QuestPlugin qp, HttpExchange ex) throws IOException {
    // The block count is read before keep is queued on the main thread.
    int n = qp.progHere.count();
    qp.getServer().getScheduler().runTask(qp, () -> qp.progHere.keep());
    respond(ex, 200, "application/json; charset=utf-8",
        "{\"ok\":true,\"blocks\":" + n + "}");
  }

  /**
   * Sends the player home. When a reserved corner exists, the chunks of the reserved area are
   * loaded first and progHomeNow runs afterwards. Otherwise it runs straight away.
   */
  static void handleProgHome(QuestPlugin qp, HttpExchange ex) throws IOException {
    qp.getServer().getScheduler().runTask(qp, () -> {
      var rc = qp.progTown.reservedCorner();
      if (rc != null)
        warmArea(qp, rc.getWorld(), qp.progTown.reservedArea(), qp::progHomeNow); // 先にチャンクを読んでおく
      else
        qp.progHomeNow();
    });
    respond(ex, 200, "application/json; charset=utf-8", "{\"ok\":true}");
  }

  /**
   * Opens the hand-build frame. Once open, the callback moves the first online player to its
   * entrance, stops their drift, shows a title and saves progress, but only if both the player and
   * the entrance exist.
   */
  static void handleProgFrame(QuestPlugin qp, HttpExchange ex) throws IOException {
    // 手で作るわくを開き、プレイヤーをその入り口へ連れていく
    qp.schedule(() -> qp.progFrame.open(o -> {
      var p = qp.getServer().getOnlinePlayers().stream().findFirst().orElse(null);
      var at = qp.progFrame.entrance();
      if (p != null && at != null) {
        p.teleport(at);
        p.setVelocity(new org.bukkit.util.Vector(0, 0, 0));
        p.sendTitle("§e🧱 ここに 作ってください", "光る わくの 中に 手で 作ろう", 5, 70, 15);
        qp.saveProg();
        return;
      }
    }));
    respond(ex, 200, "application/json; charset=utf-8", "{\"ok\":true}");
  }

  /**
   * Reads the blocks inside the frame and turns them into program JSON on the main thread. Blocks
   * that cannot be expressed are counted per kind, summed into dropped and logged.
   */
  static void handleProgCapture(QuestPlugin qp, HttpExchange ex) throws IOException {
    // わくの中のブロックを読み取って、プログラムにして返す
    var f = new java.util.concurrent.CompletableFuture<String>();
    qp.schedule(() -> {
      if (qp.progFrame == null || !qp.progFrame.exists()) {
        f.complete("{\"ok\":false,\"why\":\"noframe\"}");
        return;
      }
      var s = qp.progFrame.capture();
      if (s.blocks() == 0) {
        f.complete("{\"ok\":false,\"why\":\"empty\"}");
        return;
      }
      int drop = 0;
      for (int v : s.dropped().values()) drop += v;
      if (drop > 0)
        qp.getLogger().warning("[progframe] プログラムにできないブロックを " + drop
            + " 個 落としました: " + s.dropped());
      // The program goes back as an escaped JSON string inside the reply, not as a nested value,
      // and cmds is the number of boxes captured.
      f.complete("{\"ok\":true,\"blocks\":" + s.blocks() + ",\"cmds\":" + s.boxes().size()
          + ",\"dropped\":" + drop + ",\"program\":\"" + esc(ProgFrame.toProgramJson(s.boxes())) + "\"}");
    });
    respond(ex, 200, "application/json; charset=utf-8",
        waitFor(f, "{\"ok\":false,\"why\":\"busy\"}"));
  }

  /**
   * Empties the frame on the main thread and returns how many blocks clear() reports removing. A
   * missing frame gives why "noframe".
   */
  static void handleProgClear(QuestPlugin qp, HttpExchange ex) throws IOException {
    var f = new java.util.concurrent.CompletableFuture<String>();
    qp.schedule(() -> {
      if (qp.progFrame == null || !qp.progFrame.exists()) {
        f.complete("{\"ok\":false,\"why\":\"noframe\"}");
        return;
      }
      int n = qp.progFrame.clear();
      var p = qp.getServer().getOnlinePlayers().stream().findFirst().orElse(null);
      if (p != null) {
        p.sendTitle("§e🧹 からに しました", "また 作ってください", 5, 50, 10);
        p.playSound(p.getLocation(), Sound.BLOCK_SAND_BREAK, 0.8f, 1.1f);
      }
      f.complete("{\"ok\":true,\"cleared\":" + n + "}");
    });
    respond(ex, 200, "application/json; charset=utf-8",
        waitFor(f, "{\"ok\":false,\"why\":\"busy\"}"));
  }

  /**
   * Serialises ProgFrame.roofPieces() as one flat JSON object, with both keys and values escaped
   * as strings.
   */
  static void handleProgRoof(QuestPlugin qp, HttpExchange ex) throws IOException {
    var sb = new StringBuilder("{");
    boolean first = true;
    for (var e : ProgFrame.roofPieces().entrySet()) {
      if (!first) sb.append(',');
      first = false;
      sb.append('"').append(esc(e.getKey())).append("\":\"")
          .append(esc(e.getValue())).append('"');
    }
    respond(ex, 200, "application/json; charset=utf-8", sb.append('}').toString());
  }

  /**
   * Reports the current town plot index against the fixed maximum of 78.
   */
  static void handleProgTownState(QuestPlugin qp, HttpExchange ex) throws IOException {
    respond(ex, 200, "application/json; charset=utf-8",
        "{\"plot\":" + qp.progTownPlot + ",\"max\":78}");
  }

  static void handleProgTownNext(QuestPlugin qp, HttpExchange ex) throws IOException {
    // 町の次の区画へ進める。次の段がほかの施設と重なるなら進めない
    if (qp.progTownPlot + 1 >= 78) {
      respond(ex, 200, "application/json; charset=utf-8",
          "{\"ok\":false,\"why\":\"full\",\"plot\":" + qp.progTownPlot + "}");
      return;
    }
    var f = new java.util.concurrent.CompletableFuture<String>();
    qp.schedule(() -> {
      // The next row's area is tested against other named sites, with "progmachi" passed as self.
      // With no row area or no online player, the hit stays null and the town advances.
      int[] row = qp.progMachi.nextRowArea();
      var who = qp.getServer().getOnlinePlayers().stream().findFirst().orElse(null);
      var hit = row == null || who == null ? null
          : siteHit(qp, "progmachi", who.getWorld(), row);
      if (hit != null) {
        qp.getLogger().warning("[progmachi] 🧱 次の段が " + hit[0]
            + " と 重なるので 町を 伸ばしません（区画 " + qp.progTownPlot + " のまま）");
        who.sendTitle("§cこの さきには 町を のばせません",
            "§f" + siteNameMc((String) hit[0]) + "と かさなります。📍で あたらしい ばしょに 町を つくろう", 5, 100, 10);
        f.complete("{\"ok\":false,\"why\":\"blocked\",\"with\":\"" + hit[0]
            + "\",\"plot\":" + qp.progTownPlot + "}");
        return;
      }
      // The plot count is raised and saved before the workshop opens. If openWorkshop returns null
      // the plot still counts as advanced, and made reports false.
      qp.progTownPlot++;
      qp.saveProg();
      Location home = qp.progMachi.openWorkshop(qp.townKey(), 1);
      Location view = qp.progMachi.viewSpot(qp.townKey());
      var p = qp.getServer().getOnlinePlayers().stream().findFirst().orElse(null);
      if (p != null && view != null) {
        p.teleport(view);
        p.setVelocity(new org.bukkit.util.Vector(0, 0, 0));
        // Plots are 0-based internally, so the title shows plot + 1. For example, plot 0 is shown
        // as number 1.
        p.sendTitle("§e🏘️ " + (qp.progTownPlot + 1) + "ばんめの 区画です", "ここに 建てよう（29×29マス）", 5, 60, 10);
      }
      qp.pinMachi();
      qp.getLogger().info("[progmachi] 🏘️ 町の区画を " + qp.progTownPlot + " に進めました"
          + (home == null ? "（区画を作れなかった）" : " @ " + home.getBlockX() + "," + home.getBlockZ()));
      f.complete("{\"ok\":true,\"plot\":" + qp.progTownPlot + ",\"made\":" + (home != null) + "}");
    });
    respond(ex, 200, "application/json; charset=utf-8",
        waitFor(f, "{\"ok\":false,\"why\":\"busy\"}", 30));
  }

  /**
   * Makes the block under the first online player the town's corner.
   */
  static void handleProgTownHere(QuestPlugin qp, HttpExchange ex) throws IOException {
    // プレイヤーの足元を町の角にする
    var f = new java.util.concurrent.CompletableFuture<String>();
    qp.schedule(() -> {
      var p = qp.getServer().getOnlinePlayers().stream().findFirst().orElse(null);
      if (p == null) { f.complete("{\"ok\":false,\"why\":\"noplayer\"}"); return; }
      // Taking the block's location snaps the player's position to whole block coordinates.
      var at = p.getLocation().getBlock().getLocation();
      // If the new town would cover the practice plaza, the plaza forgets its corner first, so the
      // plaza itself does not block the move.
      if (qp.progMachi.wouldHit(at, qp.progTown)) {
        qp.getLogger().info("[progmachi] 📍 練習の広場と重なるので、広場に角を忘れさせます");
        qp.progTown.forgetCorner();
      }
      if (!qp.progMachi.placeAt(at)) {
        // 重なった施設と、そこから離れる向きと距離の目安を伝える
        var mine = qp.progMachi.freshArea(at);
        var hit = siteHit(qp, "progmachi", at.getWorld(), mine);
        var key = hit == null ? "" : (String) hit[0];
        var dir = hit == null ? new Object[]{"n", 0} : clearDir(mine, (int[]) hit[1]);
        qp.getLogger().warning("[progmachi] 📍 町の角に できませんでした（"
            + (key.isEmpty() ? "ほかの施設" : key) + " と重なる）: " + at.getBlockX() + ","
            + at.getBlockZ() + " — 目安 " + dir[0] + " へ " + dir[1] + "マス");
        p.sendTitle("§cここには 町を 作れません",
            "§f" + siteNameMc(key) + "と かさなります。"
                + dirNameMc((String) dir[0]) + "へ " + dir[1] + "マス はなれてください", 5, 100, 10);
        f.complete("{\"ok\":false,\"why\":\"overlap\",\"with\":\"" + key
            + "\",\"dir\":\"" + dir[0] + "\",\"dist\":" + dir[1] + "}");
        return;
      }
      // A new town starts again at plot 0, and its first plot is opened before the player is moved
      // to the view spot.
      qp.progTownPlot = 0;
      qp.saveProg();
      qp.progMachi.openWorkshop(qp.townKey(), 1);
      var v = qp.progMachi.viewSpot(qp.townKey());
      if (v != null) { p.teleport(v); p.setVelocity(new org.bukkit.util.Vector(0, 0, 0)); }
      p.sendTitle("§e📍 ここを 町の ばしょに しました",
          "1ばんめの 区画を ようい しました", 5, 60, 10);
      qp.pinMachi();
      var c = qp.progMachi.corner();
      f.complete("{\"ok\":true,\"x\":" + c.getBlockX() + ",\"y\":" + c.getBlockY()
          + ",\"z\":" + c.getBlockZ() + "}");
    });
    respond(ex, 200, "application/json; charset=utf-8",
        waitFor(f, "{\"ok\":false,\"why\":\"busy\"}", 30));
  }

  /**
   * Resets the current town plot to bare ground. openWorkshop runs first so the plot exists, and a
   * null home reports why "noplot".
   */
  static void handleProgTownFlat(QuestPlugin qp, HttpExchange ex) throws IOException {
    // いまの区画をまっさらに戻す
    var f = new java.util.concurrent.CompletableFuture<String>();
    qp.schedule(() -> {
      Location home = qp.progMachi.openWorkshop(qp.townKey(), 1);
      if (home == null) { f.complete("{\"ok\":false,\"why\":\"noplot\"}"); return; }
      qp.progMachi.reset(qp.townKey());
      var view = qp.progMachi.viewSpot(qp.townKey());
      var p = qp.getServer().getOnlinePlayers().stream().findFirst().orElse(null);
      if (p != null && view != null) {
        p.teleport(view);
        p.setVelocity(new org.bukkit.util.Vector(0, 0, 0));
        p.sendTitle("§e⬜ 区画を やり直しました",
            (qp.progTownPlot + 1) + "ばんめの 区画が 空き地に なりました", 5, 60, 10);
      }
      qp.pinMachi();
      qp.getLogger().info("[progmachi] ⬜ 町の区画 " + qp.progTownPlot + " をまっさらにしました");
      f.complete("{\"ok\":true,\"plot\":" + qp.progTownPlot + "}");
    });
    respond(ex, 200, "application/json; charset=utf-8",
        waitFor(f, "{\"ok\":false,\"why\":\"busy\"}", 30));
  }

  /**
   * Lists saved programs along with the free workshop's draft, which is sent as an escaped string
   * or JSON null.
   */
  static void handleProgLib(QuestPlugin qp, HttpExchange ex) throws IOException {
    var draft = qp.progDraft.get("prog:free");
    respond(ex, 200, "application/json; charset=utf-8",
        "{\"ok\":true,\"items\":" + qp.progLib.json() + ",\"draft\":"
            + (draft == null ? "null" : "\"" + esc(draft) + "\"") + "}");
  }

  /**
   * Saves a program under a name given as "name\nprogram". The name is trimmed and must not be
   * empty, and the date is Daily.today(). A non-null string from put is a refusal reason and is
   * shown to the user.
   */
  static void handleProgLibSave(QuestPlugin qp, HttpExchange ex) throws IOException {
    // 1 行目が名前、残りがプログラム
    var body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    int nl = body.indexOf('\n');
    if (nl <= 0) {
      respond(ex, 400, "application/json; charset=utf-8",
          "{\"ok\":false,\"message\":\"なまえが ありません\"}");
      return;
    }
    String why =
        qp.progLib.put(body.substring(0, nl).trim(), body.substring(nl + 1), Daily.today().toString());
    if (why != null) {
      respond(ex, 200, "application/json; charset=utf-8",
          "{\"ok\":false,\"message\":\"" + esc(why) + "\"}");
      return;
    }
    qp.getLogger().info("[prog] 📝 わたしのプログラムに保存: " + body.substring(0, nl).trim());
    respond(ex, 200, "application/json; charset=utf-8",
        "{\"ok\":true,\"items\":" + qp.progLib.json() + "}");
  }

  /**
   * Opens one saved program by number, using the same digit-and-minus stripping as place. The
   * program text is returned escaped as a string.
   */
  static void handleProgLibOpen(QuestPlugin qp, HttpExchange ex) throws IOException {
    var body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
    int i;
    try {
      i = Integer.parseInt(body.replaceAll("[^0-9-]", ""));
    } catch (NumberFormatException e) {
      respond(ex, 400, "application/json; charset=utf-8", "{\"ok\":false}");
      return;
    }
    var it = qp.progLib.get(i);
    if (it == null) {
      respond(ex, 200, "application/json; charset=utf-8",
          "{\"ok\":false,\"message\":\"見つかりませんでした\"}");
      return;
    }
    respond(ex, 200, "application/json; charset=utf-8",
        "{\"ok\":true,\"name\":\"" + esc(it.name()) + "\",\"program\":\"" + esc(it.json()) + "\"}");
  }

  /**
   * Deletes by number, using the same stripping as place. The reply carries remove's result and
   * the updated list.
   */
  static void handleProgLibDel(QuestPlugin qp, HttpExchange ex) throws IOException {
    var body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
    int i;
    try {
      i = Integer.parseInt(body.replaceAll("[^0-9-]", ""));
    } catch (NumberFormatException e) {
      respond(ex, 400, "application/json; charset=utf-8", "{\"ok\":false}");
      return;
    }
    boolean ok = qp.progLib.remove(i);
    respond(ex, 200, "application/json; charset=utf-8",
        "{\"ok\":" + ok + ",\"items\":" + qp.progLib.json() + "}");
  }

  /**
   * Returns a fragment with a leading comma, so it can be appended straight into the run reply. An
   * empty list adds nothing, and at most the first 20 lines are kept.
   */
  private static String saysJson(List<String> says) {
    if (says.isEmpty()) return "";
    var sb = new StringBuilder(",\"says\":[");
    for (int i = 0; i < says.size() && i < 20; i++)
      sb.append(i > 0 ? ",\"" : "\"").append(esc(says.get(i))).append('"');
    return sb.append(']').toString();
  }

  /**
   * Launches five rockets around the given spot, 7 ticks apart. For n = 0..4 the x offset is −5,
   * −2.5, 0, 2.5, 5, the y offset alternates between 2.5 and 3.5, and the z offset runs −4, −6,
   * −8, −4, −6.
   */
  private static void progFireworks(QuestPlugin qp, Location at) {
    if (at == null || at.getWorld() == null) return;
    Color[] colors = {
        Color.fromRGB(255, 204, 51), Color.fromRGB(74, 192, 255),
        Color.fromRGB(255, 107, 107), Color.fromRGB(124, 232, 124)
    };
    for (int i = 0; i < 5; i++) {
      final int n = i;
      qp.getServer().getScheduler().runTaskLater(qp, () -> {
        var p = at.clone().add((n - 2) * 2.5, 2.5 + (n % 2), -4 - (n % 3) * 2);
        // Each rocket gets one of the four colours in turn, fades to the next one, and alternates
        // between large-ball and star shapes. With power 0, it is detonated 8 ticks later if it
        // still exists.
        var fw = p.getWorld().spawn(p, Firework.class, f -> {
          var m = f.getFireworkMeta();
          m.addEffect(FireworkEffect.builder()
              .withColor(colors[n % colors.length])
              .withFade(colors[(n + 1) % colors.length])
              .with(n % 2 == 0 ? FireworkEffect.Type.BALL_LARGE : FireworkEffect.Type.STAR)
              .flicker(true).trail(true).build());
          m.setPower(0);
          f.setFireworkMeta(m);
          f.setSilent(false);
        });
        qp.getServer().getScheduler().runTaskLater(qp, () -> { if (fw.isValid()) fw.detonate(); }, 8L);
      }, 7L * i);
    }
    // The level-up sound plays right away for the first online player, before the delayed rockets
    // fire.
    var p = qp.getServer().getOnlinePlayers().stream().findFirst().orElse(null);
    if (p != null) p.playSound(p.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1f, 1.3f);
  }

  /**
   * Builds the task page's state: the current task's position and details, drafts, a shape or
   * picture, the video levels, the verified levels, every task with its done flag, and the topic
   * pairs. With no current task, "at" is 0 and the per-task fields are left out.
   */
  private static String progTaskJson(QuestPlugin qp) {
    var t = qp.progTask();
    var sb = new StringBuilder("{\"at\":").append(t == null ? 0 : ProgQuests.indexOf(t.id()))
        .append(",\"total\":").append(ProgQuests.ALL.size());
    if (t != null) {
      // "stars" shows what a pass would pay now: 0 once paid, otherwise PROG_STARS at the help
      // level capped at 2.
      sb.append(",\"id\":\"").append(esc(t.id())).append("\",\"level\":").append(t.level())
          .append(",\"title\":\"").append(esc(t.title())).append("\"")
          .append(",\"stars\":").append(qp.progPaid.contains(t.id()) ? 0
              : com.ralvilia.quest.QuestPlugin.PROG_STARS[Math.min(2, qp.progHelp.getOrDefault(t.id(), 0))])
          .append(",\"paid\":").append(qp.progPaid.contains(t.id()))
          .append(",\"free\":").append(t.isFree())
          .append(",\"check\":").append(t.isCheck())
          .append(",\"palette\":").append(qp.paletteJson(t.level()))
          .append(",\"mats\":").append(com.ralvilia.quest.QuestPlugin.taskMatsJson(t));
    }
    // 前の課題の続きから始める課題には、前の課題の書きかけも渡す
    String carry = null;
    // For a task marked carried, seed is called with this task's and the previous task's ids
    // before the drafts are read. The previous task's draft is then sent as "carry".
    if (t != null && t.carried()) {
      var prev = ProgQuests.prev(t);
      if (prev != null) {
        qp.progDraft.seed(t.id(), prev.id());
        carry = qp.progDraft.get(prev.id());
      }
    }
    var draft = t == null ? null : qp.progDraft.get(t.id());
    if (draft != null)
      sb.append(",\"draft\":\"").append(esc(draft)).append('"');
    if (carry != null)
      sb.append(",\"carry\":\"").append(esc(carry)).append('"');
    // Tasks at level 11 or above, and check tasks, ask for a shape. Other tasks below level 11 get
    // a picture instead. For example, level 12 gives a shape, and a non-check level 5 task gives a
    // picture when ProgPic returns one.
    String shape = t != null && (t.level() >= 11 || t.isCheck()) ? ProgShape.json(t) : null;
    if (shape != null) sb.append(",\"shape\":").append(shape);
    else if (t != null && t.level() < 11) {
      String pic = ProgPic.json(t);
      if (pic != null) sb.append(",\"pic\":").append(pic);
    }
    // 動画が用意してあるレベルの一覧
    int topLv = 0;
    // The highest level among all tasks bounds the video probe. A level is listed only if the
    // resource "/web/movies/lv<level>.mp4" is on the classpath.
    for (var q : ProgQuests.ALL) topLv = Math.max(topLv, q.level());
    var mov = new StringBuilder("[");
    for (int lv = 1; lv <= topLv; lv++)
      if (qp.getClass().getResource("/web/movies/lv" + lv + ".mp4") != null)
        mov.append(mov.length() > 1 ? "," : "").append(lv);
    sb.append(",\"videos\":").append(mov.append(']'));
    sb.append(",\"verified\":[");
    boolean first = true;
    for (int lv : qp.progVerified) { sb.append(first ? "" : ",").append(lv); first = false; }
    sb.append(']');
    sb.append(",\"tasks\":[");
    for (int i = 0; i < ProgQuests.ALL.size(); i++) {
      var q = ProgQuests.ALL.get(i);
      if (i > 0) sb.append(',');
      sb.append("{\"id\":\"").append(esc(q.id())).append("\",\"level\":").append(q.level())
          .append(",\"title\":\"").append(esc(q.title())).append("\",\"free\":").append(q.isFree())
          .append(",\"check\":").append(q.isCheck())
          .append(",\"done\":").append(qp.progDone.contains(q.id())).append('}');
    }
    sb.append("],\"topics\":[");
    for (int i = 0; i < ProgQuests.TOPICS.length; i++)
      sb.append(i > 0 ? "," : "").append("[\"").append(esc(ProgQuests.TOPICS[i][0])).append("\",\"")
          .append(esc(ProgQuests.TOPICS[i][1])).append("\"]");
    return sb.append("]}").toString();
  }

  /**
   * Serialises the task's functions as an object keyed by escaped function name, each value
   * rendered by qp.progJson.
   */
  private static String progFuncsJson(QuestPlugin qp, ProgQuests.Task t) {
    var sb = new StringBuilder("{");
    boolean first = true;
    for (var e : t.funcs().entrySet()) {
      if (!first) sb.append(',');
      first = false;
      sb.append('"').append(esc(e.getKey())).append("\":").append(
          qp.progJson(e.getValue()));
    }
    return sb.append('}').toString();
  }

  private static String stepJson(QuestPlugin qp, int blockedBefore, boolean restarted) {
    // lost is how many blocked moves the last step added. For example, blocked going from 2 to 5
    // gives 3. It is 0 when there is no agent.
    int lost = (qp.progAgent == null ? 0 : qp.progAgent.blocked()) - blockedBefore;
    qp.warnBlocked(lost);
    // done is also true when there is no run at all.
    boolean done = qp.progRun == null || qp.progRun.done();
    return "{\"ok\":true,\"step\":true,\"lost\":" + lost + ",\"done\":" + done
        + ",\"restart\":" + restarted + "}";
  }

  /**
   * Runs then on the main thread once every chunk covering the area r is loaded. r holds two x/z
   * corners in the order x0, z0, x1, z1. Without a world or an area, then runs straight away on
   * the calling thread.
   */
  private static void warmArea(QuestPlugin qp, World w, int[] r, Runnable then) {
    if (w == null || r == null) {
      then.run();
      return;
    }
    // 範囲のチャンクを非同期で読み込み、そろってからメインスレッドで then を走らせる
    var fs = new java.util.ArrayList<CompletableFuture<Chunk>>();
    // Shifting right by 4 converts block coordinates to chunk coordinates and rounds negatives
    // down. For example, x from −5 to 20 covers chunks −1 to 1.
    int cx0 = Math.min(r[0], r[2]) >> 4, cx1 = Math.max(r[0], r[2]) >> 4;
    int cz0 = Math.min(r[1], r[3]) >> 4, cz1 = Math.max(r[1], r[3]) >> 4;
    for (int cx = cx0; cx <= cx1; cx++)
      for (int cz = cz0; cz <= cz1; cz++)
        fs.add(w.getChunkAtAsync(cx, cz, true));
    long t0 = System.currentTimeMillis();
    // whenComplete fires whether the loads succeed or fail, so then always runs, always through
    // qp.schedule.
    CompletableFuture.allOf(fs.toArray(new CompletableFuture[0])).whenComplete((v, t) ->
        qp.schedule(() -> {
          qp.getLogger().info("[chunk] 建てる 土地を 裏で 読みました（"
              + fs.size() + " チャンク・" + (System.currentTimeMillis() - t0) + "ms）");
          then.run();
        }));
  }

  /**
   * Returns the first entry from qp.siteNamed(w, self), shaped as name then box, whose box
   * overlaps the given box. Both boxes are minX, minZ, maxX, maxZ with inclusive edges, so boxes
   * that only share an edge still count as overlapping.
   */
  private static Object[] siteHit(QuestPlugin qp, String self, World w, int[] box) {
    if (w == null || box == null) return null;
    for (var e : qp.siteNamed(w, self)) {
      int[] b = (int[]) e[1];
      if (box[0] <= b[2] && box[2] >= b[0] && box[1] <= b[3] && box[3] >= b[1]) return e;
    }
    return null;
  }

  // 重なりを抜けるのに一番近い向きと、10 マス単位に切り上げた距離
  private static Object[] clearDir(int[] mine, int[] his) {
    // Each value is how far the own box must move in that direction to clear the other box. n
    // moves the max z below his min z, s moves the min z past his max z, and w and e do the same
    // on x. Ties keep the earlier direction, in the order n, s, w, e. Example: mine 0,0,28,28 and
    // his 20,10,50,60 give n 19, s 61, w 9, e 51, so the answer is w.
    int n = mine[3] - his[1] + 1, s = his[3] - mine[1] + 1;
    int wv = mine[2] - his[0] + 1, e = his[2] - mine[0] + 1;
    String k = "n";
    int d = n;
    if (s < d) { k = "s"; d = s; }
    if (wv < d) { k = "w"; d = wv; }
    if (e < d) { k = "e"; d = e; }
    // Rounding up to tens: 9 gives 10, 19 gives 20, 20 stays 20, and 0 or less is first raised to
    // 1, giving 10.
    int dist = ((Math.max(d, 1) + 9) / 10) * 10;
    return new Object[] {k, dist};
  }

  /**
   * Maps a site key to the name shown to players. Unknown keys, including the empty string, get
   * the generic "other facility" name.
   */
  private static String siteNameMc(String key) {
    return switch (key) {
      case "farm" -> "のうじょう"; case "shakai" -> "しゃかいの まち";
      case "math" -> "さんすうの まち"; case "rika" -> "りかの じっけんしつ";
      case "rikashop" -> "りかの こうぼう"; case "factory" -> "こうじょう";
      case "mathcoord" -> "ざひょうの ひろば"; case "en" -> "えいごの まち";
      case "prog" -> "エージェントひろば"; case "progmachi" -> "プログラミングの まち";
      case "progframe" -> "てで つくる わく";
      default -> "ほかの しせつ";
    };
  }

  /**
   * Only "n", "s" and "e" have their own labels, so "w", and any other value, is shown as west.
   */
  private static String dirNameMc(String k) {
    return switch (k) {
      case "n" -> "きた"; case "s" -> "みなみ";
      case "e" -> "ひがし"; default -> "にし";
    };
  }
}
