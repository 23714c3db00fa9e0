package android;

import android.content.Intent;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import odia.music.app.MainActivity;
import odia.music.app.PedidoActivity;
import odia.music.app.R;
import odia.music.app.SobreActivity;

/**
 * Base of the screens with the side menu. The subclass sets its layout and playerController
 * before calling setUpSideMenu().
 */
public class SideMenuActivity extends AppCompatActivity {

    /**
     * The subclass must set this before setUpSideMenu(); it is used only when the site entry is
     * clicked.
     */
    protected PlayerController playerController;
    private DrawerLayout drawer;

    /**
     * Wires the side menu: the menu button opens it, each entry opens its screen or the site.
     */
    protected void setUpSideMenu() {
        // The layout must already be set, or these lookups return null.
        drawer = findViewById(R.id.drawer_layout);
        findViewById(R.id.bt_menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // START follows the layout direction, so it is the left edge in left-to-right
                // locales.
                drawer.openDrawer(GravityCompat.START);
            }
        });
        openOnClick(R.id.menu_player, MainActivity.class);
        openOnClick(R.id.menu_pedido, PedidoActivity.class);
        openOnClick(R.id.menu_sobre, SobreActivity.class);
        findViewById(R.id.menu_site).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The menu is closed first, so it is shut when the user comes back.
                drawer.closeDrawer(GravityCompat.START);
                playerController.openUrl("http://player-site.example/");
            }
        });
    }

    private void openOnClick(int id, final Class<?> screen) {
        findViewById(id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawer.closeDrawer(GravityCompat.START);
                // REORDER_TO_FRONT brings an existing instance forward instead of stacking a new
                // one, so moving between entries does not grow the back stack.
                startActivity(new Intent(SideMenuActivity.this, screen)
                        .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
            }
        });
    }

    /**
     * Closes the side menu when it is open; returns whether it was.
     */
    protected boolean closeSideMenu() {
        // The drawer is null until setUpSideMenu() runs, so the answer is false before then.
        if (drawer != null && drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
            return true;
        }
        return false;
    }
}
