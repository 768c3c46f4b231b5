/*
 * Drives the driver's profile and earnings screens end to end under Robolectric against a local
 * test backend, reaching each screen through an item in the home screen's drawer. A test stores a
 * session token, launches home, clicks a drawer item and takes the started activity, then acts on
 * its views and checks both the shown text and the driver record the backend holds. Screens opened
 * for a result are built by hand, and their result is passed back to the opener with
 * receiveResult, because Robolectric does not route it back by itself. fromDrawer sets the home
 * and opened fields, so it must run before any step that reads them.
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
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.quarato.backend.Backend;
import com.quarato.earnings.EarningsActivity;
import com.quarato.home.HomeActivity;
import com.quarato.profile.ProfileActivity;
import com.quarato.signup.activity.CropImageActivity;
import com.quarato.signup.model.CustomUri;

import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.time.Duration;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 25 (profile: photo, name, email, phone, sign out, legal pages, contact) and 26 (earnings), from the drawer. */
public class ProfileEarningsTest extends AppTest {
    /**
     * The full number the seeded driver is stored under: backend.driver looks a record up by
     * country code plus phone number, and after a phone change this key no longer finds anything.
     */
    static final String ANA = "+573001112233";
    /**
     * Home screen launched by fromDrawer; later steps click its drawer again or hand it a child's
     * result.
     */
    private HomeActivity home;
    /**
     * The exact intent home started for the drawer item, kept so a child's result can be delivered
     * to home as the answer to that request.
     */
    private Intent opened;

    /**
     * Checks the loaded profile fields, then the camera path: capture, crop, upload to the
     * backend, and a fresh profile screen showing the uploaded bitmap.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void profileShowsTheDriverAndANewCameraPhotoIsCroppedUploadedAndShownOnReload() throws Exception {
        ProfileActivity p = profile();
        assertEquals("Ana Gómez", text(p, R.id.name));
        assertEquals("ana.gomez@ma...", text(p, R.id.emailProfile));
        assertEquals(ANA, text(p, R.id.phoneNumberProfile));
        assertEquals("4.80", text(p, R.id.noOfStars));
        assertEquals("Recuerda mantener tus documentos al día.", text(p, R.id.systemMessage));

        // Turns on the GPS provider in the shadow location manager before the edit tap, so the
        // photo flow runs with location available.
        shadowOf((LocationManager) p.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        p.findViewById(R.id.editIcon).performClick();
        // Android 13+ grants the camera and never the old storage permission.
        shadowOf(p.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Calls the permission result handler directly with a granted camera result; this is what
        // moves the flow on to the photo source dialog.
        p.onRequestPermissionsResult(124, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        // Item 0 of the source list dialog starts the camera; item 1 starts the gallery, as the
        // permission test below shows.
        pick(0);
        Intent capture = shadowOf(p).getNextStartedActivityForResult().intent;
        assertEquals("android.media.action.IMAGE_CAPTURE", capture.getAction());
        // A 64x48 all-green bitmap, returned below in the "data" extra the way a capture intent
        // without an output URI returns its thumbnail.
        Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.GREEN);
        shadowOf(p).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("data", picture));
        // The crop screen that the capture result started.
        Activity crop = next(p);
        crop.findViewById(R.id.buttonDone).performClick();
        waitFor(crop::isFinishing);
        // Feeds the crop screen's result back to the profile against the intent the profile used
        // to start it, since otherwise onActivityResult never runs.
        shadowOf(p).receiveResult(shadowOf(p).getNextStartedActivityForResult().intent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        // The stored image URL starts out ending in the seeded ana.png and changes only once the
        // upload is registered, so this waits for that change.
        waitFor(() -> !SharedPref.getStr("profileImage").endsWith("ana.png"));
        String path = backend.driver(ANA).get("profilePic").getAsString();
        // Uploads are stored under uploads/<driver id>/<digits>.png, for example
        // uploads/d1/1234.png for driver d1.
        assertTrue(path.matches("uploads/d1/\\d+\\.png"));
        assertEquals(backend.url() + path, SharedPref.getStr("profileImage"));
        // Decoding the bytes the backend received shows the upload kept the 64x48 size and the
        // colour, checked at the centre pixel (32, 24).
        Bitmap sent = BitmapFactory.decodeByteArray(backend.file(path), 0, backend.file(path).length);
        assertEquals(64, sent.getWidth());
        assertEquals(48, sent.getHeight());
        assertColour(Color.GREEN, sent.getPixel(32, 24));

        // Going back finishes the profile; its result goes to home against the opened intent, then
        // the profile is opened again from the drawer.
        p.findViewById(R.id.backIcon).performClick();
        shadowOf(home).receiveResult(opened, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
        home.findViewById(R.id.profileLayout).performClick();
        ImageView photo = ((Activity) next(home)).findViewById(R.id.imageView);
        // The reopened screen loads the image in the background, so this waits until its drawable
        // is a bitmap equal pixel for pixel to the one uploaded.
        waitFor(() -> photo.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) photo.getDrawable()).getBitmap().sameAs(sent));
    }

    /**
     * The upload link request succeeds, then the backend stops, so the upload itself fails on the
     * network: an upload error toast must show and the stored image must stay the seeded one.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPhotoPutThatFailsOnTheNetworkIsReportedAndNotRegistered() throws Exception {
        // Port kept so the backend can be started again on the same address, which later tests
        // reach through backend.url().
        int port = URI.create(backend.url()).getPort();
        // The upload link's server goes away once it has handed out the link.
        client("httpClient").addInterceptor(chain -> {
            okhttp3.Response response = chain.proceed(chain.request());
            if (chain.request().url().encodedPath().endsWith("/profile/pic/link")) {
                // peekBody buffers the whole response before the server stops, so the app still
                // receives the link it asked for.
                response.peekBody(Long.MAX_VALUE);
                backend.stop();
            }
            return response;
        });
        try {
            ProfileActivity p = profile();
            shadowOf((LocationManager) p.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
            shadowOf(p.getApplication()).grantPermissions(Manifest.permission.CAMERA);
            p.findViewById(R.id.editIcon).performClick();
            pick(0);
            Intent capture = shadowOf(p).getNextStartedActivityForResult().intent;
            shadowOf(p).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
            Activity crop = next(p);
            crop.findViewById(R.id.buttonDone).performClick();
            waitFor(crop::isFinishing);
            shadowOf(p).receiveResult(shadowOf(p).getNextStartedActivityForResult().intent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
            waitFor(() -> p.getString(R.string.upload_error).equals(ShadowToast.getTextOfLatestToast()));
            assertTrue(SharedPref.getStr("profileImage").endsWith("ana.png"));
        } finally {
            // Stops whatever backend is running and starts a freshly seeded one on the old port
            // for the tests that follow.
            backend.stop();
            backend = Backend.start(port, SEED);
        }
    }

    /**
     * An empty last name leaves just "Ana" on the profile and in the drawer header, with no
     * trailing space, unlike the earnings screen below.
     */
    @Test
    public void aDriverWithAnEmptyLastNameIsShownByTheFirstName() throws Exception {
        // Edits the seed before launch: the first entry of "drivers", the driver this test signs
        // in as, gets an empty lastName.
        seed(db -> db.getAsJsonArray("drivers").get(0).getAsJsonObject().addProperty("lastName", ""));
        ProfileActivity p = profile();
        assertEquals("Ana", text(p, R.id.fullName));
        waitFor(() -> text(home, R.id.navFullName).equals("Ana"));
    }

    @Test
    public void aNewNameIsSavedAndTheProfileReloadsWithIt() throws Exception {
        ProfileActivity p = profile();
        p.findViewById(R.id.fullName).performClick();
        Intent open = shadowOf(p).getNextStartedActivityForResult().intent;
        // start builds the edit screen from the intent the profile fired, running its full
        // lifecycle.
        Activity edit = start(open);
        ((EditText) edit.findViewById(R.id.firstName)).setText("Ana María");
        ((EditText) edit.findViewById(R.id.lastName)).setText("López");
        edit.findViewById(R.id.update_btn).performClick();
        waitFor(edit::isFinishing);
        // Saving the name writes both name fields and leaves the email as seeded.
        assertEquals("Ana María", backend.driver(ANA).get("firstName").getAsString());
        assertEquals("López", backend.driver(ANA).get("lastName").getAsString());
        assertEquals("ana.gomez@mail.example", backend.driver(ANA).get("email").getAsString());
        shadowOf(p).receiveResult(open, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        // "Ana María López" is cut to 12 characters, giving "Ana María Ló...".
        waitFor(() -> text(p, R.id.fullName).equals("Ana María Ló..."));
    }

    @Test
    public void aNewEmailIsSaved() throws Exception {
        ProfileActivity p = profile();
        p.findViewById(R.id.emailProfile).performClick();
        Intent open = shadowOf(p).getNextStartedActivityForResult().intent;
        Activity edit = start(open);
        ((EditText) edit.findViewById(R.id.emailUpdate)).setText(" ana@mail.example ");
        edit.findViewById(R.id.update_btn).performClick();
        waitFor(edit::isFinishing);
        assertEquals("ana@mail.example", backend.driver(ANA).get("email").getAsString());
        // Saving the email leaves the first name unchanged.
        assertEquals("Ana", backend.driver(ANA).get("firstName").getAsString());
        shadowOf(p).receiveResult(open, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        waitFor(() -> text(p, R.id.emailProfile).equals("ana@mail.exa..."));
    }

    @Test
    public void aNewPhoneIsConfirmedWithTheCodeSentToIt() throws Exception {
        ProfileActivity p = profile();
        p.findViewById(R.id.phoneNumberLayout).performClick();
        Activity edit = next(p);
        ((Spinner) edit.findViewById(R.id.countryCodeSpinner)).setSelection(1);
        ((EditText) edit.findViewById(R.id.phoneNumber)).setText("991234567");
        edit.findViewById(R.id.updatePhone).performClick();
        waitFor(() -> shadowOf(edit).peekNextStartedActivity() != null);
        Activity otp = next(edit);
        // Code recorded before the resend, used below as a code that must now be refused.
        String first = backend.otpFor("+593991234567");
        otp.findViewById(R.id.resendOtp).performClick();
        waitFor(() -> message().equals("Te enviamos un nuevo código"));
        String code = backend.otpFor("+593991234567");
        ((EditText) otp.findViewById(R.id.otpEdit)).setText(first.equals(code) ? "x" : first);
        otp.findViewById(R.id.verifyOtp).performClick();
        waitFor(() -> message().equals("Código incorrecto"));
        // After a wrong code the driver is still found under the old number.
        assertEquals("d1", backend.driver(ANA).get("_id").getAsString());
        ((EditText) otp.findViewById(R.id.otpEdit)).setText(code);
        otp.findViewById(R.id.verifyOtp).performClick();
        waitFor(() -> message().equals("Tu número fue actualizado"));
        // Confirming the success alert leads to the home screen.
        press();
        assertTrue(next(otp) instanceof HomeActivity);
        // "cel" holds only the national part of the number, without the +593 prefix.
        waitFor(() -> "991234567".equals(SharedPref.getStr("cel")));
        // The same record d1 now sits under the new number with its new country code, and the old
        // number finds nothing.
        JsonObject ana = backend.driver("+593991234567");
        assertEquals("d1", ana.get("_id").getAsString());
        assertEquals("+593", ana.get("countryCode").getAsString());
        assertNull(backend.driver(ANA));
    }

    @Test
    public void signOutEndsTheSession() throws Exception {
        ProfileActivity p = profile();
        p.findViewById(R.id.signOutText).performClick();
        // Confirms the sign-out prompt before the result message appears.
        press();
        waitFor(() -> message().equals("Cerraste tu sesión"));
        // Sign-out leaves the token stored as "", while an expired session below removes it
        // entirely (null).
        assertEquals("", SharedPref.getStr("authKey"));
        press();
        assertTrue(next(p) instanceof MainActivity);
        // The old token now gets 401 from the server, so the session ended there too, not only on
        // the device.
        assertEquals(401, get("api/v1/driver/profile", "tok-ana"));
    }

    @Test
    public void legalPagesAndTheContactMailOpenFromTheProfile() throws Exception {
        ProfileActivity p = profile();
        p.findViewById(R.id.privacyPolicyText).performClick();
        Activity privacy = next(p);
        assertEquals("Política de privacidad", text(privacy, R.id.toolbar_title));
        assertEquals("https://company.example/politica-privacidad/", shadowOf((WebView) privacy.findViewById(R.id.webView)).getLastLoadedUrl());
        p.findViewById(R.id.termsAndConditionsText).performClick();
        Activity terms = next(p);
        assertEquals("Términos de uso", text(terms, R.id.toolbar_title));
        assertEquals("https://company.example/conductor/terms-and-conditions/", shadowOf((WebView) terms.findViewById(R.id.webView)).getLastLoadedUrl());
        p.findViewById(R.id.emailUseQueryText).performClick();
        // The contact link starts a chooser wrapping a SENDTO intent whose mailto data carries the
        // contact address.
        Intent chooser = shadowOf(p).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Contáctanos", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("servicio@mail.example", mail.getData().getSchemeSpecificPart());
    }

    @Test
    public void earningsShowWhatTheCompletedRidesEarned() throws Exception {
        EarningsActivity e = fromDrawer(R.id.earningsLayout);
        // Earnings load in the background; a non-empty ride count marks that they arrived.
        waitFor(() -> text(e, R.id.rides).length() > 0);
        assertEquals("Ana Gómez", text(e, R.id.fullNameEarnings));
        assertEquals("4.80", text(e, R.id.noOfStarsEarnings));
        assertEquals("1", text(e, R.id.rides));
        assertEquals("0.75", text(e, R.id.rideHours));
        assertEquals("$24.320", text(e, R.id.totalEarnings));
        assertEquals("$14.320", text(e, R.id.pendingPaymentsEarnings));
        assertEquals("$1.280", text(e, R.id.taxes));
        // Only home's own toolbar goes transparent: the titles and the drawer header stay on dark blue.
        assertEquals(0, home.findViewById(R.id.toolbar).getBackground().getAlpha());
        assertEquals(e.getColor(R.color.dark_blue), ((ColorDrawable) ((View) e.findViewById(R.id.toolbar_title).getParent()).getBackground()).getColor());
        assertEquals(e.getColor(R.color.dark_blue), ((ColorDrawable) ((View) home.findViewById(R.id.navFullName).getParent()).getBackground()).getColor());
    }

    /**
     * With no active network the screen shows a dialog whose retry button opens system settings;
     * restoring the network and cycling the lifecycle then loads the earnings.
     */
    @Test
    public void earningsOfADriverWithoutLastNameLoadOnceTheSettingsPutTheDeviceOnline() throws Exception {
        seed(db -> db.getAsJsonArray("drivers").get(0).getAsJsonObject().addProperty("lastName", ""));
        SharedPref.putStr("authKey", "tok-ana");
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // Current network info saved so it can be restored after going offline.
        NetworkInfo online = cm.getActiveNetworkInfo();
        // A null active network makes the device look offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        ActivityController<EarningsActivity> screen = Robolectric.buildActivity(EarningsActivity.class).setup();
        EarningsActivity e = screen.get();
        ShadowDialog.getLatestDialog().findViewById(R.id.try_again_btn).performClick();
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(e).getNextStartedActivity().getAction());
        shadowOf(cm).setActiveNetworkInfo(online);
        // Runs the screen through stop and restart, as returning from settings would, so it checks
        // the network again and loads.
        screen.pause().stop().restart().start().resume();
        waitFor(() -> text(e, R.id.rides).length() > 0);
        assertEquals("1", text(e, R.id.rides));
        // Here the empty last name leaves a trailing space after the first name.
        assertEquals("Ana ", text(e, R.id.fullNameEarnings));
    }

    // ---- rules the jobs rest on ----

    @Test
    public void nameAndEmailNeedValidInputAndALoadedProfile() throws Exception {
        // Uses fromDrawer without waiting for the load, so the first name tap comes before the
        // profile has loaded.
        ProfileActivity p = fromDrawer(R.id.profileLayout);
        p.findViewById(R.id.fullName).performClick();
        assertEquals("El perfil aún no se ha cargado", message());
        // Waits for the phone field, the sign that the profile has loaded and the edits may open.
        waitFor(() -> text(p, R.id.phoneNumberProfile).length() > 0);

        p.findViewById(R.id.fullName).performClick();
        Activity name = start(shadowOf(p).getNextStartedActivityForResult().intent);
        ((EditText) name.findViewById(R.id.firstName)).setText("  ");
        name.findViewById(R.id.update_btn).performClick();
        assertEquals("Ingresa tu nombre", String.valueOf(((EditText) name.findViewById(R.id.firstName)).getError()));
        assertEquals("Ingresa tu apellido", String.valueOf(((EditText) name.findViewById(R.id.lastName)).getError()));
        ((EditText) name.findViewById(R.id.firstName)).setText("Eva");
        name.findViewById(R.id.update_btn).performClick();
        assertNull(((EditText) name.findViewById(R.id.firstName)).getError());
        assertFalse(name.isFinishing());

        p.findViewById(R.id.emailProfile).performClick();
        Activity email = start(shadowOf(p).getNextStartedActivityForResult().intent);
        EditText field = email.findViewById(R.id.emailUpdate);
        email.findViewById(R.id.update_btn).performClick();
        assertEquals("Ingresa tu correo electrónico", String.valueOf(field.getError()));
        // "ana@mail" is not empty, so it fails the format check rather than the empty one.
        field.setText("ana@mail");
        email.findViewById(R.id.update_btn).performClick();
        assertEquals("Ingresa un correo electrónico válido", String.valueOf(field.getError()));
        // Idles half a second to let any pending save run, then checks that nothing was stored.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(email.isFinishing());
        assertEquals("Ana", backend.driver(ANA).get("firstName").getAsString());
        assertEquals("ana.gomez@mail.example", backend.driver(ANA).get("email").getAsString());
    }

    @Test
    public void phoneChangeRefusesBadOrTakenNumbersAndABlankCode() throws Exception {
        ProfileActivity p = profile();
        p.findViewById(R.id.phoneNumberLayout).performClick();
        Activity edit = next(p);
        EditText phone = edit.findViewById(R.id.phoneNumber);
        edit.findViewById(R.id.updatePhone).performClick();
        assertEquals("Ingresa tu número de teléfono", String.valueOf(phone.getError()));
        // Letters and a five-digit number are both refused as invalid before any request is made.
        for (String bad : new String[]{"abcdefg", "12345"}) {
            phone.setText(bad);
            edit.findViewById(R.id.updatePhone).performClick();
            assertEquals("Ingresa un número de teléfono válido", String.valueOf(phone.getError()));
        }
        // This number already belongs to a driver in the seed, so the server refuses it and no
        // code screen starts.
        phone.setText("3004445566");
        edit.findViewById(R.id.updatePhone).performClick();
        waitFor(() -> message().equals("Este número ya está registrado"));
        assertNull(shadowOf(edit).peekNextStartedActivity());

        // A free number moves on to the code screen, where a blank code is refused.
        phone.setText("3009990001");
        edit.findViewById(R.id.updatePhone).performClick();
        waitFor(() -> shadowOf(edit).peekNextStartedActivity() != null);
        Activity otp = next(edit);
        otp.findViewById(R.id.verifyOtp).performClick();
        assertEquals("Ingresa el código de verificación", String.valueOf(((EditText) otp.findViewById(R.id.otpEdit)).getError()));
        // The driver's stored number is still the original one.
        assertEquals(ANA, backend.driver(ANA).get("countryCode").getAsString() + backend.driver(ANA).get("phoneNumber").getAsString());
    }

    @Test
    public void photoNeedsTheCameraAndAGalleryPickGoesToTheCrop() throws Exception {
        ProfileActivity p = profile();
        p.findViewById(R.id.imageView).performClick();
        // Denying the camera shows a toast and never opens the appcompat source dialog.
        p.onRequestPermissionsResult(124, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Se requiere acceso a la cámara.", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog);

        shadowOf(p.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        p.findViewById(R.id.imageView).performClick();
        pick(1);
        Intent gallery = shadowOf(p).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        // A content URI, returned as the gallery pick, that the crop screen must receive.
        Uri image = Uri.parse("content://media/external/images/media/7");
        shadowOf(p).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(image));
        Intent crop = shadowOf(p).getNextStartedActivityForResult().intent;
        assertEquals(CropImageActivity.class.getName(), crop.getComponent().getClassName());
        // The crop intent carries the picked URI wrapped in a CustomUri under "sourceUri".
        assertEquals(image, ((CustomUri) crop.getParcelableExtra("sourceUri")).getSourceUri());
    }

    @Test
    public void anExpiredSessionOnTheProfileOrEarningsLeadsToTheStartScreen() throws Exception {
        // Runs the same expiry check for the profile and the earnings items.
        for (int item : new int[]{R.id.profileLayout, R.id.earningsLayout}) {
            SharedPref.putStr("authKey", "tok-ana");
            home = launch();
            shadowOf(home).clearNextStartedActivities();
            // Logging out with the raw token ends the session on the server before the screen
            // loads, so the screen's first request finds it expired.
            assertEquals(200, put("api/v1/driver/logout", "tok-ana"));
            home.findViewById(item).performClick();
            Activity screen = next(home);
            waitFor(() -> message().equals("Tu sesión expiró. Ingresa de nuevo."));
            press();
            assertTrue(next(screen) instanceof MainActivity);
            // Expiry removes the token entirely, and the service name ends as "stop".
            assertNull(SharedPref.getStr("authKey"));
            assertEquals("stop", Constants.SERVICE_NAME);
            // Reseeds the backend so the next round's token is valid again.
            backend.reset(SEED);
        }
    }

    /**
     * Opens the profile and waits until the phone field shows text, which marks that the profile
     * has loaded.
     */
    private ProfileActivity profile() throws Exception {
        ProfileActivity p = fromDrawer(R.id.profileLayout);
        waitFor(() -> text(p, R.id.phoneNumberProfile).length() > 0);
        return p;
    }

    /**
     * Signs in with the seeded token, launches home and clicks the drawer item; earlier started
     * activities are cleared first, so peek and next return the one this click started.
     */
    private <T extends Activity> T fromDrawer(int item) throws Exception {
        SharedPref.putStr("authKey", "tok-ana");
        home = launch();
        shadowOf(home).clearNextStartedActivities();
        home.findViewById(item).performClick();
        opened = shadowOf(home).peekNextStartedActivity();
        return next(home);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Activity> T start(Intent intent) throws Exception {
        return (T) Robolectric.buildActivity((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The message of the dialog on top, "" when none shows. */
    private static String message() {
        Dialog d = ShadowDialog.getLatestDialog();
        TextView m = d == null || !d.isShowing() ? null : d.findViewById(android.R.id.message);
        return m == null ? "" : m.getText().toString();
    }

    /** Taps the positive button of the alert on top. */
    private static void press() {
        Dialog d = ShadowDialog.getLatestDialog();
        (d instanceof AlertDialog ? ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE)
                : ((androidx.appcompat.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE)).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Taps an item of the list dialog on top. */
    private static void pick(int item) {
        ListView list = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        list.performItemClick(list.getChildAt(item), item, item);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * Sends the token as the raw Authorization header and returns only the status code, so tests
     * can check whether the server still accepts a token.
     */
    private static int get(String path, String token) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(backend.url() + path).openConnection();
        c.setRequestProperty("Authorization", token);
        return c.getResponseCode();
    }

    /**
     * Sends a PUT without a body, as the logout call needs, and returns the status code.
     */
    private static int put(String path, String token) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(backend.url() + path).openConnection();
        c.setRequestMethod("PUT");
        c.setRequestProperty("Authorization", token);
        return c.getResponseCode();
    }
}
