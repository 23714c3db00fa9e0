/*
 * Checks the given version string against the version built into the code and, when the built-in
 * version is not found in it, shows a non-cancelable update dialog. The positive button opens this
 * package's store page through a market: URI, and the negative button just closes the dialog. Any
 * exception, including one from a null version, is swallowed and no dialog appears.
 */
package android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import odia.music.app.R;

public class VersionChecker {
    public VersionChecker(final Context context, String version) {
        try {
            Log.e("version", version + ".");
            // This tests containment, not equality: after trimming, any string that includes the
            // built-in version, even with extra text around it, counts as current.
            if (!version.trim().contains("v8.1-1.0.0")) {
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        context);
                builder.setTitle(context.getResources().getString(
                        R.string.app_name));
                builder.setCancelable(false);
                builder.setMessage(context.getString(R.string.update));
                builder.setPositiveButton(context.getString(R.string.now),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                Intent browserIntent = new Intent(
                                        Intent.ACTION_VIEW,
                                        Uri.parse("market://details?id="
                                                + context.getPackageName()));
                                context.startActivity(browserIntent);
                                dialog.cancel();
                            }
                        });
                builder.setNegativeButton(
                        context.getString(R.string.after),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                dialog.cancel();
                            }
                        });
                builder.create().show();
            }
        } catch (Exception ignored) {
        }
    }
}
