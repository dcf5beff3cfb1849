/*
 * Describes a request to open a module screen, identified either by module type, layout ID,
 * content ID and optional entry ID, or by a layout ID plus inline JSON content. Besides these
 * identity fields it carries mutable options (online, online-required, clear-stack, form check,
 * method, password data, layout JSON) and a string parameter map filled after construction. equals
 * compares only the identity fields, the inline content and the parameters, and hashCode uses a
 * subset of those. Two requests that differ only in options or password data therefore count as
 * the same request.
 */
package de.evlalia.ostarena;

import de.priratra.json.JSObject;

import java.util.HashMap;
import java.util.Objects;
import java.util.Set;

public class OpenRequest {
    private String entryID;
    private JSObject content = null;
    private String contentID;
    private String method = null;
    private boolean online = false;

    private boolean clear_stack = false;
    
    public JSObject getContent() {
        return this.content;
    }

    public String getContentID() {
        return this.contentID;
    }

    public void setContentID(String contentID) {
        this.contentID = contentID;
    }

    private JSObject layout = null;
    private String layoutID;
    private boolean check_form = false;
    private boolean online_required = false;


    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    private String password;
    private String password_id;

    public String getPasswordId() {
        return password_id;
    }

    public void setPasswordId(String password_id) {
        this.password_id = password_id;
    }

    public boolean isSavePassword() {
        return save_password;
    }

    public void setSavePassword(boolean save_password) {
        this.save_password = save_password;
    }

    private boolean save_password;

    /**
     * Inline-content form: the module type is set to the empty string and the content ID stays
     * null, so equals tells such requests apart by their content JSON.
     */
    public OpenRequest(String layout_id, JSObject content){
        this.layoutID = layout_id;
        this.content = content;
        this.moduleType = "";
        this.entryID = null;
    }

    /**
     * Without an entry ID, equals treats this request as different from any request that has one.
     */
    public OpenRequest(String moduleType, String layout_id, String content_id){
        this.moduleType = moduleType;
        this.layoutID = layout_id;
        this.contentID = content_id;
        this.entryID = null;
    }

    public OpenRequest(String moduleType, String layout_id, String content_id, String entry){
        this.moduleType = moduleType;
        this.layoutID = layout_id;
        this.contentID = content_id;
        this.entryID = entry;
    }

    public JSObject getLayout() {
        return layout;
    }

    public void setLayout(JSObject layout) {
        this.layout = layout;
    }



    public boolean isCheckForm() {
        return check_form;
    }

    public void setCheckForm(boolean check_form) {
        this.check_form = check_form;
    }

    public boolean isOnlineRequired() {
        return online_required;
    }

    public void setOnlineRequired(boolean online_required) {
        this.online_required = online_required;
    }

    private HashMap<String, String> params  = new HashMap<String, String>();

    public void addParameter(String key, String value){
        this.params.put(key, value);
    }

    public HashMap<String, String> getParams(){
        return this.params;
    }

    public void setOnlineModule(boolean online){
        this.online = online;
    }

    public boolean isOnlineModule(){
        return this.online;
    }

    private  String moduleType;

    public void setModuleType(String moduleType) {
        this.moduleType = moduleType;
    }

    public String getModuleType(){
        return this.moduleType;
    }

    public String getLayoutID(){
        return this.layoutID;
    }

    public String getEntryID() {
        return this.entryID;
    }

    public String getMethod(){
        return this.method;
    }

    public void setMethod(String method){
        this.method = method;
    }

    public boolean isClearStack(){
        return this.clear_stack;
    }

    public void setClearStack(boolean clear_stack){
        this.clear_stack = clear_stack;
    }

    @Override
    public boolean equals(Object o) {
        // Starts as true and is only ever cleared; a null or non-OpenRequest argument gives false.
        boolean equal = true;
        if(o == null || !(o instanceof OpenRequest)){
            equal = false;
        }else{
                OpenRequest obj = (OpenRequest) o;

                // True when exactly one side has an entry ID, so entry "3" against null gives
                // false at once. Null against null, or "3" against "3", goes on to the field
                // checks.
                if( (this.entryID != null || obj.getEntryID() != null ) && (this.entryID == null || obj.getEntryID() == null)){
                    equal = false;
                }else {
                    boolean entry_equal = false;
                    boolean content_equal = false;
                    boolean content_id_equal = false;
                    boolean module_type_equal = false;
                    boolean layout_equal = false;
                    boolean params_equal = false;

                    // Each of these blocks is a null-safe equality: both null counts as equal, one
                    // null as unequal, and otherwise String or JSObject equals decides.
                    if (obj.getEntryID() != null) {
                        entry_equal = obj.getEntryID().equals(this.getEntryID());
                    } else if (this.getEntryID() == null) {
                        entry_equal = true;
                    }

                    if (obj.getContent() != null) {
                        content_equal = obj.getContent().equals(this.getContent());
                    } else if (this.getContent() == null) {
                        content_equal = true;
                    }

                    if (obj.getContentID() != null) {
                        content_id_equal = obj.getContentID().equals(this.getContentID());
                    } else if (this.getContentID() == null) {
                        content_id_equal = true;
                    }

                    if (obj.getModuleType() != null) {
                        module_type_equal = obj.getModuleType().equals(this.getModuleType());
                    } else if (this.getModuleType() == null) {
                        module_type_equal = true;
                    }

                    if (obj.getLayoutID() != null) {
                        layout_equal = obj.getLayoutID().equals(this.getLayoutID());
                    } else if (this.getLayoutID() == null) {
                        layout_equal = true;
                    }

                    Set<String> keys = this.params.keySet();
                    Set<String> objkeys = obj.getParams().keySet();

                    // Parameters match when the maps have the same size and every key of this map
                    // has an equal value in the other. For example, {a=1} against {b=1} fails
                    // because the other map has no value for a. The sizes must match first, since
                    // the loop walks only this map's keys.
                    if(keys.size() == objkeys.size()) {
                        for (String k : keys) {
                            if (!this.params.get(k).equals(obj.getParams().get(k))) {
                                params_equal = false;
                                break;
                            } else {
                                params_equal = true;
                            }
                        }
                    }else{
                        params_equal = false;
                    }

                    // Two empty maps skip the loop above and would leave params_equal false, so
                    // this case sets it to true.
                    if(keys.size() == 0 && objkeys.size() == 0){
                        params_equal = true;
                    }

                    // method, online, clear_stack, check_form, online_required, the password
                    // fields and the layout JSON take no part in equality.
                    equal = entry_equal && content_equal && content_id_equal && module_type_equal && layout_equal && params_equal;

                }
        }

        return equal;
    }


    /**
     * Built from the fields equals requires to match, so equal requests hash alike.
     */
    @Override
    public int hashCode() {
        return Objects.hash(entryID, contentID, moduleType, layoutID);
    }

    @Override
    public String toString(){
        // Lists module type, content ID, entry ID and layout ID; null fields print as "null".
        return getModuleType()+", "+getContentID()+", "+getEntryID()+", layout: "+getLayoutID();
    }
}
