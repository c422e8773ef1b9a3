/*
 * Offers fixed points ranges in a list; tapping one starts RewardsActivity with an empty
 * "categorie" and the range label as "punti", so RewardsActivity filters by points and uses the
 * label as its page name.
 */
package com.talrevo.android.nectar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.talrevo.android.nectar.utility.NectarApplication;
import com.talrevo.android.nectar.utility.Tracker;

public class RewardsPrePuntiActivity extends Activity 
{
	Context context;
	private Tracker tracker;
	String[] cols;
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate( Bundle savedInstanceState) 
	{
		context = this;
		tracker =Tracker.getInstance(this);
        tracker.trackPage("/premi/punti");
		super.onCreate( savedInstanceState );
		setContentView( R.layout.rewards_pre_punti );
		
	    NectarApplication.manageApplicationHeader( this, "Premi", "R" );
	    
	    // Labels are sent as they are; RewardsActivity splits them on "-" and matches "> 10000"
	    // exactly, so a new entry must follow one of those two forms.
	    cols = new String[] {
				"0 - 999",
				"1000 - 1999",
				"2000 - 2999",
				"3000 - 4999",
				"5000 - 6999",
				"7000 - 9999",
				"> 10000",
		};
	
		ListView lv			= (ListView) findViewById( R.id.listaPunti );	
		ListAdapter ca  	= new ArrayAdapter<>(this, R.layout.rewards_pre_punti_row, cols );
		lv.setAdapter( ca );
		
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		    @Override
		    public void onItemClick(AdapterView<?> a, View v, int i, long id) {
		    	
		    	Intent intent = new Intent( context ,RewardsActivity.class  );
	 		    // No "namePage" is sent; RewardsActivity uses the "punti" label as the page name
	 		    // instead.
	 		    intent.putExtra("categorie","");
	 		    // The list position indexes cols directly, matching the order the ArrayAdapter
	 		    // shows.
	 		    intent.putExtra("punti",""+cols[i]);
	 		    startActivity(intent);
		    		}
		  });
		
	}
	
	
	public void showMenu( View view )  
	{
		NectarApplication.showMenu(this);
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		tracker.stop();
	}

}
