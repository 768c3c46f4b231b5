/*
 * Robolectric tests of the driver team flow. Driver d1, signed in with the app, lists, picks and
 * invites a partner, receives, accepts or rejects requests, watches a countdown set by server
 * time, and goes offline. The partner acts through bruno, which makes HTTP calls to the backend
 * under its own token. Tests start from onlineHome, which walks the app's go-online OTP flow, or
 * from seededHome, which writes online and team state into the seed. push then hands an action to
 * the messaging service. hold and leave delay a chosen call until home is destroyed, and check
 * only that the loader then closes.
 */
package com.quarato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quarato.firebase.MyFirebaseMessagingService;
import com.quarato.home.HomeActivity;
import com.quarato.home.fragment.GoOnlineFragment;
import com.quarato.home.fragment.TeamActionsFragment;
import com.quarato.partnership.DriverAdapter;
import com.quarato.partnership.fragment.CallPartnerFragment;
import com.quarato.partnership.fragment.DriverListFragment;
import com.quarato.partnership.fragment.PartnershipFragment;
import com.quarato.partnership.fragment.SelectPartnerFragment;
import com.quarato.partnership.model.Driver;
import com.quarato.service.RideStatusService;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.ResponseBody;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 22-24: the driver team, with the partner Bruno played by his own HTTP calls. */
public class TeamTest extends AppTest {

    @Test
    public void teamActionsSendARequestToTheChosenPartner() throws Exception {
        HomeActivity home = onlineHome();
        // Opening, closing and reopening the list checks that the close button returns to team
        // actions.
        click(home, R.id.startTeamActionLayout);
        waitFor(() -> shown(home) instanceof DriverListFragment);
        click(home, R.id.closeDriverList);
        waitFor(() -> shown(home) instanceof TeamActionsFragment);
        click(home, R.id.startTeamActionLayout);
        waitFor(() -> shown(home) instanceof DriverListFragment);
        RecyclerView list = home.findViewById(R.id.driverRecyclerView);
        // Exactly one row is listed, with the rating shown to two decimals.
        waitFor(() -> list.getChildCount() == 1);
        assertEquals("Bruno Díaz", text(list.getChildAt(0), R.id.nameDriver));
        assertEquals("4.60", text(list.getChildAt(0), R.id.ratingDriver));
        list.getChildAt(0).performClick();
        waitFor(() -> shown(home) instanceof SelectPartnerFragment);
        assertEquals("Bruno Díaz", text(screen(home), R.id.nameOfDriver));
        // With the switch toggled, the request the partner reads names d1 as primaryDriver.
        home.findViewById(R.id.driverSwitch).performClick();
        click(home, R.id.startTeamFrameLayout);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog sent = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Enviamos tu solicitud a Bruno", shadowOf(sent).getMessage().toString());
        sent.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> shown(home) instanceof TeamActionsFragment);
        // Constants.TEAM is static app state, read here directly.
        assertEquals("request_sent", Constants.TEAM);
        JsonObject request = bruno("GET", "team/requests", null).getAsJsonObject("data").getAsJsonObject("requests");
        assertTrue(request.get("incoming").getAsBoolean());
        assertEquals("d1", request.getAsJsonObject("team").get("primaryDriver").getAsString());
        assertEquals("Ana", request.getAsJsonObject("driverInfo").get("firstName").getAsString());
        click(home, R.id.refresh);
        waitFor(() -> shown(home) instanceof PartnershipFragment);
        assertEquals(View.VISIBLE, home.findViewById(R.id.teamRequestLayout).getVisibility());
        // The accept made through the partner's own call, plus the accept push, moves the screen
        // to the call-partner view.
        bruno("PUT", "team/accept", "{\"teamId\":\"" + teamId() + "\"}");
        push("DRIVER_ACCEPT_TEAM_REQUEST");
        waitFor(() -> shown(home) instanceof CallPartnerFragment);
        assertEquals("d1", bruno("GET", "team/current", null).getAsJsonObject("data").getAsJsonObject("team")
                .getAsJsonObject("team").get("primaryDriver").getAsString());
    }

    /** Bruno without a last name: his row, his screen and his request still show. */
    @Test
    public void aPartnerWithoutALastNameIsListedChosenAndHeard() throws Exception {
        // The second seeded driver's last name is blanked before launch. Its rating must still
        // show on the list row, the select screen and the request screen.
        seed(db -> db.getAsJsonArray("drivers").get(1).getAsJsonObject().addProperty("lastName", ""));
        HomeActivity home = onlineHome();
        click(home, R.id.startTeamActionLayout);
        waitFor(() -> shown(home) instanceof DriverListFragment);
        RecyclerView list = home.findViewById(R.id.driverRecyclerView);
        waitFor(() -> list.getChildCount() == 1);
        assertEquals("4.60", text(list.getChildAt(0), R.id.ratingDriver));
        list.getChildAt(0).performClick();
        waitFor(() -> shown(home) instanceof SelectPartnerFragment);
        assertEquals("4.60", text(screen(home), R.id.noOfStars));
        click(home, R.id.closeStartTeam);
        bruno("POST", "team", "{\"driverId\":\"d1\",\"isPrimary\":true}");
        push("DRIVER_SEND_TEAM_REQUEST");
        waitFor(() -> shown(home) instanceof PartnershipFragment);
        assertEquals("4.60", text(screen(home), R.id.noOfStarsTeam));
    }

    /** The answer to a team request comes, failed, after the driver has closed the app. */
    @Test
    public void aTeamRequestErrorAfterLeavingIsQuiet() throws Exception {
        // Only paths ending in /team are held, so list and selection calls pass. The invitation
        // fails with 503 after home is gone.
        CountDownLatch answer = hold("team", 503);
        HomeActivity home = onlineHome();
        click(home, R.id.startTeamActionLayout);
        waitFor(() -> shown(home) instanceof DriverListFragment);
        RecyclerView list = home.findViewById(R.id.driverRecyclerView);
        waitFor(() -> list.getChildCount() == 1);
        list.getChildAt(0).performClick();
        waitFor(() -> shown(home) instanceof SelectPartnerFragment);
        click(home, R.id.startTeamFrameLayout);
        leave(home, answer);
    }

    /** A row bound again to a driver without a photo drops the previous driver's photo. */
    @Test
    public void aRecycledRowDropsThePreviousDriversPhoto() throws Exception {
        Gson gson = new Gson();
        // The first driver has a photo URL on the backend and the second has none.
        Driver ana = gson.fromJson("{\"firstName\":\"Ana\",\"lastName\":\"Gómez\",\"profilePicUrl\":\"" + backend.url() + "uploads/d1/ana.png\"}", Driver.class);
        Driver bruno = gson.fromJson("{\"firstName\":\"Bruno\",\"lastName\":\"Díaz\"}", Driver.class);
        HomeActivity home = seededHome(null, null, null);
        DriverAdapter adapter = new DriverAdapter(Arrays.asList(ana, bruno), home);
        // One holder is created and bound twice, as a recycled row is.
        DriverAdapter.DriverViewHolder row = adapter.onCreateViewHolder(new FrameLayout(home), 0);
        ImageView image = row.itemView.findViewById(R.id.image);
        adapter.onBindViewHolder(row, 0);
        // The wait ends once an 8-pixel-wide bitmap is in the view, which is what this check takes
        // as the first driver's photo.
        waitFor(() -> image.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 8);
        Drawable photo = image.getDrawable();
        adapter.onBindViewHolder(row, 1);
        idle(1000);
        // Reference inequality: binding the driver without a photo must replace the drawable left
        // from the first bind.
        assertTrue(image.getDrawable() != photo);
    }

    @Test
    public void aPushedTeamRequestIsAccepted() throws Exception {
        HomeActivity home = seededHome(null, null, null);
        // isPrimary in the partner's POST describes the partner. Here it is true, so this screen
        // shows d1 as secondary, and the partner's view of the team reports isPrimaryDriver true.
        bruno("POST", "team", "{\"driverId\":\"d1\",\"isPrimary\":true}");
        push("DRIVER_SEND_TEAM_REQUEST");
        waitFor(() -> shown(home) instanceof PartnershipFragment);
        assertEquals("Bruno Díaz", text(screen(home), R.id.nameOfDriverTeam));
        assertEquals("4.60", text(screen(home), R.id.noOfStarsTeam));
        assertEquals("Conductor secundario", text(screen(home), R.id.driverRole));
        // Accepting makes the team ONLINE on the server.
        click(home, R.id.acceptTeamLayout);
        waitFor(() -> shown(home) instanceof CallPartnerFragment);
        assertEquals("Ana, ahora estás en el equipo de Bruno.", text(screen(home), R.id.teamText));
        JsonObject team = bruno("GET", "team/current", null).getAsJsonObject("data").getAsJsonObject("team");
        assertEquals("ONLINE", team.getAsJsonObject("team").get("status").getAsString());
        assertTrue(team.get("isPrimaryDriver").getAsBoolean());
    }

    /** The answer to accept (an error, a lost connection) or reject comes after the driver has closed the app. */
    @Test
    public void anAcceptErrorAfterLeavingIsQuiet() throws Exception {
        CountDownLatch answer = hold("team/accept", 503);
        HomeActivity home = requestFromBruno();
        click(home, R.id.acceptTeamLayout);
        leave(home, answer);
    }

    @Test
    public void anAcceptOnALostConnectionAfterLeavingIsQuiet() throws Exception {
        // Status 0 makes the held call throw an IOException instead of answering.
        CountDownLatch answer = hold("team/accept", 0);
        HomeActivity home = requestFromBruno();
        click(home, R.id.acceptTeamLayout);
        leave(home, answer);
    }

    @Test
    public void aRejectErrorAfterLeavingIsQuiet() throws Exception {
        CountDownLatch answer = hold("team/reject", 503);
        HomeActivity home = requestFromBruno();
        click(home, R.id.rejectTeamLayout);
        leave(home, answer);
    }

    @Test
    public void thePrimaryDriversTeamRunsTheRideServiceUntilOffline() throws Exception {
        // With d1 primary, the ride service starts and Constants.SERVICE_NAME becomes RIDES. The
        // wait is needed because this happens after launch returns.
        HomeActivity home = seededHome("ONLINE", "d1", "d2");
        assertTrue(shown(home) instanceof CallPartnerFragment);
        assertEquals("¡Ana, ya formas equipo con Bruno! Buen viaje.", text(screen(home), R.id.teamText));
        waitFor(() -> "RIDES".equals(Constants.SERVICE_NAME));
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(RideStatusService.class.getName(), service.getComponent().getClassName());
        // The call button dials the partner's seeded number with ACTION_DIAL, which needs no call
        // permission.
        click(home, R.id.callPartnerLayout);
        Intent dial = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+573004445566", dial.getData().toString());
        // Going offline stops RideStatusService, sets isOnline false on the server and leaves the
        // partner with no team.
        click(home, R.id.goOfflineLayout);
        waitFor(() -> shown(home) instanceof GoOnlineFragment);
        assertEquals(RideStatusService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        assertFalse(backend.driver("3001112233").get("isOnline").getAsBoolean());
        assertFalse(bruno("GET", "team/current", null).getAsJsonObject("data").has("team"));
    }

    /** An empty stored first name still shows the team. */
    @Test
    public void theTeamShowsWithAnEmptyStoredFirstName() throws Exception {
        HomeActivity home = seededHome("ONLINE", "d1", "d2");
        // The fragment is captured before the push, so the wait needs a fresh call-partner screen
        // and not the one already shown.
        Fragment before = shown(home);
        // With an empty stored first name, only the partner's name is checked in the team text.
        SharedPref.putStr("firstName", "");
        push("DRIVER_ACCEPT_TEAM_REQUEST");
        waitFor(() -> shown(home) != before && shown(home) instanceof CallPartnerFragment);
        assertTrue(text(screen(home), R.id.teamText).contains("Bruno"));
    }

    /** Going offline fails on the server after the driver has closed the app. */
    @Test
    public void aGoOfflineErrorAfterLeavingIsQuiet() throws Exception {
        CountDownLatch answer = hold("go_offline", 503);
        HomeActivity home = seededHome("ONLINE", "d1", "d2");
        // The RIDES wait makes sure the primary's team is fully up before the go-offline call is
        // held.
        waitFor(() -> "RIDES".equals(Constants.SERVICE_NAME));
        click(home, R.id.goOfflineLayout);
        leave(home, answer);
    }

    /** The secondary's screen: no go offline, mode "stop", and no ride service, also when home resumes after the call. */
    @Test
    public void theSecondaryDriverNeverRunsTheRideService() throws Exception {
        // Primary d2 makes d1, the driver on this screen, the secondary.
        HomeActivity home = seededHome("ONLINE", "d2", "d1");
        assertTrue(shown(home) instanceof CallPartnerFragment);
        assertEquals("Ana, ahora estás en el equipo de Bruno.", text(screen(home), R.id.teamText));
        assertEquals(View.GONE, home.findViewById(R.id.goOfflineLayout).getVisibility());
        assertEquals("stop", Constants.SERVICE_NAME);
        Fragment before = shown(home);
        // Calling the partner and then pausing and resuming is how home runs after the dialer. A
        // new fragment instance shows home rebuilt the team screen on resume, and still no service
        // may start.
        click(home, R.id.callPartnerLayout);
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(home);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(home);
        waitFor(() -> shown(home) != before && shown(home) instanceof CallPartnerFragment);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    /** Ana, primary of an earlier team, joins Bruno's as its secondary: no ride service, also when home resumes. */
    @Test
    public void aFormerPrimaryTurnedSecondaryStartsNoRideService() throws Exception {
        // The first home runs a team as primary and then goes offline, which removes that team.
        // onlineHome then launches a second home through the go-online flow.
        HomeActivity before = seededHome("ONLINE", "d1", "d2");
        waitFor(() -> "RIDES".equals(Constants.SERVICE_NAME));
        click(before, R.id.goOfflineLayout);
        waitFor(() -> shown(before) instanceof GoOnlineFragment);
        HomeActivity home = onlineHome();
        bruno("POST", "team", "{\"driverId\":\"d1\",\"isPrimary\":true}");
        push("DRIVER_SEND_TEAM_REQUEST");
        waitFor(() -> shown(home) instanceof PartnershipFragment);
        click(home, R.id.acceptTeamLayout);
        waitFor(() -> shown(home) instanceof CallPartnerFragment);
        assertEquals("Ana, ahora estás en el equipo de Bruno.", text(screen(home), R.id.teamText));
        // Services started before, including the ride service of the first team, are cleared, so
        // only starts after the resume count.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        Fragment secondary = shown(home);
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(home);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(home);
        waitFor(() -> shown(home) != secondary && shown(home) instanceof CallPartnerFragment);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    /** Remaining time = expiry minus the server's time (its clock moved 4 min ahead of the device), shown mm:ss; at 0 it closes. */
    @Test
    public void theCountdownRunsOnServerTimeAndExpires() throws Exception {
        HomeActivity home = seededHome(null, null, null);
        bruno("POST", "team", "{\"driverId\":\"d1\",\"isPrimary\":false}");
        // The backend clock moves 4 minutes (240000 ms) ahead after the request is made. The diff
        // argument is therefore about a minute: the test accepts above 50 s and up to 60 s.
        backend.advance(240000);
        click(home, R.id.seeRequestActionLayout);
        waitFor(() -> shown(home) instanceof PartnershipFragment);
        assertEquals("Conductor principal", text(screen(home), R.id.driverRole));
        long diff = shown(home).getArguments().getLong("diff");
        assertTrue(diff > 50000 && diff <= 60000);
        TextView timer = home.findViewById(R.id.timerAcceptTeam);
        // After 1 s the mm:ss text reads 00:4x or 00:5x. After another 61 s the timer reads
        // Expirada and the screen is back on team actions.
        idle(1000);
        assertTrue(timer.getText().toString().matches("00:[45]\\d"));
        idle(61000);
        assertEquals("Expirada", timer.getText().toString());
        assertTrue(shown(home) instanceof TeamActionsFragment);
        // Moving the backend past expiry too removes the request on the server, so asking again
        // only toasts and stays put.
        backend.advance(61000);
        click(home, R.id.seeRequestActionLayout);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("No tienes solicitudes de equipo", ShadowToast.getTextOfLatestToast());
        assertTrue(shown(home) instanceof TeamActionsFragment);
    }

    @Test
    public void anOutgoingRequestShowsTheTeamOnceThePartnerAccepts() throws Exception {
        // A request d1 sent itself: the accept button is hidden and the role reads primary.
        HomeActivity home = seededHome("REQUESTED", "d1", "d1");
        assertTrue(shown(home) instanceof PartnershipFragment);
        assertEquals(View.GONE, home.findViewById(R.id.acceptTeamLayout).getVisibility());
        assertEquals("Conductor principal", text(screen(home), R.id.driverRole));
        Fragment pending = shown(home);
        // Refreshing while still pending rebuilds the same kind of screen, seen as a new fragment
        // instance.
        click(home, R.id.teamRequestLayout);
        waitFor(() -> shown(home) != pending);
        assertTrue(shown(home) instanceof PartnershipFragment);
        // Once the partner accepts t1, the same refresh leads to the call-partner screen.
        bruno("PUT", "team/accept", "{\"teamId\":\"t1\"}");
        click(home, R.id.teamRequestLayout);
        waitFor(() -> shown(home) instanceof CallPartnerFragment);
        assertEquals("¡Ana, ya formas equipo con Bruno! Buen viaje.", text(screen(home), R.id.teamText));
    }

    @Test
    public void aRejectionOnEitherSideReturnsToTeamActions() throws Exception {
        HomeActivity home = seededHome(null, null, null);
        bruno("POST", "team", "{\"driverId\":\"d1\",\"isPrimary\":true}");
        click(home, R.id.seeRequestActionLayout);
        waitFor(() -> shown(home) instanceof PartnershipFragment);
        // A local reject must remove the team the partner sees. Then the partner sends again and
        // withdraws with team/reject, and the reject push alone returns d1 to team actions.
        click(home, R.id.rejectTeamLayout);
        waitFor(() -> shown(home) instanceof TeamActionsFragment);
        assertFalse(bruno("GET", "team/current", null).getAsJsonObject("data").has("team"));
        bruno("POST", "team", "{\"driverId\":\"d1\",\"isPrimary\":true}");
        push("DRIVER_SEND_TEAM_REQUEST");
        waitFor(() -> shown(home) instanceof PartnershipFragment);
        bruno("PUT", "team/reject", "{\"teamId\":\"" + teamId() + "\"}");
        push("DRIVER_REJECT_TEAM_REQUEST");
        waitFor(() -> shown(home) instanceof TeamActionsFragment);
    }

    /** Ana goes online as the app does it: go online, the OTP sent to her phone, back home. */
    private static HomeActivity onlineHome() throws Exception {
        SharedPref.putStr("authKey", "tok-ana");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        HomeActivity home = launch();
        waitFor(() -> shown(home) instanceof GoOnlineFragment);
        click(home, R.id.goOnlineLayout);
        // Going online starts the OTP screen. Home is paused by hand while it is on top and
        // resumed after it finishes, so home runs its pause and resume callbacks as when covered
        // by another screen.
        waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(home);
        Activity otp = next(home);
        ((EditText) otp.findViewById(R.id.otpEdit)).setText(backend.otpFor("+573001112233"));
        // The OTP screen is given the code the backend sent to the +57 number.
        click(otp, R.id.verifyOtp);
        waitFor(otp::isFinishing);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(home);
        waitFor(() -> shown(home) instanceof TeamActionsFragment);
        return home;
    }

    /** Ana already online (the seed's shortcut), with a team t1 of the given status, primary driver and sender. */
    private static HomeActivity seededHome(String status, String primary, String sender) throws Exception {
        // Driver 0 is always marked online. With a non-null status, primary must be non-null too,
        // since it picks the secondary: primary d1 gives secondary d2, any other value gives d1.
        // Both seeded drivers then get teamId t1.
        seed(db -> {
            JsonArray drivers = db.getAsJsonArray("drivers");
            drivers.get(0).getAsJsonObject().addProperty("isOnline", true);
            if (status != null) {
                JsonObject team = new JsonObject();
                team.addProperty("_id", "t1");
                team.addProperty("primaryDriver", primary);
                team.addProperty("secondaryDriver", primary.equals("d1") ? "d2" : "d1");
                team.addProperty("status", status);
                team.addProperty("requestedBy", sender);
                team.addProperty("requestExpiryTimestamp", "+PT5M");
                db.getAsJsonArray("teams").add(team);
                drivers.get(0).getAsJsonObject().addProperty("teamId", "t1");
                drivers.get(1).getAsJsonObject().addProperty("teamId", "t1");
            }
        });
        SharedPref.putStr("authKey", "tok-ana");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        HomeActivity home = launch();
        // Which fragment shows depends on the seeded status, so any of the three ends the wait.
        waitFor(() -> shown(home) instanceof TeamActionsFragment || shown(home) instanceof PartnershipFragment
                || shown(home) instanceof CallPartnerFragment);
        return home;
    }

    /** Bruno's request to Ana, pushed to her screen. */
    private static HomeActivity requestFromBruno() throws Exception {
        // The partner POSTs as primary, then the push brings the request screen up for d1.
        HomeActivity home = seededHome(null, null, null);
        bruno("POST", "team", "{\"driverId\":\"d1\",\"isPrimary\":true}");
        push("DRIVER_SEND_TEAM_REQUEST");
        waitFor(() -> shown(home) instanceof PartnershipFragment);
        return home;
    }

    /** Ana's calls to the path wait for the latch (10 s at most), then fail with the status (0: the connection drops). Before launch. */
    private static CountDownLatch hold(String path, int status) throws Exception {
        CountDownLatch answer = new CountDownLatch(1);
        client("httpClient").addInterceptor(chain -> {
            // Matching is by path suffix: hold("team") holds /api/v1/driver/team but lets
            // /team/requests pass. Non-matching calls go on unchanged.
            if (!chain.request().url().encodedPath().endsWith("/" + path)) {
                return chain.proceed(chain.request());
            }
            try {
                // await returns after 10 s even without countDown, and the call then fails the
                // same way.
                answer.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // An interceptor may throw only IOException, so an interruption is wrapped in one.
                throw new IOException(e);
            }
            if (status == 0) {
                throw new IOException("connection lost");
            }
            // The synthetic response has an empty text body and the message Service Unavailable,
            // whatever the status.
            return new okhttp3.Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(status)
                    .message("Service Unavailable").body(ResponseBody.create("", MediaType.get("text/plain"))).build();
        });
        return answer;
    }

    /** The driver closes the app with back (Android then takes home down), and only then the held call answers. */
    private static void leave(HomeActivity home, CountDownLatch answer) {
        // The latest dialog, taken before back, is the loader shown for the held call.
        Dialog loading = ShadowDialog.getLatestDialog();
        home.onBackPressed();
        assertTrue(home.isFinishing());
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // Pause, stop and destroy run by hand after the finish, so the held answer reaches an
        // already destroyed activity.
        instrumentation.callActivityOnPause(home);
        instrumentation.callActivityOnStop(home);
        instrumentation.callActivityOnDestroy(home);
        answer.countDown();
        // Releasing the call and seeing the loader close is the whole check. Any crash on the late
        // answer fails the test.
        waitFor(() -> !loading.isShowing());
    }

    /**
     * Reads the _id of the team in the partner's current request.
     */
    private static String teamId() throws Exception {
        return bruno("GET", "team/requests", null).getAsJsonObject("data").getAsJsonObject("requests")
                .getAsJsonObject("team").get("_id").getAsString();
    }

    private static View screen(HomeActivity home) {
        return home.findViewById(R.id.container);
    }

    /** A push as the messaging host delivers it to the app's service. */
    private static void push(String action) {
        // Only push_action and body are set, and each call builds a fresh service instance. No
        // idle follows, so callers wait for the effect themselves.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage.Builder("app").addData("push_action", action).addData("body", action).build());
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void click(Activity activity, int id) {
        // performClick returns true only when a click listener ran, so the assert catches views
        // with no handler.
        assertTrue(activity.findViewById(id).performClick());
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static Fragment shown(HomeActivity home) {
        // The fragment now in the home container, or null.
        return home.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** The partner's own call, as his app makes it. */
    private static JsonObject bruno(String method, String path, String body) throws Exception {
        // Paths sit under api/v1/driver/ and are sent with the partner's token. A body, when
        // given, is written as UTF-8 JSON. getInputStream throws on an error status, so any
        // failing partner call fails the test.
        HttpURLConnection c = (HttpURLConnection) new URL(backend.url() + "api/v1/driver/" + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Authorization", "tok-bruno");
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }
}
