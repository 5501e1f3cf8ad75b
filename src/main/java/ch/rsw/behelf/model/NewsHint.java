/*
 * Groups hint entries by chapter string, with each element holding that chapter's sub-entries.
 */
package ch.rsw.behelf.model;

import android.text.TextUtils;

import java.util.ArrayList;

public class NewsHint {
    public ArrayList<NewsHintElement> elements = new ArrayList<>();

    /**
     * Ignores empty input and chapters already present, so each chapter string gets at most one
     * element.
     */
    public void addChapter(String c){
        if(TextUtils.isEmpty(c)) return;

        for(NewsHintElement e : getElements()){
            if(TextUtils.equals(e.chapter, c)){
                return;
            }
        }

        NewsHintElement e = new NewsHintElement();
        e.chapter = c;
        getElements().add(e);
    }

    /**
     * Reuses the first element for chapter c or appends a new one. s is added even if already
     * listed, so calling addSection("A","x") twice gives subchapters [x, x].
     */
    public void addSection(String c, String s){
        if(TextUtils.isEmpty(c) || TextUtils.isEmpty(s)){
            return;
        }
        NewsHintElement ne = null;
        for(NewsHintElement e : getElements()){
            if(TextUtils.equals(e.chapter, c)){
                ne = e;
                break;
            }
        }
        if(ne == null){
            ne = new NewsHintElement();
            ne.chapter = c;
            getElements().add(ne);
        }

        ne.getSubChapters().add(s);
    }

    /**
     * Recreates the list if something has set the field to null.
     */
    public ArrayList<NewsHintElement> getElements(){
        if(elements == null){
            elements = new ArrayList<>();
        }
        return elements;
    }

    public static class NewsHintElement {
        public String chapter;
        public ArrayList<String> subchapters = new ArrayList<>();

        public ArrayList<String> getSubChapters(){
            if(subchapters == null){
                subchapters = new ArrayList<>();
            }
            return subchapters;
        }
    }
}
