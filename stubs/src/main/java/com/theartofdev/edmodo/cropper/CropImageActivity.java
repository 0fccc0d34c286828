// Stand-in for com.theartofdev.edmodo.cropper.CropImageActivity (Android Image Cropper), without the crop UI:
// it decodes the image, cuts the centre to the asked aspect ratio (when fixed), writes it as JPEG at the asked
// quality to a file in the cache dir and returns that file's uri (RESULT_OK), or the exception
// (CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE).
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent in = getIntent();
        try {
            Bitmap image;
            try (InputStream stream = getContentResolver().openInputStream(in.getData())) {
                image = BitmapFactory.decodeStream(stream);
            }
            if (image == null) throw new IOException("Cannot decode " + in.getData());
            int w = image.getWidth(), h = image.getHeight();
            if (in.getBooleanExtra(CropImage.EXTRA_FIX_ASPECT, false)) {
                int ax = in.getIntExtra(CropImage.EXTRA_ASPECT_X, 1), ay = in.getIntExtra(CropImage.EXTRA_ASPECT_Y, 1);
                int cw = Math.min(w, h * ax / ay), ch = Math.min(h, w * ay / ax);
                image = Bitmap.createBitmap(image, (w - cw) / 2, (h - ch) / 2, cw, ch);
            }
            File file = File.createTempFile("cropped", ".jpg", getCacheDir());
            try (OutputStream out = new FileOutputStream(file)) {
                image.compress(Bitmap.CompressFormat.JPEG, in.getIntExtra(CropImage.EXTRA_QUALITY, 90), out);
            }
            setResult(RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        } catch (Exception e) {
            setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, new Intent().putExtra(CropImage.EXTRA_ERROR, e));
        }
        finish();
    }
}
