/*
 * Drives the app under Robolectric against the local StationServers and checks what reaches the
 * screen, the playback notification, toasts, dialogs and those servers. Each test first sets what
 * the servers answer: the published version, the track on air, and whether the feed or the form
 * answers. It then launches MainActivity through host, or fills PedidoActivity through request,
 * and waits for the asynchronous work with host.waitFor. Finally it reads back station.served,
 * station.votes and station.requests.
 */
package odia.music.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.os.Looper;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Map;
import java.util.TimeZone;

import odia.music.app.host.Host;
import station.StationServers;

/** The jobs that talk to the station's servers: version check, now playing, vote, song request. */
public class StationTest extends HostedTest {
    /**
     * The servers the app reaches in these tests; each test sets what they answer and reads what
     * they recorded.
     */
    private final StationServers station = Host.station;

    /**
     * True only when both views hold exactly these texts; checking one alone could pass while the
     * other still shows an older song or a status.
     */
    private boolean showing(String title, String subtitle) {
        return MainActivity.titleView.getText().toString().equals(title)
                && MainActivity.subtitleView.getText().toString().equals(subtitle);
    }

    /**
     * Waits for the pair given by the track StationServers puts on air at start and on reset, so
     * vote and playback tests begin with a loaded song.
     */
    private void launchUntilTheFirstSongShows() throws Exception {
        host.launch();
        assertTrue(host.waitFor(() -> showing("Maria Clara", "Luz do Amanhecer")));
    }

    private AlertDialog updateDialog() throws Exception {
        // This string becomes the body of versao.php, and the app must answer it with a dialog
        // whose message is R.string.update.
        station.publishVersion("v8.2-1.0.0");
        host.launch();
        assertTrue(host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(host.app.getString(R.string.update),
                shadowOf(dialog).getMessage().toString());
        return dialog;
    }

    @Test
    public void anotherPublishedVersionOffersTheStorePage() throws Exception {
        AlertDialog dialog = updateDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.pump();
        // Accepting opens the store page for the app's own package through a market URI and closes
        // the dialog.
        assertEquals("market://details?id=odia.music.app",
                shadowOf(host.app).getNextStartedActivity().getDataString());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void laterClosesTheUpdateDialog() throws Exception {
        AlertDialog dialog = updateDialog();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        host.pump();
        assertFalse(dialog.isShowing());
        // Declining starts no activity at all.
        assertNull(shadowOf(host.app).getNextStartedActivity());
    }

    @Test
    public void theSameVersionShowsNoDialog() throws Exception {
        launchUntilTheFirstSongShows();
        // Waiting for the first song gives the version check time to finish before the dialog is
        // looked for.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void noAnswerShowsNoDialog() throws Exception {
        station.publishVersion(null);
        launchUntilTheFirstSongShows();
        // The version request must have been made, so the missing dialog comes from the dropped
        // connection and not from a check that never ran.
        assertTrue(station.served.contains(StationServers.LIKE_HOST + "/9.1/versao.php"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void theTrackOnAirShowsWithItsArtwork() throws Exception {
        station.putOnAir("4102");
        host.launch();
        assertTrue(host.waitFor(() -> showing("João e Pedro", "Estrada de Terra")));
        // The cover loads apart from the texts, so it is waited for separately.
        assertTrue(host.waitFor(() -> MainActivity.albumView.getDrawable()
                instanceof RoundedBitmapDrawable));
        assertTrue(((RoundedBitmapDrawable) MainActivity.albumView.getDrawable()).isCircular());
        // The search answer names only the 100x100 URL of catalogue entry 2, so these two paths
        // show the app asks for the 300 and 150 sizes itself.
        assertTrue(station.served.contains(StationServers.SEARCH_HOST + "/artwork/2/300x300bb.png"));
        assertTrue(station.served.contains(StationServers.SEARCH_HOST + "/artwork/2/150x150bb.png"));
        // The service's foreground notification must carry the same title and text as the screen.
        Notification shown = shadowOf(host.service.get()).getLastForegroundNotification();
        assertEquals("João e Pedro", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Estrada de Terra", shown.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void aSongUnderTwoCharactersShowsTheStation() throws Exception {
        station.putOnAir("4900");
        host.launch();
        // Track 4900's own singer and song are not shown; this pair takes their place.
        assertTrue(host.waitFor(() -> showing("Ao Vivo", "Radio Aurora")));
    }

    @Test
    public void aFeedWithoutAnswerKeepsWhatShows() throws Exception {
        station.setFeedAnswers(false);
        host.launch();
        // Waiting for the feed request proves the app tried; settle and pump then let any reaction
        // finish before the screen is read.
        assertTrue(host.waitFor(() -> station.served.contains(StationServers.FEED_HOST + "/")));
        assertTrue(host.settle());
        host.pump();
        // The screen keeps the app name and playing status, and no search runs because no track
        // was read.
        assertTrue(showing(host.app.getString(R.string.app_name),
                host.app.getString(R.string.playing)));
        assertFalse(station.served.contains(StationServers.SEARCH_HOST + "/search"));
    }

    @Test
    public void stoppingPlaybackShowsPausedInsteadOfTheSong() throws Exception {
        launchUntilTheFirstSongShows();
        // The play button toggles, so on a playing stream this click stops it.
        host.screen().findViewById(R.id.btPlay).performClick();
        host.pump();
        assertTrue(showing(host.app.getString(R.string.app_name),
                host.app.getString(R.string.paused)));
    }

    @Test
    public void aVoteReachesTheVoteServiceOncePerSong() throws Exception {
        launchUntilTheFirstSongShows();
        MainActivity.likeView.performClick();
        // The icon fills at once, before the vote reaches the server.
        assertEquals(R.drawable.likefull, imageOf(MainActivity.likeView));
        assertTrue(host.waitFor(() -> station.votes.size() == 1));
        Map<String, String> vote = station.votes.get(0);
        assertEquals("Luz do Amanhecer", vote.get("song"));
        assertEquals("Maria Clara", vote.get("singer"));
        assertEquals("Multi-Show Ao Vivo", vote.get("album"));
        assertEquals("4101", vote.get("id"));
        assertEquals("1", vote.get("likes"));
        assertEquals("0", vote.get("dislikes"));
        // The IP lookup here answers the loopback address, so the vote carries what the app looked
        // up.
        assertEquals(InetAddress.getLoopbackAddress().getHostAddress(), vote.get("ip"));
        // The data field is a zone-less time at UTC−3; parsing it in that zone gives the true
        // instant, while a wrong zone would be hours off, e.g. 3 h = 10,800,000 ms, far past the
        // 60,000 ms bound.
        SimpleDateFormat brasilia = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        brasilia.setTimeZone(TimeZone.getTimeZone("GMT-03:00"));
        assertTrue(Math.abs(System.currentTimeMillis()
                - brasilia.parse(vote.get("data")).getTime()) < 60_000);
        MainActivity.dislikeView.performClick();
        // A dislike after the like on the same song is refused with this toast and leaves the
        // dislike icon empty.
        assertEquals("Você já votou nessa música!", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.deslike, imageOf(MainActivity.dislikeView));
    }

    @Test
    public void aNewSongResetsTheVotes() throws Exception {
        launchUntilTheFirstSongShows();
        MainActivity.dislikeView.performClick();
        assertEquals(R.drawable.deslikefull, imageOf(MainActivity.dislikeView));
        station.putOnAir("4103");
        View play = host.screen().findViewById(R.id.btPlay);
        // Play is clicked twice, with a pump between, to stop and restart playback so the app
        // reads the feed with the new track on air.
        play.performClick();
        host.pump();
        play.performClick();
        assertTrue(host.waitFor(() -> showing("Banda Horizonte", "Cidade Acordada")));
        // The new song clears the earlier dislike, so a like on it is kept as a second vote.
        assertEquals(R.drawable.deslike, imageOf(MainActivity.dislikeView));
        MainActivity.likeView.performClick();
        assertTrue(host.waitFor(() -> station.votes.size() == 2));
        assertEquals("Cidade Acordada", station.votes.get(1).get("song"));
    }

    @Test
    public void noVoteBeforeASongIsLoaded() throws Exception {
        host.launch();
        // Play is clicked and pumped before any song has loaded, so no track is known when like is
        // clicked.
        host.screen().findViewById(R.id.btPlay).performClick();
        host.pump();
        MainActivity.likeView.performClick();
        assertEquals("Inicie o player ou aguarde o carregamento!",
                ShadowToast.getTextOfLatestToast());
        assertTrue(station.votes.isEmpty());
    }

    private PedidoActivity request(String nome, String email, String musica, String texto) {
        // setup takes the form through create, start and resume so its views exist before they are
        // filled and send is clicked.
        ActivityController<PedidoActivity> form = Robolectric.buildActivity(PedidoActivity.class)
                .setup();
        PedidoActivity screen = form.get();
        ((EditText) screen.findViewById(R.id.edtNome)).setText(nome);
        ((EditText) screen.findViewById(R.id.edtEmail)).setText(email);
        ((EditText) screen.findViewById(R.id.edtMusica)).setText(musica);
        ((EditText) screen.findViewById(R.id.edtTexto)).setText(texto);
        screen.findViewById(R.id.bt_enviar).performClick();
        return screen;
    }

    @Test
    public void aSongRequestReachesTheFormService() throws Exception {
        PedidoActivity screen = request("José Araújo", "jose@example.com", "Canção",
                "Olá\nrádio");
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ProgressBar).getVisibility());
        assertTrue(host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        Map<String, String> sent = station.requests.get(0);
        // The server only URL-decodes fields, so the stripped accents and the newline turned into
        // <br/> come from the app: "José Araújo" arrives as "Jose Araujo", "Olá\nrádio" as
        // "Ola<br/>radio".
        assertEquals("Jose Araujo", sent.get("nome"));
        assertEquals("jose@example.com", sent.get("email"));
        assertEquals("Cancao", sent.get("musica"));
        assertEquals("Ola<br/>radio", sent.get("mensagem"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(host.app.getString(R.string.msg_envia),
                shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.pump();
        // Confirming the sent dialog closes the form.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aScreenLeftBeforeTheReplyShowsNoDialog() throws Exception {
        PedidoActivity screen = request("José", "jose@example.com", "Canção", "Olá");
        screen.onBackPressed();
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        main.idle();
        // Polls up to 1000 × 10 ms, about 10 s, until the server has recorded the request and work
        // is queued on the main looper; the next idle runs that work before the checks.
        for (int i = 0; i < 1000 && (station.requests.isEmpty() || main.isIdle()); i++) {
            Thread.sleep(10);
        }
        main.idle();
        assertTrue(screen.isFinishing());
        assertEquals(1, station.requests.size());
        // The reply comes after the form is finishing and must open no dialog on it.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void theFirstInvalidFieldTakesTheError() {
        String error = host.app.getString(R.string.preencher);
        // The first failing field takes the error and the focus: the empty name here, then the
        // email "jose@", which has no domain.
        PedidoActivity screen = request("", "jose@example.com", "Canção", "Olá");
        EditText nome = screen.findViewById(R.id.edtNome);
        assertEquals(error, nome.getError());
        assertTrue(nome.hasFocus());
        screen = request("José", "jose@", "Canção", "Olá");
        EditText email = screen.findViewById(R.id.edtEmail);
        assertEquals(error, email.getError());
        assertTrue(email.hasFocus());
        // Failed validation leaves the progress bar hidden, and after the pump no request has
        // reached the server.
        assertEquals(View.GONE, screen.findViewById(R.id.ProgressBar).getVisibility());
        host.pump();
        assertTrue(station.requests.isEmpty());
    }

    @Test
    public void noReplyFromTheFormServiceShowsTheFailure() throws Exception {
        station.setFormAnswers(false);
        request("José", "jose@example.com", "Canção", "Olá");
        String failure = host.app.getString(R.string.enviar_erro);
        // With the form host dropping the connection, the app shows the enviar_erro toast and no
        // success dialog.
        assertTrue(host.waitFor(() -> failure.equals(ShadowToast.getTextOfLatestToast())));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
