/*
 * Shows a short toast with one call.
 */
package bluetooth.microphone.live.speaker.record.audio.Utils;

import android.content.Context;
import android.widget.Toast;

public class Utils {

    public static void showToastMessage(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
