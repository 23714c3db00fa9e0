package odia.music.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.graphics.Typeface;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import odia.music.app.application.InitApp;
import odia.music.app.host.Host;
import odia.music.app.receiver.NetworkReceiver;

/** Launch and the playback jobs. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    private Host host;

    @Before
    public void setUp() {
        host = new Host();
    }

    @After
    public void tearDown() {
        host.close();
    }

    static int imageOf(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private String notificationText() {
        Notification shown = shadowOf(host.service.get()).getLastForegroundNotification();
        return shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void launchShowsThePlayerAndPlaysTheStream() throws Exception {
        host.launch();
        assertSame(host.service.get(), InitApp.mediaService);
        assertTrue(host.waitFor(() -> InitApp.mediaService.isPlaying()));
        assertEquals(R.drawable.bt_pause, imageOf(host.screen().findViewById(R.id.btPlay)));
        assertEquals(host.app.getString(R.string.playing), notificationText());
        assertNotEquals(Typeface.DEFAULT, MainActivity.titleView.getTypeface());
        assertTrue(shadowOf(host.app).getRegisteredReceivers().stream()
                .anyMatch(r -> r.getBroadcastReceiver() instanceof NetworkReceiver));
    }
}
