// Stand-in for the ffmpeg library's FFmpeg (com.writingminds:FFmpegAndroid), whose binaries are built for
// phones: this one runs the host's `ffmpeg` (Debian package ffmpeg, on PATH) with the same arguments on a
// background thread. One command at a time. The handler hears onStart, each output line (onProgress),
// onSuccess or onFailure with the whole output by the exit code, then onFinish, all on the main looper.
// A killed command reports nothing more.
package com.github.hiteshsondhi88.libffmpeg;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The running field ties execute, killRunningProcesses and each command's posted callbacks
 * together: a callback fires only while its command is still the current one.
 */
public class FFmpeg {
    private static final String BINARY = "ffmpeg";
    private static FFmpeg instance;
    private Command running;

    public static synchronized FFmpeg getInstance(Context context) {
        if (instance == null) {
            instance = new FFmpeg();
        }
        return instance;
    }

    /**
     * Never throws FFmpegNotSupportedException here, while the library throws it for an
     * unsupported CPU; a host without a working ffmpeg gets onFailure instead.
     */
    public void loadBinary(final LoadBinaryResponseHandler handler) throws FFmpegNotSupportedException {
        post(handler::onStart);
        Thread check = new Thread(() -> {
            boolean runs;
            try {
                Process p = new ProcessBuilder(BINARY, "-version").redirectErrorStream(true)
                        .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
                runs = p.waitFor() == 0;
            } catch (IOException | InterruptedException e) {
                runs = false;
            }
            final boolean loaded = runs;
            post(() -> {
                if (loaded) {
                    handler.onSuccess();
                } else {
                    handler.onFailure();
                }
                handler.onFinish();
            });
        });
        check.setDaemon(true);
        check.start();
    }

    /**
     * An empty cmd is not rejected here, unlike the library, which throws
     * IllegalArgumentException; the bare host ffmpeg then runs.
     */
    public synchronized void execute(String[] cmd, ExecuteBinaryResponseHandler handler)
            throws FFmpegCommandAlreadyRunningException {
        if (running != null) {
            throw new FFmpegCommandAlreadyRunningException("An ffmpeg command is already running");
        }
        running = new Command(cmd, handler);
        final Command command = running;
        post(() -> {
            if (isCurrent(command)) {
                handler.onStart();
            }
        });
        running.setDaemon(true);
        running.start();
    }

    public synchronized boolean isFFmpegCommandRunning() {
        return running != null;
    }

    /**
     * Returns nothing here, unlike the library, whose killRunningProcesses returns a boolean.
     */
    public synchronized void killRunningProcesses() {
        if (running != null) {
            running.kill();
            running = null;
        }
    }

    private synchronized boolean isCurrent(Command command) {
        return running == command;
    }

    private synchronized boolean finish(Command command) {
        if (running != command) {
            return false;
        }
        running = null;
        return true;
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    private class Command extends Thread {
        private final String[] cmd;
        private final ExecuteBinaryResponseHandler handler;
        private Process process;
        private boolean killed;

        Command(String[] cmd, ExecuteBinaryResponseHandler handler) {
            this.cmd = cmd;
            this.handler = handler;
        }

        synchronized void kill() {
            killed = true;
            if (process != null) {
                process.destroy();
            }
        }

        @Override
        public void run() {
            List<String> args = new ArrayList<>();
            args.add(BINARY);
            args.addAll(Arrays.asList(cmd));
            StringBuilder output = new StringBuilder();
            boolean ok;
            try {
                Process p = new ProcessBuilder(args).redirectErrorStream(true).start();
                synchronized (this) {
                    process = p;
                    if (killed) {
                        p.destroy();
                    }
                }
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        output.append(line).append('\n');
                        final String progress = line;
                        post(() -> {
                            if (isCurrent(this)) {
                                handler.onProgress(progress);
                            }
                        });
                    }
                }
                ok = p.waitFor() == 0;
            } catch (IOException | InterruptedException e) {
                output.append(e).append('\n');
                ok = false;
            }
            final boolean success = ok;
            final String message = output.toString();
            post(() -> {
                if (!finish(this)) {
                    return;
                }
                if (success) {
                    handler.onSuccess(message);
                } else {
                    handler.onFailure(message);
                }
                handler.onFinish();
            });
        }
    }
}
