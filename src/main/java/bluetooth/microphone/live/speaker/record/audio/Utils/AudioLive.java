/*
 * Builds a mono 16-bit 44.1 kHz capture and a matching streaming playback, then copies each chunk
 * read from the mic straight into the track on this thread. The static isrecord flag is the only
 * control: the constructor sets it, run loops while it holds, and once it is cleared both ends are
 * stopped and released.
 */
package bluetooth.microphone.live.speaker.record.audio.Utils;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;

/**
 * Plays what the microphone hears on the music stream, in real time, until isrecord is cleared.
 * quality is how many minimum-size buffers each side gets: fewer buffers, less delay.
 */
public class AudioLive extends Thread {

    private static final int SAMPLE_RATE = 44100;
    public static boolean isrecord;
    /**
     * Audio source handed to AudioRecord, such as MediaRecorder.AudioSource.MIC or
     * VOICE_COMMUNICATION.
     */
    private final int micMode;
    private final int quality;

    public AudioLive(int micMode, int quality) {
        this.micMode = micMode;
        this.quality = quality;
        isrecord = true;
    }

    @SuppressLint("MissingPermission")
    @Override
    public void run() {
        // Each size is the platform minimum times quality; with quality 2 and a 3584-byte minimum,
        // the capture buffer is 7168 bytes.
        int recordSize = quality * AudioRecord.getMinBufferSize(SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        int trackSize = quality * AudioTrack.getMinBufferSize(SAMPLE_RATE,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        AudioRecord record = new AudioRecord(micMode, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, recordSize);
        AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, trackSize,
                AudioTrack.MODE_STREAM);
        byte[] buffer = new byte[recordSize];
        record.startRecording();
        track.play();
        while (isrecord) {
            int read = record.read(buffer, 0, buffer.length);
            // A read of zero or a negative error code is skipped, so only captured bytes reach the
            // track.
            if (read > 0) {
                track.write(buffer, 0, read);
            }
        }
        record.stop();
        record.release();
        track.stop();
        track.release();
    }
}
