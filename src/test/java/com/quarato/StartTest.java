/*
 * Checks which screen launch opens: the landing MainActivity on a fresh install, HomeActivity once
 * an authKey is stored.
 */
package com.quarato;

import static org.junit.Assert.assertTrue;

import com.quarato.home.HomeActivity;

import org.junit.Test;

public class StartTest extends AppTest {

    @Test
    public void aFreshInstallOpensTheLandingScreen() throws Exception {
        assertTrue(launch() instanceof MainActivity);
    }

    @Test
    public void aStoredAuthKeyOpensHome() throws Exception {
        SharedPref.putStr("authKey", "tok-ana");
        assertTrue(launch() instanceof HomeActivity);
    }
}
