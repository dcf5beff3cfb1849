/*
 * Declares the callbacks that ActionParser's touch listeners call, one per kind of action:
 * navigation through OpenRequest objects, forms, coupons, files, calls, mail, maps, sharing and
 * error messages. Implementations do the actual work. The parser only reads fields from the action
 * JSON and passes them on, often as null when a field is absent.
 */
package de.evlalia.ostarena;

import android.view.MotionEvent;
import android.view.View;

import de.priratra.json.JSObject;

import java.util.HashMap;

/**
 * Interface for handling all Actions that reference to actionable elements
 */
public interface ActionHandler {

    void openURL(String url);

    void check(String id);

    void call(String telephone);

    void evaluate(String module_type, String ref_content, String ref_layout, JSObject action_next, View view, MotionEvent event);

    void sendMail(String email);

    void showError(String message);

    void removeUnusedData();

    void sendForm();

    void toggle(OpenRequest openRequest, String orientation);

    /**
     * Receives the parser itself, along with the view and the event of the tap.
     */
    void conditionalAction(ConditionalAction action, ActionParser actionParser, View v, MotionEvent event);

    void closeToggleView();

    void reserveCoupon(String module_id, String coupon_id, CouponView couponView);

    void useCoupon(String couponId, boolean deleteStatus, CouponView couponView, String text);

    void next(OpenRequest openRequest, boolean online);

    void openLayout(OpenRequest openRequest, boolean online, boolean clear_stack);

    void removeFile(String content_id, String file_id, JSObject next_action, View view, MotionEvent event);

    void takePhoto(String content_id);

    void closeLayout(int count);

    void sendFormData(String module_type, String ref_content, String enctype, HashMap<String, String> params);

    /**
     * Here ref_layout comes before ref_content, unlike the argument order of sendFormData; params
     * is null when the action had no params array.
     */
    void postFormData(String module_type, String ref_layout, String ref_content, String enctype, HashMap<String, String> params);

    public void openMap(Double lat, Double lon, String label);
    public void search(String ref_layout, String module_type);
    public void share(String shareTxt);

    public void loadApp(String api_key);

    void open(OpenAction action);
}
