/*
 * Root of a parsed document in which chapters hold sections, and sections hold rows and tags. Its
 * methods walk that tree to find a chapter by uid and to list IMAGE rows as Ressource entries.
 * They also build a tag index over chapter titles and section tags, and map an access code to a
 * user group name.
 */
package ch.rsw.behelf.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class Behelf {
    public String name;
    public String uid;
    public String lastUpdate;
    public ArrayList<Chapter> chapters;
    public ArrayList<Usergroup> usergroups;
    public Meta meta;
    public ArrayList<ChapterFilter> chapterfilters;

    /**
     * Creates the list on first use, so the loops below never need a null check on chapters.
     */
    public ArrayList<Chapter> getChapters (){
        if(chapters == null){
            this.chapters = new ArrayList<Chapter>();
        }
        return this.chapters;
    }

    public Chapter findChapterByUID(String uid){
        for(Chapter c : getChapters()){
            if(TextUtils.equals(c.uid, uid)){
                return c;
            }
        }
        return null;
    }

    /**
     * Copies src and timestamp of every IMAGE row into a new Ressource. Null rows are skipped, and
     * a source used twice appears twice.
     */
    public ArrayList<Ressource> getAllRessources(){
        ArrayList<Ressource> retList = new ArrayList<>();
        for(Chapter c : this.getChapters()){
            for(Section s : c.getSections()){
                for(Row r : s.getRows()){
                    if(r != null && r.isRessource()){
                        Ressource ressource = new Ressource();
                        ressource.src = r.src;
                        ressource.timestamp = r.timestamp;
                        retList.add(ressource);
                    }
                }
            }
        }
        return retList;
    }

    /**
     * Chapter titles are keyed as written, but section tags are keyed in lower case. Section tags
     * "Fire" and "fire" therefore merge into one Tag named after the spelling seen first, while a
     * chapter titled "Fire" stays a separate entry. The result order follows HashMap iteration.
     */
    public ArrayList<Tag> getAllTags (){
        Map<String, Tag> allTags = new HashMap<>();
        for(Chapter ch : this.getChapters()){
            Tag t = new Tag(ch.title);
            allTags.put(ch.title, t);
            for(Section s : ch.getSections()){
                for(String str : s.getTags()){
                    Tag newTag;
                    String key = str.toLowerCase();
                    if(allTags.containsKey(key)){
                        newTag = allTags.get(key);
                    }else {
                        newTag = new Tag(str);
                        allTags.put(key, newTag);
                    }
                    newTag.addSection(s);
                }
            }
        }

        ArrayList<Tag> allTagList = new ArrayList<>();
        for (Map.Entry<String, Tag> entry : allTags.entrySet()) {
            allTagList.add(entry.getValue());
        }
        return allTagList;
    }

    /**
     * The first matching group wins; a missing group list or no match gives the fallback name.
     */
    public String getNameForAccessCode(String accessCode){
        if(usergroups != null){
            for(Usergroup u : usergroups){
                if(TextUtils.equals(accessCode, u.accesscode)){
                    return u.name;
                }
            }
        }
        return "Standard";
    }
}
