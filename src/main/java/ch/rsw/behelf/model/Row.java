/*
 * One content row. Only type IMAGE counts as a resource and only subtype PDF as a PDF. Both
 * matches are exact and case-sensitive, and subtype defaults to empty, so isPDF is false by
 * default.
 */
package ch.rsw.behelf.model;

import android.text.TextUtils;

public class Row {
    public String type;
    public String subtype = "";
    public String src;
    public String name;
    public String text;
    public String timestamp;
    public String url;
    public int height;
    public int width;

    public boolean isRessource(){
        return TextUtils.equals(type, "IMAGE");
    }

    public boolean isPDF(){
        return TextUtils.equals(subtype, "PDF");
    }

}
