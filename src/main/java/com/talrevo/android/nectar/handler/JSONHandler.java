/*
 * Parses a remote response body into a JSONObject, so malformed text throws JSONException. The
 * nested delegate declares a processing callback that receives a control id, and an error
 * callback.
 */
package com.talrevo.android.nectar.handler;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONHandler extends RemoteHandler<JSONObject> {
    
    public interface JSONHandlerDelegate {
        void doProcessing(JSONObject json, int controlId);
        void handleError(Exception e);
    }
    
    public JSONHandler(RemoteHandlerDelegate delegate) {
        super(delegate);
    }
    
    public JSONHandler(RemoteHandlerDelegate delegate, int controlId) {
        super(delegate, controlId);
    }

	@Override
	protected JSONObject manageResponse(String response, int controlId) throws JSONException {
		return new JSONObject(response);
	}

}
