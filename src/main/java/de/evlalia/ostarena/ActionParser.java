/*
 * Turns a JSON action object into a View.OnTouchListener whose onTouch passes the action's fields
 * to an ActionHandler. parseAction picks a branch by the lower-cased method field and builds an
 * anonymous listener that reads the other fields only when it fires, so later changes to the same
 * JSObject are seen at touch time. Navigation methods first assemble an OpenRequest. Conditional
 * actions build Condition objects through an OperandFactory made from the stored context and API
 * key. show_dialog opens a yes/no dialog on the main activity and, on a click, parses and fires
 * the chosen button's nested action.
 */
package de.evlalia.ostarena;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import de.priratra.json.JSArray;
import de.priratra.json.JSObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;

/**
 * Provides the parseAction method which creates the OnTouchListener based on a JSObject or JSON string
 * References an ActionHandler instance which has implemented the methods from its interface
 */
public class ActionParser {

    /**
     * Used only to build an OperandFactory for conditional actions.
     */
    private Context context;
    /**
     * API key handed to each OperandFactory; the load_app listener declares its own api_key, which
     * hides this field there.
     */
    private String api_key;

    /**
     * Supplies the host activity and the support fragment manager for the show_dialog confirmation
     * dialog.
     */
    private MainActivity mainActivity;

    public ActionHandler getActionHandler() {
        return actionHandler;
    }

    /**
     * Target of the calls made by every listener built below; show_dialog is the one branch that
     * builds its dialog here instead of calling the handler.
     */
    private ActionHandler actionHandler;

    /**
     * Only stores the references; nothing is parsed until parseAction is called.
     */
    public ActionParser(ActionHandler actionHandler, Context context, String api_key, MainActivity mainActivity) {
        this.mainActivity = mainActivity;
        this.actionHandler = actionHandler;
        this.context = context;
        this.api_key = api_key;
    }

    /**
     * Gives access to an action's original JSObject, its view and its motion event
     */
    public interface Action {
        JSObject getOriginalAction();

        View getView();

        MotionEvent getMotionEvent();
    }

    /**
     * Generates an OnTouchListener containing the Method which gets executed on TouchEvents
     * This Event action can be activated on click by calling this return type onTouch() Method manually
     *
     * @param action Action to parse, containing Action type and all needed properties
     * @return a OnTouchListener to add to any element or call onTouch() manually
     */
    public View.OnTouchListener parseAction(final JSObject action) {
        // Stays null, and is returned as null, when the action is null or its method matches no
        // branch below.
        View.OnTouchListener onTouchListener = null;

        if (action != null) {
            // The method field is required and is read once, at parse time; every other field is
            // read inside the listener when it fires.
            String method = (String) action.get("method");

            //todo: this kind of boolean value checking should better be done using an enum or similar:
            if (method.toLowerCase(Locale.getDefault()).equals("open")) {
                onTouchListener = new View.OnTouchListener() {
                    // The listener never looks at the event's action, so it calls the handler for
                    // each event delivered to it; onTouch can also be called directly, as
                    // show_dialog does with nested actions.
                    public boolean onTouch(View v, MotionEvent event) {
                        final String entry = (String) action.get("entry");
                        boolean online = false;
                        boolean online_required = false;
                        boolean clear_stack = false;
                        String ref_content = (String) action.get("ref_content");
                        String module_type = (String) action.get("module_type");
                        // A missing module_type or ref_content becomes an empty string, so the
                        // trim and length checks below never see null.
                        if (module_type == null) {
                            module_type = "";
                        }
                        if (ref_content == null) {
                            ref_content = "";
                        }
                        OpenRequest openRequest;
                        // An entry field wins. Otherwise a ref_content that is non-empty after
                        // trimming selects the reference form. Otherwise the inline content object
                        // is used together with ref_layout. For example, ref_content "  " with no
                        // entry falls through to the content form.
                        if (entry != null) {
                            openRequest = new OpenRequest(module_type,
                                    (String) action.get("ref_layout"),
                                    ref_content,
                                    entry);
                        } else if (ref_content.trim().length() > 0) {
                            openRequest = new OpenRequest(module_type,
                                    (String) action.get("ref_layout"),
                                    ref_content);
                        } else {
                            JSObject content = (JSObject) action.get("content");
                            openRequest = new OpenRequest((String) action.get("ref_layout"),
                                    content);
			            }
                        // Applied again only when non-empty, so the content-only request also gets
                        // the module type, while the empty default from above is never set.
                        if (module_type.length() > 0) {
                            openRequest.setModuleType(module_type);
                        }
                        // Password fields are optional and are copied only when present;
                        // save_password must hold a Boolean, or the unboxing cast throws
                        // ClassCastException.
                        if (action.get("password") != null) {
                            openRequest.setPassword((String) action.get("password"));
                        }
                        if (action.get("password_id") != null) {
                            openRequest.setPasswordId((String) action.get("password_id"));
                        }
                        if (action.get("save_password") != null) {
                            openRequest.setSavePassword((boolean) action.get("save_password"));
                        }
                        // Each element is an object with key and value. The value goes through
                        // String.valueOf and is then URL-encoded as UTF-8, while the key is kept
                        // as is. For example, the value "a b&c" becomes "a+b%26c".
                        if (action.get("params") != null) {
                            JSArray params = (JSArray) action.get("params");
                            for (int i = 0; i < params.size(); i++) {
                                String key = (String) (((JSObject) params.get(i)).get("key"));
                                String value = String.valueOf((((JSObject) params.get(i)).get("value")));
                                try {
                                    value = URLEncoder.encode(value, "UTF-8");
                                    openRequest.addParameter(key, value);
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        // online is passed to the handler on its own, while online_required
                        // travels inside the request; both stay false when absent.
                        if (action.get("online") != null) {
                            online = (boolean) action.get("online");
                        }
                        if (action.get("online_required") != null) {
                            online_required = (boolean) action.get("online_required");
                        }
                        openRequest.setOnlineRequired(online_required);
                        // clear_stack defaults to false and goes to openLayout next to the
                        // request.
                        if (action.get("clear_stack") != null) {
                            clear_stack = (boolean) action.get("clear_stack");
                        }
                        // check_form can only switch the flag on; false or absent leaves the
                        // request's own default untouched.
                        if (action.get("check_form") != null) {
                            if ((boolean) action.get("check_form") == true) {
                                openRequest.setCheckForm(true);
                            }
                        }
                        // Returning false leaves the event unconsumed, so the view's own touch
                        // handling still runs; every listener here does the same.
                        actionHandler.openLayout(openRequest, online, clear_stack);
                        return false;
                    }
                };
            } else if (method.toLowerCase(Locale.getDefault()).equals("next")) {
                onTouchListener = new View.OnTouchListener() {
                    public boolean onTouch(View v, MotionEvent event) {
                        // Unlike open, a missing module_type or ref_content is passed through as
                        // null and there is no content-only form: entry selects the four-argument
                        // constructor, otherwise the three-argument one is used.
                        final String entry = (String) action.get("entry");
                        boolean online = false;
                        boolean online_required = false;
                        OpenRequest openRequest;
                        if (entry != null) {
                            openRequest = new OpenRequest((String) action.get("module_type"),
                                    (String) action.get("ref_layout"),
                                    (String) action.get("ref_content"),
                                    entry);
                        } else {
                            openRequest = new OpenRequest((String) action.get("module_type"),
                                    (String) action.get("ref_layout"),
                                    (String) action.get("ref_content"));
                        }
                        if (action.get("online") != null) {
                            online = (boolean) action.get("online");
                        }
                        if (action.get("online_required") != null) {
                            online_required = (boolean) action.get("online_required");
                        }
                        openRequest.setOnlineRequired(online_required);
                        // Stores the method as written in the action, for example "Next" with its
                        // capital, since only the comparison above is lower-cased.
                        openRequest.setMethod((String) action.get("method"));
                        if (action.get("params") != null) {
                            // Same key handling and UTF-8 value encoding as in the open branch.
                            JSArray params = (JSArray) action.get("params");
                            for (int i = 0; i < params.size(); i++) {
                                String key = (String) (((JSObject) params.get(i)).get("key"));
                                String value = String.valueOf((((JSObject) params.get(i)).get("value")));
                                try {
                                    value = URLEncoder.encode(value, "UTF-8");
                                    openRequest.addParameter(key, value);
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        // online goes to next separately, as in openLayout.
                        actionHandler.next(openRequest, online);
                        return false;
                    }
                };
            } else if (method.toLowerCase(Locale.getDefault()).equals("close")) {
                onTouchListener = new View.OnTouchListener() {
                    public boolean onTouch(View v, MotionEvent event) {
                        int count;
                        // Defaults to one layout; a count field must hold an Integer for the
                        // unboxing cast, so count 2 makes closeLayout receive 2.
                        count = 1;
                        if (action.get("count") != null) {
                            count = (int) action.get("count");
                        }
                        actionHandler.closeLayout(count);
                        return false;
                    }
                };
            } else if (method.toLowerCase(Locale.getDefault()).equals("call")) {
                // This branch and the four after it pass at most one field straight through; a
                // missing field reaches the handler as null.
                onTouchListener = new View.OnTouchListener() {
                    public boolean onTouch(View v, MotionEvent event) {
                        actionHandler.call((String) action.get("telephone"));
                        return false;
                    }
                };
            } else if (method.toLowerCase(Locale.getDefault()).equals("email")) {
                onTouchListener = new View.OnTouchListener() {
                    public boolean onTouch(View v, MotionEvent event) {
                        actionHandler.sendMail((String) action.get("email"));
                        return false;
                    }
                };
            } else if (method.toLowerCase(Locale.getDefault()).equals("showerror")) {
                onTouchListener = new View.OnTouchListener() {
                    public boolean onTouch(View v, MotionEvent event) {
                        actionHandler.showError((String) action.get("message"));
                        return false;
                    }
                };
            } else if (method.toLowerCase(Locale.getDefault()).equals("cleardata")) {
                onTouchListener = new View.OnTouchListener() {
                    public boolean onTouch(View v, MotionEvent event) {
                        actionHandler.removeUnusedData();
                        return false;
                    }
                };
            } else if (method.toLowerCase(Locale.getDefault()).equals("sendform")) {
                onTouchListener = new View.OnTouchListener() {
                    public boolean onTouch(View v, MotionEvent event) {
                        actionHandler.sendForm();
                        return false;
                    }
                };
            } else if (method.toLowerCase(Locale.getDefault()).equals("toggle")) {
                onTouchListener = new View.OnTouchListener() {
                    public boolean onTouch(View v, MotionEvent event) {
                        // Builds the request the same way as next, but without online flags or
                        // params, and hands orientation over unchanged.
                        final String entry = (String) action.get("entry");

                        OpenRequest openRequest;
                        if (entry != null) {
                            openRequest = new OpenRequest((String) action.get("module_type"),
                                    (String) action.get("ref_layout"),
                                    (String) action.get("ref_content"),
                                    entry);
                        } else {
                            openRequest = new OpenRequest((String) action.get("module_type"),
                                    (String) action.get("ref_layout"),
                                    (String) action.get("ref_content"));
                        }

                        openRequest.setMethod((String) action.get("method"));
                        actionHandler.toggle(openRequest, (String) action.get("orientation"));
                        return false;
                    }
                };
            } else if (method.toLowerCase(Locale.getDefault()).equals("open_url")) {
                onTouchListener = new View.OnTouchListener() {
                    public boolean onTouch(View v, MotionEvent event) {
                        // A missing url makes the tap do nothing instead of calling the handler.
                        String url = (String) action.get("url");
                        if (url != null) {
                            actionHandler.openURL(url);
                        }
                        return false;
                    }
                };
            } else if (method.toLowerCase(Locale.getDefault()).equals("check")) {
                onTouchListener = new View.OnTouchListener() {
                    public boolean onTouch(View v, MotionEvent event) {
                        actionHandler.check((String) action.get("id"));
                        return false;
                    }
                };
            } else if (method.toLowerCase(Locale.getDefault()).equals("conditional_action")) {
                onTouchListener = new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Wraps the action and else objects together with the full original
                        // action, the view and the event; conditions are added afterwards from the
                        // conditions array.
                        ConditionalAction conditionalAction = new ConditionalAction
                                ((JSObject) action.get("action"), (JSObject) action.get("else"), action, v, event);
                        JSArray conditionArray = (JSArray) action.get("conditions");
                        // Without a conditions array, the ConditionalAction reaches the handler
                        // with no conditions added.
                        if (conditionArray != null) {
                            for (int i = 0; i < conditionArray.size(); i++) {
                                JSObject jsCondition = (JSObject) conditionArray.get(i);
                                // A new OperandFactory is created for each condition; its lhs and
                                // rhs objects become operands, joined by the operator string into
                                // one Condition.
                                OperandFactory operandFactory = new OperandFactory(context, api_key);
                                Operand lhs = operandFactory.getOperand((JSObject) jsCondition.get("lhs"));
                                Operand rhs = operandFactory.getOperand((JSObject) jsCondition.get("rhs"));
                                String operator = (String) jsCondition.get("operator");
                                Condition condition = new Condition(lhs, operator, rhs);
                                conditionalAction.addCondition(condition);
                            }
                        }
                        // ActionParser.this is needed because a plain this here would be the
                        // anonymous listener.
                        actionHandler.conditionalAction(conditionalAction, ActionParser.this, v, event);
                        return false;
                    }
                };
            } else if (method.toLowerCase(Locale.getDefault()).equals("reserve_coupon")) {
                onTouchListener = new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // The touched view's parent must be a VBox whose parent is a CouponView,
                        // or the casts throw ClassCastException; that CouponView is what the
                        // handler receives.
                        actionHandler.reserveCoupon((String) action.get("module_id"),
                                (String) action.get("coupon_id"), (CouponView) ((VBox)v.getParent()).getParent());
                        return false;
                    }
                };
            } else if (method.toLowerCase(Locale.getDefault()).equals("use_coupon")) {
                onTouchListener = new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // deleteStatus becomes true only when the flag, converted with toString
                        // and lower-cased, equals delete_status, so "DELETE_STATUS" also counts.
                        boolean deleteStatus = false;
                        if (action.get("flag") != null) {
                            if (action.get("flag").toString().toLowerCase(Locale.getDefault()).equals("delete_status")) {
                                deleteStatus = true;
                            }
                        }
		                // Default confirmation text, replaced only when dialog_text is present and
		                // is a String; a number or an object there keeps this default.
		                String txt = "Wollen Sie den Coupon wirklich einlösen ___?";
		                if (action.get("dialog_text") != null) {
			                if (action.get("dialog_text") instanceof String) {
				                txt = (String) action.get("dialog_text");
			                }
		                }
                        // Finds the CouponView through the same VBox nesting as reserve_coupon.
                        actionHandler.useCoupon((String) action.get("coupon_id"), deleteStatus, (CouponView) ((VBox)v.getParent()).getParent(), txt);
                        return false;
                    }
                };
            } else if (method.toLowerCase(Locale.getDefault()).equals("take_photo")) {
                onTouchListener = new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        actionHandler.takePhoto((String) action.get("content_id"));
                        return false;
                    }
                };
            } else if (method.toLowerCase(Locale.getDefault()).equals("remove_file")) {
                onTouchListener = new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // next_action is passed on unparsed, together with the view and the event.
                        actionHandler.removeFile((String) action.get("content_id"), (String) action.get("file_id"), (JSObject) action.get("next_action"), v, event);
                        return false;
                    }
                };
            } else if (method.toLowerCase(Locale.getDefault()).equals("evaluate")) {
                onTouchListener = new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        String module_type = (String) action.get("module_type");
                        String ref_content = (String) action.get("ref_content");
                        String ref_layout = (String) action.get("ref_layout");
                        JSObject next_action = (JSObject) action.get("next_action");
                        // next_action is handed over unparsed with the view and event, as in
                        // remove_file.
                        actionHandler.evaluate(module_type, ref_content, ref_layout, next_action, v, event);
                        return false;
                    }
                };
            } else if (method.toLowerCase(Locale.getDefault()).equals("send_form_data")) {
                onTouchListener = new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        String module_type = (String) action.get("module_type");
                        String ref_content = (String) action.get("ref_content");
                        String enctype = (String) action.get("enctype");
                        // params stays null when the action has no params array. Each pair's key
                        // and value go through String.valueOf without URL encoding, so a missing
                        // value becomes the string "null", and a repeated key keeps its last
                        // value.
                        HashMap<String, String> params = null;
                        if (action.get("params") != null) {
                            params = new HashMap<String, String>();
                            JSArray p = (JSArray) action.get("params");
                            for (int i = 0; i < p.size(); i++) {
                                JSObject pair = (JSObject) p.get(i);
                                params.put(String.valueOf(pair.get("key")), String.valueOf(pair.get("value")));
                            }
                        }
                        actionHandler.sendFormData(module_type, ref_content, enctype, params);
                        return false;
                    }
                };
            } else if (method.toLowerCase(Locale.getDefault()).equals("post_form_data")) {
                onTouchListener = new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        String module_type = (String) action.get("module_type");
                        String ref_content = (String) action.get("ref_content");
                        String ref_layout = (String) action.get("ref_layout");
                        String enctype = (String) action.get("enctype");
                        // Builds its map the same way as send_form_data, and also reads
                        // ref_layout.
                        HashMap<String, String> params = null;
                        if (action.get("params") != null) {
                            params = new HashMap<String, String>();
                            JSArray p = (JSArray) action.get("params");
                            for (int i = 0; i < p.size(); i++) {
                                JSObject pair = (JSObject) p.get(i);
                                params.put(String.valueOf(pair.get("key")), String.valueOf(pair.get("value")));
                            }
                        }
                        // ref_layout is passed before ref_content, matching postFormData's
                        // parameter order.
                        actionHandler.postFormData(module_type, ref_layout, ref_content, enctype, params);
                        return false;
                    }
                };
            } else if (method.toLowerCase(Locale.getDefault()).equals("open_map")) {
                onTouchListener = new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // lat and lon may be numbers or numeric strings, because each is
                        // concatenated to a string and then parsed: both 52.5 and "52.5" give
                        // 52.5. A missing value becomes "null", and parseDouble throws
                        // NumberFormatException.
                        Double lat = Double.parseDouble(""+action.get("lat"));
                        Double lon = Double.parseDouble(""+action.get("lon"));
	                    String label = (String) action.get("label");
                        actionHandler.openMap(lat, lon, label);
                        return false;
                    }
                };
            } else if (method.toLowerCase(Locale.getDefault()).equals("search")) {
                onTouchListener = new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        String ref_layout = (String) action.get("ref_layout");
                        String module_type = (String) action.get("module_type");
                        actionHandler.search(ref_layout, module_type);
                        return false;
                    }
                };
            } else if (method.toLowerCase(Locale.getDefault()).equals("share")) {
                onTouchListener = new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        String text = (String) action.get("text");
                        String ios = (String) action.get("ios_link");
                        String android = (String) action.get("android_link");
                        String shareTxt = text+"\n\niTunes Store:\n"+ios+"\n\nGoogle Play:\n"+android;
                        actionHandler.share(shareTxt);
                        return false;
                    }
                };
            } else if (method.toLowerCase(Locale.getDefault()).equals("show_dialog")){
                onTouchListener = new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(final View v, final MotionEvent event) {
                        String text = (String) action.get("text");
                        String title = (String) action.get("title");

                        // Both button objects must be present, because their text fields are read
                        // while the dialog is set up; each button's action is optional.
                        final JSObject yesBtn = (JSObject) action.get("yes_button");
                        final JSObject noBtn = (JSObject) action.get("no_button");

                        YesNoDialogFragment yndf = new YesNoDialogFragment();
                        yndf.setArguments(title, text,
                                (String)yesBtn.get("text"),
                                (String)noBtn.get("text"),
                                new YesNoDialogFragment.YesNoDialogListener() {
                                    @Override
                                    public void onDialogClick(boolean isPositive) {
                                        // The chosen button's nested action is parsed again and
                                        // fired at once through onTouch, with the view and event
                                        // of the tap that opened the dialog.
                                        if (isPositive) {
                                            if (yesBtn.get("action") != null)
                                            parseAction((JSObject)yesBtn.get("action")).onTouch(v, event);
                                        } else {
                                            if (noBtn.get("action") != null)
                                            parseAction((JSObject)noBtn.get("action")).onTouch(v, event);
                                        }
                                    }
                                }, mainActivity);

                        // Shown through the main activity's support fragment manager under the tag
                        // YesNoDialog; this listener returns before the user answers.
                        yndf.show(mainActivity.getSupportFragmentManager(), "YesNoDialog");

                        return false;
                    }
                };
            } else if (method.toLowerCase(Locale.getDefault()).equals("load_app")) {
                onTouchListener = new View.OnTouchListener() {
                    public boolean onTouch(View v, MotionEvent event) {
                        // This local api_key hides the field, so the key sent to loadApp comes
                        // from the action and not from the constructor.
                        String api_key = (String) action.get("api_key");
                        actionHandler.loadApp(api_key);
                        return false;
                    }
                };
            }
        }
        // Null when no branch matched.
        return onTouchListener;
    }

}
