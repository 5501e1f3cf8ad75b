/*
 * A named tag that collects the uids of the sections carrying it. toString returns the name, so a
 * choice dialog can show it directly.
 */
package ch.rsw.behelf.model;

import android.text.TextUtils;

import java.util.ArrayList;

public class Tag {
    private final String tagName;
    private final ArrayList<String> sections = new ArrayList<>();

    public Tag(String name){
        this.tagName = name;
    }

    /**
     * Adds the uid even if it is already present, so the list may repeat.
     */
    public void addSection(Section s){
        sections.add(s.uid);
    }

    public ArrayList<String> getSectionsUid(){
        return this.sections;
    }

    public boolean hasSection(String uid) {
        for(String sectionUID : sections){
            if(TextUtils.equals(sectionUID, uid)){
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return this.tagName;
    }
}
