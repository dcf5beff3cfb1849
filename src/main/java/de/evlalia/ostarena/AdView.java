/*
 * Shows a rotating set of ad images. init fetches the ad list, parses it into adsObj and runs
 * loadAds on the UI thread, which loads one image per visible entry and turns each bitmap into an
 * Ad child. Once every load has reported back, a random child is shown and adUpdater is posted on
 * mHandler; each run advances to the next child and posts itself again after that child's
 * duration. Detaching stops the loop, and setEffect picks the animation pair used for each switch.
 */
package de.evlalia.ostarena;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ViewFlipper;

import de.priratra.json.JSArray;
import de.priratra.json.JSONParser;
import de.priratra.json.JSONParserException;
import de.priratra.json.JSObject;

import java.util.Locale;
import java.util.Random;

public class AdView extends ViewFlipper
{
	private MainActivity activity;
	/**
	 * Parsed ad response; loadAds does nothing while it is null.
	 */
	private JSObject adsObj = null;
	/**
	 * Bound to the looper of the thread that builds the view, which is where adUpdater then runs.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Cleared on detach and checked both before posting and inside adUpdater, so no further run is
	 * posted after detach.
	 */
	private Boolean running = true;
	public AdView(Context context)
	{
		super(context);
		// "none" matches no effect name, so a new view swaps children without animation.
		setEffect("none");
	}

	public AdView(Context context, AttributeSet attrs)
	{
	    super(context, attrs);
	    setEffect("none");
	}
	
	
	private Animation getFadeInAnimation()
	{
		AlphaAnimation fadeIn = new AlphaAnimation(0.0f , 1.0f ) ;
        // setze die Dauer
		fadeIn.setDuration(1500) ;
		return fadeIn;
	}
	
	private Animation getFadeOutAnimation()
	{
		AlphaAnimation fadeOut = new AlphaAnimation(1.0f , 0.0f ) ;
		fadeOut.setDuration(1500) ;
		return fadeOut;
	}

	
	/**
	 * Offsets are fractions of the parent width: the new child moves from 1.0 to 0 while the out
	 * animation moves the old one from 0 to -1.0, so with a 400 px parent they travel from 400 to
	 * 0 px and from 0 to -400 px.
	 */
	private Animation getRightToLeftInAnimation()
	{
		TranslateAnimation ta = new TranslateAnimation(
		        Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
		        Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f);
		    ta.setDuration(500);
		return ta;
	}
	
	private Animation getRightToLeftOutAnimation()
	{
		TranslateAnimation ta = new TranslateAnimation(
		        Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, -1.0f,
		        Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f);
		    ta.setDuration(500);
		return ta;
	}
	
	private Animation getLeftToRightInAnimation()
	{
		TranslateAnimation ta = new TranslateAnimation(
		        Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
		        Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f);
		    ta.setDuration(500);
		return ta;
	}
	
	private Animation getLeftToRightOutAnimation()
	{
		TranslateAnimation ta = new TranslateAnimation(
		        Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 1.0f,
		        Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f);
		    ta.setDuration(500);
		return ta;
	}
	
	/**
	 * Vertical slides use the same scheme with fractions of the parent height.
	 */
	private Animation getBottomToTopInAnimation()
	{
		TranslateAnimation ta = new TranslateAnimation(
		        Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f,
		        Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
		    ta.setDuration(500);
		return ta;
	}
	
	private Animation getBottomToTopOutAnimation()
	{
		TranslateAnimation ta = new TranslateAnimation(
		        Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f,
		        Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, -1.0f);
		    ta.setDuration(500);
		return ta;
	}
	
	private Animation getTopToBottomInAnimation()
	{
		TranslateAnimation ta = new TranslateAnimation(
		        Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f,
		        Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
		    ta.setDuration(500);
		return ta;
	}
	
	private Animation getTopToBottomOutAnimation()
	{
		TranslateAnimation ta = new TranslateAnimation(
		        Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f,
		        Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 1.0f);
		    ta.setDuration(500);
		return ta;
	}
	/**
	 * effect must not be null; it is trimmed and lowercased with the default locale, so " Fade "
	 * selects fading, and any other name, "none" included, removes both animations.
	 */
	public void setEffect(String effect)
	{
		if (effect.trim().toLowerCase(Locale.getDefault()).equals("fade"))
		{
			setInAnimation(getFadeInAnimation());
			setOutAnimation(getFadeOutAnimation());
		}
		else if (effect.trim().toLowerCase(Locale.getDefault()).equals("right_left"))
		{
			setInAnimation(getRightToLeftInAnimation());
			setOutAnimation(getRightToLeftOutAnimation());
		}
		else if (effect.trim().toLowerCase(Locale.getDefault()).equals("left_right"))
		{
			setInAnimation(getLeftToRightInAnimation());
			setOutAnimation(getLeftToRightOutAnimation());
		}
		else if (effect.trim().toLowerCase(Locale.getDefault()).equals("bottom_top"))
		{
			setInAnimation(getBottomToTopInAnimation());
			setOutAnimation(getBottomToTopOutAnimation());
		}
		else if (effect.trim().toLowerCase(Locale.getDefault()).equals("top_bottom"))
		{
			setInAnimation(getTopToBottomInAnimation());
			setOutAnimation(getTopToBottomOutAnimation());
		}
		else
		{
			setInAnimation(null);
			setOutAnimation(null);
		}
		
	}

	/**
	 * Seconds become milliseconds, e.g. a duration of 15 posts adUpdater 15000 ms later; nothing
	 * is posted once running is false.
	 */
	private void showNextAd(int howLongInSeconds)
	{
		if (running)
		{
			Log.e("Adview", "next in " + (howLongInSeconds * 1000) + " milliseconds");
			mHandler.postDelayed(adUpdater, howLongInSeconds * 1000);
		}
	}
	
	/**
	 * Dropping every pending message on this handler also removes an adUpdater that was already
	 * queued.
	 */
	@Override
	protected void onDetachedFromWindow()
	{
		running = false;
		mHandler.removeCallbacks(adUpdater);
		mHandler.removeCallbacksAndMessages(null);
		super.onDetachedFromWindow();
	}
	
	
	private Runnable adUpdater = new Runnable() {
	    public void run() {
	    	Log.e("AdView", "showNext");
	    	showNext();
	    	// showNext wraps from the last child to the first, so this index is the newly shown
	    	// child, whose duration times the next switch; the cast holds because loadAds adds
	    	// only Ad children.
	    	int index = getDisplayedChild();
	    	if (running == true)
	    		showNextAd(((Ad)getChildAt(index)).getDuration());
	    }
	};
	
	/**
	 * adsObj is read as an "ads" array plus an optional "effect"; each entry may give "url",
	 * "duration" in seconds (15 when absent), "clickable", "visible" and "image", and only entries
	 * with visible true are loaded.
	 */
	private void loadAds(final NewRESTDataProvider dataProvider)
	{
		if (adsObj != null)
		{
			final JSArray list = (JSArray) adsObj.get("ads");
			// Old children are removed first, so a repeated call replaces the set.
			removeAllViews();
			if (list != null)
			{
				String effect = (String)adsObj.get("effect");
				if (effect == null)
					effect = "none";
				setEffect(effect);
				// Counts the visible entries so the listener knows how many load callbacks to wait
				// for.
				int max = 0;
				for (int i=0;i<list.size();i++)
				{
					Boolean visible = (Boolean)((JSObject)list.get(i)).get("visible");
					if (visible != null && visible)
						max++;
				}
				final int _max = max;
				
				// One listener is shared by all image loads. Rotation starts at a random child
				// once the counter reaches _max. A load that ends in onError counts too, so the
				// ads that loaded still rotate. With zero visible ads, onFinished is never called.
				UpdateLogic.FinishedListener finListener = new UpdateLogic.FinishedListener() {
					private int counter = 0;
					@Override
					public void onFinished(Object data)
					{
						counter++;
						Log.e("finsih", counter + " / " + _max);
						// The child check keeps rotation from starting when every load failed.
						if (getChildCount() > 0 && counter >= _max)
						{
							Log.e("Finish", "im finish ist was falsch. Counter ist "+counter);
							Random r = new Random();
							int randomIndex = r.nextInt(getChildCount());
							setDisplayedChild(randomIndex);
							showNextAd(((Ad)getChildAt(randomIndex)).getDuration());
						}
					}
					@Override
					public void onException(Exception e)
					{
						activity.handleException(e);
					}
				}; 
				
				for (int i=0; i < list.size(); i++)
				{
					final String url = (String)((JSObject)list.get(i)).get("url");
					int duration = 15;
					if (((JSObject)list.get(i)).get("duration") != null)
							duration = (Integer)((JSObject)list.get(i)).get("duration");
					final int d = duration;
					final Boolean clickable = (Boolean)((JSObject)list.get(i)).get("clickable");
					
					Boolean visible = (Boolean)((JSObject)list.get(i)).get("visible");
					if (visible != null && visible)
					{
						ImageHunter hunter = activity.getImgHunter();
						// This view only carries the image name to the loader; the bitmap ends up
						// in a new Ad.
						CustomImageView iv = new CustomImageView(getContext());
						iv.setResource((String)((JSObject)list.get(i)).get("image"));
						final ImageHunter.ImageLoadListener listen = new ImageHunter.ImageLoadListener() {
							
							@Override
							public void onImageLoaded(String resource, Bitmap bmp,
									ImageHuntTask task)
							{
								// Children are added in the order their loads finish, which can
								// differ from the list order.
								Ad ad = new Ad(getContext());
								ad.setImageBitmap(bmp);
								// A click URL is set only when clickable is true, a url exists and
								// the provider is online at load time.
								if (clickable != null && clickable && url != null && dataProvider.isOnline())
									ad.setUrl(url);
								ad.setDuration(d);
								addView(ad);
								finListener.onFinished(null);

							}
							
							@Override
							public void onError(String resource, Exception e,
									ImageHuntTask task)
							{
								activity.handleException(e);
								finListener.onFinished(null);
							}
						};
						hunter.loadImage(iv, listen);
					}
				}
			}
		}
	
	}
	
	/**
	 * View changes from the data callback are posted with runOnUiThread, so loadAds runs on the UI
	 * thread whatever thread delivers the data.
	 */
	public void init(final NewRESTDataProvider dataProvider, final MainActivity activity)
	{
		
		this.activity = activity;
		dataProvider.loadAds(new DataProvider.DataListener()
		{
			
			@Override
			public void onException(String id, Exception e)
			{
			}
			
			@Override
			public void onDataLoaded(String id, String data)
			{
				JSONParser parser = new JSONParser();
				try
				{
					adsObj = parser.parse(data);
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run()
						{
							loadAds(dataProvider);
						}
					});
				}
				catch (JSONParserException e)
				{
					// Parse errors go to the empty onException, leaving the view without ads.
					onException("ads", e);
				}
				
			}
		});
	}

}
