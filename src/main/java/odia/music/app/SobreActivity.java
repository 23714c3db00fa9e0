/*
 * Runs the about screen: setupListeners gives each icon a click handler that opens a fixed web
 * address, an e-mail draft, a WhatsApp chat or a phone call. PlayerController serves here only as
 * a link opener, through openUrl, openWhatsApp and callNumber. A phone call first goes through
 * requestCallPermission, which either calls at once or asks for CALL_PHONE and leaves the call to
 * onRequestPermissionsResult. The version label is set in code, and the ad banner is destroyed
 * along with the activity.
 */
package odia.music.app;

import android.Manifest;
import android.AdBanner;
import android.PlayerController;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * The about screen opens social links, e-mail, WhatsApp and phone through PlayerController.
 */
public class SobreActivity extends AppCompatActivity {

    private ImageView appRadioView;
    private ImageView whatsappView;
    private ImageView facebookView;
    private ImageView twitterView;
    private ImageView instagramView;
    private ImageView siteView;
    private ImageView agencyLogoView;
    private ImageView googleView;
    private ImageView youtubeView;
    private ImageView vimeoView;
    private ImageView linkedinView;
    private ImageView emailView;
    private ImageView phoneView;
    private ImageView reportView;
    /**
     * Built with this activity in onCreate before setupListeners, since every click handler below
     * calls it.
     */
    private PlayerController linkOpener;
    private AdBanner adBanner;
    /**
     * The numbers keep their leading "+" in international format, passed as is to
     * PlayerController.openWhatsApp and callNumber.
     */
    private String whatsappNumber = "+5511900000000";
    private String phoneNumber = "+551300000000";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sobre);
        adBanner = new AdBanner(findViewById(R.id.adView));
        linkOpener = new PlayerController(this);
        setupListeners();
    }

    private void setupListeners() {

        appRadioView = findViewById(R.id.appradio);
        appRadioView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                linkOpener.openUrl("http://player-site.example/");
            }
        });

        facebookView = findViewById(R.id.facebook);
        facebookView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                linkOpener.openUrl("https://www.facebook.com/exampleagency");
            }
        });

        twitterView = findViewById(R.id.twitter);
        twitterView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                linkOpener.openUrl("https://twitter.com/exampleagency");
            }
        });

        googleView = findViewById(R.id.google);
        googleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                linkOpener.openUrl("https://plus.google.com/000000000000000000000/posts");
            }
        });

        instagramView = findViewById(R.id.instagram);
        instagramView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                linkOpener.openUrl("https://www.instagram.com/explore/locations/000000000/");
            }
        });

        siteView = findViewById(R.id.site);
        siteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                linkOpener.openUrl("http://agency-site.example");
            }
        });

        // The agency logo opens the same site as the site icon.
        agencyLogoView = findViewById(R.id.img_virtues);
        agencyLogoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                linkOpener.openUrl("http://agency-site.example");
            }
        });

        youtubeView = findViewById(R.id.youtube);
        youtubeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                linkOpener.openUrl("https://www.youtube.com/user/exampleagency");
            }
        });

        vimeoView = findViewById(R.id.vimeo);
        vimeoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                linkOpener.openUrl("https://vimeo.com/exampleagency");
            }
        });

        linkedinView = findViewById(R.id.likedin);
        linkedinView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                linkOpener.openUrl("https://www.linkedin.com/company/exampleagency");
            }
        });

        reportView = findViewById(R.id.reporte);
        reportView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                linkOpener.openUrl("http://exampleagency.wufoo.com/forms/example-form");
            }
        });

        emailView = findViewById(R.id.email);
        emailView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // ACTION_SENDTO with a mailto URI offers only apps that handle mailto; the
                    // subject is prefilled, and any failure to start the chooser is ignored.
                    Intent emailIntent = new Intent(
                            Intent.ACTION_SENDTO, Uri.fromParts(
                            "mailto", "comercial@agency-site.example", null));
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Assunto");
                    startActivity(Intent.createChooser(emailIntent,
                            "Enviar e-mail"));
                } catch (Exception ignored) {
                }
            }
        });

        whatsappView = findViewById(R.id.whatsapp);
        whatsappView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                linkOpener.openWhatsApp(whatsappNumber);
            }
        });

        phoneView = findViewById(R.id.telefone);
        phoneView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The call goes through the permission check rather than calling directly.
                requestCallPermission(new String[]{Manifest.permission.CALL_PHONE});
            }
        });

        TextView versionView = findViewById(R.id.site_texto_03);
        // The label is set here and replaces whatever text the layout holds.
        versionView.setText("v8.1-1.0.0");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public void onDestroy() {
        adBanner.destroy();
        super.onDestroy();
    }

    private void requestCallPermission(String[] permission) {

        // Only the first entry of the array is checked and requested for.
        if (ContextCompat.checkSelfPermission(this, permission[0]) != PackageManager.PERMISSION_GRANTED) {
            // Runtime requests exist only above API 22; on older releases a missing permission
            // makes the click do nothing.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                shouldShowRequestPermissionRationale(permission[0]);
                // Request code 1 identifies this request in onRequestPermissionsResult.
                requestPermissions(permission, 1);
            }
        } else {
            callPhone();
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        // Code 1 skips the superclass and any other code goes to super, yet the grant check below
        // still runs for every code.
        switch (requestCode) {
            case 1:
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Call only when the first permission was granted.
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            callPhone();
        } else {
            // Reached on denial and on an empty grantResults, which Android delivers when the
            // request is interrupted.
            Toast.makeText(this, getString(R.string.permission),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The single entry point for both the immediate call and the call after a granted request.
     */
    private void callPhone() {
        linkOpener.callNumber(phoneNumber);
    }

}
