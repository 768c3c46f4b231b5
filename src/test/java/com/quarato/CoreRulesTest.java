/*
 * Checks app rules that need no running backend flow: the local queue of photos waiting to upload,
 * the update prompt that RetrofitCallback raises from a response's versionBackend, money
 * formatting, and a ride surviving a Parcel round trip. Each test builds what it needs directly,
 * such as a bare Activity, a Gson-parsed body or a Parcel, and asserts on the result. The AppTest
 * base still resets the app's static state and preferences before each test.
 */
package com.quarato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.os.Parcel;
import android.view.View;

import com.quarato.api.RestInterface;
import com.quarato.api.RetrofitCallback;
import com.quarato.api.ServiceGenerator;
import com.quarato.api.local_db.DBHandler;
import com.quarato.api.local_db.models.MobPendingImages;
import com.quarato.rides.model.Ride;
import com.quarato.signup.response.BaseResponse;
import com.google.gson.Gson;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CoreRulesTest extends AppTest {

    @Test
    public void offlinePhotoQueueKeepsRowsAndDeletesTheGivenOne() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Every step opens a fresh DBHandler, so the rows must come from the database and not from
        // one instance's memory.
        new DBHandler(activity).addNewImage("/photos/a.jpg", 7);
        new DBHandler(activity).addNewImage("/photos/b.jpg", 8);
        DBHandler reopened = new DBHandler(activity);
        List<MobPendingImages> pending = reopened.getPendingImagesToSend();
        // Rows come back in the order they were added, so a.jpg with mob id 7 is first.
        assertEquals(2, pending.size());
        assertEquals("/photos/a.jpg", pending.get(0).getRoute());
        assertEquals(7, pending.get(0).getMobId());
        // Deleting the first row must leave only b.jpg; deleting that one too must make the
        // existence check false.
        reopened.deleteImage(pending.get(0));
        pending = new DBHandler(activity).getPendingImagesToSend();
        assertEquals(1, pending.size());
        assertEquals("/photos/b.jpg", pending.get(0).getRoute());
        new DBHandler(activity).deleteImage(pending.get(0));
        assertFalse(new DBHandler(activity).getIfExistPendingImages());
    }

    @Test
    public void versionCheckPromptsOnlyForANewerVersionAndSkipsOnlyMinor() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The skip choice is stored through SharedPref, so it must be initialised on this activity
        // before any response is handled.
        SharedPref.init(activity);
        // 9.0 is the app's own version (the drawer reads it in HomeRidesTest), so no dialog may
        // appear for it.
        respond(activity, "9.0", "MINOR");
        assertNull(ShadowDialog.getLatestDialog());

        respond(activity, "9.1", "MINOR");
        Dialog minor = ShadowDialog.getLatestDialog();
        assertTrue(minor.isShowing());
        View skip = minor.findViewById(R.id.updateNotRequired);
        assertEquals(View.VISIBLE, skip.getVisibility());
        // Skipping a minor update must close the dialog and store true under the skipped version's
        // own key.
        skip.performClick();
        assertFalse(minor.isShowing());
        assertTrue(SharedPref.getBool("9.1"));

        // A major update hides the skip button as INVISIBLE, so the driver has no way to dismiss
        // it there.
        respond(activity, "9.2", "MAJOR");
        Dialog major = ShadowDialog.getLatestDialog();
        assertTrue(major.isShowing());
        assertEquals(View.INVISIBLE, major.findViewById(R.id.updateNotRequired).getVisibility());
    }

    /**
     * Builds a body as the server would send it and hands it straight to
     * RetrofitCallback.onResponse, with no network. The goOffline Call only fills the Call
     * argument and is never executed, and the wrapped callback does nothing, so the version check
     * is all that runs.
     */
    private static void respond(Activity activity, String version, String updateType) {
        BaseResponse body = new Gson().fromJson("{\"success\":true,\"versionBackend\":{\"driverAndroid\":{\"version\":\""
                + version + "\",\"updateType\":\"" + updateType + "\"}}}", BaseResponse.class);
        Call<BaseResponse> call = ServiceGenerator.createServiceBeforeLogin(RestInterface.class).goOffline();
        new RetrofitCallback<BaseResponse>(activity, new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
            }
        }).onResponse(call, Response.success(body));
    }

    @Test
    public void moneyIsShownRoundedWithDotThousands() {
        // Rounds to whole units and puts a dot every three digits: 1234.56 rounds to 1235 and
        // shows as 1.235, while 950.4 rounds to 950 and needs no separator.
        assertEquals("1.235", Constants.moneyConversion(1234.56));
        assertEquals("950", Constants.moneyConversion(950.4));
    }

    @Test
    public void aScheduledRideKeepsItsFlagAndAssignedDriverIdThroughAParcel() {
        // Gson fills the ride from its JSON keys; writeToParcel and CREATOR must then write and
        // read the fields in the same order for the copy to match.
        Ride ride = new Gson().fromJson("{\"_id\":\"s1\",\"isSchedule\":true,\"assignedDrivers\":[{\"_id\":\"a1\",\"driverId\":\"d1\"}]}", Ride.class);
        Parcel parcel = Parcel.obtain();
        ride.writeToParcel(parcel, 0);
        // The parcel must be rewound before reading, or createFromParcel would start after the
        // written data.
        parcel.setDataPosition(0);
        Ride copy = Ride.CREATOR.createFromParcel(parcel);
        assertTrue(copy.isScheduled());
        assertEquals("a1", copy.getAssignedDriversList().get(0).getAssignedDriverId());
        assertEquals("d1", copy.getAssignedDriversList().get(0).getDriverId());
        assertEquals("s1", copy.getRideId());
    }
}
