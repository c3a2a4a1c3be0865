/*
 * Plays queued sounds one at a time on a single worker thread. enqueue appends a command under the
 * list's lock and notifies; run pops commands in FIFO order, waits on this object's monitor when
 * the list is empty, spaces successive starts, and plays each command through one static
 * MediaPlayer. start must be called before anything is consumed; stop sets the flag, wakes the
 * worker and releases the player. When playing a command throws, its kind chooses a fallback
 * ChatHistory sound call.
 */
package com.tt365;

import android.media.MediaPlayer;

import java.util.ArrayList;

public final class AudioPlayerThread implements Runnable {

    /**
     * Static, so all instances share it; run replaces or resets it per command and stop releases
     * it.
     */
    public static MediaPlayer player1 = null;
    public Thread thread = null;
    public boolean stopped = false;
    /**
     * Raw list used as a FIFO and guarded by its own monitor, while wait and notify use this
     * object's monitor.
     */
    public ArrayList queue = new ArrayList();
    /**
     * Minimum gap in ms after lastStartTime before the next clip may start; each start sets it to
     * that command's delayMs, and the next command raises it to its durationMs and to at least
     * 500.
     */
    public long minDelay = 0;
    public long lastStartTime = 0;

    /**
     * kind 1 calls ChatHistory.playSoundEffect(1, true) and kind 2 calls it with false; any other
     * kind does nothing, and errors are swallowed.
     */
    private static void applySoundSetting(AudioCommand item) {
        try {
            if (item != null && item.kind > 0) {
                if (item.kind == 1) {
                    ChatHistory.playSoundEffect(1, true);
                } else if (item.kind == 2) {
                    ChatHistory.playSoundEffect(1, false);
                }

            }
        } catch (Throwable e) {
        }
    }

    public void start() {

        this.stopped = false;
        this.thread = new Thread(this);
        this.thread.start();
    }

    /**
     * Null commands, and all commands while sound is disabled, are dropped. The list lock is
     * released before this object's lock is taken, so enqueue never holds both locks, unlike run,
     * which nests the list lock inside this one.
     */
    public void enqueue(AudioCommand cmd) {
        try {
            if (TT365.soundEnabled) {
                if (cmd != null) {
                    synchronized (this.queue) {
                        this.queue.add(cmd);
                    }

                    synchronized (this) {
                        this.notify();
                    }
                }
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Setting the flag under the monitor and notifying wakes a worker blocked in wait, and the
     * loop exits at its next check.
     */
    public void stop() {

        try {

            synchronized (this) {
                this.stopped = true;
                this.notify();
            }
        } catch (Throwable e) {
        }

        if (player1 != null) {
            try {
                player1.stop();
                player1.release();
            } catch (Throwable e) {
            }
        }
    }

    @Override
    public void run() {

        // Each pass either plays one command or sleeps until enqueue or stop notifies.
        while (!this.stopped) {
            try {
                AudioCommand cmd = null;
                // Takes the head under the list lock so that enqueue cannot modify the list at the
                // same time.
                synchronized (this.queue) {
                    if (this.queue.size() > 0) {
                        cmd = (AudioCommand) this.queue.get(0);
                        this.queue.remove(0);
                    }
                }

                if (cmd == null) {
                    // Emptiness is checked again while holding this monitor. A command added after
                    // this check cannot notify until wait releases the monitor, so the wakeup is
                    // not lost.
                    synchronized (this) {
                        boolean empty;
                        synchronized (this.queue) {
                            empty = this.queue.size() == 0;
                        }
                        if (empty && !this.stopped) {
                            this.wait();
                        }
                    }
                } else if (TT365.soundEnabled) {
                    // Commands popped while sound is disabled are discarded without playing.
                    try {
                        long curTime = System.currentTimeMillis();
                        // Pacing example: the previous delayMs is 0 and this durationMs is 300, so
                        // minDelay becomes 500; if 200 ms have passed since the last start, the
                        // thread sleeps 300 ms. The first command sees lastStartTime 0, so the
                        // elapsed time is huge and it does not sleep.
                        if (curTime - this.lastStartTime > 0) {
                            if (this.minDelay < cmd.durationMs) {
                                this.minDelay = cmd.durationMs;
                            }
                            if (this.minDelay < 500) {
                                this.minDelay = 500;
                            }
                            if (curTime - this.lastStartTime < this.minDelay) {
                                try {
                                    Thread.sleep(this.minDelay - (curTime - this.lastStartTime));
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }

                            }

                        }

                        // The player is reused via reset only for file playback. Resource clips
                        // release it and create a new one.
                        if (player1 != null) {
                            try {
                                if (player1.isPlaying()) {
                                    player1.stop();
                                }
                                if (!cmd.looping) {
                                    player1.release();
                                    player1 = null;
                                } else {
                                    player1.reset();
                                }
                            } catch (Throwable e) {
                            }
                        }

                        // A new player is built only when none is left; this is skipped once stop
                        // has been requested.
                        if (player1 == null && !this.stopped) {
                            if (cmd.looping) {
                                player1 = new MediaPlayer();
                            } else {
                                // MediaPlayer.create returns an already prepared player, which is
                                // why only the file path calls prepare.
                                player1 = MediaPlayer.create(TT365.instance, cmd.resId);
                            }
                            player1.setLooping(false);
                        }

                        if (cmd.looping) {
                            // File playback relies on the reset above returning a reused player to
                            // the idle state that setDataSource requires.
                            player1.setDataSource(cmd.file.getAbsolutePath());
                            player1.prepare();
                        }

                        // This command's delayMs becomes the gap that the next command must wait
                        // for.
                        this.minDelay = cmd.delayMs;
                        this.lastStartTime = System.currentTimeMillis();
                        player1.start();
                    } catch (Throwable e) {
                        // Any failure in pacing, creation or playback falls back to the sound
                        // chosen by the command's kind.
                        e.printStackTrace();
                        applySoundSetting(cmd);
                    }
                }


            } catch (Throwable e) {
                // The outer catch keeps the worker loop alive after any unexpected error.
                e.printStackTrace();
            }
        }


    }

}
