/*
 * Checks the screens and dialogs around the player through Host: the notification consent
 * question, push messages opened through PushClient and shown by Notificacao, the share chooser,
 * the side menu of SideMenuActivity, and the about screen's links, chat, mail and phone actions.
 * Each click is followed by a pump, and every expected navigation is read as the next activity the
 * app started, so assertions consume started intents in click order. Robolectric records started
 * activities without launching them, so a screen under test is built by hand where needed.
 */
package odia.music.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.PushClient;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import odia.music.app.notification.Notificacao;

/** The screen and dialog jobs: consent, push opened, share, side menu, about. */
public class ScreensTest extends HostedTest {

    /**
     * Pumps first so posted work runs, then takes the next started activity from the queue; null
     * when none was started.
     */
    private Intent started() {
        host.pump();
        return shadowOf(host.app).getNextStartedActivity();
    }

    private void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        host.pump();
    }

    /**
     * Both buttons are expected to store true under "active" in "accept", so the flag records that
     * the question was answered; which answer was given shows only in whether pushes arrive
     * afterwards.
     */
    private void consent(int button) throws Exception {
        host.launch();
        click(host.screen(), R.id.settings);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(host.app.getString(R.string.notification),
                shadowOf(dialog).getMessage().toString());
        dialog.getButton(button).performClick();
        host.pump();
        assertTrue(host.app.getSharedPreferences("accept", Context.MODE_PRIVATE)
                .getBoolean("active", false));
    }

    /**
     * The started intent must name Notificacao with FLAG_ACTIVITY_NEW_TASK set; it is then built
     * into the activity by hand, whose dialog must carry the push's title and text.
     */
    private AlertDialog openedPush(String site) {
        PushClient.openPush("Promoção", "Ouça agora", site);
        Intent opened = started();
        assertEquals(Notificacao.class.getName(), opened.getComponent().getClassName());
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        Robolectric.buildActivity(Notificacao.class, opened).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Promoção", shadowOf(dialog).getTitle().toString());
        assertEquals("Ouça agora", shadowOf(dialog).getMessage().toString());
        return dialog;
    }

    @Test
    public void consentYesLetsAnOpenedPushShowItsDialogAndSite() throws Exception {
        consent(AlertDialog.BUTTON_POSITIVE);
        AlertDialog dialog = openedPush("http://player-site.example/promo");
        // The positive button opens the push's address, read as the data of the next started
        // intent.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("http://player-site.example/promo", started().getDataString());
    }

    @Test
    public void aPushWithoutAddressOffersOnlyOk() throws Exception {
        host.launch();
        AlertDialog dialog = openedPush(null);
        // With a null address the positive button is hidden, leaving only the negative one to
        // dismiss the dialog.
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        host.pump();
        assertFalse(dialog.isShowing());
        // Built with no intent at all, Notificacao must likewise show its dialog without the
        // positive button.
        Robolectric.buildActivity(Notificacao.class).setup();
        assertEquals(View.GONE, ShadowAlertDialog.getLatestAlertDialog()
                .getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
    }

    @Test
    public void consentNoDeliversNoPush() throws Exception {
        consent(AlertDialog.BUTTON_NEGATIVE);
        // After a refusal, opening a push must start no activity.
        PushClient.openPush("Promoção", "Ouça agora", null);
        assertNull(started());
    }

    @Test
    public void shareOffersTheStorePage() throws Exception {
        host.launch();
        click(host.screen(), R.id.share);
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Compartilhar", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The chooser wraps a share intent whose text ends with the app's store page.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)
                .endsWith("https://play.google.com/store/apps/details?id=odia.music.app"));
    }

    @Test
    public void theSideMenuOpensEachScreenAndBackClosesItFirst() throws Exception {
        host.launch();
        Activity screen = host.screen();
        DrawerLayout drawer = screen.findViewById(R.id.drawer_layout);
        click(screen, R.id.bt_menu);
        // isDrawerOpen turns true only once the slide has finished, hence the frames drawn between
        // the click and the check.
        slide(drawer);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        // While the menu is open, back only closes it and leaves the screen running.
        screen.onBackPressed();
        slide(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(screen.isFinishing());
        // Each entry closes the drawer and starts its screen; the site entry instead starts a view
        // of the site's address.
        click(screen, R.id.menu_pedido);
        assertEquals(PedidoActivity.class.getName(), started().getComponent().getClassName());
        click(screen, R.id.menu_sobre);
        assertEquals(SobreActivity.class.getName(), started().getComponent().getClassName());
        click(screen, R.id.menu_player);
        assertEquals(MainActivity.class.getName(), started().getComponent().getClassName());
        click(screen, R.id.menu_site);
        assertEquals("http://player-site.example/", started().getDataString());
    }

    /** Draws frames, as the screen would, so that the menu's slide runs to its end. */
    private void slide(View drawer) {
        // One 480x800 canvas is reused; 50 frames 20 ms apart advance one second of looper time.
        Canvas frame = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            drawer.getRootView().draw(frame);
        }
    }

    private SobreActivity about() {
        return Robolectric.buildActivity(SobreActivity.class).setup().get();
    }

    @Test
    public void theAboutScreenOpensEachAddress() {
        SobreActivity screen = about();
        assertEquals("v8.1-1.0.0", ((TextView) screen.findViewById(R.id.site_texto_03)).getText());
        // The two arrays pair by index, so an entry added to one needs its partner at the same
        // position in the other; site and img_virtues open the same address.
        int[] ids = {R.id.appradio, R.id.facebook, R.id.twitter, R.id.google, R.id.instagram,
                R.id.site, R.id.img_virtues, R.id.youtube, R.id.vimeo, R.id.likedin, R.id.reporte};
        String[] addresses = {"http://player-site.example/",
                "https://www.facebook.com/exampleagency", "https://twitter.com/exampleagency",
                "https://plus.google.com/000000000000000000000/posts",
                "https://www.instagram.com/explore/locations/000000000/",
                "http://agency-site.example", "http://agency-site.example",
                "https://www.youtube.com/user/exampleagency", "https://vimeo.com/exampleagency",
                "https://www.linkedin.com/company/exampleagency",
                "http://exampleagency.wufoo.com/forms/example-form"};
        for (int i = 0; i < ids.length; i++) {
            click(screen, ids[i]);
            assertEquals(addresses[i], started().getDataString());
        }
        click(screen, R.id.email);
        // The mail button starts a chooser whose wrapped intent carries a mailto address.
        Intent mail = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("comercial@agency-site.example", mail.getData().getSchemeSpecificPart());
    }

    @Test
    public void whatsAppOpensTheChatOrItsStorePage() {
        SobreActivity screen = about();
        // Without the messenger installed, the click shows the download toast and opens its store
        // listing; after installPackage registers the package, the same click opens the chat
        // address.
        click(screen, R.id.whatsapp);
        assertEquals(host.app.getString(R.string.download), ShadowToast.getTextOfLatestToast());
        assertEquals("market://details?id=com.whatsapp", started().getDataString());
        PackageInfo whatsApp = new PackageInfo();
        whatsApp.packageName = "com.whatsapp";
        shadowOf(host.app.getPackageManager()).installPackage(whatsApp);
        click(screen, R.id.whatsapp);
        assertEquals("whatsapp://send?phone=+5511900000000", started().getDataString());
    }

    @Test
    public void thePhoneCallsOnlyWithPermission() {
        SobreActivity screen = about();
        // The permission is not granted yet, so the click only requests CALL_PHONE; the queue is
        // cleared so the denial can be shown to start nothing.
        click(screen, R.id.telefone);
        assertEquals(Manifest.permission.CALL_PHONE,
                shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(host.app).clearNextStartedActivities();
        screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.CALL_PHONE},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(host.app.getString(R.string.permission), ShadowToast.getTextOfLatestToast());
        assertNull(started());
        // Once granted, the click calls at once with ACTION_CALL, without asking again.
        shadowOf(host.app).grantPermissions(Manifest.permission.CALL_PHONE);
        click(screen, R.id.telefone);
        Intent call = started();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+551300000000", call.getDataString());
    }
}
