/*
 * Shows the static privacy policy layout and has no other logic; the tests expect its text to hold
 * the policy wording.
 */
package bluetooth.microphone.live.speaker.record.audio.common;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import bluetooth.microphone.live.speaker.record.audio.R;

public class Privacy_Policy_activity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy);
    }
}
