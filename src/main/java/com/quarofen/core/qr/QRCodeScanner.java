package com.quarofen.core.qr;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.quarofen.core.activity.KMActivity;

import java.io.IOException;

/**
 * Shows the camera preview and reads a QR code from its frames. The first code read is returned
 * with RESULT_OK in the QR_RESULT extra. Without a camera the result is RESULT_CANCELED.
 */
public class QRCodeScanner extends KMActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {

	public static final String EXTRA_QR_RESULT = "QR_RESULT";

	private Camera _camera;
	private QRCodeReader _reader = new QRCodeReader();

	//----------------------------------------- ACTIVITY LISTENERS ----------------------------------------------------------

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, false, false);

		// open() throws when the camera is in use or not allowed, and returns null when there is
		// no back-facing camera.
		try {
			_camera = Camera.open();
		} catch (RuntimeException e) {
			e.printStackTrace();
		}

		if (_camera == null) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}

		SurfaceView preview = new SurfaceView(this);
		preview.getHolder().addCallback(this);
		setContentView(preview);

		// Preview frames arrive in the default NV21 format on the thread that opened the camera.
		_camera.setPreviewCallback(this);
	}

	@Override
	protected void onDestroy() {
		if (_camera != null) {
			_camera.setPreviewCallback(null);
			_camera.release();
			_camera = null;
		}

		super.onDestroy();
	}

	//----------------------------------------- CAMERA LISTENERS ------------------------------------------------------------

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			_camera.setPreviewDisplay(holder);
			_camera.startPreview();
		} catch (IOException e) {
			e.printStackTrace();
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		Camera.Size previewSize = camera.getParameters().getPreviewSize();
		String text = decode(data, previewSize.width, previewSize.height);

		if (text != null) {
			// No more frames once a code is read, so the result is set only once.
			camera.setPreviewCallback(null);

			Intent result = new Intent();
			result.putExtra(EXTRA_QR_RESULT, text);
			setResult(RESULT_OK, result);
			finish();
		}
	}

	//------------------------------------------- PUBLIC METHODS ------------------------------------------------------------

	/**
	 * Reads a QR code from an NV21 frame; its luminance plane is the first width x height bytes.
	 *
	 * @return The text of the code, null if the frame holds no readable QR code
	 */
	public String decode(byte[] data, int width, int height) {
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);

		try {
			return _reader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
		} catch (ReaderException e) {
			return null;
		} finally {
			_reader.reset();
		}
	}

}
