package ch.rsw.behelf.activity;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import ch.rsw.behelf.model.Behelf;
import ch.rsw.behelf.utils.Logger;

/**
 * Common base of the behelf screens: the current behelf and the title colours of its meta.
 */
public class BehelfBaseActivity extends AppCompatActivity {

    Behelf behelf;

    /**
     * Sets the title. Without a behelf or meta the theme's colours stay; a colour that does not
     * parse is only logged.
     */
    public void updateStyle(String title) {
        setTitle(title);

        if ( behelf==null || behelf.meta==null ) {
            return;
        }

        try {
            ActionBar actionBar = getSupportActionBar();
            if ( actionBar!=null && !TextUtils.isEmpty(behelf.meta.titleBgColor)) {
                actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor(behelf.meta.titleBgColor)));
            }

            if ( !TextUtils.isEmpty(behelf.meta.titleColor) && title!=null ) {
                SpannableString coloredTitle = new SpannableString(title);
                coloredTitle.setSpan(new ForegroundColorSpan(Color.parseColor(behelf.meta.titleColor)), 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                setTitle(coloredTitle);
            }
        }
        catch (Exception ex) {
            Logger.errorException(ex);
        }
    }

    /**
     * Tints the item's icon with the meta's title colour, where given.
     */
    public void updateIconStyle(MenuItem item) {

        if ( behelf==null || behelf.meta==null || TextUtils.isEmpty(behelf.meta.titleColor) || item.getIcon()==null ) {
            return;
        }

        try {
            Drawable icon = item.getIcon().mutate();
            icon.setTint(Color.parseColor(behelf.meta.titleColor));
            item.setIcon(icon);
        }
        catch (Exception ex) {
            Logger.errorException(ex);
        }
    }
}
