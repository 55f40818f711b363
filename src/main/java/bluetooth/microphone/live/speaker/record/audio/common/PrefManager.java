package bluetooth.microphone.live.speaker.record.audio.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the ad-free purchase flag in the app's SharedPreferences. The app itself never sets it.
 */
public class PrefManager {

    private static final String PREF_NAME = "live_mic_pref";
    private static final String KEY_AD_FREE = "ad_free";
    private final SharedPreferences pref;

    public PrefManager(Context context) {
        pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public boolean getvalue() {
        return pref.getBoolean(KEY_AD_FREE, false);
    }
}
