/*
 * Cordova plugin that accepts only the "initializeFacebookAds" action and returns false for any
 * other. On Cordova's thread pool it reads the application context into appContext and replies to
 * JavaScript with success("launched").
 */
package tx.plugin.txfacebookadsplugin;

import android.content.Context;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class TXFacebookAdsPlugin extends CordovaPlugin {
    
    Context appContext = null;
    
    @Override
    public boolean execute(String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        boolean result = false;
       
        if(action.equals("initializeFacebookAds")){
            
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    //Get Android Context
                    appContext = cordova.getActivity().getApplicationContext();
                    
                    initializeFacebookAds(callbackContext, appContext);
                }
            });
            
            // Returns true as soon as the work is queued. The JavaScript result arrives later,
            // from the worker thread, through callbackContext.
            result = true;
            
        }
        
        return result;
    }

    private void initializeFacebookAds(CallbackContext callbackRef, Context appContext){
        callbackRef.success("launched");
    }

}
