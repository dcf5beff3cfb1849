/*
 * Holds one "open" action read from a JSON object, together with the view and touch event that
 * triggered it. The constructor copies the target IDs (entry, layout, module type, content) and
 * optional boolean flags out of the JSON, and turns the optional params array into a map of
 * URL-encoded strings. The getters then expose these values, while the original JSON, view and
 * event are returned through the ActionParser.Action interface.
 */
package de.evlalia.ostarena;

import android.view.MotionEvent;
import android.view.View;

import de.priratra.json.JSArray;
import de.priratra.json.JSObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

public class OpenAction implements ActionParser.Action{

    /**
     * These flags default to false and keep that value when the JSON omits the key; a key that is
     * present must hold a Boolean, or the constructor's cast throws ClassCastException.
     */
    private Boolean online = false;
    private Boolean online_required = false;
    private Boolean clear_stack = false;
    private String ref_content;
    private String entry;
    private String ref_layout;
    private String module_type;
    /**
     * Values that come from the constructor are stored already URL-encoded, but addParameter
     * stores whatever it is given.
     */
    private HashMap<String, String> params  = new HashMap<String, String>();
    private View view;
    private MotionEvent motionEvent;

    public OpenAction(JSObject action, View v, MotionEvent me){
        view = v;
        motionEvent = me;
        originalAction = action;
        entry = (String) action.get("entry");
        ref_layout = (String) action.get("ref_layout");
        module_type = (String) action.get("module_type");
        ref_content = (String) action.get("ref_content");

        if(action.get("params") != null){
            JSArray params = (JSArray) action.get("params");
            // Each element must be an object with "key" and "value". The value is turned to text
            // with String.valueOf, so the number 5 becomes "5", then URL-encoded as UTF-8, so "a
            // b&c" becomes "a+b%26c". A repeated key keeps the last value.
            for(int i = 0; i < params.size(); i++){
                String key = (String) ((JSObject) params.get(i)).get("key");
                String val = String.valueOf(((JSObject) params.get(i)).get("value"));
                try {
                    addParameter(key, URLEncoder.encode(val, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }
        if(action.get("online") != null){
            this.online = (Boolean) action.get("online");
        }

        if(action.get("online_required") != null){
            this.online_required = (Boolean) action.get("online_required");
        }

        if(action.get("clear_stack") != null){
            this.clear_stack = (Boolean) action.get("clear_stack");
        }

    }

    public void addParameter(String key, String value){
        this.params.put(key, value);
    }

    public HashMap<String, String> getParams(){
        return this.params;
    }

    public void setOnlineModule(boolean online){
        this.online = online;
    }

    public boolean isOnlineModule(){
        return online;
    }

    public String getModuleType(){
        return this.module_type;
    }

    public String getLayoutID(){
        return ref_layout;
    }

    public String getContentID(){
        return ref_content;
    }

    public String getEntryID() {
        return entry;
    }

    public Boolean getOnline(){
        return online;
    }

    public Boolean getOnlineRequired(){
        return online_required;
    }

    public Boolean getClearStack(){
        return clear_stack;
    }

    private JSObject originalAction;

    @Override
    public JSObject getOriginalAction(){
        return originalAction;
    }
    @Override
    public MotionEvent getMotionEvent(){
        return this.motionEvent;
    }
    @Override
    public View getView(){return this.view;}
}
