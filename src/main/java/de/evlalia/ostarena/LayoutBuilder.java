/*
 * Turns a JSON layout tree, a theme object and loaded content into an Android view hierarchy,
 * restoring form values a user has already entered. The asynchronous buildLayout entry point turns
 * an OpenRequest into a ContentRequest, has a ContentProvider load the content, and then calls the
 * recursive buildLayout. For each node the recursive buildLayout creates a view from its "type",
 * styles it (border, background, padding, margin, size), fills it from content through
 * handleContent, and then recurses into the node's "childs". A layout string that starts with "@"
 * names a field of the content object rather than being a literal value. Available space is passed
 * down as a Size that each level shrinks by padding, margins, borders and header or footer
 * heights. Form widgets get tags from FormularHandler.generateKey built with currentOpenRequest,
 * so that field must be set before any view is created.
 */
package de.evlalia.ostarena;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Looper;
import android.text.Html;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.inputmethod.EditorInfo;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import de.priratra.json.JSArray;
import de.priratra.json.JSObject;

import java.util.Calendar;
import java.util.Date;
import java.util.Set;

/**
 * Besides the collaborators it is given, the builder keeps per-build state in fields
 * (contentProvider, currentOpenRequest, listener). Each call of the asynchronous buildLayout
 * overwrites these fields, so builds that overlap on one instance share them.
 */
public class LayoutBuilder {
    private static final String TAG = "Evlalia Client";

    private static LayoutBuilder lb = null;

    private Context context;
    private MainActivity activity;
    /**
     * Supplies the pressed-state backgrounds and text colours that the touch listeners in
     * implementAction switch to while a view is held down.
     */
    private ClickColorHelper mClickColorHelper;
    private ImageHunter imgHunter;

    /**
     * Replaced on every call of the public asynchronous buildLayout. handleContent uses it to load
     * bitmaps for plain ImageViews, so those loads always go through the provider made for the
     * latest request.
     */
    private ContentProvider contentProvider;

    private DataProvider mDataProvider;
    private ActionParser actionParser;
    private Form mForm;
    private BuilderThread bt = null;
    /**
     * Keeps the first background seen for each touched view, keyed by that view's hashCode.
     * implementAction uses it to bring back the original look after a press.
     */
    private BackgroundManager mBackgroundManager;

    /**
     * Image views are registered here when they are created and unregistered as soon as a bitmap
     * has been set on them. Scroll views ask it to load the images that have come into view.
     */
    private ImageViewObserver imgObsv = null;
    private OnLayoutBuiltListener listener;
    /**
     * Supplies the scope for every form key this class builds with FormularHandler.generateKey. It
     * is set at the start of the asynchronous build and set back to null once the top-level view
     * exists, so views created through this builder after that point get keys built from null.
     */
    private OpenRequest currentOpenRequest = null;


    /**
     * Stores the collaborators. Most views are created with the application context, while views
     * that need an activity (web view, toggle view, form slider, signature view, clickable text
     * view) are created with the activity itself.
     */
    public LayoutBuilder(MainActivity activity, ActionParser actionParser, DataProvider dataProvider, Form form,
                         ImageHunter imgHunter, BackgroundManager backgroundManager, ImageViewObserver imgObsv) {
        this.imgHunter = imgHunter;

        this.activity = activity;
        this.context = activity.getApplicationContext();
        this.mDataProvider = dataProvider;
        this.actionParser = actionParser;
        this.mForm = form;
        this.mBackgroundManager = backgroundManager;
        this.imgObsv = imgObsv;
        mClickColorHelper = new ClickColorHelper(activity.getApplicationContext());
    }

    /**
     * Loads content first and builds afterwards. The listener receives onContentLoaded before
     * building starts, then either onLayoutBuilt with the root view or onException with an
     * UnknownViewException or a loading error. rootSize is the space available to the root node,
     * in pixels.
     */
    public void buildLayout(final Size rootSize, final JSObject layout_obj, final JSObject theme_obj,
                            OpenRequest or, JSObject footer_content, JSObject toggle_actions, JSObject manifest, final OnLayoutBuiltListener listener) {
        currentOpenRequest = or;
        ContentRequest cr;

        // A request either names its content by module type, content id and entry id, or carries
        // the content with it, in which case that content is wrapped directly.
        if (or.getContent() == null) {
            cr = new ContentRequest(or.getModuleType(), or.getContentID(), or.getEntryID());
        } else {
            cr = new ContentRequest(or.getContent());
        }

        Set<String> keys = or.getParams().keySet();
        // Every parameter value is cast to String. A non-string value therefore throws
        // ClassCastException before any loading starts.
        for (String key : keys) {
            cr.addParameter(key, (String) or.getParams().get(key));
        }
        cr.setOnlineModule(or.isOnlineModule());

        contentProvider = new ContentProvider(mDataProvider, cr, footer_content, toggle_actions, activity);

        // The form learns which module and content id this screen belongs to before any form
        // widget registers with it during the build.
        mForm.setModuleType(cr.getModuleType());
        mForm.setID(or.getContentID());

        this.listener = listener;

        // The empty key asks for the whole content object. It is cast to JSObject and becomes the
        // content for every node that does not get its own item from a list.
        contentProvider.getContentForView("", new ContentProvider.ContentListener() {
            @Override
            public void onContentLoaded(String key, Object content) {
                listener.onContentLoaded();
                try {
                    // A throwaway RelativeLayout serves as the parent, only so that the root view
                    // gets RelativeLayout.LayoutParams to hold its margins and size.
                    View v = buildLayout(rootSize, layout_obj, theme_obj, (JSObject) content, new RelativeLayout(activity.getApplicationContext()));
                    currentOpenRequest = null;
                    if (v != null) {
                        listener.onLayoutBuilt(v);
                    }
                } catch (UnknownViewException e) {
                    listener.onException(e);
                }
            }

            @Override
            public void onException(String key, Exception e) {
                listener.onException(e);
            }
        });
    }


    /**
     * Builds one node and all of its children, in this order: create the view, style it (which may
     * wrap it in a BorderDecorator), shrink rootSize by the amount the container itself uses up,
     * attach a literal action, fill the view from content, lay out the static children, and
     * restore the scroll position. parent is used only to pick the type of layout params. The
     * method throws UnknownViewException when the node's type is missing or unknown.
     */
    public View buildLayout(Size rootSize, JSObject layout_obj, JSObject theme_obj, JSObject content, View parent) throws UnknownViewException {
        View view = getLayoutObject(rootSize, layout_obj, theme_obj);

        if (layout_obj.get("visibility") != null && layout_obj.get("visibility") instanceof String) {

        }
        // getLayoutObject returns null for a missing or unrecognised type. The type is logged and
        // the build of the whole tree stops with UnknownViewException.
        if (view == null) {
            Log.e("UNKNOWN VIEW", (String) layout_obj.get("type"));
            throw new UnknownViewException();
        } else {
            // A DummyView is returned untouched: it gets no styling, no layout params, no action,
            // no content and no children.
            if (view instanceof DummyView) {

            } else {
                // From here on, view may be the BorderDecorator that styleView wrapped around the
                // created view. That is why the checks below look at the wrapper and, where
                // needed, at its original view.
                view = styleView(rootSize, view, layout_obj, content, theme_obj, getLayoutParamsFromView(parent));
                if (view instanceof CustomViewPagerNew) {
                    // The pager's pages are given the height left over after its navigation bar.
                    rootSize = new Size(rootSize.getWidth(), rootSize.getHeight() - ((CustomViewPagerNew) view).getNavibarHeight());
                }
                if (view instanceof HeaderFooterLayout) {
                    // The body height is what remains after the header and footer, plus one pixel.
                    // Example: root height 1000 with header 120 and footer 180 gives 701.
                    int height = rootSize.getHeight() - ((HeaderFooterLayout) view).getFooterAndHeaderHeightAdded();
                    rootSize = new Size(rootSize.getWidth(), height + 1);

                }
                if (view instanceof HBox) {
                    // For an HBox only the vertical padding is removed at this point, and only
                    // from the height.
                    rootSize = new Size(rootSize.getWidth(), rootSize.getHeight() - view.getPaddingTop() - view.getPaddingBottom());
                }
                // Border widths come off both dimensions. A wrapped LinearLayout first loses its
                // vertical padding and top/bottom border from the height, so the border is counted
                // twice there. Example: height 800, padding 10+10, border 2+2 gives 776 after the
                // first step and 772 after the second.
                if (view instanceof BorderDecorator) {
                    Border bo = ((BorderDecorator) view).getBorder();
                    if (((BorderDecorator) view).getOriginalView() instanceof LinearLayout) {
                        rootSize = new Size(rootSize.getWidth(), rootSize.getHeight() - view.getPaddingTop() - view.getPaddingBottom() - bo.getTop() - bo.getBottom());
                    }
                    rootSize = new Size(rootSize.getWidth() - bo.getRight() - bo.getLeft(), rootSize.getHeight() - bo.getTop() - bo.getBottom());
                    if (view instanceof HBox) {

                    }
                }

                // Only an action given inline as an object is attached here. An "@" reference in
                // "action" is resolved against content at the end of handleContent.
                final Object actionValue = layout_obj.get("action");

                if (actionValue instanceof JSObject) {
                    implementAction(view, layout_obj, (JSObject) actionValue, false);
                }
                // The cast holds because every params object that getLayoutParamsFromView produces
                // is a MarginLayoutParams, and setDimensions installs it on the view.
                final MarginLayoutParams mlp = (MarginLayoutParams) view.getLayoutParams();
                Size newRootSize;
                // Scroll views, HBoxes and bordered HBoxes give their children the space minus
                // padding only; every other view also subtracts its own margins. Example: width
                // 400, padding 8+8, margins 10+10 gives 384 for an HBox and 364 for a VBox.
                if (view instanceof CustomVerticalScrollView || view instanceof CustomHorizontalScrollView || view instanceof HBox || ((view instanceof BorderDecorator && (((BorderDecorator) view).getOriginalView() instanceof HBox)))) {
                    newRootSize = new Size(rootSize.getWidth() - view.getPaddingLeft() - view.getPaddingRight(), rootSize.getHeight() - view.getPaddingTop() - view.getPaddingBottom());
                } else {
                    newRootSize = new Size(rootSize.getWidth() - view.getPaddingLeft() - view.getPaddingRight() - mlp.leftMargin - mlp.rightMargin, rootSize.getHeight() - view.getPaddingTop() - view.getPaddingBottom() - mlp.topMargin - mlp.bottomMargin);
                }
                // List children created from content are sized against this node's resolved width
                // and height, computed from the already reduced space. Example: a "50%" node
                // inside 364 px passes 182 px down to its list items.
                handleContent(content, layout_obj, theme_obj, view, getSizeOfView(newRootSize, layout_obj, content, "width", "height"));

                // Static "childs" are added after any list children that handleContent created, so
                // in the same container they come after the list items.
                layoutChilds(view, newRootSize, layout_obj, theme_obj, content);
                if (view instanceof CustomVerticalScrollView) {
                    // Scroll offsets are stored under the view's id tag. The vertical case needs
                    // the custom class, while the horizontal case accepts any
                    // HorizontalScrollView.
                    view.scrollTo(0, ScrollViewPositionHandler.getInstance().getScrollPos((String) view.getTag()));
                } else if (view instanceof HorizontalScrollView) {
                    view.scrollTo(ScrollViewPositionHandler.getInstance().getScrollPos((String) view.getTag()), 0);
                }
            }
        }
        return view;
    }

    /**
     * Fills a created view from the content object. Layout fields that start with "@" are looked
     * up in content, and the branch is chosen by the class of the unwrapped view. The branch order
     * matters: CustomEditText is tested before the general TextView case, Map before
     * CustomImageView, and the CheckBox branch excludes RadioButton, which the radio branch treats
     * as a CheckBox. Form widgets get their tags here and take back any value FormularHandler has
     * stored for them.
     */
    private void handleContent(JSObject content, JSObject layout, JSObject theme, View view, Size rootSize) throws UnknownViewException {
        // For "content": "@title" this gives "title". A literal value, a missing value or a
        // non-string value gives null.
        String contentKey = getContentKeyForView("content", layout);
        View originalView = view;
        if (originalView instanceof BorderDecorator) {
            originalView = ((BorderDecorator) view).getOriginalView();
        }

        if (content != null) {
            // Only "invisible" and "collapse" (case ignored) change the visibility. Any other
            // value leaves the view as it was created.
            String key = getContentKeyForView("visibility", layout);
            if (key != null) {
                String visibility = (String) content.get(key);
                if (visibility != null) {
                    if (visibility.equalsIgnoreCase("invisible")) {
                        view.setVisibility(View.INVISIBLE);
                    } else if (visibility.equalsIgnoreCase("collapse")) {
                        view.setVisibility(View.GONE);
                    }
                }
            }
            // Gravity taken from content is applied to the unwrapped view. setGravity skips values
            // that still start with "@" and view classes it does not list.
            key = getContentKeyForView("gravity", layout);
            if (key != null) {
                setGravity(originalView, (String) content.get(key));
            }
        }

        if (content != null && originalView instanceof WebView) {
            if (content.get(contentKey) != null) {
                final String con = (String) content.get(contentKey);
                // Anything that starts with "http" (https included) or "www" is loaded as a URL.
                // Every other string is rendered as inline HTML in UTF-8.
                if (con.startsWith("http") || con.startsWith("www")) {
                    ((WebView) originalView).loadUrl(con);
                } else {
                    ((WebView) originalView).loadData(con, "text/html; charset=utf-8", "UTF-8");
                }
            }
        } else if (content != null && originalView instanceof ImageChooser) {
            // The stored form value for the id is treated as a local image and replaces the
            // resource. A blocking load is tried next, and if it yields a bitmap the chooser is
            // removed from the image observer.
            String id = (String) content.get(getContentKeyForView("id", layout));
            if (id != null) {
                originalView.setTag(FormularHandler.generateKey(currentOpenRequest, id));
                FormularHandler.getInstance().registerVisible(currentOpenRequest, id);
                String res = (String) FormularHandler.getInstance().getContent(currentOpenRequest, id);
                if (res != null) {
                    ((ImageChooser) originalView).setResource(res);
                    ((ImageChooser) originalView).setLocalImage(true);
                }
            }
            Bitmap bmp = imgHunter.tryLoadImageToViewBlocking((ImageChooser) originalView, false);
            if (bmp != null) {
                ((ImageChooser) originalView).setImageBitmap(bmp);
                imgObsv.unregisterImageView((ImageChooser) originalView);
            }

        } else if (content != null && originalView instanceof DatePickerNative) {
            // The tag is set only when content supplies an id, but the picker registers with the
            // form in every case.
            String id = (String) content.get(getContentKeyForView("id", layout));
            if (id != null) {
                originalView.setTag(FormularHandler.generateKey(currentOpenRequest, id));
            }
            mForm.registerDatePicker((DatePickerNative) originalView);
            // The last setText wins. With no stored value, the text comes from the content "info"
            // field if it exists, otherwise from a literal layout "info", otherwise from a literal
            // layout "content". Literal texts pass through toString and lose their HTML styling,
            // while text from content keeps its spans.
            if (FormularHandler.getInstance().getContent(currentOpenRequest, id) == null) {
                if (layout.get("content") != null && !layout.get("content").toString().startsWith("@")) {
                    ((DatePickerNative) originalView).setText(Html.fromHtml(layout.get("content").toString(), null, new EvlaliaTagHandler()).toString());
                }
            }
            if (content.get(getContentKeyForView("info", layout)) != null) {
                ((DatePickerNative) originalView).setText(Html.fromHtml((String) content.get(getContentKeyForView("info", layout)), null, new EvlaliaTagHandler()));
            }
            if (FormularHandler.getInstance().getContent(currentOpenRequest, id) == null) {
                if (layout.get("info") != null && !layout.get("info").toString().startsWith("@")) {
                    ((DatePickerNative) originalView).setText(Html.fromHtml(layout.get("info").toString(), null, new EvlaliaTagHandler()).toString());
                }
            }
            if (content.get(getContentKeyForView("info", layout)) != null) {
                ((DatePickerNative) originalView).setText(Html.fromHtml((String) content.get(getContentKeyForView("info", layout)), null, new EvlaliaTagHandler()));
            }
            // The view is reported visible even when content supplies no id.
            FormularHandler.getInstance().registerVisible(currentOpenRequest, id);
            // A stored value under the tag replaces the text, but only when that value is a
            // String.
            if (FormularHandler.getInstance().getContent((String) originalView.getTag()) != null && originalView.getTag() != null && FormularHandler.getInstance().getContent((String) originalView.getTag()) instanceof String) {
                ((DatePickerNative) originalView).setText((String) FormularHandler.getInstance().getContent((String) originalView.getTag()));
            }
        } else if (content != null && originalView instanceof CheckBox && !(originalView instanceof RadioButton)) {
            // The tag is set only if it is still empty, so a tag from a literal id set in
            // getCheckBox is kept.
            String id = (String) content.get(getContentKeyForView("id", layout));
            if (originalView.getTag() == null && id != null) {
                originalView.setTag(FormularHandler.generateKey(currentOpenRequest, id));
            }
            FormularHandler.getInstance().registerVisible(currentOpenRequest, id);
            // The checked and unchecked images come from the fixed content fields
            // "cb_checked_image" and "cb_unchecked_image", not through "@" references.
            if (content.get("cb_checked_image") != null) {
                ((CheckBox) originalView).setImgChecked((String) content.get("cb_checked_image"));
            }
            if (content.get("cb_unchecked_image") != null) {
                ((CheckBox) originalView).setImgUnchecked((String) content.get("cb_unchecked_image"));
            }
            String description = (String) content.get(getContentKeyForView("description", layout));
            if (description != null && description.trim().length() > 0) {
                ((CheckBox) originalView).setDescription(description);
            }

            // Unless a Boolean is stored under the tag, the box is initialised again from layout
            // and theme, and the description is set again after that. A stored Boolean only
            // restores the checked state.
            if (FormularHandler.getInstance().getContent("" + originalView.getTag()) == null || !(FormularHandler.getInstance().getContent("" + originalView.getTag()) instanceof Boolean)) {
                ((CheckBox) originalView).init(layout, theme, imgObsv, imgHunter, activity);
                if (description != null && description.trim().length() > 0) {
                    ((CheckBox) originalView).setDescription(description);
                }
            } else if (FormularHandler.getInstance().getContent(originalView.getTag().toString()) != null) {
                ((CheckBox) originalView).setChecked((Boolean) FormularHandler.getInstance().getContent(originalView.getTag().toString()));
            }
            // The label from content is set last, after any init call, so init cannot overwrite
            // it.
            String contentStr = (String) content.get(getContentKeyForView("content", layout));
            if (contentStr != null) {
                ((CheckBox) originalView).setText(contentStr);
            }

        } else if (content != null && originalView instanceof RadioButton) {
            // RadioButton goes through CheckBox for its images. The cb_ images are set first and
            // the rb_ images near the end of this branch replace them when both are present.
            final String id = (String) content.get(getContentKeyForView("id", layout));
            final String group_id = (String) content.get(getContentKeyForView("group_id", layout));
            if (content.get("cb_checked_image") != null) {
                ((CheckBox) originalView).setImgChecked((String) content.get("cb_checked_image"));
            }
            if (content.get("cb_unchecked_image") != null) {
                ((CheckBox) originalView).setImgUnchecked((String) content.get("cb_unchecked_image"));
            }
            
            if (group_id != null) {
                ((RadioButton) originalView).setGroup(FormularHandler.generateKey(currentOpenRequest, group_id));
            }
            if (id != null) {
                originalView.setTag(FormularHandler.generateKey(currentOpenRequest, id));
            }
            if (id != null) {
                FormularHandler.getInstance().registerVisible(currentOpenRequest, id);
            }
            // Group membership is recorded only when both the id and the group id resolve. Both
            // keys are scoped to the current open request.
            if (group_id != null && id != null) {
                FormularHandler.getInstance().registerRadioButtonWithGroup(FormularHandler.generateKey(currentOpenRequest, group_id), FormularHandler.generateKey(currentOpenRequest, id));
            }
            String description = (String) content.get(getContentKeyForView("description", layout));
            if (description != null && description.trim().length() > 0) {
                ((RadioButton) originalView).setDescription(description);
            }
            // The content's "checked" value is used only when no value is stored for the button. A
            // stored value always wins over it.
            final Boolean checked = (Boolean) content.get(getContentKeyForView("checked", layout));
            if (originalView.getTag() == null || FormularHandler.getInstance().getContent((String) originalView.getTag()) == null) {
                ((RadioButton) originalView).init(layout, theme, imgObsv, imgHunter, activity.getRootView(), activity);
                if (description != null && description.trim().length() > 0) {
                    ((RadioButton) originalView).setDescription(description);
                }
                if (checked != null && checked == true) {
                    ((RadioButton) originalView).setChecked(true);
                }
            } else if (originalView.getTag() != null && FormularHandler.getInstance().getContent((String) originalView.getTag()) != null) {
                ((RadioButton) originalView).setChecked(Boolean.valueOf("" + FormularHandler.getInstance().getContent((String) originalView.getTag())));
            }
            if (content.get("rb_checked_image") != null) {
                ((CheckBox) originalView).setImgChecked((String) content.get("rb_checked_image"));
            }
            if (content.get("rb_unchecked_image") != null) {
                ((CheckBox) originalView).setImgUnchecked((String) content.get("rb_unchecked_image"));
            }
            String contentStr = (String) content.get(getContentKeyForView("content", layout));
            if (contentStr != null) {
                ((RadioButton) originalView).setText(contentStr);
            }
        } else if (content != null && originalView instanceof ComboBox) {
            // The items come from a content array, and each item is cast to String.
            String description = (String) content.get(getContentKeyForView("description", layout));
            if (description != null && description.trim().length() > 0) {
                ((ComboBox) originalView).setDescription(description);
            }
            if (content.get(getContentKeyForView("id", layout)) != null) {
                originalView.setTag(FormularHandler.generateKey(currentOpenRequest, (String) content.get(getContentKeyForView("id", layout))));
            }
            JSArray contentArray = (JSArray) content.get(getContentKeyForView("content", layout));
            if (contentArray != null) {
                String[] list = new String[contentArray.size()];
                for (int i = 0; i < contentArray.size(); i++) {
                    list[i] = (String) contentArray.get(i);
                }
                ((ComboBox) originalView).init(list, activity);
            }
            // The first time a box is shown, its current text (for example its default choice) is
            // saved as the form value, together with its description and persistence flag. On
            // later builds the saved value is restored.
            if (originalView.getTag() != null && ((ComboBox) originalView).getText() != null && FormularHandler.getInstance().getContent((String) originalView.getTag()) == null) {
                FormularHandler.getInstance().setContent((String) originalView.getTag(), ((ComboBox) originalView).getText().toString(), ((ComboBox) originalView).getDescription(), ((ComboBox) originalView).isPersistent());
            }
            FormularHandler.getInstance().registerVisible(currentOpenRequest, (String) content.get(getContentKeyForView("id", layout)));
            if (FormularHandler.getInstance().getContent((String) originalView.getTag()) != null) {
                ((ComboBox) originalView).setText((String) FormularHandler.getInstance().getContent((String) originalView.getTag()));
            }
        } else if (content != null && originalView instanceof CustomEditText) {
            // The resolved "content" field is the hint. The stored value for the id is then set as
            // the text, and a null value leaves the field empty.
            String hint = getContentKeyForView("content", layout);
            if (hint != null && content.get(hint) != null) {
                ((CustomEditText) originalView).setHint((String) content.get(hint));
            }
            String id = (String) content.get(getContentKeyForView("id", layout));
            if (id != null) {
                originalView.setTag(FormularHandler.generateKey(currentOpenRequest, id));
                FormularHandler.getInstance().registerVisible(currentOpenRequest, id);
                ((CustomEditText) originalView).setText((String) FormularHandler.getInstance().getContent(currentOpenRequest, id));

            }
        } else if (content != null && originalView instanceof Map) {
            // Latitude and longitude are parsed from the string form of the content values. A
            // missing value becomes "null" and makes parseDouble throw NumberFormatException. The
            // label always comes from the fixed "name" field.
            final Double latitude = Double.parseDouble("" + content.get(getContentKeyForView("lat", layout)));
            final Double longitude = Double.parseDouble("" + content.get(getContentKeyForView("lon", layout)));
            final String label = (String) content.get("name");
            ((Map) originalView).setLocation(latitude, longitude, label);

            // Without an image value the map is hidden. Otherwise the map image is loaded through
            // LocalDataProvider, and if that fails a blocking ImageHunter load is tried.
            if (content.get(contentKey) == null) {
                originalView.setVisibility(View.GONE);
            } else {
                ((CustomImageView) originalView).setResource((String) content.get(contentKey));
                final View finalOriginalView = originalView;
                LocalDataProvider ldp = new LocalDataProvider(activity);
                ldp.loadMap(((CustomImageView) originalView).getResource(), new DataProvider.OnImageLoadedListener() {
                    @Override
                    public void onImageLoaded(Bitmap image) {
                        if (image != null) {
                            ((CustomImageView) finalOriginalView).setImageBitmap(image);
                            imgObsv.unregisterImageView((CustomImageView) finalOriginalView);
                        }
                    }

                    @Override
                    public void onException(Exception e) {
                        Bitmap bmp = imgHunter.tryLoadImageToViewBlocking((CustomImageView) finalOriginalView, false);
                        if (bmp != null) {
                            ((CustomImageView) finalOriginalView).setImageBitmap(bmp);
                            imgObsv.unregisterImageView((CustomImageView) finalOriginalView);
                        }
                    }
                });
            }
        } else if (contentKey != null && content != null) {
            // Text is parsed as HTML with EvlaliaTagHandler and set on the UI thread.
            if (originalView instanceof TextView && !(originalView instanceof CustomEditText)) {
                // The text is read again inside the runnable. Values that are not strings are
                // shown through toString.
                if (content.get(contentKey) != null) {
                    final View finalOriginalView = originalView;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((TextView) finalOriginalView).setText(Html.fromHtml(content.get(contentKey).toString(), null, new EvlaliaTagHandler()));
                        }
                    });

                }
            } else if (originalView instanceof ImageView && !(originalView instanceof Map)) {
                // A missing value hides the view, but a load is still requested. Load errors are
                // ignored, and a bitmap that does arrive is set on the UI thread.
                final View finalOriginalView = originalView;
                if (content.get(contentKey) == null) {
                    originalView.setVisibility(View.GONE);
                }
                contentProvider.loadImage((String) content.get(contentKey), new DataProvider.OnImageLoadedListener() {
                    @Override
                    public void onImageLoaded(final Bitmap image) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ((ImageView) finalOriginalView).setImageBitmap(image);
                            }
                        });
                    }

                    @Override
                    public void onException(Exception e) {

                    }
                });
            } else if (originalView instanceof CustomEditText) {
                ((CustomEditText) originalView).setHint((String) content.get(contentKey));
            } else if (originalView instanceof MySlider) {
                final View finalOriginalView = originalView;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The value must be a Double between 0 and 1 and is scaled to a
                        // percentage: 0.37 becomes progress 37. An Integer value makes the cast
                        // throw ClassCastException.
                        Double value = (Double) content.get(contentKey);
                        ((MySlider) finalOriginalView).setProgress((int) (value * 100));
                    }
                });

            } else if (originalView instanceof CustomImageView && !(originalView instanceof Map)) {
                if (content.get(contentKey) == null) {
                    originalView.setVisibility(View.GONE);
                } else {
                    ((CustomImageView) originalView).setResource((String) content.get(contentKey));
                    // When "local_image" is true the resource is only stored and no blocking load
                    // is tried, which leaves the image to the observer.
                    if (content.get("local_image") != null) {
                        ((CustomImageView) originalView).setLocalImage((Boolean) content.get("local_image"));
                    }
                    if (content.get("local_image") == null || ((content.get("local_image") != null) && !(Boolean) content.get("local_image"))) {
                        Bitmap bmp = imgHunter.tryLoadImageToViewBlocking((CustomImageView) originalView, false);
                        if (bmp != null) {
                            ((CustomImageView) originalView).setImageBitmap(bmp);
                            imgObsv.unregisterImageView((CustomImageView) originalView);
                        }
                    }
                }

            } else if (originalView instanceof CustomViewPagerNew) {
                // The starting page comes from content, but a page remembered under "cvp-page"
                // takes precedence when the activity has a remember manager.
                Integer page = (Integer) content.get(getContentKeyForView("page", layout));
                if (activity.getRememberManager() != null) {
                    if (activity.getRememberManager().getData("cvp-page") != null) {
                        page = (Integer) activity.getRememberManager().getData("cvp-page");
                    }
                }
                JSArray childList = (JSArray) content.get(contentKey);
                if (childList != null) {
                    // Each list item becomes one page, built from the shared "childStyle" with the
                    // item as its own content and the same available size.
                    for (int i = 0; i < childList.size(); i++) {

                        JSObject childStyle = (JSObject) layout.get("childStyle");
                        View child = buildLayout(rootSize, childStyle, theme, (JSObject) childList.get(i), view);
                        addView(view, child, layout);
                        setPadding(child, childStyle);
                    }
                }
                // The remembered page is updated whether or not a starting page was chosen.
                if (page != null) {
                    ((CustomViewPagerNew) originalView).setCurrentItem(page);
                    ((CustomViewPagerNew) originalView).updateArrows(page);
                    ((CustomViewPagerNew) originalView).rememberPage();

                } else {
                    ((CustomViewPagerNew) originalView).rememberPage();
                }
            } else if (originalView instanceof CouponView) {
                ((CouponView) originalView).updateCoupon((JSObject) content.get(contentKey));
            } else if (originalView instanceof ViewGroup && content.get(contentKey) != null) {
                JSArray childList = (JSArray) content.get(contentKey);
                if (childList != null) {
                    for (int i = 0; i < childList.size(); i++) {
                        // Each item is built with the item itself as its content, so "@" keys
                        // inside childStyle refer to fields of the item, not of the parent's
                        // content. Padding from childStyle is applied again after the child has
                        // been added.
                        JSObject childStyle = (JSObject) layout.get("childStyle");
                        //render view and handle content
                        View child = buildLayout(rootSize, childStyle, theme, (JSObject) childList.get(i), view);
                        if (child == null) {
                            return; // would need to throw an exception but will not be reached
                        }
                        addView(view, child, layout);
                        setPadding(child, childStyle);
                    }
                }
            }
        }

        // An "action" given as "@key" is taken from content and attached after the view has been
        // filled.
        String actionKey = getContentKeyForView("action", layout);
        if (actionKey != null) {
            implementAction(view, layout, (JSObject) content.get(actionKey), false);
        }
    }


    /**
     * Only the listed widget classes take gravity. Values still starting with "@" are ignored
     * because they are unresolved references. Unknown names become LEFT through getGravity.
     */
    private void setGravity(View view, String gravity) {
        if (gravity != null && !gravity.startsWith("@")) {
            if (view instanceof ClickableLinksTextView) {
                ((ClickableLinksTextView) view).setGravity(getGravity(gravity));
            } else if (view instanceof ComboBox) {
                ((ComboBox) view).setGravity(getGravity(gravity));
            } else if (view instanceof Button) {
                ((Button) view).setGravity(getGravity(gravity));
            } else if (view instanceof CustomEditText) {
                ((CustomEditText) view).setGravity(getGravity(gravity));
            } else if (view instanceof RadioButton) {
                ((RadioButton) view).setGravity(getGravity(gravity));
            } else if (view instanceof DatePickerNative) {
                ((DatePickerNative) view).setGravity(getGravity(gravity));
            } else if (view instanceof ToggleView) {
                ((ToggleView) view).setGravity(getGravity(gravity));
            }
        }
    }

    private String getContentKeyForView(String key, JSObject layout) {
        String s = null;
        if (layout.get(key) != null && layout.get(key) instanceof String) {
            String reference = (String) layout.get(key);
            if (reference.startsWith("@")) {
                s = reference.substring(1, reference.length());
            }
        }
        return s;
    }

    /**
     * Picks a layout params class the parent understands, so that margins and gravity take effect.
     * Box and scroll views are FrameLayout-based and LinearLayouts need their own type. A null or
     * unmatched parent gets plain MarginLayoutParams. The 0x0 size is replaced later in
     * setDimensions.
     */
    private MarginLayoutParams getLayoutParamsFromView(View v) {
        if (v instanceof BorderDecorator) {
            v = ((BorderDecorator) v).getOriginalView();
        }
        return (v instanceof Box) ? new FrameLayout.LayoutParams(0, 0) :
                ((v instanceof RelativeLayout) ? new RelativeLayout.LayoutParams(0, 0) :
                        ((v instanceof LinearLayout) ? new LinearLayout.LayoutParams(0, 0) :
                                ((v instanceof CustomViewPagerNew) ? new FrameLayout.LayoutParams(0, 0) :
                                        ((v instanceof ScrollView) ? new FrameLayout.LayoutParams(0, 0) : new MarginLayoutParams(0, 0)))));
    }


    /**
     * Border and background come first because they may replace the view with a BorderDecorator.
     * Padding is then set on whatever is returned. Margins are filled into params before
     * setDimensions subtracts them from the size.
     */
    private View styleView(Size rootSize, View view, JSObject layout, JSObject content, JSObject theme, MarginLayoutParams params) {
        View styledView = styleBorderAndBackground(view, layout, theme);
        setPadding(styledView, layout);
        return setDimensions(rootSize, styledView, layout, content, setMargin(params, layout));

    }

    /**
     * Lays out the static "childs" in order. Each child gets this view's resolved size minus its
     * own margins: 400x700 with 10 px margins on all sides gives 380x680. Null entries are
     * skipped. The method returns the view it was given.
     */
    private View layoutChilds(View view, Size rootSize, JSObject layout, JSObject theme, JSObject content) throws UnknownViewException {
        Size viewSize = getSizeOfView(rootSize, layout, content, "width", "height");
        MarginLayoutParams mlp = (MarginLayoutParams) view.getLayoutParams();
        Size childSize = new Size(viewSize.getWidth() - mlp.leftMargin - mlp.rightMargin, viewSize.getHeight() - mlp.topMargin - mlp.bottomMargin);
        JSArray childs = (JSArray) layout.get("childs");
        if (childs != null) {
            for (int i = 0; i < childs.size(); i++) {
                if (childs.get(i) != null || childs.get(i) instanceof DummyView) {
                    // Inside a HeaderFooterLayout the first child gets the header height, the
                    // second gets the body size passed in, and the third the footer height.
                    // childSize persists between iterations, so any further child keeps the footer
                    // size.
                    if (view instanceof HeaderFooterLayout) {
                        if (i == 0) {
                            childSize = new Size(childSize.getWidth(), ((HeaderFooterLayout) view).getHeaderHeight());
                        } else if (i == 1) {
                            childSize = rootSize;
                        } else if (i == 2) {
                            childSize = new Size(childSize.getWidth(), ((HeaderFooterLayout) view).getFooterHeight());
                        }

                    }
                    //render view and handle content
                    View to_add = buildLayout(childSize, (JSObject) childs.get(i), theme, content, view);
                    if (to_add == null) {
                        return null; // would need to throw an exception but will not be reached
                    }
                    addView(view, to_add, layout);
                }
            }
        }
        return view;
    }

    private View getLayoutObject(Size rootSize, JSObject layout_obj, JSObject theme_obj) throws UnknownViewException {
        View view;
        // Type names are matched case-insensitively. A missing or unmatched type yields null,
        // which buildLayout turns into UnknownViewException.
        String type = (String) layout_obj.get("type");
        if (type == null) {
            view = null;
        } else {
            type = type.toLowerCase();
            if (type.equals("box")) {
                view = getBox(layout_obj);
            } else if (type.equals("dummyview")) {
                view = getDummyView();
            } else if (type.equals("vbox")) {
                view = getVBox(layout_obj);
            } else if (type.equals("hbox")) {
                view = getHBox();
            } else if (type.equals("dashboard")) {
                view = getDashboard(layout_obj);
            } else if (type.equals("headerfooterlayout")) {
                view = getHeaderFooterLayout(rootSize, layout_obj);
            } else if (type.equals("scrollview")) {
                view = getScrollView(layout_obj);
            } else if (type.equals("textview")) {
                view = getTextView(layout_obj, theme_obj);
            } else if (type.equals("textedit")) {
                view = getTextEdit(layout_obj, theme_obj);
            } else if (type.equals("adview")) {
                view = getAdView(layout_obj);
            } else if (type.equals("button")) {
                view = getButton(layout_obj, theme_obj);
            } else if (type.equals("imageview")) {
                view = getImageView(layout_obj);
            } else if (type.equals("map")) {
                view = getMap(layout_obj);
            } else if (type.equals("slider")) {
                view = getSlider(layout_obj);
            } else if (type.equals("datepicker")) {
                view = getDatePickerNative(layout_obj, theme_obj);
            } else if (type.equals("viewpager")) {
                view = getViewPager(layout_obj, theme_obj, rootSize);
            } else if (type.equals("couponview")) {
                view = getCouponView(layout_obj, theme_obj, rootSize);
            } else if (type.equals("checkbox")) {
                view = getCheckBox(layout_obj, theme_obj);
            } else if (type.equals("radiobutton")) {
                view = getRadioButton(layout_obj, theme_obj);
            } else if (type.equals("imagechooser")) {
                view = getImageChooser(layout_obj);
            } else if (type.equals("webview")) {
                view = getWebView(layout_obj);
            } else if (type.equals("combobox")) {
                view = getComboBox(layout_obj, theme_obj);
            } else if (type.equals("formslider")) {
                view = getFormSlider(layout_obj, theme_obj);
            } else if (type.equals("signatureview")) {
                view = getSignatureView(layout_obj, theme_obj);
            } else if (type.equals("toggleview")) {
                view = getToggleView(layout_obj, theme_obj);
            } else {
                view = null;
            }
        }
        return view;
    }

    /**
     * "border" is read as "top,right,bottom,left" in dp. Example: "2,0,2,0" at density 2.0 gives
     * top 4, right 0, bottom 4, left 0. A bordered view is wrapped in a BorderDecorator, and the
     * background goes to that wrapper together with the border.
     */
    private View styleBorderAndBackground(View view, JSObject layout_obj, JSObject theme_obj) {
        final Integer[] borders = parseValueSet((String) layout_obj.get("border"));
        if (borders != null) {
            int borderTop = dipToPx(borders[0]);
            int borderRight = dipToPx(borders[1]);
            int borderBottom = dipToPx(borders[2]);
            int borderLeft = dipToPx(borders[3]);

            Border b = new Border(borderLeft, borderTop, borderRight, borderBottom);

            // The border colour may be a literal colour or a theme key. A missing "border-radius"
            // gives a corner radius of 0.
            Object color = getThemeValue(layout_obj, theme_obj, "border-color");
            if (color != null) {
                b.setColor(Color.parseColor((String) color));
            }
            Integer radius = dipToPx((Integer) layout_obj.get("border-radius"));
            if (radius != null) {
                b.setCornerRadius(radius);
            } else {
                b.setCornerRadius(0);
            }
            view = new BorderDecorator(context, view);
            loadBackground(view, b, layout_obj, theme_obj);
        } else {
            loadBackground(view, null, layout_obj, theme_obj);
        }

        return view;
    }

    /**
     * Values are given as top,right,bottom,left, while View.setPadding expects
     * left,top,right,bottom, hence the index order 3,0,1,2. The padding is applied on the UI
     * thread.
     */
    private void setPadding(final View v, JSObject layout_obj) {
        final Integer[] paddings = parseValueSet((String) layout_obj.get("padding"));
        if (paddings != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    v.setPadding(dipToPx(paddings[3]), dipToPx(paddings[0]), dipToPx(paddings[1]), dipToPx(paddings[2]));
                }
            });
        }
    }

    /**
     * Margins use the same top,right,bottom,left order. They are written straight into params,
     * which are only installed later by setDimensions.
     */
    private MarginLayoutParams setMargin(MarginLayoutParams params, JSObject layout_obj) {
        Integer[] margins = parseValueSet((String) layout_obj.get("margin"));
        if (margins != null) {
            params.leftMargin = dipToPx(margins[3]);
            params.topMargin = dipToPx(margins[0]);
            params.rightMargin = dipToPx(margins[1]);
            params.bottomMargin = dipToPx(margins[2]);
        }
        return params;
    }

    /**
     * Resolves width and height against the available size. "N%" takes that share of the root and
     * accepts decimals; "Npx" is read as dp and scaled by screen density; any other value, such as
     * wrap_content, match_parent or an "@" key the content lacks, keeps the root's size, so
     * children of a wrap_content box resolve their percentages against it. On a 720 px wide root,
     * "50%" gives 360, and "48px" at density 2.0 gives 96.
     */
    private Size getSizeOfView(Size rootSize, JSObject layout_obj, JSObject content_obj, String width_key, String height_key) {
        String view_width = (String) layout_obj.get(width_key);
        String view_height = (String) layout_obj.get(height_key);
        if (view_width.startsWith("@")) {
            String key = getContentKeyForView("width", layout_obj);
            if (key != null && content_obj.get(key) != null) {
                view_width = (String) content_obj.get(key);
            }
        }
        if (view_height.startsWith("@")) {
            String key = getContentKeyForView("height", layout_obj);
            if (key != null && content_obj.get(key) != null) {
                view_height = (String) content_obj.get(key);
            }
        }
        int width = rootSize.getWidth();
        int height = rootSize.getHeight();
        if (view_width == null) {
            Log.e("Hups", layout_obj.toString());
        }
        // A percentage may have decimals and the result is truncated: "33.3%" of 300 gives 99.
        if (view_width.endsWith("%")) {
            view_width = view_width.substring(0, view_width.length() - 1);
            width = (int) ((Float.valueOf(view_width) / 100) * rootSize.getWidth());
        }

        if (view_height.endsWith("%")) {
            view_height = view_height.substring(0, view_height.length() - 1);
            height = (int) ((Float.valueOf(view_height) / 100) * rootSize.getHeight());
        }

        // The number before "px" must be an integer: "12.5px" throws NumberFormatException.
        if (view_width.endsWith("px")) {
            width = dipToPx(Integer.valueOf(view_width.substring(0, view_width.length() - 2)));
        }

        if (view_height.endsWith("px")) {
            height = dipToPx(Integer.valueOf(view_height.substring(0, view_height.length() - 2)));
        }
        return new Size(width, height);

    }

    /**
     * Installs layout params with the resolved size minus margins, so the margins and the view
     * together fill the requested share. Example: "50%" of 400 with margins 10+10 gives a width of
     * 180. "wrap_content" and "match_parent" (case ignored) replace the computed number. The "@"
     * references are resolved here a second time so those keywords can also come from content.
     */
    private View setDimensions(Size rootSize, View v, JSObject layout_obj, JSObject content_obj, final MarginLayoutParams params) {
        String view_width = (String) layout_obj.get("width");
        String view_height = (String) layout_obj.get("height");
        if (view_width.startsWith("@")) {
            String key = getContentKeyForView("width", layout_obj);
            if (key != null && content_obj.get(key) != null) {
                view_width = (String) content_obj.get(key);
            }
        }
        if (view_height.startsWith("@")) {
            String key = getContentKeyForView("height", layout_obj);
            if (key != null && content_obj.get(key) != null) {
                view_height = (String) content_obj.get(key);
            }
        }
        final Size s = getSizeOfView(rootSize, layout_obj, content_obj, "width", "height");
        params.width = s.getWidth() - params.rightMargin - params.leftMargin;
        params.height = s.getHeight() - params.topMargin - params.bottomMargin;
        if (view_width.toLowerCase().equals("wrap_content")) {
            params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        if (view_height.toLowerCase().equals("wrap_content")) {
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        if (view_width.toLowerCase().equals("match_parent")) {
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        if (view_height.toLowerCase().equals("match_parent")) {
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        }

        // For a square image, a wrap_content side copies the other side's computed size. When both
        // sides are wrap_content, both end up as WRAP_CONTENT.
        if (v instanceof CustomImageView && ((CustomImageView) v).isSquare()) {

            if (view_width.toLowerCase().equals("wrap_content")) {
                params.width = params.height;
            }
            if (view_height.toLowerCase().equals("wrap_content")) {
                params.height = params.width;
            }

        }
        if (v instanceof BorderDecorator && (((BorderDecorator) v).getOriginalView() instanceof CustomImageView) && ((CustomImageView) ((BorderDecorator) v).getOriginalView()).isSquare()) {
            if (view_width.toLowerCase().equals("wrap_content")) {
                params.width = params.height;
            }
            if (view_height.toLowerCase().equals("wrap_content")) {
                params.height = params.width;
            }
        }
        v.setLayoutParams(params);

        return v;
    }

    /**
     * Installs a touch listener that draws the pressed state and runs the action when a touch is
     * released. It replaces any touch listener already on the view. A "close" method also tags the
     * view "backBtn", which overwrites any earlier tag on it. The colour of a clickable text view
     * is captured once here so it can be restored after each press.
     */
    private void implementAction(View view, JSObject layout_obj, final JSObject action_obj, boolean isChild) {
        if (action_obj != null) {
            if (action_obj.get("method").equals("close")) {
                view.setTag("backBtn");
            }
            int tc = 0;
            View ov = view;
            if (view instanceof BorderDecorator) {
                ov = ((BorderDecorator) view).getOriginalView();
            }
            final View originalView = ov;
            if (originalView instanceof ClickableLinksTextView) {
                tc = ((ClickableLinksTextView) originalView).getCurrentTextColor();
            }
            final int txtColor = tc;
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    boolean ret = false;
                    // On press the original background is stored once per view hashCode. A "check"
                    // action whose item is not checked keeps its original background on press;
                    // every other action shows the pressed background.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        String checkedID = null;
                        if (mBackgroundManager.getBackgroundOfView(v.hashCode()) == null) {
                            mBackgroundManager.rememberBackgroundOfView(v.hashCode(), v.getBackground());
                        }
                        Drawable clickBG;
                        if (action_obj.get("method").equals("check")) {
                            checkedID = (String) action_obj.get("id");
                        }
                        if (checkedID != null && !mForm.isChecked(checkedID)) {
                            clickBG = mBackgroundManager.getBackgroundOfView(v.hashCode());
                        } else {
                            clickBG = mClickColorHelper.getClickBackground(mBackgroundManager.getBackgroundOfView(v.hashCode()));
                        }

                        if (v.getBackground() != null) {
                            if (v instanceof BorderDecorator) {
                                ((BorderDecorator) v).setDecorInfo(((BorderDecorator) v).getBorder(), clickBG);
                                ((BorderDecorator) v).updateBackground();
                            } else {
                                setBackground(v, clickBG);
                            }
                        }
                        if (originalView instanceof ClickableLinksTextView) {
                            ((ClickableLinksTextView) originalView).setTextColor(mClickColorHelper.getClickColor(txtColor));
                        }

                        // A new background drawable can bring its own padding, so the layout
                        // padding is applied again after each background change.
                        setPadding(v, layout_obj);
                        ret = true;

                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        // While the activity reports more than one pointer, a release only stores
                        // this event's pointer count and does not run the action.
                        if (MainActivity.getCurrentPointerCount() > 1) {
                            MainActivity.setCurrentPointerCount(event.getPointerCount());
                            ret = true;
                        } else {
                            Rect rect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                            // Event coordinates are relative to the view, so the view's position
                            // is added before testing against its bounds in the parent. Example: a
                            // view at left 100, top 50 touched at 20,10 tests the point 120,60.
                            boolean pointer_in_bounds = rect.contains(view.getLeft() + (int) event.getX(), view.getTop() + (int) event.getY());
                            if (originalView instanceof ClickableLinksTextView) {
                                ((ClickableLinksTextView) originalView).setTextColor(txtColor);
                            }
                            View.OnTouchListener l = actionParser.parseAction(action_obj);
                            // On release a "check" item shows the state it is about to switch to,
                            // because the action runs after this: a checked item returns to its
                            // original background and an unchecked one takes the pressed
                            // background.
                            if (action_obj.get("method").equals("check") && pointer_in_bounds) {
                                if (mBackgroundManager.getBackgroundOfView(v.hashCode()) == null) {
                                    mBackgroundManager.rememberBackgroundOfView(v.hashCode(), v.getBackground());
                                }
                                Drawable clickBG;
                                String checkedID = (String) action_obj.get("id");
                                if (checkedID != null && mForm.isChecked(checkedID)) {
                                    clickBG = mBackgroundManager.getBackgroundOfView(v.hashCode());
                                } else {
                                    clickBG = mClickColorHelper.getClickBackground(mBackgroundManager.getBackgroundOfView(v.hashCode()));
                                }
                                if (v.getBackground() != null) {
                                    if (v instanceof BorderDecorator) {
                                        ((BorderDecorator) v).setDecorInfo(((BorderDecorator) v).getBorder(), clickBG);
                                        ((BorderDecorator) v).updateBackground();
                                    } else {
                                        setBackground(v, clickBG);
                                    }
                                }
                            }

                            setPadding(v, layout_obj);
                            if (!pointer_in_bounds) {
                                ret = true;
                            } else {
                                // The listener produced by parseAction runs only when the release
                                // is inside the bounds. The event is consumed either way.
                                if (l != null) {
                                    l.onTouch(v, event);
                                }
                                ret = true;
                            }
                        }
                    } else if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_MOVE) {
                        // A move restores the background just as a cancel does, so any finger
                        // movement ends the pressed look, but a later release inside the bounds
                        // still runs the action. For "check" items the current checked state
                        // decides which background is shown.
                        if (action_obj.get("method").equals("check")) {
                            if (mBackgroundManager.getBackgroundOfView(v.hashCode()) == null) {
                                mBackgroundManager.rememberBackgroundOfView(v.hashCode(), v.getBackground());
                            }
                            Drawable clickBG;
                            String checkedID = (String) action_obj.get("id");
                            if (checkedID != null && !mForm.isChecked(checkedID)) {
                                clickBG = mBackgroundManager.getBackgroundOfView(v.hashCode());
                            } else {
                                clickBG = mClickColorHelper.getClickBackground(mBackgroundManager.getBackgroundOfView(v.hashCode()));
                            }
                            if (v.getBackground() != null) {
                                if (v instanceof BorderDecorator) {
                                    ((BorderDecorator) v).setDecorInfo(((BorderDecorator) v).getBorder(), clickBG);
                                    ((BorderDecorator) v).updateBackground();
                                } else {
                                    setBackground(v, clickBG);
                                }
                            }
                        } else {
                            if (v instanceof BorderDecorator) {
                                ((BorderDecorator) v).setDecorInfo(((BorderDecorator) v).getBorder(), mBackgroundManager.getBackgroundOfView(v.hashCode()));
                                ((BorderDecorator) v).updateBackground();
                            } else {
                                setBackground(v, mBackgroundManager.getBackgroundOfView(v.hashCode()));
                            }
                        }
                        if (originalView instanceof ClickableLinksTextView) {
                            ((ClickableLinksTextView) originalView).setTextColor(txtColor);
                        }

                        setPadding(v, layout_obj);
                        ret = true;
                    }
                    return ret;
                }
            });
        }
    }


    /**
     * Attaches the child on the UI thread; children of a BorderDecorator go through its own add
     * method. The parent node's "gravity" is copied into the child's LinearLayout or FrameLayout
     * params, and other params types keep their own gravity.
     */
    private void addView(View v, View to_add, JSObject json_obj) {
        final View finalV = v;
        final View finalTo_add = to_add;
        final JSObject finalJsonObj = json_obj;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!(finalV instanceof BorderDecorator)) {
                    ((ViewGroup) finalV).addView(finalTo_add);
                } else {
                    ((BorderDecorator) finalV).add(finalTo_add);
                }
                if (finalJsonObj.get("gravity") != null && finalTo_add.getLayoutParams() != null) {
                    if (finalTo_add.getLayoutParams() instanceof LinearLayout.LayoutParams) {
                        ((LinearLayout.LayoutParams) finalTo_add.getLayoutParams()).gravity = getGravity((String) finalJsonObj.get("gravity"));
                    } else if (finalTo_add.getLayoutParams() instanceof FrameLayout.LayoutParams) {
                        ((FrameLayout.LayoutParams) finalTo_add.getLayoutParams()).gravity = getGravity((String) finalJsonObj.get("gravity"));
                    } else if (finalTo_add.getLayoutParams() instanceof FrameLayout.LayoutParams) {
                        ((FrameLayout.LayoutParams) finalTo_add.getLayoutParams()).gravity = getGravity((String) finalJsonObj.get("gravity"));
                    }
                }
            }
        });

    }

    /**
     * A string value is looked up as a theme key and used unchanged if the theme lacks it:
     * "primary" yields the theme's entry, while "#ff0000" normally stays as it is. An object value
     * such as a gradient is returned as it is.
     */
    private Object getThemeValue(JSObject node, JSObject theme, String key) {
        Object theme_key = node.get(key);
        if (theme_key == null) {
            theme_key = null;
        } else if (!(theme_key instanceof JSObject)) {
            Object val = theme.get((String) theme_key);
            if (val != null) {
                theme_key = val;
            }
        }
        return theme_key;
    }

    private void loadBackground(final View view, final Border border, final JSObject node, JSObject theme) {
        getBackgroundDrawable(view, border, node, theme);
    }

    /**
     * A bordered view gets the drawable together with its border as decor info. For any other
     * view, setBackground ignores a null drawable and leaves the current background in place.
     */
    private void onBackgroundDrawableLoaded(View view, Border border, Drawable backgroundDrawable) {
        if (view instanceof BorderDecorator) {
            ((BorderDecorator) view).setDecorInfo(border, backgroundDrawable);
        } else {
            setBackground(view, backgroundDrawable);
        }
    }

    /**
     * A background can take three forms. A "#" string becomes a solid colour. Any other string is
     * an image resource, tried with a blocking load first and then loaded asynchronously, in which
     * case the background is applied later and a failure leaves none. An object is a gradient
     * built from "startColor", "endColor" and "orientation".
     */
    private void getBackgroundDrawable(final View view, final Border border, JSObject node, JSObject theme) {
        Object background = getThemeValue(node, theme, "background");
        if (background == null) {
            onBackgroundDrawableLoaded(view, border, null);
        } else if (background instanceof String) {
            if (((String) background).startsWith("#")) {
                ShapeDrawable d = new ShapeDrawable();
                d.getPaint().setColor(Color.parseColor((String) background));
                onBackgroundDrawableLoaded(view, border, d);
            } else {
                CustomImageView iv = new CustomImageView(context);
                iv.setResource((String) background);
                iv.setLocalImage(false);
                Bitmap bmp = imgHunter.tryLoadImageToViewBlocking(iv, false);
                if (bmp != null) {
                    Drawable bitmap = new BitmapDrawableNoMinimumSize(context.getResources(), bmp);
                    onBackgroundDrawableLoaded(view, border, bitmap);
                } else {
                    imgHunter.loadImage(iv, new ImageHunter.ImageLoadListener() {
                        @Override
                        public void onImageLoaded(String resource, Bitmap bmp, ImageHuntTask task) {
                            Drawable bitmap = new BitmapDrawableNoMinimumSize(context.getResources(), bmp);
                            onBackgroundDrawableLoaded(view, border, bitmap);
                        }

                        @Override
                        public void onError(String resource, Exception e, ImageHuntTask task) {

                        }
                    });
                }
            }
        } else if (background instanceof JSObject) {

            JSObject gradient_info = (JSObject) background;
            int start_color = Color.parseColor((String) (gradient_info.get("startColor")));
            int stop_color = Color.parseColor((String) (gradient_info.get("endColor")));

            GradientDrawable.Orientation orientation = getOrientation((String) gradient_info.get("orientation"));
            GradientDrawable gd = new CustomGradientDrawable(orientation, new int[]{start_color, stop_color});
            onBackgroundDrawableLoaded(view, border, gd);
        }
    }

    /**
     * Converts dp to pixels by adding 0.5 and truncating. Example: 7 dp at density 1.5 gives 10.5
     * + 0.5 = 11. Truncation goes toward zero, so -3 dp at density 1.0 gives -2. A null input
     * returns null.
     */
    private Integer dipToPx(Integer dip) {
        if (dip == null) return null;
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return (int) ((float) dip * metrics.density + 0.5);
    }

    public LinearLayout getVBox(JSObject layout_obj) {
        VBox ret = new VBox(context);
        // "expandChilds" must be a Boolean, because the unboxing cast throws for any other type.
        if (layout_obj.get("expandChilds") != null) {
            if ((boolean) layout_obj.get("expandChilds")) {
                ret.setExpandChilds(true);
            }
        }
        return ret;
    }

    public FrameLayout getBox(JSObject layout_obj) {
        Box b = new Box(context);
        // On the Box itself, "gravity" sets only the foreground gravity. Children receive the same
        // gravity through their layout params in addView.
        if (layout_obj.get("gravity") != null) {
            b.setForegroundGravity(getGravity((String) layout_obj.get("gravity")));
        }
        return b;
    }


    public LinearLayout getHBox() {
        return new HBox(context);
    }


    public DashboardHBox getDashboard(JSObject json_obj) {
        DashboardHBox dl = new DashboardHBox(context);
        // "childsPerRow" must be an Integer when it is present.
        if (json_obj.get("childsPerRow") != null) {
            dl.setChildsPerRow((Integer) json_obj.get("childsPerRow"));
        }
        return dl;
    }

    public Map getMap(JSObject json_obj) {
        // The map is registered for image loading right away. A literal "content" image starts
        // loading now, with a blocking ImageHunter load if LocalDataProvider fails. An "@"
        // reference is left to handleContent.
        final Map iv = new Map(context);
        imgObsv.registerImageView(iv);

        if (json_obj.get("content") != null && !((String) json_obj.get("content")).startsWith("@")) {
            iv.setResource((String) json_obj.get("content"));
            iv.setLocalImage(false);
            LocalDataProvider ldp = new LocalDataProvider(activity);
            ldp.loadMap(iv.getResource(), new DataProvider.OnImageLoadedListener() {
                @Override
                public void onImageLoaded(Bitmap bmp) {
                    if (bmp != null) {
                        iv.setImageBitmap(bmp);
                        imgObsv.unregisterImageView(iv);
                    }

                }

                @Override
                public void onException(Exception e) {
                    Bitmap bmp = imgHunter.tryLoadImageToViewBlocking(iv, false);
                    if (bmp != null) {
                        iv.setImageBitmap(bmp);
                        imgObsv.unregisterImageView(iv);
                    }
                }
            });
        }
        return iv;

    }

    /**
     * Nothing is read from the node here. handleContent sets the progress from content.
     */
    public MySlider getSlider(JSObject json_obj) {
        MySlider sl = new MySlider(context);

        return sl;

    }


    public View getAdView(JSObject json_obj) {
        AdView ads = new AdView(context);
        // The data provider is cast to NewRESTDataProvider, so building an ad view with any other
        // provider throws ClassCastException.
        ads.init((NewRESTDataProvider) mDataProvider, activity);
        if (json_obj.get("effect") != null) {
            ads.setEffect((String) json_obj.get("effect"));
        }
        return ads;
    }


    public ComboBox getComboBox(JSObject jsonObject, JSObject theme_obj) {
        ComboBox cb = new ComboBox(context);

        if (jsonObject.get("content") != null && jsonObject.get("content") instanceof JSArray) {
            JSArray items = (JSArray) jsonObject.get("content");
            String[] list = new String[items.size()];
            for (int i = 0; i < items.size(); i++) {
                list[i] = (String) items.get(i);
            }
            cb.init(list, activity);
        }
        if (jsonObject.get("description") != null && !((String) jsonObject.get("description")).startsWith("@")) {
            cb.setDescription((String) jsonObject.get("description"));
        }
        // The tag and visibility are set only for a literal id. The lookup key below is built in
        // every case and is used to restore the selection.
        if (jsonObject.get("id") != null && !((String) jsonObject.get("id")).startsWith("@")) {
            cb.setTag(FormularHandler.generateKey(currentOpenRequest, (String) jsonObject.get("id")));
            FormularHandler.getInstance().registerVisible(currentOpenRequest, (String) jsonObject.get("id"));
        }
        final String id = FormularHandler.generateKey(currentOpenRequest, (String) jsonObject.get("id"));
        // A numeric "default" index is used only when no value has been stored yet. A stored value
        // then replaces the text shown.
        if (jsonObject.get("default") != null && !(jsonObject.get("default") instanceof String) && FormularHandler.getInstance().getContent(id) == null) {

            cb.setDefault((Integer) jsonObject.get("default"));
        }
        if (FormularHandler.getInstance().getContent(id) != null) {
            cb.setText((String) FormularHandler.getInstance().getContent(id));
        }
        if (jsonObject.get("textstyle") != null) {
            String style = (String) jsonObject.get("textstyle");
            if (style.toLowerCase().equals("bold")) {
                cb.setTypeface(null, android.graphics.Typeface.BOLD);
            } else if (style.toLowerCase().equals("italic")) {
                cb.setTypeface(null, android.graphics.Typeface.ITALIC);
            } else if (style.toLowerCase().equals("bold_italic")) {
                cb.setTypeface(null, android.graphics.Typeface.BOLD_ITALIC);
            }
        }
        // "textsize" is either a number in sp or a theme key, and defaults to 12. "textcolor" and
        // "linktextcolor" are either "#" colours or theme keys; the text colour defaults to black.
        if (jsonObject.get("textsize") != null) {
            if (jsonObject.get("textsize") instanceof Number) {
                cb.setTextSize(Float.valueOf("" + jsonObject.get("textsize")));
            } else if (jsonObject.get("textsize") instanceof String) {
                cb.setTextSize(Float.valueOf("" + theme_obj.get((String) jsonObject.get("textsize"))));
            }
        } else {
            cb.setTextSize(12);
        }
        if (jsonObject.get("textcolor") != null) {
            if (jsonObject.get("textcolor").toString().startsWith("#")) {
                cb.setTextColor(Color.parseColor(jsonObject.get("textcolor").toString()));
            } else {
                cb.setTextColor(Color.parseColor((String) theme_obj.get((String) jsonObject.get("textcolor"))));
            }
        } else {
            cb.setTextColor(Color.BLACK);
        }
        if (jsonObject.get("linktextcolor") != null) {
            if (jsonObject.get("linktextcolor").toString().startsWith("#")) {
                cb.setLinkTextColor(Color.parseColor(jsonObject.get("linktextcolor").toString()));
            } else {
                cb.setLinkTextColor(Color.parseColor((String) theme_obj.get((String) jsonObject.get("linktextcolor"))));
            }
        }
        if (jsonObject.get("gravity") != null && jsonObject.get("gravity") instanceof String) {
            setGravity(cb, (String) jsonObject.get("gravity"));
        }
        return cb;
    }

    // GET WEB_VIEW
    public WebView getWebView(JSObject json_obj) {
        // The view becomes the activity's current web view. JavaScript, script-opened windows and
        // zoom are enabled, with the on-screen zoom buttons hidden.
        WebView wv = new WebView(activity);
        activity.setCurrentWebview(wv);
        wv.getSettings().setJavaScriptEnabled(true);
        wv.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        wv.getSettings().setSupportMultipleWindows(true);
        wv.getSettings().setSupportZoom(true);
        wv.getSettings().setBuiltInZoomControls(true);
        wv.getSettings().setDisplayZoomControls(false);

        wv.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // The activity's loading indicator is shown when a page starts and hidden once
                // progress passes 10%, when the page finishes, or on a page or SSL error.
                if (newProgress > 10) {
                    activity.hideLoading();
                }
            }
        });
        wv.setWebViewClient(new WebViewClient() {


            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                super.onReceivedSslError(view, handler, error);
                activity.hideLoading();
            }


            public void onPageCommitVisible(WebView view, String url) {
                super.onPageCommitVisible(view, url);
            }


            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                activity.showLoading();
            }

            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                activity.hideLoading();
            }


            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);

            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                activity.hideLoading();
            }

            // Every link is loaded in the same WebView, and returning true tells WebView the URL
            // has been handled.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }

        });
        if (json_obj.get("content") != null) {
            final String con = (String) json_obj.get("content");
            // A URL starts a load. Anything else, "@" references included, is rendered as inline
            // HTML, and handleContent loads the content value for a reference later.
            if (con.startsWith("@") || (!con.startsWith("http") && !con.startsWith("www"))) {

                wv.loadData(con, "text/html; charset=utf-8", "UTF-8");

            } else {
                wv.loadUrl((String) json_obj.get("content"));
            }
        }


        return wv;
    }

    // GET IMAGECHOOSER
    public ImageChooser getImageChooser(JSObject json_obj) {
        // A literal "image" becomes both the standard image and the resource, and is loaded with a
        // blocking call unless "local_image" is true. A value stored for the id afterwards
        // replaces it as a local image.
        ImageChooser iiv = new ImageChooser(context);
        iiv.setContext(activity);
        if (json_obj.get("id") != null && !String.valueOf(json_obj.get("id")).startsWith("@")) {
            iiv.setTag(FormularHandler.generateKey(currentOpenRequest, (String) json_obj.get("id")));
            FormularHandler.getInstance().registerVisible(currentOpenRequest, (String) json_obj.get("id"));
        }
        iiv.setDescription((String) json_obj.get("description"));
        imgObsv.registerImageView(iiv);

        if (json_obj.get("square") != null) {
            if ((boolean) json_obj.get("square")) {
                iiv.setSquare(true);
            }
        }
        if (json_obj.get("dialog_text") != null) {
            iiv.setDialogText((String) json_obj.get("dialog_text"));
        }
        if (json_obj.get("dialog_title") != null) {
            iiv.setDialogTitle((String) json_obj.get("dialog_title"));
        }
        if (json_obj.get("local_image") != null) {
            iiv.setLocalImage((Boolean) json_obj.get("local_image"));
        }
        if (json_obj.get("image") != null) {
            iiv.setStandardImage((String) json_obj.get("image"));

            iiv.setResource((String) json_obj.get("image"));
            if (json_obj.get("local_image") == null || ((json_obj.get("local_image") != null) && !(Boolean) json_obj.get("local_image"))) {
                if (json_obj.get("image") != null && !((String) json_obj.get("image")).startsWith("@")) {
                    iiv.setResource((String) json_obj.get("image"));
                    iiv.setLocalImage(false);
                    Bitmap bmp = imgHunter.tryLoadImageToViewBlocking(iiv, false);
                    if (bmp != null) {
                        iiv.setImageBitmap(bmp);
                        imgObsv.unregisterImageView(iiv);
                    }
                }
            }
        }
        final String id = FormularHandler.generateKey(currentOpenRequest, (String) json_obj.get("id"));
        String content = (String) FormularHandler.getInstance().getContent(id);
        if (content != null) {
            iiv.setResource(content);
            iiv.setLocalImage(true);
            Bitmap bmp = imgHunter.tryLoadImageToViewBlocking(iiv, false);
            if (bmp != null) {
                iiv.setImageBitmap(bmp);
                imgObsv.unregisterImageView(iiv);
            }
        }


        return iiv;
    }

    // GET IMAGEVIEW
    public CustomImageView getImageView(JSObject json_obj) {
        // The crop mode is taken only from a string value. A literal, non-local "content" image is
        // loaded with a blocking call; after a successful load the view is removed from the image
        // observer.
        CustomImageView iiv = new CustomImageView(context);
        if (json_obj.get("crop") != null && json_obj.get("crop") instanceof String) {
            iiv.setCrop((String) json_obj.get("crop"));
        }
        imgObsv.registerImageView(iiv);

        if (json_obj.get("square") != null) {
            if ((boolean) json_obj.get("square")) {
                iiv.setSquare(true);
            }
        }
        if (json_obj.get("local_image") != null) {
            iiv.setLocalImage((Boolean) json_obj.get("local_image"));
        }
        if (json_obj.get("content") != null) {
            iiv.setResource((String) json_obj.get("content"));
            if (json_obj.get("local_image") == null || ((json_obj.get("local_image") != null) && !(Boolean) json_obj.get("local_image"))) {
                if (json_obj.get("content") != null && !((String) json_obj.get("content")).startsWith("@")) {
                    iiv.setResource((String) json_obj.get("content"));
                    iiv.setLocalImage(false);
                    Bitmap bmp = imgHunter.tryLoadImageToViewBlocking(iiv, false);
                    if (bmp != null) {
                        iiv.setImageBitmap(bmp);
                        imgObsv.unregisterImageView(iiv);
                    }
                }
            }
        }
        return iiv;
    }


    /**
     * A null drawable is ignored, so the old background stays. Versions older than Jelly Bean use
     * the older setBackgroundDrawable.
     */
    @SuppressLint("NewApi")
    public void setBackground(View view, Drawable d) {
        if (d != null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                view.setBackgroundDrawable(d);
            } else {
                view.setBackground(d);
            }

            view.invalidate();
        }
    }

    // GET BUTTON
    public Button getButton(JSObject json_obj, JSObject theme_obj) {
        Button btn = new Button(context);

        if (json_obj.get("content") != null) {
            btn.setText((String) json_obj.get("content"));
        }
        if (json_obj.get("textsize") != null) {
            if (json_obj.get("textsize") instanceof Number) {
                btn.setTextSize(Float.valueOf("" + json_obj.get("textsize")));
            } else if (json_obj.get("textsize") instanceof String) {
                btn.setTextSize(Float.valueOf("" + theme_obj.get((String) json_obj.get("textsize"))));
            }
        } else {
            btn.setTextSize(12);
        }
        // For buttons, "textcolor" must be a theme key. A literal "#" colour is looked up in the
        // theme like any other key.
        if (json_obj.get("textcolor") != null) {
            btn.setTextColor(Color.parseColor((String) theme_obj.get((String) json_obj.get("textcolor"))));
        }
        if (json_obj.get("gravity") != null && json_obj.get("gravity") instanceof String) {
            setGravity(btn, (String) json_obj.get("gravity"));
        }
        return btn;
    }

    /**
     * The form slider is created with the activity and takes nothing from the node.
     */
    public FormSlider getFormSlider(JSObject json_obj, JSObject theme_obj) {
        FormSlider fs = new FormSlider(activity);
        return fs;
    }

    /**
     * The signature view is created with the activity and takes nothing from the node.
     */
    public SignatureView getSignatureView(JSObject json_obj, JSObject theme_obj) {
        SignatureView signatureView = new SignatureView(activity);
        return signatureView;
    }

    /**
     * HTML in a literal "content" is parsed with EvlaliaTagHandler. A theme text size that is
     * not numeric falls back to 12 sp, and text colour defaults to black.
     */
    public TextView getTextView(JSObject json_obj, JSObject theme_obj) {
        ClickableLinksTextView tv = new ClickableLinksTextView(activity);
        if (json_obj.get("content") != null && !((String) json_obj.get("content")).startsWith("@")) {
            tv.setText(Html.fromHtml((String) json_obj.get("content"), null, new EvlaliaTagHandler()));
        }
        if (json_obj.get("textstyle") != null) {
            String style = (String) json_obj.get("textstyle");
            if (style.toLowerCase().equals("bold")) {
                tv.setTypeface(null, android.graphics.Typeface.BOLD);
            } else if (style.toLowerCase().equals("italic")) {
                tv.setTypeface(null, android.graphics.Typeface.ITALIC);
            } else if (style.toLowerCase().equals("bold_italic")) {
                tv.setTypeface(null, android.graphics.Typeface.BOLD_ITALIC);
            }
        }
        if (json_obj.get("textsize") != null) {
            if (json_obj.get("textsize") instanceof Number) {
                tv.setTextSize(Float.valueOf("" + json_obj.get("textsize")));
            } else if (json_obj.get("textsize") instanceof String) {
                try {
                    tv.setTextSize(Float.valueOf("" + theme_obj.get((String) json_obj.get("textsize"))));
                } catch (NumberFormatException e) {
                    tv.setTextSize(12);
                }
            }

        } else {
            tv.setTextSize(12);
        }
        if (json_obj.get("textcolor") != null) {
            if (json_obj.get("textcolor").toString().startsWith("#")) {
                tv.setTextColor(Color.parseColor(json_obj.get("textcolor").toString()));
            } else {
                tv.setTextColor(Color.parseColor((String) theme_obj.get((String) json_obj.get("textcolor"))));
            }
        } else {
            tv.setTextColor(Color.BLACK);
        }
        if (json_obj.get("linktextcolor") != null) {
            if (json_obj.get("linktextcolor").toString().startsWith("#")) {
                tv.setLinkTextColor(Color.parseColor(json_obj.get("linktextcolor").toString()));
            } else {
                tv.setLinkTextColor(Color.parseColor((String) theme_obj.get((String) json_obj.get("linktextcolor"))));
            }
        }
        if (json_obj.get("gravity") != null && json_obj.get("gravity") instanceof String) {
            setGravity(tv, (String) json_obj.get("gravity"));
        }
        return tv;
    }

    /**
     * Styled like the text view, except that a theme text size that is not numeric is not caught
     * here.
     */
    public ToggleView getToggleView(JSObject json_obj, JSObject theme_obj) {
        ToggleView tv = new ToggleView(activity);
        if (json_obj.get("content") != null && !((String) json_obj.get("content")).startsWith("@")) {
            tv.setText(Html.fromHtml((String) json_obj.get("content"), null, new EvlaliaTagHandler()));
        }
        if (json_obj.get("textstyle") != null) {
            String style = (String) json_obj.get("textstyle");
            if (style.toLowerCase().equals("bold")) {
                tv.setTypeface(null, android.graphics.Typeface.BOLD);
            } else if (style.toLowerCase().equals("italic")) {
                tv.setTypeface(null, android.graphics.Typeface.ITALIC);
            } else if (style.toLowerCase().equals("bold_italic")) {
                tv.setTypeface(null, android.graphics.Typeface.BOLD_ITALIC);
            }
        }
        if (json_obj.get("textsize") != null) {
            if (json_obj.get("textsize") instanceof Number) {
                tv.setTextSize(Float.valueOf("" + json_obj.get("textsize")));
            } else if (json_obj.get("textsize") instanceof String) {
                tv.setTextSize(Float.valueOf("" + theme_obj.get((String) json_obj.get("textsize"))));
            }
        } else {
            tv.setTextSize(12);
        }
        if (json_obj.get("textcolor") != null) {
            if (json_obj.get("textcolor").toString().startsWith("#")) {
                tv.setTextColor(Color.parseColor(json_obj.get("textcolor").toString()));
            } else {
                tv.setTextColor(Color.parseColor((String) theme_obj.get((String) json_obj.get("textcolor"))));
            }
        } else {
            tv.setTextColor(Color.BLACK);
        }
        if (json_obj.get("linktextcolor") != null) {
            if (json_obj.get("linktextcolor").toString().startsWith("#")) {
                tv.setLinkTextColor(Color.parseColor(json_obj.get("linktextcolor").toString()));
            } else {
                tv.setLinkTextColor(Color.parseColor((String) theme_obj.get((String) json_obj.get("linktextcolor"))));
            }
        }
        if (json_obj.get("gravity") != null && json_obj.get("gravity") instanceof String) {
            setGravity(tv, (String) json_obj.get("gravity"));
        }
        return tv;
    }

    // GET TEXTEDIT
    public CustomEditText getTextEdit(JSObject json_obj, JSObject theme_obj) {
        FormularHandler formHandler = FormularHandler.getInstance();
        // The field is inflated from R.layout.textedit. Its form id and any stored text are taken
        // from the literal "id" before the tag is set.
        CustomEditText et = (CustomEditText) LayoutInflater.from(context).inflate(R.layout.textedit, null);
        et.setFormID(FormularHandler.generateKey(currentOpenRequest, (String) json_obj.get("id")));
        if (formHandler.getContent(currentOpenRequest, (String) json_obj.get("id")) != null) {
            et.setText((String) formHandler.getContent(currentOpenRequest, (String) json_obj.get("id")));
        }
        if (json_obj.get("id") != null && !((String) json_obj.get("id")).startsWith("@")) {
            et.setTag(FormularHandler.generateKey(currentOpenRequest, (String) json_obj.get("id")));
            FormularHandler.getInstance().registerVisible(currentOpenRequest, (String) json_obj.get("id"));
        }
        if (json_obj.get("content") != null && !((String) json_obj.get("content")).startsWith("@")) {
            et.setHint((String) json_obj.get("content"));
        }
        if (json_obj.get("persistent") != null) {
            if (json_obj.get("persistent") instanceof Boolean) {
                if ((Boolean) json_obj.get("persistent")) {
                    et.setPersistent(true);
                }
            }
        }
        if (json_obj.get("description") != null) {
            et.setDescription((String) json_obj.get("description"));
        }
        mForm.registerEditText(et);
        et.setCursorVisible(true);
        if (json_obj.get("input_required") != null) {
            et.setRequired((Boolean) json_obj.get("input_required"));
        }
        if (json_obj.get("input_regex") != null) {
            et.setRegex((String) json_obj.get("input_regex"));
        }
        if (json_obj.get("regex_message") != null) {
            et.setRegex_message((String) json_obj.get("regex_message"));
        }
        if (json_obj.get("input_required_message") != null) {
            et.setInputRequiredMessage((String) json_obj.get("input_required_message"));
        }
        // Multiline fields show five lines, and the Enter key inserts a line break instead of
        // triggering an editor action. All other fields are single-line.
        if (json_obj.get("multiline") != null && (boolean) json_obj.get("multiline")) {
            et.setLines(5);
            et.setSingleLine(false);
            et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            et.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
            et.setVerticalScrollBarEnabled(true);

        } else {
            et.setLines(1);
            et.setSingleLine(true);
        }
        if (json_obj.get("textsize") != null) {
            if (json_obj.get("textsize") instanceof Number) {
                et.setTextSize(Float.valueOf("" + json_obj.get("textsize")));
            } else if (json_obj.get("textsize") instanceof String) {
                et.setTextSize(Float.valueOf("" + theme_obj.get((String) json_obj.get("textsize"))));
            }
        } else {
            et.setTextSize(12);
        }
        // "textcolor" is a theme key here and sets both the text and hint colours. Without it only
        // the text turns black.
        if (json_obj.get("textcolor") != null) {
            et.setTextColor(Color.parseColor((String) theme_obj.get((String) json_obj.get("textcolor"))));
            et.setHintTextColor(Color.parseColor((String) theme_obj.get((String) json_obj.get("textcolor"))));
        } else {
            et.setTextColor(Color.BLACK);
        }
        if (json_obj.get("gravity") != null && json_obj.get("gravity") instanceof String) {
            setGravity(et, (String) json_obj.get("gravity"));
        }
        // "secure" masks the input as a password.
        if (json_obj.get("secure") != null) {
            if ((boolean) json_obj.get("secure")) {
                et.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
        }
        return et;
    }

    /**
     * "headerHeight" must be present, while "footerHeight" is optional and defaults to 0. Both
     * take an integer "N%" of the root height or "Npx" in dp. Example: root 1000 and "15%" gives
     * 150; "56px" at density 2.0 gives 112. Any other form gives 0.
     */
    public ViewGroup getHeaderFooterLayout(Size rootSize, JSObject json_obj) {
        HeaderFooterLayout hfl = new HeaderFooterLayout(context);
        String headerHeight = (String) json_obj.get("headerHeight");
        String footerHeight = (String) json_obj.get("footerHeight");
        int height_of_header = 0;
        int height_of_footer = 0;
        if (headerHeight.endsWith("%")) {
            height_of_header = (int) ((rootSize.getHeight() * Integer.parseInt(headerHeight.substring(0, headerHeight.length() - 1))) / 100f);
        } else if (headerHeight.endsWith("px")) {
            height_of_header = dipToPx(Integer.parseInt(headerHeight.substring(0, headerHeight.length() - 2)));
        }

        if (footerHeight != null && footerHeight.endsWith("%")) {
            height_of_footer = (int) ((rootSize.getHeight() * Integer.parseInt(footerHeight.substring(0, footerHeight.length() - 1))) / 100f);
        } else if (footerHeight != null && footerHeight.endsWith("px")) {
            height_of_footer = dipToPx(Integer.parseInt(footerHeight.substring(0, footerHeight.length() - 2)));
        }
        hfl.setHeaderHeight(height_of_header);
        hfl.setFooterHeight(height_of_footer);
        return hfl;
    }

    public View getDummyView() {
        return new DummyView(context);
    }

    public CouponView getCouponView(JSObject json_obj, JSObject theme_obj, Size rootSize) throws UnknownViewException {
        CouponView cv = new CouponView(context);
        // The coupon view receives this builder and the root size, so it can build nested layouts
        // itself, which is why this can throw UnknownViewException.
        cv.init(json_obj, theme_obj, this, rootSize);
        return cv;
    }

    public CheckBox getCheckBox(JSObject layout_obj, JSObject theme) {
        CheckBox cb = new CheckBox(context);
        if (layout_obj.get("id") != null && !((String) layout_obj.get("id")).startsWith("@")) {
            cb.setTag(FormularHandler.generateKey(currentOpenRequest, (String) layout_obj.get("id")));
            FormularHandler.getInstance().registerVisible(currentOpenRequest, (String) layout_obj.get("id"));
        }
        if (layout_obj.get("input_required") != null) {
            cb.setRequired((Boolean) layout_obj.get("input_required"));
        }
        if (layout_obj.get("persistent") != null) {
            if (layout_obj.get("persistent") instanceof Boolean) {
                if ((Boolean) layout_obj.get("persistent")) {
                    cb.setPersistent(true);
                }
            }
        }
        final FormularHandler formHandler = FormularHandler.getInstance();
        // init runs before the stored state is checked. When no value is stored it runs a second
        // time; otherwise the stored Boolean sets the checked state.
        cb.init(layout_obj, theme, imgObsv, imgHunter, activity);
        if (formHandler.getContent(currentOpenRequest, (String) layout_obj.get("id")) != null) {
            cb.setChecked((Boolean) formHandler.getContent(currentOpenRequest, (String) layout_obj.get("id")));
        } else {
            cb.init(layout_obj, theme, imgObsv, imgHunter, activity);
        }
        return cb;
    }

    public RadioButton getRadioButton(JSObject layout_obj, JSObject theme) {
        final RadioButton rb = new RadioButton(context);
        if (layout_obj.get("group_id") != null && !((String) layout_obj.get("group_id")).startsWith("@")) {
            rb.setGroup(FormularHandler.generateKey(currentOpenRequest, (String) layout_obj.get("group_id")));
        }
        if (layout_obj.get("description") != null && !((String) layout_obj.get("description")).startsWith("@")) {
            rb.setDescription((String) layout_obj.get("description"));
        }
        if (layout_obj.get("id") != null && !((String) layout_obj.get("id")).startsWith("@")) {
            rb.setTag(FormularHandler.generateKey(currentOpenRequest, (String) layout_obj.get("id")));
            FormularHandler.getInstance().registerVisible(currentOpenRequest, (String) layout_obj.get("id"));
            // With a literal id the button is registered with its group key, which is built even
            // when "group_id" is missing.
            FormularHandler.getInstance().registerRadioButtonWithGroup(FormularHandler.generateKey(currentOpenRequest, (String) layout_obj.get("group_id")), FormularHandler.generateKey(currentOpenRequest, (String) layout_obj.get("id")));
        }
        final FormularHandler formHandler = FormularHandler.getInstance();

        if (layout_obj.get("persistent") != null) {
            if (layout_obj.get("persistent") instanceof Boolean) {
                if ((Boolean) layout_obj.get("persistent")) {
                    rb.setPersistent(true);
                }
            }
        }
        rb.init(layout_obj, theme, imgObsv, imgHunter, activity.getRootView(), activity);
        if (formHandler.getContent(currentOpenRequest, (String) layout_obj.get("id")) != null && !((String) layout_obj.get("id")).startsWith("@")) {
            rb.setChecked((Boolean) formHandler.getContent(currentOpenRequest, (String) layout_obj.get("id")));
        }
        return rb;
    }

    public View getViewPager(JSObject json_obj, JSObject theme_obj, Size rootSize) throws UnknownViewException {
        CustomViewPagerNew cvp = new CustomViewPagerNew(context);
        cvp.init(imgObsv, activity, json_obj, this, rootSize, theme_obj);
        // Only a numeric "page" sets the initial page here. A reference is resolved in
        // handleContent.
        if (json_obj.get("page") != null && !(json_obj.get("page") instanceof String)) {
            cvp.setCurrentItem((Integer) json_obj.get("page"));
        }
        cvp.setPageTransformer(true, new DepthPageTransformer());
        return cvp;
    }

    public View getDatePickerNative(JSObject json_obj, JSObject theme_obj) {
        final FormularHandler formHandler = FormularHandler.getInstance();
        // The form id is the raw "id", or "date" when the node has none. The tag uses the scoped
        // key built from a literal id.
        DatePickerNative tv = new DatePickerNative(context);
        if (json_obj.get("id") != null) {
            tv.setFormID((String) json_obj.get("id"));
        } else {
            tv.setFormID("date");
        }
        if (json_obj.get("description") != null) {
            tv.setDescription((String) json_obj.get("description"));
        }
        if (json_obj.get("persistent") != null) {
            if (json_obj.get("persistent") instanceof Boolean) {
                if ((Boolean) json_obj.get("persistent")) {
                    tv.setPersistent(true);
                }
            }
        }
        if (json_obj.get("id") != null && !((String) json_obj.get("id")).startsWith("@")) {
            tv.setTag(FormularHandler.generateKey(currentOpenRequest, (String) json_obj.get("id")));
            FormularHandler.getInstance().registerVisible(currentOpenRequest, (String) json_obj.get("id"));
        }
        if (json_obj.get("format") != null) {
            tv.setFormat((String) json_obj.get("format"));

            // The initial date is today, or today plus "date_offset" days when "allow_values" is
            // "future". A non-numeric offset counts as 0. Example: offset 3 with "future" starts
            // three days from now.
            Integer offset = 0;
            if (json_obj.get("date_offset") != null) {
                if (json_obj.get("allow_values") != null && json_obj.get("allow_values") instanceof String) {
                    if (((String) json_obj.get("allow_values")).equalsIgnoreCase("future")) {
                        try {
                            offset = Integer.valueOf("" + json_obj.get("date_offset"));
                        } catch (NumberFormatException e) {
                            offset = 0;
                        }
                        Calendar c = Calendar.getInstance();
                        c.setTime(new Date());
                        c.add(Calendar.DATE, offset);
                        tv.setDate(c.getTime());
                    } else {
                        tv.setDate(new Date());
                    }
                } else {
                    tv.setDate(new Date());
                }
            } else {
                tv.setDate(new Date());

            }

        }

        mForm.registerDatePicker(tv);
        // The starting date is set again unless a value is already stored under the tag.
        if (formHandler.getContent("" + tv.getTag()) == null) {
            Integer offset = 0;
            if (json_obj.get("date_offset") != null) {
                if (json_obj.get("allow_values") != null && json_obj.get("allow_values") instanceof String) {
                    if (((String) json_obj.get("allow_values")).equalsIgnoreCase("future")) {
                        try {
                            offset = Integer.valueOf("" + json_obj.get("date_offset"));
                        } catch (NumberFormatException e) {
                            offset = 0;
                        }
                        Calendar c = Calendar.getInstance();
                        c.setTime(new Date());
                        c.add(Calendar.DATE, offset);
                        tv.setDate(c.getTime());
                    } else {

                        tv.setDate(new Date());
                    }
                } else {
                    tv.setDate(new Date());
                }
            } else {
                tv.setDate(new Date());
            }
        }
        // "mode": "time" opens a time picker. Any other mode opens a date picker, which may be
        // limited by "allow_values".
        if (json_obj.get("mode") != null && ((String) json_obj.get("mode")).equalsIgnoreCase("time")) {
            StartDatePicker sdp = new StartDatePicker();
            sdp.setArguments(tv, activity, "time");
            tv.setStartDatePicker(sdp);
        } else {
            StartDatePicker sdp = new StartDatePicker();
            sdp.setArguments(tv, activity, "date");

            if (json_obj.get("allow_values") != null && json_obj.get("allow_values") instanceof String) {
                String allow = (String) json_obj.get("allow_values");
                Integer offset = 0;
                if (json_obj.get("date_offset") != null) {
                    try {
                        offset = Integer.valueOf("" + json_obj.get("date_offset"));
                    } catch (NumberFormatException e) {
                        offset = 0;
                    }
                }
                Calendar c = Calendar.getInstance();
                c.setTime(new Date());
                c.add(Calendar.DATE, offset);
                // The minimum is the start of that day: the picker opens at that day's midnight,
                // and a minimum later on the same day makes the date picker throw.
                c.set(Calendar.HOUR_OF_DAY, 0);
                c.set(Calendar.MINUTE, 0);
                c.set(Calendar.SECOND, 0);
                c.set(Calendar.MILLISECOND, 0);
                if (allow.equalsIgnoreCase("past")) {

                    // "past" caps the picker at the current moment.
                    sdp.setMaxDate(new Date());
                } else if (allow.equalsIgnoreCase("future")) {

                    // "future" sets the minimum to midnight of the offset day. Example: an offset
                    // of 2 lets the user pick from the day after tomorrow onward.
                    sdp.setMinDate(c.getTime());
                }


            }
            tv.setStartDatePicker(sdp);
        }

        // Text set later wins: a literal "info" replaces a literal "content", and a stored form
        // value replaces both.
        if (json_obj.get("content") != null && !((String) json_obj.get("content")).startsWith("@")) {
            tv.setText(Html.fromHtml((String) json_obj.get("content"), null, new EvlaliaTagHandler()));
        }
        if (json_obj.get("info") != null) {
            String info = (String) json_obj.get("info");
            if (!info.startsWith("@")) {
                tv.setText(Html.fromHtml(info, null, new EvlaliaTagHandler()).toString());
            }
        }
        if (json_obj.get("textstyle") != null) {
            String style = (String) json_obj.get("textstyle");
            if (style.toLowerCase().equals("bold")) {
                tv.setTypeface(null, android.graphics.Typeface.BOLD);
            } else if (style.toLowerCase().equals("italic")) {
                tv.setTypeface(null, android.graphics.Typeface.ITALIC);
            } else if (style.toLowerCase().equals("bold_italic")) {
                tv.setTypeface(null, android.graphics.Typeface.BOLD_ITALIC);
            }
        }
        if (json_obj.get("textsize") != null) {
            if (json_obj.get("textsize") instanceof Number) {
                tv.setTextSize(Float.valueOf("" + json_obj.get("textsize")));
            } else if (json_obj.get("textsize") instanceof String) {
                tv.setTextSize(Float.valueOf("" + theme_obj.get((String) json_obj.get("textsize"))));
            }
        } else {
            tv.setTextSize(12);
        }
        if (json_obj.get("textcolor") != null) {
            if (json_obj.get("textcolor").toString().startsWith("#")) {
                tv.setTextColor(Color.parseColor(json_obj.get("textcolor").toString()));
            } else {
                tv.setTextColor(Color.parseColor((String) theme_obj.get((String) json_obj.get("textcolor"))));
            }
        } else {
            tv.setTextColor(Color.BLACK);
        }
        if (json_obj.get("gravity") != null && json_obj.get("gravity") instanceof String) {
            setGravity(tv, (String) json_obj.get("gravity"));
        }
        if (formHandler.getContent(currentOpenRequest, (String) json_obj.get("id")) != null) {
            tv.setText((String) formHandler.getContent(currentOpenRequest, (String) json_obj.get("id")));
        }

        return tv;
    }

    public View getScrollView(JSObject json_obj) {
        View sv;
        String orientation = (String) json_obj.get("orientation");
        // "horizontal" selects a horizontal view, and anything else a vertical one. The "id"
        // becomes the tag under which the scroll position is remembered.
        if (orientation != null && orientation.equals("horizontal")) {
            sv = new CustomHorizontalScrollView(context);
            if (json_obj.get("id") != null) {
                sv.setTag((String) json_obj.get("id"));
            }
            final CustomHorizontalScrollView chsv = (CustomHorizontalScrollView) sv;
            // When horizontal scrolling ends, images that have come into view are loaded and the x
            // offset is stored.
            chsv.setOnEndScrollListener(new CustomHorizontalScrollView.OnEndScrollListener() {
                @Override
                public void onEndScroll() {
                    imgObsv.loadVisibleImages(chsv);
                    ScrollViewPositionHandler.getInstance().rememberScrollView((String) chsv.getTag(), chsv.getScrollX());
                }
            });
        } else {
            sv = new CustomVerticalScrollView(context);
            if (json_obj.get("id") != null) {
                sv.setTag((String) json_obj.get("id"));
            }
            final CustomVerticalScrollView cvsv = (CustomVerticalScrollView) sv;
            // The vertical view is told to scroll to its remembered position. It loads visible
            // images while scrolling, stores the y offset when scrolling ends, and stretches its
            // content to fill the viewport.
            cvsv.planScroll(ScrollViewPositionHandler.getInstance().getScrollPos((String) sv.getTag()));
            cvsv.setOnEndScrollListener(new CustomVerticalScrollView.OnScrollListener() {
                @Override
                public void onScrolling(int x, int y, int oldX, int oldY) {
                    imgObsv.loadVisibleImages(cvsv);
                }

                @Override
                public void onEndScroll() {
                    ScrollViewPositionHandler.getInstance().rememberScrollView((String) cvsv.getTag(), cvsv.getScrollY());
                }
            });
            cvsv.setFillViewport(true);
        }

        return sv;
    }


    /**
     * Parses a "top,right,bottom,left" string, ignoring spaces around each number. Example: "4, 8,
     * 4, 8" gives [4, 8, 4, 8]. Fewer than four parts throws ArrayIndexOutOfBoundsException, a
     * non-integer part throws NumberFormatException, and extra parts are ignored.
     */
    public Integer[] parseValueSet(String value) {
        if (value == null) return null;

        Integer[] integers = new Integer[4];

        String[] values = value.split(",");

        integers[0] = Integer.valueOf(values[0].trim());
        integers[1] = Integer.valueOf(values[1].trim());
        integers[2] = Integer.valueOf(values[2].trim());
        integers[3] = Integer.valueOf(values[3].trim());

        return integers;
    }


    /**
     * Names match exactly and in lowercase. An unknown name gives TOP_BOTTOM.
     */
    public GradientDrawable.Orientation getOrientation(String orientation) {
        return (orientation.equals("bottom_top")) ? GradientDrawable.Orientation.BOTTOM_TOP :
                ((orientation.equals("bl_tr")) ? GradientDrawable.Orientation.BL_TR :
                        ((orientation.equals("br_tl")) ? GradientDrawable.Orientation.BR_TL :
                                ((orientation.equals("left_right")) ? GradientDrawable.Orientation.LEFT_RIGHT :
                                        ((orientation.equals("right_left")) ? GradientDrawable.Orientation.RIGHT_LEFT :
                                                ((orientation.equals("tl_br")) ? GradientDrawable.Orientation.TL_BR :
                                                        ((orientation.equals("top_bottom")) ? GradientDrawable.Orientation.TOP_BOTTOM :
                                                                ((orientation.equals("tr_bl")) ? GradientDrawable.Orientation.TR_BL : GradientDrawable.Orientation.TOP_BOTTOM)))))));
    }

    /**
     * Matching ignores case, and the corner names combine two flags: "bottomright" gives RIGHT |
     * BOTTOM. An unknown name gives LEFT.
     */
    public int getGravity(String g) {
        g = g.toLowerCase();
        return g.equals("center") ? Gravity.CENTER : (g.equals("center_horizontal") ? Gravity.CENTER_HORIZONTAL : (g.equals("center_vertical") ? Gravity.CENTER_VERTICAL : (g.equals("top") ? Gravity.TOP : (g.equals("left") ? Gravity.LEFT : (g.equals("right") ? Gravity.RIGHT : (g.equals("bottom") ? Gravity.BOTTOM : (g.equals("topleft") ? Gravity.LEFT | Gravity.TOP : (g.equals("topright") ? Gravity.RIGHT | Gravity.TOP : (g.equals("bottomleft") ? Gravity.LEFT | Gravity.BOTTOM : (g.equals("bottomright") ? Gravity.RIGHT | Gravity.BOTTOM : Gravity.LEFT))))))))));
    }

    /**
     * After a successful load, onContentLoaded comes first, followed by either onLayoutBuilt or
     * onException.
     */
    public interface OnLayoutBuiltListener {
        public void onLayoutBuilt(View v);

        void onContentLoaded();

        public void onException(Exception e);
    }

    /**
     * Builds a layout as an AsyncTask with no content and no parent, so content handling is
     * skipped and the root gets plain MarginLayoutParams.
     */
    private class BuilderThread extends AsyncTask<Void, Void, View> {
        private Size rootSize;
        private JSObject json_obj;
        private JSObject theme_obj;
        private OnLayoutBuiltListener listener;
        private LayoutBuilder builder;

        public BuilderThread(Size rootSize, JSObject json_obj, JSObject theme_obj, OnLayoutBuiltListener listener, LayoutBuilder builder) {
            this.rootSize = rootSize;
            this.json_obj = json_obj;
            this.theme_obj = theme_obj;
            this.listener = listener;
            this.builder = builder;
        }

        public void buildLayout() {
            execute();
        }

        @Override
        protected View doInBackground(Void... params) {

            try {
                // Some views need a Looper on the thread that creates them, so one is prepared for
                // the worker thread.
                Looper.prepare();
            } catch (RuntimeException e) {
                // a Looper may already be prepared for this thread
            }
            View v;
            try {
                v = builder.buildLayout(rootSize, json_obj, theme_obj, null, null);
            } catch (UnknownViewException e) {
                this.listener.onException(e);
                v = null;
            }
            return v;
        }

        @Override
        protected void onPostExecute(View result) {
            super.onPostExecute(result);

            // The result is delivered even when it is null, so after onException the listener also
            // receives onLayoutBuilt(null).
            this.listener.onLayoutBuilt(result);
        }
    }
}
