/*
 * Lazily created shared instance that plays two short sound effects through a SoundPool. init must
 * run before loadSounds and playSound, since it creates the pool, the key map and the audio
 * manager they use. loadSounds maps key 1 to the success sound and key 2 to the fail sound, and
 * playSound looks up a key and plays it scaled to the current music volume.
 */
package jp.co.velralio.tamago.clicker.sound;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.SparseIntArray;

import jp.co.velralio.tamago.clicker.util.AppUtils;

/**
 * Sound manager.
 */
public final class SoundManager {

    /**
     * Instance
     */
    private static SoundManager instance = null;

    private SoundPool soundPool;

    private SparseIntArray soundIds;

    private AudioManager audioManager;

    private Context context;

    private SoundManager() {
    }

    /**
     * Returns instance.
     * @return instance
     */
    public static synchronized SoundManager getInstance() {
        if (instance == null) {
            instance = new SoundManager();
        }
        return instance;
    }

    /**
     * Initialize.
     * @param context
     *            context
     */
    public void init(Context context) {
        this.context = context;
        // Up to 4 sounds can play at once on the music stream, and the last argument selects the
        // default sample-rate quality.
        soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
        audioManager = (AudioManager) this.context
                .getSystemService(Context.AUDIO_SERVICE);

        soundIds = new SparseIntArray();
    }

    /**
     * Load sounds.
     */
    public void loadSounds() {
        // 1: success sound, 2: fail sound
        soundIds.put(1, soundPool.load(context,
                AppUtils.getRawId(context, "zclicker_success"), 1));
        soundIds.put(2, soundPool.load(context,
                AppUtils.getRawId(context, "zclicker_fail"), 1));
    }

    /**
     * Play sound.
     * @param soundID
     *            soundID
     */
    public void playSound(int soundID) {
        float streamVolumeCurrent = audioManager
                .getStreamVolume(AudioManager.STREAM_MUSIC);
        float streamVolumeMax = audioManager
                .getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // The volume is the current music volume over its maximum, so 5 of 15 gives 0.333 on both
        // channels; an unknown key reads as 0 from the array.
        float volume = streamVolumeCurrent / streamVolumeMax;
        soundPool.play(soundIds.get(soundID), volume, volume, 1, 0, 1f);
    }
}
