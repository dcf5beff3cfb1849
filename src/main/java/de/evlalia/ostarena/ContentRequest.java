/*
 * Describes what to show: either inline JSON content, or a module type and id with an optional
 * entry. Extra string parameters and an online flag travel along for whoever loads the module.
 * Requests are compared by type, id and entry.
 */
package de.evlalia.ostarena;

import de.priratra.json.JSObject;

import java.util.HashMap;

public class ContentRequest {
    private String moduleType;
    private String id;
    private String entry;
    private HashMap<String, Object> params = new HashMap<String, Object>();
    private boolean online;
    private JSObject content = null;

    public ContentRequest(JSObject content) {
        this.content = content;
    }


    public ContentRequest(String moduleType, String id) {
        this.moduleType = moduleType;
        this.id = id;
        this.entry = null;
    }

    public ContentRequest(String moduleType, String id, String entry) {
        this.moduleType = moduleType;
        this.id = id;
        this.entry = entry;
    }

    public JSObject getContent() {
        return content;
    }

    public void addParameter(String key, String value) {
        params.put(key, value);
    }

    public HashMap<String, Object> getParams() {
        return params;
    }

    public void setOnlineModule(boolean online) {
        this.online = online;
    }

    public boolean isOnlineModule() {
        return online;
    }

    public String getModuleType() {
        return moduleType;
    }

    public String getId() {
        return id;
    }

    public String getEntry() {
        return entry;
    }

    @Override
    public String toString() {
        // Gives "type id", or "type id entry" when an entry is set.
        return entry == null?getModuleType()+" "+getId():getModuleType()+" "+getId()+" "+getEntry();
    }

    /**
     * Compares id and module type, and entry only when the argument has one. Anything but a
     * ContentRequest is unequal; a ContentRequest argument must have id and module type set.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ContentRequest)) return false;
        boolean equal = true;
        ContentRequest obj = (ContentRequest) o;
        // The comparison is one-sided: with a = (news, 5, x) and b = (news, 5), a.equals(b) is
        // true but b.equals(a) is false.
        if(obj.getEntry() != null) {
            if(!obj.getId().equals(getId()) || !obj.getEntry().equals(getEntry()) || !obj.getModuleType().equals(getModuleType())) {
                equal = false;
            }
        }
        else {
            if(!obj.getId().equals(getId()) || !obj.getModuleType().equals(getModuleType())) {
                equal = false;
            }
        }
        return equal;
    }
}
