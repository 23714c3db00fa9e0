/*
 * Activity that shows a pushed message as a dialog. The title and message come from the launching
 * intent's extras, and an OK button closes the dialog. When a "site" extra is present, a second
 * button opens that address through an ACTION_VIEW intent. Both buttons dismiss the dialog and
 * then finish the activity.
 */
package odia.music.app.notification;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import odia.music.app.R;

@SuppressLint("InflateParams")
public class Notificacao extends AppCompatActivity {
    
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alert_notification);
		//Instance
		final AlertDialog.Builder builder = new AlertDialog.Builder(Notificacao.this);
		//Builder
		try{
		  // With no extras bundle this throws, and the dialog simply has no title; the message
		  // below is read in its own try, so one failure does not block the other.
		  builder.setTitle(getIntent().getExtras().getString("title"));
		} catch(Exception e){
		}
		try{
		  builder.setMessage(getIntent().getExtras().getString("msg"));
		} catch(Exception e){
		}
		//Ok
		builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
		  public void onClick(DialogInterface dialog, int which) {
		    //Cancel
			dialog.dismiss();
		    //Finish
			finish();
		  }
		});
		//Acess site
		if(getIntent().getStringExtra("site") != null){
			//Acess site
			builder.setPositiveButton("Acessar", new DialogInterface.OnClickListener() {
				  // Parsing and launching sit in a try, so a bad address or an activity that
				  // cannot be found still falls through to dismissing and finishing.
				  public void onClick(DialogInterface dialog, int which) {
					 try{
						 //Access website
						 Intent browserIntent = new Intent(Intent.ACTION_VIEW, 
						 Uri.parse(getIntent().getExtras().getString("site")));
						 startActivity(browserIntent);
					 } catch(Exception e){
					 }
					//Cancel
					dialog.dismiss();
				    //Finish
                    finish();
				  }
			});
		}
		//Show builder
		builder.create().show();
	}
	
    public void onLowMemory() {
     super.onLowMemory();
    }
    
    public void onBackPressed() {
       super.onBackPressed();
       finish();
    }
       
    public void onDestroy(){
       super.onDestroy();
    }
	
}
