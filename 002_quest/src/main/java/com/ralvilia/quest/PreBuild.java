/*
 * Builds the fixed sites ahead of time, one after another, while nobody is online. start runs only
 * in a fixed-site world with no EQ_SITE_SCAN variable, and it queues a step for each site whose
 * corner is known: the programming plaza, the farm and the social-studies map. next walks the list
 * by index. It skips steps already built, stops once a player is online, loads the step's area
 * with ensureArea, then builds and schedules the following step 20 ticks later.
 */
package com.ralvilia.quest;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.bukkit.Bukkit;
import org.bukkit.World;

/** 街や農場などを 誰も 入っていない間に 先に 立てておく。
 *  全部できたら 静かに 終わる。 */
final class PreBuild {
  private PreBuild() {}

  /**
   * area holds the four bounds handed to ensureArea. A null build marks the map step, which next
   * builds through goToTown instead.
   */
  private record Step(String name, BooleanSupplier built, int[] area, Runnable build) {}

  static void start(QuestPlugin qp) {
    if (!Sites.fixedWorld) return;            // 街が動かない世界でだけ
    // サイトの走査中（EQ_SITE_SCAN）は 先に 立てない
    if (System.getenv("EQ_SITE_SCAN") != null) return;
    World w = Bukkit.getWorlds().isEmpty() ? null : Bukkit.getWorlds().get(0);
    if (w == null) return;
    int[] pg = Sites.fixedCorner("prog"), fm = Sites.fixedCorner("farm");
    List<Step> steps = new ArrayList<>();
    if (pg != null && qp.progTown != null)
      steps.add(new Step("🧑‍💻 プログラミングの 広場",
          () -> qp.progTown.hasTown(),
          new int[]{pg[0]-4, pg[2]-4, pg[0]+96+4, pg[2]+32+4},
          () -> qp.progTown.openWorkshop("prog:5:2")));
    // For example, a farm corner with [0]=100 and [2]=200 gives the area {76, 196, 124, 252}: 24
    // blocks to each side, 4 behind and 52 ahead.
    if (fm != null && qp.farm != null)
      steps.add(new Step("🌾 理科の 農場", () -> qp.farm.origin() != null,
          new int[]{fm[0]-20-4, fm[2]-4, fm[0]+20+4, fm[2]+52},
          () -> { qp.farm.ensure(); qp.farm.markPrebuilt(); qp.saveFarm(); }));
    // 社会の 白地図は build=null（next() で goToTown を 使って 立てる）
    int[] sk = Sites.fixedCorner("shakai");
    if (sk != null) {
      steps.add(new Step("\ud83d\uddfa\ufe0f 社会の 白地図",
          () -> qp.shakai.mapOrigin() != null,
          new int[]{sk[0]-33, sk[2]-33, sk[0]+85+33, sk[2]+85+33},
          null));
    }
    next(qp, w, steps, 0);
  }

  /** 誰かが マイクラに 入ったら、もう 先には 立てない。
   *  中断しても次の起動でまた続きから（built が true の ステップは飛ばす）。 */
  private static boolean someoneIn() { return !Bukkit.getOnlinePlayers().isEmpty(); }

  private static void next(QuestPlugin qp, World w, List<Step> steps, int i) {
    if (i >= steps.size()) { qp.getLogger().info("[prebuild] ✅ 先に 作る 物は もう ありません"); return; }
    Step s = steps.get(i);
    // Finished steps are skipped at once without loading any area, so a restart resumes at the
    // first unfinished step.
    if (s.built().getAsBoolean()) { next(qp, w, steps, i + 1); return; }        // もう立っている＝飛ばす
    if (someoneIn()) { qp.getLogger().info("[prebuild] マイクラに 人が 入ったので やめます（" + s.name() + " から 次の 起動で）"); return; }
    int[] a = s.area();
    if (s.build() == null) {
      // build=null＝社会の 白地図：読み込み後に goToTown で 立て、終わってから 次へ
      long t0 = System.currentTimeMillis();
      qp.ensureArea(w, a[0], a[1], a[2], a[3], null, () -> {
        if (someoneIn()) { qp.getLogger().info("[prebuild] マイクラに 人が 入ったので やめます（" + s.name() + " から 次の 起動で）"); return; }
        qp.shakai.goToTown(l -> {
          qp.saveShakai();
          qp.getLogger().info("[prebuild] " + s.name() + " を 先に 作りました（"+(System.currentTimeMillis()-t0)+"ms・読み込み 込み）");
          // 20 ticks is one second at the normal tick rate, which leaves a pause between steps.
          Bukkit.getScheduler().runTaskLater(qp, () -> next(qp, w, steps, i + 1), 20L);
        });
      });
      return;
    }
    qp.ensureArea(w, a[0], a[1], a[2], a[3], null, () -> {
      // Loading the area takes time, so the player check is repeated before anything is built.
      if (someoneIn()) { qp.getLogger().info("[prebuild] マイクラに 人が 入ったので やめます（" + s.name() + " から 次の 起動で）"); return; }
      long t = System.currentTimeMillis();
      try { s.build().run(); } catch (Exception e) { qp.getLogger().warning("[prebuild] " + s.name() + " を 作れませんでした: " + e); }
      qp.getLogger().info("[prebuild] " + s.name() + " を 先に 作りました（建てる "+(System.currentTimeMillis()-t)+"ms）");
      Bukkit.getScheduler().runTaskLater(qp, () -> next(qp, w, steps, i + 1), 20L);
    });
  }
}
