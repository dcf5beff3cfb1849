/*
 * Gathers the input widgets and checkbox states of one on-screen form and turns them into
 * submission values. Widgets are registered, checkbox states are kept by ID, and buildForm
 * validates everything and returns a map from form ID to URL-encoded text, date values as epoch
 * milliseconds, and the checked IDs under "checked". clearForm empties all of it, together with
 * the content ID and module type, so the object can be reused.
 */
package de.evlalia.ostarena;

import android.widget.EditText;

import de.priratra.json.JSArray;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;

public class Form {
	private String id;
	private ArrayList<CustomEditText> inputs = new ArrayList<CustomEditText>();
	private ArrayList<DatePickerNative> datepicker = new ArrayList<DatePickerNative>();
	private HashMap<String,Boolean> checkData = new HashMap<String,Boolean>();
	private String module_type;
	
	public void setCheckBox(String ID,boolean value) {
		checkData.put(ID,value);
	}
	
	public boolean isChecked(String ID) {
		// An ID that was never set counts as unchecked.
		return checkData.get(ID)==null?false:checkData.get(ID);
	}
	
	public void toggleCheckBox(String ID) {
		// An unknown ID becomes checked on its first toggle.
		if(checkData.containsKey(ID))
			checkData.put(ID,!checkData.get(ID));
		else
			checkData.put(ID,true);
	}
	
	public void registerDatePicker(DatePickerNative dp) {
		datepicker.add(dp);
	}
	
	public void registerEditText(CustomEditText et) {
		inputs.add(et);
	}
	
	public void removeEditText(EditText et) {
		inputs.remove(et);
	}
	
	public boolean hasEditTextWithFormID(String id) {
		for(CustomEditText et:inputs) {
			if(et.getFormID().equals(id)) return true;
		}
		return false;
	}
	
	public CustomEditText getEditTextWithFormID(String id) {
		for(CustomEditText et:inputs) {
			if(et.getFormID().equals(id))
				return et;
		}
		return null;
	}
	
	public JSArray getCheckedIDs() {
		JSArray arr = new JSArray();
		Set<String> ids = checkData.keySet();
		for(String s:ids) {
			// Iteration follows HashMap order, so the checked IDs come out in no fixed order.
			if(checkData.get(s))
				arr.add(s);
		}		
		return arr;
	}
	
	public HashMap<String,String> getDataToRemember() {
		HashMap<String,String> hm = new HashMap<String,String>();
		for(CustomEditText input:inputs) {
			// Stores the raw text, unlike buildForm, which URL-encodes it.
			hm.put(input.getFormID(),String.valueOf(input.getText()));
		}
		return hm;
	}
	
	public HashMap<String,String> buildForm(FormularHandler fh) throws Exception {
		HashMap<String,String> hm = new HashMap<String,String>();
		
		String regexMessages = "";
		
		for(CustomEditText input:inputs) {
			// An empty required field aborts at once with its own message; failed pattern checks
			// are collected and thrown together after the loop.
			if(String.valueOf(input.getText()).trim().equals("") && input.isRequired())
				throw new Exception(input.getInputRequiredMessage());
			else if(!input.isValid()) {
				regexMessages += input.getRegex_message();
			}
			// URLEncoder turns spaces into +, which is replaced so that spaces arrive as %20.
			hm.put(input.getFormID(),URLEncoder.encode(String.valueOf(input.getText()),"UTF-8").replace("+","%20"));
		}
		
		if(regexMessages.trim().length()>0) {
			throw new Exception(regexMessages);
		}
		
		for(DatePickerNative dp:datepicker) {
			if(String.valueOf(dp.getText()).trim().equals(""))
				throw new Exception("Bitte füllen Sie alle Felder aus.");
			
			SimpleDateFormat df = new SimpleDateFormat(dp.getFormat());
			// The text is parsed with the picker's own format; a mismatch throws ParseException
			// out of buildForm.
			Date d = df.parse(dp.getText().toString());
			hm.put(dp.getFormID(),String.valueOf(d.getTime()));
		}
		
		JSArray checkedIds = getCheckedIDs();
		if(checkedIds.size()>0) {
			String checkedValue = "[";
			for(int i=0;i<checkedIds.size();i++)
				checkedValue+="%20"+checkedIds.get(i)+"%20%2C";
			// For IDs a and b the loop builds [%20a%20%2C%20b%20%2C. Cutting the trailing %2C and
			// closing the bracket gives [%20a%20%2C%20b%20], which decodes to [ a , b ].
			checkedValue = checkedValue.substring(0, checkedValue.length()-3)+"]";
			hm.put("checked",checkedValue);
		}
		return hm;
	}
	
	/**
	 * remove all DatePickers, EditTexts and CheckBoxes from the current Form
	 */
	public void clearForm() {
		inputs.clear();
		datepicker.clear();
		checkData.clear();
		id = null;
		module_type = null;
	}
	
	public void setModuleType(final String moduleType) {
		module_type = moduleType;
	}
	
	/**
	 * set ID of the content article
	 * @param contentID the content ID
	 */
	public void setID(String contentID) {
		id = contentID;
	}
	
	public String getModuleType()
	{
		return module_type;
	}
	
	public String getID()
	{
		return id;
	}
}
