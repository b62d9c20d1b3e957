// Stand-in for ImagePicker (com.esafirm.imagepicker), which no registry serves: start() opens the
// system's picker for images (several with multi(); with showCamera(true) a chooser that also
// offers the camera), and the result reads into Images whose path is a local file: a picked
// content Uri is copied into the cache dir, a camera photo saved there as JPEG.
package com.esafirm.imagepicker.features;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import com.esafirm.imagepicker.model.Image;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class ImagePicker {

    private static final int RC_IMAGE_PICKER = 553;

    // Where picked images are copied: the application of the last create().
    private static Context appContext;

    private final Activity activity;
    private boolean multiple;
    private boolean showCamera;

    private ImagePicker(Activity activity) {
        this.activity = activity;
        appContext = activity.getApplicationContext();
    }

    public static ImagePicker create(Activity activity) {
        return new ImagePicker(activity);
    }

    public ImagePicker single() {
        multiple = false;
        return this;
    }

    public ImagePicker multi() {
        multiple = true;
        return this;
    }

    public ImagePicker showCamera(boolean showCamera) {
        this.showCamera = showCamera;
        return this;
    }

    public void start() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT)
                .setType("image/*")
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple);
        if (showCamera) {
            intent = Intent.createChooser(intent, null).putExtra(Intent.EXTRA_INITIAL_INTENTS,
                    new Intent[]{new Intent(MediaStore.ACTION_IMAGE_CAPTURE)});
        }
        activity.startActivityForResult(intent, RC_IMAGE_PICKER);
    }

    public static boolean shouldHandle(int requestCode, int resultCode, Intent data) {
        return requestCode == RC_IMAGE_PICKER && resultCode == Activity.RESULT_OK && data != null;
    }

    public static List<Image> getImages(Intent data) throws IOException {
        List<Image> images = new ArrayList<>();
        ClipData clip = data.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) images.add(toImage(clip.getItemAt(i).getUri()));
        } else if (data.getData() != null) {
            images.add(toImage(data.getData()));
        } else if (data.hasExtra("data")) {
            // The camera, asked without an output Uri, hands back its photo as a Bitmap.
            Bitmap photo = data.getParcelableExtra("data");
            File file = newCacheFile();
            try (OutputStream out = new FileOutputStream(file)) {
                photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            images.add(new Image(file.getPath()));
        }
        return images;
    }

    public static Image getFirstImageOrNull(Intent data) throws IOException {
        List<Image> images = getImages(data);
        return images.isEmpty() ? null : images.get(0);
    }

    private static Image toImage(Uri uri) throws IOException {
        if ("file".equals(uri.getScheme())) return new Image(uri.getPath());
        File file = newCacheFile();
        try (InputStream in = appContext.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
        }
        return new Image(file.getPath());
    }

    private static File newCacheFile() throws IOException {
        return File.createTempFile("picked", ".jpg", appContext.getCacheDir());
    }
}
