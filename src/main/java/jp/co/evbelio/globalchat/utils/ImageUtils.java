/*
 * Lets a fragment obtain an image from the camera or a picker and delivers it as a bitmap that is
 * oriented by EXIF data and scaled to a base size, plus helpers for 300px square crops and round
 * drawables. launchChooser, launchCamera and launchGallery start activities with PickImage ids as
 * request codes. The fragment then passes its result through isImageResult and onActivityResult,
 * which resolve a URI and hand it to getImageBitmap. That method decodes on a new thread and posts
 * the bitmap to the main looper. The URI from createImageUri must be given to both launchCamera
 * and onActivityResult.
 */
package jp.co.evbelio.globalchat.utils;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import jp.co.evbelio.globalchat.R;
import jp.co.evbelio.globalchat.app.Fragment;

public class ImageUtils {

    /**
     * Maps request codes 1 to 3 to pick sources, and idOf returns null for any other code.
     */
    private enum PickImage {
        CAMERA(1),
        GALLERY(2),
        GALLERY_KITKAT(3)
        ;
        private int id;
        PickImage(int id) {
            this.id = id;
        }
        public static PickImage idOf(int id) {
            PickImage[] values = PickImage.values();
            for (PickImage value : values) {
                if (value.id == id) {
                    return value;
                }
            }
            return null;
        }
    }

    public static void launchCamera(Fragment fragment, Uri outputFileUri) {
        final Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        cameraIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
        // Asks the camera app for portrait orientation through an extra that the app may ignore.
        cameraIntent.putExtra("android.intent.extra.screenOrientation", Configuration.ORIENTATION_PORTRAIT);

        final Intent finalIntent = Intent.createChooser(cameraIntent, fragment.getString(R.string.common_use_camera));
        fragment.startActivityForResult(finalIntent, PickImage.CAMERA.id);
    }

    public static void launchGallery(Fragment fragment) {
        Intent galleryIntent;
        // From KitKat on, the document picker is used with its own request code, so
        // onActivityResult knows to persist the URI grant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            galleryIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            galleryIntent.addCategory(Intent.CATEGORY_OPENABLE);
            galleryIntent.setType("image/*");
            fragment.startActivityForResult(galleryIntent, PickImage.GALLERY_KITKAT.id);
        } else {
            galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
            galleryIntent.setType("image/*");
            fragment.startActivityForResult(galleryIntent, PickImage.GALLERY.id);
        }
    }

    public static void launchChooser(final Fragment fragment, final Uri outputFileUri) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(fragment.getActivity());
        alertBuilder.setTitle(fragment.getString(R.string.common_select_image));
        String[] items = new String[]{ fragment.getString(R.string.common_use_camera), fragment.getString(R.string.common_select_image_library) };
        alertBuilder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The which indexes follow the order of items: 0 for the camera, 1 for the
                // library.
                switch (which) {
                    case 0:
                        launchCamera(fragment, outputFileUri);
                        break;
                    case 1:
                        launchGallery(fragment);
                        break;
                    default:
                        break;
                }
            }
        });
        alertBuilder.show();
    }

    public static boolean isImageResult(int requestCode) {
        // True only for codes 1, 2 and 3.
        return PickImage.idOf(requestCode) != null;
    }

    @SuppressLint("NewApi")
    public static void onActivityResult(final Context context, int requestCode, Intent data,
                                        final Uri imageUri,
                                        final OnGetImageCallback callback) {
        if (context == null) {
            Log.e("ImageUtils", "context is null");
            // With no context nothing can be decoded, so the callback gets null at once.
            callback.onGetImage(null);
            return;
        }
        switch (PickImage.idOf(requestCode)) {
            case CAMERA:
                Uri uri;
                // When the camera result carries no data URI, the imageUri given as EXTRA_OUTPUT
                // is used.
                if (data == null) {
                    uri = imageUri;
                } else {
                    if (data.getData() == null)
                        uri = imageUri;
                    else
                        uri = data.getData();
                }
                Log.d("ImageUtils", uri.getPath());

                // The file is scanned as a JPEG before decoding. Decoding starts in the scan
                // callback, using the scanned URI, or imageUri if the scan returns none.
                MediaScannerConnection.scanFile(context, new String[]{uri.getPath()},
                        new String[]{"image/jpeg"},
                        new MediaScannerConnection.OnScanCompletedListener() {
                            @Override
                            public void onScanCompleted(String path, Uri uri) {
                                if (uri == null) {
                                    uri = imageUri;
                                }
                                getImageBitmap(context, uri, callback);
                            }
                        });
                break;
            case GALLERY:
                getImageBitmap(context, data.getData(), callback);
                break;
            case GALLERY_KITKAT:
                // Only the read and write grant bits from the result are kept and persisted, so
                // the URI stays readable.
                final int takeFlags = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                context.getContentResolver().takePersistableUriPermission(data.getData(), takeFlags);

                getImageBitmap(context, data.getData(), callback);
                break;
        }
    }

    private static final String IMAGE_DIR = "GlobalChat";
    /**
     * Base length for the output. An image narrower than it is tall is scaled to 640 wide,
     * otherwise to 960 wide.
     */
    private static final float BASE_IMAGE_WIDTH  = 640f;
    private static final float BASE_IMAGE_HEIGHT = 960f;

    public static Uri createImageUri() {
        // Images go in a GlobalChat folder under the public Pictures directory. The method returns
        // null if that folder cannot be created.
        File imageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), IMAGE_DIR);
        if(!imageDir.exists()) {
            if(!imageDir.mkdirs()) {
                Log.e("ImageUtils", "cannot make image dir");
                return null;
            }
        }

        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
        // The name is IMG_ plus a yyyyMMdd_HHmmss timestamp, so two calls within the same second
        // give the same file.
        String fileName = String.format("IMG_%s.jpg", df.format(new Date()));
        File mediaFile = new File(imageDir.getPath() + File.separator
                                  + fileName);
        return Uri.fromFile(mediaFile);
    }

    public interface OnGetImageCallback {
        void onGetImage(Bitmap bitmap);
    }

    /**
     * A null URI calls back synchronously with null. Otherwise every outcome, success or failure,
     * reaches the callback through a main-looper handler, and a null callback is skipped.
     */
    private static void getImageBitmap(final Context context, final Uri uri, final OnGetImageCallback callback) {
        if (uri == null) {
            Log.e("ImageUtils", "image uri is null");
            if (callback != null)
                callback.onGetImage(null);
            return;
        }

        final Handler handler = new Handler(context.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The file path is needed only for reading EXIF data. When it cannot be resolved,
                // the callback gets null.
                final String filePath = getFilePath(context, uri);
                if (TextUtils.isEmpty(filePath)) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null)
                                callback.onGetImage(null);
                        }
                    });
                    return;
                }
                // Reads only the image bounds. A missing stream or a non-positive size ends with a
                // null bitmap.
                BitmapFactory.Options options = getBitmapOptions(context, uri);
                if (options == null || options.outWidth <= 0 || options.outHeight <= 0) {
                    Log.e("ImageUtils", "invalid bitmap options");
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null)
                                callback.onGetImage(null);
                        }
                    });
                    return;
                }

                try {
                    final ExifInterface exif = new ExifInterface(filePath);
                    int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                    int width, height;
                    boolean isRotate = false;
                    Matrix matrix = null;
                    // For the four 90-degree orientations width and height are swapped and
                    // isRotate is set. For example, a 4000x3000 file tagged ROTATE_90 is treated
                    // as 3000 wide and 4000 tall.
                    switch (orientation) {
                        case ExifInterface.ORIENTATION_UNDEFINED:
                        case ExifInterface.ORIENTATION_NORMAL:
                            width = options.outWidth;
                            height = options.outHeight;
                            break;
                        case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                            width = options.outWidth;
                            height = options.outHeight;
                            matrix = new Matrix();
                            matrix.postScale(-1, 1);
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_180:
                            width = options.outWidth;
                            height = options.outHeight;
                            matrix = new Matrix();
                            matrix.postRotate(180);
                            break;
                        case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                            width = options.outWidth;
                            height = options.outHeight;
                            matrix = new Matrix();
                            matrix.postScale(1, -1);
                            break;
                        case ExifInterface.ORIENTATION_TRANSPOSE:
                            isRotate = true;
                            width = options.outHeight;
                            height = options.outWidth;
                            matrix = new Matrix();
                            matrix.postRotate(90);
                            // Transpose is built as a 90-degree turn followed by a vertical flip,
                            // and transverse at 481 as a -90-degree turn followed by the same
                            // flip.
                            matrix.postScale(1, -1);
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_90:
                            isRotate = true;
                            width = options.outHeight;
                            height = options.outWidth;
                            matrix = new Matrix();
                            matrix.postRotate(90);
                            break;
                        case ExifInterface.ORIENTATION_TRANSVERSE:
                            isRotate = true;
                            width = options.outHeight;
                            height = options.outWidth;
                            matrix = new Matrix();
                            matrix.postRotate(-90);
                            matrix.postScale(1, -1);
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_270:
                            isRotate = true;
                            width = options.outHeight;
                            height = options.outWidth;
                            matrix = new Matrix();
                            matrix.postRotate(270);
                            break;
                        default:
                            // Unknown orientation values are handled like normal ones, with no
                            // transform.
                            width = options.outWidth;
                            height = options.outHeight;
                            break;
                    }
                    final Bitmap result = decodeBitmap(context, uri, width, height, matrix, isRotate);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null)
                                callback.onGetImage(result);
                        }
                    });
                } catch (IOException e) {
                    Log.e("ImageUtils", e.toString());
                    // If EXIF cannot be read, the image is still decoded from its raw bounds with
                    // no orientation transform.
                    final Bitmap result = decodeBitmap(context, uri, options.outWidth, options.outHeight, null, false);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null)
                                callback.onGetImage(result);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Returns a file path for content and file URIs, and null for any other scheme.
     */
    private static String getFilePath(Context context, Uri uri) {
        String filePath = null;
        if (TextUtils.equals(ContentResolver.SCHEME_CONTENT, uri.getScheme())) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(context, uri)) {
                final String docId = DocumentsContract.getDocumentId(uri);
                // For media documents, the second ':'-separated part of the document id is used as
                // the _ID in external images.
                if (isMediaDocument(uri)) {
                    final String[] split = TextUtils.split(docId, ":");
                    final String selection = MediaStore.MediaColumns._ID + "=?";
                    final String[] selectionArgs = {split[1]};
                    Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                                      new String[]{MediaStore.MediaColumns.DATA}, selection, selectionArgs, null);
                    final int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
                    cursor.moveToFirst();
                    filePath = cursor.getString(columnIndex);
                    cursor.close();
                } else if (isDownloadsDocument(uri)) {
                    // For download documents, the whole document id must parse as a long, which is
                    // then appended to the public downloads URI.
                    final Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.parseLong(docId));
                    Cursor cursor = context.getContentResolver().query(contentUri, new String[] { MediaStore.MediaColumns.DATA, }, null, null, null);
                    final int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
                    cursor.moveToFirst();
                    filePath = cursor.getString(columnIndex);
                    cursor.close();
                } else {
                    // For other document providers, the URI string itself is returned rather than
                    // a path.
                    filePath = uri.toString();
                }
            } else {
                // Plain content URIs are resolved through their DATA column.
                final Cursor cursor = context.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA, }, null, null, null);
                final int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
                cursor.moveToFirst();
                filePath = cursor.getString(columnIndex);
                cursor.close();
            }
        } else if (TextUtils.equals(ContentResolver.SCHEME_FILE, uri.getScheme())) {
            filePath = uri.getPath();
        }
        return filePath;
    }

    private static boolean isDownloadsDocument(final Uri uri) {
        return TextUtils.equals("com.android.providers.downloads.documents", uri.getAuthority());
    }

    private static boolean isMediaDocument(final Uri uri) {
        return TextUtils.equals("com.android.providers.media.documents", uri.getAuthority());
    }

    private static BitmapFactory.Options getBitmapOptions(Context context,
                                                                Uri uri) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, only outWidth and outHeight are filled in, and no pixels
        // are allocated.
        options.inJustDecodeBounds = true;

        try (InputStream stream = context.getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(stream, null, options);
        } catch (FileNotFoundException e) {
            Log.e("ImageUtils", e.toString());
            // A missing file gives null. Other IO errors keep the options, which may already hold
            // bounds.
            options = null;
        } catch (IOException e) {
            Log.e("ImageUtils", e.toString());
        }
        return options;
    }

    private static Bitmap decodeBitmap(Context context, Uri uri,
                                             int outWidth, int outHeight,
                                             Matrix matrix, boolean isRotate) {
        if (outWidth < 0) {
            return null;
        }
        // The sample size is the smallest power of two at or above floor(width / baseLen). For
        // example, width 3000 and height 4000 give a base of 640 and a ratio of 4.6875, so the
        // sample size is 4.
        float baseLen = (outWidth < outHeight) ? BASE_IMAGE_WIDTH : BASE_IMAGE_HEIGHT;
        float ratio = outWidth / baseLen;
        int sampleSize = 1;
        if (ratio > 1) {
            int preInSampleSize = (int) Math.floor(ratio);
            while (sampleSize < preInSampleSize) {
                sampleSize = sampleSize * 2;
            }
        }
        BitmapFactory.Options outOptions = new BitmapFactory.Options();
        outOptions.inSampleSize = sampleSize;

        try (InputStream stream = context.getContentResolver().openInputStream(uri)) {
            Bitmap bitmap = BitmapFactory.decodeStream(stream, null, outOptions);
            if (bitmap == null) {
                return null;
            }
            // The scale is appended after any orientation transform. Continuing the example with
            // ROTATE_90, the raw image decodes to 1000x750, and the scale is 640/750, about 0.853,
            // giving a result about 640 wide and 853 tall.
            if (matrix == null) {
                matrix = new Matrix();
            }
            // Small images are enlarged as well. A width of 320 against a base of 640 gives a
            // sample size of 1 and a scale of 2.
            float scale = baseLen;
            if (isRotate)
                scale = scale / (float) bitmap.getHeight();
            else
                scale = scale / (float) bitmap.getWidth();
            matrix.postScale(scale, scale);
            // Filtering is on to smooth the scaled pixels.
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        } catch (IOException e) {
            Log.e("ImageUtils", e.toString());
        }
        return null;
    }


    //以下、Topic画面の編集用画像をResizeする処理

    //画像を縦横どちらかについて300px以上にリサイズする
    public static Bitmap resizeBitmap(Bitmap bitmap){
        // The larger of the two factors is applied to both sides. For example, 600x400 gives
        // factors 0.5 and 0.75, so the result is 450x300.
        int oldWidth  = bitmap.getWidth();
        int oldHeight = bitmap.getHeight();
        Matrix matrix = new Matrix();
        float scaleWidth  = 300f / oldWidth;
        float scaleHeight = 300f / oldHeight;
        if(scaleWidth > scaleHeight){
            matrix.postScale(scaleWidth, scaleWidth);
        }else {
            matrix.postScale(scaleHeight, scaleHeight);
        }
        return Bitmap.createBitmap(bitmap, 0, 0, oldWidth , oldHeight, matrix, false);
    }

    //画像の中心を取り出し、縦横300pxずつに切り抜く
    public static Bitmap trimmingBitmap(Bitmap bitmap){

        int picWidth  = bitmap.getWidth();
        int picHeight = bitmap.getHeight();
        // Takes a 300x300 window around the center. For example, 450x300 gives an offset of 75 on
        // x and 0 on y.
        int changeCenterX = picWidth/2  - 150;

        int changePixelLengthX = 300;
        int changeCenterY = picHeight/2 - 150;
        int changePixelLengthY = 300;

        //300px角にならない場合resizeBitmapにバグが存在する可能性があるので、変更しておく
        if ( picWidth < 300 ){
            changeCenterX = 0;
            changePixelLengthX = picWidth;
        }

        if(picHeight < 300){
            changeCenterY = 0;
            changePixelLengthY = picHeight;
        }

        // No matrix is passed, so pixels are copied without scaling.
        return Bitmap.createBitmap(bitmap,changeCenterX,changeCenterY,changePixelLengthX,changePixelLengthY,null,true);
    };

    public static Drawable roundBitmapDrawble(Resources resources, Bitmap bitmap){
        int roundWidth = bitmap.getWidth();
        int roundHeight = bitmap.getHeight();
        RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(resources, bitmap);
        // The corner radius is half the longer side, so a square bitmap such as the 300px crop is
        // drawn as a circle.
        drawable.setCornerRadius(Math.max(roundWidth, roundHeight)/2.0f);
        return drawable.getCurrent();
    }

}
