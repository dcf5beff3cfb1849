/*
 * Runs the app's screens: it picks how to start, builds each screen from JSON layouts, and
 * refreshes cached content in the background. Loading is a chain of asynchronous DataListener and
 * FinishedListener callbacks: manifest, then theme, then header layout and toggle actions, then an
 * optional footer. Each step keeps its parsed result in a field for later steps and for every
 * screen build. mViewStack holds the requests for the screens shown, with the visible one on top;
 * many paths pop the top and reopen it, because building a screen pushes its request again.
 * is_starting keeps startApp from running twice at once and is cleared when a start ends or on
 * many error paths. Errors go to handleException, which shows a toast or replaces the root view
 * with an error screen.
 */
package de.evlalia.ostarena;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import de.evlalia.ostarena.ConditionalAction.ConditionalActionListener;
import de.evlalia.ostarena.DataProvider.DataListener;
import de.evlalia.ostarena.FileDownloader.FileRequestListener;
import de.evlalia.ostarena.HTTPSPostClient.HTTPSRequestListener;
import de.evlalia.ostarena.ImageHunter.ImageLoadListener;
import de.evlalia.ostarena.YesNoDialogFragment.YesNoDialogListener;
import de.priratra.gcm.RegisterGCMManager;
import de.priratra.json.JSArray;
import de.priratra.json.JSONParser;
import de.priratra.json.JSONParserException;
import de.priratra.json.JSObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class UpdateLogic implements ActionHandler {

    /**
     * Raw theme JSON kept beside the parsed theme, so rememberData can write it into a Bundle and
     * updateThemeAndManifest can parse it again after the activity is recreated.
     */
    private String json_theme;
    private JSObject theme;
    /**
     * Raw manifest JSON for the same save-and-restore round trip; the parsed copy in manifest is
     * what layout building and update checks read.
     */
    private String json_manifest;
    private JSObject manifest;
    /**
     * Parsed footer module, set in loadFooter and passed to every layout build in _openLayout; it
     * stays null when the manifest names no footer layout.
     */
    private JSObject footerContent;
    /**
     * Screen size used for splash and layout building; it is set only in startApp, so both need
     * startApp to have run first.
     */
    private Size mRootSize;

    private ViewGroup mRootView;
    private LayoutBuilder mLayoutBuilder;
    /**
     * Navigation stack taken from the activity in the constructor; the top entry is the visible
     * screen, and _openLayout pushes a request only after its layout has been built.
     */
    private ParcelableStack<OpenRequest> mViewStack;
    /**
     * Time of the last update check, read from the data provider in getUpdateList and passed on
     * when a single module's update list is requested; it is zero until that first check.
     */
    private Long lastUpdateTime = 0l;
    /**
     * Raw header layout JSON, parsed again on every build so each screen tree gets its own header
     * object.
     */
    private String json_header;
    /**
     * Parsed toggle actions module; getStandardUpdates reads its toggle_globalmenu entry to find
     * the global menu's content ID.
     */
    private JSObject toggleActions;

    /**
     * Raw footer layout JSON; when null, _openLayout puts a dummy view in the footer slot instead.
     */
    private String json_footer;
    private ImageViewObserver imgObsv;
    private Form mCurrentForm;
    /**
     * Form values saved by rememberData; the next finished build writes them into fields whose tag
     * matches a key and then empties the map, so they are restored once.
     */
    private HashMap<String, String> resumedFormData = new HashMap<String, String>();
    private VersionManager mVersionManager;
    private MainActivity mActivity;
    /**
     * Installed version code; startApp compares it with the stored version to decide on a data
     * reset and stores it after a successful first start.
     */
    private int VERSION_CODE = 0;
    private JSONParser mJSONParser;
    private DataProvider mDataProvider;
    private FileDownloader mFileDownloader = null;

    private RegisterGCMManager regManager;
    private ActionParser mActionParser;
    /**
     * Set while startApp is at work; a second startApp call in that time only starts a background
     * update, or does nothing when an incoming request is given.
     */
    private boolean is_starting = false;
    /**
     * Last conditional action run; startApp replays it when no incoming request is given, and
     * closeLayout clears it.
     */
    private ActionParser.Action last_action;

    /**
     * Reads the installed version code and keeps the collaborators; nothing is loaded here, since
     * the work starts with startApp.
     */
    public UpdateLogic(VersionManager versionManager,
                       DataProvider dataProvider, MainActivity activity,
                       ViewGroup rootView, LayoutBuilder layoutBuilder, Form currentForm, ImageViewObserver imgObsv) {
        mActivity = activity;

        try {
            VERSION_CODE = mActivity
                    .getApplicationContext()
                    .getPackageManager()
                    .getPackageInfo(
                            mActivity.getApplicationContext().getPackageName(),
                            0).versionCode;
        } catch (NameNotFoundException e) {
            // With no package info the installed code is 0, so startApp compares the stored
            // version against 0.
            VERSION_CODE = 0;
        }
        mVersionManager = versionManager;
        mDataProvider = dataProvider;
        mJSONParser = new JSONParser();

        mRootView = rootView;

        mLayoutBuilder = layoutBuilder;
        mCurrentForm = currentForm;

        mViewStack = activity.getViewStack();

        this.imgObsv = imgObsv;
    }

    private boolean isFirstStart() {
        return mVersionManager.isFirstStart();
    }

    /**
     * Expects the Bundle keys written by rememberData; a parse failure goes to handleException,
     * which also clears is_starting and may show an error screen.
     */
    public void updateThemeAndManifest(Bundle savedInstanceState) {
        // restore theme and manifest from the saved state
        json_theme = savedInstanceState.getString("theme");
        json_manifest = savedInstanceState.getString("manifest");

        try {
            theme = mJSONParser.parse(json_theme);
            manifest = mJSONParser.parse(json_manifest);
        } catch (JSONParserException e) {
            handleException(e);
        }
    }

    /**
     * Only the raw JSON goes into the Bundle; the form snapshot stays in this object and is
     * written back into the form by the next build in _openLayout.
     */
    public void rememberData(Bundle out) {
        out.putString("theme", json_theme);
        out.putString("manifest", json_manifest);

        resumedFormData = mCurrentForm.getDataToRemember();

    }

    /**
     * Navigation entry used by the other paths: it clears the stack when the request asks for it,
     * shows the loader on the UI thread (callers often run on callback threads), and then
     * delegates with refresh set to false.
     */
    private void openLayout(final OpenRequest or, final FinishedListener listener) {
        if (or != null && or.isClearStack()) {
            clearStack();
        }
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!mActivity.isShowingLoader())
                    mActivity.showLoading();
            }

        });
        openLayout(or, listener, false);
    }

    /**
     * Chooses how to show a request: online-required while offline gives an error and a null
     * result; the request already on top is not rebuilt unless refresh is true; a null request
     * loads the manifest chain and opens the main content; content the provider flags as new is
     * shown from storage, updated, and rebuilt; anything else is built directly.
     */
    private void openLayout(final OpenRequest or, final FinishedListener listener, final boolean refresh) {
        // Example: an online-required request while there is no network closes any toggle window,
        // hides the loader, shows the OnlineRequiredException toast, and reports null to the
        // listener.
        if (or != null && or.isOnlineRequired() && !isOnline()) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mActivity.closeToggleView();
                    mActivity.hideLoading();

                }
            });
            handleException(new OnlineRequiredException());

            if (listener != null) listener.onFinished(null);
        } else {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mActivity.showLoading();
                }
            });
            // Stops a second tap on the screen already shown from pushing a duplicate entry; the
            // update paths pass refresh as true to force a rebuild of the same request.
            if (!mViewStack.isEmpty() && mViewStack.peek().equals(or) && !refresh) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mActivity.closeToggleView();
                        mActivity.hideLoading();

                    }
                });

                if (listener != null) listener.onFinished(null);
                return;
            }
            // Only a toast is shown here; the flow continues and tries to build the screen from
            // whatever the provider can supply.
            if ((or != null && (or.isOnlineModule()) && !isOnline())) {
                // online module requested but device is offline
                handleException(new IsOnlineModuleButDeviceIsOfflineException());
            }
            // A null request means the start screen: after the manifest chain finishes,
            // main_content.module gives the layout, content and module type, and the resulting
            // request goes back through the two-argument overload.
            if (or == null) {

                loadStandardData(new FinishedListener() {
                    @Override
                    public void onFinished(Object data) {
                        JSObject main_content = (JSObject) manifest.get("main_content");
                        String layout_id = (String) ((JSObject) main_content.get("module")).get("ref_layout");
                        String content_id = (String) ((JSObject) main_content.get("module")).get("ref_content");
                        String module_type = (String) ((JSObject) main_content.get("module")).get("module_type");
                        OpenRequest or = new OpenRequest(module_type, layout_id, content_id);
                        openLayout(or, listener);

                    }

                    @Override
                    public void onException(Exception e) {
                        listener.onException(e);
                    }
                });

            } else if (((NewRESTDataProvider) mDataProvider)
                    .isNew(or.getModuleType(), or.getContentID(),
                            or.getEntryID())) {

                // The stored copy is shown first so the user sees content at once; doUpdate2 then
                // fetches newer data for the top entry, and that entry is popped and reopened
                // because the rebuild pushes it again.
                _openLayout(or, new FinishedListener() {
                    @Override
                    public void onFinished(Object data) {
                        doUpdate2(new FinishedListener() {

                            @Override
                            public void onFinished(Object data) {
                                // An empty stack gives a null request, which sends the reopen to
                                // the start screen.
                                OpenRequest or;
                                if (mViewStack.isEmpty()) or = null;
                                else or = mViewStack.peek();
                                if (!mViewStack.isEmpty())
                                    mViewStack.pop();

                                openLayout(or, new FinishedListener() {
                                    @Override
                                    public void onFinished(Object data) {
                                        // Hides the loader after the rebuilt screen is shown; the
                                        // runnable is needed because this callback does not run on
                                        // the UI thread.
                                        mActivity.runOnUiThread(new Runnable() {

                                            @Override
                                            public void run() {
                                                mActivity.hideLoading();
                                            }
                                        });
                                    }

                                    @Override
                                    public void onException(Exception e) {
                                        handleException(e);

                                    }
                                });

                            }

                            @Override
                            public void onException(Exception e) {
                                // A failed update only ends the start state; the screen built from
                                // the stored copy stays on display.
                                is_starting = false;
                            }
                        });

                    }

                    @Override
                    public void onException(Exception e) {
                        is_starting = false;
                    }
                });
            } else {
                // Content that is not new is built straight from what the provider has.
                _openLayout(or, listener);
            }
        }
    }

    /**
     * Shows the splash only when the activity asks for it and the first screen has just been
     * pushed (stack size 1). After the image loads, it fades out over 500 ms, starting after
     * splash_time milliseconds (default 2000); then the overlay is removed and the activity flag
     * is cleared so the splash is not shown again.
     */
    private void showSplash(String image_resource) {
        if (mActivity.isShowSplash() && mViewStack.size() == 1) {
            final ViewGroup splahView = (ViewGroup) mActivity
                    .getLayoutInflater().inflate(R.layout.splash, null);
            // Returning true takes every touch, so the screen built under the splash cannot be
            // tapped while it is visible.
            splahView.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View arg0, MotionEvent arg1) {
                    return true;
                }
            });
            final CustomImageView iv = splahView
                    .findViewById(R.id.splashImage);
            // The background falls back to white when the manifest has no splash_background;
            // Color.parseColor throws IllegalArgumentException on text it cannot read.
            if (manifest != null) {
                String backgroundColor = "#ffffff";
                if (manifest.get("splash_background") != null)
                    backgroundColor = (String) manifest.get("splash_background");
                iv.setBackgroundColor(Color.parseColor(backgroundColor));
            }

            // The image is sized to the full root area from startApp, so the splash covers the
            // whole screen.
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    mRootSize.getWidth(), mRootSize.getHeight());
            iv.setLayoutParams(lp);
            iv.setResource(image_resource);

            mRootView.addView(splahView);

            // The image loads asynchronously; the fade is planned only once the bitmap is there,
            // so a slow load keeps the splash up longer.
            mActivity.getImgHunter().loadImage(iv,
                    new ImageLoadListener() {

                        @Override
                        public void onImageLoaded(String resource, Bitmap bmp,
                                                  ImageHuntTask task) {
                            iv.setImageBitmap(bmp);

                            Long splash_time = 2000l;
                            // Joining with an empty string turns a number or a string from the
                            // manifest into text before parsing, so 3000 and "3000" both give a
                            // 3000 ms hold; the fade then ends at 3500 ms.
                            if (manifest.get("splash_time") != null)
                                splash_time = Long.valueOf(""
                                        + manifest.get("splash_time"));

                            Animation fadeOut = new AlphaAnimation(1, 0);
                            fadeOut.setInterpolator(new AccelerateInterpolator());
                            // The start offset makes the view stay fully opaque for the splash
                            // time before the 500 ms fade begins.
                            fadeOut.setStartOffset(splash_time);
                            fadeOut.setDuration(500);

                            splahView.setAnimation(fadeOut);
                            fadeOut.setAnimationListener(new AnimationListener() {

                                @Override
                                public void onAnimationStart(Animation animation) {

                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    // Removing the overlay when the animation ends leaves the
                                    // screen built under it visible, and clearing the flag keeps
                                    // later builds from showing it again.
                                    mRootView.removeView(splahView);
                                    mActivity.setShowSplash(false);
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {

                                }
                            });
                        }

                        @Override
                        public void onError(String resource, Exception e,
                                            ImageHuntTask task) {
                            // On a failed image load the overlay is removed at once and the start
                            // state ends; the activity's splash flag is left as it is.
                            mRootView.removeView(splahView);
                            is_starting = false;
                        }
                    });

        }
    }

    /**
     * Views before API level 16 (JELLY_BEAN) only offer setBackgroundDrawable; invalidate asks for
     * a redraw so the change shows at once.
     */
    private void setBackground(View view, Drawable d) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackgroundDrawable(d);
        } else {
            view.setBackground(d);
        }
        view.invalidate();
    }

    /**
     * Loads the request's layout and wraps it in a HeaderFooterLayout description that is full
     * size, with header and footer heights from manifest main_layout. The children are the header,
     * the loaded layout, and the footer or a dummy. The build is asynchronous: when done, the root
     * view is swapped on the UI thread, the request is pushed, and the listener is told.
     */
    private void _openLayout(final OpenRequest openRequest, final FinishedListener listener) {
        // The scroll position handler gets the request before loading, so positions saved during
        // the build belong to this screen.
        ScrollViewPositionHandler.getInstance().setCurrentOpenRequest(openRequest);
        ((NewRESTDataProvider) mDataProvider).loadLayout(openRequest, new DataListener() {

            @Override
            public void onException(String id, Exception e) {
                handleException(e);
            }

            @Override
            public void onDataLoaded(String id, String data) {
                try {
                    // Needs the manifest chain to have run, since main_layout and the header JSON
                    // come from it.
                    JSObject main_layout = (JSObject) manifest.get("main_layout");
                    JSObject whole_layout = new JSObject();
                    whole_layout.put("type", "HeaderFooterLayout");
                    whole_layout.put("width", "100%");
                    whole_layout.put("height", "100%");
                    whole_layout.put("headerHeight", main_layout.get("header_height"));
                    whole_layout.put("footerHeight", main_layout.get("footer_height"));

                    // The order of the children is header, content, footer; the footer slot is
                    // filled even without a footer layout.
                    JSArray childs = new JSArray();

                    childs.add(mJSONParser.parse(json_header));
                    childs.add(mJSONParser.parse(data));

                    whole_layout.put("childs", childs);

                    if (json_footer != null) {
                        childs.add(mJSONParser.parse(json_footer));
                    } else {
                        // The dummy keeps the children list the same size whether or not the
                        // manifest names a footer layout.
                        childs.add(getDummyView());
                    }

                    // Form state and image tracking from the previous screen are reset before
                    // building, so fields and pending images of the old tree don't mix with the
                    // new one.
                    mCurrentForm.clearForm();
                    imgObsv.reset();
                    mLayoutBuilder.buildLayout(mRootSize, whole_layout,
                            theme, openRequest, footerContent,
                            toggleActions, manifest,
                            new LayoutBuilder.OnLayoutBuiltListener() {

                                @Override
                                public void onLayoutBuilt(final View view) {
                                    mActivity.runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {
                                            // The loader state is read before the old views are
                                            // removed, and the loader is shown again afterwards if
                                            // it was visible, so the swap does not end a load
                                            // still in progress.
                                            boolean loading = mActivity.isShowingLoader();
                                            mRootView.removeAllViews();

                                            // Moves the background of child index 2 up to the
                                            // whole HeaderFooterLayout and clears it on children 2
                                            // and 3, so one background spans the full screen
                                            // instead of one region.
                                            if (view instanceof HeaderFooterLayout && ((ViewGroup) view).getChildAt(2) != null) {
                                                Drawable d = ((ViewGroup) view).getChildAt(2).getBackground();
                                                ((HeaderFooterLayout) view).setBackground(d);
                                                setBackground(((ViewGroup) view).getChildAt(2), null);
                                                if (((ViewGroup) view).getChildAt(3) != null) {
                                                    setBackground(((ViewGroup) view).getChildAt(3), null);
                                                }
                                            }
                                            mRootView.addView(view);
                                            // One-shot listener: after the first layout pass of
                                            // the new tree it loads the images now on screen and
                                            // removes itself; removeGlobalOnLayoutListener is the
                                            // older name, and NoSuchMethodError falls back to
                                            // removeOnGlobalLayoutListener.
                                            OnGlobalLayoutListener l = new OnGlobalLayoutListener() {

                                                @Override
                                                public void onGlobalLayout() {
                                                    imgObsv.loadVisibleImages(mRootView);
                                                    try {
                                                        mRootView.getViewTreeObserver()
                                                                .removeGlobalOnLayoutListener(
                                                                        this);
                                                    } catch (NoSuchMethodError e) {
                                                        mRootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                                    }

                                                }
                                            };
                                            mRootView.getViewTreeObserver()
                                                    .addOnGlobalLayoutListener(l);
                                            if (loading)
                                                mActivity.showLoading();
                                        }
                                    });

                                    // The push happens on the builder's callback thread, so the
                                    // size checks below already see the new entry; size 1 means
                                    // the first screen, which may get the splash.
                                    mViewStack.push(openRequest);
                                    if (mViewStack.size() == 1) {
                                        if (manifest != null) {
                                            String splash_img = (String) manifest.get("splash");
                                            if (splash_img != null) showSplash(splash_img);
                                        }
                                    }
                                    // The listener is told before form values are restored, so it
                                    // sees the view with empty fields.
                                    if (listener != null) listener.onFinished(view);

                                    // Each saved key is matched by view tag; keys with no matching
                                    // field are dropped, and the map is cleared so the values are
                                    // restored only once.
                                    if (resumedFormData.size() != 0) {
                                        Iterator<String> i = resumedFormData.keySet()
                                                .iterator();
                                        while (i.hasNext()) {
                                            String key = i.next();
                                            CustomEditText et = mRootView.findViewWithTag(key);
                                            if (et != null) {
                                                et.setText(resumedFormData.get(key));
                                            }
                                        }
                                        resumedFormData.clear();
                                    }
                                    // With only the start screen left there is nothing to go back
                                    // to, so the back button is hidden.
                                    if (mViewStack.size() == 1)
                                        mActivity.hideBackButton();
                                }

                                @Override
                                public void onContentLoaded() {
                                    mActivity.runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {
                                            mActivity.hideLoading();
                                        }
                                    });
                                }

                                @Override
                                public void onException(Exception e) {
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mActivity.hideLoading();
                                        }

                                    });
                                    // Unknown views show the error; a missing resource clears the
                                    // stack and opens the start screen; an IOException on an
                                    // online module shows the server-down toast; any other
                                    // IOException only ends the start state and leaves the current
                                    // view; the rest go to handleException.
                                    if (e instanceof UnknownViewException) {
                                        handleException(e);
                                    } else if (e instanceof ResourceNotFoundException) {
                                        clearStack();
                                        openLayout(null, listener);
                                        is_starting = false;
                                    } else if (e instanceof IOException && openRequest.isOnlineModule()) {
                                        handleException(new IsOnlineModuleButServerIsDownException());
                                    } else if (e instanceof IOException) {
                                        is_starting = false;
                                    } else {
                                        handleException(e);
                                    }
                                }
                            });

                } catch (JSONParserException e) {
                    handleException(e);
                }

            }

        });

    }

    /**
     * Placeholder description with type dummyview, used where no footer layout exists.
     */
    private JSObject getDummyView() {
        JSObject ret = new JSObject();
        ret.put("type", "dummyview");
        return ret;
    }

    /**
     * Also called by closeLayout when the last screen closes, so the full download stops when the
     * activity finishes.
     */
    public void abortFullContentDownload() {
        ((NewRESTDataProvider) mDataProvider).abortFullContentDownload();
    }

    /**
     * First-start download: the manifest chain runs first, then any running full download is
     * aborted and the full content zip is fetched. Progress from 0 to 1 is scaled to the bar's 0
     * to 100 range, so 0.42 shows as 42. A cancelled download only ends the start state and does
     * not call the listener.
     */
    private void loadAllData(final FinishedListener listener) {
        loadStandardData(new FinishedListener() {

            @Override
            public void onFinished(Object data) {
                final ProgressBar pb = mRootView
                        .findViewById(R.id.initProgress);
                if (pb != null)
                    pb.setMax(100);

                ((NewRESTDataProvider) mDataProvider)
                        .abortFullContentDownload();
                ((NewRESTDataProvider) mDataProvider).loadFullContentZip(new FileRequestListener() {

                    @Override
                    public void onRequestFinished(File file, long mSize) {
                        // The downloaded file goes to the listener; startApp then stores the
                        // version and opens the main content.
                        listener.onFinished(file);
                    }

                    @Override
                    public void onProgress(Float progress) {
                        pb.setProgress((int) (progress * 100));
                    }

                    @Override
                    public void handleException(Exception e) {
                        if (e instanceof DownloadCanceledException) is_starting = false;
                        else listener.onException(e);
                    }

                });
            }

            @Override
            public void onException(Exception e) {
                listener.onException(e);
            }

        });
    }

    /**
     * Standard data is the manifest chain: manifest, theme, header with toggle actions, and the
     * optional footer.
     */
    private void loadStandardData(FinishedListener listener) {
        loadManifest(mDataProvider, listener);
    }

    /**
     * First link of the chain: the raw text and the parsed manifest are stored before loadTheme
     * runs. A failed load goes to the listener, but a parse error goes to handleException and the
     * listener is not told. The parameter has the same name as the field; later steps use the
     * field.
     */
    private void loadManifest(final DataProvider mDataProvider,
                              final FinishedListener fullAppLoaded) {
        mDataProvider.loadManifest(new DataListener() {

            @Override
            public void onException(String id, Exception e) {
                fullAppLoaded.onException(e);
            }

            @Override
            public void onDataLoaded(String id, String data) {
                json_manifest = data;
                try {
                    manifest = mJSONParser.parse(data);
                    loadTheme(manifest, fullAppLoaded);
                } catch (JSONParserException e) {
                    handleException(e);
                }

            }
        });
    }

    /**
     * Loads the theme named by the manifest's ref_theme and keeps raw and parsed copies; the next
     * step is loadHeader, and a theme parse error goes to handleException.
     */
    private void loadTheme(final JSObject manifest,
                           final FinishedListener fullAppLoaded) {
        mDataProvider.loadTheme((String) manifest.get("ref_theme"),
                new DataListener() {

                    @Override
                    public void onException(String id, Exception e) {
                        fullAppLoaded.onException(e);
                    }

                    @Override
                    public void onDataLoaded(String id, String data) {
                        json_theme = data;
                        try {
                            theme = mJSONParser.parse(data);
                            loadHeader(manifest, fullAppLoaded);
                        } catch (JSONParserException e) {
                            handleException(e);
                        }
                    }
                });
    }

    /**
     * Stores the raw header layout, then loads the toggle_actions module named by
     * main_content.ref_toggle_actions; the chain ends here with the toggle actions text unless
     * main_layout names a footer layout.
     */
    private void loadHeader(final JSObject manifest,
                            final FinishedListener fullAppLoaded) {
        final JSObject main_layout = (JSObject) manifest.get("main_layout");
        final JSObject main_content = (JSObject) manifest.get("main_content");
        mDataProvider.loadLayout((String) main_layout.get("ref_header_layout"),
                new DataListener() {

                    @Override
                    public void onException(String id, Exception e) {
                        fullAppLoaded.onException(e);
                    }

                    @Override
                    public void onDataLoaded(String id, String data) {
                        json_header = data;
                        mDataProvider.loadModule(new ContentRequest("toggle_actions", (String) main_content.get("ref_toggle_actions")), new DataListener() {

                            @Override
                            public void onException(String id, Exception e) {
                                fullAppLoaded.onException(e);
                            }

                            @Override
                            public void onDataLoaded(String id, String toggle_actions) {
                                try {
                                    toggleActions = mJSONParser.parse(toggle_actions);
                                } catch (JSONParserException e) {
                                    // A toggle actions parse error goes to the chain's listener
                                    // and stops the chain, unlike the manifest and theme steps.
                                    fullAppLoaded.onException(e);
                                    return;
                                }
                                if (main_layout.get("ref_footer_layout") != null)
                                    loadFooter(manifest, fullAppLoaded);
                                else
                                    fullAppLoaded.onFinished(toggle_actions);
                            }
                        });
                    }
                });
    }

    /**
     * Loads the full content index and requests each listed item by its module type: maps,
     * layouts, modules with an optional entry, and images from storage or over HTTP. One counter
     * starts at the list size and counts both successes and failures, and the progress bar shows
     * max minus counter; at zero the listener gets "full_content" with null data. Example: with 4
     * items, the bar reads 3 after the third callback and the listener fires on the fourth.
     */
    private void loadOtherModulesAndImages(final DataProvider.DataListener listener) {
        ((NewRESTDataProvider) mDataProvider).loadFullContent(new DataListener() {

                    @Override
                    public void onException(String id, Exception e) {
                        listener.onException(id, e);
                    }

                    @Override
                    public void onDataLoaded(String id, String data) {
                        try {
                            JSArray list = (JSArray) (new JSONParser()
                                    .parse(data)).get("content");
                            final ProgressBar pb = mRootView
                                    .findViewById(R.id.initProgress);
                            if (pb != null)
                                pb.setMax(list.size());
                            final int max = list.size();
                            DataListener finishedListener = new DataListener() {
                                private int counter = max;

                                @Override
                                public void onException(String id, Exception e) {
                                    counter--;
                                    if (pb != null)
                                        pb.setProgress(max - counter);
                                    if (counter == 0)
                                        listener.onDataLoaded("full_content",
                                                null);
                                }

                                @Override
                                public void onDataLoaded(String id, String data) {
                                    counter--;
                                    if (pb != null)
                                        pb.setProgress(max - counter);
                                    if (counter == 0)
                                        listener.onDataLoaded("full_content",
                                                null);
                                }
                            };
                            // Each item is read as a JSObject with module_type and content; entry
                            // is optional and picks the three-argument ContentRequest.
                            for (int i = 0; i < list.size(); i++) {
                                JSObject item = (JSObject) list.get(i);
                                // local image resource
                                if (item.get("module_type").equals("image") && !((String) item.get("content")).startsWith("http")) {
                                    mDataProvider.loadImage((String) item.get("content"),
                                            new DataProvider.OnImageLoadedListener() {

                                                @Override
                                                public void onImageLoaded(
                                                        Bitmap image) {
                                                    finishedListener
                                                            .onDataLoaded(
                                                                    "image", "");
                                                }

                                                @Override
                                                public void onException(
                                                        Exception e) {
                                                    finishedListener
                                                            .onException(
                                                                    "image", e);
                                                }
                                            });
                                }
                                // external image resource
                                if (item.get("module_type").equals("image") && ((String) item.get("content")).startsWith("http")) {
                                    imgObsv.loadImage((String) item.get("content"), new ImageLoadListener() {

                                        @Override
                                        public void onImageLoaded(
                                                String resource, Bitmap bmp,
                                                ImageHuntTask task) {
                                            finishedListener
                                                    .onDataLoaded(
                                                            "image", "");
                                        }

                                        @Override
                                        public void onError(String resource,
                                                            Exception e, ImageHuntTask task) {
                                            finishedListener
                                                    .onException("image",
                                                            e);
                                        }

                                    });
                                } else if (item.get("module_type").equals("map")) {
                                    mDataProvider.loadMap((String) item.get("content"),
                                            new DataProvider.OnImageLoadedListener() {

                                                @Override
                                                public void onImageLoaded(
                                                        Bitmap image) {
                                                    finishedListener
                                                            .onDataLoaded(
                                                                    "map", "");
                                                }

                                                @Override
                                                public void onException(
                                                        Exception e) {
                                                    finishedListener
                                                            .onException(
                                                                    "map", e);
                                                }
                                            });
                                } else if (item.get("module_type").equals("layout")) {
                                    mDataProvider.loadLayout((String) item.get("content"), finishedListener);
                                } else {
                                    ContentRequest cr = new ContentRequest((String) item.get("module_type"), (String) item.get("content"));
                                    if (item.get("entry") != null)
                                        cr = new ContentRequest((String) item.get("module_type"), (String) item.get("content"), (String) item.get("entry"));
                                    mDataProvider.loadModule(cr,
                                            finishedListener);
                                }

                            }
                        } catch (JSONParserException e) {
                            listener.onException("parser", e);
                        }

                    }
                });
    }

    private void loadFooter(final JSObject manifest,
                            final FinishedListener fullAppLoaded) {
        final JSObject main_layout = (JSObject) manifest.get("main_layout");
        final JSObject main_content = (JSObject) manifest.get("main_content");
        mDataProvider.loadLayout((String) main_layout.get("ref_footer_layout"),
                new DataListener() {

                    @Override
                    public void onException(String id, Exception e) {
                        fullAppLoaded.onException(e);
                    }

                    @Override
                    public void onDataLoaded(String id, String data) {
                        json_footer = data;
                        mDataProvider.loadModule(new ContentRequest("footer", (String) main_content.get("ref_footer_content")), new DataListener() {

                            @Override
                            public void onException(String id, Exception e) {
                                fullAppLoaded.onException(e);
                            }

                            @Override
                            public void onDataLoaded(String id, String footer) {
                                try {
                                    footerContent = mJSONParser.parse(footer);
                                    fullAppLoaded.onFinished(footer);
                                } catch (JSONParserException e) {
                                    fullAppLoaded.onException(e);
                                }
                            }
                        });
                    }
                });
    }

    /**
     * Background update pass, skipped when offline. Map entries in the update list are reloaded,
     * and their callbacks are ignored; a manifest entry refetches and replaces the parsed
     * manifest. Then a clearData action triggers a sync before handleUpdate, and if the shown
     * module's file was deleted, the stack is cleared and the start screen is opened first.
     */
    private void doUpdateAndSyncInBackground() {
        if (!isOnline()) return;
        getUpdateList(new FinishedListener() {
            @Override
            public void onFinished(Object data) {
                // The parsed update list from getUpdateList is expected to have an updates array.
                JSArray list = (JSArray) ((JSObject) data).get("updates");
                for (int i = 0; i < list.size(); i++) {
                    JSObject item = (JSObject) list.get(i);
                    if (item.get("module_type") != null && item.get("module_type").toString().equals("map")) {
                        mDataProvider.loadMap((String) item.get("id"),
                                new DataProvider.OnImageLoadedListener() {
                                    @Override
                                    public void onImageLoaded(
                                            Bitmap image) {
                                    }

                                    @Override
                                    public void onException(Exception e) {
                                    }
                                });
                    }
                    if (item.get("module_type") != null && item.get("module_type").toString().equals("manifest")) {
                        ((NewRESTDataProvider) mDataProvider).updateManifest(new DataListener() {

                            @Override
                            public void onException(String id, Exception e) {
                                handleException(e);
                            }

                            @Override
                            public void onDataLoaded(String id, String data) {
                                try {
                                    manifest = new JSONParser().parse(data);
                                } catch (JSONParserException e) {
                                    onException("manifest", e);
                                }
                            }
                        });
                    }

                }

                if (hasSyncCommand((JSObject) data)) {
                    doSync(new FinishedListener() {

                        @Override
                        public void onFinished(Object data) {
                            // The sync's result is the list of deleted file paths;
                            // isCurrentModuleDeleted builds the shown module's path in the same
                            // form and compares it.
                            if (isCurrentModuleDeleted((List<String>) data)) {
                                clearStack();
                                openLayout(null, new FinishedListener() {

                                    @Override
                                    public void onFinished(Object data) {
                                        handleUpdate();
                                    }

                                    @Override
                                    public void onException(Exception e) {
                                        handleException(e);
                                    }
                                });
                            } else
                                handleUpdate();
                        }

                        @Override
                        public void onException(Exception e) {
                            handleException(e);
                        }
                    });

                } else
                    handleUpdate();
            }

            @Override
            public void onException(Exception e) {
                // IOExceptions are dropped so a bad connection during a background check shows no
                // error screen; other errors go to handleException.
                if (!(e instanceof IOException)) handleException(e);
            }

        });
    }

    /**
     * Refreshes the global menu, theme and toggle actions when the provider flags them as new, and
     * rebuilds the current screen once all of them have finished, so the new theme and menus
     * apply. handleContentUpdate then checks the shown content itself. When nothing is new, it
     * goes straight to handleContentUpdate.
     */
    private void handleUpdate() {
        if (getStandardUpdates().size() > 0) {
            final int max = getStandardUpdates().size();
            // One count for all listeners, so the last module to finish reaches max.
            final int[] counter = {0};
            for (final OpenRequest or : getStandardUpdates()) {
                updateStandard(or.getModuleType(), or.getContentID(),
                        new FinishedListener() {

                            @Override
                            public void onFinished(Object data) {
                                counter[0]++;
                                if (counter[0] >= max) {
                                    if (!mViewStack.isEmpty()) {
                                        OpenRequest current = mViewStack.peek();
                                        // The copy carries the module type, layout, content and
                                        // entry IDs and the online flag; other flags of the old
                                        // request are not carried over. It is popped and reopened
                                        // with refresh true, because the build pushes it again.
                                        OpenRequest toLoad = new OpenRequest(current.getModuleType(), current.getLayoutID(), current.getContentID(), current.getEntryID());
                                        toLoad.setOnlineModule(current.isOnlineModule());
                                        mViewStack.pop();
                                        openLayout(toLoad, new FinishedListener() {

                                            @Override
                                            public void onFinished(Object data) {
                                                handleContentUpdate();

                                            }

                                            @Override
                                            public void onException(Exception e) {
                                                handleException(e);
                                            }
                                        }, true);
                                    } else {
                                        handleContentUpdate();
                                    }
                                }
                            }

                            @Override
                            public void onException(Exception e) {
                                // A failed module update does not advance the counter, so the
                                // rebuild waits for the remaining callbacks.
                                handleException(e);
                            }
                        });
            }
        } else {
            handleContentUpdate();
        }
    }

    /**
     * Runs only when the shown content or its layout is flagged new and the device is online; form
     * handler state is cleared, the loader is shown, doUpdate2 updates the top entry, and then
     * that entry is popped and reopened so the new data appears.
     */
    private void handleContentUpdate() {
        if (isCurrentModuleToUpdate() && isOnline()) {
            FormularHandler.getInstance().clear();
            mActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    mActivity.showLoading();
                }
            });
            doUpdate2(new FinishedListener() {

                @Override
                public void onFinished(Object data) {
                    OpenRequest or;
                    if (mViewStack.isEmpty()) or = null;
                    else or = mViewStack.peek();

                    if (!mViewStack.isEmpty())
                        mViewStack.pop();
                    // Reopening the popped request through the two-argument overload passes the
                    // same-top check, because the entry is no longer on the stack.
                    openLayout(or, new FinishedListener() {

                        @Override
                        public void onFinished(Object data) {
                            mActivity.hideLoading();
                        }

                        @Override
                        public void onException(Exception e) {
                            handleException(e);
                        }
                    });
                }

                @Override
                public void onException(Exception e) {
                    handleException(e);

                }
            });
        }
    }

    /**
     * Fetches the newer version of a standard module. For theme and toggle_actions the fields are
     * parsed again so later builds use them; other types only notify the listener. Parse errors
     * are printed and the listener is still called, so handleUpdate's counter moves on.
     */
    private void updateStandard(final String module_type, final String id, final FinishedListener listener) {
        ((NewRESTDataProvider) mDataProvider).updateModule(new ContentRequest(module_type, id),
                new DataListener() {

                    @Override
                    public void onException(String id, Exception e) {
                        handleException(e);
                    }

                    @Override
                    public void onDataLoaded(String id, String data) {
                        if (module_type.equals("theme")) {
                            try {
                                theme = mJSONParser.parse(data);
                                json_theme = data;
                            } catch (JSONParserException e) {
                                e.printStackTrace();
                            }
                        }
                        if (module_type.equals("toggle_actions")) {
                            try {
                                toggleActions = new JSONParser().parse(data);
                            } catch (JSONParserException e) {
                                e.printStackTrace();
                            }
                        }
                        listener.onFinished(data);

                    }

                });
    }

    /**
     * Reads the stored module and reports a Boolean: true when its JSON has a key equal to the
     * module type, for example a news module holding a news array. A parse error goes through this
     * adapter's onException to the caller.
     */
    private void hasCurrentModuleEntries(final ContentRequest cr, final FinishedListener listener) {
        loadModuleFromLocalStorage(cr, new FinishedListener() {

            @Override
            public void onFinished(Object data) {
                try {
                    JSObject obj = new JSONParser().parse((String) data);
                    listener.onFinished(obj.get(cr.getModuleType()) != null);
                } catch (JSONParserException e) {
                    onException(e);
                }
            }

            @Override
            public void onException(Exception e) {
                listener.onException(e);
            }
        });
    }

    /**
     * An entry request is one that carries an entry ID; doUpdate2 uses this to tell single entries
     * from whole modules.
     */
    private boolean isCurrentModuleEntry(ContentRequest cr) {
        return (cr.getEntry() != null);
    }

    /**
     * Updates one module or entry through the provider. For coupons it also deletes the stored
     * file of every coupon whose action_use flag is delete_status, compared in lower case by the
     * default locale. A parse error reports the exception and skips onFinished.
     */
    private void simpleUpdate(final ContentRequest cr, final FinishedListener listener) {
        ((NewRESTDataProvider) mDataProvider).simpleUpdate(cr, new DataListener() {

            @Override
            public void onException(String id, Exception e) {
                listener.onException(e);
            }

            @Override
            public void onDataLoaded(String id, String data) {
                if (cr.getModuleType().equals("coupons")) {
                    // update succeeded, remove stored coupons flagged for deletion
                    try {
                        JSArray coupons = (JSArray) new JSONParser().parse(data).get("coupons");
                        for (int i = 0; i < coupons.size(); i++) {
                            JSObject coupon_content = (JSObject) ((JSObject) coupons.get(i)).get("content");
                            if (coupon_content != null && coupon_content.get("action_use") != null && ((JSObject) coupon_content.get("action_use")).get("flag") != null) {
                                String flag = (String) ((JSObject) coupon_content.get("action_use")).get("flag");
                                if (flag.toLowerCase(Locale.getDefault()).equals("delete_status")) {
                                    // delete from coupon storage
                                    String coupon_id = (String) coupon_content.get("_id");
                                    // removeFile adds the files directory and .dat, so coupon c1
                                    // maps to files/coupon_storage/c1.dat.
                                    removeFile("coupon_storage/" + coupon_id);
                                }
                            }
                        }
                    } catch (JSONParserException e) {
                        onException(id, e);
                        return;
                    }
                }
                listener.onFinished(data);
            }

        });
    }

    /**
     * Adapts the provider's DataListener to FinishedListener: loaded text goes to onFinished and
     * the ID is dropped.
     */
    private void loadModuleFromLocalStorage(ContentRequest cr, final FinishedListener listener) {
        ((NewRESTDataProvider) mDataProvider).loadModuleFromLocalStorage(cr, new DataListener() {

            @Override
            public void onException(String id, Exception e) {
                listener.onException(e);
            }

            @Override
            public void onDataLoaded(String id, String data) {
                listener.onFinished(data);
            }
        });
    }

    private void changeEntryToModuleInUpdateList(ContentRequest cr) {
        ((NewRESTDataProvider) mDataProvider).changeEntryToModuleInUpdateList(cr);
    }

    /**
     * After a failed update, checks whether a stored copy can still be read; if not, the
     * navigation stack is cleared.
     */
    private void onErrorUpdate(ContentRequest cr) {
        loadModuleFromLocalStorage(cr, new FinishedListener() {
            @Override
            public void onFinished(Object data) {
                // content saved on device is still available
            }

            @Override
            public void onException(Exception e) {
                // content on device is not available either
                clearStack();
            }

        });

    }

    /**
     * Asks for the module's changes since lastUpdateTime and turns each update into a
     * ContentRequest of module_type, id and entry. With no updates array the result is null, which
     * updateEntries reports as an exception.
     */
    private void getUpdateListForModule(ContentRequest cr, final FinishedListener listener) {
        ((NewRESTDataProvider) mDataProvider).getUpdateListForModule(cr, lastUpdateTime, new DataListener() {

            @Override
            public void onException(String id, Exception e) {
                listener.onException(e);
            }

            @Override
            public void onDataLoaded(String id, String data) {
                try {
                    JSObject updateList = new JSONParser().parse(data);
                    ArrayList<ContentRequest> ret = new ArrayList<ContentRequest>();

                    JSArray updates = (JSArray) updateList.get("updates");

                    if (updates != null) {

                        for (int i = 0; i < updates.size(); i++) {
                            JSObject item = (JSObject) updates.get(i);
                            ContentRequest cr = new ContentRequest((String) item.get("module_type"), (String) item.get("id"), (String) item.get("entry"));
                            ret.add(cr);
                        }

                        listener.onFinished(ret);
                    } else {
                        listener.onFinished(null);
                    }
                } catch (JSONParserException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Updates the entries of a stored module that appear in the update list. It reads the module's
     * array under its module type key, collects open actions that carry an entry as
     * ContentRequests, and runs simpleUpdate on those found in the list. A null list reports
     * onException(null); a module without that key, or with a key that is not an array, finishes
     * at once with the stored data.
     */
    private void updateEntries(final ContentRequest cr, final List<ContentRequest> updatelist, final FinishedListener listener) {
        if (updatelist == null) {
            listener.onException(null);
        } else {

            loadModuleFromLocalStorage(cr, new FinishedListener() {
                @Override
                public void onFinished(Object data) {
                    try {
                        JSObject obj = new JSONParser().parse((String) data);
                        if (obj.get(cr.getModuleType()) == null) {
                            // no entries in module, nothing to update
                            listener.onFinished(data);
                            return;
                        } else {
                            if (obj.get(cr.getModuleType()) instanceof JSArray) {
                                // iterate through entries
                                JSArray list = (JSArray) obj.get(cr.getModuleType());
                                int entrieCount = 0;
                                ArrayList<ContentRequest> entriesInModule = new ArrayList<ContentRequest>();
                                for (int i = 0; i < list.size(); i++) {
                                    JSObject item = (JSObject) list.get(i);
                                    if (item.get("action") != null) {
                                        JSObject action = (JSObject) item.get("action");
                                        if (action.get("method") != null && action.get("method").equals("open") && action.get("entry") != null) {
                                            ContentRequest entryRequest = new ContentRequest((String) action.get("module_type"), (String) action.get("ref_content"), (String) action.get("entry"));
                                            // Membership goes through ContentRequest equality, on
                                            // module type, content and entry as given in the
                                            // action.
                                            if (updatelist.contains(entryRequest)) {
                                                entrieCount++;
                                            }
                                            entriesInModule.add(entryRequest);
                                        }
                                    }
                                }

                                // entrieCount and the loop below apply the same contains test to
                                // the same entries, so max equals the number of simpleUpdate
                                // calls. Example: three open actions with entries, two of them in
                                // the update list, start two updates, and the listener fires after
                                // the second ends. Duplicate actions are counted and updated
                                // twice. Failed updates advance the counter too.
                                final int max = entrieCount;
                                final FinishedListener finListener = new FinishedListener() {
                                    private int counter = 0;

                                    @Override
                                    public void onFinished(Object tmp) {
                                        counter++;
                                        if (counter >= max) {
                                            listener.onFinished(data);
                                        }
                                    }

                                    @Override
                                    public void onException(Exception e) {
                                        // A failed entry update counts as finished, so one failure
                                        // does not block the listener.
                                        onFinished(e);
                                    }
                                };
                                int updated = 0;
                                for (final ContentRequest cr : entriesInModule) {
                                    if (updatelist.contains(cr)) {
                                        updated++;
                                        simpleUpdate(cr, finListener);
                                    }
                                }
                                // With no matching entries no simpleUpdate runs and finListener
                                // never fires, so the stored data is returned here.
                                if (updated == 0) {
                                    listener.onFinished(data);
                                }
                            } else {
                                listener.onFinished(data);
                            }
                        }
                    } catch (JSONParserException e) {
                        onException(e);
                    }
                }

                @Override
                public void onException(Exception e) {
                    listener.onException(e);
                }
            });
        }
    }

    /**
     * Update pipeline for the top entry; an empty stack finishes with null at once. A module
     * holding an entries list gets its update list, then a module update, then updates of the
     * changed entries. A single entry gets its own update. A plain module gets a simple update.
     * Failures go to onErrorUpdate, except a missing entry resource.
     */
    private void doUpdate2(final FinishedListener listener) {
        if (mViewStack.isEmpty()) {
            listener.onFinished(null);
            return;
        }
        OpenRequest or = mViewStack.peek();
        final ContentRequest cr = new ContentRequest(or.getModuleType(), or.getContentID(), or.getEntryID());
        // The online flag is copied from the request so the provider knows how the module was
        // opened.
        cr.setOnlineModule(or.isOnlineModule());
        hasCurrentModuleEntries(cr, new FinishedListener() {

            @Override
            public void onFinished(Object data) {
                final Boolean moduleHasEntries = (Boolean) data;
                if (moduleHasEntries) {
                    getUpdateListForModule(cr, new FinishedListener() {
                        @Override
                        public void onFinished(Object data) {
                            final List<ContentRequest> moduleUpdateList = (List<ContentRequest>) data;
                            simpleUpdate(cr, new FinishedListener() {
                                @Override
                                public void onFinished(Object data) {
                                    updateEntries(cr, moduleUpdateList, new FinishedListener() {
                                        @Override
                                        public void onFinished(Object data) {
                                            // The listener gets the module data from simpleUpdate,
                                            // or the stored data passed back by updateEntries.
                                            listener.onFinished(data);
                                        }

                                        // The module itself is updated, so the view is refreshed
                                        // with it.
                                        @Override
                                        public void onException(Exception e) {
                                            listener.onFinished(data);
                                        }
                                    });

                                }

                                @Override
                                public void onException(Exception e) {
                                    onErrorUpdate(cr);
                                }
                            });
                        }

                        @Override
                        public void onException(Exception e) {
                            onErrorUpdate(cr);
                        }
                    });
                } else if (isCurrentModuleEntry(cr)) {
                    simpleUpdate(cr, new FinishedListener() {

                        @Override
                        public void onFinished(Object data) {
                            listener.onFinished(data);
                        }

                        @Override
                        public void onException(Exception e) {
                            // A missing entry resource means the entry is gone from the server:
                            // the update list is told to treat it as its module, and
                            // closeLayout(1) leaves the entry screen for the one beneath it.
                            if (e instanceof ResourceNotFoundException) {
                                changeEntryToModuleInUpdateList(cr);
                                closeLayout(1);
                            } else {
                                onErrorUpdate(cr);
                            }
                        }

                    });
                } else {
                    simpleUpdate(cr, new FinishedListener() {

                        @Override
                        public void onFinished(Object data) {
                            listener.onFinished(data);
                        }

                        @Override
                        public void onException(Exception e) {
                            onErrorUpdate(cr);
                        }
                    });
                }
            }

            @Override
            public void onException(Exception e) {
            }

        });

    }

    private void doUpdate(final FinishedListener listener) {
        if (mViewStack.isEmpty()) {
            listener.onFinished(null);
        } else {
            OpenRequest or = mViewStack.peek();
            ((NewRESTDataProvider) mDataProvider).updateModule(
                    new ContentRequest(or.getModuleType(), or.getContentID(),
                            or.getEntryID()), new DataListener() {

                        @Override
                        public void onException(String id, Exception e) {
                            handleException(e);
                        }

                        @Override
                        public void onDataLoaded(String id, String data) {
                            listener.onFinished(data);

                        }
                    });
        }
    }

    /**
     * Counts a network that is still connecting as online, so a request can still fail after this
     * returns true.
     */
    protected boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) mActivity
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return (netInfo != null && netInfo.isConnectedOrConnecting());
    }

    /**
     * Builds candidate requests for the global menu (from toggle_globalmenu.ref_content), the
     * theme (manifest ref_theme) and the toggle actions (main_content.ref_toggle_actions), and
     * keeps those the provider flags as new. It is rebuilt from the current fields on each call.
     */
    private List<OpenRequest> getStandardUpdates() {
        ArrayList<OpenRequest> ret = new ArrayList<OpenRequest>();

        if (toggleActions != null) {
            OpenRequest globalmenu = new OpenRequest("globalmenu", null, ((JSObject) toggleActions.get("toggle_globalmenu")).get("ref_content").toString());
            if (((NewRESTDataProvider) mDataProvider)
                    .isNew(globalmenu.getModuleType(),
                            globalmenu.getContentID(), null)) {
                ret.add(globalmenu);
            }
        }

        if (manifest != null) {
            OpenRequest theme = new OpenRequest("theme", null, manifest.get("ref_theme").toString());
            if (((NewRESTDataProvider) mDataProvider)
                    .isNew(theme.getModuleType(), theme.getContentID(),
                            null)) {
                ret.add(theme);
            }
        }

        if (manifest != null && manifest.get("main_content") != null) {
            OpenRequest ta = new OpenRequest("toggle_actions", null, ((JSObject) manifest.get("main_content")).get("ref_toggle_actions").toString());
            if (((NewRESTDataProvider) mDataProvider)
                    .isNew(ta.getModuleType(), ta.getContentID(),
                            null)) {
                ret.add(ta);
            }
        }

        return ret;
    }

    /**
     * Names are relative to the files directory and get .dat added; a missing file is skipped.
     */
    private synchronized void removeFile(String filename) {
        File f = new File(getFilesDirWithSeperator() + filename + ".dat");
        if (f.exists()) {
            f.delete();
        }
    }

    /**
     * The top screen needs an update when its content with entry, or its layout by layout ID, is
     * flagged new; an empty stack needs none.
     */
    private boolean isCurrentModuleToUpdate() {
        if (mViewStack.isEmpty()) return false;
        OpenRequest or = mViewStack.peek();
        return (((NewRESTDataProvider) mDataProvider).isNew(or.getModuleType(), or.getContentID(), or.getEntryID()) || ((NewRESTDataProvider) mDataProvider)
                .isNew("layout", or.getLayoutID(), null));
    }

    /**
     * Adds a trailing slash only when missing, so the path can be joined with a relative name.
     */
    private String getFilesDirWithSeperator() {
        String path = mActivity.getApplicationContext().getFilesDir().getAbsolutePath();
        if (!path.endsWith("/")) {
            path += "/";
        }
        return path;
    }

    /**
     * Builds the path filesDir/type/content[/entry].dat and looks for an exact string match; for
     * example type news, content 12 and entry 7 give files/news/12/7.dat.
     */
    private boolean isCurrentModuleDeleted(List<String> deleted_files) {
        if (mViewStack.isEmpty()) return false;

        OpenRequest current_module = mViewStack.peek();

        String filename = getFilesDirWithSeperator() + current_module.getModuleType() + "/" + current_module.getContentID();

        if (current_module.getEntryID() != null) {
            filename += "/" + current_module.getEntryID();
        }
        filename += ".dat";
        return deleted_files.contains(filename);
    }

    /**
     * Method names are compared in lower case, so "clearData" and "cleardata" both trigger a sync.
     * An update list without an "actions" array has none.
     */
    private boolean hasSyncCommand(JSObject updateList) {
        JSArray actionArray = (JSArray) updateList.get("actions");
        if (actionArray == null) return false;
        for (int i = 0; i < actionArray.size(); i++) {
            if (((String) ((JSObject) actionArray.get(i)).get("method"))
                    .toLowerCase().equals("cleardata"))
                return true;
        }
        return false;
    }

    /**
     * The provider calls the listener with the list of deleted file paths, which the caller passes
     * to isCurrentModuleDeleted.
     */
    private void doSync(final FinishedListener listener) {
        ((NewRESTDataProvider) mDataProvider).removeUnusedData(listener);
    }

    /**
     * Scroll positions are cleared with the stack so a later screen does not reuse old offsets.
     */
    public void clearStack() {
        ScrollViewPositionHandler.getInstance().clear();
        mViewStack.clear();
    }

    /**
     * The last update time is read before the request, so later per-module lists compare against
     * the same time. If any action's method is showerror, the last such message goes to
     * handleException and the listener is not called; parse errors are only printed.
     */
    private void getUpdateList(final FinishedListener listener) {
        lastUpdateTime = ((NewRESTDataProvider) mDataProvider)
                .getLastUpdateTime();
        ((NewRESTDataProvider) mDataProvider).getUpdates(new DataListener() {

            @Override
            public void onException(String id, Exception e) {
                listener.onException(e);
            }

            @Override
            public void onDataLoaded(String id, String data) {
                String errorMessage = null;
                try {
                    JSObject updates = new JSONParser().parse(data);
                    JSArray actions = (JSArray) updates.get("actions");
                    if (actions != null) {

                        for (int i = 0; i < actions.size(); i++) {
                            if (((JSObject) actions.get(i)).get("method")
                                    .equals("showerror")) {
                                errorMessage = (String) ((JSObject) actions.get(i))
                                        .get("message");
                            }
                        }
                    }
                    if (errorMessage != null) {
                        handleException(new Exception(errorMessage));
                    } else
                        listener.onFinished(updates);
                } catch (JSONParserException e) {
                    e.printStackTrace();
                }
            }

        });
    }

    /**
     * The dialog is shown on the UI thread, and executePendingTransactions makes it appear at
     * once. The negative button opens the app's settings; the positive one only closes the dialog,
     * since GCM registration runs separately in startApp.
     */
    private void askForNotifications() {
        String appname = mActivity.getString(R.string.app_name);

        final YesNoDialogFragment yndf = new YesNoDialogFragment();
        yndf.setArguments("Benachrichtigungen",
                "Darf " + appname + " Ihnen Push-Benachrichtigungen senden ? ",
                "Ja", "Einstellungen", new YesNoDialogListener() {

                    @Override
                    public void onDialogClick(boolean positive) {
                        if (!positive) {
                            showNotificationSettings();
                        }
                    }
                }, mActivity);
        mActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                yndf.show(mActivity.getSupportFragmentManager(),
                        "YesNoDialog");
                mActivity.getSupportFragmentManager()
                        .executePendingTransactions();
            }
        });

    }

    /**
     * Opens this app's details screen; if no activity handles it, the general applications list
     * opens instead. A failed package lookup opens nothing.
     */
    private void showNotificationSettings() {
        try {
            PackageInfo packageInfo = mActivity
                    .getApplicationContext()
                    .getPackageManager()
                    .getPackageInfo(
                            mActivity.getApplicationContext()
                                    .getPackageName(),
                            PackageManager.GET_CONFIGURATIONS);
            String packageName = packageInfo.packageName;

            Intent intent = new Intent(
                    android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + packageName));
            mActivity.startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            // fall back to the general application settings
            Intent intent = new Intent(
                    android.provider.Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
            mActivity.startActivity(intent);
        } catch (NameNotFoundException e) {
        }
    }

    /**
     * Main entry. A second call during a start only starts a background update, and does nothing
     * when an intent request is given. A stored version older than the installed one resets data.
     * Then one of three paths runs: first-start download, replay of the last conditional action,
     * or reopening the top of the stack followed by the incoming request.
     */
    public void startApp(final Size rootSize, final OpenRequest incomingIntentOpenRequest) {
        if (is_starting) {
            if (incomingIntentOpenRequest == null)
                doUpdateAndSyncInBackground();
            return;
        }

        is_starting = true;

        try {
            Integer ver = mVersionManager
                    .getVersion();
            // Example: stored 3, installed 5 resets the data; stored 5 leaves it. The catch below
            // keeps data when no version can be read.
            if (ver < VERSION_CODE) {

                mActivity.resetData();
            }
        } catch (Exception e1) {
            // no stored version, keep current data
        }

        this.mRootSize = rootSize;
        // First start shows no splash. Offline, it only shows the no-internet layout and
        // is_starting stays set. Online, it shows the first-start layout, prepares the update file
        // and downloads everything before opening the main content.
        if (isFirstStart()) {

            mActivity.setShowSplash(false);

            mRootView.removeAllViews();
            if (!isOnline()) {
                mRootView.addView(mActivity.getLayoutInflater().inflate(
                        R.layout.no_internet, null));
            } else {
                mRootView.addView(mActivity.getLayoutInflater().inflate(
                        R.layout.first_start, null));
                ((NewRESTDataProvider) mDataProvider).setupUpdateFile();
                loadAllData(new FinishedListener() {

                    @Override
                    public void onFinished(Object data) {
                        try {
                            // The version is stored only after the full download succeeds, so an
                            // interrupted first start runs again on the next launch.
                            mVersionManager
                                    .setVersion(VERSION_CODE);
                        } catch (IOException e) {
                            handleException(e);
                        }
                        JSObject main_content = (JSObject) manifest.get("main_content");
                        String layout_id = (String) ((JSObject) main_content.get("module")).get("ref_layout");
                        String content_id = (String) ((JSObject) main_content.get("module")).get("ref_content");
                        String module_type = (String) ((JSObject) main_content.get("module")).get("module_type");
                        OpenRequest or = new OpenRequest(module_type, layout_id, content_id);
                        openLayout(or, new FinishedListener() {

                            @Override
                            public void onFinished(Object data) {
                                // After the first screen: notification prompt, GCM registration,
                                // end of the start state, then a background update pass.
                                askForNotifications();

                                // Start register process for gcm notifications
                                regManager = new EvlaliaGCMRegisterManager(
                                        mActivity.getApplicationContext(), null);
                                regManager.register();
                                is_starting = false;
                                doUpdateAndSyncInBackground();

                            }

                            @Override
                            public void onException(Exception e) {
                                handleException(e);
                            }
                        });
                    }

                    @Override
                    public void onException(Exception e) {
                        handleException(e);
                    }

                });
            }
        } else if (last_action != null && incomingIntentOpenRequest == null) {
            // repeat the last conditional action
            ActionParser ap = new ActionParser(this,
                    mActivity.getApplicationContext(),
                    MainActivity.API_KEY,
                    mActivity);
            // The top entry is popped because the replayed action pushes its screen again; the
            // saved view and motion event are passed back to the parsed touch listener.
            OnTouchListener l = ap.parseAction(last_action.getOriginalAction());
            mViewStack.pop();
            l.onTouch(
                    last_action.getView(),
                    last_action.getMotionEvent());
            is_starting = false;
        } else {
            // The top entry is popped because the build pushes it again; an empty stack gives
            // null, which opens the start screen. An incoming request opens after this screen is
            // shown, followed by GCM registration and a background update.
            OpenRequest or = null;
            if (!mViewStack.isEmpty())
                or = mViewStack.pop();
            openLayout(or, new FinishedListener() {

                @Override
                public void onFinished(Object data) {
                    is_starting = false;
                    if (incomingIntentOpenRequest == null) doUpdateAndSyncInBackground();
                    else {
                        openLayout(incomingIntentOpenRequest, new FinishedListener() {
                            @Override
                            public void onFinished(Object data) {
                                // Start register process for gcm notifications
                                regManager = new EvlaliaGCMRegisterManager(
                                        mActivity.getApplicationContext(), null);
                                regManager.register();
                                doUpdateAndSyncInBackground();
                            }

                            @Override
                            public void onException(Exception e) {
                                handleException(e);
                            }
                        });
                    }

                }

                @Override
                public void onException(Exception e) {
                    handleException(e);
                }
            });
        }
    }

    /**
     * Clears is_starting, prints the trace, and picks the message on the UI thread. Unknown views
     * and too-old clients get a full error screen when the stack is empty, and a toast otherwise.
     * The offline and online-module cases get a toast. Any other type, including
     * ResourceNotFoundException and NewModuleNoInternetException after their toasts, replaces the
     * root view with the error layout.
     */
    public void handleException(final Exception e) {
        is_starting = false;
        e.printStackTrace();
        mActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (e instanceof UnknownViewException) {
                    if (mViewStack.size() == 0) {
                        mRootView.removeAllViews();
                        mRootView.addView(mActivity.getLayoutInflater().inflate(
                                R.layout.no_internet, null));
                        TextView tv = mRootView
                                .findViewById(R.id.inetchecktxt);
                        tv.setText(R.string.unknown_view);
                    } else
                        Toast.makeText(mActivity.getApplicationContext(),
                                mActivity.getString(R.string.unknown_view),
                                Toast.LENGTH_LONG).show();
                } else if (e instanceof ClientVersionTooOldException) {
                    if (mViewStack.size() == 0) {
                        mRootView.removeAllViews();
                        mRootView.addView(mActivity.getLayoutInflater().inflate(
                                R.layout.no_internet, null));
                        TextView tv = mRootView
                                .findViewById(R.id.inetchecktxt);
                        tv.setText(R.string.version_too_old);
                    } else
                        Toast.makeText(mActivity.getApplicationContext(),
                                mActivity.getString(R.string.version_too_old),
                                Toast.LENGTH_LONG).show();
                } else {
                    if (e instanceof ResourceNotFoundException)
                        Toast.makeText(mActivity.getApplicationContext(),
                                mActivity.getString(R.string.try_later),
                                Toast.LENGTH_LONG).show();

                    if (e instanceof NewModuleNoInternetException) {
                        Toast.makeText(mActivity.getApplicationContext(),
                                mActivity.getString(R.string.loadlayout_failed_deviceoffline),
                                Toast.LENGTH_LONG).show();
                    }

                    if (e instanceof DeviceIsOfflineException) {
                        Toast.makeText(mActivity.getApplicationContext(),
                                mActivity.getString(R.string.need_data_but_offline),
                                Toast.LENGTH_LONG).show();
                        mActivity.hideLoading();

                    } else if (e instanceof IsOnlineModuleButServerIsDownException) {
                        Toast.makeText(mActivity.getApplicationContext(),
                                mActivity.getString(R.string.serverdown_message),
                                Toast.LENGTH_LONG).show();
                    } else if (e instanceof IsOnlineModuleButDeviceIsOfflineException) {
                        Toast.makeText(mActivity.getApplicationContext(),
                                mActivity.getString(R.string.onlinebutdeviceisoffline_message),
                                Toast.LENGTH_LONG).show();
                    } else if (e instanceof OnlineRequiredException) {
                        Toast.makeText(mActivity.getApplicationContext(),
                                mActivity.getString(R.string.isonlinemodule),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Generic error screen: on first start it shows the layout's own text when
                        // offline and the server-down text when online; otherwise it shows the
                        // exception's message.
                        mRootView.removeAllViews();
                        if (isFirstStart()) {
                            if (!isOnline()) {
                                mRootView.addView(mActivity.getLayoutInflater()
                                        .inflate(R.layout.no_internet, null));
                            } else {
                                mRootView.addView(mActivity.getLayoutInflater()
                                        .inflate(R.layout.no_internet, null));
                                TextView tv = mRootView
                                        .findViewById(R.id.inetchecktxt);
                                tv.setText(R.string.serverdown);
                            }
                        } else {

                            mRootView.addView(mActivity.getLayoutInflater()
                                    .inflate(R.layout.no_internet, null));
                            TextView tv = mRootView
                                    .findViewById(R.id.inetchecktxt);
                            tv.setText(e.getMessage());
                        }
                    }
                }

            }
        });
    }

    @Override
    public void call(String number) {

    }

    @Override
    public void sendMail(String email_address) {

    }

    /**
     * Example: font abc maps to files/fonts/abc.ttf.
     */
    public String getFontFilePath(String font_id) {
        return getFilesDirWithSeperator() + "fonts/" + font_id + ".ttf";
    }

    /**
     * Action handler navigation: clears the stack and form handler state when asked, checks the
     * visible form if the request asks for it, and stores the online flag. It navigates only when
     * the form is valid; an exception from the check is shown as a toast and counts as invalid.
     */
    @Override
    public void openLayout(final OpenRequest openRequest, boolean online,
                           final boolean clear_stack) {

        if (clear_stack || openRequest.isClearStack()) {
            mViewStack.clear();
            FormularHandler.getInstance().clear();
        }
        boolean formValid = true;
        if (openRequest.isCheckForm()) {
            try {
                formValid = FormularHandler.getInstance().checkVisibleValid(
                        mRootView);
            } catch (Exception e) {
                Toast.makeText(mActivity.getApplicationContext(), e.getMessage(),
                        Toast.LENGTH_LONG).show();
                formValid = false;
            }
        }

        if (openRequest != null)
            openRequest.setOnlineModule(online);

        if (formValid) {
            // Visible form values are forgotten only once navigation goes ahead, and so is the
            // remembered data (a pager's page), which only a rebuild of the same screen restores.
            FormularHandler.getInstance().forgetAllVisible();
            mActivity.getRememberManager().forget();
            openLayout(openRequest, null);
        }

    }

    @Override
    public void open(OpenAction openAction) {

    }

    @Override
    public void check(String id) {

    }

    @Override
    public void next(OpenRequest openRequest, boolean online) {

    }

    /**
     * Back navigation. An open toggle window is closed first and uses up the call. Otherwise count
     * entries are popped; an empty stack aborts the full download and finishes the activity, and
     * else the new top is popped and reopened, because the build pushes it again. Example: count 1
     * on A, B, C pops C, then pops B and rebuilds it.
     */
    @Override
    public void closeLayout(int count) {
        last_action = null;
        View v = mRootView.getChildAt(0);
        if (v instanceof HeaderFooterLayout) {
            HeaderFooterLayout hfl = (HeaderFooterLayout) v;
            if (hfl.isShowingToggleWindow()) {
                hfl.hideToggleWindow();
                return;
            }
        }
        if (mActivity.getRememberManager() != null)
            mActivity.getRememberManager().forget();
        for (int i = 0; i < count; i++) {
            if (!mViewStack.isEmpty())
                mViewStack.pop();
        }
        if (mViewStack.isEmpty()) {
            is_starting = false;
            abortFullContentDownload();
            mActivity.finish();
        } else
            openLayout(mViewStack.pop(), null);
    }

    @Override
    public void sendForm() {

    }

    @Override
    public void openURL(String url) {

    }

    @Override
    public void removeUnusedData() {

    }

    @Override
    public void showError(String message) {

    }

    /**
     * Shows or hides the side window. When closed, it loads the request's layout and module,
     * building content with an entry ID when one is given. The view is built at once and shown in
     * the given orientation, and a root touch listener closes the window on any touch.
     */
    @Override
    public void toggle(final OpenRequest openRequest,
                       final String orientation) {
        View v = mRootView.getChildAt(0);
        if (v instanceof HeaderFooterLayout) {
            final HeaderFooterLayout hfl = (HeaderFooterLayout) v;
            if (hfl.isShowingToggleWindow()) {
                hfl.hideToggleWindow();
            } else {
                mDataProvider.loadLayout(openRequest.getLayoutID(),
                        new DataListener() {

                            @Override
                            public void onException(String id,
                                                    Exception e) {
                                handleException(e);
                            }

                            @Override
                            public void onDataLoaded(String id,
                                                     String data) {
                                try {

                                    final JSObject layoutToToggle = new JSONParser()
                                            .parse(data);
                                    final ContentRequest cr;
                                    if (openRequest.getEntryID() != null)
                                        cr = new ContentRequest(openRequest.getModuleType(), openRequest.getContentID(), openRequest.getEntryID());
                                    else
                                        cr = new ContentRequest(openRequest.getModuleType(), openRequest.getContentID());
                                    mDataProvider.loadModule(
                                            cr,
                                            new DataListener() {

                                                @Override
                                                public void onException(
                                                        String id,
                                                        Exception e) {
                                                    handleException(e);
                                                }

                                                @Override
                                                public void onDataLoaded(
                                                        String id,
                                                        String data) {
                                                    try {
                                                        JSObject content = new JSONParser()
                                                                .parse(data);

                                                        View toggleView = null;

                                                        try {
                                                            toggleView = mLayoutBuilder
                                                                    .buildLayout(
                                                                            mRootSize,
                                                                            layoutToToggle,
                                                                            theme,
                                                                            content,
                                                                            mRootView);
                                                        } catch (UnknownViewException e) {
                                                            // An unknown view type is passed to this listener's
                                                            // onException, which goes to handleException, and
                                                            // nothing is shown.
                                                            onException(
                                                                    "",
                                                                    e);
                                                            return;
                                                        }
                                                        hfl.showToggleWindow(
                                                                toggleView,
                                                                orientation);

                                                        // prevent continue
                                                        // to next view
                                                        mRootView
                                                                .setOnTouchListener(new OnTouchListener() {

                                                                    @Override
                                                                    public boolean onTouch(
                                                                            View v,
                                                                            MotionEvent event) {
                                                                        closeToggleView();
                                                                        return true;
                                                                    }
                                                                });

                                                    } catch (JSONParserException e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            });

                                } catch (JSONParserException e) {
                                    handleException(e);
                                }

                            }
                        });
            }
        }

    }

    /**
     * Closes the toggle window only when the root's first child is a HeaderFooterLayout showing
     * one; otherwise it does nothing.
     */
    @Override
    public void closeToggleView() {
        View v = mRootView.getChildAt(0);
        if (v instanceof HeaderFooterLayout) {
            HeaderFooterLayout hfl = (HeaderFooterLayout) v;
            if (hfl.isShowingToggleWindow()) {
                hfl.hideToggleWindow();
            }
        }

    }

    /**
     * Evaluates the condition asynchronously and records the action so startApp can replay it.
     * True runs the if action; false runs the else action when there is one, and nothing
     * otherwise. The parsed touch listener gets the original view and motion event.
     */
    @Override
    public void conditionalAction(final ConditionalAction action, final ActionParser parser,
                                  final View v, final MotionEvent event) {
        action.getResult(new ConditionalActionListener() {

            @Override
            public void onOperated(Boolean value) {
                OnTouchListener touchListener = null;
                last_action = action;
                if (value)
                    touchListener = parser.parseAction(action.getIfAction());
                else if (action.getElseAction() != null)
                    touchListener = parser.parseAction(action.getElseAction());
                if (touchListener != null)
                    touchListener.onTouch(v, event);
            }
        });

    }

    /**
     * Offline, this shows the online-required toast and refreshes the coupon view. Online, it
     * sends a reserve request for the coupon; the response is saved under coupon_storage with the
     * coupon ID and the view is refreshed.
     */
    @Override
    public void reserveCoupon(String module_id, final String coupon_id, final CouponView couponView) {
        if (!isOnline()) {
            handleException(new OnlineRequiredException());
            try {
                couponView.updateCoupon(null);
            } catch (UnknownViewException e) {
                handleException(e);
            }
        } else {
            HTTPSPostClient client = new HTTPSPostClient(new HTTPSRequestListener() {

                @Override
                public void onRequestFinished(String response) {
                    try {
                        couponView.saveFile("coupon_storage/" + coupon_id, response);
                        couponView.updateCoupon(null);
                    } catch (UnknownViewException e) {
                        handleException(e);
                    }
                }

                @Override
                public void handleException(Exception e) {
                    // errors are ignored
                }
            }, new UserAgentProvider(mActivity.getApplicationContext()), new HashMap<String, String>());
            // The module type in the request comes from the activity's current open request, not
            // from the arguments.
            OpenRequest r = mActivity.getCurrentOpenRequest();
            client.execute("https://api.appvendor.example:8080/api/" + r.getModuleType() + "/" + module_id + "/" + coupon_id + "/reserve?api_key=" + mActivity.API_KEY);
        }

    }

    /**
     * Asks for confirmation: yes uses the coupon with the given delete flag and refreshes the
     * view; no only refreshes it. An unknown view in either case goes to handleException.
     */
    @Override
    public void useCoupon(final String coupon_id, final boolean delete_status,
                          final CouponView couponView, String dialog_text) {
        final YesNoDialogFragment yndf = new YesNoDialogFragment();
        yndf.setArguments("Coupon einl\u00F6sen", dialog_text, "Ja", "Nein",
                new YesNoDialogListener() {

                    @Override
                    public void onDialogClick(boolean positive) {
                        try {
                            if (positive) {
                                couponView.useCoupon(coupon_id, delete_status);
                                couponView.updateCoupon(null);
                            } else
                                couponView.updateCoupon(null);
                        } catch (UnknownViewException e) {
                            handleException(e);
                        }
                    }
                }, mActivity);
        yndf.show(mActivity.getSupportFragmentManager(),
                "YesNoDialog");
    }

    @Override
    public void takePhoto(String module_id) {

    }

    @Override
    public void evaluate(String module_type, String ref_content, String ref_layout, JSObject next_action, View v, MotionEvent e) {

    }

    @Override
    public void sendFormData(String module_type, String ref_content, String enctype,
                             HashMap<String, String> params) {

    }

    @Override
    public void postFormData(String module_type, String ref_layout, String ref_content, String enctype,
                             HashMap<String, String> params) {

    }

    /**
     * Deletes a file stored under the shown module's type and the given content ID, with no .dat
     * added, then runs the next action with the given view and event. The ActionParser is created
     * on first use and reused. With an empty stack nothing happens and the next action does not
     * run.
     */
    @Override
    public void removeFile(String content_id, String file_id, JSObject nextAction, View v, MotionEvent e) {
        if (mViewStack.isEmpty()) return;

        OpenRequest or = mViewStack.peek();
        File toRemove = new File(getFilesDirWithSeperator() + or.getModuleType() + "/" + content_id + "/" + file_id);
        toRemove.delete();
        if (mActionParser == null)
            mActionParser = new ActionParser(this, mActivity.getApplicationContext(), MainActivity.API_KEY, mActivity);
        mActionParser.parseAction(nextAction).onTouch(v, e);

    }

    @Override
    public void openMap(Double lat, Double lon, String label) {

    }

    @Override
    public void search(String ref_layout, String module_type) {

    }

    /**
     * Opens the system chooser for sending plain text.
     */
    @Override
    public void share(String txt) {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_TEXT, txt);
        mActivity.startActivity(Intent.createChooser(sharingIntent, "Teilen mit..."));
    }

    @Override
    public void loadApp(String api_key) {

    }

    /**
     * Callback used to chain the asynchronous steps; what data holds depends on the step, such as
     * a String, File, Boolean or List, or null, and onException may get null from updateEntries.
     */
    public interface FinishedListener {
        void onFinished(Object data);

        void onException(Exception e);
    }

}
