/*
 * A saved entry for a document opened by access code. isSame compares access codes only, ignoring
 * title and group. toString gives the title and group on two lines, with Standard when the group
 * is empty, matching the fallback in Behelf.getNameForAccessCode.
 */
package ch.rsw.behelf.utils;

import android.text.TextUtils;

public class StoredBehelf {
    public final String accessCode;
    public final String groupName;
    public final String behelfTitle;

    public StoredBehelf(String accessCode, String behelfTitle, String groupName) {
        this.accessCode = accessCode;
        this.behelfTitle = behelfTitle;
        this.groupName = groupName;
    }

    public boolean isSame(StoredBehelf b) {
        return TextUtils.equals(this.accessCode, b.getAccessCode());
    }

    public String getAccessCode() {
        return accessCode;
    }

    public String toString(){
        if(TextUtils.isEmpty(groupName)){
            return behelfTitle+"\nStandard";
        }else {
            return behelfTitle+"\n"+groupName;
        }
    }
}
