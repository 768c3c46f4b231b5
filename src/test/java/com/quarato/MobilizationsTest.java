/*
 * Drives the mobilization screens end to end under Robolectric against the backend. Each test
 * seeds data, opens My mobilizations from the home drawer and taps through views, dialogs and
 * started activities, then checks what the backend stored and what the screens show. Started
 * activities do not run by themselves. Helpers take each started intent, build the target activity
 * from it and hand results back with receiveResult, so taps and hand-backs follow the app's own
 * order. An HTTP interceptor installed before each test can fail uploads or a chosen path. Static
 * fields share that switch and the list's controller between tests and helpers.
 */
package com.quarato;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.AutocompleteActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quarato.api.local_db.DBHandler;
import com.quarato.api.local_db.models.MobPendingImages;
import com.quarato.home.HomeActivity;
import com.quarato.home.fragment.TeamActionsFragment;
import com.quarato.mobilizations.activity.CameraActivity;
import com.quarato.mobilizations.activity.MobilizationDetailActivity;
import com.quarato.mobilizations.activity.MobilizationNewsActivity;
import com.quarato.mobilizations.activity.MobilizationTakePhotographyActivity;
import com.quarato.mobilizations.activity.MyMobilizationsActivity;
import com.quarato.mobilizations.activity.PhotoDetailActivity;
import com.quarato.mobilizations.activity.create.CreateMobilizationActivity;
import com.quarato.mobilizations.models.Mobilizations;
import com.quarato.signup.activity.TermsOfUseActivity;
import com.tsongkha.spinnerdatepicker.DatePickerDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Mobilizations (jobs 27-33), from the home drawer as the driver runs them. */
public class MobilizationsTest extends AppTest {
    /**
     * Controller of the list built by the last opened() call. Tests use it to pause, resume, stop
     * and restart that same activity instance.
     */
    static ActivityController<MyMobilizationsActivity> listing;

    /** While set, photo uploads fail as when the network drops; failFirst fails that many upload attempts. */
    static volatile boolean offline;
    /**
     * Compared against the running upload count. With 3, upload attempts 1 to 3 throw and attempt
     * 4 goes through.
     */
    static volatile int failFirst;
    /** While set, calls to the path that ends with it fail as when the network drops. */
    static volatile String down;
    /**
     * Counts only requests whose path ends in /upload. For other paths the && stops before
     * incrementAndGet runs.
     */
    static final AtomicInteger uploads = new AtomicInteger();

    @Before
    public void noMobilizationOpenAndTheNetworkUp() throws Exception {
        // Clears the app-wide selected mobilization, a static that would otherwise carry over from
        // the previous test in the same JVM.
        Constants.selectedMobilizationToDetail = new Mobilizations();
        offline = false;
        failFirst = 0;
        down = null;
        uploads.set(0);
        // The volatile flags are read on every request, so a test can flip offline or down halfway
        // through a flow and the next call sees it. For example, a down value of
        // "mobilization_tac/accept" fails only requests whose path ends with that text.
        client("newHttpClient").addInterceptor(chain -> {
            String path = chain.request().url().encodedPath();
            // && binds tighter than ||. The condition is therefore: an upload within failFirst or
            // while offline, or a path ending with down when down is set.
            if (path.endsWith("/upload") && (uploads.incrementAndGet() <= failFirst || offline) || down != null && path.endsWith(down)) {
                throw new IOException("network down");
            }
            return chain.proceed(chain.request());
        });
    }

    @Test
    public void job27TermsThenTheListOnCourseFirstAcceptRefreshAndNavigation() throws Exception {
        // Visit 103 is seeded as on course, which makes the list sort it first.
        MyMobilizationsActivity list = list(db -> mob(db, 103).addProperty("status", "ONCOURSE"));
        // The carrier name set on the device is expected back in the acceptance the server
        // records.
        shadowOf((TelephonyManager) list.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperatorName("Claro");
        Intent terms = started(list, TermsOfUseActivity.class);
        assertEquals("mobilizations_terms", terms.getStringExtra("title"));
        // The terms URL carries the terms id 3, and the acceptance recorded below is checked for
        // that same id.
        assertEquals(backend.url() + "terms/mobilizations-3.html", terms.getStringExtra("url"));
        // The terms page is built from the captured intent, since a started activity is not
        // launched on its own here.
        Activity page = Robolectric.buildActivity(TermsOfUseActivity.class, terms).setup().get();
        click(page, R.id.acceptTermsOfUseButton);
        yes();
        // Handing the page's result code and intent back to the list sends the acceptance and then
        // loads the rows.
        shadowOf(list).receiveResult(terms, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        waitFor(() -> rows(list).getAdapter().getItemCount() == 4);
        JsonObject accepted = backend.driver("3001112233").getAsJsonObject("acceptedTerms");
        assertEquals(3, accepted.get("id").getAsInt());
        assertEquals("Claro", accepted.get("carrier").getAsString());
        List<String> mine = new ArrayList<>();
        // Collects every non-loopback address of this machine. The origin_ip the server recorded
        // must be one of them, since the app's request comes from here.
        for (NetworkInterface i : Collections.list(NetworkInterface.getNetworkInterfaces()))
            for (InetAddress a : Collections.list(i.getInetAddresses())) if (!a.isLoopbackAddress()) mine.add(a.getHostAddress());
        assertTrue(accepted.get("origin_ip").getAsString(), mine.contains(accepted.get("origin_ip").getAsString()));

        // On course first (103), then the server's order; 101 and 104 wait for the driver's accept.
        assertEquals("XYZ987 ABC123  DEF456", plates(list));
        // Only the first row, the on-course one, shows the on-course label and the details link.
        assertEquals(View.VISIBLE, find(row(list, 0), R.id.onCourseTextView).getVisibility());
        assertEquals(View.VISIBLE, find(row(list, 0), R.id.seeDetailsLayout).getVisibility());
        // Accepts the second row. The wait passes once the first row reads ABC123 and offers its
        // details.
        click(row(list, 1), R.id.startMobilizationLayout);
        waitFor(() -> find(row(list, 0), R.id.seeDetailsLayout).getVisibility() == View.VISIBLE
                && text(row(list, 0), R.id.carNumberMyMobilizations).equals("ABC123"));
        assertEquals(View.GONE, find(row(list, 0), R.id.startMobilizationLayout).getVisibility());

        // Bruno took 104 first: Ana's accept gets 406, the server's message and the row goes.
        assertEquals(200, bruno("POST", "mobile/api/v1/driver/104/accept-mobilization"));
        click(row(list, 3), R.id.startMobilizationLayout);
        waitFor(() -> rows(list).getAdapter().getItemCount() == 3);
        assertEquals("Esta movilización ya fue tomada", message());

        // Closes the refusal message before the refresh.
        yes();
        // After the pull the list has three rows. The trailing space is the last row, whose plate
        // text is empty.
        pull(list, R.id.swipeContainer);
        waitFor(() -> plates(list).equals("XYZ987 ABC123 "));
        // The navigation intents are expected to carry the first row's origin and then its
        // destination, and the map link carries both as saddr and daddr.
        click(row(list, 0), R.id.navToOrigin);
        Intent nav = shadowOf(list).getNextStartedActivity();
        assertEquals("google.navigation:q=4.638,-74.115", nav.getDataString());
        assertEquals("com.google.android.apps.maps", nav.getPackage());
        click(row(list, 0), R.id.navToDestination);
        assertEquals("google.navigation:q=4.759,-74.16", shadowOf(list).getNextStartedActivity().getDataString());
        click(row(list, 0), R.id.showInGmaps);
        assertEquals("http://maps.google.com/maps?saddr=4.638,-74.115&daddr=4.759,-74.16", shadowOf(list).getNextStartedActivity().getDataString());
    }

    @Test
    public void deniedPhonePermissionsAreAskedOnceAndAFailedTermsAcceptClosesTheLoading() throws Exception {
        // opened rather than list, so the permission request stays unanswered and the test can
        // deny it.
        MyMobilizationsActivity list = opened(db -> { });
        ShadowActivity.PermissionsRequest asked = shadowOf(list).getLastRequestedPermission();
        int denied = PackageManager.PERMISSION_DENIED;
        // Denies all three requested permissions under request code 100, the code opened() asserts
        // the screen asked with.
        list.onRequestPermissionsResult(100, asked.requestedPermissions, new int[]{denied, denied, denied});
        // Pause and resume run the screen's resume path again. The same request object still being
        // the last one proves no second prompt was made.
        listing.pause().resume();
        assertSame(asked, shadowOf(list).getLastRequestedPermission());

        // Granted later in the settings: the terms open, and their acceptance fails to go out.
        shadowOf(list.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // With the permission granted in settings, the next resume opens the terms.
        listing.pause().resume();
        Intent terms = started(list, TermsOfUseActivity.class);
        // From here the interceptor makes the acceptance request throw IOException.
        down = "mobilization_tac/accept";
        shadowOf(list).receiveResult(terms, Activity.RESULT_OK, new Intent());
        // The loading dialog must close even though the acceptance failed, leaving the empty-list
        // view on screen.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(View.VISIBLE, find(list, R.id.noMyMobilizationsAvailable).getVisibility());
    }

    @Test
    public void job28DetailRegistersThePlateFailsWithAPhotoAndOpensTheEditor() throws Exception {
        // The driver has already accepted the current terms, so the four rows load without a terms
        // screen.
        MyMobilizationsActivity list = loaded(db -> { });
        // Row 1 is visit 102, the one without a plate. Its stored fields are checked below.
        MobilizationDetailActivity detail = detail(list, 1);
        assertEquals("Northwind Ltda.", text(detail, R.id.nameMobilizationUserTextView));
        assertEquals("Planta Siberia, Cota", text(detail, R.id.endAddressTextView));
        assertEquals("Vehículo nuevo, sin placa registrada", text(detail, R.id.mobilizationsObservationsDetail));
        assertEquals("Registrar placa", text(detail, R.id.carNumberMobilizationDetail));

        click(detail, R.id.carNumberMobilizationDetail);
        Dialog plate = ShadowDialog.getLatestDialog();
        // Five characters are refused with the length message. The six-character lowercase plate
        // then goes through.
        type(plate, R.id.plateTextField, "KLM12");
        click(plate, R.id.confirmPlateButton);
        assertEquals("La placa debe tener 6 caracteres", message());
        yes();
        type(plate, R.id.plateTextField, "klm123");
        click(plate, R.id.confirmPlateButton);
        waitFor(() -> text(detail, R.id.carNumberMobilizationDetail).equals("klm123"));
        // The screen shows the plate as typed, while the server stores it upper-cased.
        assertEquals("KLM123", stored(102, "vehicle"));
        // Once the plate is registered, the field no longer takes taps.
        assertTrue(!find(detail, R.id.carNumberMobilizationDetail).hasOnClickListeners());

        click(detail, R.id.editIcon);
        // The editor is started with the visit id as its "id" extra.
        assertEquals(102, started(detail, CreateMobilizationActivity.class).getIntExtra("id", 0));

        // The failure dialog takes one photo through its own camera button, and its grid then
        // holds one item.
        click(detail, R.id.failed_status_button);
        Dialog failed = ShadowDialog.getLatestDialog();
        click(failed, R.id.cameraPhotoModalButton);
        byte[] jpeg = shoot(detail);
        assertEquals(1, ((GridView) failed.findViewById(R.id.gridView)).getAdapter().getCount());
        // Capitalised "Confirmar" is accepted here. The retry test accepts lowercase "confirmar"
        // and refuses "no".
        type(failed, R.id.confirmTextField, "Confirmar");
        click(failed, R.id.confirmFailedButton);
        // The detail closes once the status is saved. The photo is awaited separately because its
        // upload lands afterwards.
        waitFor(detail::isFinishing);
        assertEquals("FAILED", stored(102, "status"));
        waitFor(() -> files(102, 0).size() == 1);
        // The first news item of 102 is the failure record, and its only file must match the shot
        // JPEG byte for byte.
        JsonObject news = backend.news(102).get(0).getAsJsonObject();
        assertEquals("FAIL", news.getAsJsonObject("type").get("code").getAsString());
        assertArrayEquals(jpeg, backend.file(news.getAsJsonArray("files").get(0).getAsString()));
        // Handing the detail's result back makes the list reload. The failed visit 102 leaves, so
        // three plated rows remain.
        back(list, detail);
        waitFor(() -> plates(list).equals("ABC123 XYZ987 DEF456"));
    }

    @Test
    public void job29CreateFromCompaniesPlacesDateAndHourThenEdit() throws Exception {
        MyMobilizationsActivity list = loaded(db -> { });
        // The list is paused and stopped as it would be behind the new screen. It is restarted
        // further down to reload.
        click(list, R.id.createMobilizationButton);
        listing.pause().stop();
        CreateMobilizationActivity create = Robolectric.buildActivity(CreateMobilizationActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        Spinner companies = create.findViewById(R.id.enterpriseSpinner);
        // Waits for the companies from the server. Positions 1 and 2 are the two companies these
        // tests pick.
        waitFor(() -> companies.getCount() == 3);
        assertEquals("Acme", companies.getItemAtPosition(1).toString());
        // Creating with nothing filled in shows the incomplete-fields toast.
        click(create, R.id.create_button);
        assertEquals("Completa todos los campos de la novedad", ShadowToast.getTextOfLatestToast());
        // Picking a company loads its cost centers into the second spinner.
        choose(companies, 1);
        Spinner centers = create.findViewById(R.id.costCenterSpinner);
        waitFor(() -> centers.getCount() == 3);
        choose(centers, 2);
        place(create, R.id.originText, "Calle 13 # 68-40, Bogotá", 4.638, -74.115);
        place(create, R.id.endText, "Autopista Medellín km 3, Siberia, Cota", 4.759, -74.16);
        // Long addresses are cut to 30 characters plus three dots: "Autopista Medellín km 3,
        // Siber" is exactly 30 characters.
        assertEquals("Autopista Medellín km 3, Siber...", text(create, R.id.endText));
        // Next year, so the picked date is always in the future.
        int year = LocalDate.now().getYear() + 1;
        click(create, R.id.dateOfMobilization);
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getDatePicker().updateDate(year, 0, 31);
        yes();
        assertEquals("31/1/" + year, text(create, R.id.dateOfMobilization));
        Spinner hours = create.findViewById(R.id.hourSpinner);
        // Position 30 reads 03:00, and the stored instant is checked below against 15:00 local on
        // that day.
        assertTrue(hours.getItemAtPosition(30).toString().startsWith("03:00"));
        choose(hours, 30);
        EditText plate = create.findViewById(R.id.plateTextField);
        // Four characters are refused. The six-character lowercase plate is then stored
        // upper-cased as GH456X.
        plate.setText("GH45");
        click(create, R.id.create_button);
        assertEquals("La placa no es válida", ShadowToast.getTextOfLatestToast());
        plate.setText("gh456x");
        type(create, R.id.observationsTextField, "Llaves en portería");
        click(create, R.id.create_button);
        waitFor(create::isFinishing);
        // The new visit gets id 105 on the server, after the four seeded ones.
        JsonObject m = backend.mobilization(105);
        assertEquals("900123456", m.getAsJsonObject("company").get("nit").getAsString());
        assertEquals("Ventas", m.get("costCenterName").getAsString());
        assertEquals("Calle 13 # 68-40, Bogotá", m.get("originAddress").getAsString());
        assertEquals(-74.16, m.get("destinationLon").getAsDouble(), 1e-9);
        assertEquals("GH456X", m.get("vehicle").getAsString());
        // Compared to the minute in the JVM's default zone, so the stored instant must equal 15:00
        // local on 31 January.
        assertEquals(LocalDateTime.of(year, 1, 31, 15, 0).atZone(ZoneId.systemDefault()).toInstant(),
                Instant.parse(m.get("mobilizationDatetime").getAsString()).truncatedTo(ChronoUnit.MINUTES));
        // Restarting the stopped list reloads it, and it now has five rows including the new
        // visit.
        listing.restart().start().resume();
        waitFor(() -> rows(list).getAdapter().getItemCount() == 5);

        // Row 2 is visit 103, plate XYZ987. Its editor comes prefilled from the server.
        MobilizationDetailActivity detail = detail(list, 2);
        click(detail, R.id.editIcon);
        CreateMobilizationActivity edit = open(CreateMobilizationActivity.class, detail);
        // The cost center reselects position 2 only after the centers load, hence the wait.
        waitFor(() -> ((Spinner) edit.findViewById(R.id.costCenterSpinner)).getSelectedItemPosition() == 2);
        assertEquals("XYZ987", ((EditText) edit.findViewById(R.id.plateTextField)).getText().toString());
        type(edit, R.id.plateTextField, "XYZ988");
        click(edit, R.id.create_button);
        waitFor(edit::isFinishing);
        assertEquals("XYZ988", stored(103, "vehicle"));
        // Handing the editor's result back to the detail makes it show the new plate.
        back(detail, edit);
        assertEquals("XYZ988", text(detail, R.id.carNumberMobilizationDetail));
    }

    /** A device whose geocoder service is down: an address lookup fails as Android's does. */
    @Implements(Geocoder.class)
    public static class GeocoderDown {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
            throw new IOException("Service not Available");
        }
    }

    @Test
    @Config(shadows = GeocoderDown.class)
    public void createWithTheGeocoderDownGpsOffOnACompanyPickAndACompanyWithoutCostCenters() throws Exception {
        // Pins the zone so local times map to a known UTC offset. 21:00 on 31 January in Bogotá,
        // UTC-5, is 02:00 UTC on 1 February. The zone is reset after the test.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Bogota")); // a driver's phone in Colombia
        MyMobilizationsActivity list = loaded(db -> { });
        click(list, R.id.createMobilizationButton);
        CreateMobilizationActivity create = open(CreateMobilizationActivity.class, list);
        Spinner companies = create.findViewById(R.id.enterpriseSpinner);
        Spinner centers = create.findViewById(R.id.costCenterSpinner);
        waitFor(() -> companies.getCount() == 3);
        LocationManager gps = (LocationManager) create.getSystemService(Context.LOCATION_SERVICE);
        // With GPS off, picking a company shows a loading dialog with the GPS-off message. Its
        // try-again button only closes it.
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        choose(companies, 2);
        Dialog loading = ShadowDialog.getLatestDialog();
        assertEquals("El GPS está apagado. Actívalo para continuar.", text(loading.getWindow().getDecorView(), R.id.loadingMessage));
        click(loading, R.id.try_again_btn);
        assertTrue(!loading.isShowing());
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        // Acme's "Ventas", then Northwind, which has no cost centers.
        choose(companies, 1);
        // The first company's cost centers load, and position 2 is picked.
        waitFor(() -> centers.getCount() == 3);
        choose(centers, 2);
        choose(companies, 2);
        // The second company has no cost centers and the spinner hides. The stored costCenterName
        // is then empty, so the earlier pick is not carried over.
        waitFor(() -> centers.getVisibility() == View.GONE);
        // Both address fields get the same place from the search result. The end field shows that
        // place's address even though the device geocoder is down.
        for (int field : new int[]{R.id.originText, R.id.endText}) {
            click(create, field);
            shadowOf(create).receiveResult(started(create, AutocompleteActivity.class), Activity.RESULT_OK,
                    new Intent().putExtra("place", new Place("Calle 13 # 68-40, Bogotá", new LatLng(4.638, -74.115))));
        }
        assertEquals("Calle 13 # 68-40, Bogotá", text(create, R.id.endText));
        int year = LocalDate.now().getYear() + 1;
        click(create, R.id.dateOfMobilization);
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getDatePicker().updateDate(year, 0, 31);
        yes();
        // Position 42. The stored time is expected at 21:00 local on the picked day.
        choose(create.findViewById(R.id.hourSpinner), 42);
        type(create, R.id.plateTextField, "GH456X");

        // A first tap with the GPS off, the second once it is on.
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // The first tap with GPS off brings up the dialog, and try again only closes it. The
        // second tap, with GPS on, creates the visit.
        click(create, R.id.create_button);
        click(ShadowDialog.getLatestDialog(), R.id.try_again_btn);
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        click(create, R.id.create_button);
        waitFor(create::isFinishing);
        // The second company's NIT identifies which company was stored.
        assertEquals("800987654", backend.mobilization(105).getAsJsonObject("company").get("nit").getAsString());
        assertEquals("", stored(105, "costCenterName"));
        assertEquals(LocalDateTime.of(year, 1, 31, 21, 0).atZone(ZoneId.of("America/Bogota")).toInstant(),
                Instant.parse(stored(105, "mobilizationDatetime")).truncatedTo(ChronoUnit.MINUTES));
    }

    @Test
    public void job30StartWithAPhotoAndTheLocationThenFinishWithSixPhotos() throws Exception {
        MyMobilizationsActivity list = loaded(db -> { });
        // Row 2 is visit 103, not yet started.
        MobilizationDetailActivity detail = detail(list, 2);
        click(detail, R.id.change_status_button);
        // photos also feeds the screen a GPS fix at 4.70, -74.05, which the start news item must
        // carry as its location.
        MobilizationTakePhotographyActivity start = photos(detail);
        // Starting without any photo is refused with a message.
        click(start, R.id.start_mobilization_button);
        assertEquals("Toma al menos una foto", message());
        yes();
        click(start, R.id.take_photo_btn);
        byte[] jpeg = shoot(start);
        type(start, R.id.mobilizationsObservations, "Sale con tanque lleno");
        click(start, R.id.start_mobilization_button);
        // This yes confirms the start. The earlier one only closed the no-photo message.
        yes();
        waitFor(start::isFinishing);
        JsonObject news = backend.news(103).get(0).getAsJsonObject();
        assertEquals("ONCOURSE", stored(103, "status"));
        assertEquals("START_MOBILIZATION", news.getAsJsonObject("type").get("code").getAsString());
        assertEquals("Sale con tanque lleno", news.get("detail").getAsString());
        assertEquals(4.70, news.getAsJsonObject("location").get("lat").getAsDouble(), 1e-9);
        assertEquals(-74.05, news.getAsJsonObject("location").get("lon").getAsDouble(), 1e-9);
        // The start record is news item 0 of 103. Its single file arrives after the screen has
        // already closed.
        waitFor(() -> files(103, 0).size() == 1);
        assertArrayEquals(jpeg, file(103, 0, 0));
        back(detail, start);
        // After the hand-back the detail switches to the on-course state: new title and button
        // text, and the failed button is hidden.
        assertEquals("Servicio en curso", text(detail, R.id.toolbar_title));
        assertEquals("Finalizar movilización", text(detail, R.id.change_status_button));
        assertEquals(View.GONE, find(detail, R.id.failed_status_button).getVisibility());

        click(detail, R.id.change_status_button);
        MobilizationTakePhotographyActivity finish = photos(detail);
        assertEquals("Finalizar movilización", text(finish, R.id.start_mobilization_button));
        // Six photos. After the sixth the take-photo button hides, so the finish screen takes no
        // more than six.
        for (int i = 0; i < 6; i++) {
            click(finish, R.id.take_photo_btn);
            shoot(finish);
        }
        assertEquals(View.GONE, find(finish, R.id.take_photo_btn).getVisibility());
        click(finish, R.id.start_mobilization_button);
        yes();
        waitFor(finish::isFinishing);
        assertEquals("FINISHED", stored(103, "status"));
        // The finish record is news item 1, after the start record at 0, and holds all six files.
        waitFor(() -> files(103, 1).size() == 6);
        back(detail, finish);
        // The success message appears on the detail once the finish screen's result is handed
        // back.
        assertEquals("Viaje finalizado con éxito", message());
        yes();
        back(list, detail);
        // The finished visit 103 leaves the list, leaving the other three rows.
        waitFor(() -> plates(list).equals("ABC123  DEF456"));
    }

    @Test
    public void job31NewsListAndANewsItemWithTwoPhotos() throws Exception {
        MyMobilizationsActivity list = loaded(db -> {
            mob(db, 103).addProperty("status", "ONCOURSE");
            // Seeds one news item for 103 straight into the backend data, so the news list starts
            // with one row.
            db.getAsJsonArray("news").add(JsonParser.parseString("{id:1,mobilizationId:103,value:12000,detail:'Peaje Siberia',"
                    + "type:{code:'TOLL ',description:'Peaje'},creationDate:'2026-03-05T19:30:00.000Z',files:[]}"));
        });
        MobilizationDetailActivity detail = detail(list, 0);
        click(detail, R.id.create_new_button);
        MobilizationNewsActivity news = open(MobilizationNewsActivity.class, detail);
        RecyclerView items = news.findViewById(R.id.recyclerViewMobilizationNews);
        waitFor(() -> items.getChildCount() == 1);
        assertEquals("$ 12000 ", text(items.getChildAt(0), R.id.newItemValue));
        assertEquals("Peaje Siberia", text(items.getChildAt(0), R.id.newItemDetail));
        assertEquals("Peaje", text(items.getChildAt(0), R.id.newItemType));

        click(news, R.id.createNewButton);
        Dialog form = ShadowDialog.getLatestDialog();
        // Submitting an empty form shows the incomplete-fields toast, and the form stays open.
        click(form, R.id.dialogCreateNewButton);
        assertEquals("Completa todos los campos de la novedad", ShadowToast.getTextOfLatestToast());
        // Type position 3 is shown as the parking payment type. Its code is checked below with the
        // trailing space the server keeps.
        choose(form.findViewById(R.id.newTypeSpinner), 3);
        type(form, R.id.newValue, "8000");
        type(form, R.id.newDetail, "Parqueadero centro");
        List<byte[]> taken = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            // Two photos. The upload button hides after the second, so a news item takes at most
            // two.
            click(form, R.id.uploadImagesButton);
            taken.add(shoot(news));
        }
        assertEquals(View.GONE, find(form, R.id.uploadImagesButton).getVisibility());
        click(form, R.id.dialogCreateNewButton);
        // The new item is listed first, above the seeded one.
        waitFor(() -> items.getChildCount() == 2 && text(items.getChildAt(0), R.id.newItemDetail).equals("Parqueadero centro"));
        assertEquals("Pago de parqueadero", text(items.getChildAt(0), R.id.newItemType));
        // The new item is news item 1 of 103, after the seeded item 0, and carries both photos.
        waitFor(() -> files(103, 1).size() == 2);
        JsonObject made = backend.news(103).get(1).getAsJsonObject();
        assertEquals(8000, made.get("value").getAsInt());
        assertEquals("PARQUEO ", made.getAsJsonObject("type").get("code").getAsString());
        // Files are stored in the order the photos were taken.
        for (int i = 0; i < 2; i++) assertArrayEquals(taken.get(i), backend.file(made.getAsJsonArray("files").get(i).getAsString()));
    }

    @Test
    public void twoNewsItemsOfAVisitEachReachTheServerWithTheirOwnPhotos() throws Exception {
        // The news screen of on-course visit 103, with no news seeded.
        MobilizationNewsActivity news = visitNews();
        List<byte[]> taken = new ArrayList<>();
        for (int n = 0; n < 2; n++) {
            click(news, R.id.createNewButton);
            Dialog form = ShadowDialog.getLatestDialog();
            // Values 8000 and then 8001 for the two items.
            type(form, R.id.newValue, "800" + n);
            for (int i = 0; i < 2; i++) {
                click(form, R.id.uploadImagesButton);
                taken.add(shoot(news));
                // The grid grows by one per photo. The upload button shows after the first photo
                // and hides after the second.
                assertEquals(i + 1, ((GridView) find(form, R.id.gridView)).getCount());
                assertEquals(i == 0 ? View.VISIBLE : View.GONE, find(form, R.id.uploadImagesButton).getVisibility());
            }
            // The first item's photos go up while the second item's form fills, and its upload task ends.
            if (n == 1) waitFor(() -> files(103, 0).size() == 2 && uploaded(news));
            // Submits the item and waits for its form to close before the next one opens.
            click(form, R.id.dialogCreateNewButton);
            waitFor(() -> !form.isShowing());
        }
        waitFor(() -> files(103, 1).size() == 2);
        // i / 2 picks the news item and i % 2 the photo within it. For example, i = 3 is item 1,
        // photo 1.
        for (int i = 0; i < 4; i++) assertArrayEquals(taken.get(i), file(103, i / 2, i % 2));
    }

    @Test
    public void aFirstNewsItemShowsTheListAndAValueTooLargeForAnIntegerIsRefused() throws Exception {
        MobilizationNewsActivity news = visitNews();
        RecyclerView items = news.findViewById(R.id.recyclerViewMobilizationNews);
        // With no news yet, the empty-state view shows.
        waitFor(() -> find(news, R.id.noNewsAvailable).getVisibility() == View.VISIBLE);
        click(news, R.id.createNewButton);
        Dialog form = ShadowDialog.getLatestDialog();
        // 99999999999 exceeds Integer.MAX_VALUE (2147483647), so the form is refused with the
        // incomplete-fields toast.
        type(form, R.id.newValue, "99999999999");
        click(form, R.id.dialogCreateNewButton);
        assertEquals("Completa todos los campos de la novedad", ShadowToast.getTextOfLatestToast());
        // The form stays up, while the latest dialog, one opened after it, is closed again.
        assertTrue(form.isShowing() && !ShadowDialog.getLatestDialog().isShowing());
        type(form, R.id.newValue, "8000");
        click(form, R.id.dialogCreateNewButton);
        waitFor(() -> !form.isShowing());
        // After the first item, the list shows and the empty-state view hides.
        assertEquals(View.VISIBLE, items.getVisibility());
        assertEquals(View.GONE, find(news, R.id.noNewsAvailable).getVisibility());
        waitFor(() -> items.getChildCount() == 1);
    }

    @Test
    public void job32AGridPhotoOpensItsPreviewAndDeleteDropsItFromTheGridAndTheUpload() throws Exception {
        MyMobilizationsActivity list = loaded(db -> { });
        // Row 2 is visit 103, started here with two photos.
        MobilizationDetailActivity detail = detail(list, 2);
        click(detail, R.id.change_status_button);
        MobilizationTakePhotographyActivity start = photos(detail);
        List<byte[]> taken = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            click(start, R.id.take_photo_btn);
            taken.add(shoot(start));
        }
        GridView grid = start.findViewById(R.id.gridView1);
        // Builds grid item 0's view before the click, so its bitmap can be compared with the
        // preview's.
        Object first = grid.getAdapter().getView(0, null, grid);
        grid.performItemClick(null, 0, 0);
        PhotoDetailActivity preview = open(PhotoDetailActivity.class, start);
        assertEquals(((BitmapDrawable) ((ImageView) first).getDrawable()).getBitmap(),
                ((BitmapDrawable) ((ImageView) preview.findViewById(R.id.image)).getDrawable()).getBitmap());
        // The preview's action button asks before deleting the photo.
        click(preview, R.id.action_button);
        assertEquals("¿Quieres eliminar esta foto?", message());
        yes();
        back(start, preview);
        // Handing the preview's result back leaves one photo in the grid. The upload then carries
        // only the second photo taken.
        assertEquals(1, grid.getAdapter().getCount());
        click(start, R.id.start_mobilization_button);
        yes();
        waitFor(() -> files(103, 0).size() == 1);
        assertArrayEquals(taken.get(1), file(103, 0, 0));
    }

    @Test
    public void job33APhotoWhoseUploadFailsIsQueuedAndTheDetailIconSendsIt() throws Exception {
        MyMobilizationsActivity list = loaded(db -> { });
        MobilizationDetailActivity detail = detail(list, 2);
        click(detail, R.id.change_status_button);
        MobilizationTakePhotographyActivity start = photos(detail);
        click(start, R.id.take_photo_btn);
        byte[] jpeg = shoot(start);
        // Uploads now throw. The start news item is still created on the server.
        offline = true;
        click(start, R.id.start_mobilization_button);
        yes();
        // The app's local queue of photos not yet sent. The wait passes once it holds an entry.
        DBHandler queue = new DBHandler(start);
        waitFor(queue::getIfExistPendingImages);
        MobPendingImages queued = queue.getPendingImagesToSend().get(0);
        // The queued entry is keyed by the id of the news item it belongs to.
        assertEquals(backend.news(103).get(0).getAsJsonObject().get("id").getAsInt(), queued.getMobId());
        // The queued route points to a file that holds the photo's bytes.
        assertArrayEquals(jpeg, Files.readAllBytes(Paths.get(queued.getRoute())));
        back(detail, start);
        ImageView icon = detail.findViewById(R.id.editIcon);
        // While the queue holds photos, the detail's edit icon shows and sends them when tapped.
        assertEquals(View.VISIBLE, icon.getVisibility());
        offline = false;
        // With the network back, the tap sends the queued photo and empties the queue.
        icon.performClick();
        waitFor(() -> message().equals("Las fotos pendientes se enviaron"));
        assertEquals(View.GONE, icon.getVisibility());
        assertTrue(queue.getPendingImagesToSend().isEmpty());
        assertArrayEquals(jpeg, file(103, 0, 0));
    }

    @Test
    public void uploadsRetryThreeTimesThenQueueAndAFailedSyncKeepsTheQueue() throws Exception {
        MyMobilizationsActivity list = loaded(db -> mob(db, 103).addProperty("status", "ONCOURSE"));
        MobilizationDetailActivity failing = detail(list, 2);
        // A failure for visit 102 with two photos. The camera button hides after the second.
        click(failing, R.id.failed_status_button);
        Dialog form = ShadowDialog.getLatestDialog();
        List<byte[]> taken = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            click(form, R.id.cameraPhotoModalButton);
            taken.add(shoot(failing));
        }
        assertEquals(View.GONE, find(form, R.id.cameraPhotoModalButton).getVisibility());
        // Any word other than the confirm word is refused with a message.
        type(form, R.id.confirmTextField, "no");
        click(form, R.id.confirmFailedButton);
        assertEquals("Escribe la palabra confirmar para continuar", message());
        yes();
        // With three failures allowed, uploads ends at 4, the server holds only the second photo
        // and one photo stays queued. That is consistent with the first photo failing three tries
        // and being queued, and the fourth try uploading the second.
        failFirst = 3;
        type(form, R.id.confirmTextField, "confirmar");
        click(form, R.id.confirmFailedButton);
        DBHandler queue = new DBHandler(failing);
        waitFor(() -> queue.getIfExistPendingImages() && files(102, 0).size() == 1);
        JsonObject fail = backend.news(102).get(0).getAsJsonObject();
        assertEquals(4, uploads.get());
        assertArrayEquals(taken.get(1), backend.file(fail.getAsJsonArray("files").get(0).getAsString()));
        assertEquals(1, queue.getPendingImagesToSend().size());
        assertEquals(fail.get("id").getAsInt(), queue.getPendingImagesToSend().get(0).getMobId());
        back(list, failing);
        waitFor(() -> plates(list).equals("XYZ987 ABC123 DEF456"));

        // Row 0 is the on-course visit 103. The icon for the queued photo of 102 shows on this
        // other visit's detail too.
        MobilizationDetailActivity onCourse = detail(list, 0);
        ImageView icon = onCourse.findViewById(R.id.editIcon);
        assertEquals(View.VISIBLE, icon.getVisibility());
        offline = true;
        icon.performClick();
        // A failed send shows the error message and keeps both the queued entry and the icon.
        waitFor(() -> message().equals("Algo salió mal. Intenta de nuevo."));
        yes();
        assertEquals(1, queue.getPendingImagesToSend().size());
        assertEquals(View.VISIBLE, icon.getVisibility());
        offline = false;
        icon.performClick();
        waitFor(() -> message().equals("Las fotos pendientes se enviaron"));
        assertEquals(View.GONE, icon.getVisibility());
        assertTrue(queue.getPendingImagesToSend().isEmpty());
        // The queued photo lands as file 1 of 102's news item 0, after the photo that uploaded
        // directly.
        assertArrayEquals(taken.get(0), file(102, 0, 1));
    }

    @After
    public void theHostsZoneAgain() {
        // Passing null resets the default zone to the host's own, undoing the zone a test pinned.
        TimeZone.setDefault(null);
    }

    // ---- helpers ----

    /** The news screen's photo upload chain has ended: its last task is finished. */
    private static boolean uploaded(MobilizationNewsActivity news) {
        // Reads the private runningTask field. Reflection errors become an AssertionError so the
        // waiting test fails.
        try {
            Field task = MobilizationNewsActivity.class.getDeclaredField("runningTask");
            task.setAccessible(true);
            return ((AsyncTask<?, ?, ?>) task.get(news)).getStatus() == AsyncTask.Status.FINISHED;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Ana online opens My mobilizations from the drawer and grants the phone permission it asks for. */
    static MyMobilizationsActivity list(Consumer<JsonObject> change) throws Exception {
        // Grants the permission and reports it under request code 100, the code opened() asserts
        // the screen asked with.
        MyMobilizationsActivity list = opened(change);
        shadowOf(list.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        list.onRequestPermissionsResult(100, new String[]{Manifest.permission.READ_PHONE_STATE}, new int[]{PackageManager.PERMISSION_GRANTED});
        return list;
    }

    /** Ana online opens My mobilizations from the drawer, which asks for the phone permission. */
    static MyMobilizationsActivity opened(Consumer<JsonObject> change) throws Exception {
        // Marks the first seeded driver online, then applies the test's own changes to the seed.
        seed(db -> {
            db.getAsJsonArray("drivers").get(0).getAsJsonObject().addProperty("isOnline", true);
            change.accept(db);
        });
        Context app = RuntimeEnvironment.getApplication();
        // GPS on and location granted, so screens that check them carry on without prompts.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Granted at the landing screen, as a driver who logged in did.
        shadowOf((android.app.Application) app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // The auth token is stored before launch, so home starts as a logged-in driver.
        SharedPref.putStr("authKey", "tok-ana");
        HomeActivity home = launch();
        // Waits until home's container holds TeamActionsFragment before tapping the drawer item.
        waitFor(() -> home.getSupportFragmentManager().findFragmentById(R.id.container) instanceof TeamActionsFragment);
        click(home, R.id.myMobilizations);
        // Kept static so tests can drive this activity's lifecycle later.
        listing = Robolectric.buildActivity(MyMobilizationsActivity.class, started(home, MyMobilizationsActivity.class)).setup();
        MyMobilizationsActivity list = listing.get();
        assertEquals(100, shadowOf(list).getLastRequestedPermission().requestCode);
        return list;
    }

    /** Waits for the activity to ask for a screen of the given class (skipping other intents, such as the permission prompt). */
    static Intent started(Activity a, Class<?> type) {
        // The array lets the lambda hand back the last intent it polled.
        Intent[] found = new Intent[1];
        waitFor(() -> {
            // Each poll takes one started intent off the queue, so any that do not match are
            // dropped for good while waitFor keeps polling.
            ShadowActivity.IntentForResult next = shadowOf(a).getNextStartedActivityForResult();
            found[0] = next == null ? null : next.intent;
            return found[0] != null && found[0].getComponent() != null && found[0].getComponent().getClassName().equals(type.getName());
        });
        return found[0];
    }

    /** Taps the positive button of the alert on screen. */
    static void yes() {
        // Framework and AppCompat alert dialogs are separate classes, so getButton is called on
        // whichever one is showing.
        Dialog d = ShadowDialog.getLatestDialog();
        (d instanceof AlertDialog ? ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE)
                : ((androidx.appcompat.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE)).performClick();
        // Lets the click's effects on the main looper run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Picks a place in the Places search the field opens, the device's geocoder finding the address. */
    static void place(Activity a, int field, String address, double lat, double lon) {
        // Tapping the field opens the search activity, which is then built from its intent.
        a.findViewById(field).performClick();
        AutocompleteActivity search = open(AutocompleteActivity.class, a);
        Address found = new Address(new Locale("es", "CO"));
        found.setAddressLine(0, address);
        found.setLatitude(lat);
        found.setLongitude(lon);
        found.setCountryCode("CO");
        // The search screen's geocoder returns this one address for any lookup.
        shadowOf(search.getGeocoder()).setFromLocation(Collections.singletonList(found));
        // The search form's first three children are taken as the text field, the search button
        // and the result list, in that order.
        ViewGroup form = (ViewGroup) ((ViewGroup) search.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) form.getChildAt(0)).setText(address);
        form.getChildAt(1).performClick();
        ListView results = (ListView) form.getChildAt(2);
        waitFor(() -> results.getCount() == 1);
        results.performItemClick(null, 0, 0);
        back(a, search);
    }

    /** Picks a spinner's item once the spinner shows. */
    static void choose(Spinner s, int position) {
        // The spinner must have laid out its selected view before a pick.
        waitFor(() -> s.getSelectedView() != null);
        // one selection event, as a person's pick gives (Robolectric's spinner otherwise fires twice)
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        s.setSelection(position);
        System.clearProperty("robolectric.useRealSpinnerSelection");
        // Waits until the shown view reads the picked item's text.
        waitFor(() -> s.getSelectedView() == s.getChildAt(0) && ((TextView) s.getSelectedView()).getText().equals(s.getItemAtPosition(position).toString()));
    }

    /** The photo screen the detail opened; the device reports its position once the screen asks for it. */
    static MobilizationTakePhotographyActivity photos(Activity detail) {
        // Idles before simulating the fix so the screen's location request is registered. The
        // second idle delivers the update.
        MobilizationTakePhotographyActivity p = open(MobilizationTakePhotographyActivity.class, detail);
        shadowOf(Looper.getMainLooper()).idle();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(4.70);
        here.setLongitude(-74.05);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) p.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        shadowOf(Looper.getMainLooper()).idle();
        return p;
    }

    /** The list of a driver who accepted the current terms before, once it shows its four rows. */
    static MyMobilizationsActivity loaded(Consumer<JsonObject> change) throws Exception {
        // Terms id 3 marks the driver as having accepted the current terms, so no terms screen
        // opens.
        MyMobilizationsActivity list = list(db -> {
            JsonObject accepted = new JsonObject();
            accepted.addProperty("id", 3);
            db.getAsJsonArray("drivers").get(0).getAsJsonObject().add("acceptedTerms", accepted);
            change.accept(db);
        });
        waitFor(() -> rows(list).getAdapter().getItemCount() == 4);
        return list;
    }

    /** Opens the detail of the list's row at a position. */
    /** The news screen of visit 103, on course, opened from its detail. */
    static MobilizationNewsActivity visitNews() throws Exception {
        // Visit 103 is on course, which puts it at row 0.
        MyMobilizationsActivity list = loaded(db -> mob(db, 103).addProperty("status", "ONCOURSE"));
        MobilizationDetailActivity detail = detail(list, 0);
        click(detail, R.id.create_new_button);
        return open(MobilizationNewsActivity.class, detail);
    }

    static MobilizationDetailActivity detail(Activity list, int i) {
        // Taps the row's details link and builds the detail from the started intent.
        click(row(list, i), R.id.seeDetailsLayout);
        return open(MobilizationDetailActivity.class, list);
    }

    /** Hands a finished screen's result back to the screen that opened it. */
    static void back(Activity to, Activity from) {
        // The result is matched by the intent that started from, so from.getIntent() is passed as
        // the request.
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    /**
     * After a tap on a photo button: grants the camera when asked, and plays the camera app for
     * CameraActivity (a JPEG written where its MediaStore row says). Returns the photo's bytes.
     */
    static byte[] shoot(Activity a) throws Exception {
        // Only the first photo of a screen asks for the camera permission. Later calls skip the
        // grant.
        if (a.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            shadowOf(a.getApplication()).grantPermissions(Manifest.permission.CAMERA);
            a.onRequestPermissionsResult(100, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        }
        Intent open = started(a, CameraActivity.class);
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, open).setup().get();
        // CameraActivity starts an image-capture intent whose output URI is a MediaStore row. Its
        // DATA column gives the file path to write.
        Intent capture = shadowOf(camera).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri out = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        String path;
        try (Cursor c = a.getContentResolver().query(out, new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
            c.moveToFirst();
            path = c.getString(0);
        }
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap photo = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888);
        // The colour comes from the path's hash with alpha forced opaque. Different paths then
        // give different images, and byte checks can tell photos apart.
        photo.eraseColor(0xff000000 | path.hashCode()); // each photo a picture of its own
        photo.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        new File(path).getParentFile().mkdirs();
        Files.write(Paths.get(path), jpeg.toByteArray());
        // First the capture result goes to CameraActivity, then CameraActivity's own result goes
        // back to a.
        shadowOf(camera).receiveResult(capture, Activity.RESULT_OK, new Intent());
        back(a, camera);
        return jpeg.toByteArray();
    }

    static <T extends Activity> T open(Class<T> type, Activity from) {
        // Waits for from to start type, then builds and sets up that activity from the intent.
        return Robolectric.buildActivity(type, started(from, type)).setup().get();
    }

    /** A view of a screen, a dialog or a row. */
    @SuppressWarnings("unchecked")
    static <V extends View> V find(Object on, int id) {
        // Picks findViewById by the argument's type. Anything that is neither Activity nor Dialog
        // is cast to View.
        return (V) (on instanceof Activity ? ((Activity) on).findViewById(id) : on instanceof Dialog ? ((Dialog) on).findViewById(id) : ((View) on).findViewById(id));
    }

    static void click(Object on, int id) {
        find(on, id).performClick();
    }

    static void type(Object on, int id, String text) {
        ((EditText) find(on, id)).setText(text);
    }

    /** The files the server holds for a mobilization's news item (by order), empty while it has none. */
    static JsonArray files(int mobilization, int news) {
        JsonArray all = backend.news(mobilization);
        // A news index past the end gives an empty array, so a wait on the file count stays false
        // until the item exists.
        return all.size() > news ? all.get(news).getAsJsonObject().getAsJsonArray("files") : new JsonArray();
    }

    static byte[] file(int mobilization, int news, int i) {
        // Fetches the bytes of the i-th file of that news item from the backend.
        return backend.file(files(mobilization, news).get(i).getAsString());
    }

    static String stored(int mobilization, String field) {
        // Reads a stored field as a string. Tests use it for status, vehicle and times.
        return backend.mobilization(mobilization).get(field).getAsString();
    }

    static JsonObject mob(JsonObject db, int id) {
        // Throws an AssertionError carrying the id when the seed has no such mobilization.
        for (JsonElement m : db.getAsJsonArray("mobilizations"))
            if (m.getAsJsonObject().get("id").getAsInt() == id) return m.getAsJsonObject();
        throw new AssertionError(id);
    }

    /** The partner driver's own call to the server. */
    static int bruno(String method, String path) throws Exception {
        // A direct HTTP call with the other driver's token. It returns the status code, and a 200
        // is expected.
        HttpURLConnection c = (HttpURLConnection) new URL(backend.url() + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Authorization", "tok-bruno");
        return c.getResponseCode();
    }

    /** The message of the dialog on top, "" when none shows. */
    static String message() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Reads the standard alert message view. A closed or missing dialog gives "".
        TextView m = d == null || !d.isShowing() ? null : d.findViewById(android.R.id.message);
        return m == null ? "" : m.getText().toString();
    }

    /**
     * A pull on a refresh layout: the widget calls its listener when its spinner animation ends, which
     * the host never ends here, so the listener is called as the widget would.
     */
    static void pull(Activity a, int id) throws Exception {
        // Reads the layout's private listener field and calls it, as the widget would once its
        // spinner ended.
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(a.findViewById(id))).onRefresh();
    }

    /** The list's row at a position, scrolled into view. */
    static View row(Activity a, int i) {
        // Scrolls first, because a view holder exists only for a position that is laid out.
        rows(a).scrollToPosition(i);
        waitFor(() -> rows(a).findViewHolderForAdapterPosition(i) != null);
        return rows(a).findViewHolderForAdapterPosition(i).itemView;
    }

    static String plates(Activity a) {
        StringBuilder r = new StringBuilder();
        // Joins the plates with single spaces, so a row with an empty plate shows as a double
        // space.
        for (int i = 0; i < rows(a).getAdapter().getItemCount(); i++) r.append(i == 0 ? "" : " ").append(text(row(a, i), R.id.carNumberMyMobilizations));
        return r.toString();
    }

    static RecyclerView rows(Activity a) {
        // The list screen's RecyclerView of mobilizations.
        return a.findViewById(R.id.recyclerViewMyMobilizations);
    }

    static String text(View v, int id) {
        // Reads the text of a TextView found under v.
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static String text(Activity a, int id) {
        // Searches the window's whole view tree from its top-level view.
        return text(a.getWindow().getDecorView(), id);
    }
}
