/*
 * Checks that ImageUtils.getOrientation reads the EXIF orientation of an image that is reachable
 * only through a content URI, as a gallery pick gives.
 */
package com.quarofen.core.touch.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.ExifInterface;
import android.net.Uri;

import com.quarofen.holco.penny.PennyTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(PennyTestRunner.class)
public class ImageUtilsTest {

	@Test
	public void aPhotoPickedFromTheGalleryKeepsItsTurn() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		File photo = new File(context.getCacheDir(), "turned.jpg");
		// Writes a blank 4 by 3 JPEG into the cache directory, then rewrites its EXIF orientation
		// tag in place to a 90 degree turn.
		ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "jpg", photo);
		ExifInterface exif = new ExifInterface(photo.getPath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
		exif.saveAttributes();
		Uri picked = Uri.parse("content://media/external/images/media/12");
		// The resolver's shadow serves the file's bytes for a media URI that does not name the
		// file, so the orientation can only come from the resolver's stream.
		shadowOf(context.getContentResolver()).registerInputStream(picked, new FileInputStream(photo));

		assertEquals(ExifInterface.ORIENTATION_ROTATE_90, ImageUtils.getOrientation(context, picked));
	}
}
