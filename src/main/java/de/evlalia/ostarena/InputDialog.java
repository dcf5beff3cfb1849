package de.evlalia.ostarena;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;

/**
 * Modal dialog with a title, a message and one text field. "OK" reports the entered text;
 * "Abbrechen", the back key or a touch outside report a cancel.
 */
public class InputDialog {

	private String title, message;
	private boolean password;

	public static interface InputDialogListener {
		void onTextEntered(String text);

		void onCanceled();
	}

	/**
	 * With password set the input is masked.
	 */
	public InputDialog(String title, String message, boolean password) {
		this.title = title;
		this.message = message;
		this.password = password;
	}

	/**
	 * Must be called on the UI thread.
	 */
	public void showDialog(MainActivity activity, final InputDialogListener listener) {
		final EditText input = new EditText(activity);
		input.setSingleLine(true);
		if (password) {
			input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		}
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
		alertDialogBuilder.setTitle(title);
		alertDialogBuilder.setMessage(message);
		alertDialogBuilder.setView(input);
		// A button press dismisses the dialog without cancelling it, so each path reports once.
		alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				listener.onTextEntered(input.getText().toString());
			}
		});
		alertDialogBuilder.setNegativeButton("Abbrechen", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				listener.onCanceled();
			}
		});
		alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				listener.onCanceled();
			}
		});
		alertDialogBuilder.create().show();
	}
}
