/*
 * Request fields, all empty by default except os, which is preset to AND.
 */
package ch.rsw.behelf.model;

public class RequestBehelf {
    public String cmd = "";
    public String access_code = "";
    public String install_id = "";
    public String os = "AND";
    public String os_version = "";
    public String os_model = "";
}
