/*
 * Drives the app's REST client against the test backend from signup to an authenticated profile
 * read. The pre-login service creates the user, the one-time code the backend issued for that
 * phone is verified, and the returned auth key builds a token-bearing service. Both tests also
 * check that the token and pre-login services don't affect each other: a wrong key gets 401, and a
 * pre-login call made between two signed-in calls carries no Authorization header.
 */
package com.quarato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quarato.api.RestInterface;
import com.quarato.api.ServiceGenerator;
import com.quarato.login.model.Login;
import com.quarato.profile.DriverResponse;
import com.quarato.signup.model.SignUp;
import com.quarato.signup.model.VerifyOtp;
import com.quarato.signup.response.SignUpResponse;
import com.quarato.signup.response.VerifyOtpResponse;

import org.junit.Test;

import retrofit2.Response;

public class RestTest extends AppTest {

    @Test
    public void signsUpVerifiesTheOtpAndReadsTheProfileWithTheToken() throws Exception {
        // Every later call depends on this: the build's API base must be the test backend's "api/"
        // path, or the requests would go elsewhere.
        assertEquals(backend.url() + "api/", BuildConfig.hostAPI);
        RestInterface open = ServiceGenerator.createServiceBeforeLogin(RestInterface.class);
        SignUp signUp = new SignUp();
        signUp.setFirstName("Lina");
        signUp.setLastName("Mora");
        signUp.setEmail("lina@mail.example");
        signUp.setCountryCode("+57");
        signUp.setPhoneNumber("3009990000");
        signUp.setAppVersion(BuildConfig.VERSION_NAME);
        signUp.setValidAge(true);
        signUp.setHealthInsurance(true);
        signUp.setLicence(true);
        SignUpResponse signedUp = open.createUser(signUp).execute().body();
        assertTrue(signedUp.getSuccess());

        VerifyOtp verify = new VerifyOtp();
        // The key returned by signup ties this verification to that signup, and the code comes
        // from the backend for the same phone number.
        verify.setOtpAuthKey(signedUp.getData().getOtpAuthKey());
        verify.setOtp(backend.otpFor("3009990000"));
        VerifyOtpResponse verified = open.verifyOtp(verify).execute().body();
        // The auth key sits one level deeper in the verify response, and it becomes the token for
        // the signed-in service below.
        String token = verified.getAuthKey().getAuthKey();

        DriverResponse profile = ServiceGenerator.createService(RestInterface.class, token).getProfile().execute().body();
        assertEquals("Lina", profile.getDriverModel().getDriver().getName());
        // An unknown key is refused with 401, so the profile read above succeeded because of the
        // real token.
        assertEquals(401, ServiceGenerator.createService(RestInterface.class, "not-a-token").getProfile().execute().code());
    }

    @Test
    public void aPreLoginServiceSendsNoTokenAfterASignedInCall() throws Exception {
        // The same token call succeeds before and after the login, so the two kinds of service
        // built around it keep separate headers.
        assertEquals(200, ServiceGenerator.createService(RestInterface.class, "tok-ana").getProfile().execute().code());
        Login login = new Login();
        login.setCountryCode("+57");
        login.setPhoneNumber("3001112233");
        Response<SignUpResponse> sent = ServiceGenerator.createServiceBeforeLogin(RestInterface.class).login(login).execute();
        assertTrue(sent.body().getSuccess());
        assertNull(sent.raw().request().header("Authorization"));
        assertEquals(200, ServiceGenerator.createService(RestInterface.class, "tok-ana").getProfile().execute().code());
    }
}
