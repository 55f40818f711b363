/*
 * Robolectric tests drive RealTimeMicActivity through its real layout, menus and broadcasts. setUp
 * replaces the microphone with a fake source that fills every read with VOICE and notes the read's
 * audio source and size, and it listens at the speaker for the first byte written. Each test
 * grants permissions and builds the activity, then taps views, clicks menu items or sends
 * broadcasts, idling the main looper where a receiver must run. It then checks text, visibility,
 * toasts, volume or started intents. Each test that starts live capture ends with another tap, a
 * back press, the home item or destroy.
 */
package bluetooth.microphone.live.speaker.record.audio.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import bluetooth.microphone.live.speaker.record.audio.R;
import bluetooth.microphone.live.speaker.record.audio.common.Privacy_Policy_activity;

import com.google.android.gms.ads.AdView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RealTimeMicActivityTest {

    /**
     * The fake mic writes this byte into every read; it reaching the speaker proves that capture
     * feeds playback.
     */
    private static final byte VOICE = 42;
    private final Application app = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    /** Source and size of the latest capture that the mic is read for, as "source:bytes". */
    private final BlockingQueue<String> reads = new ArrayBlockingQueue<>(1);
    /**
     * Capacity one with offer: the first written byte is kept and later ones are dropped until it
     * is polled, so the audio thread never blocks in the listener.
     */
    private final BlockingQueue<Byte> played = new ArrayBlockingQueue<>(1);
    /**
     * Records only the first byte of each chunk written to any AudioTrack.
     */
    private final ShadowAudioTrack.OnAudioDataWrittenListener speaker = (track, data, format) -> played.offer(data[0]);

    @Before
    public void setUp() {
        // Marks the shadow adapter enabled before any activity is built.
        shadowOf(adapter).setEnabled(true);
        // Every AudioRecord built during the test reads from this source. The record is passed in,
        // so the source can report which audio source that capture was created with.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offset, int size, boolean isBlocking) {
                // Entries look like source and size joined by a colon. offer drops the entry when
                // one is already queued, so after a clear the next read is the one kept.
                reads.offer(record.getAudioSource() + ":" + size);
                // Fills only the requested range and reports all of it as read, so AudioLive sees
                // a positive count and writes the whole chunk.
                Arrays.fill(audioData, offset, offset + size, VOICE);
                return size;
            }
        });
        ShadowAudioTrack.addAudioDataListener(speaker);
    }

    @After
    public void tearDown() {
        // The source and listener are static shadow registrations, so both are removed here to
        // keep them from leaking into the next test.
        ShadowAudioRecord.clearSource();
        ShadowAudioTrack.removeAudioDataListener(speaker);
    }

    /**
     * Permissions are granted before setup, so the activity's checks during create and resume
     * already see them.
     */
    private RealTimeMicActivity open(String... permissions) {
        shadowOf(app).grantPermissions(permissions);
        return Robolectric.buildActivity(RealTimeMicActivity.class).setup().get();
    }

    private RealTimeMicActivity openGranted() {
        return open(Manifest.permission.RECORD_AUDIO, Manifest.permission.BLUETOOTH_CONNECT);
    }

    private BluetoothDevice device(String name) {
        // Every device shares this one address; each call sets the shadow name anew.
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:AA:BB");
        shadowOf(device).setName(name);
        return device;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    /** Taps a control and waits until the mic has been read for the capture that it starts. */
    private String tapAndRead(RealTimeMicActivity activity, int id) throws InterruptedException {
        // The click restarts capture. Clearing afterwards discards any earlier entry, so the poll
        // returns a read made after the clear. It waits up to five seconds and returns null if
        // none arrives.
        activity.findViewById(id).performClick();
        reads.clear();
        return reads.poll(5, TimeUnit.SECONDS);
    }

    @Test
    public void launcherOpensScreenWithToolbarAndBanner() throws Exception {
        // Resolves the screen from the launcher entry instead of naming it, so the cast below
        // fails if the launcher points elsewhere.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> screen = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.BLUETOOTH_CONNECT);
        RealTimeMicActivity activity = (RealTimeMicActivity) Robolectric.buildActivity(screen, launch).setup().get();

        // The field must hold the very toolbar view from the layout.
        assertSame(activity.findViewById(R.id.toolbar), activity.toolbar);
        assertNotNull(activity.getSupportActionBar());
        assertNotNull(activity.toolbar.getOverflowIcon());
        assertEquals(activity.getColor(R.color.status), activity.getWindow().getStatusBarColor());
        RelativeLayout banner = activity.findViewById(R.id.adView);
        // With the ad-free flag unset, PrefManager reads false, so exactly one AdView is added to
        // the banner container.
        assertEquals(1, banner.getChildCount());
        assertTrue(banner.getChildAt(0) instanceof AdView);
    }

    @Test
    public void paidFlagKeepsBannerOut() {
        // Same file and key that PrefManager reads; commit stores the value before the activity is
        // built.
        app.getSharedPreferences("live_mic_pref", Context.MODE_PRIVATE).edit().putBoolean("ad_free", true).commit();
        RelativeLayout banner = openGranted().findViewById(R.id.adView);
        assertEquals(0, banner.getChildCount());
    }

    @Test
    public void deniedMicPermissionClosesScreen() {
        // Only Bluetooth is granted, so the activity asks for the mic with request code 1.
        RealTimeMicActivity activity = open(Manifest.permission.BLUETOOTH_CONNECT);
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        // The denial is delivered by hand with the same request code, and the screen must finish.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(activity.isFinishing());
    }

    @Test
    public void connectedHeadsetIsNamedAndNoBondedDevicesIsToasted() {
        // A shadow-built headset whose connected devices are served to the activity through the
        // adapter's profile proxy.
        BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        shadowOf(headset).addConnectedDevice(device("Blue Speaker"));
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset);
        RealTimeMicActivity activity = openGranted();

        assertEquals("Blue Speaker", text(activity, R.id.bluetoothText));
        // The bonded set is empty here, so the name comes from the headset while the toast reports
        // no paired devices.
        assertEquals("No paired bluetooth devices found", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bondedDeviceIsNamedWhileHeadsetIsConnected() {
        // Here the name comes from the bonded set while the headset profile only reports a
        // connected state.
        shadowOf(adapter).setBondedDevices(Collections.singleton(device("Car Kit")));
        shadowOf(adapter).setProfileConnectionState(BluetoothProfile.HEADSET, BluetoothProfile.STATE_CONNECTED);
        assertEquals("Car Kit", text(openGranted(), R.id.bluetoothText));
    }

    @Test
    public void withoutBluetoothPermissionOnlyHintShows() {
        // Like the platform on API 31+, the headset proxy refuses a caller without BLUETOOTH_CONNECT.
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, (BluetoothProfile) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{BluetoothProfile.class}, (proxy, method, args) -> {
                    // Every call on this proxy throws, so any use of the headset profile fails.
                    throw new SecurityException("Need BLUETOOTH_CONNECT");
                }));
        RealTimeMicActivity activity = open(Manifest.permission.RECORD_AUDIO);
        assertEquals(View.VISIBLE, shown(activity, R.id.tvPermission));
        // Without the Bluetooth grant, the hint shows and the mic button gets no click listener.
        assertFalse(activity.findViewById(R.id.micButton).hasOnClickListeners());
    }

    @Test
    public void micPlaysLiveUntilTappedAgain() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.BLUETOOTH_CONNECT);
        ActivityController<RealTimeMicActivity> screen = Robolectric.buildActivity(RealTimeMicActivity.class).setup();
        RealTimeMicActivity activity = screen.get();
        activity.findViewById(R.id.micButton).performClick();
        // Waits up to five seconds for the first byte played to equal VOICE, proving the fake
        // mic's data went through the track.
        assertEquals(Byte.valueOf(VOICE), played.poll(5, TimeUnit.SECONDS));
        assertEquals("Tap Mic to Stop", text(activity, R.id.text));

        activity.findViewById(R.id.micButton).performClick();
        // Checked right after the tap, so the stop is expected to have ended the thread before
        // performClick returns.
        assertFalse(activity.audioLive.isAlive());
        assertEquals("Tap Mic to Start", text(activity, R.id.text));

        // A third tap starts capture again, and destroying the screen must end that thread.
        activity.findViewById(R.id.micButton).performClick();
        screen.destroy();
        assertFalse(activity.audioLive.isAlive());
    }

    @Test
    public void echoSwitchRestartsCaptureWithItsSource() throws Exception {
        RealTimeMicActivity activity = openGranted();
        activity.findViewById(R.id.micButton).performClick();
        // While live, switching echo and noise on restarts capture with VOICE_COMMUNICATION;
        // switching it off returns to MIC.
        assertTrue(tapAndRead(activity, R.id.swEchoNoise).startsWith(MediaRecorder.AudioSource.VOICE_COMMUNICATION + ":"));
        assertTrue(activity.SwitchNC.isChecked());
        assertTrue(tapAndRead(activity, R.id.swEchoNoise).startsWith(MediaRecorder.AudioSource.MIC + ":"));
        assertFalse(activity.SwitchNC.isChecked());
        activity.onBackPressed();
    }

    @Test
    public void highQualitySwitchRestartsCaptureWithItsBuffer() throws Exception {
        // Computed the same way AudioLive computes it.
        int min = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        RealTimeMicActivity activity = openGranted();
        activity.findViewById(R.id.micButton).performClick();
        // AudioLive reads its whole capture buffer, so the read size equals quality times min.
        // With HQ on, quality is 2; off, it is 3. With a 3584-byte minimum these are 7168 and
        // 10752.
        assertTrue(tapAndRead(activity, R.id.swHighQuality).endsWith(":" + 2 * min));
        assertTrue(activity.SwitchHQ.isChecked());
        assertTrue(tapAndRead(activity, R.id.swHighQuality).endsWith(":" + 3 * min));
        assertFalse(activity.SwitchHQ.isChecked());
        activity.onBackPressed();
    }

    @Test
    public void headsetLostWhileLiveMutesMusic() {
        RealTimeMicActivity activity = openGranted();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Starts from a nonzero volume, so the drop to zero can be seen.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 10, 0);
        activity.findViewById(R.id.micButton).performClick();
        // The noisy broadcast fires as audio output is lost. Idling runs the registered receiver
        // on the main looper before the check.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        activity.onBackPressed();
    }

    @Test
    public void backArrowWhileLiveStopsAudioAndCloses() {
        RealTimeMicActivity activity = openGranted();
        activity.findViewById(R.id.micButton).performClick();
        // android.R.id.home is the toolbar's back arrow; it must end the capture thread and close
        // the screen.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertFalse(activity.audioLive.isAlive());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bluetoothBroadcastsNameAndToastTheDevice() {
        RealTimeMicActivity activity = openGranted();
        // The ACL broadcast carries the device as an extra, and the receiver takes its name from
        // there.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device("Headset X")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Headset X", text(activity, R.id.bluetoothText));
        assertEquals("Device is now Connected", ShadowToast.getTextOfLatestToast());

        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device("Headset X")));
        shadowOf(Looper.getMainLooper()).idle();
        // On disconnect only the toast is checked, not the name text.
        assertEquals("Device is disconnected", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tabsSwapPanels() {
        RealTimeMicActivity activity = openGranted();
        activity.findViewById(R.id.connectDevice).performClick();
        // Opening the connect tab hides the other panel with GONE, so it gives up its layout
        // space.
        assertEquals(View.VISIBLE, shown(activity, R.id.bluetoothVisibility));
        assertEquals(View.GONE, shown(activity, R.id.connectedDeviceVisibility));

        activity.findViewById(R.id.connectedDevice).performClick();
        assertEquals(View.VISIBLE, shown(activity, R.id.connectedDeviceVisibility));
        // The other tab hides the Bluetooth panel with INVISIBLE, which keeps its space, unlike
        // GONE above.
        assertEquals(View.INVISIBLE, shown(activity, R.id.bluetoothVisibility));
    }

    @Test
    public void connectPanelOpensBluetoothSettings() {
        RealTimeMicActivity activity = openGranted();
        activity.findViewById(R.id.connectDevice).performClick();
        // Tapping the panel opens Bluetooth settings and swaps the panels back, this time hiding
        // the Bluetooth panel with GONE.
        activity.findViewById(R.id.bluetoothVisibility).performClick();
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals(View.VISIBLE, shown(activity, R.id.connectedDeviceVisibility));
        assertEquals(View.GONE, shown(activity, R.id.bluetoothVisibility));
    }

    @Test
    public void menuItemsStartTheirScreens() {
        RealTimeMicActivity activity = openGranted();
        shadowOf(activity).clickMenuItem(R.id.contact);
        // The mail intent arrives wrapped in a chooser, so it is taken from EXTRA_INTENT.
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("support@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        shadowOf(activity).clickMenuItem(R.id.privacy);
        // Privacy opens its screen through an explicit component, so the class name is compared.
        assertEquals(Privacy_Policy_activity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        shadowOf(activity).clickMenuItem(R.id.rate);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store page URL is built from the app's own package name.
        assertEquals("http://play.google.com/store/apps/details?id=" + app.getPackageName(), store.getDataString());

        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void rateAndShareOfflineSayNoInternet() {
        RealTimeMicActivity activity = openGranted();
        // No active network means offline; both rate and share must toast and start nothing.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        shadowOf(activity).clickMenuItem(R.id.rate);
        assertEquals("No Internet Connection..", ShadowToast.getTextOfLatestToast());
        // Clears the first toast, so the next check cannot pass on the rate item's message.
        ShadowToast.reset();
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("No Internet Connection..", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void privacyPolicyScreenShowsPolicy() {
        Activity policy = Robolectric.buildActivity(Privacy_Policy_activity.class).setup().get();
        // The content root's first child is a scroll container whose first child holds the policy
        // text.
        ViewGroup scroll = (ViewGroup) ((ViewGroup) policy.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(((TextView) scroll.getChildAt(0)).getText().toString().contains("Nothing is recorded or stored"));
    }
}
