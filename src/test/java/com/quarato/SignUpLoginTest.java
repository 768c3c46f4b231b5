/*
 * Robolectric tests drive the driver app's landing, login, multi-screen sign-up, legal pages,
 * update prompt, push handling, analytics logging and reactions to connectivity and battery
 * through real views. They check toasts, dialogs, started intents and the records the backend
 * holds afterwards. Each test starts a screen with launch or buildActivity, clicks views, and
 * follows the chain of started activities with next or nextWhenStarted. waitFor is used wherever a
 * result arrives asynchronously. The private helpers at the end build pushes, set fake network
 * states, pick dates and find the update prompt among the shown dialogs.
 */
package com.quarato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;
import com.quarato.broadcast_receiver.NetworkChangeReceiver;
import com.quarato.firebase.MyFirebaseMessagingService;
import com.quarato.home.HomeActivity;
import com.quarato.home.fragment.ApplicationPendingFragment;
import com.quarato.login.activity.LoginActivity;
import com.quarato.mobilizations.activity.MyMobilizationsActivity;
import com.quarato.signup.TermsConditions;
import com.quarato.signup.activity.CropImageActivity;
import com.quarato.signup.activity.LicenseActivity;
import com.quarato.signup.activity.OTPActivity;
import com.quarato.signup.activity.ProvideInfoActivity;
import com.quarato.signup.activity.SignUpActivity;
import com.quarato.signup.activity.TermsOfUseActivity;
import com.quarato.signup.activity.UploadPhotoActivity;
import com.tsongkha.spinnerdatepicker.DatePickerDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

public class SignUpLoginTest extends AppTest {

    /**
     * Permissions are asked in a set order: location first, and notifications only once location
     * is granted. A denial of location leaves a toast.
     */
    @Test
    public void landingAsksLocationThenNotificationsAndOpensLoginAndSignUp() throws Exception {
        MainActivity main = launch();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        // No system dialog appears under Robolectric, so the answer is handed straight to the
        // activity with the request code the test uses for both answers.
        main.onRequestPermissionsResult(123, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(main.getString(R.string.deny_location), ShadowToast.getTextOfLatestToast());
        // The grant is recorded on the application before the granted result arrives, so any
        // permission check the activity makes agrees with the answer it receives.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        main.onRequestPermissionsResult(123, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        // The notification request becomes the latest request only after a granted location
        // answer.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        main.findViewById(R.id.loginText).performClick();
        assertTrue(next(main) instanceof LoginActivity);
        main.findViewById(R.id.signUp).performClick();
        assertTrue(next(main) instanceof TermsConditions);
    }

    /**
     * Goes from the landing screen through phone login with a wrong code and then the right one,
     * ending on home with a stored authKey.
     */
    @Test
    public void loginWithTheSmsCodeStoresTheKeyAndOpensHome() throws Exception {
        gpsOn();
        MainActivity main = launch();
        main.findViewById(R.id.loginText).performClick();
        LoginActivity login = next(main);
        ((EditText) login.findViewById(R.id.phoneNumber)).setText("3001112233");
        login.findViewById(R.id.loginButton).performClick();
        View otpLayout = login.findViewById(R.id.otpLayout);
        waitFor(() -> otpLayout.getVisibility() == View.VISIBLE);
        // The ten digits typed are looked up with a +57 prefix, so the app must add the country
        // code: 3001112233 is looked up as +573001112233.
        String code = backend.otpFor("+573001112233");
        ((EditText) login.findViewById(R.id.otpEdit)).setText(code.equals("0000") ? "1111" : "0000");
        // A code that cannot match is entered first. If the real code is 0000 the test types 1111,
        // otherwise 0000, so the failure dialog is certain.
        login.findViewById(R.id.verifyOtp).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Código incorrecto", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ((EditText) login.findViewById(R.id.otpEdit)).setText(code);
        login.findViewById(R.id.verifyOtp).performClick();
        // Login finishes itself on success. The stored authKey is what StartTest relies on to open
        // home directly.
        waitFor(login::isFinishing);
        assertFalse(SharedPref.getStr("authKey").isEmpty());
        HomeActivity home = next(login);
        TextView name = home.findViewById(R.id.navFullName);
        // The nav header name arrives after home starts, hence the wait instead of a direct read.
        waitFor(() -> name.getText().toString().equals("Ana Gómez"));
    }

    /**
     * The open, request and close cycle runs twice, so the second LoginActivity is checked after
     * the first has already finished.
     */
    @Test
    public void theLoaderShowsOverALoginOpenedAfterAnEarlierOneClosed() throws Exception {
        MainActivity main = launch();
        for (int i = 0; i < 2; i++) {
            main.findViewById(R.id.loginText).performClick();
            LoginActivity login = next(main);
            type(login, R.id.phoneNumber, "3001112233");
            login.findViewById(R.id.loginButton).performClick();
            // The latest dialog's base context must be this login instance. A loader still
            // attached to the earlier, finished activity would fail here.
            assertSame(login, ((ContextWrapper) ShadowDialog.getLatestDialog().getContext()).getBaseContext());
            View otpLayout = login.findViewById(R.id.otpLayout);
            waitFor(() -> otpLayout.getVisibility() == View.VISIBLE);
            // Two back presses come before the activity is finishing, and only that end state is
            // asserted.
            login.onBackPressed();
            login.onBackPressed();
            assertTrue(login.isFinishing());
        }
    }

    /**
     * Native graphics mode gives bitmaps real pixels, which the centre-pixel colour check on the
     * uploaded photo depends on.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void signUpFromTheTermsToHomeLeavesACompleteDriver() throws Exception {
        gpsOn();
        MainActivity main = launch();
        main.findViewById(R.id.signUp).performClick();
        TermsConditions terms = next(main);
        // Only two of the three switches are on, so agreeing must toast agree_statement and start
        // no screen. Health insurance is the one left off.
        terms.findViewById(R.id.ageSwitch).performClick();
        terms.findViewById(R.id.licenseSwitch).performClick();
        terms.findViewById(R.id.agreeButton).performClick();
        assertEquals(terms.getString(R.string.agree_statement), ShadowToast.getTextOfLatestToast());
        assertNull(nextScreen(terms));
        terms.findViewById(R.id.healthInsuranceSwitch).performClick();
        terms.findViewById(R.id.agreeButton).performClick();
        SignUpActivity signUp = next(terms);
        type(signUp, R.id.firstName, "Diego");
        type(signUp, R.id.lastName, "Ruiz");
        type(signUp, R.id.email, "diego@mail.example");
        type(signUp, R.id.phoneNumber, "3015550000");
        signUp.findViewById(R.id.termsOfUse).performClick();
        signUp.findViewById(R.id.privacyPolicy).performClick();
        signUp.findViewById(R.id.signUpStep1).performClick();
        // Each step's next screen starts asynchronously, after the step's request, hence
        // nextWhenStarted rather than next.
        OTPActivity otp = nextWhenStarted(signUp);
        // As in login, the code is keyed by the number with the +57 prefix.
        type(otp, R.id.otpEdit, backend.otpFor("+573015550000"));
        otp.findViewById(R.id.verifyOtp).performClick();
        ProvideInfoActivity info = nextWhenStarted(otp);
        type(info, R.id.bioEdit, "Conduzco hace 5 años");
        type(info, R.id.commentEdit, "Turnos de día");
        info.findViewById(R.id.provideInfo).performClick();
        LicenseActivity licence = nextWhenStarted(info);
        type(licence, R.id.idNum, "1099");
        type(licence, R.id.cityIdExpedition, "Cali");
        type(licence, R.id.licenseNumber, "LIC-1099");
        ((Spinner) licence.findViewById(R.id.licenseType)).setSelection(4);
        // Spinner position 4 is expected to be saved as licence type B2. Picker months are
        // zero-based, so 1992, 4, 20 reads 5/20/1992 and is sent to the backend in that form.
        pickDate(licence, R.id.dob, 1992, 4, 20);
        pickDate(licence, R.id.doIdExpedition, 2012, 5, 2);
        pickDate(licence, R.id.expirationDate, 2031, 0, 15);
        assertEquals("5/20/1992", ((EditText) licence.findViewById(R.id.dob)).getText().toString());
        licence.findViewById(R.id.driverInfo).performClick();
        UploadPhotoActivity upload = nextWhenStarted(licence);
        // Choosing a photo first asks for permissions. Whatever was requested is granted and
        // answered as granted, so the test does not depend on which permissions the app lists.
        upload.findViewById(R.id.selectPhoto).performClick();
        String[] asked = shadowOf(upload).getLastRequestedPermission().requestedPermissions;
        shadowOf(upload.getApplication()).grantPermissions(asked);
        upload.onRequestPermissionsResult(124, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        // The chooser is the latest dialog. Item 0 must lead to the camera, as the
        // ACTION_IMAGE_CAPTURE check below confirms.
        androidx.appcompat.app.AlertDialog chooser = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(chooser.getListView()).performItemClick(0);
        Intent camera = shadowOf(upload).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera result carries a 40x40 solid blue bitmap in the data extra, where a capture
        // without an output URI returns its picture.
        Bitmap photo = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        shadowOf(upload).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        // Upload answers the camera by starting the crop screen. The test builds CropImageActivity
        // from that same intent, so the picture reaches it exactly as the app passed it.
        Intent cropIntent = shadowOf(upload).getNextStartedActivity();
        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, cropIntent).setup().get();
        // Idling lets the crop screen finish loading the picture before Done is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        crop.findViewById(R.id.buttonDone).performClick();
        waitFor(crop::isFinishing);
        // The crop's result code and intent are handed to upload under the crop intent, completing
        // the round trip the system would otherwise make.
        shadowOf(upload).receiveResult(cropIntent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        HomeActivity home = nextWhenStarted(upload);
        // The backend's driver record must hold the values typed on each step, with the date in
        // the displayed m/d/yyyy form.
        JsonObject driver = backend.driver("3015550000");
        assertEquals("Conduzco hace 5 años", driver.get("bio").getAsString());
        assertEquals("LIC-1099", driver.get("licenceNumber").getAsString());
        assertEquals("5/20/1992", driver.get("dateOfBirth").getAsString());
        assertEquals("B2", driver.get("licenceType").getAsString());
        // The stored file must decode to the same 40x40 size with blue at the centre pixel (20,
        // 20), so the picture survives crop and upload unchanged in size and colour.
        byte[] sent = backend.file(driver.get("profilePic").getAsString());
        Bitmap stored = BitmapFactory.decodeByteArray(sent, 0, sent.length);
        assertEquals(40, stored.getWidth());
        assertEquals(40, stored.getHeight());
        assertColour(Color.BLUE, stored.getPixel(20, 20));
        // A finished sign-up lands on home with the pending-application fragment in the container.
        waitFor(() -> home.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ApplicationPendingFragment);
    }

    @Test
    public void legalPagesShowTermsPrivacyAndAGivenUrlWithAccept() throws Exception {
        SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        // Opened from sign-up, each legal page shows its own title and keeps the accept button
        // GONE.
        signUp.findViewById(R.id.termOfUseText).performClick();
        TermsOfUseActivity terms = next(signUp);
        assertEquals(signUp.getString(R.string.termsofuse), ((TextView) terms.findViewById(R.id.toolbar_title)).getText().toString());
        assertEquals("https://company.example/conductor/terms-and-conditions/", shadowOf((WebView) terms.findViewById(R.id.webView)).getLastLoadedUrl());
        assertEquals(View.GONE, terms.findViewById(R.id.acceptTermsOfUseButton).getVisibility());
        signUp.findViewById(R.id.privacyPolicyText).performClick();
        TermsOfUseActivity privacy = next(signUp);
        assertEquals(signUp.getString(R.string.privacy_policy), ((TextView) privacy.findViewById(R.id.toolbar_title)).getText().toString());
        assertEquals(View.GONE, privacy.findViewById(R.id.acceptTermsOfUseButton).getVisibility());

        // A stored key, GPS and the phone-state permission are set before the mobilizations screen
        // is built. That screen then opens the legal page itself, with a URL under the backend's
        // address.
        SharedPref.putStr("authKey", "tok-ana");
        gpsOn();
        shadowOf(signUp.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        MyMobilizationsActivity mobilizations = Robolectric.buildActivity(MyMobilizationsActivity.class).setup().get();
        TermsOfUseActivity given = nextWhenStarted(mobilizations);
        assertEquals(backend.url() + "terms/mobilizations-3.html", shadowOf((WebView) given.findViewById(R.id.webView)).getLastLoadedUrl());
        // Accepting asks for confirmation first. After the positive button and a short idle, the
        // page finishes and returns RESULT_OK to its caller.
        given.findViewById(R.id.acceptTermsOfUseButton).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertTrue(given.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(given).getResultCode());
    }

    @Test
    public void aNewerBackendVersionPromptsMinorWithARememberedSkipAndMajorWithout() throws Exception {
        // A MINOR version shows the prompt with a visible skip. After skipping, a retried login
        // reaches the OTP layout with no prompt, so the skip is remembered.
        seedVersion("9.1", "MINOR");
        MainActivity main = launch();
        main.findViewById(R.id.loginText).performClick();
        LoginActivity login = next(main);
        type(login, R.id.phoneNumber, "3001112233");
        login.findViewById(R.id.loginButton).performClick();
        Dialog minor = waitForUpdatePrompt();
        View skip = minor.findViewById(R.id.updateNotRequired);
        assertEquals(View.VISIBLE, skip.getVisibility());
        skip.performClick();
        assertFalse(minor.isShowing());
        login.onBackPressed();
        login.findViewById(R.id.loginButton).performClick();
        View otpLayout = login.findViewById(R.id.otpLayout);
        waitFor(() -> otpLayout.getVisibility() == View.VISIBLE);
        assertNull(updatePrompt());

        // A higher MAJOR version ignores the remembered skip. The skip view is INVISIBLE, the
        // update button opens the market URI for the package, and the prompt stays on screen.
        seedVersion("9.2", "MAJOR");
        login.onBackPressed();
        login.findViewById(R.id.loginButton).performClick();
        Dialog major = waitForUpdatePrompt();
        assertEquals(View.INVISIBLE, major.findViewById(R.id.updateNotRequired).getVisibility());
        major.findViewById(R.id.updateAppButton).performClick();
        assertEquals("market://details?id=com.quarato", shadowOf(login).getNextStartedActivity().getDataString());
        assertTrue(major.isShowing());
    }

    @Test
    public void pushesBroadcastAndNotifyAndTheTokenReachesTheServer() throws Exception {
        // The token arrives before any authKey exists, yet it must still reach the driver's server
        // record once home runs signed in.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onNewToken("fcm-ana-1");
        SharedPref.putStr("authKey", "tok-ana");
        gpsOn();
        HomeActivity home = launch();
        waitFor(() -> backend.driver("3001112233").has("firebaseRegistrationToken"));
        assertEquals("fcm-ana-1", backend.driver("3001112233").get("firebaseRegistrationToken").getAsString());

        // A gain-earning push shows the fare dialog with the pushed user_name and posts
        // notification 0 with the pushed title.
        push("DRIVER_GAIN_EARNING", "Luis");
        assertEquals("Luis", fareUserName(home));
        Notification first = shadowOf((NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        assertEquals("Servicio terminado", shadowOf(first).getContentTitle().toString());
        // The cancel push also uses id 0, so getNotification(0) now returns it. Sending its
        // content intent opens a new home, whose fare dialog shows the second user_name.
        push("CLIENT_CANCEL_RIDE", "Marta");
        Notification second = shadowOf((NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        second.contentIntent.send();
        HomeActivity tapped = next(home);
        assertEquals("Marta", fareUserName(tapped));
    }

    @Test
    public void buttonClicksAreLoggedToAnalytics() throws Exception {
        MainActivity main = launch();
        main.findViewById(R.id.loginText).performClick();
        LoginActivity login = next(main);
        type(login, R.id.phoneNumber, "3001112233");
        login.findViewById(R.id.loginButton).performClick();
        // The first line logged under this tag must be the click event, carrying the sign_in label
        // and device_name=Android.
        String event = ShadowLog.getLogsForTag("FirebaseAnalytics").get(0).msg;
        assertTrue(event, event.startsWith("button_click "));
        assertTrue(event, event.contains("button_name=" + login.getString(R.string.sign_in)));
        assertTrue(event, event.contains("device_name=Android"));
    }

    @Test
    public void theNetworkDialogShowsOnlyWhenNeitherMobileNorWifiIsUp() throws Exception {
        MainActivity main = launch();
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Either link being up keeps the dialog away. Only when both are down does the dialog
        // show, and wifi returning hides that same dialog instance.
        network(cm, ConnectivityManager.TYPE_MOBILE, true);
        network(cm, ConnectivityManager.TYPE_WIFI, false);
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The short idle runs the main-looper work the broadcast queued before anything is
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertNull(ShadowDialog.getLatestDialog());
        network(cm, ConnectivityManager.TYPE_MOBILE, false);
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        Dialog offline = ShadowDialog.getLatestDialog();
        assertTrue(offline.isShowing());
        assertEquals("Internet connection is off. Please try again...", ((TextView) offline.findViewById(R.id.loadingMessage)).getText().toString());
        network(cm, ConnectivityManager.TYPE_WIFI, true);
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertFalse(offline.isShowing());
    }

    @Test
    public void theNetworkReceiverTellsItsListenerOfEachChange() throws Exception {
        MainActivity main = launch();
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        List<Boolean> heard = new ArrayList<>();
        NetworkChangeReceiver receiver = new NetworkChangeReceiver();
        // The listener records each call in order. One receive with both links down and one with
        // mobile up must give exactly [false, true].
        receiver.setListener(heard::add);
        network(cm, ConnectivityManager.TYPE_MOBILE, false);
        network(cm, ConnectivityManager.TYPE_WIFI, false);
        receiver.onReceive(main, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        network(cm, ConnectivityManager.TYPE_MOBILE, true);
        receiver.onReceive(main, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals(Arrays.asList(false, true), heard);
    }

    @Test
    public void aLowBatteryBroadcastShowsTheToastOnce() throws Exception {
        launch();
        Application app = RuntimeEnvironment.getApplication();
        Intent low = new Intent(Intent.ACTION_BATTERY_LOW);
        // Android 8+ hands this broadcast to no receiver of the manifest: the app registers its own.
        assertTrue(app.getPackageManager().queryBroadcastReceivers(low, 0).isEmpty());
        // The broadcast goes to the application. A count of exactly 1 would catch a receiver that
        // answers twice.
        app.sendBroadcast(low);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("Battery is dying", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void signUpValidationStopsOnEachBadFieldWithItsMessage() throws Exception {
        SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        // First name is left empty, so the first check to fail is first name. Each later fix
        // exposes the next failing field: email, then phone, then the privacy policy.
        type(signUp, R.id.lastName, "Ruiz");
        type(signUp, R.id.email, "diego@mail.example");
        type(signUp, R.id.phoneNumber, "3015550000");
        signUp.findViewById(R.id.termsOfUse).performClick();
        signUp.findViewById(R.id.privacyPolicy).performClick();
        assertStopsWith(signUp, R.id.firstName, R.string.enter_first_name);
        type(signUp, R.id.firstName, "Diego");
        // diego@mail must count as an invalid email.
        type(signUp, R.id.email, "diego@mail");
        assertStopsWith(signUp, R.id.email, R.string.valid_email);
        type(signUp, R.id.email, "diego@mail.example");
        // A five-digit number and a string of letters must each fail the phone check.
        type(signUp, R.id.phoneNumber, "30155");
        assertStopsWith(signUp, R.id.phoneNumber, R.string.enter_valid_phone);
        type(signUp, R.id.phoneNumber, "abcdefgh");
        assertStopsWith(signUp, R.id.phoneNumber, R.string.enter_valid_phone);
        type(signUp, R.id.phoneNumber, "3015550000");
        // A second click on the privacy policy view undoes the first. The last failure is
        // therefore its acceptance, reported by toast rather than as a field error.
        signUp.findViewById(R.id.privacyPolicy).performClick();
        signUp.findViewById(R.id.signUpStep1).performClick();
        assertEquals(signUp.getString(R.string.accept_privacy_policy), ShadowToast.getTextOfLatestToast());
        // The 300 ms idle gives any delayed navigation time to fire. Neither a new screen nor a
        // backend driver may appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertNull(nextScreen(signUp));
        assertNull(backend.driver("3015550000"));

        // Date of birth is left unset, so submitting toasts date_of_birth. With birth set and the
        // expedition date cleared, the toast becomes date_of_exped.
        LicenseActivity licence = Robolectric.buildActivity(LicenseActivity.class).setup().get();
        type(licence, R.id.idNum, "1099");
        type(licence, R.id.cityIdExpedition, "Cali");
        type(licence, R.id.licenseNumber, "LIC-1099");
        ((Spinner) licence.findViewById(R.id.licenseType)).setSelection(4);
        pickDate(licence, R.id.expirationDate, 2031, 0, 15);
        pickDate(licence, R.id.doIdExpedition, 2012, 5, 2);
        licence.findViewById(R.id.driverInfo).performClick();
        assertEquals(licence.getString(R.string.date_of_birth), ShadowToast.getTextOfLatestToast());
        pickDate(licence, R.id.dob, 1992, 4, 20);
        // type works here because the date field is an EditText. Setting it to empty clears the
        // date picked before.
        type(licence, R.id.doIdExpedition, "");
        licence.findViewById(R.id.driverInfo).performClick();
        assertEquals(licence.getString(R.string.date_of_exped), ShadowToast.getTextOfLatestToast());
        assertNull(nextScreen(licence));
    }

    @Test
    public void signUpOtpRejectsAnEmptyOrWrongCodeAndAcceptsTheResentOne() throws Exception {
        SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        type(signUp, R.id.firstName, "Diego");
        type(signUp, R.id.lastName, "Ruiz");
        type(signUp, R.id.email, "diego@mail.example");
        type(signUp, R.id.phoneNumber, "3015550000");
        signUp.findViewById(R.id.termsOfUse).performClick();
        signUp.findViewById(R.id.privacyPolicy).performClick();
        signUp.findViewById(R.id.signUpStep1).performClick();
        OTPActivity otp = nextWhenStarted(signUp);
        EditText code = otp.findViewById(R.id.otpEdit);
        // Verifying with no code puts enter_otp on the field as its error, and no request dialog
        // is awaited.
        otp.findViewById(R.id.verifyOtp).performClick();
        assertEquals(otp.getString(R.string.enter_otp), code.getError().toString());
        String sent = backend.otpFor("3015550000");
        // The same 0000/1111 swap as in login guarantees a wrong code.
        type(otp, R.id.otpEdit, sent.equals("0000") ? "1111" : "0000");
        otp.findViewById(R.id.verifyOtp).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Código incorrecto", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // A rejected code must neither store a key nor move to another screen.
        assertFalse(SharedPref.hasKey("authKey"));
        assertNull(nextScreen(otp));
        // The wrong-code dialog stays the latest until resend shows its own. The wait therefore
        // watches the latest dialog's text change to the resend message.
        otp.findViewById(R.id.resendOtp).performClick();
        waitFor(() -> "Te enviamos un nuevo código".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        // The code is read again after resend, so the verify uses the newly sent code.
        type(otp, R.id.otpEdit, backend.otpFor("3015550000"));
        otp.findViewById(R.id.verifyOtp).performClick();
        assertTrue(nextWhenStarted(otp) instanceof ProvideInfoActivity);
        assertFalse(SharedPref.getStr("authKey").isEmpty());
    }

    /**
     * Clicks the first-step button and compares the field's error. String.valueOf turns a missing
     * error into "null", so the result is a failed equality instead of a null pointer.
     */
    private static void assertStopsWith(SignUpActivity signUp, int field, int message) {
        signUp.findViewById(R.id.signUpStep1).performClick();
        assertEquals(signUp.getString(message), String.valueOf(((EditText) signUp.findViewById(field)).getError()));
    }

    /**
     * Each call builds a fresh service instance and delivers a fare message with fixed amounts;
     * only the action and user name vary. The 100 ms idle runs the UI work queued on the main
     * looper.
     */
    private static void push(String action, String userName) {
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(
                new RemoteMessage.Builder("driver@fcm").addData("title", "Servicio terminado").addData("body", "Tu ganancia")
                        .addData("push_action", action).addData("user_name", userName).addData("actual_cost", "12000")
                        .addData("each_driver_earning", "9000").addData("each_driver_taxes", "600")
                        .addData("ride_type", "RT_REGULAR").build());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * Waits for the fragment tagged "dialog" and reads the fareUserName view from its dialog.
     */
    private static String fareUserName(AppCompatActivity activity) {
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("dialog") != null);
        DialogFragment fare = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        return ((TextView) fare.getDialog().findViewById(R.id.fareUserName)).getText().toString();
    }

    /**
     * Sets the detailed state and the state together (both connected or both disconnected) for the
     * given type, marked available.
     */
    private static void network(ConnectivityManager cm, int type, boolean up) {
        shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(up ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    /**
     * Enables the GPS provider on the application's LocationManager.
     */
    private static void gpsOn() {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /**
     * Overwrites versionBackend.driverAndroid in the seeded data with the given version and update
     * type.
     */
    private static void seedVersion(String version, String updateType) throws Exception {
        seed(db -> {
            JsonObject driverAndroid = db.getAsJsonObject("versionBackend").getAsJsonObject("driverAndroid");
            driverAndroid.addProperty("version", version);
            driverAndroid.addProperty("updateType", updateType);
        });
    }

    /** The update prompt on screen, or null. */
    private static Dialog updatePrompt() {
        // Dialogs are searched by content, not recency, because a loader shown later would
        // otherwise hide the prompt. A dialog counts only if it is still showing and contains the
        // update button.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.findViewById(R.id.updateAppButton) != null) {
                return dialog;
            }
        }
        return null;
    }

    /**
     * Returns the prompt found once the wait ends. It cannot be null unless the prompt closes
     * between the two calls.
     */
    private static Dialog waitForUpdatePrompt() {
        waitFor(() -> updatePrompt() != null);
        return updatePrompt();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Clicking the field opens the picker, found as the latest dialog. The date is set, confirmed,
     * and given 50 ms for the field to update.
     */
    private static void pickDate(Activity activity, int field, int year, int month, int day) {
        activity.findViewById(field).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.getDatePicker().updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /**
     * Waits until an activity with a component has been asked for, then lets next take it.
     */
    private static <T extends Activity> T nextWhenStarted(Activity from) {
        waitFor(() -> nextScreen(from) != null);
        return next(from);
    }

    /** The screen the app last asked to start (permission requests are not screens), or null. */
    private static String nextScreen(Activity from) {
        // Peeking leaves the intent queued for next. An implicit intent such as the camera capture
        // has no component and also gives null.
        Intent intent = shadowOf(from).peekNextStartedActivity();
        return intent == null || intent.getComponent() == null ? null : intent.getComponent().getClassName();
    }
}
