/*
 * Declares the Retrofit endpoints the driver app calls: each method maps an HTTP verb and relative
 * path to a typed Call, and Retrofit builds the request and Gson parses the reply only when the
 * returned Call is executed or enqueued. Paths fall under three prefixes, two for driver API
 * versions and one for the mobile API, and are resolved against the base URL of whichever Retrofit
 * instance created the proxy, such as those built in ServiceGenerator. Wrappers such as
 * RetrofitCallback can sit between a Call and the caller's handling.
 */
package com.quarato.api;

import com.quarato.arrived.ArrivedRideResponse;
import com.quarato.firebase.model.FirebaseRegistrationToken;
import com.quarato.login.model.Login;
import com.quarato.mobilizations.models.CompanyByDriver;
import com.quarato.mobilizations.models.CostCenter;
import com.quarato.mobilizations.models.Mobilization;
import com.quarato.mobilizations.models.Mobilizations;
import com.quarato.mobilizations.models.news.New;
import com.quarato.partnership.model.DriverId;
import com.quarato.partnership.model.TeamId;
import com.quarato.partnership.model.UpdatePerson;
import com.quarato.partnership.response.AcceptTeamResponse;
import com.quarato.partnership.response.CandidateResponse;
import com.quarato.partnership.response.CurrentTeamResponse;
import com.quarato.partnership.response.TeamRelegateResponse;
import com.quarato.partnership.response.TeamRequestResponse;
import com.quarato.profile.DriverResponse;
import com.quarato.rides.AllRidesResponse;
import com.quarato.rides.RideResponse;
import com.quarato.rides.model.BeginRide;
import com.quarato.rides.model.LocationInfo;
import com.quarato.rides.model.Rate;
import com.quarato.signup.model.FileName;
import com.quarato.signup.model.License;
import com.quarato.signup.model.ProvideInfo;
import com.quarato.signup.model.SignUp;
import com.quarato.signup.model.VerifyOtp;
import com.quarato.signup.response.BaseResponse;
import com.quarato.signup.response.LinkResponse;
import com.quarato.signup.response.OtpAuthKey;
import com.quarato.signup.response.SignUpResponse;
import com.quarato.signup.response.VerifyOtpResponse;
import com.quarato.terms_of_use.accept.AcceptTerms;
import com.quarato.terms_of_use.validate.validateTermsResponse;

import java.util.ArrayList;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Paths here have no leading slash, so Retrofit appends them to the base URL's path instead of
 * replacing it; the base URL must end in a slash for its last segment to be kept.
 */
public interface RestInterface {

    public static final String API_VERSION_V1 = "v1/driver";
    /**
     * The v2 prefix is used only by getScheduledRides; every other driver endpoint uses the v1
     * prefix.
     */
    public static final String API_VERSION_V2 = "v2/driver";
    /**
     * Every method from acceptTermsOfUse to the end of the interface uses this prefix.
     */
    public static final String NEW_API_VERSION_V1 = "mobile/api/v1";

    @POST(API_VERSION_V1 + "/sign_up")
    Call<SignUpResponse> createUser(@Body SignUp s);

    @GET(API_VERSION_V1 + "/profile")
    Call<DriverResponse> getProfile();

    /**
     * login and updatePhone both send a Login body and, like createUser, expect a SignUpResponse.
     */
    @POST(API_VERSION_V1 + "/login")
    Call<SignUpResponse> login(@Body Login u);

    @POST(API_VERSION_V1 + "/otp/verify")
    Call<VerifyOtpResponse> verifyOtp(@Body VerifyOtp v);

    @PUT(API_VERSION_V1 + "/go_online")
    Call<SignUpResponse> goOnline();

    @PUT(API_VERSION_V1 + "/go_offline")
    Call<BaseResponse> goOffline();

    @GET(API_VERSION_V1 + "/rides/requested")
    Call<AllRidesResponse> requestedRide();

    @PUT(API_VERSION_V1 + "/logout")
    Call<BaseResponse> logoutCall();

    @PUT(API_VERSION_V1 + "/phone_number")
    Call<SignUpResponse> updatePhone(@Body Login l);

    @POST(API_VERSION_V1 + "/otp/resend")
    Call<BaseResponse> resendOtp(@Body OtpAuthKey o);

    @PUT(API_VERSION_V1 + "/licence_info")
    Call<BaseResponse> licenceInfo(@Body License l);

    /**
     * The query value is appended URL-encoded: fileNameCall("photo.jpg") requests
     * v1/driver/profile/pic/link?filename=photo.jpg.
     */
    @GET(API_VERSION_V1 + "/profile/pic/link")
    Call<LinkResponse> fileNameCall(@Query("filename") String fileName);

    @PUT(API_VERSION_V1 + "/profile/pic/uploaded")
    Call<DriverResponse> uploadCall(@Body FileName f);

    @POST(API_VERSION_V1 + "/profile/bio")
    Call<BaseResponse> provideInfo(@Body ProvideInfo p);

    @POST(API_VERSION_V1 + "/geo")
    Call<BaseResponse> locationPing(@Body LocationInfo l);

    @GET(API_VERSION_V1 + "/earnings")
    Call<DriverResponse> getEarnings();

    /**
     * {ride_id} is replaced by the URL-encoded argument, so acceptRide("42") requests
     * v1/driver/rides/42/accept. A null id makes Retrofit throw IllegalArgumentException when it
     * builds the request.
     */
    @PUT(API_VERSION_V1 + "/rides/{ride_id}/accept")
    Call<RideResponse> acceptRide(@Path("ride_id") String rideId);

    @PUT(API_VERSION_V1 + "/rides/{ride_id}/reject")
    Call<RideResponse> rejectRide(@Path("ride_id") String rideId);

    @PUT(API_VERSION_V1 + "/rides/{ride_id}/arrived")
    Call<ArrivedRideResponse> arrived(@Path("ride_id") String rideId);

    /**
     * beginRide and endRide combine the path id with a JSON body serialized by Gson.
     */
    @PUT(API_VERSION_V1 + "/rides/{ride_id}/begin")
    Call<RideResponse> beginRide(@Path("ride_id") String rideId, @Body BeginRide b);

    @PUT(API_VERSION_V1 + "/rides/{ride_id}/end")
    Call<RideResponse> endRide(@Path("ride_id") String rideId, @Body LocationInfo l);

    @PUT(API_VERSION_V1 + "/rides/{ride_id}/cancel")
    Call<SignUpResponse> canceRide(@Path("ride_id") String rideId);

    /**
     * The scheduled-ride actions put the id last in the path, unlike the per-ride actions above,
     * where it comes before the action word.
     */
    @PUT(API_VERSION_V1 + "/rides/scheduled/cancel/{ride_id}")
    Call<RideResponse> cancelScheduledRide(@Path("ride_id") String rideId);

    @PUT(API_VERSION_V1 + "/rides/scheduled/accept/{ride_id}")
    Call<RideResponse> acceptRideSchedule(@Path("ride_id") String rideId);

    @PUT(API_VERSION_V1 + "/rides/scheduled/start/{ride_id}")
    Call<RideResponse> startScheduledRide(@Path("ride_id") String rideId);

    @PUT(API_VERSION_V1 + "/rides/{ride_id}/rate")
    Call<RideResponse> rateRide(@Path("ride_id") String rideId, @Body Rate r);

    @POST(API_VERSION_V1 + "/firebase/token")
    Call<BaseResponse> regToken(@Body FirebaseRegistrationToken f);

    @POST(API_VERSION_V1 + "/team")
    Call<SignUpResponse> startTeam(@Body DriverId driverId);

    @GET(API_VERSION_V1 + "/team/current")
    Call<CurrentTeamResponse> getCurrentRequest();

    @PUT(API_VERSION_V1 + "/team/reject")
    Call<SignUpResponse> rejectTeam(@Body TeamId teamId);

    @PUT(API_VERSION_V1 + "/team/accept")
    Call<AcceptTeamResponse> acceptTeam(@Body TeamId teamId);

    @GET(API_VERSION_V1 + "/rides/current")
    Call<AllRidesResponse> currentRides();

    @GET(API_VERSION_V1 + "/team/candidates")
    Call<CandidateResponse> getCandidates();

    @GET(API_VERSION_V1 + "/rides/my_scheduled")
    Call<AllRidesResponse> getMyScheduleRides();

    @GET(API_VERSION_V1 + "/team/requests")
    Call<TeamRequestResponse> getTeamRequests();

    @PUT(API_VERSION_V1 + "/team/relegate")
    Call<TeamRelegateResponse> relegateTeam();

    /**
     * The page number travels as a path segment, so getScheduledRides("3") requests
     * v2/driver/rides/scheduled/3.
     */
    @GET(API_VERSION_V2 + "/rides/scheduled/{page_num}")
    Call<AllRidesResponse> getScheduledRides(@Path("page_num") String pageNum);

    /**
     * The int sort direction is written as its decimal text: ("date", 1, "2") gives
     * v1/driver/rides/scheduled/date/1/2.
     */
    @GET(API_VERSION_V1 + "/rides/scheduled/{order_field}/{order_desc_asc}/{page_num}")
    Call<AllRidesResponse> getScheduledRidesWithCustomSort(@Path("order_field") String orderField, @Path("order_desc_asc") int orderDescAsc, @Path("page_num") String pageNum);

    @POST(API_VERSION_V1 + "/profile")
    Call<BaseResponse> updateProfile(@Body UpdatePerson u);

    @POST(NEW_API_VERSION_V1 + "/mobilization_tac/accept")
    Call<BaseResponse> acceptTermsOfUse(@Body AcceptTerms acceptTerms);

    @GET(NEW_API_VERSION_V1 + "/mobilization_tac/validate")
    Call<validateTermsResponse> validateTermsOfUse();

    /**
     * Gson parses a top-level JSON array directly into an ArrayList of the element type; an empty
     * array yields an empty list.
     */
    @GET(NEW_API_VERSION_V1 + "/driver/get-assigned-services")
    Call<ArrayList<Mobilizations>> getMyMobilizations();

    @GET(NEW_API_VERSION_V1 + "/driver/get-on-course-services")
    Call<ArrayList<Mobilizations>> getOnCourseMobilizations();

    /**
     * Mobilization ids are ints and are written into the path as decimal text.
     */
    @POST(NEW_API_VERSION_V1 + "/driver/{mobilization_id}/accept-mobilization")
    Call<Mobilizations> acceptMobilization(@Path("mobilization_id") int mobilizationId);

    /**
     * Update and create share this path, including its trailing slash, and differ only by PUT
     * versus POST. A ResponseBody result bypasses Gson, so the caller must read and close the raw
     * body.
     */
    @PUT(NEW_API_VERSION_V1 + "/driver/mobilization/")
    Call<ResponseBody> updateMobilization(@Body Mobilization mobilization);

    @POST(NEW_API_VERSION_V1 + "/driver/mobilization/")
    Call<ResponseBody> createMobilization(@Body Mobilization mobilization);

    /**
     * Unlike the two calls above, this PATCH returns a parsed Mobilization.
     */
    @PATCH(NEW_API_VERSION_V1 + "/driver/{mobilization_id}/update")
    Call<Mobilization> updatePlate(@Path("mobilization_id") int mobilizationId, @Body Mobilization mobilization);

    @Multipart
    @POST(NEW_API_VERSION_V1 + "/driver/start-mobilization")
    Call<Mobilizations> startMobilization(@Part("mobilizationId") RequestBody mobilizationId,
                                          @Part("latitude") Double latitude,
                                          @Part("longitude") Double longitude,
                                          @Part("detail") String detail,
                                          @Part MultipartBody.Part[] files);

    /**
     * Same form as startMobilization, without the detail part.
     */
    @Multipart
    @POST(NEW_API_VERSION_V1 + "/driver/finish-mobilization")
    Call<Mobilizations> finishMobilization(@Part("mobilizationId") RequestBody mobilizationId,
                                           @Part("latitude") Double latitude,
                                           @Part("longitude") Double longitude,
                                           @Part MultipartBody.Part[] files);

    @POST(NEW_API_VERSION_V1 + "/driver/{mobilization_id}/failed-mobilization")
    Call<Mobilizations> failedStatusForMobilization(@Path("mobilization_id") int mobilizationId);

    @POST(NEW_API_VERSION_V1 + "/driver/{mobilization_id}/news")
    Call<New> createMobilizationNew(@Path("mobilization_id") int mobilizationId, @Body New news);

    /**
     * The same news path takes POST to create an entry and GET to list them.
     */
    @GET(NEW_API_VERSION_V1 + "/driver/{mobilization_id}/news")
    Call<ArrayList<New>> getMobilizationNews(@Path("mobilization_id") int mobilizationId);

    @Multipart
    @POST(NEW_API_VERSION_V1 + "/driver/news/{mobilization_news_id}/upload")
    Call<ResponseBody> uploadPhoto(@Path("mobilization_news_id") int mobilizationNewsId, @Part MultipartBody.Part multipartFile);

    @GET(NEW_API_VERSION_V1 + "/driver/mobilization/driver/get-companies")
    Call<ArrayList<CompanyByDriver>> getCompanies();

    /**
     * The company identifier is inserted into the last path segment as given, URL-encoded.
     */
    @GET(NEW_API_VERSION_V1 + "/costcenter/compoany/{nitcompany}")
    Call<ArrayList<CostCenter>>getCostCenter(@Path("nitcompany") String NitCompany);
}
