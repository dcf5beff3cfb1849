/*
 * Shows one coupon as a vertical layout of image, date, action button and text, chosen by a status
 * kept in a small JSON file per coupon under the app's files directory. init stores the layout
 * builder, root size, theme and the button, date and text style objects, and must run before
 * updateCoupon. updateCoupon reads the status file and rebuilds the whole child view from the
 * coupon's JSON. useCoupon writes or removes that file, and the next updateCoupon then shows the
 * matching state. A missing file, or one without a state, counts as ready.
 */
package de.evlalia.ostarena;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;

import de.priratra.json.JSArray;
import de.priratra.json.JSONParser;
import de.priratra.json.JSONParserException;
import de.priratra.json.JSObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class CouponView extends Box {

    /**
     * Status codes returned by getCouponStatus; 0 is also the fallback when no file or no known
     * state is found.
     */
    private static final int COUPON_READY = 0; // can be used
    private static final int COUPON_SOLD_OUT = 1;
    private static final int COUPON_RESERVED = 2; // is reserved and can be used
    private static final int COUPON_USED = 3; // is used already

    /**
     * content is the coupon JSON last given to updateCoupon; vbox is replaced by a new description
     * on every rebuild.
     */
    private JSObject content, button_style = null, text_style = null, date_style = null, vbox;
    private LayoutBuilder layoutBuilder;
    private Size rootSize;
    private JSObject theme_obj;

    public CouponView(Context context) {
        super(context);
    }

    public CouponView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    /**
     * A null argument keeps the previous content, so updateCoupon(null) just re-reads the stored
     * status and rebuilds; the first call therefore needs a non-null coupon.
     */
    public void updateCoupon(JSObject content) throws UnknownViewException {
        if (content != null) {
            this.content = content;
        }
        initialiseFromCouponStatus();
    }

    /**
     * Reads the status before removing the current children, then describes the new layout as JSON
     * for layoutBuilder; the image is always added first, so it is child 0 after building.
     */
    private void initialiseFromCouponStatus() throws UnknownViewException {
        String coupon_id = (String) content.get("_id");
        int status = getCouponStatus(coupon_id);
        removeAllViews();
        vbox = new JSObject();
        vbox.put("type", "VBox");
        vbox.put("width", "100%");
        vbox.put("height", "wrap_content");
        JSObject img = new JSObject();
        img.put("type", "ImageView");
        img.put("width", "100%");
        img.put("height", "wrap_content");
        img.put("square", false);
        // These are the style objects from init themselves, not copies. Keys put on them below,
        // such as type and content, stay on them between rebuilds; the button's action is taken
        // off first, so a state without one gets none.
        JSObject dateView = date_style;
        dateView.put("type", "TextView");
        JSObject buttonView = button_style;
        buttonView.put("type", "TextView");
        buttonView.put("action", null);
        JSObject textView = text_style;
        textView.put("type", "TextView");
        JSArray childs = new JSArray();
        childs.add(img);
        // A true no_coupon shows only the image_no_coupon image: status -1 matches no case below,
        // and the date is not added. A missing or false flag adds the date as the second child.
        if (content.get("no_coupon") != null && (Boolean) content.get("no_coupon") == true) {
            img.put("content", content.get("image_no_coupon"));
            status = -1;
        } else {
            childs.add(dateView);
        }
        // Each state takes its image from its own key; ready and reserved also add the button,
        // while sold out and used add none. The text view comes last and only when text is
        // non-blank after trimming, so a text of "  " adds nothing.
        switch (status) {
            case COUPON_READY:
                img.put("content", content.get("image_coupon"));
                dateView.put("content", content.get("time_str"));
                buttonView.put("content", content.get("reserved_text"));
                // The reserve action gets the coupon's coupon value as module_id; without
                // action_reserve the button is still shown, but with no action.
                if (content.get("action_reserve") != null) {
                    buttonView.put("action", content.get("action_reserve"));
                    ((JSObject) buttonView.get("action")).put("module_id", content.get("coupon"));
                }
                textView.put("content", content.get("text"));
                childs.add(buttonView);
                if (content.get("text") != null && content.get("text").toString().trim().length() > 0) {
                    childs.add(textView);
                }
                break;
            case COUPON_SOLD_OUT:
                img.put("content", content.get("image_sold_out"));
                dateView.put("content", content.get("time_str"));
                textView.put("content", content.get("text"));
                if (content.get("text") != null && content.get("text").toString().trim().length() > 0) {
                    childs.add(textView);
                }
                break;
            case COUPON_RESERVED:
                img.put("content", content.get("image_reserved"));
                dateView.put("content", content.get("time_str"));
                buttonView.put("content", content.get("use_text"));
                // The use action gets this coupon's _id as coupon_id, the same id that names its
                // status file.
                if (content.get("action_use") != null) {
                    buttonView.put("action", content.get("action_use"));
                    ((JSObject) buttonView.get("action")).put("coupon_id", content.get("_id"));
                }
                textView.put("content", content.get("text"));
                childs.add(buttonView);
                if (content.get("text") != null && content.get("text").toString().trim().length() > 0) {
                    childs.add(textView);
                }
                break;
            case COUPON_USED:
                img.put("content", content.get("image_used"));
                dateView.put("content", content.get("time_str"));
                textView.put("content", content.get("text"));
                if (content.get("text") != null && content.get("text").toString().trim().length() > 0) {
                    childs.add(textView);
                }
                break;
        }
        vbox.put("childs", childs);
        // Builds the real views with this view as parent; only after that can the image's inner
        // ImageView get adjustViewBounds, so its bounds follow the bitmap's aspect ratio.
        VBox toAdd = (VBox)layoutBuilder.buildLayout(rootSize, vbox, this.theme_obj, null, this);
        CustomImageView imgView = (CustomImageView)toAdd.getChildAt(0);
        if (imgView != null && imgView.getOriginalImageView() != null) {
            imgView.getOriginalImageView().setAdjustViewBounds(true);
        }
        setForegroundGravity(Gravity.CENTER);
        addView(toAdd);
    }

    /**
     * Maps the state in coupon_storage/<id> to a code, comparing in lowercase: "used", "reserved"
     * and "sold_out" give their codes, and any other state gives ready and keeps the file. A file
     * without a state is deleted and counts as ready. A missing file raises FileNotFoundException,
     * which is an IOException, so it is logged and also gives ready.
     */
    private synchronized int getCouponStatus(String coupon_id) {
        int couponStatus = 0;
        try {
            String couponJSON = readFile("coupon_storage/"+coupon_id);
            JSONParser jsonParser = new JSONParser();
            JSObject couponObj = jsonParser.parse(couponJSON);
            if (couponObj.get("state") != null) {
                String status = (String)couponObj.get("state");
                if (status.toLowerCase(java.util.Locale.getDefault()).equals("used")) {
                    couponStatus = COUPON_USED;
                } else if (status.toLowerCase(java.util.Locale.getDefault()).equals("reserved")) {
                    couponStatus = COUPON_RESERVED;
                } else if (status.toLowerCase(java.util.Locale.getDefault()).equals("sold_out")) {
                    couponStatus = COUPON_SOLD_OUT;
                }
            } else {
                removeFile("coupon_storage/" + coupon_id);
            }
        } catch(IOException e) {
            Log.e("getCouponStatus", "IO: "+e.getMessage());
        } catch (JSONParserException e) {
            // FILE UNREADABLE
            removeFile("coupon_storage/" + coupon_id);
            Log.e("FEHLER","JSONParserException");
        }
        return couponStatus;
    }

    /**
     * With delete_status false the coupon is recorded as used by writing state "used" and its
     * coupon_id; with true the file is removed, so it reads as ready again. Neither branch
     * rebuilds the view, so updateCoupon must run afterwards to show the change.
     */
    public synchronized void useCoupon(String coupon_id, boolean delete_status) throws UnknownViewException {
        if (!delete_status) {
            /* create file for used coupon */
            JSObject c = new JSObject();
            c.put("state", "used");
            c.put("coupon_id", coupon_id);
            saveFile("coupon_storage/" + coupon_id, c.toString());
        } else {
            /* delete file */
            removeFile("coupon_storage/" + coupon_id);
        }
    }

    /**
     * Writes to <filesDir>/<filename>.dat, creating the folder first; for example
     * coupon_storage/abc becomes <filesDir>/coupon_storage/abc.dat. The bytes use the platform's
     * default charset, and failures are only logged, so callers never learn that a write failed.
     */
    public synchronized void saveFile(String filename, String data) {
        File coupon = new File(getFilesDirWithSeperator()+ filename +".dat");
        try {
            coupon.getParentFile().mkdirs();
            FileOutputStream fos = new FileOutputStream(coupon);
            fos.write(data.getBytes());
            fos.close();
        } catch (FileNotFoundException e) {
            Log.e("FNF-EXCEPTION", e.getMessage());
        } catch (IOException e) {
            Log.e("IOEXCEPTION", e.getMessage());
        }
    }

    /**
     * Like the other synchronized methods here, this locks only this view instance, so only calls
     * on the same CouponView are kept apart.
     */
    private synchronized void removeFile(String filename) {
        File coupon = new File(getFilesDirWithSeperator()+ filename +".dat");
        if (coupon.exists()) {
            coupon.delete();
        }
    }

    /**
     * Joins all lines with no separator, so line breaks in the file are dropped. A missing file
     * throws FileNotFoundException to the caller.
     */
    private synchronized String readFile(String filename) throws IOException {
        FileInputStream fis = new FileInputStream(new File(getFilesDirWithSeperator()+filename +".dat"));
        BufferedReader br = new BufferedReader(new InputStreamReader(fis), 8192);
        String data="";
        while(br.ready()) {
            data += br.readLine();
        }
        fis.close();
        return data;
    }

    /**
     * Adds a trailing slash when the files directory path lacks one, so relative names can be
     * appended directly.
     */
    private String getFilesDirWithSeperator() {
        String path = getContext().getFilesDir().getAbsolutePath();
        if (!path.endsWith("/")) {
            path = path + "/";
        }
        return path;
    }

    /**
     * Only stores references and builds nothing. The button, date and text entries of layout_obj
     * become the style objects that each rebuild fills in.
     */
    public void init(JSObject layout_obj, JSObject theme_obj, LayoutBuilder layoutBuilder, Size rootSize) throws UnknownViewException {
        this.theme_obj = theme_obj;
        this.layoutBuilder = layoutBuilder;
        this.rootSize = rootSize;
        button_style = (JSObject)layout_obj.get("button");
        date_style = (JSObject)layout_obj.get("date");
        text_style = (JSObject)layout_obj.get("text");
    }

}
