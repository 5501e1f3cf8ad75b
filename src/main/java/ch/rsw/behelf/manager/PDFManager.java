/*
 * Opens a PDF kept in the app's internal files directory by starting ShowPDFActivity, with the
 * file's absolute path and a title passed as extras.
 */
package ch.rsw.behelf.manager;

import android.content.Context;
import android.content.Intent;

import ch.rsw.behelf.activity.ShowPDFActivity;
import ch.rsw.behelf.utils.Logger;

import java.io.File;

public class PDFManager {

    Context context;

    public PDFManager(Context context)
    {
        this.context = context;
    }

    public void openPDF(String pdf, String title)
    {
        try{
            File pdfFile = context.getFileStreamPath(pdf);
            // A missing file is skipped silently: no activity starts and nothing is logged.
            if(pdfFile.exists()) {
                Intent viewer = new Intent(context, ShowPDFActivity.class);
                viewer.putExtra("pdf", pdfFile.getAbsolutePath());
                viewer.putExtra("title", title);
                context.startActivity(viewer);
            }
        }
        catch (Exception ex){
            Logger.errorException(ex);
        }
    }
}
