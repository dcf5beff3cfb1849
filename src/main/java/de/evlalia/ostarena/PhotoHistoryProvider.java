/*
 * Lists the photos saved under the app's files directory in photohistory/<content_id>/ as a JSON
 * array for display. Each file becomes an item with its path, modification time and formatted
 * date, plus an "open" action. That action's content carries a gallery of every entry in the
 * folder, each with a remove_file action followed by close. The "order" option picks ascending or
 * descending time order, and after sorting each item's page is renumbered to its position in the
 * list.
 */
package de.evlalia.ostarena;

import android.content.Context;

import de.priratra.json.JSArray;
import de.priratra.json.JSObject;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;

public class PhotoHistoryProvider implements ExtendDataContentProvider {

    private Context mContext;

    public PhotoHistoryProvider(Context c){
        this.mContext = c;
    }

    @Override
    public JSArray getData(JSObject data, String content_id, JSObject options) {
        // The context must be a MainActivity, or this cast throws ClassCastException, and options
        // must not be null. A missing folder makes listFiles return null, and the result is then
        // an empty array.
        String folder = getFilesDirWithSeperator((MainActivity) mContext)+"photohistory/"+content_id+"/";
        File dir = new File(folder);
        File[] files = dir.listFiles();

        JSArray ret = new JSArray();

        // These comparators order items by the "timestamp" value, parsed from its text as a long;
        // equal times compare as 0.
        Comparator ascending = new Comparator(){
            @Override
            public int compare(Object o, Object o2) {
                int ret = 0;
                JSObject jso = (JSObject) o;
                JSObject jsoo = (JSObject) o2;

                if(Long.valueOf(""+jso.get("timestamp")) < Long.valueOf(""+jsoo.get("timestamp"))){
                    ret = -1;
                }else if(Long.valueOf(""+jso.get("timestamp")) > Long.valueOf(""+jsoo.get("timestamp"))){
                    ret = 1;
                }

                return ret;
            }
        };

        Comparator descending = new Comparator(){
            @Override
            public int compare(Object o, Object o2) {
                int ret = 0;
                JSObject jso = (JSObject) o;
                JSObject jsoo = (JSObject) o2;

                if(Long.valueOf(""+jso.get("timestamp")) < Long.valueOf(""+jsoo.get("timestamp"))){
                    ret = 1;
                }else if(Long.valueOf(""+jso.get("timestamp")) > Long.valueOf(""+jsoo.get("timestamp"))){
                    ret = -1;
                }

                return ret;
            }
        };
        if(files != null) {
            // The gallery array is rebuilt for every file, so each item's action gets its own copy
            // rather than sharing one.
            for (int i = 0; i < files.length; i++) {
                JSArray child_obs = new JSArray();
                JSObject child_obs_content = new JSObject();

                for(int u = 0; u < files.length; u++) {
                    JSObject item = new JSObject();
                    item.put("image", files[u].getAbsolutePath());

                    // Dates are formatted as day, full month name, year and hour:minute, in the
                    // default locale and time zone.
                    SimpleDateFormat sdf = new SimpleDateFormat("dd MMMM yyyy, HH:mm");
                    long timestamp = files[u].lastModified();
                    Date d = new Date();
                    d.setTime(timestamp);
                    item.put("timestamp", timestamp);
                    String dateStr = sdf.format(d);
                    item.put("description", dateStr);
                    item.put("local_image", true);
                    JSObject remove_image = new JSObject();
                    remove_image.put("method", "remove_file");
                    remove_image.put("content_id", content_id);
                    remove_image.put("file_id", files[u].getName());
                    // Gallery pages follow the position in the directory listing, reversed for
                    // "desc", so the first of 4 files gets page 3. These pages are not renumbered
                    // after the sort below.
                    int page = u;
                    if(options.get("order") != null && options.get("order").toString().equalsIgnoreCase("desc")){
                        page = files.length-1-page;
                    }
                    item.put("page", page);

                    JSObject close = new JSObject();
                    close.put("method", "close");
                    remove_image.put("next_action", close);

                    item.put("remove_image", remove_image);


                    child_obs.add(item);
                }

                if(options.get("order") != null && options.get("order").toString().equalsIgnoreCase("desc")){
                    child_obs.sort(descending);
                }else {
                    child_obs.sort(ascending);
                }

                child_obs_content.put("images", child_obs);
                // Only plain files become list items, but the gallery built above includes
                // directories as well.
                if(!files[i].isDirectory()) {
                    SimpleDateFormat sdf = new SimpleDateFormat("dd MMMM yyyy, HH:mm");
                    long timestamp = files[i].lastModified();
                    Date d = new Date();
                    d.setTime(timestamp);
                    String dateStr = sdf.format(d);

                    JSObject item = new JSObject();
                    item.put("description", dateStr);
                    item.put("local_image", true);
                    item.put("image", files[i].getAbsolutePath());
                    item.put("timestamp", timestamp);
                    JSObject action = new JSObject();
                    action.put("method", "open");
                    action.put("ref_layout", options.get("ref_layout"));
                    action.put("module_type", "photohistory");
                    child_obs_content.put("image", files[i].getAbsolutePath());
                    int page = i;
                    if(options.get("order") != null && options.get("order").toString().equalsIgnoreCase("desc")) {
                        page = files.length-1-page;
                    }
                    child_obs_content.put("page", page);
                    child_obs_content.put("title", data.get("title"));
                    action.put("content", child_obs_content);

                    // The action gets a params array holding one empty object.
                    JSArray params = new JSArray();
                    JSObject param = new JSObject();
                    params.add(param);
                    action.put("params", params);

                    item.put("action", action);

                    ret.add(item);
                }
            }
        }

        // Any order value other than "desc" (compared ignoring case), including a missing one,
        // sorts oldest first.
        if(options.get("order") != null && options.get("order").toString().equalsIgnoreCase("desc")){
            ret.sort(descending);
        }else{
            ret.sort(ascending);
        }

        // Overwrites the page set while building so that it matches the sorted position. Files
        // modified at 100, 300 and 200, sorted ascending, come out in the order 100, 200, 300 with
        // pages 0, 1 and 2.
        for(int i = 0; i < ret.size(); i++){
            JSObject item = (JSObject) ret.get(i);
            JSObject action = (JSObject) item.get("action");
            JSObject content = (JSObject) action.get("content");
            content.put("page", i);
        }

        return ret;
    }

    /**
     * Ensures a trailing slash so folder names can be appended directly.
     */
    private String getFilesDirWithSeperator(MainActivity context){

        String path = context.getApplicationContext().getFilesDir().getAbsolutePath();
        if(!path.endsWith("/")){
            path += "/";
        }
        return path;
    }
}
