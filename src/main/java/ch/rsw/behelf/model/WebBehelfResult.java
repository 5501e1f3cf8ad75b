/*
 * A response envelope that also carries the parsed Behelf document.
 */
package ch.rsw.behelf.model;

public class WebBehelfResult extends WebResult {
    public Behelf behelf;
}
