/*
 * A process-wide singleton that remembers scroll positions per view id, scoped to the currently
 * open request. Each key is the view id joined with the open request's content id and entry id, so
 * the same view shown for different content keeps separate positions. setCurrentOpenRequest must
 * be called before storing or reading for the scoping to apply.
 */
package de.evlalia.ostarena;

import java.util.HashMap;

public class ScrollViewPositionHandler {
	
	/**
	 * Created on the first getInstance call and kept for the life of the process.
	 */
	private static ScrollViewPositionHandler instance = null;
	private HashMap<String,Integer> scrollview_positions;
	private OpenRequest currentOpenRequest;
	
	private ScrollViewPositionHandler() {
		currentOpenRequest = null;
		scrollview_positions = new HashMap<String, Integer>();
	}

	public void setCurrentOpenRequest(OpenRequest or){
		this.currentOpenRequest = or;
	}
	
	/**
	 * For example, id "list" with content "12" and entry "3" is stored under "list123". With no
	 * open request, the key is just the id.
	 */
	public void rememberScrollView(String id, Integer scrollPos){
		String to_hash = "";
		if (this.currentOpenRequest!=null){
			if((this.currentOpenRequest.getContentID()+this.currentOpenRequest.getLayoutID()+this.currentOpenRequest.getModuleType()) == null){
				to_hash = "";
			}else{
				to_hash = this.currentOpenRequest.getContentID();
			}
			if (this.currentOpenRequest.getEntryID() != null){
				to_hash+=this.currentOpenRequest.getEntryID();
			}
		}
		scrollview_positions.put(id+to_hash, scrollPos);
	}
	
	/**
	 * Builds the key the same way as rememberScrollView. A null id or an unknown key yields 0.
	 */
	public int getScrollPos(String id){
		int pos = 0;
		String to_hash = "";
		if (this.currentOpenRequest!=null){
			if ((this.currentOpenRequest.getContentID()+this.currentOpenRequest.getLayoutID()+this.currentOpenRequest.getModuleType()) == null){
				to_hash = "";
			}else{
				to_hash = this.currentOpenRequest.getContentID();
			}
			if (this.currentOpenRequest.getEntryID() != null){
				to_hash+=this.currentOpenRequest.getEntryID();
			}
		}
		if (id != null){
			Integer ret = scrollview_positions.get(id+to_hash);
			if (ret != null){
				pos = ret;
			}
		}
		return pos;
	}
	
	/**
	 * Clears stored positions but keeps the current open request.
	 */
	public void clear(){
		scrollview_positions.clear();
	}
	
	public static ScrollViewPositionHandler getInstance(){
		if (instance == null){
			instance = new ScrollViewPositionHandler();
		}
		return instance;
	}
}
