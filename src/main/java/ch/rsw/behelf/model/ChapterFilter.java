/*
 * A title plus a list of chapter strings that stays null until assigned.
 */
package ch.rsw.behelf.model;

import java.util.ArrayList;

public class ChapterFilter {
    public String title = "";
    public ArrayList<String> chapters = null;
}
