package com.rallalia.mobappcreator.HelperClasses;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;

import com.rallalia.mobappcreator.WebViewController;
import com.ralronia.app_29529_32071.R;

/**
 * Hands a web page's file upload over to a file picker and the picked file back to the page:
 * openFileChooser (called from the WebChromeClient) starts an ACTION_GET_CONTENT chooser for the
 * accepted type, and onResult (called from the activity's onActivityResult) gives the picked
 * Uri, or null when the user cancelled, to the page's callback. One handler serves one request.
 */
public class UploadHandler {

    private static final String ANY_TYPE = "*/*";

    private final WebViewController.Controller mController;
    private ValueCallback<Uri> mUploadMessage;

    public UploadHandler(WebViewController.Controller controller) {
        mController = controller;
    }

    /**
     * Opens the file picker.
     *
     * @param uploadMsg  gets the picked file
     * @param acceptType accept attribute of the page's file input, e.g. "image/*" (parameters
     *                   after ';' are ignored); empty for any type
     * @param capture    media source the page asks for; the file system is the one offered
     */
    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
        // A request that arrives while a pick is open is ignored, and its callback never receives
        // a value.
        if (mUploadMessage != null) {
            return; // a pick is already in progress
        }
        mUploadMessage = uploadMsg;

        String mimeType = acceptType == null ? "" : acceptType.split(";")[0].trim();
        if (mimeType.length() == 0) {
            mimeType = ANY_TYPE;
        }
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
        // CATEGORY_OPENABLE limits the choice to content that can be opened as a stream.
        pick.addCategory(Intent.CATEGORY_OPENABLE);
        pick.setType(mimeType);

        Activity activity = mController.getActivity();
        Intent chooser = Intent.createChooser(pick, activity.getString(R.string.choose_upload));
        try {
            activity.startActivityForResult(chooser, WebViewController.Controller.FILE_SELECTED);
        } catch (ActivityNotFoundException e) {
            // nothing can pick a file: the page gets no file
            deliver(null);
        }
    }

    /**
     * Result of the picker.
     *
     * @param resultCode the activity result code
     * @param intent     the result data, holding the picked file's Uri
     */
    public void onResult(int resultCode, Intent intent) {
        Uri result = null;
        // A cancelled pick or a missing result still delivers null, which lets the page finish its
        // pending upload.
        if (resultCode == Activity.RESULT_OK && intent != null) {
            result = intent.getData();
        }
        deliver(result);
    }

    private void deliver(Uri result) {
        if (mUploadMessage != null) {
            mUploadMessage.onReceiveValue(result);
            // Clearing the callback after delivery means each callback gets exactly one value and
            // a repeated result does nothing.
            mUploadMessage = null;
        }
    }
}
