/*
 * Lays out the road service page in code: the TITLE argument as a heading, a message formatted
 * with the same title, and a button that opens the dialer with the road service number. The
 * fragment tag is set in onCreateView, each time the view is made.
 */
package app.loadservice;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.gartador.kobeshoes.R;
import jp.gartador.kobeshoes.common.fragment.AbstractCommonFragment;

/**
 * The road service's page for an accident or a breakdown (its TITLE): what to do, and a button
 * that dials the road service.
 */
public class RoadServiceFragment extends AbstractCommonFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragmentTag = "RoadServiceFragment";
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        // Padding is in raw pixels, and the size 22 below is in scaled units.
        layout.setPadding(32, 32, 32, 32);
        TextView title = new TextView(getActivity());
        // getArguments() must not be null, or this throws NullPointerException; when TITLE is
        // missing, an empty heading is shown.
        title.setText(getArguments().getString("TITLE", ""));
        title.setTextSize(22);
        layout.addView(title);
        TextView message = new TextView(getActivity());
        message.setText(getString(R.string.road_service_message, getArguments().getString("TITLE", "")));
        layout.addView(message);
        Button call = new Button(getActivity());
        call.setText(R.string.road_service_call);
        // ACTION_DIAL only fills in the number and the user places the call, so no call permission
        // is needed.
        call.setOnClickListener(v -> startActivity(new Intent(Intent.ACTION_DIAL,
                Uri.parse("tel:" + getString(R.string.road_service_phone)))));
        layout.addView(call);
        return layout;
    }
}
