package jp.gartador.kobeshoes.common.fragment;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import app.storage.ResourceUtil;

import widget.DrawerItemView;

import java.io.File;
import java.util.HashMap;

import jp.gartador.kobeshoes.R;
import jp.gartador.kobeshoes.RootActivityImpl;
import jp.gartador.kobeshoes.common.method.BitmapScaler;

/**
 * Shows one image file named by the "filename" argument. The listener methods are intentionally
 * empty.
 */
@SuppressLint("NewApi")
public class CustomPageFragment extends Fragment implements AbstractCommonFragment.CommonFragmentListener {

    private View rootView;
    RootActivityImpl activity;

    public ImageView imageView;
    public HashMap extras = new HashMap<>();
    String tag = "CustomPageFragment";
    String filePath;

    @Override
    public void logMessage(String tag, String message, Object value) {

    }

    @Override
    public void navigate(String tag, DrawerItemView data) {

    }

    @Override
    public void navigate(String tag, String action, Object data) {

    }

    @Override
    public void logWithValue(String tag, String message, Object value) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_custom_page, container, false);
        activity = (RootActivityImpl) getActivity();

        // Requires arguments carrying "filename"; without any arguments this throws.
        filePath = getArguments().getString("filename");
        loadImage();
        return rootView;
    }

    private void loadImage() {
        // Any failure, such as a missing file or a null bitmap, is swallowed and leaves the view
        // without an image.
        try {
            imageView = (ImageView) rootView.findViewById(R.id.page_image);

            File file = new File(filePath);
            Bitmap bitmap = ResourceUtil.loadBitmap(file.getAbsolutePath());

            // Both sides are multiplied by the activity's factor, e.g. 100x50 at 1.5 becomes
            // 150x75.
            if (activity.getScaleFactor() != 1) {
                bitmap = BitmapScaler.scaleBitmap(bitmap,
                        bitmap.getWidth() * activity.getScaleFactor(),
                        bitmap.getHeight() * activity.getScaleFactor());
            }
            imageView.setImageBitmap(bitmap);
            FrameLayout.LayoutParams parameters = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            imageView.setLayoutParams(parameters);
        } catch (Exception e) {
        }

    }
}
