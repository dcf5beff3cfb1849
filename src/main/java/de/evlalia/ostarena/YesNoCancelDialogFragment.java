/*
 * Three-button confirmation dialog that reports its choice through
 * YesNoDialogFragment.YesNoDialogListener. setArguments has to be called before the dialog is
 * shown, because onCreateDialog builds the AlertDialog only from the stored fields and ignores the
 * saved Bundle. The yes choice reports true, the optional no choice reports false, and cancel just
 * dismisses without calling the listener.
 */
package de.evlalia.ostarena;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class YesNoCancelDialogFragment extends DialogFragment {

	private String title;
	private String message;
	private String yesBtnTxt;
	private String noBtnTxt;
	private String cancelBtnText;
	private Context mContext;

	private YesNoDialogFragment.YesNoDialogListener listener;

	public YesNoCancelDialogFragment(){ }

	/**
	 * The activity becomes the Context for the AlertDialog builder. Passing null for noBtnTxt
	 * gives a two-button dialog.
	 */
	public void setArguments(String title, String message, String yesBtnText, String noBtnTxt, String cancelBtnText,YesNoDialogFragment.YesNoDialogListener listener, MainActivity activity){
		this.title = title;
		this.message = message;
		this.yesBtnTxt = yesBtnText;
		this.noBtnTxt = noBtnTxt;
		this.cancelBtnText = cancelBtnText;
		this.listener = listener;
		this.mContext = activity;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
		alertDialogBuilder.setTitle(title);
		alertDialogBuilder.setMessage(message);
			// The positive slot carries the cancel text and only dismisses. Yes and no sit in the
			// negative and neutral slots, so their on-screen order follows the platform's
			// placement of those slots.
			alertDialogBuilder.setPositiveButton(cancelBtnText, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					YesNoCancelDialogFragment.this.dismiss();
				}
			});
		alertDialogBuilder.setNegativeButton(yesBtnTxt, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				listener.onDialogClick(true);
			}
		});
		// Without a no text the neutral button is left out, so only true can ever reach the
		// listener.
		if(noBtnTxt != null){
			alertDialogBuilder.setNeutralButton(noBtnTxt, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					listener.onDialogClick(false);
				}
			});
		}

		return alertDialogBuilder.create();
	}
}
