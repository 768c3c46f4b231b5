/*
 * Runs the app end to end against the test backend. Each test seeds the backend, launches the app
 * with only a stored token, waits until the home screen shows a given fragment, then clicks
 * through screens and checks both the views and the backend's records. The before hook grants
 * location, turns GPS on and records each request through interceptors on the shared clients,
 * which AppTest clears again before the next test. Helpers launch (home, launchAs,
 * startRideService, push), find views (shown, popup, card, pager), move the main looper's clock
 * (idle, yes), edit the seed (driver, team, ride) and call the backend as another phone would
 * (call). A seed edit must come before the launch, because the app reads the backend as it starts.
 */
package com.quarato;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;
import androidx.viewpager2.widget.ViewPager2;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quarato.api.local_db.DBHandler;
import com.quarato.arrived.fragment.ArrivedFragment;
import com.quarato.arrived.fragment.PaidWaitFragment;
import com.quarato.arrived.fragment.WaitFragment;
import com.quarato.earnings.EarningsActivity;
import com.quarato.firebase.MyFirebaseMessagingService;
import com.quarato.home.HomeActivity;
import com.quarato.home.activity.GoOnlineOtpActivity;
import com.quarato.home.fragment.ApplicationPendingFragment;
import com.quarato.home.fragment.GoOnlineFragment;
import com.quarato.home.fragment.TeamActionsFragment;
import com.quarato.home.fragment.ViewPagerContainerFragment;
import com.quarato.license.DriverLicenseActivity;
import com.quarato.mobilizations.activity.MyMobilizationsActivity;
import com.quarato.ontrip.fragment.OnTripFragment;
import com.quarato.partnership.fragment.CallPartnerFragment;
import com.quarato.partnership.fragment.PartnershipFragment;
import com.quarato.popup.CancelTripFragment;
import com.quarato.popup.CarDetailsPopupFragment;
import com.quarato.popup.FareSummaryDialogFragment;
import com.quarato.popup.InfoFragment;
import com.quarato.popup.UpcomingScheduleRideDialog;
import com.quarato.profile.ProfileActivity;
import com.quarato.rating.fragment.RateYourQuaratoFragment;
import com.quarato.scheduled_rides.activity.MyScheduleRidesActivityJava;
import com.quarato.scheduled_rides.activity.ScheduleRidesActivityJava;
import com.quarato.service.RideStatusService;
import com.quarato.signup.activity.LicenseActivity;
import com.quarato.signup.activity.ProvideInfoActivity;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The home screen and the ride lifecycle (jobs 9-18), as the driver runs them. */
public class HomeRidesTest extends AppTest {
    /**
     * Phone number of the first seeded driver, by which the backend looks up that driver's record
     * and OTP code.
     */
    static final String ANA = "3001112233";
    /**
     * OkHttp's call threads add to this list while the test thread reads it, hence a copy-on-write
     * list.
     */
    final List<String> requests = new CopyOnWriteArrayList<>();
    final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void deviceWithLocationOnAndRequestsRecorded() throws Exception {
        // Without this permission and an enabled GPS provider, the app would stop at its location
        // prompts instead of reaching the screens the tests expect.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        for (String name : CLIENTS) {
            // Added in every test because freshInstall clears the interceptors. Each one records
            // "METHOD path" with the encoded path, so checks compare strings such as "POST
            // /api/v1/driver/geo".
            client(name).addInterceptor(chain -> {
                requests.add(chain.request().method() + " " + chain.request().url().encodedPath());
                return chain.proceed(chain.request());
            });
        }
    }

    // ---- jobs ----

    @Test
    public void job9HomeShowsTheDriverAndOpensTheDrawerItems() throws Exception {
        // The first driver starts online, so home must open on the team actions screen.
        seed(db -> driver(db, 0).addProperty("isOnline", true));
        HomeActivity home = home("tok-ana", TeamActionsFragment.class);
        assertEquals("Ana Gómez", text(home, R.id.navFullName));
        assertEquals("4.80", text(home, R.id.navNoOfStars));
        assertEquals("Versión 9.0", text(home, R.id.appVersionText));
        ImageView photo = home.findViewById(R.id.imageView);
        // The photo arrives asynchronously, so the wait ends only once the ImageView holds a
        // bitmap 8 pixels wide.
        waitFor(() -> photo.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth() == 8);
        // items and screens are parallel arrays: clicking items[i] must start screens[i]. Each
        // getNextStartedActivity consumes its intent, so every check sees only its own click.
        int[] items = {R.id.profileLayout, R.id.earningsLayout, R.id.scheduledRides, R.id.myScheduledRides, R.id.myMobilizations};
        Class<?>[] screens = {ProfileActivity.class, EarningsActivity.class, ScheduleRidesActivityJava.class,
                MyScheduleRidesActivityJava.class, MyMobilizationsActivity.class};
        for (int i = 0; i < items.length; i++) {
            home.findViewById(items[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }
        // The ID card is actually started through next, so that its texts can be read from its own
        // views.
        home.findViewById(R.id.seeMyIdButton).performClick();
        DriverLicenseActivity card = next(home);
        assertEquals("Ana Gómez", text(card, R.id.driverName));
        assertEquals("1020304050", text(card, R.id.driverIdNumber));
        assertEquals(ANA, text(card, R.id.driverPhone));
    }

    @Test
    public void job10GoingOnlineWithTheCodeRoutesTheDriverThroughTheTeamCheck() throws Exception {
        HomeActivity home = home("tok-ana", GoOnlineFragment.class);
        // The OTP screen is started asynchronously, so the test waits for its intent. It then
        // pauses home, as Android does when another activity comes to the front.
        shown(home).requireView().findViewById(R.id.goOnlineLayout).performClick();
        waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(home);
        GoOnlineOtpActivity otp = next(home);
        ((EditText) otp.findViewById(R.id.otpEdit)).setText(backend.otpFor(ANA));
        // The code the backend issued for this phone is typed in; verifying must finish the OTP
        // screen and mark the driver online on the backend.
        otp.findViewById(R.id.verifyOtp).performClick();
        waitFor(otp::isFinishing);
        assertTrue(backend.driver(ANA).get("isOnline").getAsBoolean());
        // Home switches to the team actions screen only after it is resumed again.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(home);
        waitFor(() -> shown(home) instanceof TeamActionsFragment);
        assertEquals("Ana, estás en línea", text(shown(home).requireView(), R.id.goOnlineTitle));
    }

    @Test
    public void job11GoingOfflineFromTheToolbarTheTeamActionsAndThePartnerScreen() throws Exception {
        // Phone of the tok-bruno driver, whom the seed already has online on the team actions
        // screen.
        String bruno = "3004445566";
        HomeActivity home = home("tok-bruno", TeamActionsFragment.class);
        // First route: the toolbar icon takes the driver offline, and home falls back to the
        // go-online screen.
        home.findViewById(R.id.signOutQuarato).performClick();
        waitFor(() -> shown(home) instanceof GoOnlineFragment);
        assertFalse(backend.driver(bruno).get("isOnline").getAsBoolean());

        // Second route: after a reseed, an online driver goes offline from the team actions screen
        // itself.
        seed(db -> driver(db, 0).addProperty("isOnline", true));
        HomeActivity again = home("tok-ana", TeamActionsFragment.class);
        shown(again).requireView().findViewById(R.id.goOfflineActionLayout).performClick();
        waitFor(() -> shown(again) instanceof GoOnlineFragment);
        assertFalse(backend.driver(ANA).get("isOnline").getAsBoolean());

        // Third route: both drivers share team t1 with the first as primary, so home opens the
        // partner screen.
        seed(db -> team(db, "ONLINE"));
        HomeActivity team = home("tok-ana", CallPartnerFragment.class);
        // The partner screen starts and binds the ride service, then the current-ride check binds it again in its mode.
        waitFor(() -> shadowOf(app).getUnboundServiceConnections().size() == 1 && shadowOf(app).getBoundServiceConnections().size() == 1);
        // Going offline here must do more than the other routes. It must unbind the ride service,
        // take the partner out of the team (its teamId gone), set SERVICE_NAME to stop and stop
        // RideStatusService.
        shown(team).requireView().findViewById(R.id.goOfflineLayout).performClick();
        waitFor(() -> shown(team) instanceof GoOnlineFragment);
        assertFalse(backend.driver(ANA).get("isOnline").getAsBoolean());
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        assertNull(backend.driver(bruno).get("teamId"));
        assertEquals("stop", Constants.SERVICE_NAME);
        assertEquals(RideStatusService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void job12TheRideServiceSendsTheFixAndBringsTheRequestedRides() throws Exception {
        // An online team with no current ride, so the service's polling must lead to the
        // requested-rides pager.
        seed(db -> team(db, "ONLINE"));
        HomeActivity home = home("tok-ana", CallPartnerFragment.class);
        // startRideService also feeds a GPS fix of 4.7, -74.05. The service must keep it in
        // preferences as strings and post it to the geo endpoint, where the backend stores it as
        // the driver's current location.
        RideStatusService service = startRideService(home);
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertEquals("4.7", SharedPref.getStr("lat"));
        assertEquals("-74.05", SharedPref.getStr("lon"));
        waitFor(() -> shown(home) instanceof ViewPagerContainerFragment);
        // Two cards, one for each requested ride in the seed (r1 and r2).
        assertEquals(2, pager(home).getAdapter().getItemCount());
        JsonObject where = backend.driver(ANA).getAsJsonObject("currentLocation");
        assertEquals(4.7, where.get("lat").getAsDouble(), 1e-9);
        assertTrue(requests.contains("POST /api/v1/driver/geo"));
        assertTrue(requests.contains("GET /api/v1/driver/rides/requested"));
    }

    @Test
    public void aRepeatedStartOfTheRideServiceKeepsOneLocationListenerAndItsEndRemovesIt() throws Exception {
        LocationManager location = app.getSystemService(LocationManager.class);
        // Start ids 1 and 2 stand for two start requests to the same service instance.
        ServiceController<RideStatusService> service = Robolectric.buildService(RideStatusService.class,
                new Intent(app, RideStatusService.class)).create().startCommand(0, 1);
        // Lets the work the first start posted run before the second start arrives.
        idle(100);
        service.startCommand(0, 2);
        idle(100);
        // A second start must not register a second GPS listener, and destroying the service must
        // remove the one it has.
        assertEquals(1, shadowOf(location).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
        service.destroy();
        assertEquals(0, shadowOf(location).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
    }

    @Test
    public void job13TheRequestedRidesAreRejectedAndAcceptedWithEnoughBattery() throws Exception {
        seed(db -> team(db, "ONLINE"));
        HomeActivity home = home("tok-ana", CallPartnerFragment.class);
        startRideService(home);
        waitFor(() -> shown(home) instanceof ViewPagerContainerFragment);
        // The wait also lets the first card bind; its timer must read between 04:00 and 05:59.
        waitFor(() -> text(card(home), R.id.timerAccept).matches("0[45]:[0-5][0-9]"));
        View card = card(home);
        assertEquals("Laura Pérez", text(card, R.id.nameOfUser));
        // Make and model are shown on two lines.
        assertEquals("Mazda\n3", text(card, R.id.carMakeModel));
        assertEquals("JKL123", text(card, R.id.carRegistrationNumber));

        // Jumps to the second card without animation so it binds at once.
        pager(home).setCurrentItem(1, false);
        waitFor(() -> "Northwind".equals(text(card(home), R.id.nameOfUser)));
        // Rejecting asks for confirmation; yes() presses the positive button and lets the reply
        // run.
        card(home).findViewById(R.id.rejectRide).performClick();
        yes();
        waitFor(() -> pager(home).getAdapter().getItemCount() == 1);
        // The backend records the rejection under the driver id d1, and the pager drops that card.
        assertTrue(backend.ride("r2").getAsJsonArray("rejectedBy").toString().contains("d1"));

        // The level goes out as a sticky battery broadcast. At 10, accepting must be refused with
        // a toast and r1 must stay REQUESTED.
        battery(10);
        card(home).findViewById(R.id.acceptRideLayout).performClick();
        yes();
        assertEquals(app.getString(R.string.battery_low), ShadowToast.getTextOfLatestToast());
        assertEquals("REQUESTED", backend.ride("r1").get("status").getAsString());

        // At 50 the accept goes through: r1 becomes ASSIGNED, home shows the arrived screen and
        // SERVICE_NAME becomes CURRENT.
        battery(50);
        card(home).findViewById(R.id.acceptRideLayout).performClick();
        yes();
        waitFor(() -> shown(home) instanceof ArrivedFragment);
        assertEquals("ASSIGNED", backend.ride("r1").get("status").getAsString());
        assertEquals("CURRENT", Constants.SERVICE_NAME);
    }

    /** A card bound again later (here after the other ride is rejected) counts down from what is left. */
    @Test
    public void aRequestedRideBoundAgainCountsDownFromWhatIsLeft() throws Exception {
        seed(db -> team(db, "ONLINE"));
        HomeActivity home = home("tok-ana", CallPartnerFragment.class);
        startRideService(home);
        waitFor(() -> shown(home) instanceof ViewPagerContainerFragment);
        // Thirty seconds of clock pass, so the first card's timer must now be below 280 seconds.
        idle(30000);
        int left = seconds(text(card(home), R.id.timerAccept));
        assertTrue(left < 280);
        // Rejecting the second ride makes the first card bind again.
        pager(home).setCurrentItem(1, false);
        card(home).findViewById(R.id.rejectRide).performClick();
        yes();
        waitFor(() -> pager(home).getAdapter().getItemCount() == 1);
        // The timer may only have gone down: read as 270 seconds before, it must show at most 270
        // after the rebind.
        assertTrue(seconds(text(card(home), R.id.timerAccept)) <= left);
    }

    /** A card reused for the next ride shows that ride's timer, car text and end address only. */
    @Test
    public void aCardReusedForTheNextRideShowsOnlyThatRide() throws Exception {
        // r1 gets car c2 and an expiry ten minutes ahead, so the two cards differ in car text,
        // timer and colour.
        seed(db -> {
            JsonObject r1 = team(db, "ONLINE").getAsJsonArray("rides").get(0).getAsJsonObject();
            r1.addProperty("carId", "c2");
            r1.addProperty("rideRequestExpiryTimestamp", "+PT10M");
        });
        HomeActivity home = home("tok-ana", CallPartnerFragment.class);
        startRideService(home);
        waitFor(() -> shown(home) instanceof ViewPagerContainerFragment);
        // Visiting card 1 and then card 0 binds both cards before either ride leaves the list.
        pager(home).setCurrentItem(1, false);
        card(home);
        pager(home).setCurrentItem(0, false);
        // r1's car text is white, while the next ride's must be dark blue, so a reused card that
        // kept the old colour would fail below.
        assertEquals(app.getColor(R.color.white), ((TextView) card(home).findViewById(R.id.carMakeModel)).getCurrentTextColor());
        // 301 one-second steps, just over five minutes, run the other ride's countdown out while
        // r1's ten minutes still have time left. Stepping a second at a time lets each tick fire.
        for (int i = 0; i < 301; i++) {
            idle(1000);
        }
        // Rejecting r1 leaves only the other ride. The card that shows it must have that ride's
        // 00:00 timer, its dark-blue car text and a visible end address.
        card(home).findViewById(R.id.rejectRide).performClick();
        yes();
        waitFor(() -> pager(home).getAdapter().getItemCount() == 1);
        idle(1100);
        View card = card(home);
        assertEquals("Northwind", text(card, R.id.nameOfUser));
        assertEquals("00:00", text(card, R.id.timerAccept));
        assertEquals(app.getColor(R.color.dark_blue), ((TextView) card.findViewById(R.id.carMakeModel)).getCurrentTextColor());
        assertEquals(View.VISIBLE, card.findViewById(R.id.textViewEndAddress).getVisibility());
    }

    /** Expired requests blink each on its own card, and stop once the screen is gone. */
    @Test
    public void expiredRequestsBlinkOnTheirOwnCardsUntilTheScreenGoes() throws Exception {
        seed(db -> team(db, "ONLINE"));
        HomeActivity home = home("tok-ana", CallPartnerFragment.class);
        startRideService(home);
        waitFor(() -> shown(home) instanceof ViewPagerContainerFragment);
        pager(home).setCurrentItem(1, false);
        // Each TextView is kept while its card is bound, so later checks watch exactly that card's
        // timer.
        TextView second = card(home).findViewById(R.id.timerAccept);
        pager(home).setCurrentItem(0, false);
        TextView first = card(home).findViewById(R.id.timerAccept);
        for (int i = 0; i < 301; i++) {
            idle(1000);
        }
        // After 301 seconds both requests have run out.
        assertEquals("00:00", first.getText().toString());
        assertEquals("00:00", second.getText().toString());
        // On each card the expired timer must change colour within 500 ms, which shows that the
        // blink runs on every card.
        for (TextView timer : new TextView[]{second, first}) {
            pager(home).setCurrentItem(timer == first ? 0 : 1, false);
            idle(100);
            int colour = timer.getCurrentTextColor();
            idle(500);
            assertTrue(colour != timer.getCurrentTextColor());
        }
        // A poll still in flight would bring the pager back after going offline.
        letTheCallsAnswer();
        // Going offline removes the pager; after two more seconds neither timer's colour may
        // change over four 250 ms steps.
        home.findViewById(R.id.signOutQuarato).performClick();
        waitFor(() -> shown(home) instanceof GoOnlineFragment);
        idle(2000);
        for (TextView timer : new TextView[]{first, second}) {
            int colour = timer.getCurrentTextColor();
            for (int i = 0; i < 4; i++) {
                idle(250);
                assertEquals(colour, timer.getCurrentTextColor());
            }
        }
    }

    @Test
    public void job14ArrivingStartsTheFreeWaitingCountdown() throws Exception {
        // r1 is ASSIGNED to the team, so the current-ride check must open the arrived screen.
        seed(db -> ride(team(db, "ONLINE"), "ASSIGNED"));
        HomeActivity home = home("tok-ana", CallPartnerFragment.class);
        startRideService(home);
        waitFor(() -> shown(home) instanceof ArrivedFragment);
        // Arriving moves r1 to DRIVER_WAITING and shows the free-wait countdown.
        shown(home).requireView().findViewById(R.id.arrivedButton).performClick();
        waitFor(() -> shown(home) instanceof WaitFragment);
        idle(2000);
        String timer = text(shown(home).requireView(), R.id.waitTimer);
        // Two seconds after arriving the timer must read 04:5x, which is five free minutes less
        // the time passed.
        assertTrue(timer, timer.matches("Espera 04:5[0-9]"));
        assertEquals("DRIVER_WAITING", backend.ride("r1").get("status").getAsString());
    }

    @Test
    public void job15WaitingShowsCodeErrorsPopupsPaidWaitingAndCancels() throws Exception {
        seed(db -> ride(team(db, "ONLINE"), "DRIVER_WAITING"));
        HomeActivity home = home("tok-ana", CallPartnerFragment.class);
        startRideService(home);
        waitFor(() -> shown(home) instanceof WaitFragment);
        View wait = shown(home).requireView();
        ((EditText) wait.findViewById(R.id.rideCodeEdit)).setText("9999");
        // Typing the code is enough to have it checked, with no button pressed; a wrong code
        // brings up an alert with the error message.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Código de servicio incorrecto", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        // Each info icon opens its own popup. popupText reads the popup and dismisses it, so the
        // next lookup finds only the next one.
        wait.findViewById(R.id.infoRideIcon).performClick();
        assertEquals(app.getString(R.string.ride_code_info), popupText(home, InfoFragment.class, R.id.infoMessage));
        wait.findViewById(R.id.infoCarDetails).performClick();
        assertEquals("Marca: Mazda", popupText(home, CarDetailsPopupFragment.class, R.id.carMakeDetail));
        wait.findViewById(R.id.waitLayout).performClick();
        assertTrue(popupText(home, InfoFragment.class, R.id.infoMessage).startsWith("Quedan 0"));
        // The call button only dials: the intent is ACTION_DIAL with the rider's number, country
        // code included, as a tel: URI.
        wait.findViewById(R.id.callLayoutWait).performClick();
        Intent dial = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+573105550101", dial.getDataString());

        // Moving the backend clock five minutes past the free wait must make the app show the paid
        // wait screen.
        backend.advance(5 * 60000);
        waitFor(() -> shown(home) instanceof PaidWaitFragment);
        View paid = shown(home).requireView();
        assertEquals(View.VISIBLE, paid.findViewById(R.id.paidWaitLayout).getVisibility());
        idle(1000);
        assertTrue(text(paid, R.id.waitPaidTimer), text(paid, R.id.waitPaidTimer).startsWith("Espera paga 1"));

        // Closing the wait asks to cancel. Confirming must mark r1 DRIVER_CANCELLED, and home must
        // go back to the partner screen and then to the requested rides.
        paid.findViewById(R.id.closeWait).performClick();
        popup(home, CancelTripFragment.class).requireView().findViewById(R.id.cancelTripYes).performClick();
        waitFor(() -> shown(home) instanceof CallPartnerFragment);
        assertEquals("DRIVER_CANCELLED", backend.ride("r1").get("status").getAsString());
        waitFor(() -> shown(home) instanceof ViewPagerContainerFragment);
    }

    @Test
    public void job16TheRideBeginsEndsAndIsRatedThenCounts() throws Exception {
        seed(db -> ride(team(db, "ONLINE"), "DRIVER_WAITING"));
        HomeActivity home = home("tok-ana", CallPartnerFragment.class);
        startRideService(home);
        waitFor(() -> shown(home) instanceof WaitFragment);
        ((EditText) shown(home).requireView().findViewById(R.id.rideCodeEdit)).setText("1234");
        // The right code begins the ride, and r1 becomes ONGOING.
        waitFor(() -> shown(home) instanceof OnTripFragment);
        assertEquals("ONGOING", backend.ride("r1").get("status").getAsString());
        // Completing the ride ends r1 on the backend and opens the rating screen with the fare.
        shown(home).requireView().findViewById(R.id.completeRideLayout).performClick();
        waitFor(() -> shown(home) instanceof RateYourQuaratoFragment);
        JsonObject ended = backend.ride("r1");
        View rate = shown(home).requireView();
        // The fare texts must equal the backend's ended-ride amounts passed through
        // moneyConversion and the app's format strings.
        assertEquals(app.getString(R.string.fare_actual_cost, Constants.moneyConversion(ended.get("actualCost").getAsDouble())), text(rate, R.id.rateActualCost));
        assertEquals(app.getString(R.string.fare_taxes, Constants.moneyConversion(ended.getAsJsonObject("taxes").get("extra").getAsDouble())), text(rate, R.id.rateTaxes));
        // Lets the star bar be laid out, so getWidth returns its real width.
        idle(100);
        View stars = rate.findViewById(R.id.rateUserRating);
        long now = SystemClock.uptimeMillis();
        // A touch released at the bar's right edge picks the top rating, which the backend must
        // store as 5.
        stars.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, stars.getWidth() - 1, 1, 0));
        rate.findViewById(R.id.rateButton).performClick();
        waitFor(() -> shown(home) instanceof ViewPagerContainerFragment);
        assertEquals("COMPLETED", backend.ride("r1").get("status").getAsString());
        assertEquals(5, backend.ride("r1").get("driverRating").getAsInt());
        // Earnings come straight from the backend, where the completed ride must count toward a
        // total of 2.
        JsonObject earnings = call("GET", "api/v1/driver/earnings", "tok-ana", null).getAsJsonObject("data").getAsJsonObject("driver");
        assertEquals(2, earnings.get("ridesCount").getAsInt());
    }

    @Test
    public void aRiderWithoutLastNameBeginsTheRideAndThePaidWaitStopsBlinkingWithItsScreen() throws Exception {
        seed(db -> {
            ride(team(db, "ONLINE"), "DRIVER_WAITING");
            // Free waiting ran out a minute before launch, so the wait must open on the paid
            // screen.
            db.getAsJsonArray("rides").get(0).getAsJsonObject().addProperty("freeWaitingExpiryTimestamp", "-PT1M");
            // The rider's last name is empty.
            db.getAsJsonArray("riders").get(0).getAsJsonObject().addProperty("lastName", "");
        });
        HomeActivity home = home("tok-ana", CallPartnerFragment.class);
        startRideService(home);
        waitFor(() -> shown(home) instanceof PaidWaitFragment);
        View wait = shown(home).requireView();
        // The name is the first name, a space and the last name, so an empty last name leaves a
        // trailing space.
        assertEquals("Laura ", text(wait, R.id.nameOfUserWait));
        TextView timer = wait.findViewById(R.id.waitTimer);
        ((EditText) wait.findViewById(R.id.rideCodeEdit)).setText("1234");
        waitFor(() -> shown(home) instanceof OnTripFragment);
        assertEquals("Laura ", text(shown(home).requireView(), R.id.onTripName));
        // The timer from the paid wait screen must stop blinking once the ride begins: its colour
        // stays the same over 600 ms.
        int colour = timer.getCurrentTextColor();
        idle(600);
        assertEquals(colour, timer.getCurrentTextColor());
    }

    @Test
    public void onTheTripNavigationFallsBackToTheWebMapAndCompletingWithoutAFixClosesTheLoader() throws Exception {
        seed(db -> ride(team(db, "ONLINE"), "ONGOING"));
        HomeActivity home = home("tok-ana", CallPartnerFragment.class);
        startRideService(home);
        waitFor(() -> shown(home) instanceof OnTripFragment);
        View trip = shown(home).requireView();
        // Registers a browser that answers http VIEW intents. checkActivities makes any intent
        // that no activity resolves fail, so only the web map URL can open.
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Browser");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);
        shadowOf(app).checkActivities(true);
        trip.findViewById(R.id.navigateLayoutOnTrip).performClick();
        // The URL carries r1's destination coordinates as daddr.
        assertEquals("http://maps.google.com/maps?daddr=4.602,-74.065", shadowOf(home).getNextStartedActivity().getDataString());
        // With no stored fix, completing is refused with a toast, and the loading dialog it opened
        // must be closed again.
        SharedPref.removeKey("lat");
        SharedPref.removeKey("lon");
        trip.findViewById(R.id.completeRideLayout).performClick();
        assertEquals(app.getString(R.string.location_not_rec), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void job17PushesShowTheirPopupsInTheForegroundAndFromTheNotification() throws Exception {
        HomeActivity home = home("tok-ana", GoOnlineFragment.class);
        // Every push runs twice: once delivered to the running app (tapped false) and once opened
        // from its notification as a new HomeActivity (tapped true).
        for (boolean tapped : new boolean[]{false, true}) {
            // All three actions must show the fare summary with the pushed name and actual cost;
            // 16000 from the push shows as 16.000.
            for (String action : new String[]{"CLIENT_CANCEL_RIDE", "USER_CANCEL_RIDE", "DRIVER_GAIN_EARNING"}) {
                HomeActivity shows = push(home, tapped, action, "El servicio terminó", null, null);
                assertEquals("Laura|" + app.getString(R.string.fare_actual_cost, "16.000"),
                        popupText(shows, FareSummaryDialogFragment.class, R.id.fareUserName, R.id.fareActualCost));
            }
            HomeActivity shows = push(home, tapped, "DRIVER_LOSE_SCHEDULED_RIDE", "Perdiste el servicio programado", null, null);
            assertEquals("Perdiste el servicio programado", popupText(shows, InfoFragment.class, R.id.infoMessage));
            // A different scheduled ride in each round, s8 and then s9, so each cancel is checked
            // against a ride of its own.
            String ride = tapped ? "s9" : "s8";
            shows = push(home, tapped, "UPCOMING_SCHEDULED_RIDE", "Tu servicio empieza pronto", ride, "1");
            View upcoming = popup(shows, UpcomingScheduleRideDialog.class).requireView();
            assertEquals("Tu servicio empieza pronto", text(upcoming, R.id.upcomingMessage));
            // Cancelling an upcoming scheduled ride must set it back to PENDING on the backend.
            upcoming.findViewById(R.id.upcomingCancel).performClick();
            waitFor(() -> "PENDING".equals(backend.ride(ride).get("status").getAsString()));
        }
    }

    @Test
    public void job18ThePendingPhotosSyncAndLaterCallsStayOnTheirServer() throws Exception {
        seed(db -> {
            // A team in REQUESTED state, asked for by d1, so home must open the partnership
            // screen.
            team(db, "REQUESTED").getAsJsonArray("teams").get(0).getAsJsonObject().addProperty("requestedBy", "d1");
            // News 7 on mobilization 102 starts with no files.
            db.getAsJsonArray("news").add(JsonParser.parseString("{\"id\":7,\"mobilizationId\":102,\"value\":0,\"detail\":\"Rayón\","
                    + "\"type\":{\"code\":\"DAMAGE\"},\"files\":[]}"));
        });
        DBHandler queue = new DBHandler(app);
        // Two real files are queued for news 7, which makes home show the sync button.
        for (String name : new String[]{"a.jpg", "b.jpg"}) {
            File photo = new File(app.getCacheDir(), name);
            Files.write(photo.toPath(), new byte[]{1, 2, 3});
            queue.addNewImage(photo.getPath(), 7);
        }
        HomeActivity home = home("tok-ana", PartnershipFragment.class);
        View sync = home.findViewById(R.id.homeSyncButton);
        assertEquals(View.VISIBLE, sync.getVisibility());
        // Syncing must upload each file, hide the button, report success and empty the queue.
        sync.performClick();
        waitFor(() -> sync.getVisibility() == View.GONE);
        assertEquals(app.getString(R.string.mob_images_sync_success), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertFalse(new DBHandler(app).getIfExistPendingImages());
        // The uploads land in the news record in queue order, under uploads/news/7/.
        assertEquals("[\"uploads/news/7/a.jpg\",\"uploads/news/7/b.jpg\"]", backend.news(102).get(0).getAsJsonObject().get("files").toString());

        // The partner accepts over plain HTTP; the push that follows must move home to the partner
        // screen.
        call("PUT", "api/v1/driver/team/accept", "tok-bruno", "{\"teamId\":\"t1\"}");
        push(home, false, "DRIVER_ACCEPT_TEAM_REQUEST", "Bruno aceptó", null, null);
        waitFor(() -> shown(home) instanceof CallPartnerFragment);
    }

    // ---- rules ----

    @Test
    public void startUpRoutesEachProfileState() throws Exception {
        // Each row pairs a seed edit with the screen it must lead to. An activity class means home
        // finishes and starts that activity, while a fragment class means home shows it.
        Object[][] cases = {
                {(Consumer<JsonObject>) db -> driver(db, 0).remove("bio"), ProvideInfoActivity.class},
                {(Consumer<JsonObject>) db -> driver(db, 0).remove("licenceNumber"), LicenseActivity.class},
                {(Consumer<JsonObject>) db -> driver(db, 0).addProperty("isVerified", false), ApplicationPendingFragment.class},
                {(Consumer<JsonObject>) db -> { }, GoOnlineFragment.class},
                {(Consumer<JsonObject>) db -> driver(db, 0).addProperty("isOnline", true), TeamActionsFragment.class},
                {(Consumer<JsonObject>) db -> team(db, "ONLINE"), CallPartnerFragment.class},
                {(Consumer<JsonObject>) db -> team(db, "REQUESTED"), PartnershipFragment.class},
        };
        for (Object[] c : cases) {
            @SuppressWarnings("unchecked") Consumer<JsonObject> edit = (Consumer<JsonObject>) c[0];
            Class<?> screen = (Class<?>) c[1];
            seed(edit);
            HomeActivity home = launchAs("tok-ana");
            // The wait ends on either outcome, and the branch below tells which one occurred.
            waitFor(() -> screen.isInstance(shown(home)) || home.isFinishing());
            if (home.isFinishing()) {
                assertEquals(screen.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
            } else if (screen == ApplicationPendingFragment.class) {
                // The pending screen must greet the driver by first name.
                assertEquals("Hola Ana, bienvenido", text(shown(home).requireView(), R.id.applicationPendingTitle));
            }
        }
        // An expired token must bring up the session-expired alert. Confirming must open
        // MainActivity and remove the stored key.
        HomeActivity expired = launchAs("tok-expired");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(app.getString(R.string.session_expired), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        yes();
        assertEquals(MainActivity.class.getName(), shadowOf(expired).getNextStartedActivity().getComponent().getClassName());
        assertNull(SharedPref.getStr("authKey"));
    }

    /** A server error on the profile keeps the session: the stored key stays for the next try. */
    @Test
    public void aServerErrorOnTheProfileKeepsTheSession() throws Exception {
        // Only the profile path gets a 500 with an empty JSON body; every other request goes
        // through.
        client("httpClient").addInterceptor(chain -> chain.request().url().encodedPath().endsWith("/profile")
                ? new Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(500).message("Server Error")
                        .body(ResponseBody.create("{}", MediaType.get("application/json"))).build()
                : chain.proceed(chain.request()));
        launchAs("tok-ana");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(app.getString(R.string.went_wrong), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // Unlike the expired token in the start-up test, the stored key must still be there.
        assertEquals("tok-ana", SharedPref.getStr("authKey"));
    }

    /** A closed home screen no longer answers the app's broadcasts. */
    @Test
    public void aClosedHomeNoLongerAnswersPushes() throws Exception {
        // The broadcast manager outlives each test's app: earlier tests' screens stay registered with it.
        setStatic(LocalBroadcastManager.class, "mInstance", null);
        HomeActivity home = home("tok-ana", GoOnlineFragment.class);
        // Takes home through pause, stop and destroy, as Android does when it closes the screen.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(home);
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(home);
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(home);
        // Cleared so that only requests made after the push count.
        requests.clear();
        // A DRIVER_VERIFY push must not make the destroyed home fetch the profile.
        push(home, false, "DRIVER_VERIFY", "Cuenta verificada", null, null);
        idle(500);
        assertFalse(requests.toString(), requests.contains("GET /api/v1/driver/profile"));
    }

    @Test
    public void theCurrentRideStatusPicksTheScreen() throws Exception {
        seed(db -> ride(team(db, "ONLINE"), "ASSIGNED"));
        HomeActivity home = home("tok-ana", CallPartnerFragment.class);
        startRideService(home);
        waitFor(() -> shown(home) instanceof ArrivedFragment);
        // Every step after launch is made with the partner's token over plain HTTP, so this app's
        // screen has to follow the ride's status alone. Here arrival must show the free wait
        // screen and not the paid one.
        call("PUT", "api/v1/driver/rides/r1/arrived", "tok-bruno", null);
        waitFor(() -> shown(home) instanceof WaitFragment && !(shown(home) instanceof PaidWaitFragment));
        // Five minutes on the backend clock turn the free wait into paid waiting.
        backend.advance(5 * 60000);
        waitFor(() -> shown(home) instanceof PaidWaitFragment);
        // The begin call needs the ride code and the partner's coordinates.
        call("PUT", "api/v1/driver/rides/r1/begin", "tok-bruno", "{\"rideCode\":\"1234\",\"lat\":4.65,\"lon\":-74.08}");
        waitFor(() -> shown(home) instanceof OnTripFragment);
        call("PUT", "api/v1/driver/rides/r1/end", "tok-bruno", "{\"lat\":4.60,\"lon\":-74.06}");
        waitFor(() -> shown(home) instanceof RateYourQuaratoFragment);
        // Once the partner rates, the service's mode must go back to RIDES and the requested-rides
        // pager must return.
        call("PUT", "api/v1/driver/rides/r1/rate", "tok-bruno", "{\"rating\":4}");
        waitFor(() -> "RIDES".equals(Constants.SERVICE_NAME));
        waitFor(() -> shown(home) instanceof ViewPagerContainerFragment);
    }

    /** The primary's requested-rides pager has no go-offline of its own: it shows the toolbar icon again. */
    @Test
    public void theRequestedRidesPagerShowsTheToolbarGoOffline() throws Exception {
        seed(db -> team(db, "ONLINE"));
        HomeActivity home = home("tok-ana", CallPartnerFragment.class);
        startRideService(home);
        waitFor(() -> shown(home) instanceof ViewPagerContainerFragment);
        // The toolbar icon must be visible again on this pager, and pressing it must take the
        // driver offline.
        View icon = home.findViewById(R.id.signOutQuarato);
        assertEquals(View.VISIBLE, icon.getVisibility());
        icon.performClick();
        waitFor(() -> shown(home) instanceof GoOnlineFragment);
        assertFalse(backend.driver(ANA).get("isOnline").getAsBoolean());
    }

    @Test
    public void acceptingTheLocationSettingsDialogSendsNoTermsAcceptance() throws Exception {
        // No location permission and only the network provider enabled, so home asks to resolve
        // the location settings through an IntentSender.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager location = app.getSystemService(LocationManager.class);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        HomeActivity home = home("tok-ana", GoOnlineFragment.class);
        ShadowActivity.IntentSenderRequest resolution = shadowOf(home).getLastIntentSenderRequest();
        assertNotNull(resolution);
        // Accepting that request returns RESULT_OK with its request code; the result must not be
        // sent as an acceptance of terms of use.
        shadowOf(home).callOnActivityResult(resolution.requestCode, Activity.RESULT_OK, null);
        idle(500);
        assertFalse(requests.toString(), requests.contains("POST /mobile/api/v1/mobilization_tac/accept"));
    }

    // ---- helpers ----

    /** Launches the app as the driver with this token and waits for home to show the screen. */
    private HomeActivity home(String token, Class<? extends Fragment> screen) throws Exception {
        // Launches the app and blocks until the container holds the expected screen, failing after
        // waitFor's timeout.
        HomeActivity home = launchAs(token);
        waitFor(() -> screen.isInstance(shown(home)));
        return home;
    }

    /** Starts the app from its launcher with only this stored token, as after a login on a fresh install. */
    private HomeActivity launchAs(String token) throws Exception {
        // Clears every stored preference and then stores only the token, so the app has to rebuild
        // everything else from the backend.
        SharedPref.init(app).edit().clear().commit();
        // Resets the statics the launch reads, since the previous launch in the same test may have
        // changed them.
        Constants.SERVICE_NAME = "";
        Constants.initialLocationPingFlag = false;
        SharedPref.putStr("authKey", token);
        return launch();
    }

    /** Starts and binds RideStatusService as Android does on the app's request, then the GPS gives a fix. */
    private RideStatusService startRideService(HomeActivity home) {
        // The app asks for the service itself; Robolectric only records the intent, so the test
        // builds the service from that same intent.
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        Intent intent = shadowOf(app).getNextStartedService();
        // Creates the service, delivers start id 1 and binds to it, as the system would after the
        // app's request.
        RideStatusService service = Robolectric.buildService(RideStatusService.class, intent).create().startCommand(0, 1).bind().get();
        idle(100);
        LocationManager location = app.getSystemService(LocationManager.class);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(4.7);
        fix.setLongitude(-74.05);
        fix.setTime(System.currentTimeMillis());
        // The fix goes through the GPS provider to the service's listener; the idle afterwards
        // lets the service store and post it.
        shadowOf(location).simulateLocation(fix);
        idle(100);
        return service;
    }

    /** A push as the messaging host delivers it: to the running app, or through its notification tapped later. */
    private HomeActivity push(HomeActivity home, boolean tapped, String action, String body, String rideId, String showCancel) {
        // Fare data is fixed for every push, for example actual_cost 16000, which shows as 16.000.
        RemoteMessage.Builder message = new RemoteMessage.Builder("server").addData("push_action", action).addData("body", body)
                .addData("actual_cost", "16000").addData("each_driver_earning", "12160").addData("each_driver_taxes", "640")
                .addData("user_name", "Laura").addData("ride_type", "RT_REGULAR");
        // Only scheduled-ride pushes carry ride_id and show_cancel.
        if (rideId != null) {
            message.addData("ride_id", rideId).addData("show_cancel", showCancel);
        }
        RemoteMessage remote = message.build();
        // Untapped: the messaging service handles the message in the running app, and the same
        // HomeActivity is returned.
        if (!tapped) {
            Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(remote);
            idle(100);
            return home;
        }
        // Tapped: the intent carries each data key as an extra plus the whole message, and opens a
        // new HomeActivity.
        Intent intent = new Intent(app, HomeActivity.class);
        for (String key : new String[]{"push_action", "body", "ride_id", "show_cancel", "actual_cost", "each_driver_earning",
                "each_driver_taxes", "user_name", "ride_type"}) {
            intent.putExtra(key, remote.getData().get(key));
        }
        intent.putExtra("message", remote);
        HomeActivity opened = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        idle(100);
        return opened;
    }

    private static Fragment shown(HomeActivity home) {
        // The fragment in the container is the screen home is showing.
        return home.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static <T extends DialogFragment> T popup(HomeActivity home, Class<T> type) {
        idle(100);
        // Only a dialog fragment whose dialog is showing counts, so a dismissed one still held by
        // the manager is skipped.
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && ((DialogFragment) f).getDialog() != null && ((DialogFragment) f).getDialog().isShowing()) {
                return type.cast(f);
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " shown");
    }

    /** The texts of the shown popup's views ("|" between them), then closes it. */
    private static String popupText(HomeActivity home, Class<? extends DialogFragment> type, int... ids) {
        idle(100);
        DialogFragment popup = popup(home, type);
        StringBuilder texts = new StringBuilder();
        for (int id : ids) {
            // "|" goes only between texts, so two ids whose texts are a and b give "a|b".
            texts.append(texts.length() > 0 ? "|" : "").append(text(popup.requireView(), id));
        }
        // Dismissing the popup means later lookups find only popups opened afterwards.
        popup.dismiss();
        idle(100);
        return texts.toString();
    }

    private static ViewPager2 pager(HomeActivity home) {
        return shown(home).requireView().findViewById(R.id.ridesPager);
    }

    private static View card(HomeActivity home) {
        ViewPager2 pager = pager(home);
        idle(100);
        // ViewPager2 keeps its pages in an inner RecyclerView at child 0. The card is the view
        // holder at the current item; if that position is not bound the lookup fails, hence the
        // idle first.
        RecyclerView list = (RecyclerView) pager.getChildAt(0);
        return list.findViewHolderForAdapterPosition(pager.getCurrentItem()).itemView;
    }

    private static void yes() {
        // Presses the latest alert's positive button, then lets the looper run what the press
        // started.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
    }

    private void battery(int level) {
        // Sent sticky, so the app sees the level both through a receiver and when it asks for the
        // last battery intent.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static int seconds(String minutesAndSeconds) {
        String[] parts = minutesAndSeconds.split(":");
        // For example "04:30" gives 4*60 + 30 = 270.
        return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
    }

    private static void idle(long ms) {
        // Moves the main looper's clock by ms and runs everything that falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    // ---- the stand-in's seed and the partner's calls ----

    private static JsonObject driver(JsonObject db, int i) {
        // The seed's drivers in order; index 0 is the tok-ana driver.
        return db.getAsJsonArray("drivers").get(i).getAsJsonObject();
    }

    /** Ana (primary) and Bruno, both online, in a team t1 with the given status. */
    private static JsonObject team(JsonObject db, String status) {
        // Both drivers are marked online with teamId t1, and the team's requester is d2 unless a
        // test changes it, as job18 does.
        JsonObject team = new JsonObject();
        team.addProperty("_id", "t1");
        team.addProperty("primaryDriver", "d1");
        team.addProperty("secondaryDriver", "d2");
        team.addProperty("status", status);
        team.addProperty("requestedBy", "d2");
        team.addProperty("requestExpiryTimestamp", "+PT4M");
        db.getAsJsonArray("teams").add(team);
        for (int i = 0; i < 2; i++) {
            driver(db, i).addProperty("isOnline", true);
            driver(db, i).addProperty("teamId", "t1");
        }
        return db;
    }

    /** Ride r1 assigned to the team in the given status (waiting: four free minutes left). */
    private static void ride(JsonObject db, String status) {
        // Both drivers get an ACCEPTED assignment on the first seeded ride, making it the team's
        // current ride in the given status.
        JsonObject r1 = db.getAsJsonArray("rides").get(0).getAsJsonObject();
        r1.addProperty("status", status);
        JsonArray drivers = new JsonArray();
        for (String d : new String[]{"d1", "d2"}) {
            JsonObject a = new JsonObject();
            a.addProperty("driverId", d);
            a.addProperty("status", "ACCEPTED");
            drivers.add(a);
        }
        r1.add("assignedDrivers", drivers);
        // Like the team's expiry, the timestamp is written relative to the backend's clock.
        r1.addProperty("freeWaitingExpiryTimestamp", "+PT4M");
    }

    /** A plain HTTP call to the stand-in, as the partner's phone or the back office makes it. */
    private static JsonObject call(String method, String path, String token, String body) throws Exception {
        // path has no leading slash, because it is appended straight to url().
        HttpURLConnection c = (HttpURLConnection) new URL(backend.url() + path).openConnection();
        c.setRequestMethod(method);
        // The raw token goes in Authorization with no scheme in front of it.
        c.setRequestProperty("Authorization", token);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            c.getOutputStream().write(body.getBytes(UTF_8));
        }
        // Statuses of 400 and above are read from the error stream, so an error's JSON body is
        // returned instead of an exception being thrown.
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), UTF_8)).getAsJsonObject();
        }
    }
}
