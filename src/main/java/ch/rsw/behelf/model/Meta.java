/*
 * Header image, its update value and the title colours, all held as strings.
 */
package ch.rsw.behelf.model;

public class Meta {
    public String headerimg;
    public String headerimg_update;
    public String titleColor;
    public String titleBgColor;
}
