package com.rallalia.mobappcreator;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Starts a call, mail or SMS for the section, then closes; it shows no UI of its own.
 */
public class ClickToController extends Activity {
	
	private MainConfig appState;
	private int section_pos;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        
		Bundle b = getIntent().getExtras();
		section_pos = b.getInt("section_pos");
		
        appState = Utils.getAppConfig(this);
        
        // background register for stats
        new AsyncEventRegister(this,"sectionID",appState.getWs().getSections().get(section_pos).getSectionID()).execute();

		
		String subtype = b.getString("subtype");
		// subtype must be set; a null subtype throws, and an unknown one starts nothing, so the
		// activity stays open until the user leaves.
		if(subtype.equals("call")){
			// phone call
			Intent i = new Intent(Intent.ACTION_CALL);
			i.setData(Uri.parse("tel:"+appState.getWs().getSections().get(section_pos).getPhone()));
			// ACTION_CALL dials at once, without the dialer confirmation that ACTION_DIAL would
			// show.
			startActivityForResult(i, 1);
		} else if(subtype.equals("mail")){
			// send mail
			Intent i = new Intent(Intent.ACTION_SEND);
			i.setType("text/plain");
			i.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {appState.getWs().getSections().get(section_pos).getMailTo()});
			i.putExtra(Intent.EXTRA_SUBJECT, appState.getWs().getSections().get(section_pos).getMailSubject());
			i.putExtra(Intent.EXTRA_TEXT   , appState.getWs().getSections().get(section_pos).getMailBody());
        	// The chooser lets the user pick any app that can send; the empty string gives it no
        	// title.
        	startActivityForResult(Intent.createChooser(i,""), 1);
		} else if(subtype.equals("sms")){
			// send sms
			 Intent i = new Intent( Intent.ACTION_SENDTO, Uri.parse("sms:" + appState.getWs().getSections().get(section_pos).getSmsTo()));
			 i.putExtra("sms_body", appState.getWs().getSections().get(section_pos).getSmsText());
			 startActivityForResult(i, 1);
		}
	}
	
	 /**
	  * Runs after the call, mail or SMS app returns, whatever its result, and the activity always
	  * finishes at the end.
	  */
	 protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		 if (requestCode == 1) {
			// here we callback from activity
			// for tab and side menus go back to the first section
			if (appState.getWs().getConfig().getMenuType()
					.equals("0") || appState.getWs().getConfig().getMenuType()
					.equals("4")) {
				Intent intent = new Intent(this, ModuleLauncher.class);
				Bundle bundle = new Bundle();
				bundle.putInt("section_pos", 0);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		 }
		 finish();
	 }
	 
	 
	 	protected void onResume() {
			super.onResume();
			// this happens always when the activity opens - even when onBackPressed() was called
			// So, not only when the app is launched
	      
			if (appState.wasInBackground) {

			}
			// this method stops the timer task once the app has returned to the foreground
			appState.stopActivityTransitionTimer();
		}

		public void onPause() {
			super.onPause();
			// this method starts timer task which is waiting for app being in background now
			appState.startActivityTransitionTimer();
		}

}
