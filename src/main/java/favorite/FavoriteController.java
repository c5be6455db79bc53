package favorite;

import android.os.Bundle;

/** The favourites' controller: screens that follow a change of the favourites implement its listener. */
public class FavoriteController {

    /**
     * Only this listener type is declared; the class has no state or methods.
     */
    public interface FavoriteChangeListener {
        void onFavoriteChanged(Bundle bundle);
    }
}
