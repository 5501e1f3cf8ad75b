/*
 * A group name and uid, together with the access code that selects the group.
 */
package ch.rsw.behelf.model;

public class Usergroup {
    public String uid;
    public String name;
    public String accesscode;
}
