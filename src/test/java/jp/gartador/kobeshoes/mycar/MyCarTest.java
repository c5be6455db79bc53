/*
 * Exercises the car section end to end. Tests seed customer cars in server.myCars, log in through
 * MycarLoginFragment, and then act on the car pager, its popups, the maintenance history, web
 * pages and a view model. screen returns a fragment's view only while that fragment is resumed, so
 * waiting on it also waits for transitions to finish. loggedInWithTwoCars logs in twice, adding
 * the second car through the add button, and returns only once the pager adapter counts two cars.
 * Web checks read the MOVE_URL argument of the resumed WebFragment.
 */
package jp.gartador.kobeshoes.mycar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import app.storage.AppPreferences;
import jp.gartador.kobeshoes.AppTest;
import jp.gartador.kobeshoes.R;
import jp.gartador.kobeshoes.RootActivityImpl;
import jp.gartador.kobeshoes.Views;
import jp.gartador.kobeshoes.omiseapp.viewmodel.UiState;
import jp.gartador.kobeshoes.omiseapp.viewmodel.external.CarCancelViewModel;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyCarTest extends AppTest {

    private static View screen(RootActivityImpl activity, String tag) {
        Fragment shown = activity.getSupportFragmentManager().findFragmentByTag(tag);
        // Returns null for a missing or not-yet-resumed fragment, which the waits treat as not
        // shown.
        return shown == null || !shown.isResumed() ? null : shown.getView();
    }

    /** Types the car number and phone into the login screen and taps its button. */
    private static void logIn(RootActivityImpl activity, String number, String phone) {
        // Waits for exactly two fields, the number first and the phone second.
        waitUntil(() -> screen(activity, "MycarLoginFragment") != null
                && Views.fields(screen(activity, "MycarLoginFragment")).size() == 2);
        View login = screen(activity, "MycarLoginFragment");
        List<EditText> fields = Views.fields(login);
        // Each field is focused before its text is set.
        fields.get(0).requestFocus();
        fields.get(0).setText(number);
        fields.get(1).requestFocus();
        fields.get(1).setText(phone);
        List<View> all = Views.all(login);
        // The submit button is the first clickable ImageView after the phone field in Views.all
        // order; if there is none, nothing is tapped.
        for (int i = all.indexOf(fields.get(1)); i < all.size(); i++) {
            if (all.get(i) instanceof ImageView && all.get(i).hasOnClickListeners()) {
                all.get(i).performClick();
                return;
            }
        }
    }

    private RootActivityImpl loggedInWithTwoCars() {
        // The second car's phone is stored with hyphens but typed later without them, so logging
        // in must still match it.
        server.myCars.addCustomerCar("1234", "09011112222", "Swift");
        server.myCars.addCustomerCar("5678", "080-3333-4444", "Jimny");
        RootActivityImpl activity = launch();
        activity.navigate("TopFragment", "move_mycar_login", null);
        waitUntil(() -> screen(activity, "MycarLoginFragment") != null);
        logIn(activity, "1234", "09011112222");
        waitUntil(() -> screen(activity, "MyCarDataFragment") != null && activity.dataProvider.adapter != null);
        // the add button is the one before the point button under the pager
        List<View> buttons = Views.buttons(screen(activity, "MyCarDataFragment"));
        buttons.get(buttons.size() - 2).performClick();
        waitUntil(() -> screen(activity, "MycarLoginFragment") != null);
        logIn(activity, "5678", "08033334444");
        waitUntil(() -> screen(activity, "MyCarDataFragment") != null && activity.dataProvider.adapter != null
                && activity.dataProvider.adapter.getCount() == 2);
        return activity;
    }

    @Test
    public void emptyOrMalformedInputShowsItsMessageAndAKnownCarIsListed() {
        server.myCars.addCustomerCar("1234", "09011112222", "Swift");
        RootActivityImpl activity = launch();
        activity.navigate("TopFragment", "move_mycar_login", null);
        waitUntil(() -> screen(activity, "MycarLoginFragment") != null);

        // An empty car number must show the not-input alert.
        logIn(activity, "", "090");
        assertEquals(activity.getString(R.string.dialog_not_input_mycar),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        // A phone with a space is rejected with the inline error text, and no car is linked on the
        // server.
        logIn(activity, "1234", "090 1111");
        assertTrue(Views.texts(screen(activity, "MycarLoginFragment")).contains("エラー　詳細情報入力画面から入力をお願いします"));
        assertTrue(server.myCars.memberCars.isEmpty());
        logIn(activity, "1234", "09011112222");
        waitUntil(() -> screen(activity, "MyCarDataFragment") != null
                && Views.texts(screen(activity, "MyCarDataFragment")).contains("1234\nSwift"));
        // The known car ends up linked once on the server for member 42 and stored in the app's
        // preferences.
        assertEquals(1, server.myCars.memberCars.get("42").size());
        assertTrue(AppPreferences.getInstance(activity).getUserMycar().contains("1234"));
    }

    @Test
    public void thePagerListsEachCarAndItsPointButtonOpensTheMemberScreen() {
        RootActivityImpl activity = loggedInWithTwoCars();
        waitUntil(() -> Views.texts(screen(activity, "MyCarDataFragment")).contains("5678\nJimny"));
        // the point button is the last one under the pager
        List<View> buttons = Views.buttons(screen(activity, "MyCarDataFragment"));
        buttons.get(buttons.size() - 1).performClick();
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("MyCarDataFragment") == null
                || !activity.getSupportFragmentManager().findFragmentByTag("MyCarDataFragment").isResumed());
    }

    @Test
    public void theConfirmPopupsYesCancelsTheCar() {
        RootActivityImpl activity = loggedInWithTwoCars();
        // Pager pages are tagged with their position, so the current item's index finds the shown
        // page.
        View page = activity.dataProvider.viewPager.findViewWithTag(activity.dataProvider.viewPager.getCurrentItem());
        page.findViewById(R.id.img_button_close).performClick();
        waitUntil(() -> Views.dialog(activity, "MyCarDialogFragment") != null);
        List<View> buttons = Views.buttons(Views.dialog(activity, "MyCarDialogFragment"));
        buttons.get(1).performClick(); // no, yes, close
        // The server drops one of the two cars first, then the pager shrinks to one page.
        waitUntil(() -> server.myCars.memberCars.get("42").size() == 1);
        waitUntil(() -> activity.dataProvider.adapter.getCount() == 1);
    }

    @Test
    public void theRalmevexPopupsYesCancelsTheCarToo() {
        RootActivityImpl activity = loggedInWithTwoCars();
        // The id of the first car in the shared list, passed to the popup with position 0.
        String id = RootActivityImpl.mycar_car_info_list.APP_DATA_MYCAR_LIST.get(0).getUserS_CAR_ID();
        Bundle args = new Bundle();
        args.putString("id", id);
        args.putInt("position", 0);
        app.ralmevex.MyCarDialogFragment popup = app.ralmevex.MyCarDialogFragment.newInstance();
        popup.setArguments(args);
        popup.show(activity.getSupportFragmentManager(), "RalmevexCar");
        waitUntil(() -> Views.dialog(activity, "RalmevexCar") != null);
        Views.buttons(Views.dialog(activity, "RalmevexCar")).get(1).performClick(); // no, yes, close
        // The cancelled id must be gone from the server list, and the pager must hold one car.
        waitUntil(() -> !server.myCars.memberCars.get("42").contains(id) && activity.dataProvider.adapter.getCount() == 1);
    }

    @Test
    public void aDatePickedForAnItemIsStoredAndShown() {
        RootActivityImpl activity = loggedInWithTwoCars();
        String id = RootActivityImpl.mycar_car_info_list.APP_DATA_MYCAR_LIST.get(0).getUserS_CAR_ID();
        activity.dataProvider.viewPager.findViewWithTag(0).findViewById(R.id.mycar_history).performClick();
        waitUntil(() -> screen(activity, "MyCarMaintenanceHistoryFragment") != null
                && Views.buttons(screen(activity, "MyCarMaintenanceHistoryFragment")).size() > 2);
        // the close mark, the button above the rows (it does nothing), then the washer row's icon
        Views.buttons(screen(activity, "MyCarMaintenanceHistoryFragment")).get(2).performClick();
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("Tag") instanceof DialogFragment);
        DatePickerDialog picker = (DatePickerDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("Tag")).getDialog();
        // DatePicker months are zero-based, so month index 4 appears as 05 in the yyyy/MM/dd text.
        picker.updateDate(2026, 4, 3);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> Views.texts(screen(activity, "MyCarMaintenanceHistoryFragment")).contains("2026/05/03"));
        // The date is stored under a key made from the washer item and the car id.
        assertEquals("2026/05/03", AppPreferences.getInstance(activity).getSavedValue("DATE_WASHER_MYCAR_" + id));
    }

    @Test
    public void goingHomeAsSoonAsTheCarDataOpensShowsHome() {
        server.myCars.addCustomerCar("1234", "09011112222", "Swift");
        RootActivityImpl activity = launch();
        activity.navigate("TopFragment", "move_mycar_login", null);
        logIn(activity, "1234", "09011112222");
        waitUntil(() -> screen(activity, "MyCarDataFragment") != null);
        // header_right is tapped right after the car data opens, before its delayed build runs.
        activity.findViewById(R.id.header_right).performClick();
        // The car data is built 400 ms after it opened.
        long built = System.currentTimeMillis() + 800;
        // Waiting 800 ms, twice the build delay, lets the delayed build run first; TopFragment
        // must still be the resumed screen afterwards.
        waitUntil(() -> System.currentTimeMillis() > built);
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("TopFragment").isResumed());
    }

    @Test
    public void cancellingAllCarsEmptiesTheMembersList() {
        RootActivityImpl activity = loggedInWithTwoCars();
        CarCancelViewModel model = new CarCancelViewModel(activity);
        // The view model is driven directly, not through a screen, and success is read from its
        // state value.
        model.cancelCar("7", "42");
        waitUntil(() -> model.getState().getValue() == UiState.Success.INSTANCE);
        assertTrue(server.myCars.memberCars.get("42").isEmpty());
        assertTrue(RootActivityImpl.mycar_car_info_list.APP_DATA_MYCAR_LIST.isEmpty());
    }

    private static String shownWebUrl(RootActivityImpl activity) {
        Fragment web = activity.getSupportFragmentManager().findFragmentByTag("WebFragment");
        // Returns null unless a WebFragment is resumed; otherwise it returns the URL passed in its
        // arguments.
        return web == null || !web.isResumed() ? null : web.getArguments().getString("MOVE_URL");
    }

    @Test
    public void theContactOfAMyCarMemberSendsTheMyCarMailThenOpensTheContactPage() {
        server.myCars.addCustomerCar("1234", "09011112222", "Swift");
        RootActivityImpl activity = launch();
        activity.navigate("TopFragment", "move_mycar_login", null);
        logIn(activity, "1234", "09011112222");
        waitUntil(() -> screen(activity, "MyCarDataFragment") != null);
        // The request comes from SettingFragment with an empty JSON object; the mail must be sent
        // before the web page shows.
        activity.navigate("SettingFragment", "MYCAR_UPDATE_MAIL", "{}");
        waitUntil(() -> shownWebUrl(activity) != null);
        assertEquals(1, server.myCars.mails.size());
        // The logged mail starts with the member id and carries the car number as a JSON field.
        assertTrue(server.myCars.mails.get(0).startsWith("42 ") && server.myCars.mails.get(0).contains("\"USER_CAR_NUMBER\":\"1234\""));
    }

    @Test
    public void theGnoteButtonOpensGnoteWithAOneTimeToken() {
        RootActivityImpl activity = launch();
        activity.navigate("", "request_ott_gnote", null);
        waitUntil(() -> shownWebUrl(activity) != null);
        // The URL is the configured gnote address followed by a one-time token that starts with
        // ott-42-.
        assertTrue(shownWebUrl(activity).startsWith(activity.getString(R.string.url_gnote_mycar_regist) + "ott-42-"));
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("WebFragment") instanceof jp.gartador.kobeshoes.fragment.WebFragment2);
    }

    @Test
    public void gnoteLinksToOtherSitesOpenInTheBrowser() {
        RootActivityImpl activity = launch();
        activity.navigate("", "request_ott_gnote", null);
        waitUntil(() -> shownWebUrl(activity) != null);
        android.webkit.WebView web = activity.findViewById(R.id.webView1);
        waitUntil(() -> shadowOf(web).getWebViewClient() != null);
        android.webkit.WebViewClient client = shadowOf(web).getWebViewClient();
        String gnote = activity.getString(R.string.url_gnote_mycar_regist);
        // A link on the gnote address, with path next, stays in the WebView, so no activity is
        // started.
        client.shouldOverrideUrlLoading(web, android.net.Uri.parse(gnote).buildUpon().path("next").build().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // A link to another site returns true and starts an ACTION_VIEW intent carrying the same
        // URL.
        assertEquals(true, client.shouldOverrideUrlLoading(web, "https://example.org/page"));
        android.content.Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(android.content.Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.org/page", opened.getDataString());
    }
}
