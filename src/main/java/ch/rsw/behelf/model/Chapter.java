/*
 * A chapter with a title, uid, style and a lazily created list of sections that can be searched by
 * section uid.
 */
package ch.rsw.behelf.model;

import android.text.TextUtils;

import java.util.ArrayList;

public class Chapter {
    public String title = "";
    public String uid = "";
    public Style style;
    public ArrayList<Section> sections;

    public ArrayList<Section> getSections(){
        if(this.sections == null){
            this.sections = new ArrayList<Section>();
        }
        return this.sections;
    }

    public boolean hasSection(String uid) {
        return findSectionByUID(uid) != null;
    }

    /**
     * Linear search that returns the first section with a matching uid, or null; hasSection relies
     * on it.
     */
    public Section findSectionByUID(String sectionUid){
        for(Section s: this.getSections()){
            if(TextUtils.equals(s.uid, sectionUid)){
                return s;
            }
        }
        return null;
    }
}
