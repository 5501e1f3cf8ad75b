/*
 * A remote resource that equals compares by src alone. needsUpdate is true whenever the two
 * timestamps differ, including when just one of them is null.
 */
package ch.rsw.behelf.model;

import android.text.TextUtils;

public class Ressource {
    public String src;
    public String timestamp;

    public boolean needsUpdate(Ressource r) {
        return ! TextUtils.equals(this.timestamp, r.timestamp);
    }

    @Override
    public boolean equals(Object o) {
        Ressource r = (Ressource) o;
        return TextUtils.equals(src, r.src);
    }
}
