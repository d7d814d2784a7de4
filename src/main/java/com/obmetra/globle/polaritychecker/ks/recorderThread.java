package com.obmetra.globle.polaritychecker.ks;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;
import android.os.Process;

/**
 * Reads 44.1 kHz 16-bit mono mic audio and reports to parentHandler: what=2 carries the buffer's
 * level, what=1 the value of the first strong pulse, whose sign gives its direction.
 */
class recorderThread extends Thread {

    private Handler parentHandler;
    /**
     * Minimum absolute sample, out of 32767, that counts as a pulse; static, so shared by all
     * instances.
     */
    public static int threshold = 5827;
    public int frequency = 1;
    public static volatile boolean recording, recordThreadRunning;

    // Constructor
    public recorderThread(Handler hand) {
        this.parentHandler = hand;
    }

    @Override
    public void run() {
        try {
            System.out.println("recorder gestart");
            // Static so other code can tell whether a recorder is live. It is cleared when the
            // thread ends, also after a caught exception.
            recordThreadRunning = true; // geeft aan dat deze thread runt

            // Audio priority lets reads keep pace with the mic so the buffer does not overrun.
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);

            // buffer 3 keer zo groot maken als het minimum

            int recBufSize = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT) * 3;

            AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, recBufSize);

            recording = true;

            // we house our short values with this array
            short buf[] = new short[recBufSize];
            long lastCheckTime = 0;
            long lastSendTime = 0;

            // this loop goes on for as long as the user is recording
            while (recorderThread.recording) {
                // If the recorder failed to initialize, the loop spins without reading until
                // recording is cleared.
                if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                    // start the recording
                    if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_STOPPED) {
                        audioRecord.startRecording();
                    } else {

                        audioRecord.read(buf, 0, recBufSize);

                        short max = 0;
                        short maxValue = 1, minValue = 0;
                        // value of the first detected pulse, sent with message 1
                        short pulseValue = 0;
                        boolean foundInput = false;

                        // 99999 lies above any buffer index, so whichever side of the pulse was
                        // seen first has the smaller index below.
                        int maxIndex = 99999;
                        int minIndex = 99999;

                        // lezen stap 1
                        for (int i = 0; i < recBufSize; i++) {
                            if (Math.abs(buf[i]) > Math.abs(maxValue)) {
                                maxValue = buf[i];
                            }

                            // positive maximum in zoeken
                            if (buf[i] > max && Math.abs(buf[i]) > threshold) {
                                max = buf[i];
                                maxIndex = i;
                                foundInput = true;
                            }

                            // negative maximum zoeken
                            if (buf[i] < minValue && Math.abs(buf[i]) > threshold) {
                                minValue = buf[i];
                                minIndex = i;
                                foundInput = true;
                            }

                            // if the programm detected a signal:
                            if (foundInput == true) {
                                // als maxIndex voor minIndex komt, komt de positieve puls eerst
                                // dan gaat hij van plus naar min
                                // als de minIndex voor de maxIndex komt is er een positive puls na een negative puls
                                // dus de puls gaat van min naar plus
                                if (maxIndex < minIndex) {
                                    pulseValue = buf[maxIndex];
                                }
                                if (minIndex < maxIndex) {
                                    pulseValue = buf[minIndex];
                                }
                            }

                            // aan het einde van de buffer het volume doorsturen, hooguit elke 50 ms
                            if (i == recBufSize - 1 && System.currentTimeMillis() > lastSendTime + 50) {

                                //lezen stap 2
                                if(maxValue != 0) {
                                    Message msg = new Message();
                                    msg.what = 2;
                                    msg.arg1 = maxValue;
                                    parentHandler.sendMessage(msg);

                                    // A clipped reading at full scale (32767 or -32768) holds off
                                    // further level messages for about 1050 ms instead of 50 ms.
                                    if (maxValue == Short.MAX_VALUE || maxValue == Short.MIN_VALUE) {
                                        lastSendTime = System.currentTimeMillis() + 1000;
                                    } else {
                                        lastSendTime = System.currentTimeMillis();
                                    }
                                }
                            }
                        }

                        // sturen van beweging naar x-. stap 3
                        Message msg = new Message();
                        // A pulse is reported at most once per 1500 ms, but a message goes to the
                        // handler after every buffer.
                        if (System.currentTimeMillis() > lastCheckTime + 1500) {
                            if (foundInput == true) {
                                msg.what = 1;
                                msg.arg1 = pulseValue;
                                lastCheckTime = System.currentTimeMillis();
                            }
                        } else {
                            msg.arg1 = 1;
                        }
                        parentHandler.sendMessage(msg);
                    }
                }
            }

            if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                audioRecord.stop();
            }

            audioRecord.release();

            System.out.println("recorder gestopt");
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } finally {
            recordThreadRunning = false;
        }
    }

    /**
     * Only clears the flag. The loop ends after its current pass, then the recorder is released.
     */
    public static void stopRecorderThread() {
        recording = false;
    }
}
