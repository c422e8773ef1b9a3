/*
 * Runs a sync round against the remote server and tells a listener when it has finished. sync
 * starts three jobs: data parsing, a stats upload and a device collector post. It counts
 * completions of the first two in mRequestSatisfied until that reaches REQUEST_TO_SATISFY, while
 * syncSegmentationOffers waits for a single parse. Both completion and a reported error go through
 * dismissSplash, which purges expired rows and then notifies the listener or finishes the hosting
 * Activity.
 */
package com.talrevo.android.nectar.handler;

import android.app.Activity;
import android.content.Context;

import com.talrevo.android.nectar.R;
import com.talrevo.android.nectar.utility.NectarApplication;
import com.talrevo.android.nectar.utility.NectarDataParser;
import com.talrevo.android.nectar.utility.NectarDataParserSegmentation;

/**
 * Handles the update from the remote server.
 * Exposes an async API towards the outside (start and delegate)
 */
public class UpdateHandler  implements RemoteHandler.RemoteHandlerDelegate, NectarDataParser.NectarDataParserDelegate {
    private static final int REQUEST_SYNC_DATA  = 1;
    private static final int REQUEST_SYNC_STATS = 2;

    /**
     * Number of completions a round needs: 2 for sync and 1 for syncSegmentationOffers.
     */
    private int REQUEST_TO_SATISFY;
    private int mRequestSatisfied = 0;

    private Context context;
	private UpdateListener mListener;
    private int mRequestType;
    private String mTimestamp;

    /**
     * Once set by a failed parse, this stays true for this instance, so later parse completions
     * are no longer counted.
     */
    private boolean wasThereAnException = false;

    public UpdateHandler(Context context) {
        this.context = context;

        // Inits the DB at least once
        new NewsSQLiteHandler(context).initDB();
        new SponsorSQLiteHandler(context).initDB();
        new OfferteSQLiteHandler(context).initDB();
        new ContentsSQLiteHandler(context).initDB();
        new PuntiVenditaSQLiteHandler(context).initDB();
        new RewardsSQLiteHandler(context).initDB();
    }

    //======================================================================
    // Delegate RemoteHandlerDelegate handlers
    //======================================================================

    @Override
    public void handleError(Exception excpetion) {

        dismissSplash();
        NectarApplication.showAlert(context, context.getString(R.string.errore_connessione));
    }

    /**
     * Expired offers, news, rewards and stores are purged on success and on error alike. When
     * there is no listener, the context must be an Activity or the cast below fails.
     */
    private  void dismissSplash () {

        // Remove Expired
        new OfferteSQLiteHandler(context).removeExpired();
        new NewsSQLiteHandler(context).removeExpired();
        new RewardsSQLiteHandler(context).removeExpired();
        new PuntiVenditaSQLiteHandler(context).removeExpired();

        // Close Splash
        if (mListener != null) {
            mListener.notifyEndSync();
        } else {
            ((Activity) context).finish();
        }

        // Cleared so that a listener is notified at most once; a later call falls back to
        // finishing the Activity.
        mListener = null;
    }

    @Override
    public void doProcessing(Object data, int requestType) {

        switch (requestType) {
            case REQUEST_SYNC_STATS:
                // Only the stats post counts here. Its processed reply also empties the stats
                // table, so the uploaded rows are not sent again.
                mRequestSatisfied++;

                StatsSQLiteHandler stats = new StatsSQLiteHandler(context);
                stats.resetAll();
                break;
            default:
                break;
        }

        if (mRequestSatisfied == REQUEST_TO_SATISFY) {

            dismissSplash();
        }
    }

    //======================================================================
    // Delegate NectarDataParserDelegate handlers
    //======================================================================

    @Override
    public void notifyProgressParsing(long lenghtParsed) {
    }

    @Override
    public void notifyEndParsing(Exception exception) {

        if (exception != null) {
            // In case of an error don't reset the values
            wasThereAnException = true;

            handleError(exception);
        }

        // A failed parse is not counted. In sync, with the stats post done, the count stays at 1
        // of 2, and only handleError ends the round.
        if (!wasThereAnException) {
            mRequestSatisfied++;
            if (mRequestSatisfied == REQUEST_TO_SATISFY) {

                dismissSplash();
            }
        }
    }

    //======================================================================
    // Exposed API
    //======================================================================

    public void sync(UpdateListener listener) {

	    mListener = listener;

        REQUEST_TO_SATISFY = 2;

	    // Sync Data
	    new OfferteSQLiteHandler(context).resetNuovi();
	    new NewsSQLiteHandler(context).resetNuovi();
	    // Parsing finishes asynchronously through notifyEndParsing.
	    new NectarDataParser(context, this).sync();

        // Sync Stats
        syncStats();

	    // Sync Collector
        syncCollector();
    }

    public void syncSegmentationOffers(UpdateListener listener) {

        mListener = listener;

        REQUEST_TO_SATISFY = 1;

        // Sync Data
        new NectarDataParserSegmentation(context, this).syncOffers();

    }

    //======================================================================
    // Private methods
    //======================================================================

    private void syncStats() {

        // If reading the table throws, an empty array is posted instead, and a processed reply
        // still triggers resetAll.
        String jsonStats = "[]";
        try {
            StatsSQLiteHandler stats = new StatsSQLiteHandler(context);
            jsonStats = stats.getJSONRepresentation();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        new JSONHandler(this, REQUEST_SYNC_STATS).post(NectarApplication.STATS_URL, "json", jsonStats);
    }

    private void syncCollector() {

	    // Passes no delegate, so its reply is never counted toward REQUEST_TO_SATISFY. The body is
	    // built by concatenation, and String.format receives no arguments.
	    new JSONHandler(null).post(
			    NectarApplication.COLLECT_URL,
			    "json",
			    String.format("{\"deviceId\": \"" +NectarApplication.getDeviceID(context) +"\", \"deviceType\": \"Android\", \"Apns\": \"0\"}" ));
    }

	public interface UpdateListener {
		public void notifyEndSync();
	}
}
