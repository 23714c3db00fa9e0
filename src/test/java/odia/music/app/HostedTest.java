package odia.music.app;

import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import odia.music.app.host.Host;

/** Each test runs the app in a host of its own, ended after it. */
@RunWith(RobolectricTestRunner.class)
public abstract class HostedTest {
    protected Host host;

    @Before
    public void setUp() {
        // A new Host per test resets the station and the bound service.
        host = new Host();
    }

    @After
    public void tearDown() throws InterruptedException {
        host.close();
    }

    /**
     * Compares drawables by the resource id they were built from, so the drawable must come from a
     * resource.
     */
    static int imageOf(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }
}
