/*
 * An image view that opens an external map app at a coordinate when tapped. setLocation installs a
 * click listener that builds a geo: URI with a labelled query and a zoom level. The listener then
 * starts an ACTION_VIEW activity through the context kept at construction.
 */
package de.evlalia.ostarena;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;

public class Map extends CustomImageView
{
    /**
     * Kept from construction so the click listener can start the map activity.
     */
    private Context context;

	public Map(final Context context)
	{
		super(context);
        this.context = context;
        // The null check skips the bounds setting when CustomImageView provides no inner image
        // view.
        if( super.getOriginalImageView() != null )
        {
		    super.getOriginalImageView().setAdjustViewBounds(true); // set the ImageView bounds to match the Drawable's dimensions
        }
	}

	public Map(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);
        this.context = context;
        if( super.getOriginalImageView() != null )
        {
		    super.getOriginalImageView().setAdjustViewBounds(true); // set the ImageView bounds to match the Drawable's dimensions
        }
	}

	public Map(final Context context, final AttributeSet attrs,
			final int defStyle)
	{
		super(context, attrs, defStyle);
        this.context = context;
	}

    /**
     * The arguments are captured now, and the URI is built anew on each click. Example: lat 52.5,
     * lon 13.4, label "Arena" gives geo:52.5,13.4?q=52.5%2C13.4(Arena)&z=16, because Uri.encode
     * escapes the comma but leaves the parentheses. A null lat or lon becomes the text "null".
     */
    public void setLocation( final Double lat, final Double lon, final String label )
    {
        this.setOnClickListener( new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String uriBegin = "geo:" + String.valueOf(lat) + "," + String.valueOf( lon );
                String query = String.valueOf(lat) + ","+String.valueOf( lon )+"("+label+")";
                String encodedQuery = Uri.encode(query);
                String uriString = uriBegin + "?q=" + encodedQuery + "&z=16";
                Uri uri = Uri.parse(uriString);
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW, uri);
                // NEW_TASK is needed because the stored context may not be an Activity.
                intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
                Map.this.context.startActivity( intent );
            }
        } );
    }
}
