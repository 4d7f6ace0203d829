package com.ralvilia.quest;
import com.sun.net.httpserver.HttpExchange;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.FireworkEffect;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.Vector;

public class QuestPlugin extends JavaPlugin implements Listener {

	/** WebGUI のポート（resolvePort で決まる）。 */
	static final int PORT =
			resolvePort();

	// === クイズの状態 ===
	/** クイズの累計スター */
	volatile int quizStars = 0;
	volatile int quizStreak = 0;  // 連続正解
	volatile int quizBest = 0;    // 最高連続正解
	volatile int quizAnswered = 0;
	volatile int quizCorrect = 0;
	/** 会話スター */
	volatile int talkStars = 0;
	/** お世話スター */
	private volatile int farmStars = 0;
	/** カテゴリ(crop/fish/animal)ごとの出荷数。quiz.dat に保存する */
	private final Map<String,Integer> shipped =
			Collections.synchronizedMap(new LinkedHashMap<>());
	/** 出荷数を数えている日 */
	private volatile String shipDay = "";
	/** ドリルごとのレベル */
	final Map<String,Integer> drillLevels = new LinkedHashMap<>();
	/** 次の解放までの累計スターの段階 */
	static final int[] QUIZ_UNLOCK_STARS = {20, 40, 60, 80};
	/** プログラミングで貰えるスター（最大〜最小） */
	static final int[] PROG_STARS = {5, 3, 1};

	/**
	 * 最初のオンラインプレイヤーの視点を target へ向ける。
	 * 同じワールドにいるときだけで、すでにほぼ向いていれば動かさない。
	 */
	void aimPlayerAt(Location target) {
		// This uses whichever player Bukkit lists first.
		Player p = Bukkit.getOnlinePlayers().stream().findFirst().orElse(null);
		if (p == null || target.getWorld() == null || !target.getWorld().equals(p.getWorld()))
			return;
		Location eye = p.getEyeLocation();
		double dx = target.getX() - eye.getX();
		double dy = target.getY() - eye.getY();
		double dz = target.getZ() - eye.getZ();
		double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
		if (len < 1e-6)
			return; // 目の位置ぴったり＝向ける方向なし
		Vector look = eye.getDirection();
		// The eye direction is a unit vector, so this is the cosine of the angle to the target.
		// Above 0.85, within about 32°, the view is left alone.
		if ((look.getX() * dx + look.getY() * dy + look.getZ() * dz) / len > 0.85)
			return; // すでに向いてる＝動かさない
		double flat = Math.hypot(dx, dz);
		Location to = p.getLocation();
		// Yaw 0 faces +Z. For example, a target at dx=1, dz=0 gives -90, which faces +X.
		to.setYaw((float) Math.toDegrees(Math.atan2(-dx, dz))); // MCの向き→yaw
		// Looking up is a negative pitch, so a target above (dy>0) gives a negative value.
		to.setPitch((float) Math.toDegrees(-Math.atan2(dy, flat))); // 上下の角度→pitch
		// A teleport resets velocity, so it is restored afterwards to keep any jump or fall going.
		Vector vel = p.getVelocity(); // テレポートで速度が消えないよう保持
		p.teleport(to);
		p.setVelocity(vel);
	}

	// ===== JSON（依存ゼロ手書き） =====

	/** 文字列をJSON文字列の中身へエスケープ（"・\・改行など） */
	static String esc(String s) {
		if (s == null)
			return "";
		// Backslashes are doubled first so the backslashes added by later replacements are not
		// doubled again. null becomes an empty string.
		return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r")
				.replace("\t", "\\t");
	}

	/** クイズの保存ファイル */
	private File quizFile() {
		return dataFile("quiz.dat");
	}

	/**
	 * クイズ・会話・お世話のスター、出荷数、ドリルのレベルを quiz.dat へ保存する。
	 */
	void saveQuiz() {
		try {
			if (!getDataFolder().exists())
				getDataFolder().mkdirs();
			// The field order here must match the indexes in loadQuiz. Field 8 holds
			// "fish:N,animal:M" and field 9 holds the drill levels.
			Files.writeString(quizFile().toPath(), quizStars + ";" + quizBest + ";" + quizAnswered + ";" + quizCorrect
					+ ";" + talkStars + ";" + farmStars + ";" + shippedIn("crop") + ";" + shipDay + ";fish:"
					+ shippedIn("fish") + ",animal:" + shippedIn("animal") + ";" + Sync.drillLevelsField(drillLevels));
		} catch (Exception e) {
			getLogger().warning("could not save quiz: " + e);
		}
	}

	private void loadQuiz() {
		try {
			File f = quizFile();
			if (!f.exists())
				return;
			// The fields are read by position in the order saveQuiz writes them. A missing or
			// blank field keeps its current value, and a bad number in fields 0–7 stops the rest
			// of the load.
			String[] p = Files.readString(f.toPath()).trim().split(";");
			if (p.length >= 4) {
				quizStars = Integer.parseInt(p[0]);
				quizBest = Integer.parseInt(p[1]);
				quizAnswered = Integer.parseInt(p[2]);
				quizCorrect = Integer.parseInt(p[3]);
			}
			if (p.length >= 5 && !p[4].isBlank())
				talkStars = Integer.parseInt(p[4].trim());
			if (p.length >= 6 && !p[5].isBlank())
				farmStars = Integer.parseInt(p[5].trim());
			// The crop count and shipDay are read only as a pair, so both fields 6 and 7 must
			// exist.
			if (p.length >= 8 && !p[6].isBlank()) {
				shipped.put("crop", Integer.parseInt(p[6].trim()));
				shipDay = p[7].trim();
			}
			if (p.length >= 9 && !p[8].isBlank())
				for (String kv : p[8].trim().split(",")) {
					int c = kv.indexOf(':');
					// Pairs without a key are skipped, and a bad number drops only that pair.
					if (c > 0)
						try {
							shipped.put(kv.substring(0, c).trim(), Integer.parseInt(kv.substring(c + 1).trim()));
						} catch (Exception ignored) {
						}
				}
			if (p.length >= 10)
				Sync.parseDrillLevels(p[9], drillLevels);
		} catch (Exception e) {
			getLogger().warning("could not load quiz: " + e);
		}
	}

	/** おかわり重複回避：直近に出した英語問題 */
	final java.util.ArrayDeque<String> recentEnQ = new java.util.ArrayDeque<>();
	static final int EN_RECENT = 12;
	/** 理科(rika)の直近問題（重複回避） */
	final java.util.ArrayDeque<String> recentRikaQ = new java.util.ArrayDeque<>();
	static final int RIKA_RECENT = 20;
	final java.util.ArrayDeque<String> recentShakaiQ = new java.util.ArrayDeque<>();
	static final int SHAKAI_RECENT = 20;
	/** 算数(math)の直近問題（重複回避） */
	final java.util.ArrayDeque<String> recentMathQ = new java.util.ArrayDeque<>();
	static final int MATH_RECENT = 20;

	/** WebGUI の応答に付ける Content-Security-Policy */
	private static final String CSP = "default-src 'self'; img-src 'self' data:; "
			+ "script-src 'self' 'unsafe-inline'; style-src 'self' 'unsafe-inline'; "
			+ "connect-src 'self'; frame-ancestors 'none'; base-uri 'none'; form-action 'none'";

	/** ★獲得数の基数: レベルの半分(切り上げ), 最低1 */
	static int quizStarBase(int level) { return Math.max(1, (level + 1) / 2); }

	/** スターの獲得基準を JSON で返す */
	String earnJson() {
		return "{\"quizMin\":" + quizStarBase(1) + ",\"quizMax\":" + quizStarBase(6) + ",\"quizStreak\":"
				+ 5 + ",\"talkTurn\":" + 3 + ",\"talkHinted\":" + 1 + ",\"talkClear\":" + 10
				+ ",\"talkWord\":" + 1 + ",\"progMax\":" + PROG_STARS[0] + ",\"progMin\":" + PROG_STARS[PROG_STARS.length - 1]
				+ ",\"mathForm\":" + 2 + ",\"farmCap\":" + 20 + ",\"fishCap\":" + 10 + ",\"animalCap\":" + 10
				+ ",\"fishPlain\":" + 1 + ",\"fishRare\":" + 3
				+ ",\"eggRate\":" + Farm.shipRate("egg") + ",\"woolRate\":" + Farm.shipRate("wool") + ",\"meatRate\":" + Farm.shipRate("beef")
				+ ",\"dexPlain\":" + 5 + ",\"dexRare\":" + 10
				+ ",\"dexSuper\":" + 20 + "}";
	}

	String quizStateJson() {
		int nextStars = 0;
		// nextStars stays 0 once every threshold is reached.
		for (int t : QUIZ_UNLOCK_STARS)
			if (quizStars < t) { nextStars = t; break; }
		return "{\"stars\":" + quizStars + ",\"streak\":" + quizStreak + ",\"best\":" + quizBest
				+ ",\"answered\":" + quizAnswered + ",\"correctCount\":" + quizCorrect
				+ ",\"nextStars\":" + nextStars + "}";
	}

	/**
	 * 正解の祝砲 — プレイヤーの正面10ブロック先で花火を順に打ち上げ、最後に横一列のフィナーレを上げる。
	 */
	void quizFireworkShow(int burst) {
		Player pp = Bukkit.getOnlinePlayers().stream().findFirst().orElse(null);
		if (pp == null)
			return;
		World w = pp.getWorld();
		Vector dir = pp.getLocation().getDirection();
		// The direction is flattened so fireworks sit level with the player. When looking straight
		// up or down, +Z is used.
		dir.setY(0);
		if (dir.lengthSquared() < 1e-6)
			dir = new Vector(0, 0, 1);
		else
			dir.normalize();
		final Vector fwd = dir;
		// This is fwd turned 90° in the horizontal plane, used for side-to-side spread.
		final Vector perp = new Vector(-fwd.getZ(), 0, fwd.getX());
		final Location centre = pp.getLocation().clone().add(fwd.clone().multiply(10)).add(0, 1, 0);
		aimPlayerAt(centre.clone().add(0, 10, 0)); // 視点も花火ゾーンへ向ける
		w.playSound(pp.getLocation(), Sound.BLOCK_BEACON_ACTIVATE, 1f, 1.4f);
		Color[] palette = { Color.YELLOW, Color.FUCHSIA, Color.AQUA, Color.LIME, Color.ORANGE, Color.RED,
				Color.WHITE, Color.PURPLE, Color.fromRGB(0x00BFFF) };
		FireworkEffect.Type[] types = { FireworkEffect.Type.BALL_LARGE, FireworkEffect.Type.STAR,
				FireworkEffect.Type.BURST, FireworkEffect.Type.BALL, FireworkEffect.Type.CREEPER };
		// burst 0 gives 16 shots, and burst 8 or more is capped at 40.
		final int shots = Math.min(16 + burst * 3, 40);
		for (int i = 0; i < shots; i++) {
			final int fi = i;
			getServer().getScheduler().runTaskLater(this, () -> {
				// The task runs up to seconds later, and the player may have left by then.
				if (!pp.isValid())
					return;
				// The side offset runs from -6.6 to 6.6 blocks across seven slots, with small
				// forward and height staggers.
				Location fl = centre.clone().add(perp.clone().multiply(((fi % 7) - 3) * 2.2))
						.add(fwd.clone().multiply((fi % 3) * 1.5))
						.add(0, (fi % 2) * 0.6, 0);
				spawnFirework(w, fl, palette[fi % palette.length], palette[(fi * 3 + 2) % palette.length],
						types[fi % types.length], 2 + (fi % 2));
			}, (long) fi * 6);
		}
		// フィナーレ: 横一列に8発を同時に打ち上げる（威力3）
		final long finaleAt = shots * 6L + 8;
		// The finale starts 14 ticks after the last regular shot, since that shot fires at
		// (shots-1)*6.
		for (int i = 0; i < 8; i++) {
			final int fi = i;
			getServer().getScheduler().runTaskLater(this, () -> {
				if (!pp.isValid())
					return;
				// Side offsets run from -8 to 6 blocks.
				Location fl = centre.clone().add(perp.clone().multiply((fi - 4) * 2.0)).add(0, 1, 0);
				spawnFirework(w, fl, palette[fi % palette.length], Color.WHITE,
						FireworkEffect.Type.BALL_LARGE, 3);
				if (fi == 0)
					w.playSound(pp.getLocation(), Sound.ENTITY_ENDER_DRAGON_GROWL, 0.5f, 1.6f);
			}, finaleAt);
		}
	}

	private void spawnFirework(World w, Location at, Color c1, Color c2, FireworkEffect.Type type, int power) {
		w.spawn(at, org.bukkit.entity.Firework.class, fw -> {
			FireworkMeta m = fw.getFireworkMeta();
			m.addEffect(FireworkEffect.builder().withColor(c1, c2).withFade(Color.WHITE)
					.flicker(true).withTrail().with(type).build());
			m.setPower(power);
			fw.setFireworkMeta(m);
		});
	}

	// ===== ローカルの WebGUI をブラウザで開く =====
	private void openLocalUi() {
		if (System.getenv("EQ_NO_BROWSER") != null)
			return; // EQ_NO_BROWSER があればブラウザを開かない
		String url = "http://localhost:" + PORT;
		String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
		try {
			if (os.contains("win"))
				new ProcessBuilder("rundll32", "url.dll,FileProtocolHandler", url).start();
			else if (os.contains("mac"))
				new ProcessBuilder("open", url).start();
			else
				new ProcessBuilder("xdg-open", url).start();
		} catch (Exception e) {
			getLogger().warning("open browser skipped: " + e); // 開けなくても警告だけにする
		}
	}

	/**
	 * Minecraft の servers.dat に「English Quest」(localhost) を登録する。
	 * ファイルがなければ作り、あれば "servers" リストの件数を+1して新しい要素を末尾に足す。
	 */
	private void ensureMinecraftServerEntry() {
		try {
			File dir = dotMinecraftDir();
			if (dir == null || !dir.isDirectory()) return; // この端末に Minecraft フォルダなし
			File f = new File(dir, "servers.dat");
			if (!f.exists()) {
				Files.write(f.toPath(), serversDat("English Quest", "localhost"));
				getLogger().info("Created Minecraft server list with 'English Quest': " + f);
				return;
			}
			byte[] data = Files.readAllBytes(f.toPath());
			// 圧縮されていない NBT の "servers" リストを探し、件数を+1して
			// ルートの TAG_End の直前に新しい要素を挟む。
			if (indexOf(data, "English Quest".getBytes(StandardCharsets.UTF_8), 0) >= 0) return; // すでに入っている（冪等）
			// This is the tag type 9, then the big-endian name length 7, then the name bytes. It
			// matches only a list literally named "servers".
			byte[] pat = {0x09, 0x00, 0x07, 's','e','r','v','e','r','s'}; // TAG_List "servers"
			int i = indexOf(data, pat, 0);
			if (i < 0) return;
			// After the list name comes one element-type byte, then the 4-byte count.
			int etype = i + pat.length, cntOff = etype + 1;
			if (cntOff + 4 > data.length) return;
			if (data[etype] != 0x0A) return;          // 要素型が compound でなければ扱わない
			// A file whose last byte is not 0 is left untouched rather than cut at the wrong
			// place.
			if (data[data.length - 1] != 0x00) return; // ファイルが TAG_End(0) で終わらない＝安全に追記できない
			// The list count is a 4-byte big-endian int, as NBT stores it. For example, bytes 00
			// 00 00 02 give 2, and it is written back as 00 00 00 03.
			int count = ((data[cntOff] & 0xFF) << 24) | ((data[cntOff + 1] & 0xFF) << 16)
					| ((data[cntOff + 2] & 0xFF) << 8) | (data[cntOff + 3] & 0xFF);
			int nc = count + 1;
			data[cntOff] = (byte) (nc >> 24); data[cntOff + 1] = (byte) (nc >> 16);
			data[cntOff + 2] = (byte) (nc >> 8); data[cntOff + 3] = (byte) nc;
			ByteArrayOutputStream o = new ByteArrayOutputStream();
			// Only the final root TAG_End byte is held back, so the new compound lands after
			// everything else in the root, and the count above covers it.
			o.write(data, 0, data.length - 1);                 // ルートの TAG_End(0) の直前まで
			o.write(serverElement("English Quest", "localhost")); // 新しいサーバー
			o.write(data[data.length - 1]);                   // ルートの TAG_End(0)
			Files.write(f.toPath(), o.toByteArray());
			getLogger().info("Added 'English Quest' to the existing Minecraft server list: " + f);
		} catch (Throwable t) {
			// 失敗は警告だけにする
			getLogger().warning("server-list entry skipped: " + t);
		}
	}

	private static int indexOf(byte[] hay, byte[] needle, int from) {
		// The search stops when the needle no longer fits. An empty needle matches at from.
		for (int i = Math.max(0, from); i + needle.length <= hay.length; i++) {
			int j = 0;
			while (j < needle.length && hay[i + j] == needle[j]) j++;
			if (j == needle.length) return i;
		}
		return -1;
	}

	/** Minecraft の .minecraft フォルダを OS ごとに解く（環境変数 EQ_MINECRAFT_DIR がパスの上書き）。 */
	private static File dotMinecraftDir() {
		String override = System.getenv("EQ_MINECRAFT_DIR");
		if (override != null && !override.isBlank()) return new File(override.trim());
		String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
		String home = System.getProperty("user.home", "");
		if (os.contains("win")) {
			String appdata = System.getenv("APPDATA");
			// If APPDATA is unset, this falls back to the usual roaming folder under the home
			// directory.
			return new File((appdata != null && !appdata.isBlank()) ? appdata : home + "\\AppData\\Roaming", ".minecraft");
		}
		if (os.contains("mac")) return new File(home, "Library/Application Support/minecraft");
		return new File(home, ".minecraft"); // Linux / その他の UNIX
	}

	/** Minecraft servers.dat（圧縮されていない NBT）と、1件分のサーバー compound をバイト列で作る（依存ゼロ）。 */
	private static byte[] serversDat(String name, String ip) throws IOException {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		// The root compound has an empty name, so its length short is 0.
		o.write(0x0A); nbtShort(o, 0);                       // ルートの TAG_Compound（空の名前）
		o.write(0x09); nbtStr(o, "servers"); o.write(0x0A); nbtInt(o, 1); // リスト(compound) "servers"、要素1件
		o.write(serverElement(name, ip));
		o.write(0x00); // ルートの終端 TAG_End
		return o.toByteArray();
	}

	private static byte[] serverElement(String name, String ip) throws IOException {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		o.write(0x08); nbtStr(o, "name"); nbtStr(o, name);
		o.write(0x08); nbtStr(o, "ip");   nbtStr(o, ip);
		o.write(0x00); // TAG_End
		return o.toByteArray();
	}
	private static void nbtShort(OutputStream o, int v) throws IOException { o.write((v >> 8) & 0xFF); o.write(v & 0xFF); }
	private static void nbtInt(OutputStream o, int v) throws IOException { o.write((v >> 24) & 0xFF); o.write((v >> 16) & 0xFF); o.write((v >> 8) & 0xFF); o.write(v & 0xFF); }
	/**
	 * The length prefix counts UTF-8 bytes, not chars. For example, "servers" gives 00 07.
	 */
	private static void nbtStr(OutputStream o, String s) throws IOException { byte[] b = s.getBytes(StandardCharsets.UTF_8); nbtShort(o, b.length); o.write(b); }

	/** 表示優先：192.168.* > 10.* > その他。 */
	static int lanRank(String ip) {
		// A lower rank is shown first.
		if (ip.startsWith("192.168.")) return 0;
		if (ip.startsWith("10.")) return 1;
		return 2;
	}

	// ===== HTTPサーバー =====

	static void respond(HttpExchange ex, int code, String type, String body) throws IOException {
		respondBytes(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
	}

	static void respondBytes(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.getResponseHeaders().set("Content-Security-Policy", CSP);
		ex.getResponseHeaders().set("X-Content-Type-Options", "nosniff");
		ex.getResponseHeaders().set("Referrer-Policy", "no-referrer");
		// With HttpServer, a length of 0 means chunked encoding, so an empty body is sent chunked
		// and ended by closing the stream.
		ex.sendResponseHeaders(code, body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}

}
