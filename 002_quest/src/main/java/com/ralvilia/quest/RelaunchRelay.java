/*
 * Runs in its own JVM, started by Relaunch.spawnRelay, and restarts the server once the old
 * process is gone. main waits for the given parent pid to exit, then polls until ports 25565 and
 * 8080 can be bound on loopback, then starts the remaining arguments as a new process in the given
 * directory, records it as STARTING and exits with 0. Each failure after argument checks exits
 * with status 1 without starting anything; bad arguments exit with 2.
 */
package com.ralvilia.quest;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

/**
 * 起動1回で済ませる仕掛けの中継。
 *
 * 親（いまのサーバー）が終わり、ポートが空くのを待ってから、
 * 渡されたコマンドでサーバーを起こし直す。
 *
 * ログは標準エラーに書くだけにする。
 */
public final class RelaunchRelay {

    private RelaunchRelay() {}

    /** 親の終わりを待つ上限（秒）。 */
    private static final long PARENT_WAIT_SEC = 120;
    /** ポートが空くのを待つ上限（ミリ秒）。 */
    private static final long PORT_WAIT_MS = 30_000;

    /** 使い方: java RelaunchRelay <親のpid> <cwd> <起動コマンド...> */
    public static void main(String[] args) {
        // Needs a pid, a directory and at least one command word.
        if (args.length < 3) {
            System.err.println("usage: RelaunchRelay <ppid> <cwd> <cmd...>");
            System.exit(2);
            return;
        }
        long ppid;
        try {
            ppid = Long.parseLong(args[0]);
        } catch (NumberFormatException e) {
            System.err.println("ppid が数字でない");
            System.exit(2);
            return;
        }
        File cwd = new File(args[1]);
        List<String> cmd = new ArrayList<>();
        // args[2] onward is the command exactly as passed, starting with the java executable.
        for (int i = 2; i < args.length; i++) cmd.add(args[i]);

        say("親(" + ppid + ")が終わるのを待ちます");
        try {
            Optional<ProcessHandle> parent = ProcessHandle.of(ppid);
            // When no process has that pid, the parent is taken as already gone and the wait is
            // skipped.
            if (parent.isPresent()) {
                parent.get().onExit().get(PARENT_WAIT_SEC, TimeUnit.SECONDS);
            }
        } catch (Exception e) {
            // 親が時間内に終わらなければ、やり直さない。
            say("親が終わらなかったので、やり直しを見送ります: " + e);
            System.exit(1);
        }

        // 親が終わってもポートがすぐ空かないことがある。空くのを待つ。
        if (!waitPortsFree()) {
            say("ポートが空かないので、やり直しを見送ります");
            System.exit(1);
        }

        try {
            ProcessBuilder pb = new ProcessBuilder(cmd).directory(cwd);
            // The new server's output is discarded, so nothing it prints reaches the relay.
            pb.redirectOutput(ProcessBuilder.Redirect.DISCARD);
            pb.redirectError(ProcessBuilder.Redirect.DISCARD);
            // 標準入力は空のデバイスにつなぐ。
            pb.redirectInput(new File(System.getProperty("os.name", "")
                    .toLowerCase().startsWith("win") ? "NUL" : "/dev/null"));
            Process p = pb.start();
            // 起こしたサーバーを起動中として記録する。
            RunState.write(cwd, p.pid(), RunState.State.STARTING);
            say("起こしました pid=" + p.pid());
        } catch (Exception e) {
            say("起こせませんでした: " + e);
            System.exit(1);
        }
        System.exit(0);
    }

    /** 25565 と 8080 が空くまで待つ。 */
    private static boolean waitPortsFree() {
        // Polls every 500 ms for up to 30 s, then checks once more after the deadline; an
        // interrupt counts as not free.
        long until = System.currentTimeMillis() + PORT_WAIT_MS;
        while (System.currentTimeMillis() < until) {
            if (free(25565) && free(8080)) return true;
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return free(25565) && free(8080);
    }

    private static boolean free(int port) {
        try (ServerSocket s = new ServerSocket()) {
            s.setReuseAddress(false);
            s.bind(new InetSocketAddress("127.0.0.1", port), 1);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static void say(String msg) {
        System.err.println("[relay] " + msg);
    }
}
