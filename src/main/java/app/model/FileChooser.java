/*
 * Connects a WebView file input to Android's picker. setFileChooserCallback stores the
 * WebChromeClient callback and params, launchChooser opens a chooser that offers a gallery
 * GET_CONTENT intent alongside a camera capture intent, and handleActivityResult sends the chosen
 * or captured URIs back through the stored callback. Before launch, the camera output target is
 * prepared and kept in fields. On API 29 and later it is a MediaStore row URI; below that it is a
 * temp file shared through FileProvider. clearPendingCapture drops that target when the photo is
 * not the result, and on newer versions it also deletes the inserted row.
 */
package app.model;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import io.sentry.android.core.SentryLogcatAdapter;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import jp.gartador.kobeshoes.RootActivityImpl;

/**
 * webviewから呼び出され、ファイル選択画面を実現する
 */
public class FileChooser {
    private final String tag = "FileChooserData";

    // カメラ用撮影画像格納領域
    private File cameraImageFile;
    /**
     * Set only on API 29 and later, to the MediaStore row made before capture.
     * handleActivityResult compares a single returned URI against it to decide whether to keep the
     * row.
     */
    private Uri cameraImageUri;
    private String cameraImageName;

    // WebChromeClientからの呼出し情報
    private ValueCallback filePathCallback;
    /**
     * Must be stored by setFileChooserCallback before launchChooser, which reads accept types and
     * mode from it.
     */
    private WebChromeClient.FileChooserParams fileChooserParams;

    public FileChooser() {
    }

    /**
     * 一意なファイル名で画像ファイルを作成
     *
     * @throws IOException
     */
    private File createImageFile(Context context) throws IOException {
        // The timestamp has one-second resolution. createTempFile appends a random part, so two
        // captures in the same second still get distinct files named like JPEG_yyyyMMdd_HHmmss,
        // then digits, then .jpg.
        String timeStamp = "JPEG_" + createTimeStamp();
        String dir = context.getExternalFilesDir( null ).getAbsolutePath();
        File storageDir = new File( dir, "Pictures" );
        // The mkdir result is ignored. If the directory is missing, createTempFile throws
        // IOException, which launchChooser logs.
        storageDir.mkdir();
        File imageFile = File.createTempFile( timeStamp, ".jpg", storageDir );
        return imageFile;
    }

    /**
     * カメラで撮影された画像の保存先を産出する
     */
    private Uri createImageUri(Context context, File imageFile) {
        Uri result;
        // On API 29 and later the imageFile argument is not used. A MediaStore row named
        // cameraImageName under Pictures is inserted, and its URI is both returned and kept for
        // later delivery or deletion.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentValues values = new ContentValues();
            values.put( MediaStore.Images.Media.DISPLAY_NAME, this.cameraImageName );
            values.put( MediaStore.Images.Media.MIME_TYPE, "image/jpeg" );
            values.put( MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + File.separator );
            Uri collection = getImageCollectionUri();
            result = context.getContentResolver().insert( collection, values );
            this.cameraImageUri = result;
        } else {
            // Below API 29 the camera app writes into the app's own file through a FileProvider
            // content URI, and cameraImageUri stays unset.
            result = FileProvider.getUriForFile( context, "jp.gartador.kobeshoes.provider", imageFile );
        }

        return result;
    }

    /**
     * 一意なファイル名生成の骨格文字列を作る
     */
    private String createTimeStamp() {
        // Formats with the default locale and time zone.
        return new SimpleDateFormat( "yyyyMMdd_HHmmss" ).format( new Date() );
    }

    /**
     * Permissionチェック
     *
     * @param permissions 確認したいRuntimePermissionの配列
     * @return false UIに投げるべき未許可のpermissionがある。　true すべて許可済み。
     */
    private boolean hasPermissions(Context context, String... permissions) {
        // A null context or array is rejected. An empty array skips the loop and yields true.
        if (context == null || permissions == null) {
            throw new IllegalArgumentException( "\u30d1\u30fc\u30df\u30c3\u30b7\u30e7\u30f3\u30c1\u30a7\u30c3\u30af\u306b\u306f\u3001Context\u3068\u30c1\u30a7\u30c3\u30af\u3057\u305f\u3044permission\u304c\u5fc5\u8981\u3067\u3059" );
        }
        boolean allPermissionsGranted = true;
        for (String permission : permissions) {
            // Stops at the first permission not granted, so one missing permission makes the whole
            // result false.
            if (ContextCompat.checkSelfPermission( context, permission ) != PackageManager.PERMISSION_GRANTED) {
                allPermissionsGranted = false;
                break;
            }
        }
        return allPermissionsGranted;
    }

    /**
     * カメラで撮影された画像を呼び出し元に返す
     */
    private boolean sendCapturedResult(Context context) {
        // Supplies the captured image when the picker returned no URI: the stored MediaStore URI
        // on API 29 and later, or below it a new MediaStore record for the temp file's path. If
        // neither exists, the callback gets null so the request is still answered. The caller has
        // already checked that filePathCallback is non-null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (this.cameraImageUri != null) {
                Uri[] result = new Uri[1];
                result[0] = this.cameraImageUri;
                this.filePathCallback.onReceiveValue( result );
                return true;
            }
        } else {
            if (this.cameraImageFile != null) {
                // On older versions the record is inserted only here, after the shot, so a
                // cancelled capture never creates a row.
                Uri imageUri = insertMediaRecord( context, this.cameraImageFile.getAbsolutePath() );
                if (imageUri != null) {
                    Uri[] result = new Uri[1];
                    result[0] = imageUri;
                    this.filePathCallback.onReceiveValue( result );
                    return true;
                }
            }
        }
        this.filePathCallback.onReceiveValue( null );
        return false;
    }

    /**
     * MediaStoreにDBレコードを挿入する
     * ２９未満で使用
     */
    private Uri insertMediaRecord(Context context, String absoluteImagePath) {
        ContentValues values = new ContentValues();
        // Registers the image by its absolute DATA path. insert may return null, which
        // sendCapturedResult treats as no result.
        values.put( MediaStore.Images.Media.DATA, absoluteImagePath );
        values.put( MediaStore.Images.Media.MIME_TYPE, "image/jpeg" );
        Uri collection = getImageCollectionUri();
        return context.getContentResolver().insert( collection, values );
    }


    /**
     * //  public methods
     */
    public boolean requestCameraPermission(RootActivityImpl activity) {
        String[] permissions = {
                Manifest.permission.CAMERA
        };

        // When CAMERA is already granted this returns true at once. Otherwise it starts the system
        // request with code 1000 and returns false, and the grant outcome arrives later through
        // the activity's permission callback.
        if (!hasPermissions( activity, permissions )) {
            ActivityCompat.requestPermissions( activity, permissions, 1000 );
            return false;
        } else {
            return true;
        }
    }

    /**
     * ファイル選択画面の結果を呼び出し元に返す
     */
    public void handleActivityResult(Context context, int resultCode, Intent data) {

        // With no stored callback there is nothing to answer, so the result is dropped. This
        // includes a second result arriving after the callback was cleared.
        if (this.filePathCallback == null) {
            return;
        }

        // On cancel or any non-OK code, the prepared capture target is discarded and null is sent.
        if (resultCode != Activity.RESULT_OK) {
            // キャンセルなどで選択された結果がない場合はnullを返す。
            clearPendingCapture( context );
            this.filePathCallback.onReceiveValue( null );
            return;
        } else {
            if (data != null) {
                Uri resultUri = data.getData();
                ClipData resultClipData = data.getClipData();

                // Multi-select results arrive in ClipData and take precedence over getData. The
                // capture target is discarded in this case.
                if (resultClipData != null) {
                    // 複数画像選択
                    int selectCount = resultClipData.getItemCount();
                    Uri[] result = new Uri[selectCount];
                    for (int i = 0; i < selectCount; i++) {
                        ClipData.Item item = resultClipData.getItemAt( i );
                        result[i] = item.getUri();
                    }
                    clearPendingCapture( context );
                    this.filePathCallback.onReceiveValue( result );
                } else if (resultUri != null) {
                    // １枚選択時
                    Uri[] result = new Uri[1];
                    result[0] = resultUri;
                    // If the single URI equals the row made for the camera, the row is kept; any
                    // other URI deletes it. Below API 29 cameraImageUri is null, so the temp file
                    // reference is always dropped on this path.
                    if (!resultUri.equals( this.cameraImageUri )) {
                        clearPendingCapture( context );
                    }
                    this.filePathCallback.onReceiveValue( result );
                } else {
                    // 選択結果がない場合はカメラ撮影結果を返す
                    sendCapturedResult( context );
                }
            } else {
                // データがない場合はカメラ撮影結果を返す
                sendCapturedResult( context );
            }
        }

        // Clearing the callback makes later results no-ops until setFileChooserCallback stores a
        // new one.
        this.filePathCallback = null;
    }

    /**
     * 撮影用に用意した保存先の参照を破棄する
     */
    public void clearPendingCapture(Context context) {
        // Once the references are null, repeated calls do nothing. Below API 29 only the reference
        // is dropped and no file is deleted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (this.cameraImageUri != null) {
                // On API 29 and later the inserted MediaStore row is deleted, then the references
                // are dropped.
                context.getContentResolver().delete( this.cameraImageUri, null, null );
                this.cameraImageUri = null;
                this.cameraImageFile = null;
            }
        } else {
            if (this.cameraImageFile != null) {
                this.cameraImageFile = null;
            }
        }
    }

    /**
     * 画像供給元DBのuri
     * 29未満,29以上でアクセス方法が違う
     */
    public Uri getImageCollectionUri() {
        Uri collection;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // 29以上
            collection = MediaStore.Images.Media.getContentUri( MediaStore.VOLUME_EXTERNAL );
        } else {
            // 29未満
            collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        }
        return collection;
    }


    /**
     * WebChromeClientからの引き継ぎ
     */
    public void setFileChooserCallback(ValueCallback filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        // Replaces any earlier callback and params; must run before launchChooser.
        this.filePathCallback = filePathCallback;
        this.fileChooserParams = fileChooserParams;
    }

    public void launchChooser(RootActivityImpl activity) {
        // カメラの準備
        Intent cameraIntent = new Intent( MediaStore.ACTION_IMAGE_CAPTURE );

        PackageManager packageManager = activity.getPackageManager();
        // If no app handles image capture, cameraIntent still goes into the chooser, but without
        // EXTRA_OUTPUT.
        if (cameraIntent.resolveActivity( packageManager ) != null) {
            // Camera Activityが立ち上げ可能ならIntentを生成しておく（EXTRA_OUTPUTに一時保存ファイル情報を追加）
            File imageFile = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                this.cameraImageName = "JPEG_" + this.createTimeStamp();
                // imageFile is still null here. On this path createImageUri ignores it and uses
                // cameraImageName, which therefore has to be set on the line above first.
                cameraIntent.putExtra( MediaStore.EXTRA_OUTPUT, createImageUri( activity, imageFile ) );
            } else {
                try {
                    imageFile = createImageFile( activity );
                    this.cameraImageFile = imageFile;
                } catch (IOException e) {
                    SentryLogcatAdapter.e(  tag, "IOException occurred",  e);
                }
                // If the temp file could not be created, the camera intent is left without an
                // output target.
                if (imageFile != null) {
                    cameraIntent.putExtra( MediaStore.EXTRA_OUTPUT, createImageUri( activity, imageFile ) );
                }
            }
        }

        // ギャラリーの準備
        Intent filesSelectionIntent = new Intent( Intent.ACTION_GET_CONTENT );
        filesSelectionIntent.addCategory( Intent.CATEGORY_OPENABLE );
        filesSelectionIntent.setType( "image/*" );
        // Accept types come from the page's file input through the params. EXTRA_ALLOW_MULTIPLE is
        // true only for MODE_OPEN_MULTIPLE.
        filesSelectionIntent.putExtra( Intent.EXTRA_MIME_TYPES, this.fileChooserParams.getAcceptTypes() );
        filesSelectionIntent.putExtra( Intent.EXTRA_ALLOW_MULTIPLE, (this.fileChooserParams.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE) );
        Intent chooserIntent = Intent.createChooser( filesSelectionIntent, "" );
        // The camera intent appears as an extra entry beside the gallery apps in the same chooser.
        chooserIntent.putExtra( Intent.EXTRA_INITIAL_INTENTS, new Intent[]{cameraIntent} );

        // The outcome returns to the activity's onActivityResult with request code 1005.
        activity.startActivityForResult( chooserIntent, 1005 );

    }
}
