package com.lorrerex.inventory.behaviours;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Build;
import android.os.Environment;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.ViewCompat;
import android.util.Log;
import android.view.View;
import android.view.ViewAnimationUtils;

import com.lorrerex.inventory.ActivityMain;
import com.lorrerex.inventory.fab.FloatingActionMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Image files of the firm's folders and the show / hide helpers of the floating buttons and
 * revealed views. Every method is static. Pictures live under
 * <external storage>/<defaultDirectory>/<firm_id>/<folder>/<code>.jpeg, the folders being FIRM,
 * USER, ITEM, CATEGORY and LOCATION.
 */
public class ClassImage {

    /**
     * The circular hides still running, by view. All reveal calls come on the UI thread.
     */
    private static final Map<View, Animator> hideAnimators = new WeakHashMap<>();

    /**
     * Returns <external storage>/<defaultDirectory>/<firm_id>/<folder>/<code>.jpeg, the path the
     * callers also build by hand when they write a downloaded image. The folders are made here;
     * the file itself is not, so exists() tells whether the picture is already on the device.
     */
    public static File createItemFile(String code, String folder) throws IOException {
        File itemFile = new File(firmFolder(), folder + "/" + code + ".jpeg");
        itemFile.getParentFile().mkdirs();
        return itemFile;
    }

    /**
     * Decodes the picture at path and turns it upright by the orientation its EXIF data gives. A
     * file without EXIF data, or whose data cannot be read, comes back as decoded. An unreadable
     * picture gives null.
     */
    public static Bitmap rotateBitmapOrientation(String path) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            return null;
        }

        int orientation = ExifInterface.ORIENTATION_NORMAL;
        try {
            ExifInterface exif = new ExifInterface(path);
            orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException e) {
            Log.e("Exif Err", String.valueOf(e.getMessage()));
        }

        int degrees;
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                degrees = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                degrees = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                degrees = 270;
                break;
            default:
                return bitmap;
        }

        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Writes the picture of from into to as a JPEG whose longer edge is maxEdge pixels. The
     * picture is turned upright first, because the written file carries no EXIF data. This is the
     * copy that is uploaded to the database and later saved as the record's local picture. A
     * write error is only logged.
     */
    public static void setImageFileTmpComppressed(int maxEdge, File from, File to) {
        Bitmap bitmap = rotateBitmapOrientation(from.getAbsolutePath());

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // The longer edge becomes maxEdge and the other one keeps the ratio.
        if (width >= height) {
            height = Math.max(1, Math.round((float) height * maxEdge / width));
            width = maxEdge;
        } else {
            width = Math.max(1, Math.round((float) width * maxEdge / height));
            height = maxEdge;
        }
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);

        try {
            FileOutputStream out = new FileOutputStream(to);
            scaled.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
        } catch (IOException e) {
            Log.e("Image Err", String.valueOf(e.getMessage()));
        }
    }

    /**
     * Makes sure <external storage>/<defaultDirectory>/<firm_id>/<folder> exists and returns
     * whether it does. The callers start the camera or the gallery only when it does.
     */
    public static boolean checkFolder(String folder) {
        File dir = new File(firmFolder(), folder);
        if (!dir.isDirectory()) {
            return dir.mkdirs();
        }
        return true;
    }

    /**
     * A new empty jpeg in the firm's folder. The camera writes the full picture into it through a
     * file Uri.
     */
    public static File createTmpImageFile() throws IOException {
        return File.createTempFile("imageTmp_", ".jpeg", tmpFolder());
    }

    /**
     * A new empty jpeg in the firm's folder, which setImageFileTmpComppressed fills with the
     * reduced copy that is uploaded.
     */
    public static File createTmpCompressedImageFile() throws IOException {
        return File.createTempFile("imageTmpCompressed_", ".jpeg", tmpFolder());
    }

    /**
     * <external storage>/<defaultDirectory>/<firm_id>, where the gallery copy imageTmp.jpeg is
     * written too.
     */
    private static File tmpFolder() {
        File dir = firmFolder();
        dir.mkdirs();
        return dir;
    }

    /** <external storage>/<defaultDirectory>/<firm_id>, the folder of the firm's pictures. */
    private static File firmFolder() {
        return new File(Environment.getExternalStorageDirectory() + "/" + ActivityMain.defaultDirectory + "/" + ActivityMain.firm_id);
    }

    /**
     * Brings the whole edit menu back with the library's animation.
     */
    public static void showFabMenu(FloatingActionMenu fabMenu) {
        fabMenu.showMenu(true);
    }

    /**
     * Hides the whole edit menu, not only its menu button: the menu view itself turns invisible,
     * so a later showMenuButton, which only animates the button inside, does not bring it back.
     * Only showFabMenu does.
     */
    public static void hideFabMenu(FloatingActionMenu fabMenu) {
        fabMenu.hideMenu(true);
    }

    public static void showFAB(FloatingActionButton fab) {
        fab.show();
    }

    public static void hideFAB(FloatingActionButton fab) {
        fab.hide();
    }

    /**
     * Makes the view visible. A view that is attached and laid out opens in a circle from its
     * centre (Android 5 and later); any other view, for example one of a layout not yet drawn,
     * just turns visible. A view that is already visible is left as it is.
     */
    public static void showReveal(final View view) {
        // A hide still running on this view is stopped, so that its end does not take the view
        // away again.
        Animator hiding = hideAnimators.remove(view);
        if (hiding != null) {
            hiding.cancel();
            return;
        }
        if (view.getVisibility() == View.VISIBLE) {
            return;
        }
        view.setVisibility(View.VISIBLE);
        if (canAnimate(view)) {
            int cx = view.getWidth() / 2;
            int cy = view.getHeight() / 2;
            float radius = (float) Math.hypot(cx, cy);
            Animator anim = ViewAnimationUtils.createCircularReveal(view, cx, cy, 0, radius);
            anim.start();
        }
    }

    /**
     * Removes the view from the layout (GONE). A visible view that is attached and laid out first
     * closes in a circle to its centre (Android 5 and later); any other view is set GONE at once.
     */
    public static void hideReveal(final View view) {
        if (hideAnimators.containsKey(view)) {
            return;
        }
        if (view.getVisibility() == View.VISIBLE && canAnimate(view)) {
            int cx = view.getWidth() / 2;
            int cy = view.getHeight() / 2;
            float radius = (float) Math.hypot(cx, cy);
            Animator anim = ViewAnimationUtils.createCircularReveal(view, cx, cy, radius, 0);
            anim.addListener(new AnimatorListenerAdapter() {
                private boolean cancelled = false;

                @Override
                public void onAnimationCancel(Animator animation) {
                    cancelled = true;
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (!cancelled) {
                        hideAnimators.remove(view);
                        view.setVisibility(View.GONE);
                    }
                }
            });
            hideAnimators.put(view, anim);
            anim.start();
        } else {
            view.setVisibility(View.GONE);
        }
    }

    private static boolean canAnimate(View view) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && ViewCompat.isAttachedToWindow(view)
                && ViewCompat.isLaidOut(view)
                && view.getWidth() > 0
                && view.getHeight() > 0;
    }
}
