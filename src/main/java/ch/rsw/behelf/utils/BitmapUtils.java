/*
 * Decodes images at a reduced size. decodeSampledBitmapFromResource buffers a stream, reads only
 * the image bounds, picks a power-of-two sample size through calculateInSampleSize and then
 * decodes the pixels. prepareBitmap loads a file, caps its width and applies the EXIF rotation
 * through rotateImage.
 */
package ch.rsw.behelf.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

public class BitmapUtils {
    public static Bitmap decodeSampledBitmapFromResource(InputStream is, int reqWidth, int reqHeight) throws Exception {
        // The stream is buffered because both the bounds pass and the pixel pass must read the
        // whole image. The helper also closes the caller's stream.
        ByteArrayOutputStream full_bao = convertInputStreamToByteArray(is);
        int full_image_length = full_bao.size();
        byte[] byte_arr = full_bao.toByteArray();

        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(byte_arr, 0, full_image_length, options);

        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;

        // RGB_565 uses two bytes per pixel instead of four, at the cost of alpha and colour depth.
        options.inPreferredConfig = Bitmap.Config.RGB_565;

        Bitmap sampled_bitmap = BitmapFactory.decodeByteArray(byte_arr, 0, full_image_length, options);
        full_bao.close();

        return sampled_bitmap;
    }


    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // Example with a 3000x4000 image and a 600x800 request: the halves are 1500x2000. 1500>600
        // and 2000>800 gives 2, and 750 and 1000 still exceed, giving 4. Then 500>800 fails, so 4
        // is returned and the decode is 750x1000, never below the request.
        if (height > reqHeight || width > reqWidth) {
            // Half of the raw height and width
            final int heightRatio = height / 2;
            final int widthRatio = width / 2;
            // Largest power of two that keeps both halved dimensions
            // above the requested height and width.
            while ((heightRatio / inSampleSize) > reqHeight && (widthRatio / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    private static ByteArrayOutputStream convertInputStreamToByteArray(InputStream inputStream) throws Exception {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int bytesRead;
        while ((bytesRead = inputStream.read(buffer)) != -1) {
            baos.write(buffer, 0, bytesRead);
        }
        baos.flush();
        inputStream.close();
        return baos;
    }

    public static Bitmap prepareBitmap(File file){
        try {
            String filePath = file.getAbsolutePath();

            Bitmap bitmap = BitmapFactory.decodeFile(filePath);

            if(bitmap == null) return null;

            // Widths above 1200 shrink to 1200 (4000 px gives 0.3). Narrower images keep a scale
            // of 1 and are never enlarged.
            float scale = 1200f / bitmap.getWidth();
            if(scale > 1f){
                scale = 1f;
            }

            // A failure while reading EXIF is swallowed. The bitmap is then returned unrotated and
            // also unscaled, because the scale is only applied inside rotateImage.
            try {
                ExifInterface exif = new ExifInterface(filePath);
                // A missing tag defaults to normal orientation, which maps to 0 degrees.
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                bitmap = rotateImage(bitmap, exifToDegrees(orientation), scale);
                Logger.info("  EXIF Rotation "+orientation);
            }catch (Exception ignore){}

            if(bitmap == null){
                Logger.error("rotatedBitmap is null");
            }

            return bitmap;
        }catch (Exception e){
            Logger.errorException(e);
            return null;
        }
    }

    /**
     * Rotation is applied before the uniform scale. A 4000x3000 photo rotated by 90 at 0.3
     * therefore comes out 900x1200, so the cap set from the original width ends up limiting the
     * rotated height.
     */
    public static Bitmap rotateImage(Bitmap bm, float rotation, float scale){
        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);
        matrix.postScale(scale, scale);
        return Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
    }

    public static Bitmap scaleImage(Bitmap bm, float scale){
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        return Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
    }

    /**
     * Only the three rotate orientations map to angles; every other value, including the mirrored
     * ones, yields 0.
     */
    private static int exifToDegrees(int exifOrientation) {
        int rotationDeg = 90;

        if(exifOrientation == ExifInterface.ORIENTATION_ROTATE_90){
            rotationDeg = 90;
        }
        else if(exifOrientation == ExifInterface.ORIENTATION_ROTATE_180){
            rotationDeg = 180;
        }
        else if(exifOrientation == ExifInterface.ORIENTATION_ROTATE_270){
            rotationDeg = 270;
        }else {
            rotationDeg = 0;
        }
        return rotationDeg;
    }

}
