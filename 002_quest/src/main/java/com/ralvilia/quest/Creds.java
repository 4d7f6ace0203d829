/*
 * Saves and restores login credentials only through OS-level encryption: on Windows, DPAPI via a
 * PowerShell child process; on macOS, the keychain via the security tool; on other systems nothing
 * is stored. save joins the six fields with tabs and protects them; load reverses this, and for
 * unmarked Windows files it rewrites them in the prefixed format. Every OS call goes through run,
 * which feeds stdin and drains stdout and stderr on daemon threads under a timeout. Failures are
 * logged or turned into null rather than thrown.
 */
package com.ralvilia.quest;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

/** ログイン情報（トークン・ログインID・パスワード・表示名・期限）を OS の暗号化で保存する。
 *
 *  暗号は OS ごとに、使う人だけが開けるカギでかける:
 *   ・Windows = DPAPI（CurrentUser。powershell へデータは標準入力で渡す）
 *   ・macOS   = キーチェーン（security -i 経由。値は base64 でキーチェーンへ）
 *   ・それ以外 = 保存しない（起動のたびにログインが要る）
 *
 *  平文で置く退避はない。読み書きで例外が出ても落とさない。
 *  子プロセスには入力を別スレッドで流し込み、出力も別スレッドで読み切る。待ちには秒数を設け、
 *  超えたら打ち切る。 */
final class Creds {

    /** 保存する中身 */
    record Saved(String token, String loginId, String password, String externalId, String displayName, String expiresAt) { }

    /**
     * On Windows this file holds the prefixed DPAPI ciphertext. On macOS it holds only MAC_MARKER.
     */
    private final File file;
    private final Logger log;
    /**
     * The OS is decided once from os.name: a name starting with "win" means Windows, and one
     * containing "mac" means macOS.
     */
    private final boolean windows = System.getProperty("os.name", "").toLowerCase().startsWith("win");
    private final boolean mac = System.getProperty("os.name", "").toLowerCase().contains("mac");
    private static final String MAC_SERVICE = "ai.mairo.studycraft.auth";
    /** mac ではファイルにこの印だけ書く。本体はキーチェーンへ */
    private static final String MAC_MARKER = "keychain:v1";
    /**
     * Prefix that marks the current Windows format; files without it are read as the older format.
     */
    private static final String WIN_V2 = "dpapi2:";
    private final String macAccount;
    /**
     * Upper limit for each child process before it is abandoned.
     */
    private static final int RUN_TIMEOUT_SEC = 20;

    Creds(File dataFolder, Logger log) {
        this.file = new File(dataFolder, "auth.bin");
        this.log = log;
        // キーチェーンの項目はデータフォルダごとにずらす（同じMacに複数の世界）
        this.macAccount = mac ? "studycraft-" + shortHash(file.getAbsolutePath()) : null;
    }

    /**
     * Takes the first 8 bytes of the SHA-256 digest as 16 lowercase hex chars. If hashing fails,
     * every folder shares the account suffix "default".
     */
    private static String shortHash(String s) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < 8; i++) b.append(String.format("%02x", d[i]));
            return b.toString();
        } catch (Exception e) { return "default"; }
    }

    /** この端末で暗号化した保存が使えるか */
    boolean encryptionAvailable() { return windows || mac; }

    void save(Saved s) {
        try {
            if (!encryptionAvailable()) {
                // 暗号なしでは保存しない
                log.info("[auth] この端末（" + System.getProperty("os.name") + "）では OS の暗号化を使えないため、ログイン情報を保存しません。起動のたびにログインが要ります");
                return;
            }
            // The field order is token, loginId, externalId, displayName, expiresAt, password, and
            // load splits in exactly this order. Nulls become "", so they come back as null after
            // a round trip.
            String plain = nz(s.token()) + "\t" + nz(s.loginId()) + "\t" + nz(s.externalId()) + "\t"
                    + nz(s.displayName()) + "\t" + nz(s.expiresAt()) + "\t" + nz(s.password());
            String enc = protect(plain);
            if (enc == null) {
                // 暗号化できなければ保存せず、前の保存も消す
                clear();
                log.warning("[auth] 暗号化に失敗したため、ログイン情報を保存しませんでした");
                return;
            }
            // Creates the data folder if needed before writing.
            file.getParentFile().mkdirs();
            Files.writeString(file.toPath(), enc, StandardCharsets.UTF_8);
            log.info("[auth] ログイン情報を保存しました（次回からは自動でログインします）");
        } catch (Exception e) {
            log.warning("[auth] ログイン情報を保存できませんでした: " + e.getClass().getSimpleName());
        }
    }

    /** 読めなければ null（保存なし・別ユーザー/別PC・暗号が使えない・形式が古い・呼び出し失敗など） */
    Saved load() {
        try {
            if (!file.exists()) {
                log.info("[auth] 保存されたログイン情報はありません（この端末では初めてのログインです）");
                return null;
            }
            String stored = Files.readString(file.toPath(), StandardCharsets.UTF_8).trim();
            String plain = unprotect(stored);
            if (plain == null) {
                log.warning("[auth] 保存されたログイン情報を読み出せませんでした（別のユーザー/PCで保存された可能性）");
                return null;
            }
            // The limit of 6 leaves any tabs after the fifth separator inside the last field.
            String[] p = plain.split("\t", 6); // 6個目＝パスワード。項目が足りない旧形式は null
            if (p.length < 6) return null;
            // Maps the split fields back to the record's constructor order, where password is the
            // third argument.
            Saved s = new Saved(emp(p[0]), emp(p[1]), emp(p[5]), emp(p[2]), emp(p[3]), emp(p[4]));
            // An unmarked Windows file was readable, so it is rewritten with WIN_V2. A display
            // name with any char at 128 or above is dropped from both the saved and the returned
            // value.
            if (windows && !stored.startsWith(WIN_V2)) {
                // 旧形式（印なし）→ 新しい形式で保存し直す。非ASCIIの表示名は捨てる
                boolean ascii = s.displayName() == null || s.displayName().chars().allMatch(c -> c < 128);
                Saved moved = ascii ? s : new Saved(s.token(), s.loginId(), s.password(), s.externalId(), null, s.expiresAt());
                save(moved); // 暗号化に失敗すると保存ファイルは消える
                return moved;
            }
            return s;
        } catch (Exception e) { return null; }
    }

    void clear() {
        try { Files.deleteIfExists(file.toPath()); } catch (IOException ignore) { }
        // On macOS the keychain item is also deleted; the result of that command is ignored.
        if (mac) run(new String[] { "security", "delete-generic-password", "-a", macAccount, "-s", MAC_SERVICE }, null);
    }

    // ---------------- 暗号（OSごとにカギが違う。使えなければ null＝保存しない） ----------------

    private String protect(String plain) {
        if (windows) {
            String e = psDpapi(plain, true);
            return e == null ? null : WIN_V2 + e;
        }
        if (mac) return keychainSave(plain) ? MAC_MARKER : null; // ファイルに本体を置かない
        return null;
    }

    private String unprotect(String stored) {
        if (windows) {
            // Without the prefix, the whole stored text is treated as the base64 ciphertext.
            String b64 = stored.startsWith(WIN_V2) ? stored.substring(WIN_V2.length()) : stored; // 旧形式＝印なし
            return psDpapi(b64, false);
        }
        // The keychain is read only when the file holds exactly the marker, so any other content
        // yields null.
        if (mac) return MAC_MARKER.equals(stored) ? keychainLoad() : null;
        return null;
    }

    private String psDpapi(String input, boolean encrypt) {
        // データは標準入力で base64 にして渡す（コマンド行に載せない）
        String script = "Add-Type -AssemblyName System.Security;"
                + "$b=[Convert]::FromBase64String([Console]::In.ReadToEnd().Trim());"
                + "$o=[Security.Cryptography.ProtectedData]::" + (encrypt ? "Protect" : "Unprotect") + "($b,$null,'CurrentUser');"
                + "[Console]::Out.Write([Convert]::ToBase64String($o));";
        // When encrypting, the plaintext is base64-encoded for the script. When decrypting, the
        // stored base64 ciphertext is passed as is.
        String in = encrypt ? Base64.getEncoder().encodeToString(input.getBytes(StandardCharsets.UTF_8)) : input;
        String out = run(new String[] { "powershell", "-NoProfile", "-NonInteractive", "-ExecutionPolicy", "Bypass", "-Command", script }, in);
        // Encryption returns the script's base64 ciphertext untouched. Decryption decodes the
        // output back to UTF-8 text.
        if (out == null || encrypt) return out;
        try { return new String(Base64.getDecoder().decode(out.trim()), StandardCharsets.UTF_8); }
        catch (IllegalArgumentException e) { return null; } // base64 でない応答
    }

    /** 値を base64 にしてキーチェーンへ（security -i の標準入力で渡し、コマンド行に載せない） */
    private boolean keychainSave(String plain) {
        String b64 = Base64.getEncoder().encodeToString(plain.getBytes(StandardCharsets.UTF_8));
        // -U updates an existing item for this account and service. The base64 value contains no
        // spaces, so it stays one argument in the interactive command line.
        String cmd = "add-generic-password -a " + macAccount + " -s " + MAC_SERVICE + " -l StudyCraft -U -w " + b64 + "\n";
        return run(new String[] { "security", "-i" }, cmd) != null;
    }

    private String keychainLoad() {
        // -w makes security print only the stored value, which is the base64 text saved by
        // keychainSave.
        String b64 = run(new String[] { "security", "find-generic-password", "-a", macAccount, "-s", MAC_SERVICE, "-w" }, null);
        if (b64 == null) return null;
        try { return new String(Base64.getDecoder().decode(b64.trim()), StandardCharsets.UTF_8); }
        catch (Exception e) { return null; }
    }

    /** 子プロセスを走らせる。stdin は別スレッドで流し込み、stdout/stderr も別スレッドで読み切る
     *  （詰まり防止）。成功（終了コード0）なら stdout の文字列、失敗・時間切れ・例外は null。 */
    private String run(String[] cmd, String stdin) {
        Process p = null;
        try {
            p = new ProcessBuilder(cmd).start();
            Process proc = p;
            // Closing the stream after writing gives the child end-of-input, which ReadToEnd in
            // the PowerShell script waits for. A null stdin just closes it at once.
            background(() -> {
                try (OutputStream os = proc.getOutputStream()) {
                    if (stdin != null) os.write(stdin.getBytes(StandardCharsets.UTF_8));
                } catch (IOException ignore) { /* 子が入力を読む前に終わった等＝終了コードで判断 */ }
            });
            CompletableFuture<String> out = drain(p.getInputStream());
            drain(p.getErrorStream()); // 大量のエラー出力での詰まり防止（内容は使わない）
            // On timeout, null is returned and the finally block kills the still-running process.
            if (!p.waitFor(RUN_TIMEOUT_SEC, TimeUnit.SECONDS)) {
                log.warning("[auth] " + cmd[0] + " が " + RUN_TIMEOUT_SEC + "秒で終わらないため打ち切りました");
                return null;
            }
            if (p.exitValue() != 0) return null;
            // A non-zero exit gives null even if there was output. After a clean exit, stdout must
            // finish draining within 5 seconds.
            return out.get(5, TimeUnit.SECONDS);
        } catch (Exception e) {
            return null;
        } finally {
            if (p != null && p.isAlive()) p.destroyForcibly();
        }
    }

    private static CompletableFuture<String> drain(InputStream in) {
        CompletableFuture<String> f = new CompletableFuture<>();
        background(() -> {
            try (in) { f.complete(new String(in.readAllBytes(), StandardCharsets.UTF_8)); }
            catch (IOException e) { f.completeExceptionally(e); }
        });
        return f;
    }

    /** デーモンスレッドで動かす（終了を妨げない） */
    private static void background(Runnable r) {
        // Daemon threads keep a stuck child's I/O from holding the JVM open at shutdown.
        Thread t = new Thread(r, "eq-creds-io");
        t.setDaemon(true);
        t.start();
    }

    private static String nz(String s) { return s == null ? "" : s; }

    /**
     * Treats the empty strings written by nz as missing, so they load as null.
     */
    private static String emp(String s) { return (s == null || s.isEmpty()) ? null : s; }
}
