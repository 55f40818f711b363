/*
 * Drives a live microphone screen: a tap on the mic button starts an AudioLive thread with the
 * chosen audio source and quality value, and a second tap stops it and waits for it to end. Two
 * toggles switch between the plain and voice-communication mic sources and between two quality
 * values, restarting a running capture so the change takes effect. Alongside this, the screen
 * looks for a connected Bluetooth headset through bonded devices, a headset profile proxy and ACL
 * broadcasts, and shows its name in one of two panels the user switches between. recordState and
 * isrecording are only assigned together in startRecord and stopRecord; back, destroy and resume
 * read recordState to stop capture or pick the mic icon. A noisy-audio receiver is registered only
 * while recording, and an options menu offers contact, privacy, rating and sharing.
 */
package bluetooth.microphone.live.speaker.record.audio.Activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import bluetooth.microphone.live.speaker.record.audio.R;
import bluetooth.microphone.live.speaker.record.audio.Utils.AudioLive;
import bluetooth.microphone.live.speaker.record.audio.Utils.Utils;
import bluetooth.microphone.live.speaker.record.audio.common.EraAppsStudio_Const;
import bluetooth.microphone.live.speaker.record.audio.common.PrefManager;
import bluetooth.microphone.live.speaker.record.audio.common.Privacy_Policy_activity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.List;
import java.util.Set;

public class RealTimeMicActivity extends AppCompatActivity {

    /**
     * Container that receives the banner AdView when ads are enabled; it stays empty otherwise.
     */
    RelativeLayout layout;
    PrefManager prefManager;
    FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Audio source handed to each new AudioLive. It starts as the plain microphone and switches to
     * VOICE_COMMUNICATION while the echo/noise toggle is on.
     */
    int MicMode = MediaRecorder.AudioSource.MIC;
    /**
     * 1 while capture runs and 0 otherwise. It is set alongside isrecording in startRecord and
     * stopRecord, and read by onResume, onBackPressed and onDestroy.
     */
    int recordState = 0;
    /**
     * Quality value passed to AudioLive. It starts at 10, and the high-quality toggle then
     * switches it between 2 (on) and 3 (off), so once toggled the starting value does not come
     * back.
     */
    private int quality = 10;
    /**
     * Static, so it outlives this activity instance and is still 1 when the screen is created
     * again in the same process after the settings panel was opened.
     */
    static int bluetoothSettingsOpened;
    /**
     * Current capture thread, replaced by a new instance on each startRecord; stopRecord joins it,
     * so a start must come before any stop.
     */
    AudioLive audioLive;

    AudioManager audioManager;
    ImageView micButton,swEchoNoise,swHighQuality;
    /**
     * bondedDeviceName holds the literal text "null" as a sentinel until a bonded device name is
     * copied in.
     */
    String TAG = "Real_Time_Mic",bondedDeviceName = "null",threadName;
    Toolbar toolbar;
    Context context;
    TextView bluetoothText,text,connectDeviceText,connectedDeviceText;
    RelativeLayout connectDevice, connectedDevice, bluetoothVisibility, connectedDeviceVisibility;
    LinearLayout linearLayout1, lin1;
    SwitchCompat SwitchNC, SwitchHQ;
    TextView tvPermission;
    String name, address;



    /**
     * Filter for the system broadcast sent when audio output is about to move to the speaker, such
     * as when headphones are unplugged or a Bluetooth headset drops.
     */
    IntentFilter intentFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
    /**
     * Kept in a final field so onrecord registers and unregisters the very same instance.
     * Unregistering an instance that is not registered throws, so the two calls must stay paired.
     */
    private final BecomingNoisyReceiver myNoisyAudioStreamReceiver = new BecomingNoisyReceiver();

    /**
     * Mutes the music stream when the noisy broadcast arrives, so output on that stream is
     * silenced instead of moving to the phone speaker.
     */
    public class BecomingNoisyReceiver extends BroadcastReceiver {

        private BecomingNoisyReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                //Mute
                Log.i("register","Mute");
                // Index 0 silences the music stream, and flags 0 means no volume panel or sound is
                // shown. Nothing in this class raises the volume again afterwards.
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
            }
        }
    }

    /**
     * echoNoiseCancel and highQuality hold the toggle states that the two SwitchCompat widgets
     * mirror. isrecording is true from startRecord until stopRecord.
     */
    boolean echoNoiseCancel = false, isrecording=false, highQuality = false;
    /**
     * micStart and micStop name the same drawable, so swapping between them leaves the image
     * unchanged.
     */
    int micStart= R.drawable.mic_icnn;
    int micStop = R.drawable.mic_icnn;

    /**
     * Computes an anchored adaptive banner size for the full screen width in density-independent
     * pixels. For example, 1080 px wide at density 2.75 gives 392.7, which the int cast cuts to
     * 392 dp.
     */
    private AdSize getAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = outMetrics.density;

        float adWidthPixels = outMetrics.widthPixels;
        int adWidth = (int) (adWidthPixels / density);

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    @SuppressLint("MissingPermission")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_real_time_mic);
        // Logs a screen-open analytics event with one integer parameter each time onCreate runs.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle params = new Bundle();
        params.putInt("LiveBTRealMicScreenOpenId",5);
        mFirebaseAnalytics.logEvent("LiveBTRealMicScreenOpen",params);
        Window window = getWindow();
// clear FLAG_TRANSLUCENT_STATUS flag:
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
// add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
// finally change the color
        window.setStatusBarColor(getResources().getColor(R.color.status));

        toolbar = findViewById(R.id.toolbar);
        // The toolbar becomes the action bar with a back arrow in place of the title, so a tap on
        // the arrow reaches onOptionsItemSelected as android.R.id.home.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back_black);
        Drawable icon = getDrawable(R.drawable.ic_more_black);
        toolbar.setOverflowIcon(icon);

        prefManager = new PrefManager(RealTimeMicActivity.this);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        layout= findViewById(R.id.adView);
        // The banner is added only when prefManager.getvalue() is false and the ad switch constant
        // is on.
        if (!prefManager.getvalue() && EraAppsStudio_Const.isActive_adMob) {
            AdView adView = new AdView(this);
            adView.setAdSize(getAdSize());
            adView.setAdUnitId(EraAppsStudio_Const.BANNER_AD_PUB_ID);
            layout.addView(adView);
            AdRequest adRequest = new AdRequest.Builder()
                    .build();
            adView.loadAd(adRequest);
        }

        // Registers BTReceiver for the ACL connect, disconnect-requested and disconnect
        // broadcasts; onDestroy unregisters it.
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        registerReceiver(BTReceiver, filter);
        swEchoNoise = findViewById(R.id.swEchoNoise);
        swHighQuality = findViewById(R.id.swHighQuality);
        micButton = findViewById(R.id.micButton);
        connectDevice = findViewById(R.id.connectDevice);
        connectedDevice = findViewById(R.id.connectedDevice);
        bluetoothVisibility = findViewById(R.id.bluetoothVisibility);
        connectedDeviceVisibility = findViewById(R.id.connectedDeviceVisibility);
        bluetoothText = findViewById(R.id.bluetoothText);
        text = findViewById(R.id.text);
        linearLayout1 = findViewById(R.id.linearLayout1);
        lin1 = findViewById(R.id.lin1);
        tvPermission = findViewById(R.id.tvPermission);
        SwitchNC = findViewById(R.id.SwitchNC);
        SwitchHQ = findViewById(R.id.SwitchHQ);
        connectDeviceText = findViewById(R.id.connectDeviceText);
        connectedDeviceText = findViewById(R.id.connectedDeviceText);

        // The permission notice starts hidden. Each Bluetooth path below shows it when
        // BLUETOOTH_CONNECT is missing on Android 12 and later.
        tvPermission.setVisibility(View.GONE);
        // The audio permission request is asynchronous, so onCreate carries on with the Bluetooth
        // setup while the dialog is up. The answer arrives in onRequestPermissionsResult.
        checkpermission();

        // Starts an asynchronous headset proxy lookup. Its callback in serviceListener can set the
        // device name after the rest of onCreate has run, replacing the bonded name written below.
        checkConnected();

        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // On Android 12 and later, reading bonded devices needs BLUETOOTH_CONNECT. Everything
        // after this point, including the click listeners, runs only when that permission is held
        // or on older releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                tvPermission.setVisibility(View.VISIBLE);
                return;
            }
        }
        mBluetoothAdapter.getProfileConnectionState(BluetoothHeadset.HEADSET);
        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
        if (pairedDevices.size() > 0) {
            // bondedDeviceName ends up holding the name of the last bonded device visited while any
            // headset is reported connected. Iteration order comes from the bonded set, not from
            // which device is connected.
            for (BluetoothDevice devices : pairedDevices) {
                // The permission was already checked above, so the helper's toast path is not
                // reached here. Its answer depends on the headset profile as a whole, not on the
                // device in this iteration.
                if (isBluetoothHeadsetConnected(RealTimeMicActivity.this)){
                    threadName = Thread.currentThread().getName();
                    bondedDeviceName = devices.getName();
                }
                String deviceName = devices.getName();
                String macAddress = devices.getAddress();
                Log.d("YOUR_TAG", "Paired device12: " + deviceName + ", with address: " + macAddress);
            }
        }

        // Only the settings panel's click listener sets this to 1, and because it is static the
        // value carries over into a new instance.
        if (bluetoothSettingsOpened == 1) {
            connectedDeviceVisibility.setVisibility(View.VISIBLE);
        }
        // The literal "null" sentinel means no name was copied, and the label keeps its layout
        // text.
        if (!bondedDeviceName.equals("null")) {
            bluetoothText.setText(bondedDeviceName);
        }
        // The connected-device panel is shown and the connect panel hidden on every creation that
        // reaches this point, whatever the checks above found.
        connectedDeviceVisibility.setVisibility(View.VISIBLE);
        bluetoothVisibility.setVisibility(View.GONE);


        IntentFilter filter1 = new IntentFilter();
        filter1.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter1.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
        filter1.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        registerReceiver(BTReceiver, filter1);
        mBluetoothAdapter.getProfileProxy(context, new BluetoothProfile.ServiceListener() {
            @Override
            public void onServiceConnected(int state, BluetoothProfile profile) {
                BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
                    BluetoothDevice device;
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        String action = intent.getAction();
                        device =intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                if (ActivityCompat.checkSelfPermission(RealTimeMicActivity.this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                                    tvPermission.setVisibility(View.VISIBLE);
                                    return;
                                }
                            }
                            Log.d(TAG, "onReceive: connected....." + device.getName());
                            bluetoothVisibility.setVisibility(View.GONE);
                            bluetoothText.setText(device.getName());
                            connectedDeviceVisibility.setVisibility(View.VISIBLE);
                            Toast deviceSuccessToast = Toast.makeText(getApplicationContext(), "Device is now Connected", Toast.LENGTH_SHORT);
                            deviceSuccessToast.setGravity(Gravity.CENTER, 0, 0);
                            deviceSuccessToast.show();

                        } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)   ){
                            Log.d(TAG, "onReceive: Disconnected....." + device.getName());
                            Toast deviceDisconnectedToast = Toast.makeText(getApplicationContext(), "Device is disconnected", Toast.LENGTH_SHORT);
                            deviceDisconnectedToast.setGravity(Gravity.CENTER, 0, 0);
                            deviceDisconnectedToast.show();
                        }
                    }
                };
            }
            @Override
            public void onServiceDisconnected(int state) {
            }
        }, BluetoothProfile.HEADSET);

        mBluetoothAdapter.getProfileConnectionState(BluetoothHeadset.HEADSET);
        // Logs every bonded device; an empty bond list shows a toast instead.
        Set<BluetoothDevice> pairedDevicesList = mBluetoothAdapter.getBondedDevices();
        if (pairedDevicesList.size() > 0) {
            for (BluetoothDevice devices : pairedDevicesList) {
                String deviceName = devices.getName();
                String macAddress = devices.getAddress();
                Log.d("YOUR_TAG", "Paired device: " + deviceName + ", with address: " + macAddress);
            }
        }
        else
            Utils.showToastMessage(RealTimeMicActivity.this, "No paired bluetooth devices found");

        // Switches between the plain mic source and VOICE_COMMUNICATION, which the platform tunes
        // for voice calls and may apply echo cancellation and noise suppression to. The tap lands
        // on the ImageView, and the SwitchCompat is only updated to match.
        swEchoNoise.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (echoNoiseCancel) {
                    MicMode = MediaRecorder.AudioSource.MIC;
                    echoNoiseCancel = false;
                    SwitchNC.setChecked(false);
                }else{
                    MicMode = MediaRecorder.AudioSource.VOICE_COMMUNICATION; // 7
                    echoNoiseCancel = true;
                    SwitchNC.setChecked(true);
                }
                // A running capture is restarted through stopRecord and startRecord rather than
                // onrecord, so the noisy receiver stays registered and the new AudioLive picks up
                // the changed source.
                if (isrecording) {
                    stopRecord();
                    startRecord();
                }
            }
        });

        // On the first tap highQuality is false, so quality becomes 2 and the switch is checked;
        // the second tap sets 3 and unchecks it.
        swHighQuality.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (highQuality) {
                    quality = 3;
                    highQuality = false;
                    SwitchHQ.setChecked(false);
                }else{
                    quality = 2;
                    highQuality = true;
                    SwitchHQ.setChecked(true);
                }
                if (isrecording) {
                    stopRecord();
                    startRecord();
                }
            }
        });

        micButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The icon is set here before onrecord, which sets it again from the new recording
                // state.
                micButton.setImageResource(micStop);
                onrecord();
            }
        });

        // Highlights the connect tab in dark text and dims the other tab, then shows the panel
        // that opens Bluetooth settings.
        connectDevice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                connectedDeviceText.setTextColor(Color.parseColor("#7a7a7a"));
                connectDeviceText.setTextColor(Color.parseColor("#000000"));
                connectDevice.setBackgroundResource(R.drawable.round_bg3_r_g);
                connectedDevice.setBackgroundResource(R.drawable.round_bg3_l_w);
                bluetoothVisibility.setVisibility(View.VISIBLE);
                connectedDeviceVisibility.setVisibility(View.GONE);
            }
        });

        connectedDevice.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("NewApi")
            @Override
            public void onClick(View v) {
                // Reverses the tab highlight set by the connect listener.
                connectedDeviceText.setTextColor(Color.parseColor("#000000"));
                connectDeviceText.setTextColor(Color.parseColor("#7a7a7a"));
                connectedDevice.setBackgroundResource(R.drawable.round_bg3_l_g);
                connectDevice.setBackgroundResource(R.drawable.round_bg3_r_w);

                // Repeats the bonded-device scan on each tap. bondedDeviceName ends as the last bonded
                // name regardless of connection state and is only logged here, not shown.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (ActivityCompat.checkSelfPermission(RealTimeMicActivity.this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                        tvPermission.setVisibility(View.VISIBLE);
                        return;
                    }
                }
                mBluetoothAdapter.getProfileConnectionState(BluetoothHeadset.HEADSET);
                Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
                if (pairedDevices.size() > 0) {
                    for (BluetoothDevice devices : pairedDevices) {
                        isBluetoothHeadsetConnected(RealTimeMicActivity.this);
                        threadName = Thread.currentThread().getName();
                        bondedDeviceName = devices.getName();
                        String deviceName = devices.getName();
                        String macAddress = devices.getAddress();
                        Log.d("YOUR_TAG", "Paired device12: " + deviceName + ", with address: " + macAddress);
                    }
                }
                Log.d(TAG, "BluetoothName : "+ bondedDeviceName);

                connectedDeviceVisibility.setVisibility(View.VISIBLE);
                // INVISIBLE keeps the connect panel's layout space, unlike the GONE used on the
                // other paths.
                bluetoothVisibility.setVisibility(View.INVISIBLE);
            }
        });

        bluetoothVisibility.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // FLAG_ACTIVITY_NEW_TASK opens system settings in its own task.
                // bluetoothSettingsOpened = 1 makes the next onCreate show the connected-device panel.
                Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                bluetoothSettingsOpened = 1;
                // Switches straight to the connected panel and its dark label, so that panel is
                // already showing when the user comes back from settings.
                bluetoothVisibility.setVisibility(View.GONE);
                connectedDeviceVisibility.setVisibility(View.VISIBLE);
                connectedDeviceText.setTextColor(Color.parseColor("#000000"));
                connectDeviceText.setTextColor(Color.parseColor("#93989D"));
            }
        });
    }

    /**
     * Requests RECORD_AUDIO with request code 1 when it is not granted. Both branches send the
     * same request and differ only in the log line, so no rationale UI is shown.
     */
    private void checkpermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)) {
                Log.i("permission", "with explain");
                ActivityCompat.requestPermissions(RealTimeMicActivity.this, new String[]{Manifest.permission.RECORD_AUDIO}, 1);
            } else {
                Log.i("permission", "no explain");
                ActivityCompat.requestPermissions(RealTimeMicActivity.this, new String[]{Manifest.permission.RECORD_AUDIO}, 1);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 1, the code used by checkpermission, is handled; any other code falls
        // out of the switch.
        switch (requestCode) {
            case 1:
                // Without the audio permission this screen cannot work, so close it.
                if (!(grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // An empty grantResults, as for a cancelled request, also counts as a denial
                    // and closes the screen.
                    finish();
                }
                return;
        }
    }

    /**
     * Returns false and shows a toast when BLUETOOTH_CONNECT is missing on Android 12 and later.
     * Otherwise it returns true only when a default adapter exists, is enabled and reports the
     * headset profile as STATE_CONNECTED, so a device connected only on another profile gives
     * false.
     */
    public static boolean isBluetoothHeadsetConnected(Context context) {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                Utils.showToastMessage(context, "Please turn on permission from settings.");
                return false;
            }
        }
        return (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled() &&
                mBluetoothAdapter.getProfileConnectionState(BluetoothHeadset.HEADSET) == BluetoothHeadset.STATE_CONNECTED);
    }

    /**
     * Marks the screen idle and clears the shared static AudioLive.isrecord flag, then joins the
     * thread, which blocks the calling UI thread until audioLive finishes. An interruption is
     * printed and ignored, so the state stays idle either way.
     */
    private void stopRecord() {

        recordState = 0;
        text.setText("Tap Mic to Start");
        lin1.setBackgroundResource(R.drawable.round_bg4);
        isrecording = false;
        AudioLive.isrecord = false;
        try {
            audioLive.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * recordState and isrecording are set before the thread starts, so a toggle tapped right away
     * sees the recording state and restarts it.
     */
    private void startRecord() {
        recordState = 1;
        isrecording = true;
        text.setText("Tap Mic to Stop");
        lin1.setBackgroundResource(R.drawable.round_bg1);

        // A new AudioLive is built on each start with the current MicMode and quality, so a toggle
        // change reaches capture only through a restart.
        audioLive = new AudioLive(MicMode, quality);
        audioLive.start();
    }


    /**
     * Toggles capture. Stopping unregisters the noisy receiver first and restores the start icon.
     * Starting registers the receiver before the thread runs, so losing the headphones during
     * capture mutes music output.
     */
    public void onrecord() {

        if (isrecording) {
            unregisterReceiver(myNoisyAudioStreamReceiver);
            stopRecord();
            micButton.setImageResource(micStart);
        }else  {
            registerReceiver(myNoisyAudioStreamReceiver, intentFilter);

            startRecord();
            micButton.setImageResource(micStop);
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Restores the icon after returning from settings or other apps, based on recordState.
        if (recordState == 1) {
            micButton.setImageResource(micStop);
        }else {
            micButton.setImageResource(micStart);
        }
    }

    /**
     * Handles the ACL broadcasts registered in onCreate. A connect, when the permission is held,
     * shows the device name and a toast; a disconnect only toasts and leaves the last name on
     * screen. The disconnect-requested action is registered but matches neither branch, so it does
     * nothing.
     */
    BroadcastReceiver BTReceiver = new BroadcastReceiver() {
        BluetoothDevice device;
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The device extra is read before the action is checked, and each handled branch calls
            // getName on it.
            device =intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (ActivityCompat.checkSelfPermission(RealTimeMicActivity.this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                        tvPermission.setVisibility(View.VISIBLE);
                        return;
                    }
                }
                Log.d(TAG, "onReceive: connected....." + device.getName());
                bluetoothVisibility.setVisibility(View.INVISIBLE);
                bluetoothText.setText(device.getName());
                Toast deviceSuccessToast = Toast.makeText(getApplicationContext(), "Device is now Connected", Toast.LENGTH_SHORT);
                deviceSuccessToast.setGravity(Gravity.CENTER, 0, 0);
                deviceSuccessToast.show();

            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)   ){
                Log.d(TAG, "onReceive: Disconnected....." + device.getName());
                Toast deviceDisconnectedToast = Toast.makeText(getApplicationContext(), "Device is disconnected", Toast.LENGTH_SHORT);
                deviceDisconnectedToast.setGravity(Gravity.CENTER, 0, 0);
                deviceDisconnectedToast.show();
            }
        }
    };

    /**
     * Asks for a headset profile proxy bound to serviceListener; the result comes back later
     * through onServiceConnected.
     */
    public void checkConnected() {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        mBluetoothAdapter.getProfileProxy(this, serviceListener, BluetoothProfile.HEADSET);
    }

    /**
     * Receives the headset proxy. When the permission is held, it copies each connected device's
     * name and address into the fields and the label, so the last device in the list wins, and an
     * empty list leaves the label unchanged. The proxy is closed at the end, so this gives a
     * one-time snapshot, not live updates.
     */
    private final BluetoothProfile.ServiceListener serviceListener = new BluetoothProfile.ServiceListener() {

        @Override
        public void onServiceConnected(int profile, BluetoothProfile bluetoothProfile) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (ActivityCompat.checkSelfPermission(RealTimeMicActivity.this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    tvPermission.setVisibility(View.VISIBLE);
                    return;
                }
            }
            List<BluetoothDevice> connectedDevices = bluetoothProfile.getConnectedDevices();
            for (BluetoothDevice device : connectedDevices) {
                connectedDeviceVisibility.setVisibility(View.VISIBLE);
                name = device.getName();
                address = device.getAddress();
                threadName = Thread.currentThread().getName();
                bluetoothText.setText(name);
                Log.i("onServiceConnected", "|" + device.getName() + " | " + device.getAddress() + " | " + bluetoothProfile.getConnectionState(device) + "(connected = " + BluetoothProfile.STATE_CONNECTED + ")");
            }
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            bluetoothAdapter.closeProfileProxy(profile, bluetoothProfile);
        }

        @Override
        public void onServiceDisconnected(int profile) {

        }
    };

    @Override
    public void onBackPressed() {
        if (recordState == 1) {
            onrecord();
        }
        finish();
    }

    /**
     * Destroyed while live, for example by rotation, the recording is stopped through onrecord() as
     * on back, and the Bluetooth receiver is released with the screen.
     */
    @Override
    protected void onDestroy() {
        if (recordState == 1) {
            onrecord();
        }
        unregisterReceiver(BTReceiver);
        super.onDestroy();
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    /**
     * Handles the toolbar and overflow items. Each handled case returns true, and unknown ids go
     * to the superclass.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.contact:
                // Opens a mail chooser addressed to the support address with an empty subject and
                // body. If nothing can handle it, the exception is caught and the tap does
                // nothing.
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("message/rfc822");
                emailIntent.putExtra(Intent.EXTRA_EMAIL  , new String[]{"support@mail.example"});
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "");
                emailIntent.putExtra(Intent.EXTRA_TEXT   , "");
                try {
                    startActivity(Intent.createChooser(emailIntent, "Send mail..."));
                } catch (ActivityNotFoundException ex) {
                }
                return true;
            case R.id.privacy:
                Intent i = new Intent(getApplicationContext(), Privacy_Policy_activity.class);
                // CLEAR_TOP reuses an existing privacy screen in this task by clearing whatever
                // sits above it, instead of stacking another copy.
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                return true;
            case R.id.rate:
                // Rating and sharing first check for a network. When offline, a centered toast is
                // shown and no activity starts.
                if (isOnline()) {
                    // Opens the store listing for this app's package name through a web link that
                    // the store app or a browser can handle.
                    Intent ratingintent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                            "http://play.google.com/store/apps/details?id="
                                    + RealTimeMicActivity.this.getApplicationContext().getPackageName()));
                    ratingintent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    ratingintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(ratingintent);
                } else {
                    Toast internetToast = Toast.makeText(getApplicationContext(), "No Internet Connection..", Toast.LENGTH_SHORT);
                    internetToast.setGravity(Gravity.CENTER, 0, 0);
                    internetToast.show();
                }
                return true;
            case R.id.share:
                if (isOnline()) {
                    // Shares a plain-text message ending in the store link for this package
                    // through a chooser.
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, "Hi! I'm using a Live Bluetooth Mic to Speaker Application. Check it out:"
                            +"http://play.google.com/store/apps/details?id="
                            + RealTimeMicActivity.this.getApplicationContext()
                            .getPackageName());
                    shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(Intent.createChooser(shareIntent, "Share with Friends"));
                } else {
                    Toast internetToast = Toast.makeText(getApplicationContext(), "No Internet Connection..", Toast.LENGTH_SHORT);
                    internetToast.setGravity(Gravity.CENTER, 0, 0);
                    internetToast.show();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Reads the active network's info. A network that is still connecting counts as online, and no
     * active network gives false.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

}
