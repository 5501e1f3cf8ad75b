/*
 * Text and background colour strings for a chapter.
 */
package ch.rsw.behelf.model;

public class Style {
    public String textColor;
    public String background;
}
