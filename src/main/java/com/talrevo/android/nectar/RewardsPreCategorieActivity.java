/*
 * Lists reward categories from RewardsSQLiteHandler.getAllCategories through a
 * CustomCategoryAdapter. Tapping row i moves the shared cursor to i and starts RewardsActivity
 * with that row's "_id" as "categorie", its "rewcat_desc" as "namePage" and an empty "punti", so
 * RewardsActivity filters by category.
 */
package com.talrevo.android.nectar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.talrevo.android.nectar.adapter.CustomCategoryAdapter;
import com.talrevo.android.nectar.handler.RewardsSQLiteHandler;
import com.talrevo.android.nectar.utility.NectarApplication;
import com.talrevo.android.nectar.utility.Tracker;

public class RewardsPreCategorieActivity extends Activity 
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
        tracker.trackPage("/premi/categorie");
		super.onCreate( savedInstanceState );
		setContentView( R.layout.rewards_pre_categorie );

        NectarApplication.manageApplicationHeader( this, "Premi", "R" );
		
        RewardsSQLiteHandler sqlite =new RewardsSQLiteHandler( this );
        // The cursor is closed in onDestroy, because the adapter and the click listener read from
        // it for as long as the activity lives.
        final Cursor elementsCursor=sqlite.getAllCategories();
    	// Column indexes are looked up once and captured by the click listener, which reuses them
    	// on every tap.
    	final int idx    		= elementsCursor.getColumnIndex( "rewcat_desc" );
    	
    	final int index =elementsCursor.getColumnIndex("_id");
    	
        ListView lv				= (ListView) findViewById( R.id.listaCategorie );
        CustomCategoryAdapter ca= new CustomCategoryAdapter( context, elementsCursor );
        lv.setAdapter( ca );
        
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		    @Override
		    public void onItemClick(AdapterView<?> a, View v, int i, long id) {
		       
		       // apriamo la lista		
		    	 elementsCursor.moveToPosition(i);
		    	  Intent intent =new Intent( context , RewardsActivity.class );
				  // The ""+ prefix turns a null column value into the text "null" rather than
				  // passing null.
				  intent.putExtra("categorie",""+elementsCursor.getString(index)); 
				  intent.putExtra("namePage",""+elementsCursor.getString(idx));
				  // An empty "punti" together with a non-empty "categorie" makes RewardsActivity
				  // take its category branch.
				  intent.putExtra("punti","");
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
		
		// The cursor is reached back through the list's adapter and closed here, after the tracker
		// is stopped.
		tracker.stop();
		((CustomCategoryAdapter) ((ListView) findViewById( R.id.listaCategorie )).getAdapter()).getCursor().close();
	}

}
