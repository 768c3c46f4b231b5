/*
 * Runs the scheduled-rides screens end to end under Robolectric against the test backend, signed
 * in with the token "tok-ana". Each test opens home through home() and then either the open
 * scheduled list through scheduledRides() or "my" scheduled list from the drawer. It taps rows
 * through tap() and row(), reads the adapters' backing lists through ids(), and checks what the
 * backend recorded. After a reply or dialog, waitFor and settle let the main looper and background
 * answers catch up. One test resets the backend to a modified seed written to a temp file.
 */
package com.quarato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quarato.arrived.fragment.ArrivedFragment;
import com.quarato.arrived.fragment.WaitFragment;
import com.quarato.home.HomeActivity;
import com.quarato.rides.model.Ride;
import com.quarato.scheduled_rides.activity.MyScheduleRidesActivityJava;
import com.quarato.scheduled_rides.activity.ScheduleRidesActivityJava;
import com.quarato.scheduled_rides.adapter.MyScheduleRidesAdapter;
import com.quarato.scheduled_rides.adapter.ScheduleRidesAdapter;
import com.quarato.service.RideStatusService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;


public class ScheduledRidesTest extends AppTest {
    /**
     * Ride ids in the open list's default order. The first page holds the first five and the next
     * page the last two, so after s4, the last one, is accepted, the first six remain.
     */
    private static final List<String> BY_CREATION = List.of("s5", "s1", "s6", "s3", "s2", "s7", "s4");
    /**
     * Set by home(); the tests and scheduledRides() use it after that call to reach the drawer
     * items and the result of "my" list.
     */
    private HomeActivity home;

    @Test
    public void job20ListsPagesAndAcceptsAScheduledRide() throws Exception {
        ScheduleRidesActivityJava screen = scheduledRides();
        RecyclerView list = screen.findViewById(R.id.recyclerViewSchedule);
        assertEquals(BY_CREATION.subList(0, 5), ids(list));
        assertEquals("Northwind", text(list, 0, R.id.nameScheduleRideUser));
        // Bringing the fifth row into view triggers the next page, which appends the last two
        // rides.
        list.scrollToPosition(4);
        waitFor(() -> list.getAdapter().getItemCount() == 7);
        assertEquals(BY_CREATION, ids(list));

        // Accepting takes two steps: the alert's positive button, then the confirm button of the
        // dialog fragment tagged "dialog".
        tap(list, 6, R.id.acceptTeamLayout);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        DialogFragment popup = dialog(screen, "dialog");
        assertEquals(screen.getString(R.string.schedule_ride_message), ((TextView) popup.getView().findViewById(R.id.scheduleMessage)).getText().toString());
        popup.getView().findViewById(R.id.scheduleConfirm).performClick();
        // A successful accept finishes the screen. Its adapter list loses only the accepted ride,
        // and the backend records it as ACCEPTED with d1 as first assigned driver.
        waitFor(screen::isFinishing);
        assertEquals(BY_CREATION.subList(0, 6), ids(list));
        JsonObject s4 = backend.ride("s4");
        assertEquals("ACCEPTED", s4.get("status").getAsString());
        assertEquals("d1", s4.getAsJsonArray("assignedDrivers").get(0).getAsJsonObject().get("driverId").getAsString());
    }

    @Test
    public void job21StartsAndCancelsMyScheduledRides() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Location permissions and the online-team seed must be in place before home starts,
        // because the ride status service checked just below is only started from home under these
        // conditions.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        backend.reset(onlineTeamSeed());
        home();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(RideStatusService.class.getName(), started.getComponent().getClassName());
        // Robolectric records the started service without running it, so the test builds it from
        // the captured intent and delivers one start command itself.
        Robolectric.buildService(RideStatusService.class, started).create().startCommand(0, 1);
        settle();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(4.6533);
        fix.setLongitude(-74.0836);
        // A GPS fix at the same point as the rides' origin in the navigation test.
        shadowOf(locations()).simulateLocation(fix);

        home.findViewById(R.id.myScheduledRides).performClick();
        // Peeking leaves the intent in place for next(home) to open, and keeps it for handing the
        // result back to home later.
        Intent request = shadowOf(home).peekNextStartedActivity();
        MyScheduleRidesActivityJava screen = next(home);
        RecyclerView list = screen.findViewById(R.id.recyclerViewMySchedule);
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        assertEquals(List.of("s8", "s9"), ids(list));
        assertEquals("Sofía Torres", text(list, 0, R.id.nameMyScheduleRideUser));

        // On this confirm alert the negative button is the one that cancels. The row disappears
        // and the backend puts s9 back to PENDING with no assigned drivers, while the positive
        // button leaves the ride accepted.
        tap(list, 1, R.id.cancelScheduledRide);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals("PENDING", backend.ride("s9").get("status").getAsString());
        assertFalse(backend.ride("s9").has("assignedDrivers"));

        // Starting a ride sets it ASSIGNED on the backend, sets Constants.SERVICE_NAME to
        // "CURRENT" and finishes the screen with RESULT_OK.
        tap(list, 0, R.id.startRideLayout);
        waitFor(screen::isFinishing);
        assertEquals("ASSIGNED", backend.ride("s8").get("status").getAsString());
        assertEquals("CURRENT", Constants.SERVICE_NAME);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // Robolectric does not deliver activity results on its own, so the screen's result is
        // handed to home here, which then shows the arrived fragment.
        shadowOf(home).receiveResult(request, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        waitFor(() -> home.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ArrivedFragment);
        settle();
        assertEquals("Sofía Torres", ((TextView) home.findViewById(R.id.nameOfUserArrived)).getText().toString());
    }

    /** Ana, offline and no team's primary (no ride service), starts s8: home opens it and she arrives. */
    @Test
    public void aStartedScheduledRideOpensOnHomeWithoutTheRideService() throws Exception {
        // The default seed is used here, so no team is online and no ride status service runs;
        // home alone opens the started ride.
        home();
        home.findViewById(R.id.myScheduledRides).performClick();
        Intent request = shadowOf(home).peekNextStartedActivity();
        MyScheduleRidesActivityJava screen = next(home);
        RecyclerView list = screen.findViewById(R.id.recyclerViewMySchedule);
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        tap(list, 0, R.id.startRideLayout);
        waitFor(screen::isFinishing);
        // The screen's own result code and intent are passed through unchanged.
        shadowOf(home).receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        waitFor(() -> home.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ArrivedFragment);
        assertEquals("Sofía Torres", ((TextView) home.findViewById(R.id.nameOfUserArrived)).getText().toString());
        // Arriving swaps the arrived fragment for the wait fragment and moves the ride to
        // DRIVER_WAITING on the backend.
        home.findViewById(R.id.arrivedButton).performClick();
        waitFor(() -> home.getSupportFragmentManager().findFragmentById(R.id.container) instanceof WaitFragment);
        assertEquals("DRIVER_WAITING", backend.ride("s8").get("status").getAsString());
    }

    @Test
    public void sortRefreshAndEmptyFirstPageAskForPageOneAgain() throws Exception {
        ScheduleRidesActivityJava screen = scheduledRides();
        RecyclerView list = screen.findViewById(R.id.recyclerViewSchedule);
        // The property is set only around this one selection and cleared right after, so it
        // reaches nothing else. The second sort option lists the rides in order s1 to s7.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        ((Spinner) screen.findViewById(R.id.spinnerCustomOrder)).setSelection(1);
        System.clearProperty("robolectric.useRealSpinnerSelection");
        waitFor(() -> ids(list).get(0).equals("s1"));
        assertEquals(List.of("s1", "s2", "s3", "s4", "s5"), ids(list));
        list.scrollToPosition(4);
        waitFor(() -> list.getAdapter().getItemCount() == 7);
        assertEquals(List.of("s1", "s2", "s3", "s4", "s5", "s6", "s7"), ids(list));

        // After the backend's clock moves forward two days, a refresh asks for page one again and
        // comes back with s4 to s7 only; the refresh spinner must be off again afterwards.
        backend.advance(Duration.ofDays(2).toMillis());
        pull(screen.findViewById(R.id.swipeContainer));
        waitFor(() -> list.getAdapter().getItemCount() == 4);
        assertEquals(List.of("s4", "s5", "s6", "s7"), ids(list));
        assertFalse(((SwipeRefreshLayout) screen.findViewById(R.id.swipeContainer)).isRefreshing());

        // Three more days leave page one empty, which hides the list and shows the no-rides view
        // instead.
        backend.advance(Duration.ofDays(3).toMillis());
        pull(screen.findViewById(R.id.swipeContainer));
        waitFor(() -> screen.findViewById(R.id.noRidesAvailable).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, list.getVisibility());
    }

    @Test
    public void aRideTakenMeanwhileShowsTheServersErrorAndStays() throws Exception {
        ScheduleRidesActivityJava screen = scheduledRides();
        RecyclerView list = screen.findViewById(R.id.recyclerViewSchedule);
        tap(list, 0, R.id.acceptTeamLayout);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Between the alert and the confirm, another driver's token accepts s5 directly, so the
        // app's own accept reaches a ride that is already taken.
        assertEquals(200, put("rides/scheduled/accept/s5", "tok-bruno"));
        dialog(screen, "dialog").getView().findViewById(R.id.scheduleConfirm).performClick();
        // The error dialog is tagged "abc" and shows the server's message with its cancel button
        // hidden. The screen stays open, the list is unchanged and the backend keeps d2 on s5.
        DialogFragment error = dialog(screen, "abc");
        assertEquals("Este servicio ya fue tomado", ((TextView) error.getView().findViewById(R.id.upcomingMessage)).getText().toString());
        assertEquals(View.GONE, error.getView().findViewById(R.id.upcomingCancel).getVisibility());
        assertFalse(screen.isFinishing());
        assertEquals(BY_CREATION.subList(0, 5), ids(list));
        assertEquals("d2", backend.ride("s5").getAsJsonArray("assignedDrivers").get(0).getAsJsonObject().get("driverId").getAsString());
    }

    @Test
    public void rowNavigationOpensMapsAtTheRidesCoordinates() throws Exception {
        ScheduleRidesActivityJava screen = scheduledRides();
        RecyclerView list = screen.findViewById(R.id.recyclerViewSchedule);
        // The navigation intent goes to the origin's coordinates and is aimed at the maps package;
        // the second button opens a route from origin (saddr) to destination (daddr).
        tap(list, 0, R.id.navToOrigin);
        Intent maps = shadowOf(screen).getNextStartedActivity();
        assertEquals("google.navigation:q=4.6533,-74.0836", maps.getDataString());
        assertEquals("com.google.android.apps.maps", maps.getPackage());
        tap(list, 0, R.id.showInGmaps);
        assertEquals("http://maps.google.com/maps?saddr=4.6533,-74.0836&daddr=4.711,-74.0721",
                shadowOf(screen).getNextStartedActivity().getDataString());

        // Back on home, "my" list's second row navigates to its own destination, and the positive
        // button on its cancel alert leaves both rows and the ACCEPTED status as they were.
        screen.onBackPressed();
        home.findViewById(R.id.myScheduledRides).performClick();
        MyScheduleRidesActivityJava mine = next(home);
        RecyclerView myList = mine.findViewById(R.id.recyclerViewMySchedule);
        waitFor(() -> myList.getAdapter().getItemCount() == 2);
        tap(myList, 1, R.id.navToDestination);
        assertEquals("google.navigation:q=4.602,-74.065", shadowOf(mine).getNextStartedActivity().getDataString());
        tap(myList, 1, R.id.cancelScheduledRide);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(2, myList.getAdapter().getItemCount());
        assertEquals("ACCEPTED", backend.ride("s9").get("status").getAsString());
    }

    /** A row bound again for s1, not scheduled or with a pickup time without milliseconds, acts on s1; so does my list's row. */
    @Test
    public void aRowBoundAgainActsOnItsOwnRide() throws Exception {
        ScheduleRidesActivityJava screen = scheduledRides();
        RecyclerView list = screen.findViewById(R.id.recyclerViewSchedule);
        ScheduleRidesAdapter adapter = (ScheduleRidesAdapter) list.getAdapter();
        // Index 1 in the default order is s1. Marking it not scheduled and binding a new holder at
        // position 1 checks that navigation uses that ride's destination.
        Ride s1 = adapter.getRidesSchedules().get(1);
        s1.setScheduled(false);
        ScheduleRidesAdapter.ViewHolder row = adapter.onCreateViewHolder(list, 0);
        adapter.onBindViewHolder(row, 1);
        row.getNavToDestination().performClick();
        assertEquals("google.navigation:q=4.711,-74.0721", shadowOf(screen).getNextStartedActivity().getDataString());

        s1.setScheduled(true);
        s1.setScheduledTime("2026-12-20T10:00:00Z");
        // Binding the same holder to s5 first and then to s1 means any listener left over from s5
        // would act on the wrong ride. The accept must reach s1 and leave s5 PENDING, and the
        // pickup time, which has no milliseconds, is shown exactly as given.
        adapter.onBindViewHolder(row, 0);
        adapter.onBindViewHolder(row, 1);
        row.itemView.findViewById(R.id.acceptTeamLayout).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        dialog(screen, "dialog").getView().findViewById(R.id.scheduleConfirm).performClick();
        waitFor(screen::isFinishing);
        assertEquals("ACCEPTED", backend.ride("s1").get("status").getAsString());
        assertEquals("PENDING", backend.ride("s5").get("status").getAsString());
        assertEquals("2026-12-20T10:00:00Z", row.getDateAndTime().getText().toString());

        home.findViewById(R.id.myScheduledRides).performClick();
        RecyclerView myList = next(home).findViewById(R.id.recyclerViewMySchedule);
        // s1 has now joined "my" list, making three rides, and its row shows the same time text.
        waitFor(() -> myList.getAdapter().getItemCount() == 3);
        MyScheduleRidesAdapter myAdapter = (MyScheduleRidesAdapter) myList.getAdapter();
        myAdapter.getRidesSchedules().get(0).setScheduledTime("2026-12-20T10:00:00Z");
        MyScheduleRidesAdapter.ViewHolder myRow = myAdapter.onCreateViewHolder(myList, 0);
        myAdapter.onBindViewHolder(myRow, 0);
        assertEquals("2026-12-20T10:00:00Z", myRow.getDateAndTime().getText().toString());
    }

    /** The next page's call fails once: the rows stay, and the next scroll to the end loads that page. */
    @Test
    public void aFailedNextPageLoadsOnTheNextScroll() throws Exception {
        AtomicBoolean down = new AtomicBoolean(true);
        // Fails the first request whose path ends in "/-1/2", the next-page call, exactly once;
        // getAndSet clears the flag so every later call goes through.
        client("httpClient").addInterceptor(chain -> {
            if (chain.request().url().encodedPath().endsWith("/-1/2") && down.getAndSet(false)) throw new IOException("network down");
            return chain.proceed(chain.request());
        });
        ScheduleRidesActivityJava screen = scheduledRides();
        RecyclerView list = screen.findViewById(R.id.recyclerViewSchedule);
        list.scrollToPosition(4);
        // Once the failure has happened, the rows already loaded must stay visible. Scrolling away
        // and back to the end then has to request that page again and load all seven rides.
        waitFor(() -> !down.get());
        settle();
        assertEquals(View.VISIBLE, list.getVisibility());
        list.scrollToPosition(0);
        settle();
        list.scrollToPosition(4);
        waitFor(() -> list.getAdapter().getItemCount() == 7);
        assertEquals(BY_CREATION, ids(list));
    }

    /** Ana opens the scheduled rides from the drawer; its first answers come after the first frame, as on a device. */
    private ScheduleRidesActivityJava scheduledRides() throws Exception {
        home();
        home.findViewById(R.id.scheduledRides).performClick();
        ScheduleRidesActivityJava screen;
        // Per its description, holding the backend's monitor through the launch and the first 100
        // ms of looper time keeps the first answers back until after the first frame.
        synchronized (backend) {
            screen = next(home);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        RecyclerView list = screen.findViewById(R.id.recyclerViewSchedule);
        // The method returns only once the first page of at least five rides has loaded and the
        // remaining replies have settled.
        waitFor(() -> list.getAdapter().getItemCount() >= 5);
        settle();
        return screen;
    }

    private void home() throws Exception {
        // GPS is enabled and the token is stored before launch, so home starts signed in; it is
        // ready once its container holds a fragment.
        shadowOf(locations()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        SharedPref.putStr("authKey", "tok-ana");
        home = launch();
        waitFor(() -> home.getSupportFragmentManager().findFragmentById(R.id.container) != null);
    }

    private static LocationManager locations() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    /** The seed with Ana online, primary driver of an ONLINE team with Bruno. */
    private static String onlineTeamSeed() throws Exception {
        // Every driver except d3 joins team t1 and d1 is set online. The ONLINE team t1 has d1 as
        // primary and d2 as secondary, and the result is written to a temp file deleted at JVM
        // exit, whose path goes to backend.reset.
        JsonObject seed = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(SEED)), StandardCharsets.UTF_8)).getAsJsonObject();
        for (var d : seed.getAsJsonArray("drivers")) {
            JsonObject driver = d.getAsJsonObject();
            if (!driver.get("_id").getAsString().equals("d3")) driver.addProperty("teamId", "t1");
            if (driver.get("_id").getAsString().equals("d1")) driver.addProperty("isOnline", true);
        }
        JsonObject team = new JsonObject();
        team.addProperty("_id", "t1");
        team.addProperty("primaryDriver", "d1");
        team.addProperty("secondaryDriver", "d2");
        team.addProperty("status", "ONLINE");
        seed.getAsJsonArray("teams").add(team);
        File file = File.createTempFile("seed", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), new Gson().toJson(seed).getBytes(StandardCharsets.UTF_8));
        return file.getPath();
    }

    private static int put(String path, String token) throws Exception {
        // A plain PUT outside the app's client, with the bare token as the Authorization header;
        // only the status code is returned.
        HttpURLConnection c = (HttpURLConnection) new URL(backend.url() + "api/v1/driver/" + path).openConnection();
        c.setRequestMethod("PUT");
        c.setRequestProperty("Authorization", token);
        int code = c.getResponseCode();
        c.disconnect();
        return code;
    }

    /** The pull gesture's end: the layout shows its spinner and tells its listener. */
    private static void pull(SwipeRefreshLayout swipe) throws Exception {
        // The layout's listener is private, so it is read by reflection. The spinner is turned on
        // first, as the gesture does, so the test can check that the refresh turns it off.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    private static DialogFragment dialog(FragmentActivity screen, String tag) {
        // The lookup is repeated after waiting because the dialog fragment is added
        // asynchronously.
        waitFor(() -> screen.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static View row(RecyclerView list, int position) {
        // A holder exists only once its row is laid out, so the list scrolls there and waits
        // before reading it.
        list.scrollToPosition(position);
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void tap(RecyclerView list, int position, int id) {
        row(list, position).findViewById(id).performClick();
    }

    private static String text(RecyclerView list, int position, int id) {
        return ((TextView) row(list, position).findViewById(id)).getText().toString();
    }

    private static List<String> ids(RecyclerView list) {
        // Ids come from the adapter's backing list, not from views, so rows off screen are
        // included. Any adapter that is not the open-list adapter is cast to the "my" list
        // adapter.
        RecyclerView.Adapter<?> adapter = list.getAdapter();
        List<String> ids = new ArrayList<>();
        for (Ride r : adapter instanceof ScheduleRidesAdapter ? ((ScheduleRidesAdapter) adapter).getRidesSchedules()
                : ((MyScheduleRidesAdapter) adapter).getRidesSchedules()) ids.add(r.getRideId());
        return ids;
    }

    /** Lets answers still in flight arrive. */
    private static void settle() throws InterruptedException {
        // Twenty rounds of 50 ms looper time plus 10 ms of real sleep give background threads real
        // time to answer and then run their posted callbacks, for about one second of looper time
        // in all.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }
}
