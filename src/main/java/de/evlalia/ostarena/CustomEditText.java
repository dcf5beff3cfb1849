/*
 * An EditText for forms that copies every text change into FormularHandler under its tag and
 * checks its content on request. isValid first applies an optional whole-text regular expression,
 * then the required check. It reports the first failure as an exception carrying the configured
 * message.
 */
package de.evlalia.ostarena;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CustomEditText extends EditText {

    /**
     * Form settings read by isValid and by the text watcher; a null regex means no pattern check.
     */
    private boolean required = false;
    private String formID;
    /**
     * An empty required message makes isValid fall back to its own default text.
     */
    private String textMessage = "";
    private boolean persistent = false;
    private String regex_message = "Ein oder mehrere Eingaben sind ungültig.";
    private String regex = null;
    private String description;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public CustomEditText(Context context) {
        super(context);
        init();
    }

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CustomEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public boolean isPersistent() {
        return persistent;
    }

    public void setPersistent(boolean persistent) {
        this.persistent = persistent;
    }

    public String getInputRequiredMessage() {
        return textMessage;
    }

    public void setInputRequiredMessage(String msg) {
        textMessage = msg;
    }

    public String getRegex_message() {
        return regex_message;
    }

    public void setRegex_message(String regex_message) {
        this.regex_message = regex_message;
    }

    public void setRegex(String regex) {
        this.regex = regex;
    }

    private void init() {
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only views with a tag report changes, and the tag must be a String because it is
                // cast for the handler key. Each change sends the whole current text together with
                // the description and the persistent flag.
                if (getTag() != null) {
                    FormularHandler.getInstance().setContent((String)getTag(), getText().toString(), getDescription(),isPersistent());
                }
            }
        });
    }

    public String getFormID() {
        return formID;
    }

    public void setFormID(String formID) {
        this.formID = formID;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    /**
     * prüft, ob der Inhalt des Textfeldes ok ist
     * @return wahr falls Inhalt ok
     * @throws Exception
     */
    public boolean isValid() throws Exception {
        boolean ret = true;
        // matches() must cover the whole text and also runs on empty text, so with regex [0-9]+ an
        // empty optional field fails. This check runs first, so its message wins over the required
        // message.
        if (regex != null) {
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(getText());
            ret = matcher.matches();
            if (!ret) {
                throw new Exception(getRegex_message());
            }
        }

        boolean inputValid = true;
        // Whitespace-only input counts as empty for required fields.
        if (isRequired() && getText().toString().trim().isEmpty()) {
            inputValid = false;
        }
        if (!inputValid) {
            String msg = getInputRequiredMessage();
            if (msg.trim().isEmpty()) {
                msg = "Bitte füllen Sie die Pflichtfelder aus.";//Standardtext
            }
            throw new Exception(msg);
        }
        // Both failures leave by exception above, so reaching this point means both checks passed.
        if (!ret || !inputValid) {
            return false;
        }
        return true;
    }
}
