package widget;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A menu item of the drawer, the home screen or a message dialog: it names the screen it opens
 * (its target, and for "web" its url) and shows that name until an image is set as its
 * background.
 */
public class DrawerItemView extends AppCompatTextView {

    public enum NavigationType { NAVIGATION_NONE, NAVIGATION_TOP }

    public enum MoveType { MOVE_NONE, MOVE_PAGE }

    public String url;
    public MoveType moveType = MoveType.MOVE_NONE;
    private String target;

    public DrawerItemView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        setBackgroundColor(Color.rgb(0x1E, 0x5A, 0x96));
    }

    /** Sets the screen this item opens; an empty target leaves the item without a move. */
    public void setTarget(String target, NavigationType type) {
        this.target = target;
        // A null or empty target gives MOVE_NONE; any other gives MOVE_PAGE.
        this.moveType = target == null || target.isEmpty() ? MoveType.MOVE_NONE : MoveType.MOVE_PAGE;
        // A null target shows as empty text.
        setText(target);
    }

    public String getTarget() {
        return target;
    }

    public void release() {
        // Dropping the background lets the view stop holding its image.
        setBackground(null);
    }
}
