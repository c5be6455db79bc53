/*
 * On a finger lift, finds the URLSpan under the touch point and hands its URL to the listener. One
 * shared instance serves every view that uses getInstance, so the last listener set applies to all
 * of them. With no listener, or no link under the finger, the touch falls through to
 * LinkMovementMethod.
 */
package jp.gartador.kobeshoes.common.method;

import android.net.Uri;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * Lets a text's links open in the app: a tapped link is handed to the listener instead of a
 * browser.
 */
public class LinkClickHandler extends LinkMovementMethod {

    public interface LinkClickListener {
        void onLinkClick(TextView view, Uri uri);
    }

    private static LinkClickHandler instance;
    private LinkClickListener listener;

    public static MovementMethod getInstance() {
        if (instance == null) instance = new LinkClickHandler();
        return instance;
    }

    public void setLinkClickListener(LinkClickListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && listener != null) {
            // Moves the touch into the layout's coordinates: padding is subtracted and scroll
            // added, so the line and character offset match the drawn text.
            int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
            int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
            int line = widget.getLayout().getLineForVertical(y);
            int offset = widget.getLayout().getOffsetForHorizontal(line, x);
            URLSpan[] links = buffer.getSpans(offset, offset, URLSpan.class);
            if (links.length > 0) {
                listener.onLinkClick(widget, Uri.parse(links[0].getURL()));
                return true;
            }
        }
        return super.onTouchEvent(widget, buffer, event);
    }
}
