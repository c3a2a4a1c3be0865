/*
 * Runs two-way call audio on one worker thread. Each pass first drains received audio from the
 * AudioReceiver, Speex-decodes it and writes it to an AudioTrack. It then reads as many microphone
 * samples as real time allows, Speex-encodes them in 160-sample frames and appends the bytes to
 * the AudioSender's shared buffer. Codec, buffers, player and recorder are static, so the
 * constructor releases any left by an earlier instance before making a fresh codec. start()
 * launches the worker and stop() only raises a flag; the loop finishes its pass, then the worker
 * closes the codec and releases both audio devices.
 */
package com.tt365.call;

import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.Build;

import com.tt365.Speex;
import com.tt365.SpeexDecodeBuffer;
import com.tt365.SpeexEncodeBuffer;
import com.tt365.TT365;

public final class AudioThread implements Runnable {
    public static Speex codec = null;
    public static SpeexDecodeBuffer encoder = null;
    public static SpeexEncodeBuffer decoder = null;
    public static AudioSender audioSender = null;
    public static AudioReceiver audioReceiver = null;
    /**
     * Base unit for playback: writes go in chunks of four units (16384 samples) and growth adds
     * five units (20480).
     */
    public static int bufferUnit = 4096;
    /**
     * Decoded PCM waiting for playback; pcmLength counts the valid samples from index 0 and drops
     * to zero once all are written.
     */
    public static short[] pcmBuffer = null;
    public static int pcmLength = 0;
    /**
     * Scratch for one received frame; decodeAndPlay copies decoder.frameSize bytes into it, so
     * that size must not exceed 1024.
     */
    public static byte[] readBuffer = new byte[1024];
    public static AudioTrack player = null;
    public static AudioRecord recorder = null;
    /**
     * Set to 160 in run(), which is 20 ms at 8 kHz.
     */
    public int frameSamples;
    public Thread worker = null;
    public boolean stopped = false;
    /**
     * Encoded bytes of one pass, encodedLen of them valid; a frame that would overflow the 5120
     * bytes is skipped.
     */
    public byte[] encodedBuf = null;
    public int encodedLen = 0;
    public int frameCount = 0;
    public int pending = 0;

    /**
     * Releases any recorder, player and codec left in the static fields, swallowing release
     * errors, so only one set is held; recorder and player are recreated in run().
     */
    public AudioThread(AudioSender sender, AudioReceiver receiver) {
        audioSender = sender;
        audioReceiver = receiver;
        if (recorder != null) {
            try {
                recorder.release();
            } catch (Throwable ignore) {
            }
            recorder = null;
        }
        if (player != null) {
            try {
                player.release();
            } catch (Throwable ignore) {
            }
            player = null;
        }
        if (codec != null) {
            codec.close();
            codec = null;
        }
        // Both buffers wrap the same new codec; the field named encoder serves capture in run()
        // and decoder serves playback in decodeAndPlay().
        codec = new Speex();
        codec.init();
        encoder = new SpeexDecodeBuffer(codec);
        decoder = new SpeexEncodeBuffer(codec);
        // Starts with room for one second of 8 kHz audio and grows in decodeAndPlay.
        pcmBuffer = new short[8000];
        pcmLength = 0;
    }

    // Decodes the received frames into the PCM buffer and writes it to the player.
    private void decodeAndPlay() {
        try {
            boolean shouldPlay = true;
            if (this.stopped) {
                return;
            }
            // A null result skips decoding and playback for this pass. The bytes are consumed in
            // steps of decoder.frameSize, so their length must be a whole number of frames or the
            // copy throws into the outer catch.
            byte[] audio = audioReceiver.takeAudio();
            if (audio != null) {
                for (int offset = 0; offset < audio.length && !stopped; offset = decoder.frameSize + offset) {
                    System.arraycopy(audio, offset, readBuffer, 0, decoder.frameSize);
                    int decoded = decoder.encoder.decode(readBuffer, decoder.pcmBuffer, decoder.frameSize);
                    if (decoded > 0) {
                        short[] pcm = decoder.pcmBuffer;
                        if (!this.stopped && pcm != null && decoded > 0 && pcm.length > 0) {
                            // Restore the level that was lowered before encoding
                            for (int j = 0; j < decoded; j++) {
                                pcm[j] = (short) (pcm[j] << 2);
                            }
                            // Growth adds at least five units, or enough for the whole decoder
                            // buffer: with a length of 8000, pcmLength 7900 and 160 new samples,
                            // the new size is 8000 + 20480 = 28480.
                            if (pcmLength + decoded > pcmBuffer.length) {
                                int newSize = pcmBuffer.length + (bufferUnit * 5);
                                if (newSize < pcmLength + pcm.length) {
                                    newSize = pcmLength + pcm.length;
                                }
                                short[] grown = new short[newSize];
                                System.arraycopy(pcmBuffer, 0, grown, 0, pcmLength);
                                pcmBuffer = grown;
                            }
                            System.arraycopy(pcm, 0, pcmBuffer, pcmLength, decoded);
                            pcmLength += decoded;
                        }
                    }
                }
                try {
                    if (this.stopped) {
                        return;
                    }
                    // With 20000 samples pending, the first write sends 16384 and the loop below
                    // sends the remaining 3616.
                    int chunk = bufferUnit * 4;
                    int chunkLen = chunk > pcmLength ? pcmLength : chunk;
                    int write = player.write(pcmBuffer, 0, chunkLen);
                    boolean ok = write >= 0;
                    // The remainder loop runs only when the first write succeeded without claiming
                    // more than was pending; a negative count goes to the error branch.
                    if (((write > pcmLength ? false : shouldPlay) & ok)) {
                        long currentTimeMillis = System.currentTimeMillis();
                        // A zero-length write makes no progress; after more than 5 seconds without
                        // progress the pass throws, and any negative count aborts at once.
                        while (!this.stopped && write < pcmLength) {
                            int chunk2 = bufferUnit * 4;
                            if (chunk2 > pcmLength - write) {
                                chunk2 = pcmLength - write;
                            }
                            int written = player.write(pcmBuffer, write, chunk2);
                            if (written > 0) {
                                currentTimeMillis = System.currentTimeMillis();
                                write += written;
                            } else if (written < 0) {
                                throw new Exception("audioTrack.write(), n=" + written);
                            } else if (System.currentTimeMillis() - currentTimeMillis > 5000) {
                                throw new Exception("AudioTrack write timeout!");
                            }
                        }
                        // All pending samples went to the player, so the buffer is refilled from
                        // index 0.
                        pcmLength = 0;
                    } else if (write < 0) {
                        throw new Exception("audioTrack.write(), n=" + write + ", pend2=" + pcmLength + ", pmin=" + bufferUnit);
                    }
                } catch (Throwable ex1) {
                    // Errors reach the user only while the call is active; after stop() they are
                    // only logged.
                    if (!stopped) {
                        TT365.mainView.showDialog("Phone write, ex1=" + ex1.toString(), 0, null);
                    }
                    ex1.printStackTrace();
                }
            }
        } catch (Throwable ex) {
            if (!stopped) {
                TT365.mainView.showDialog("Phone write, ex1=" + ex.toString(), 0, null);
            }
            ex.printStackTrace();
        }
    }

    public final void start() {
        stopped = false;
        worker = new Thread(this);
        worker.start();
    }

    public final void stop() {
        stopped = true;
        worker = null;
    }

    @Override
    public final void run() {
        int i;
        try {
            frameSamples = 160;
            encodedBuf = new byte[5120];
            int minBufferSize = AudioRecord.getMinBufferSize(8000, 2, 2);
            // Capture buffer of 24000 samples, three seconds at 8 kHz, which also caps each read.
            short[] samples = new short[24000];
            // Microphone source, 8 kHz, mono, 16-bit PCM, with a 24000-byte internal buffer.
            recorder = new AudioRecord(1, 8000, 2, 2, 24000);
            if (Build.VERSION.SDK_INT >= 16) {
                AudioRecord recorderRef = recorder;
            }
            // Stream-mode playback at 8 kHz mono 16-bit with four times the minimum buffer;
            // playback starts before capture.
            player = new AudioTrack(3, 8000, 2, 2, AudioTrack.getMinBufferSize(8000, 2, 2) * 4, 1);
            player.play();
            recorder.startRecording();
            // Time of the last read; the gap since then sets how many samples are due.
            long currentTimeMillis = System.currentTimeMillis();
            while (!this.stopped) {
                frameCount++;
                decodeAndPlay();
                // Samples due since the last read (8 samples per millisecond at 8 kHz)
                long now = System.currentTimeMillis();
                int budget = (int) ((now - currentTimeMillis) * 8);
                // Caps the due count at the capture buffer size.
                if (budget > 24000) {
                    i = 24000;
                } else {
                    i = budget;
                }
                // Less than a frame is due: sleep the missing share of a 20 ms frame plus 1 ms,
                // then recount. With 15 ms elapsed, 120 samples are due and the sleep is (160 -
                // 120) * 20 / 160 + 1 = 6 ms.
                if (i < frameSamples) {
                    try {
                        Thread.sleep(((frameSamples - i) * 20 / frameSamples) + 1);
                    } catch (Throwable ignore) {
                    }
                    long later = System.currentTimeMillis();
                    int budget2 = (int) ((later - currentTimeMillis) * 8);
                    if (budget2 > 24000) {
                        currentTimeMillis = later;
                        budget2 = 24000;
                    }
                    i = budget2;
                    currentTimeMillis = later;
                } else {
                    currentTimeMillis = now;
                }
                // Whole frames only; leftover samples stay in the recorder. With 45 ms elapsed,
                // 360 samples give 2 frames and a read of 320.
                int frames = i / frameSamples;
                // At least one frame is read, since the recount after sleeping may still give
                // fewer than 160 samples.
                if (frames <= 0) {
                    frames = 1;
                }
                int readCount = frames * frameSamples;
                int read = recorder.read(samples, 0, readCount);
                // A negative count is an AudioRecord error code; the loop ends and cleanup runs.
                if (read < 0) {
                    break;
                }
                if (read > 0) {
                    // Lower the level before encoding; the receiver scales it back up
                    for (int s = 0; s < read; s++) {
                        samples[s] = (short) (samples[s] >> 2);
                    }
                    // Each frame is copied into the capture buffer's PCM array, encoded into its
                    // encodedBuffer, then appended to encodedBuf.
                    for (int f = 0; f < frames; f++) {
                        System.arraycopy(samples, frameSamples * f, encoder.pcmBuffer, 0, frameSamples);
                        int encode = encoder.decoder.encode(encoder.pcmBuffer, 0, encoder.encodedBuffer, frameSamples);
                        if (encode > 0 && encodedLen + encode <= encodedBuf.length) {
                            System.arraycopy(encoder.encodedBuffer, 0, encodedBuf, encodedLen, encode);
                            encodedLen += encode;
                        }
                    }
                    AudioSender sender = audioSender;
                    byte[] encoded = encodedBuf;
                    int len = encodedLen;
                    if (encoded != null && encoded.length > 0) {
                        boolean tooBig = false;
                        // Growing and appending happen under sender.lock; other code touching
                        // audioBuffer or bufferedBytes has to hold the same lock.
                        synchronized (sender.lock) {
                            if ((sender.bufferedBytes + len) > sender.audioBuffer.length) {
                                // Grows by the new data plus 1024 bytes but never past 102400;
                                // beyond that this pass's audio is dropped and the sender is not
                                // woken. A 4096-byte buffer holding 4000 bytes plus 200 new gives
                                // 5320.
                                int newCap = sender.audioBuffer.length + len + 1024;
                                if (newCap < sender.bufferedBytes + len) {
                                    newCap = sender.bufferedBytes + len;
                                }
                                if (newCap > 102400) {
                                    tooBig = true;
                                } else {
                                    byte[] newBuf = new byte[newCap];
                                    if (sender.bufferedBytes > 0) {
                                        System.arraycopy(sender.audioBuffer, 0, newBuf, 0, sender.bufferedBytes);
                                    }
                                    sender.audioBuffer = newBuf;
                                }
                            }
                            if (!tooBig) {
                                System.arraycopy(encoded, 0, sender.audioBuffer, sender.bufferedBytes, len);
                                sender.bufferedBytes += len;
                            }
                        }
                        if (!tooBig) {
                            // notify needs the sender's own monitor, taken after sender.lock is
                            // released; it wakes one thread waiting on the sender.
                            synchronized (sender) {
                                sender.notify();
                            }
                        }
                    }
                    // Reset only after a non-empty read, once the bytes were copied or dropped.
                    encodedLen = 0;
                }
            }
        } catch (Throwable ex) {
            if (!stopped) {
                TT365.mainView.showDialog("Phone run, ex1=" + ex.toString(), 0, null);
            }
            ex.printStackTrace();
        }
        // Runs on the worker after the loop ends or fails; each step has its own try so one
        // failure does not skip the rest, and the static fields are cleared for the next instance.
        try {
            if (codec != null) {
                codec.close();
                codec = null;
            }
        } catch (Throwable ignore) {
        }
        try {
            recorder.stop();
        } catch (Throwable ignore) {
        }
        try {
            recorder.release();
        } catch (Throwable ignore) {
        }
        recorder = null;
        try {
            player.stop();
        } catch (Throwable ignore) {
        }
        try {
            player.release();
        } catch (Throwable ignore) {
        }
        player = null;
    }
}
