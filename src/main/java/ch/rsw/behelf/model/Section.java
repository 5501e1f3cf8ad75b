/*
 * Plain data holder for a section's uid, title, rows and tag strings; both list getters create an
 * empty list on first use, so they never return null.
 */
package ch.rsw.behelf.model;

import java.util.ArrayList;

public class Section {
    public String uid = "";
    public String title = "";
    public ArrayList<Row> rows;
    public ArrayList<String> tags;

    public ArrayList<Row> getRows(){
        if(this.rows == null){
            this.rows = new ArrayList<Row>();
        }
        return this.rows;
    }

    public ArrayList<String> getTags(){
        if(this.tags == null){
            this.tags = new ArrayList<String>();
        }
        return this.tags;
    }
}
