package com.dalnorex.fnfexpense.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import com.dalnorex.fnfexpense.property.Const;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Static helpers for gallery, camera and crop images.
 */
public class PhotoUtil {
    /**
     * 미디어 경로에 있는 이미지 File 객체 반환.
     * @param context context
     * @param uri 이미지 URI
     * @return 이미지 전체 데이터
     */
    public static File getImageFile(Context context, Uri uri) {
        String[] projection = { MediaStore.Images.Media.DATA };
        if (uri == null) {
            // With no uri, queries all external images, newest first by modified date.
            uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        }
        Cursor mediaCursor = context.getContentResolver().query(uri, projection, null, null,
                MediaStore.Images.ImageColumns.DATE_MODIFIED + " desc");
        if (mediaCursor != null) {
            if (mediaCursor.getCount() >= 1) {
                int file_ColumnIndex = mediaCursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);

                mediaCursor.moveToFirst();
                // The DATA column can be null; then there is no file to return.
                String image_path = mediaCursor.getString(file_ColumnIndex);

                if (mediaCursor != null) {
                    mediaCursor.close();
                    mediaCursor = null;
                }

                return image_path == null ? null : new File(image_path);
            }
            mediaCursor.close();
        }

        return null;
    }

    /**
     * 이미지 파일 복사
     * @param srFile 원본 파일
     * @param dtFile 대상 파일
     * @return 파일 복사 성공시 true. 실패시 false
     */
    public static boolean copyFile(File srFile, File dtFile) {
        boolean result = false;
        try {
            InputStream inputStream = new FileInputStream(srFile);
            try {
                result = copyToFile(inputStream, dtFile);
            } finally {
                inputStream.close();
            }
        } catch (IOException e) {
            // Any open, read or write error returns false; the target file may be left partly
            // written.
            result = false;
        }
        return result;
    }

    /**
     * 이미지 파일 복사
     * @param inputStream 원본 입력 스트림
     * @param destFile 대상 파일
     * @return 파일 복사 성공시 true. 실패시 false
     */
    private static boolean copyToFile(InputStream inputStream, File destFile) {
        try {
            OutputStream out = new FileOutputStream(destFile);
            try {
                byte[] buffer = new byte[4096];
                int bytesRead;
                // read returns -1 at end of stream; the loop writes each chunk until then.
                while ((bytesRead = inputStream.read(buffer)) >= 0) {
                    out.write(buffer, 0, bytesRead);
                }
            } finally {
                out.close();
            }
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    public static Uri createSaveCropFile(Context context){
        Uri photoUri;
        // The name is the current milliseconds, so two calls in the same millisecond collide.
        String url = String.valueOf(System.currentTimeMillis()) + ".jpg";

        // From M up the URI comes from FileProvider with authority package name plus ".provider",
        // which must match the manifest declaration; older releases use a file URI.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ){
            photoUri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", new File(Const.EXTERNAL_STORAGE, url));
        } else {
            photoUri = Uri.fromFile(new File(Const.EXTERNAL_STORAGE, url));
        }
        return photoUri;
    }

    /**
     * 이미지 회전값 매핑
     * @param path 이미지 전체 경로
     * @param bmp 이미지 비트맵
     * @return 회전값이 적용된 비트맵
     */
    public static Bitmap setPhotoRotate(String path, Bitmap bmp){
        ExifInterface ei = null;

        try {
            // An unreadable EXIF falls back to normal orientation, with no rotation.
            ei = new ExifInterface(path);
        } catch (IOException e) {
            e.printStackTrace();
        }
        int orientation = ei != null
                ? ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
                : ExifInterface.ORIENTATION_NORMAL;
        int rotatedDegree = 0;

        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                rotatedDegree = 90;
                break;

            case ExifInterface.ORIENTATION_ROTATE_180:
                rotatedDegree = 180;
                break;

            case ExifInterface.ORIENTATION_ROTATE_270:
                rotatedDegree = 270;
                break;
        }

        Matrix matrix = new Matrix();
        // Flip and transpose orientations are not handled and get 0 degrees.
        matrix.postRotate(rotatedDegree);

        // Always builds a new bitmap, even at 0 degrees; the input bitmap is not recycled.
        bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);

        return bmp;
    }

    /**
     * 이미지 리사이징
     * @param path 이미지 전체 경로
     * @param scaleValue 리사이징 값
     * @return 리사이징 된 비트맵
     */
    public static Bitmap photoResize(String path, int scaleValue){
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decodes at 1/scaleValue of each dimension: 4 on a 4000x3000 image gives 1000x750. The
        // decoder rounds it down to a power of two, and 1 or less means full size. Returns null if
        // the file cannot be decoded.
        options.inSampleSize = scaleValue;

        Bitmap bitmap = BitmapFactory.decodeFile(path, options);

        return bitmap;
    }
}
