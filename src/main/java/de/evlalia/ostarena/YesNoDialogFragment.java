/*
 * Two-button confirmation dialog whose yes and no buttons report true or false through
 * YesNoDialogListener. The caller must call setArguments before the dialog is created, because
 * onCreateDialog reads only those fields.
 */
package de.evlalia.ostarena;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class YesNoDialogFragment extends DialogFragment {

	private String title, message, yesBtnTxt, noBtnTxt;
	private Context mContext;

	/**
	 * Shared callback type, also used by YesNoCancelDialogFragment. It receives true for yes and
	 * false for no.
	 */
	public static interface YesNoDialogListener {
		void onDialogClick(boolean yes);
	}
	private YesNoDialogListener listener;

	public YesNoDialogFragment(){
	}

	/**
	 * The MainActivity passed here is the Context the AlertDialog builder uses.
	 */
	public void setArguments(String title, String message, String yesBtnText, String noBtnTxt, YesNoDialogListener listener, MainActivity activity){
		this.title = title;
		this.message = message;
		this.yesBtnTxt = yesBtnText;
		this.noBtnTxt = noBtnTxt;
		this.listener = listener;
		this.mContext = activity;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
		alertDialogBuilder.setTitle(title);
		alertDialogBuilder.setMessage(message);
		// The positive button maps to true and the negative button to false.
		alertDialogBuilder.setPositiveButton(yesBtnTxt,new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int which) {
				listener.onDialogClick(true);
			}
		  }
		);
		alertDialogBuilder.setNegativeButton(noBtnTxt,new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int which) {
				listener.onDialogClick(false);
			}
		  }
		);
		return alertDialogBuilder.create();
	} 	
}
