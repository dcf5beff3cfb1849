/*
 * Holds form state for the whole app in one lazily created instance. Each field value is stored as
 * a JSObject with "value", "description" and "persistent", keyed by generateKey. Radio buttons
 * register a group, so checking one unchecks its siblings found by tag in a view tree. Fields
 * registered as visible are later checked for validity against that same tree. evaluate sums the
 * scores of checked Boolean fields and picks matching score texts and recommendations.
 */
package de.evlalia.ostarena;

import android.os.Bundle;
import android.view.View;

import de.priratra.json.JSArray;
import de.priratra.json.JSObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class FormularHandler {
	/**
	 * Created on the first getInstance call and shared after that, so contents persist across
	 * callers until clear.
	 */
	private static FormularHandler instance = null;
	
	private String lastImageChooserClicked = null;
	private String lastImageChooserDescriptionClicked = null;
	
	private HashMap<String, Bundle> extras;
	
	/**
	 * Each value is a JSObject; restore can insert one directly, so getPersistentValues relies on
	 * restored objects also carrying "persistent".
	 */
	private HashMap<String, Object> contents;
	/**
	 * Keys built by generateKey, used as view tags in checkVisibleValid.
	 */
	private ArrayList<String> visibles;
	/**
	 * Maps a group name to the tags registered under it; registration appends, so a repeated id
	 * appears twice.
	 */
	private HashMap<String, ArrayList<String>> radiobuttons;
	
	private FormularHandler(){
		extras = new HashMap<String, Bundle>();
		contents = new HashMap<String, Object>();
		visibles = new ArrayList<String>();
		radiobuttons = new HashMap<String, ArrayList<String>>();
	}

	public void addExtraBundle(String id, Bundle extraBundle) {
		extras.put(id, extraBundle);
	}
	
	public Bundle getExtraBundle(String id){
		return extras.get(id);
	}
	
	public static FormularHandler getInstance(){
		if(instance == null){
			instance = new FormularHandler();
		}
		return instance;
	}
	
	public void restore(String key, JSObject obj){
		this.contents.put(key, obj);
	}
	
	public void setContent(String id, Object content, String description, boolean persistent){
		// A null content or description deletes the entry rather than storing a partial one.
		if(content == null || description == null) {
			contents.remove(id);
		} else {
			JSObject obj = new JSObject();
			obj.put("value", content);
			obj.put("description", description);
			obj.put("persistent", persistent);
			contents.put(id, obj);
		}
	}
	
	public HashMap<String, Object> getPersistentValues(){
		HashMap<String, Object> ret = new HashMap<String, Object>();
		Set<String> keys = contents.keySet();
		for(String key : keys){
			// Unboxing needs a Boolean "persistent" on every entry; a missing one throws
			// NullPointerException.
			if((Boolean) (((JSObject) contents.get(key)).get("persistent"))){
				ret.put(key, contents.get(key));
			}
		}
		return ret;
	}
	
	public HashMap<String, String> getFormContentList(String module_type, String ref_content){
		HashMap<String, String> ret = new HashMap<String, String>();
		Set<String> keys = contents.keySet();
		for(String key : keys){
			// Prefix match: module "quiz" and ref "7" select keys such as "#quiz#7#q1" and
			// "#quiz#73#q1", and also "#quiz#70#q1".
			if(key != null && key.startsWith("#"+module_type+"#"+ref_content)){
				JSObject item = ((JSObject) contents.get(key));
				// The result is keyed by description, so two entries with the same description
				// leave only the one iterated last.
				ret.put((String)item.get("description"), String.valueOf(item.get("value")));
			}
		}
		return ret;
	}
	
	public String getDescription(String id){
		JSObject obj = (JSObject) contents.get(id);
		return obj != null ? (String) obj.get("description") : null;
	}
	
	public Object getContent(String key){
		JSObject obj = (JSObject) contents.get(key);
		return obj != null ? obj.get("value") : null;
	}
	
	public Object getContent(OpenRequest or, String id){
		String key = generateKey(or, id);
		return getContent(key);
	}
	
	public void registerRadioButtonWithGroup(String group, String id){
		ArrayList<String> group_list = radiobuttons.get(group);
		if(group_list == null){
			group_list = new ArrayList<String>();
		}
		group_list.add(id);
		radiobuttons.put(group, group_list);
	}
	
	public void setRadioButtonSelected(RadioButton rb, View rootView){
		String group = rb.getGroup();
		// The group must have been registered first, otherwise group_list is null and the loop
		// throws.
		ArrayList<String> group_list = radiobuttons.get(group);
		// rb is usually in its own group list, so it is unchecked here and rechecked below; the
		// final two lines must run after the loop.
		for(int i = 0; i < group_list.size(); i++){
			RadioButton btn = (RadioButton)rootView.findViewWithTag(group_list.get(i));
			if(btn != null && btn.getGroup() != null && btn.getGroup().equals(group)){
				btn.setChecked(false);
				setContent((String)btn.getTag(), btn.isChecked(), btn.getDescription(), btn.isPersistent());
			}
		}
		rb.setChecked(true);
		setContent((String)rb.getTag(), rb.isChecked(), rb.getDescription(), rb.isPersistent());
	}
	
	
	public void clear(){
		contents.clear();
		forgetAllVisible();
	}
	
	/**
	 * Example: module "quiz", content "7", id "q1" give "#quiz#7#q1"; entry ID "3" gives
	 * "#quiz#73#q1", appended with no separator.
	 */
	public static String generateKey(OpenRequest or, String id){
		String newId = "#"+or.getModuleType()+"#"+or.getContentID();
		if(or.getEntryID() != null){
			newId += or.getEntryID();
		}
		newId += "#"+id;
		return newId;
	}
	
	public void registerVisible(OpenRequest or, String id){
		String newId = generateKey(or, id);
		visibles.add(newId);
	}
	
	public void forgetAllVisible(){
		// Radio groups are dropped together with visibles, so buttons must re-register after a
		// clear.
		radiobuttons.clear();
		visibles.clear();
	}
	
	/**
	 * Linear search returning the first matching entry's text, or null when no id matches.
	 */
	private String getRecommendationByID(JSArray recommendation_array, String id){
		for(int i = 0; i < recommendation_array.size(); i++){
			JSObject rec = (JSObject) recommendation_array.get(i);
			if(rec.get("id") != null && ((String)rec.get("id")).equals(id)){
				return (String) rec.get("recommendation");
			}
		}
		return null;
	}
	
	/**
	 * evaluate_content must hold "values", "score_text" and "recommendations" arrays; each score
	 * entry needs "id", Integer "score" and a "recommendations" array of ids.
	 */
	public JSObject evaluate(JSObject evaluate_content, String module_type, String ref_content){
		JSArray score_values = (JSArray) evaluate_content.get("values");
		JSArray score_text = (JSArray) evaluate_content.get("score_text");
		JSArray recommendations = (JSArray) evaluate_content.get("recommendations");
		
		/*
		 * calculate the sum of all values
		 */
		int sum = 0;
		JSArray recommendation_output = new JSArray();
		JSArray score_text_outputs = new JSArray();
		for(int i = 0; i < score_values.size(); i++){
			JSObject scores = (JSObject) score_values.get(i);
			OpenRequest or = new OpenRequest(module_type, "", ref_content);
			Object content = getContent(or, (String)scores.get("id"));
			// Only contents that are Boolean true count; other types and false add nothing.
			if(content instanceof Boolean == true){
				if(((Boolean)content) == true){
					sum += (Integer) scores.get("score");
					JSArray recommends = (JSArray)scores.get("recommendations");
					for(int u = 0; u < recommends.size(); u++){
						// Recommendation ids are collected once each, in first-seen order.
						if(!recommendation_output.contains(recommends.get(u))){
							recommendation_output.add(recommends.get(u));
						}
					}
				}
			}
		}
		
		/*
		 * search for the corresponding text and add to output
		 */
		for(int i = 0; i < score_text.size(); i++){
			JSObject item = (JSObject) score_text.get(i);
			Integer min = (Integer) item.get("min");
			Integer max = (Integer) item.get("max");
			// Every band needs an Integer "min"; an absent "max" makes the band open-ended.
			// Example: sum 5 with bands 0–4, 5–9 and 5–none selects the second and third texts.
			if(sum >=  min){
				if(max != null && sum <= max){
					if(!score_text_outputs.contains(item.get("text"))){
						score_text_outputs.add(item.get("text"));
					}
				} else if(max == null){
					if(!score_text_outputs.contains(item.get("text"))){
						score_text_outputs.add(item.get("text"));
					}
				}
					
			}
		}
		
		/*
		 * generate the JSObject output
		 */
		JSObject ret = new JSObject();
		
		// Each chosen text is wrapped as {"score_text": text}.
		JSArray score_text_ret = new JSArray();
		for(int i = 0; i < score_text_outputs.size(); i++){
			JSObject item = new JSObject();
			item.put("score_text", score_text_outputs.get(i));
			score_text_ret.add(item);
		}
		ret.put("score_text", score_text_ret);
		
		JSArray recommendation_ret = new JSArray();
		for(int u = 0; u < recommendation_output.size(); u++){
			String rec_text = getRecommendationByID(recommendations, (String)recommendation_output.get(u));
			// Ids with no entry in the recommendations array are skipped silently.
			if(rec_text != null){
				JSObject item = new JSObject();
				item.put("recommendation", rec_text);
				recommendation_ret.add(item);
			}
		}
		ret.put("recommendations", recommendation_ret);
		ret.put("score", sum);
		return ret;
	}
	
	public boolean checkVisibleValid(View rootView) throws Exception{
		boolean valid = true;
		// Once valid becomes false, the guard keeps it false. Tags with no view, or views of other
		// types, do not affect the result, and an empty list gives true.
		for(int i = 0; i < visibles.size(); i++){
			View v = rootView.findViewWithTag(visibles.get(i));
			if(v instanceof CustomEditText){
				if(valid && ((CustomEditText) v).isValid()){
					valid = true;
				} else {
					valid = false;
				}
			}
			if(v instanceof CheckBox){
				if(valid && ((CheckBox) v).isValid()){
					valid = true;
				} else {
					valid = false;
				}
			}
		}
		return valid;
	}

	public String getLastImageChooserClicked() {
		return lastImageChooserClicked;
	}

	public void setLastImageChooserClicked(String lastImageChooserClicked) {
		this.lastImageChooserClicked = lastImageChooserClicked;
	}
	

	public String getLastImageChooserDescriptionClicked() {
		return lastImageChooserDescriptionClicked;
	}

	public void setLastImageChooserDescriptionClicked(
			String description) {
		this.lastImageChooserDescriptionClicked = description;
	}
}
