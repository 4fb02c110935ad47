/*
 * Turns a picture file into a small copy on external storage, and later deletes those copies.
 * compressAndSave decodes the file with subsampling toward 480x800. It then re-encodes the picture
 * as JPEG at falling quality until it is about 100 KB, writes the result into the tmk folder of
 * external storage and returns that path. clearCache deletes the whole tmk folder, the folder
 * itself included, so a saved copy lasts only until it is called.
 */
package com.talvovio.tmk.custom;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtils {
    // lowers the JPEG quality until the image fits in 100 KB
    private static Bitmap compressToLimit(Bitmap image) {
        // The size check uses whole kilobytes from integer division, so the loop stops once the
        // data is below 101 × 1024 = 103,424 bytes; for example, 103,000 bytes gives 100 and
        // passes.
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        int quality = 100;
        image.compress(Bitmap.CompressFormat.JPEG, quality, os);
        while (os.toByteArray().length / 1024 > 100) {
            os.reset();
            image.compress(Bitmap.CompressFormat.JPEG, quality, os);
            quality -= 10;
        }
        // The final JPEG bytes are decoded into a new Bitmap, so the caller gets the quality loss
        // but not the encoded bytes.
        ByteArrayInputStream is = new ByteArrayInputStream(os.toByteArray());
        return BitmapFactory.decodeStream(is, null, null);
    }

    public static String compressAndSave(String picPath){
        // Keeps only the original file name; with no slash, lastIndexOf gives -1 and the whole
        // string is used.
        String fileName = picPath.substring(picPath.lastIndexOf("/") + 1);
        Bitmap bitmap = loadScaledBitmap(picPath);
        return saveBitmap(fileName, bitmap, 50);
    }

    private static String saveBitmap(String fileName, Bitmap bitmap, int quality) {
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/tmk/";
        path += fileName;
        // mkdir creates only the last folder level. An IOException below is printed, and the path
        // is returned whether or not the write succeeded.
        String tPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/tmk";
        File fp = new File(tPath);
        if(!fp.exists())
            fp.mkdir();
        fp = new File(path);
        try {
            fp.createNewFile();
            FileOutputStream out = new FileOutputStream(fp);
            bitmap.compress(Bitmap.CompressFormat.PNG, quality, out);
            out.flush();
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return path;
    }

    public static void clearCache(){
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/tmk/";
        File fp = new File(path);
        deleteRecursively(fp);
    }

    private static void deleteRecursively(File fp){
        // Children are removed before their directory, because a directory is only deleted once it
        // is empty.
        if(fp.isFile()){
            fp.delete();
        } else if(fp.isDirectory()){
            File[] childFiles = fp.listFiles();
            if(childFiles == null || childFiles.length == 0)
                fp.delete();
            else{
                for(File child : childFiles)
                    deleteRecursively(child);
                fp.delete();
            }
        }
    }

    // decodes the file scaled down to about 480x800
    private static Bitmap loadScaledBitmap(String path){
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;
        Bitmap bitmap;
        bitmap = BitmapFactory.decodeFile(path, opt);
        opt.inJustDecodeBounds = false;
        float width = opt.outWidth;
        float height = opt.outHeight;
        float reqWidth = 480f;
        float reqHeight = 800f;
        int be = 1;
        // For a 3000x2000 landscape image the factor is (int)(3000/480) = 6, and for 1000x2000 it
        // is (int)(2000/800) = 2; a square image matches neither branch and stays at 1.
        if (width > height && width > reqWidth) {
            be = (int) (opt.outWidth / reqWidth);
        } else if (width < height && height > reqHeight) {
            be = (int) (opt.outHeight / reqHeight);
        }
        if (be <= 0)
            be = 1;
        opt.inSampleSize = be;
        bitmap = BitmapFactory.decodeFile(path, opt);
        bitmap = ImageUtils.compressToLimit(bitmap);
        return bitmap;
    }
}
