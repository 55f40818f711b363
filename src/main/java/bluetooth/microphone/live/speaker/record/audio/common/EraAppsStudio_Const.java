/*
 * Static settings for banner ads: an on switch and the banner unit ID.
 */
package bluetooth.microphone.live.speaker.record.audio.common;

public class EraAppsStudio_Const {

    public static boolean isActive_adMob = true;
    // Google's public test banner unit.
    public static String BANNER_AD_PUB_ID = "ca-app-pub-3940256099942544/6300978111";
}
