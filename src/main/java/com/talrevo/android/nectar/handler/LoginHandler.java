/*
 * Treats a remote response as a login result: a JSON body that lacks points or coll_name fails
 * with an authentication exception. Otherwise both values are saved through NectarApplication and
 * the parsed object is returned.
 */
package com.talrevo.android.nectar.handler;

import android.util.Log;

import com.talrevo.android.nectar.utility.NectarApplication;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginHandler extends RemoteHandler<JSONObject> {

    public LoginHandler(RemoteHandlerDelegate delegate) {
	    super(delegate);
    }

    @Override
	protected JSONObject manageResponse(String response, int controlId) throws JSONException, Exception {
	    JSONObject r = new JSONObject(response);
        Log.i("LoginHandler", r.toString());
	    if (!r.has("points") || !r.has("coll_name")) {
	        throw new Exception("Autenticazione fallita");
	    }
	    String points = r.getString("points");
	    String coll_name = r.getString("coll_name");
	    NectarApplication.savePoints(points);
    	NectarApplication.saveCollName(coll_name);
		return r;
	}
}
