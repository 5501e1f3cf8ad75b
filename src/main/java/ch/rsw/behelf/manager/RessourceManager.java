/*
 * Keeps downloaded resource files and per-behelf header images in the app's internal files
 * directory. It records which resource versions are on disk in the resource pool held by
 * SettingsManager. needsUpdate compares an incoming Ressource with its pool entry, updateRessource
 * writes the bytes and then records the new timestamp, and the getters read the files back. Header
 * images are stored under HEADER_ plus the behelf uid, and a failed decode in getHeaderImg is how
 * callers spot a bad download. Most methods log and swallow errors, returning null or doing
 * nothing.
 */
package ch.rsw.behelf.manager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import ch.rsw.behelf.model.Behelf;
import ch.rsw.behelf.model.Ressource;
import ch.rsw.behelf.model.RessourcePool;
import ch.rsw.behelf.utils.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;

public class RessourceManager {

    private final Context context;
    private final SettingsManager settings;


    public RessourceManager(Context context)
    {
        this.context = context;
        this.settings = new SettingsManager(context);
    }

    /**
     * Returns true when no pool has been stored yet or no pool entry equals the resource, so
     * unknown resources are always fetched. For a match, the decision is left to
     * Ressource.needsUpdate with the stored entry.
     */
    public boolean needsUpdate(Ressource ressource)
    {
        String accessCode = settings.getAccessCode();
        RessourcePool ressources = settings.getRessourcePool(accessCode);

        if(ressources == null){
            return true;
        }

        for(Ressource r : ressources.ressources)
        {
            if(ressource.equals(r))
            {
                return ressource.needsUpdate(r);
            }
        }

        return true;
    }

    public void updateRessource(InputStream input, Ressource ressource)
    {
        File temp = null;
        try {
            // Streaming into a cache temp file first means the existing copy under ressource.src
            // is only overwritten after the whole download has been read. A stream that fails
            // midway leaves the old file in place.
            temp = File.createTempFile("tmp", "", context.getCacheDir());
            // Both the network stream and the temp file are closed when this block ends, even on
            // error.
            try (input; OutputStream output = new FileOutputStream(temp)) {
                byte[] buffer = new byte[4 * 1024]; // or other buffer size
                int read;

                while ((read = input.read(buffer)) != -1) {
                    output.write(buffer, 0, read);
                }

                output.flush();
            }


            File dest = context.getFileStreamPath(ressource.src);
            try (FileInputStream source = new FileInputStream(temp);
                 FileOutputStream outdest = new FileOutputStream (dest)) {
                FileChannel inChannel = source.getChannel();
                FileChannel outChannel = outdest.getChannel();
                inChannel.transferTo(0, inChannel.size(), outChannel);
            }
            temp.delete();


            // The pool record is touched only after the file is written. If anything above throws,
            // the stored timestamp stays as before and the next needsUpdate check compares against
            // the old value.
            String accessCode = settings.getAccessCode();
            RessourcePool ressources = settings.getRessourcePool(accessCode);

            if(ressources == null)
            {
                ressources = new RessourcePool();
            }


            // An existing entry only gets its timestamp replaced, and a resource not yet listed is
            // appended, so repeated updates of the same resource never add a second entry.
            boolean found = false;
            for(Ressource r : ressources.getRessources())
            {
                if(r.equals(ressource))
                {
                    found = true;
                    r.timestamp = ressource.timestamp;
                    break;
                }
            }

            if(!found)
            {
                ressources.getRessources().add(ressource);
            }

            settings.setRessourcePool(accessCode, ressources);
        }
        catch (Exception ex){
            Logger.errorException(ex);
            if (temp != null) {
                temp.delete();
            }
        }
    }

    /**
     * Returns an open stream that the caller must close, or null when the file cannot be opened.
     */
    public InputStream getRessourceStream(String name)
    {
        try {
            return this.context.openFileInput(name);
        }
        catch (Exception ex)
        {
            Logger.errorException(ex);
        }

        return null;
    }

    public void deleteRessource(Ressource ressource)
    {
        try{
            this.context.deleteFile(ressource.src);
        }
        catch (Exception ex)
        {
            Logger.errorException(ex);
        }
    }

    public boolean ressourceExists(String ressource)
    {
        File file = context.getFileStreamPath(ressource);
        if(file != null) {
            return file.exists();
        }

        return false;
    }


    /**
     * A null input deletes the stored header. Otherwise the stream is written straight over
     * HEADER_ plus the uid with no temp file, so a broken download can leave a partial file that
     * getHeaderImg then fails to decode.
     */
    public void updateHeaderImg(Behelf behelf, InputStream input) {
        try {
            if(input != null)
            {
                File temp = context.getFileStreamPath("HEADER_"+behelf.uid);
                try (input; OutputStream output = new FileOutputStream(temp)) {
                    byte[] buffer = new byte[4 * 1024]; // or other buffer size
                    int read;

                    while ((read = input.read(buffer)) != -1) {
                        output.write(buffer, 0, read);
                    }

                    output.flush();
                }
            }
            else
            {
                File temp = context.getFileStreamPath("HEADER_"+behelf.uid);
                if(temp.exists())
                {
                    temp.delete();
                }
            }
        }
        catch (Exception ex){
            Logger.errorException(ex);
        }
    }

    /**
     * Returns null when behelf is null, no header file exists, the file cannot be read, or
     * BitmapFactory cannot decode it.
     */
    public Bitmap getHeaderImg(Behelf behelf)
    {
        try {
            if(behelf != null) {
                String filename = "HEADER_" + behelf.uid;

                File file = this.context.getFileStreamPath(filename);
                if (file != null && file.exists()) {
                    try (FileInputStream inputStream = this.context.openFileInput(filename)) {
                        if (inputStream != null) {
                            return BitmapFactory.decodeStream(inputStream);
                        }
                    }
                }
            }
        }
        catch (Exception ex){
            Logger.errorException(ex);
        }

        return null;
    }
}
