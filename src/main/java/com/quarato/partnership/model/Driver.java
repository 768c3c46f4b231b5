/*
 * Holds a driver profile as Gson binds it from JSON, and lets it move between Android components
 * as a Parcelable. Gson fills the private fields by their @SerializedName keys, and several of
 * those keys differ from the Java names, so the annotations rather than the field names fix the
 * JSON contract. writeToParcel flattens every field, including the nested LocationInfo and
 * TotalTaxes objects and two string arrays. The protected Parcel constructor, reached through
 * CREATOR, reads them back in the identical sequence. The getters and setters expose each field
 * unchanged.
 */
package com.quarato.partnership.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.quarato.rides.model.LocationInfo;

/**
 * No setter validates its input. Keys missing from the JSON leave strings and objects null and
 * numbers and booleans at zero or false, so callers must expect any mix of those.
 */
public class Driver implements Parcelable {
    /**
     * The JSON key "firstName" lands in a field called name, which is read through getName. The
     * last name is kept apart under "lastName".
     */
    @SerializedName("firstName")
    private String name;

    public double getTotalWithdrawals() {
        return totalWithdrawals;
    }

    public void setTotalWithdrawals(double totalWithdrawals) {
        this.totalWithdrawals = totalWithdrawals;
    }

    /**
     * This value is the last one parceled, after totalTaxes. A field added after it must be read
     * at the matching last position in the constructor.
     */
    @SerializedName("totalWithdrawals")
    private double totalWithdrawals;
    /**
     * The nested object under "currentLocation" is parceled first, through LocationInfo's own
     * Parcelable implementation.
     */
    @SerializedName("currentLocation")
    private LocationInfo locationInfo;
    /**
     * The rating arrives and is stored as text, not as a number, so any numeric use needs the
     * caller to parse it.
     */
    @SerializedName("rating")
    private String rating;
    @SerializedName("ridesCount")
    private int ridesCount;
    @SerializedName("rideHours")
    private double rideHours;
    /**
     * The prefixed JSON keys isVerified, isOnline, isValidAge, hasHealthInsurance and hasLicence
     * map to bare field names. Their getters are isVerified(), isOnline(), isValidAge(),
     * isHealthInsurance() and isLicence().
     */
    @SerializedName("isVerified")
    private boolean verified;
    @SerializedName("isOnline")
    private boolean online;
    /**
     * The JSON key "_id" becomes driverId. It is a separate value from the "driverIdNumber" field
     * below.
     */
    @SerializedName("_id")
    private String driverId;
    @SerializedName("lastName")
    private String lastName;
    @SerializedName("countryCode")
    private String countryCode;
    @SerializedName("phoneNumber")
    private String phoneNumber;
    @SerializedName("email")
    private String email;
    @SerializedName("isValidAge")
    private boolean validAge;
    @SerializedName("hasHealthInsurance")
    private boolean healthInsurance;
    @SerializedName("hasLicence")
    private boolean licence;
    /**
     * The timestamps and dates in this class are plain strings copied as received. Nothing here
     * parses them or checks their format.
     */
    @SerializedName("updatedAt")
    private String updatedAt;
    @SerializedName("createdAt")
    private String createdAt;
    /**
     * This string is carried like every other field, so it is written into any parcel made from
     * this object.
     */
    @SerializedName("authKey")
    private String authKey;
    @SerializedName("bio")
    private String bio;
    @SerializedName("cityOfIdExpedition")
    private String cityOfIdExpedition;
    @SerializedName("dateOfBirth")
    private String dateOfBirth;
    @SerializedName("dateOfIdExpedition")
    private String dateOfIdExpedition;
    @SerializedName("driverIdNumber")
    private String driverIdNumber;
    @SerializedName("licenceNumber")
    private String licenceNumber;
    @SerializedName("licenceType")
    private String licenceType;
    @SerializedName("licenceValidationDate")
    private String licenceValidationDate;
    @SerializedName("teamId")
    private String teamId;
    @SerializedName("profilePicUrl")
    private String profilePicUrl;

    /**
     * Both arrays are parceled with writeStringArray and rebuilt with createStringArray, which
     * allocates a new array of the written length.
     */
    @SerializedName("likes")
    private String[] likes;

    @SerializedName("feedbacks")
    private String[] feedbacks;

    @SerializedName("systemMessage")
    private String systemMessage;

    /**
     * The nested totals under "totalTaxes" travel through TotalTaxes' own three-double layout.
     */
    @SerializedName("totalTaxes")
    private TotalTaxes totalTaxes;

    public TotalTaxes getTotalTaxes() {
        return totalTaxes;
    }

    public void setTotalTaxes(TotalTaxes totalTaxes) {
        this.totalTaxes = totalTaxes;
    }

    public String getSystemMessage() {
        return systemMessage;
    }

    public void setSystemMessage(String systemMessage) {
        this.systemMessage = systemMessage;
    }

    public double getTotalEarnings() {
        return totalEarnings;
    }

    public void setTotalEarnings(double totalEarnings) {
        this.totalEarnings = totalEarnings;
    }

    /**
     * This field is declared after the accessors but is parceled fifth, right after rideHours. The
     * reader depends on its place in writeToParcel, not its place in the source.
     */
    @SerializedName("totalEarnings")
    private double totalEarnings;


    /**
     * Android calls createFromParcel when a Driver is unmarshalled, for example through
     * readParcelable in CurrentRequestWrapper and Team. newArray builds typed arrays for Parcel
     * array reads.
     */
    public static final Creator<Driver> CREATOR = new Creator<Driver>() {
        @Override
        public Driver createFromParcel(Parcel in) {
            return new Driver(in);
        }

        @Override
        public Driver[] newArray(int size) {
            return new Driver[size];
        }
    };

    public String[] getLikes() {
        return likes;
    }

    public void setLikes(String[] likes) {
        this.likes = likes;
    }

    public String[] getFeedbacks() {
        return feedbacks;
    }

    public void setFeedbacks(String[] feedbacks) {
        this.feedbacks = feedbacks;
    }

    public String getProfilePicUrl() {
        return profilePicUrl;
    }

    public void setProfilePicUrl(String profilePicUrl) {
        this.profilePicUrl = profilePicUrl;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRating() {
        return rating;
    }

    public void setRating(String rating) {
        this.rating = rating;
    }

    public LocationInfo getLocationInfo() {
        return locationInfo;
    }

    public void setLocationInfo(LocationInfo locationInfo) {
        this.locationInfo = locationInfo;
    }

    public int getRidesCount() {
        return ridesCount;
    }

    public void setRidesCount(int ridesCount) {
        this.ridesCount = ridesCount;
    }

    public double getRideHours() {
        return rideHours;
    }

    public void setRideHours(double rideHours) {
        this.rideHours = rideHours;
    }

    public boolean isVerified() {
        return verified;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public String getDriverId() {
        return driverId;
    }

    public void setDriverId(String driverId) {
        this.driverId = driverId;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public boolean isValidAge() {
        return validAge;
    }

    public void setValidAge(boolean validAge) {
        this.validAge = validAge;
    }

    public boolean isHealthInsurance() {
        return healthInsurance;
    }

    public void setHealthInsurance(boolean healthInsurance) {
        this.healthInsurance = healthInsurance;
    }

    public boolean isLicence() {
        return licence;
    }

    public void setLicence(boolean licence) {
        this.licence = licence;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getAuthKey() {
        return authKey;
    }

    public void setAuthKey(String authKey) {
        this.authKey = authKey;
    }

    public String getBio() {
        return bio;
    }

    public void setBio(String bio) {
        this.bio = bio;
    }

    public String getCityOfIdExpedition() {
        return cityOfIdExpedition;
    }

    public void setCityOfIdExpedition(String cityOfIdExpedition) {
        this.cityOfIdExpedition = cityOfIdExpedition;
    }

    public String getDateOfBirth() {
        return dateOfBirth;
    }

    public void setDateOfBirth(String dateOfBirth) {
        this.dateOfBirth = dateOfBirth;
    }

    public String getDateOfIdExpedition() {
        return dateOfIdExpedition;
    }

    public void setDateOfIdExpedition(String dateOfIdExpedition) {
        this.dateOfIdExpedition = dateOfIdExpedition;
    }

    public String getDriverIdNumber() {
        return driverIdNumber;
    }

    public void setDriverIdNumber(String driverIdNumber) {
        this.driverIdNumber = driverIdNumber;
    }

    public String getLicenceNumber() {
        return licenceNumber;
    }

    public void setLicenceNumber(String licenceNumber) {
        this.licenceNumber = licenceNumber;
    }

    public String getLicenceType() {
        return licenceType;
    }

    public void setLicenceType(String licenceType) {
        this.licenceType = licenceType;
    }

    public String getLicenceValidationDate() {
        return licenceValidationDate;
    }

    public void setLicenceValidationDate(String licenceValidationDate) {
        this.licenceValidationDate = licenceValidationDate;
    }

    public String getTeamId() {
        return teamId;
    }

    public void setTeamId(String teamId) {
        this.teamId = teamId;
    }

    /**
     * Returns the same static CREATOR instance, for callers that prefer a method to the field.
     */
    public static Creator<Driver> getCREATOR() {
        return CREATOR;
    }
    /**
     * This constructor builds an empty Driver in code. Every string and object starts null, and
     * every primitive starts at zero or false.
     */
    public Driver() {
    }

    /**
     * Writes 34 values in a fixed order, which the Parcel constructor mirrors one for one. A new
     * field needs a write here and a read at the same position there, or every later value is read
     * from the wrong offset.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.locationInfo, flags);
        dest.writeString(this.rating);
        dest.writeInt(this.ridesCount);
        dest.writeDouble(this.rideHours);
        dest.writeDouble(this.totalEarnings);
        dest.writeByte(this.verified ? (byte) 1 : (byte) 0);
        dest.writeByte(this.online ? (byte) 1 : (byte) 0);
        dest.writeString(this.driverId);
        dest.writeString(this.name);
        dest.writeString(this.lastName);
        dest.writeString(this.countryCode);
        dest.writeString(this.phoneNumber);
        dest.writeString(this.email);
        dest.writeByte(this.validAge ? (byte) 1 : (byte) 0);
        dest.writeByte(this.healthInsurance ? (byte) 1 : (byte) 0);
        dest.writeByte(this.licence ? (byte) 1 : (byte) 0);
        dest.writeString(this.updatedAt);
        dest.writeString(this.createdAt);
        dest.writeString(this.authKey);
        dest.writeString(this.bio);
        dest.writeString(this.cityOfIdExpedition);
        dest.writeString(this.dateOfBirth);
        dest.writeString(this.dateOfIdExpedition);
        dest.writeString(this.driverIdNumber);
        dest.writeString(this.licenceNumber);
        dest.writeString(this.licenceType);
        dest.writeString(this.licenceValidationDate);
        dest.writeString(this.teamId);
        dest.writeString(this.profilePicUrl);
        dest.writeStringArray(this.likes);
        dest.writeStringArray(this.feedbacks);
        dest.writeString(this.systemMessage);
        // writeParcelable records the nested object's class name before its data, so the reader
        // needs a class loader that can find TotalTaxes.
        dest.writeParcelable(this.totalTaxes, flags);
        dest.writeDouble(this.totalWithdrawals);
    }

    /**
     * Reads the values in writeToParcel's order. For example, the sixth and seventh reads are the
     * verified and online bytes, and each becomes true for any nonzero value.
     */
    protected Driver(Parcel in) {
        // The nested type's own class loader lets readParcelable resolve the class name that
        // writeParcelable stored.
        this.locationInfo = in.readParcelable(LocationInfo.class.getClassLoader());
        this.rating = in.readString();
        this.ridesCount = in.readInt();
        this.rideHours = in.readDouble();
        this.totalEarnings = in.readDouble();
        this.verified = in.readByte() != 0;
        this.online = in.readByte() != 0;
        this.driverId = in.readString();
        this.name = in.readString();
        this.lastName = in.readString();
        this.countryCode = in.readString();
        this.phoneNumber = in.readString();
        this.email = in.readString();
        this.validAge = in.readByte() != 0;
        this.healthInsurance = in.readByte() != 0;
        this.licence = in.readByte() != 0;
        this.updatedAt = in.readString();
        this.createdAt = in.readString();
        this.authKey = in.readString();
        this.bio = in.readString();
        this.cityOfIdExpedition = in.readString();
        this.dateOfBirth = in.readString();
        this.dateOfIdExpedition = in.readString();
        this.driverIdNumber = in.readString();
        this.licenceNumber = in.readString();
        this.licenceType = in.readString();
        this.licenceValidationDate = in.readString();
        this.teamId = in.readString();
        this.profilePicUrl = in.readString();
        this.likes = in.createStringArray();
        this.feedbacks = in.createStringArray();
        this.systemMessage = in.readString();
        this.totalTaxes = in.readParcelable(TotalTaxes.class.getClassLoader());
        this.totalWithdrawals = in.readDouble();
    }

    /**
     * Returns 0 because no field holds a file descriptor, which is the only content flag
     * Parcelable defines.
     */
    @Override
    public int describeContents() {
        return 0;
    }
}
