/*
 * Resolves dotted content keys to values, caching each result per key. Data comes either from the
 * request's inline content or from a module the data provider loads asynchronously. Both paths run
 * the same steps: optionally extend an array with provider data, merge footer entries and then
 * toggle actions over the top-level keys, and walk the key path. Cached answers return
 * synchronously; loaded ones arrive through the listener. Image and map loads forward straight to
 * the data provider.
 */
package de.evlalia.ostarena;

import android.graphics.Bitmap;

import de.priratra.json.JSArray;
import de.priratra.json.JSONParser;
import de.priratra.json.JSONParserException;
import de.priratra.json.JSObject;

import java.util.HashMap;
import java.util.Locale;

public class ContentProvider {

    private DataProvider mDataProvider;
    private ContentRequest mContentRequest;
    /**
     * A key whose stored value is null looks uncached, so it is resolved again on every call.
     */
    private HashMap<String, Object> contentLoaded;
    private JSObject footer_content;
    private JSONParser parser = new JSONParser();
    private JSObject toggle_actions;
    private MainActivity mActivity;

    public ContentProvider(DataProvider dataProvider, ContentRequest contentRequest, JSObject footer_content, final JSObject toggle_actions, MainActivity activity) {
        mDataProvider = dataProvider;
        mContentRequest = contentRequest;
        this.footer_content = footer_content;
        this.toggle_actions = toggle_actions;
        contentLoaded = new HashMap<>();
        mActivity = activity;
    }

    /**
     * Reads the provider name, target key, mode and options from data.extend_data; mode defaults
     * to "post". Only "localimageprovider" is recognized, in any letter case; any other name
     * returns data unchanged. Extended rows go before or after the existing array: with old [a, b]
     * and extended [x], "pre" gives [x, a, b], and anything else gives [a, b, x]. The array is
     * replaced in data itself, which is also returned.
     */
    private JSObject extend_data(JSObject data) {
        JSObject extend = (JSObject) data.get("extend_data");
        String providerName = (String) extend.get("content_provider");
        String content_id = (String) extend.get("content_id");
        String content_key = (String) extend.get("content_key");
        String mode = (String) extend.get("mode");
        if(mode == null) mode = "post";
        JSObject options = (JSObject) extend.get("options");

        ExtendDataContentProvider provider = null;
        if(providerName.toLowerCase(Locale.getDefault()).equals("localimageprovider")) {
            provider = new PhotoHistoryProvider(mActivity);
        }

        if(provider != null) {
            JSArray extended_data = provider.getData(data, content_id, options);
            if(extended_data != null) {
                JSArray new_data = new JSArray();
                JSArray old_data = (JSArray) data.get(content_key);
                if(mode.toLowerCase(Locale.getDefault()).equals("pre")) {
                    for(int i=0;i<extended_data.size();i++) {
                        new_data.add(extended_data.get(i));
                    }
                    for(int i=0;i<old_data.size();i++) {
                        new_data.add(old_data.get(i));
                    }
                } else {
                    for(int i=0;i<old_data.size();i++) {
                        new_data.add(old_data.get(i));
                    }
                    for(int i=0;i<extended_data.size();i++) {
                        new_data.add(extended_data.get(i));
                    }
                }
                data.put(content_key, new_data);
            }
        }
        return data;
    }

    public void getContentForView(final String contentKey, final ContentListener dataListener) {
        if(contentLoaded.get(contentKey) != null) {
            dataListener.onContentLoaded(contentKey, contentLoaded.get(contentKey));
        }
        else if(mContentRequest.getContent() != null) {
            // A copy of the request's own object, so the merges below do not pile up in it.
            JSObject d = new JSObject();
            for(String key : mContentRequest.getContent().getKeys()) {
                d.put(key, mContentRequest.getContent().get(key));
            }
            if (d.get("extend_data") != null) {
                d = extend_data(d);
            }
            // Footer keys overwrite content keys of the same name, and toggle actions applied next
            // overwrite both.
            if(footer_content != null) {
                for(String key : footer_content.getKeys()) {
                    d.put(key, footer_content.get(key));
                }
            }
            if(toggle_actions != null) {
                for(String key : toggle_actions.getKeys()) {
                    d.put(key, toggle_actions.get(key));
                }
            }
            try {
                Object val = getValueForKey(contentKey, d);
                contentLoaded.put(contentKey, val);
                dataListener.onContentLoaded(contentKey, val);
            } catch (JSONParserException e) {
                dataListener.onException(contentKey, e);
            }
        }
        else {
            // The parsed module is not kept; only the resolved value is cached, so another key
            // from the same module triggers a new load.
            mDataProvider.loadModule(mContentRequest, new DataProvider.DataListener() {
                @Override
                public void onDataLoaded(String id, String data) {
                    try {
                        JSObject d = parser.parse(data);
                        if (d.get("extend_data") != null) {
                            d = extend_data(d);
                        }
                        if(footer_content != null) {
                            for(String key : footer_content.getKeys()) {
                                d.put(key, footer_content.get(key));
                            }
                        }
                        if(toggle_actions != null) {
                            for(String key : toggle_actions.getKeys()) {
                                d.put(key, toggle_actions.get(key));
                            }
                        }

                        Object val = getValueForKey(contentKey, d);
                        contentLoaded.put(contentKey, val);
                        dataListener.onContentLoaded(contentKey, val);
                    } catch (JSONParserException e) {
                        dataListener.onException(contentKey, e);
                    }

                }

                @Override
                public void onException(String id, Exception e) {
                    // Forwards the loader's id rather than the content key.
                    dataListener.onException(id, e);
                }
            });
        }
    }

    /**
     * Walks one dot-separated segment per call; segments on arrays are parsed as indexes. For
     * example, "items.2.title" takes items, then element 2, then its title. A blank key returns
     * the container itself, and a non-numeric array segment throws NumberFormatException.
     */
    private Object getValueForKey(String key, Object container) throws JSONParserException {
        int segmentEnd = key.indexOf('.');
        if(segmentEnd < 0) segmentEnd = key.length();

        if(key.trim().length() > 0) {
            String currentKey = key.substring(0, segmentEnd);

            Object child = null;

            if (container instanceof JSArray) {
                child = ((JSArray) container).get(Integer.parseInt(currentKey));
            } else if (container instanceof JSObject) {
                child = ((JSObject) container).get(currentKey);
            }

            // On the last segment the child is the answer; otherwise the rest of the key is
            // resolved inside it.
            if (segmentEnd == key.length()) container = child;
            else {
                String nextKey = key.substring(segmentEnd + 1, key.length());
                container = getValueForKey(nextKey, child);
            }
        }

        return container;
    }

    /**
     * Wraps the caller's listener and passes both callbacks through unchanged.
     */
    public void loadImage(String id, final DataProvider.OnImageLoadedListener onImageLoadedListener) {
        mDataProvider.loadImage(id, new DataProvider.OnImageLoadedListener() {
            @Override
            public void onImageLoaded(Bitmap image) {
                onImageLoadedListener.onImageLoaded(image);
            }

            @Override
            public void onException(Exception e) {
                onImageLoadedListener.onException(e);
            }
        });
    }

    public void loadMap(String id, final DataProvider.OnImageLoadedListener onImageLoadedListener) {
        mDataProvider.loadMap(id, new DataProvider.OnImageLoadedListener() {
            @Override
            public void onImageLoaded(Bitmap image) {
                onImageLoadedListener.onImageLoaded(image);
            }

            @Override
            public void onException(Exception e) {
                onImageLoadedListener.onException(e);
            }
        });
    }

    public static interface ContentListener {
        public void onContentLoaded(String contentKey, Object d);
        public void onException(String contentKey, Exception e);
    }
}
