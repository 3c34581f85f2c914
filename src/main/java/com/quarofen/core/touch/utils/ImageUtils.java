package com.quarofen.core.touch.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import com.quarofen.core.CompletionHandler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import org.apache.commons.io.FileUtils;

/**
 * Helpers to load camera and gallery images upright and within a size limit, and to save them
 * under one app-named folder on external storage.
 */
public class ImageUtils {

    private static int MAX_IMAGE_DIMENSION = 1024;

    /**
     * Reads the EXIF orientation tag of the image at the given URI
     *
     * @param context  The current app context
     * @param photoUri The Image URI
     * @return The EXIF orientation value, 0 if it could not be read
     */
    public static int getOrientation(Context context, Uri photoUri) {
        // Stays 0 when the file cannot be read. A readable file without the tag yields 1 (normal).
        // The caller treats both as no rotation.
        int orientation =0;
        try {
            ExifInterface exif;
            // A content URI, such as a gallery pick, is read through the content resolver where the
            // platform can (API 24); other URIs are read by their path component as a local file.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && ContentResolver.SCHEME_CONTENT.equals(photoUri.getScheme())) {
                InputStream is = context.getContentResolver().openInputStream(photoUri);
                exif = new ExifInterface(is);
                is.close();
            } else {
                exif = new ExifInterface(photoUri.getPath());
            }
            orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return orientation;
    }


    /**
     * This method is responsible for solving the rotation issue if exist. Also downsamples images
     * larger than 1024 pixels
     *
     * @param context       The current app context
     * @param selectedImage The Image URI
     * @return Bitmap image results
     * @throws IOException
     */
    public static Bitmap getCorrectlyOrientedImage(Context context, Uri selectedImage) throws IOException {

        // First pass decodes only the bounds into dbo, with no pixels, to size the real decode. It
        // consumes the stream, so the stream is reopened below.
        InputStream is = context.getContentResolver().openInputStream(selectedImage);
        BitmapFactory.Options dbo = new BitmapFactory.Options();
        dbo.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(is, null, dbo);
        is.close();

        // Swap the dimensions when the image is rotated
        int rotatedWidth, rotatedHeight;
        int exifOrientation = getOrientation(context, selectedImage);
        // Convert the EXIF orientation tag into degrees
        int orientation;
        // Only the 90, 180 and 270 degree tags are handled. Mirrored and other tag values fall
        // through to 0.
        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
            orientation = 90;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
            orientation = 180;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
            orientation = 270;
        } else {
            orientation = 0;
        }
        // A quarter turn swaps width and height, so the size limit is checked against the upright
        // image.
        if (orientation == 90 || orientation == 270) {
            rotatedWidth = dbo.outHeight;
            rotatedHeight = dbo.outWidth;
        } else {
            rotatedWidth = dbo.outWidth;
            rotatedHeight = dbo.outHeight;
        }

        Bitmap srcBitmap;
        is = context.getContentResolver().openInputStream(selectedImage);
        if (rotatedWidth > MAX_IMAGE_DIMENSION || rotatedHeight > MAX_IMAGE_DIMENSION) {
            float widthRatio = ((float) rotatedWidth) / ((float) MAX_IMAGE_DIMENSION);
            float heightRatio = ((float) rotatedHeight) / ((float) MAX_IMAGE_DIMENSION);
            float maxRatio = Math.max(widthRatio, heightRatio);

            // Create the bitmap from the stream
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The ratio is truncated, and the decoder uses powers of two. E.g. 3000x2000 gives
            // maxRatio 2.93 and inSampleSize 2, which decodes to 1500x1000.
            options.inSampleSize = (int) maxRatio;
            srcBitmap = BitmapFactory.decodeStream(is, null, options);
        } else {
            srcBitmap = BitmapFactory.decodeStream(is);
        }
        is.close();

		/*
         * if the orientation is not 0, we have to do a rotation.
		 */
        if (orientation > 0) {
            // Rotation runs after downsampling, on the smaller bitmap. filter=true smooths the
            // result, and the new bitmap replaces srcBitmap.
            Matrix matrix = new Matrix();
            matrix.postRotate(orientation);

            srcBitmap = Bitmap.createBitmap(srcBitmap, 0, 0, srcBitmap.getWidth(),
                    srcBitmap.getHeight(), matrix, true);
        }

        return srcBitmap;
    }

    /**
     * Evaluated once when the class initializes. Locale.ENGLISH keeps the lowercasing independent
     * of the device locale, e.g. the Turkish dotted I.
     */
    private static String STORAGE_DIRECTORY = AppUtils.getApplicationName().toLowerCase(
            Locale.ENGLISH);

    /**
     * Save the given image in the app directory on external storage
     *
     * @param image Image bytes array
     * @param name  Desired image name and extension
     * @return An image {@link File} if the operation completes successfully, null otherwise
     */
    public static File save(byte[] image, String name) {
        return save(image, name, false);
    }

    /**
     * Save the given image in the app directory on external storage
     *
     * @param image   Image bytes array
     * @param name    Desired image name and extension
     * @param isHidden True if the file must be saved as hidden, false otherwise
     * @return An image {@link File} if the operation completes successfully, null otherwise
     */
    public static File save(byte[] image, String name, boolean isHidden) {
        try {
            String location = Environment.getExternalStorageDirectory().getAbsolutePath();
            // Hidden mode prefixes the folder with a dot, which file listings conventionally omit.
            // This layout must stay the same in imageFileExists and getImagePath.
            if (isHidden)
                location = location + "/." + STORAGE_DIRECTORY;
            else
                location = location + "/" + STORAGE_DIRECTORY;
            File imagesDirectory = new File(location);
            // The result is ignored because it is false when the folder already exists. A file
            // with the same name is overwritten.
            imagesDirectory.mkdirs();
            File file = new File(imagesDirectory, name);
            FileUtils.writeByteArrayToFile(file, image);
            return file;
        } catch (Exception e) {
            // Any failure, including missing storage permission, ends as a null return.
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Check if given image exist
     *
     * @param name Cached image file name
     * @return A boolean value indicating the image file exists or not
     */
    public static boolean imageFileExists(String name) {
        return imageFileExists(name, false);
    }

    public static boolean imageFileExists(String name, boolean isHidden) {
        try {
            String location = Environment.getExternalStorageDirectory().getAbsolutePath();

            if (isHidden)
                location = location + "/." + STORAGE_DIRECTORY;
            else
                location = location + "/" + STORAGE_DIRECTORY;
            // Unlike save and getImagePath, this does not create the folder.
            File imagesDirectory = new File(location);
            File file = new File(imagesDirectory, name);
            return file.exists();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }


    public static String getImagePath(String name) {
        return getImagePath(name, false);
    }

    public static String getImagePath(String name, boolean isHidden) {
        try {
            String location = Environment.getExternalStorageDirectory().getAbsolutePath();

            if (isHidden)
                location = location + "/." + STORAGE_DIRECTORY;
            else
                location = location + "/" + STORAGE_DIRECTORY;
            File imagesDirectory = new File(location);
            // Creates the folder so the returned path can be written to directly. The method
            // yields "" only if building the path throws.
            imagesDirectory.mkdirs();
            File file = new File(imagesDirectory, name);
            return file.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    public static void saveImageDataToLibrary(byte[] image, String name, CompletionHandler<Boolean> imageSavedHandler) {
        try {
            // Always saves to the visible folder.
            File imageSaved = save(image, name);
            if (imageSaved == null) {
                // Save failure reports false with no error. A failure while registering the image
                // reports false with the exception.
                imageSavedHandler.onCompletion(false, null);
                return;
            }

            String savedImageURL = imageSaved.getAbsolutePath();

            // Register the image in the media library
            MediaStore.Images.Media.insertImage(
                    ContextUtils.getInstance().getCurrentActivityContext().getContentResolver(),
                    savedImageURL,
                    null,
                    null
            );
            imageSavedHandler.onCompletion(true, null);
        } catch (Exception e) {
            imageSavedHandler.onCompletion(false, e);
        }
    }

}
