/*
 * Shows, once per install, a non-cancelable dialog asking whether the user wants push
 * notifications. The "active" flag in the private "accept" preferences decides whether it appears.
 * Either button sets the subscription through PushClient to true or false and then sets that flag,
 * so after any answer the dialog does not come back.
 */
package android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import odia.music.app.R;

public class ConsentDialog {
    public ConsentDialog(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(
                "accept", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();
        // The flag defaults to false, so a fresh install or cleared app data shows the dialog;
        // only a button press sets it.
        if (!prefs.getBoolean("active", false)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            // With cancel disabled, back presses and outside taps cannot close the dialog without
            // a choice being recorded.
            builder.setCancelable(false);
            builder.setMessage(context.getString(R.string.notification));
            builder.setPositiveButton(context.getString(R.string.yes),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            PushClient.setSubscription(true);
                            editor.putBoolean("active", true);
                            editor.apply();
                            dialog.dismiss();
                        }
                    });
            builder.setNegativeButton(context.getString(R.string.no),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            PushClient.setSubscription(false);
                            editor.putBoolean("active", true);
                            editor.apply();
                            dialog.dismiss();
                        }
                    });
            builder.create().show();
        }
    }
}
