/*
 * Turns a list of Chapter objects into list rows that show each title. Row views are reused, and
 * each row is painted either in the default chapter colors or in the colors named by the chapter's
 * style.
 */
package ch.rsw.behelf.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import ch.rsw.behelf.R;
import ch.rsw.behelf.model.Chapter;
import ch.rsw.behelf.utils.Logger;

import java.util.ArrayList;

public class ChapterAdapter extends ArrayAdapter<Chapter> {

    /**
     * Passes 0 as the layout resource because getView inflates listitem_chapter itself instead of
     * using the ArrayAdapter default.
     */
    public ChapterAdapter(Context context, ArrayList<Chapter> chapters){
        super(context, 0, chapters);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A reused row keeps the colors of the chapter it showed before, so text and background
        // are reset to the defaults below on every call before any style is applied.
        if(convertView == null)
        {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.listitem_chapter, parent, false);
        }

        Chapter chapter = getItem(position);
        TextView txtTitle = convertView.findViewById(R.id.txtTitle);
        txtTitle.setText(chapter.title);
        txtTitle.setTextColor(Color.BLACK);
        convertView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.chapterbg));

        if(chapter.style != null)
        {
            // The background is parsed first, so if only the text color is unreadable the row
            // keeps the custom background with black text. Any parse failure is logged and the row
            // is still returned.
            try {
                convertView.setBackgroundColor(Color.parseColor(chapter.style.background));
                txtTitle.setTextColor(Color.parseColor(chapter.style.textColor));
            }
            catch (Exception ex)
            {
                Logger.errorException(ex);
            }
        }

        return convertView;
    }
}
