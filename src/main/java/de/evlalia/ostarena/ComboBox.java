/*
 * A text view that acts as a drop-down: init stores the choices, and a tap shows a list dialog
 * whose pick becomes the text. Every text set through the String overload is also mirrored to the
 * FormularHandler singleton under the view's tag, with the description and persistent flag.
 */
package de.evlalia.ostarena;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;

public class ComboBox extends ClickableLinksTextView {
    private String[] items;
    private AlertDialog.Builder dialogBuilder;
    private String description;
    private boolean persistent = false;

    public boolean isPersistent() {
        return persistent;
    }

    public void setPersistent(boolean persistent) {
        this.persistent = persistent;
    }

    public ComboBox(Context context) {
        super(context);
    }

    public ComboBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ComboBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Must run before a tap does anything; the click listener is only attached here.
     */
    public void init(final String items[], MainActivity activity) {
        final ComboBox that = this;
        this.items = items;
        dialogBuilder = new AlertDialog.Builder(activity);
        dialogBuilder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                that.setText(items[which]);
            }
        });

        // Throws if items is non-empty but the index is out of range; an empty array sets an empty
        // text.
        setDefault(0);

        this.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogBuilder.show();
            }
        });
    }

    public void setDefault(int i) {
        // With items still null, nothing happens.
        if(items != null && items.length <= 0) this.setText("");
        else if(items != null) this.setText(items[i]);
    }

    public void setText(String txt) {
        super.setText(txt);
        // The tag must be a String or null, or the cast throws; only calls typed as String reach
        // this overload, not other CharSequence values.
        FormularHandler.getInstance().setContent((String) this.getTag(), txt, this.getDescription(), this.isPersistent());
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
