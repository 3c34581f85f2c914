/*
 * Lets a web page take or pick a photo, or pick any file, and then either upload it as a multipart
 * POST or hand the image back to the page. One request's state lives in the fields from the
 * request method until executeCallback clears the web view and callback. While a standard or file
 * request is pending, new ones are ignored. Control runs from a request method, through a choice
 * dialog or the file chooser, to startActivityForResult with this object registered as an
 * interceptor, then to onActivityResult, which reads the picture or file and calls the page back.
 * Image flows answer with two string arguments (both empty on cancel or failure); the file flow
 * answers "true" or "false".
 */
package com.quarofen.webcore.modules;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;

import com.quarofen.core.application.KMApplication;
import com.quarofen.core.filechooser.KMFileChooser;
import com.quarofen.core.request.WCURLRequest;
import com.quarofen.core.request.WCURLResponse;
import com.quarofen.core.touch.utils.AppUtils;
import com.quarofen.core.touch.utils.Base64;
import com.quarofen.core.touch.utils.BitmapUtils;
import com.quarofen.core.touch.utils.ContextUtils;
import com.quarofen.core.touch.utils.OnActivityResultInterceptor;
import com.quarofen.core.touch.utils.OnPauseInterceptor;
import com.quarofen.core.touch.utils.OnResumeInterceptor;
import com.quarofen.core.touch.utils.OnStopInterceptor;
import com.quarofen.core.touch.utils.PathUtils;
import com.quarofen.web.bridge.WebCoreModule;
import com.quarofen.web.webview.WCWebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

public class UploadModule implements WebCoreModule, OnActivityResultInterceptor, OnResumeInterceptor, OnStopInterceptor, OnPauseInterceptor {

    /**
     * The camera writes its output here, and the captured photo is later renamed inside this
     * folder.
     */
    public static final String TEMPORARY_IMAGE_DIRECTORY = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Uploads/";
    /**
     * Every capture uses this one fixed name, so a new capture overwrites an earlier one that was
     * not renamed.
     */
    public static final String TEMPORARY_IMAGE_NAME = "temp_" + AppUtils.getApplicationName().toLowerCase() + "_camera.jpg";
    /**
     * The three request codes tell the flows apart in onActivityResult and are the only codes
     * respondsToRequestCode claims.
     */
    public static final int UPLOAD_PICTURE_TAKEN = 832149723;
    public static final int UPLOAD_PICTURE_SELECTED = 432147321;
    public static final int FILE_CHOSEN = 531187221;
    private static final String DEFAULT_INPUT_NAME = "file";
    /**
     * Non-null while a request is pending; the standard and file request methods use it as their
     * busy guard.
     */
    private WCWebView _webView;
    private String _callback;
    private UploadingType _uploadingType;
    /**
     * An absolute URL built by determineUploadingPath; used only by DEFAULT and file uploads.
     */
    private String _uploadingPath;
    /**
     * The form field name under which the file part is posted.
     */
    private String _inputName;

    public void requestUpload(String uploadingPath, String callback, WCWebView webView) {
        requestUploadWithInputName(DEFAULT_INPUT_NAME, uploadingPath, callback, webView);
    }

    /**
     * If a request is already pending, this call does nothing and its callback is never answered,
     * so the first caller's state is kept.
     */
    public void requestUploadWithInputName(String inputName, String uploadingPath, String callback, WCWebView webView) {
        if (_webView == null) {
            _webView = webView;
            _callback = callback;
            _uploadingType = UploadingType.DEFAULT;
            _uploadingPath = determineUploadingPath(uploadingPath, webView);
            _inputName = inputName;

            List<String> mobileListItems = new ArrayList<String>();
            mobileListItems.add("Take Picture");
            mobileListItems.add("Choose from Library");
            mobileListItems.add("Cancel");

            final CharSequence mobileItems[] = mobileListItems.toArray(new CharSequence[mobileListItems.size()]);

            AlertDialog.Builder dialogBuilderCall = new AlertDialog.Builder(ContextUtils.getInstance().getCurrentActivityContext());
            dialogBuilderCall.setTitle("Upload");
            // Only an item or Back ends the choice, so each flow ends with a callback.
            dialogBuilderCall.setCancelable(false);
            // Picking Take Picture or Choose from Library starts the matching activity; Cancel
            // answers the page with two empty strings.
            dialogBuilderCall.setItems(mobileItems, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    if (mobileItems[item] == "Take Picture") {
                        showCamera();
                    } else if (mobileItems[item] == "Choose from Library") {
                        selectPicture();
                    } else if (mobileItems[item] == "Cancel") {
                        executeCallback("", "");
                    }
                }
            });
            // Returning true for every key consumes all key events while the dialog is shown. Back
            // answers with empty strings and closes the dialog.
            dialogBuilderCall.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        executeCallback("", "");
                        dialog.dismiss();
                    }
                    return true;
                }
            });
            dialogBuilderCall.show();
        }
    }

    /**
     * There is no pending-request guard here: the web view and callback are overwritten.
     * _uploadingPath and _inputName are not set, because the INLINE type never uploads.
     */
    public void requestInlineUpload(String callback, WCWebView webView) {
        _webView = webView;
        _callback = callback;
        _uploadingType = UploadingType.INLINE;
        List<String> mobileListItems = new ArrayList<String>();
        mobileListItems.add("Take Picture");
        mobileListItems.add("Choose from Library");
        mobileListItems.add("Cancel");

        final CharSequence mobileItems[] = mobileListItems.toArray(new CharSequence[mobileListItems.size()]);

        AlertDialog.Builder dialogBuilderCall = new AlertDialog.Builder(ContextUtils.getInstance().getCurrentActivityContext());
        dialogBuilderCall.setTitle("Upload");
        // Only an item or Back ends the choice, so each flow ends with a callback.
        dialogBuilderCall.setCancelable(false);
        dialogBuilderCall.setItems(mobileItems, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                if (mobileItems[item] == "Take Picture") {
                    showCamera();
                } else if (mobileItems[item] == "Choose from Library") {
                    selectPicture();
                } else if (mobileItems[item] == "Cancel") {
                    executeCallback("", "");
                }
            }
        });
        dialogBuilderCall.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    executeCallback("", "");
                    dialog.dismiss();
                }
                return true;
            }
        });
        dialogBuilderCall.show();
    }

    public void requestFileUpload(String uploadingPath, String callback, WCWebView webView) {
        // An empty extension list is passed through to the file chooser.
        requestFileUploadWithAllowedExtensions(uploadingPath, new ArrayList<String>(), callback, webView);
    }

    public void requestFileUploadWithAllowedExtensions(String uploadingPath, ArrayList<String> allowedExtensions, String callback, WCWebView webView) {
        requestFileUploadWithInputName(DEFAULT_INPUT_NAME, uploadingPath, allowedExtensions, callback, webView);
    }

    public void requestFileUploadWithInputName(String inputName, String uploadingPath, ArrayList<String> allowedExtensions, String callback, WCWebView webView) {
        if (_webView == null) {
            _webView = webView;
            _callback = callback;
            _uploadingType = UploadingType.DEFAULT;
            _uploadingPath = determineUploadingPath(uploadingPath, webView);
            _inputName = inputName;

            //Init KMFile Activity
            Intent kmFileChooserIntent = new Intent(ContextUtils.getInstance().getMainActivity(), KMFileChooser.class);
            // A null list is replaced by an empty one, so the chooser always receives the extra.
            if (allowedExtensions != null) {
                kmFileChooserIntent.putStringArrayListExtra("allowedExtensions", allowedExtensions);
            } else {
                kmFileChooserIntent.putStringArrayListExtra("allowedExtensions", new ArrayList<String>());
            }

            //Add interceptors to manage events
            ContextUtils.getInstance().addOnActivityResultInterceptor(this);
            ContextUtils.getInstance().addOnResumeInterceptor(this);
            ContextUtils.getInstance().addOnStopInterceptor(this);
            ContextUtils.getInstance().addOnPauseInterceptor(this);

            //KMFile Call
            ContextUtils.getInstance().getCurrentActivity().startActivityForResult(kmFileChooserIntent, FILE_CHOSEN);
        }
    }

    //This function is valid for both inline upload and standard upload
    private void showCamera() {
        // mkdir creates only the last folder level. Any exception answers the page with empty
        // strings, so the page is not left waiting.
        try { //Open the camera activity
            File directory = new File(TEMPORARY_IMAGE_DIRECTORY);
            if (!directory.exists()) {
                directory.mkdir();
            }
            File file = new File(directory, TEMPORARY_IMAGE_NAME);
            Uri outputFileUri = Uri.fromFile(file);
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
            // Registering again on each flow relies on the add methods to handle repeats; each
            // lifecycle interceptor removes itself on its first event.
            ContextUtils.getInstance().addOnActivityResultInterceptor(this);
            ContextUtils.getInstance().addOnResumeInterceptor(this);
            ContextUtils.getInstance().addOnStopInterceptor(this);
            ContextUtils.getInstance().addOnPauseInterceptor(this);
            ContextUtils.getInstance().getCurrentActivity().startActivityForResult(cameraIntent, UPLOAD_PICTURE_TAKEN);
        } catch (Exception e) {
            e.printStackTrace();
            executeCallback("", "");
        }
    }

    //This function is valid for both inline upload and standard upload
    private void selectPicture() {
        try { //Open the picture selection
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            ContextUtils.getInstance().addOnActivityResultInterceptor(this);
            ContextUtils.getInstance().addOnResumeInterceptor(this);
            ContextUtils.getInstance().addOnStopInterceptor(this);
            ContextUtils.getInstance().addOnPauseInterceptor(this);
            ContextUtils.getInstance().getCurrentActivity().startActivityForResult(Intent.createChooser(intent, "Select Picture"), UPLOAD_PICTURE_SELECTED);
        } catch (Exception e) {
            e.printStackTrace();
            executeCallback("", "");
        }
    }

    /**
     * Used by the file flow. It clears the pending state, so later requests are accepted again,
     * and it unregisters the result interceptor.
     */
    public void executeCallback(boolean succes) {
        _webView.call(_callback, succes ? "true" : "false");
        _webView = null;
        _callback = null;
        ContextUtils.getInstance().removeOnActivityResultInterceptor(this);
    }

    public void executeCallback(String argument1, String argument2) {
        // The null check makes a second call harmless: after the state is cleared, it only
        // unregisters the interceptor.
        if (_webView != null) {
            _webView.call(_callback, argument1, argument2);
            _webView = null;
            _callback = null;
        }
        ContextUtils.getInstance().removeOnActivityResultInterceptor(this);
    }

    @Override
    public boolean respondsToRequestCode(int requestCode) {
        return requestCode == UPLOAD_PICTURE_SELECTED || requestCode == UPLOAD_PICTURE_TAKEN || requestCode == FILE_CHOSEN;
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent activityResultIntent) {
        // Any result other than OK, such as a cancel, ends the flow: the file flow gets false and
        // the image flows get two empty strings.
        if (Activity.RESULT_OK != resultCode) {//If not result_ok
            if (requestCode == UploadModule.FILE_CHOSEN) {
                executeCallback(false);
            } else {
                executeCallback("", "");
            }
        } else { //If RESULT OK
            if (requestCode == UploadModule.UPLOAD_PICTURE_SELECTED || requestCode == UploadModule.UPLOAD_PICTURE_TAKEN || requestCode == FILE_CHOSEN) {
                // The interceptor is unregistered before processing, so no later result reaches
                // this object; executeCallback removes it again.
                ContextUtils.getInstance().removeOnActivityResultInterceptor(this);
            }

            if (requestCode != FILE_CHOSEN) {//If is not KMFile, then is simple upload
                File pictureFile = null;
                if (requestCode == UploadModule.UPLOAD_PICTURE_TAKEN) {
                    // The camera wrote to the fixed path. The file is renamed to UPLOAD_ plus a
                    // yyyyMMdd_HHmmss time stamp, formatted with Locale.US so the digits are
                    // ASCII. If the rename fails, the fixed-name file is used.
                    pictureFile = new File(new File(TEMPORARY_IMAGE_DIRECTORY), TEMPORARY_IMAGE_NAME);

                    //Create date format
                    SimpleDateFormat fileNameDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
                    String timeStamp = fileNameDateFormat.format(new Date());
                    File imageFileName = new File(new File(TEMPORARY_IMAGE_DIRECTORY), "UPLOAD_" + timeStamp + ".jpg");

                    //Rename file
                    if (pictureFile.renameTo(imageFileName)) {
                        pictureFile = imageFileName;
                    }
                } else if (requestCode == UploadModule.UPLOAD_PICTURE_SELECTED) {
                    try {
                        // The content Uri is turned into a file path through PathUtils. On any
                        // failure the page gets empty strings, and true is returned to mark the
                        // result as handled.
                        Uri selectedPicture = activityResultIntent.getData();
                        selectedPicture = Uri.parse(PathUtils.getRealPathFromUri(ContextUtils.getInstance().getCurrentActivity(), selectedPicture));
                        pictureFile = new File(selectedPicture.getPath());
                    } catch (Exception e) {
                        e.printStackTrace();
                        executeCallback("", "");
                        return true;
                    }
                }
                if (pictureFile == null) {
                    executeCallback("", "");
                } else {
                    //Retrieve the image and compress it to a max of 600px
                    Bitmap scaledImage = BitmapUtils.correctSizedBitmapFromFile(pictureFile, 600, -1);
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    scaledImage.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);

                    String pictureFilePath = pictureFile.getAbsolutePath();
                    byte[] byteArray = byteArrayOutputStream.toByteArray();
                    // NO_WRAP yields one line without line breaks, which can be passed as a single
                    // argument to the page.
                    final String encoded = Base64.encodeToString(byteArray, android.util.Base64.NO_WRAP);

                    // INLINE never touches the network: the page receives the local path and the
                    // Base64 image directly.
                    if (_uploadingType == UploadingType.INLINE) {
                        executeCallback(pictureFilePath, encoded);
                    } else { //UploadingType.DEFAULT
                        WCURLRequest uploadingRequest = new WCURLRequest(KMApplication.getCurrent().getHttpClientManager(), _uploadingPath);
                        uploadingRequest.setHttpMethod(WCURLRequest.HttpMethod.POST);
                        // The part is named _inputName and carries the picture file's name with
                        // type image/jpg.
                        uploadingRequest.setFile(_inputName, pictureFile.getName(), "image/jpg", byteArray);
                        uploadingRequest.performAsyncRequest(new WCURLRequest.WCURLRequestCallback() {
                            @Override
                            public void response(WCURLRequest request, WCURLResponse response, byte[] responseBytes, Exception error) {
                                // Only a 200 response with a body counts as success. The body is
                                // escaped for ECMAScript and wrapped in single quotes so it
                                // reaches the page as a string literal; for example, a body it's
                                // arrives as 'it\'s'. All other cases answer with empty strings.
                                if (response != null && responseBytes != null) {
                                    if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
                                        String responseContent = new String(responseBytes);
                                        executeCallback("'" + StringEscapeUtils.escapeEcmaScript(responseContent) + "'", encoded);
                                    } else {
                                        executeCallback("", "");
                                    }
                                } else {
                                    executeCallback("", "");
                                }
                            }
                        });
                    }
                }
            } else { //If KMFChooser result
                // The chooser's result Uri path is read as a local file, and the MIME type is
                // taken from the result intent's type.
                Uri fileUri = activityResultIntent.getData();
                File fileToUpload = new File(fileUri.getPath());
                String mimeType = activityResultIntent.getType();
                byte[] fileBytes = new byte[0];
                try {
                    fileBytes = FileUtils.readFileToByteArray(fileToUpload);
                    WCURLRequest uploadingRequest = new WCURLRequest(KMApplication.getCurrent().getHttpClientManager(), _uploadingPath);
                    uploadingRequest.setHttpMethod(WCURLRequest.HttpMethod.POST);
                    uploadingRequest.setFile(_inputName, fileToUpload.getName(), mimeType, fileBytes);
                    uploadingRequest.performAsyncRequest(new WCURLRequest.WCURLRequestCallback() {
                        @Override
                        public void response(WCURLRequest request, WCURLResponse response, byte[] data, Exception error) {
                            // Any response that is missing or not 200 reports false; the error
                            // argument is not examined.
                            if (response != null && response.getStatusCode() == HttpURLConnection.HTTP_OK) {
                                executeCallback(true);
                            } else {
                                executeCallback(false);
                            }
                        }
                    });
                } catch (Exception e) {
                    // A file that cannot be read is not uploaded
                    e.printStackTrace();
                    executeCallback(false);
                }
            }
        }
        // True is returned for every request code, which marks the result as consumed.
        return true;
    }

    private String determineUploadingPath(String givenPath, WCWebView webView) {
        String resultPath = StringUtils.trim(givenPath);
        if (!StringUtils.startsWithAny(resultPath, "http://", "https://")) {
            Uri currentUri = webView.getCurrentUri();
            resultPath = currentUri.getScheme() + "://" + currentUri.getEncodedAuthority() + givenPath;
        }
        return resultPath;
    }

    /**
     * Only one instance is allowed because a request's state lives in this object's fields.
     */
    @Override
    public boolean allowMultipleInstances() {
        return false;
    }

    @Override
    public boolean respondsToResume() {
        return true;
    }

    /**
     * Each lifecycle callback unregisters its own interceptor on its first call and returns true.
     */
    @Override
    public boolean onResume() {
        ContextUtils.getInstance().removeOnResumeInterceptor(this);
        return true;
    }

    @Override
    public boolean respondsToPause() {
        return true;
    }

    @Override
    public boolean onPause() {
        ContextUtils.getInstance().removeOnPauseInterceptor(this);
        return true;
    }

    @Override
    public boolean respondsToStop() {
        return true;
    }

    @Override
    public boolean onStop() {
        ContextUtils.getInstance().removeOnStopInterceptor(this);
        return true;
    }

    /**
     * DEFAULT uploads to _uploadingPath; INLINE only returns the image to the page.
     */
    enum UploadingType {
        DEFAULT, INLINE
    }
}
