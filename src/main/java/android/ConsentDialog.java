package android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import odia.music.app.R;

public class ConsentDialog {
    public ConsentDialog(Context context) {
        SharedPreferences prefs2 = context.getSharedPreferences(
                "accept", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs2.edit();
        if (!prefs2.getBoolean("active", false)) {
            AlertDialog.Builder bldSS2 = new AlertDialog.Builder(context);
            bldSS2.setCancelable(false);
            bldSS2.setMessage(context.getString(R.string.notification));
            bldSS2.setPositiveButton(context.getString(R.string.yes),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            PushClient.setSubscription(true);
                            editor.putBoolean("active", true);
                            editor.apply();
                            dialog.dismiss();
                        }
                    });
            bldSS2.setNegativeButton(context.getString(R.string.no),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            PushClient.setSubscription(false);
                            editor.putBoolean("active", true);
                            editor.apply();
                            dialog.dismiss();
                        }
                    });
            bldSS2.create().show();
        }
    }
}
