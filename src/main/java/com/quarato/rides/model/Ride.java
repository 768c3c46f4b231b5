/*
 * Models one ride as Gson parses it from JSON, with each @SerializedName key mapped to a field.
 * Several keys land under different names, such as isSchedule, _id, status, _v, meta and
 * pickupTime. Nested objects (locations, user, taxes, waiting-cost meta) and two driver lists
 * arrive as their own model types, and the whole tree can be passed between Android components as
 * a Parcelable. Serialization is positional: writeToParcel writes the fields in a fixed sequence
 * and the protected Parcel constructor must read them back in that same sequence, so both methods
 * have to change together.
 */
package com.quarato.rides.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.quarato.partnership.model.TotalTaxes;

import java.util.List;

/**
 * Fields absent from the JSON keep their Java defaults after parsing: null for objects, strings
 * and lists, false for booleans and 0.0 for costs. A missing cost therefore looks the same as a
 * zero one.
 */
public class Ride implements Parcelable {
    /**
     * Read from the JSON key isSchedule; if the server sends a different spelling, this silently
     * stays false.
     */
    @SerializedName("isSchedule")
    private boolean scheduled;
    @SerializedName("startLocation")
    private LocationInfo startLocation;
    @SerializedName("endLocation")
    private LocationInfo endLocation;
    @SerializedName("currentLocation")
    private LocationInfo currentLocation;
    /**
     * Stays null when the key is missing, and that null survives a Parcel round trip because
     * writeTypedList and createTypedArrayList both encode it.
     */
    @SerializedName("assignedDrivers")
    private List<AssignedDrivers> assignedDriversList;
    /**
     * Entries of type RequestedDriver, with the same null handling as assignedDriversList.
     */
    @SerializedName("requestedDrivers")
    private List<RequestedDriver> requestedDrivers;

    /**
     * The server's "_id" key, exposed through getRideId.
     */
    @SerializedName("_id")
    private String rideId;
    @SerializedName("carId")
    private String carId;
    /**
     * carId and cardId are separate JSON keys that differ by one letter; keep them distinct when
     * editing.
     */
    @SerializedName("cardId")
    private String cardId;
    /**
     * Each of the four vehicle flags travels as one byte in the Parcel, written in this
     * declaration order.
     */
    @SerializedName("isVehicleRegistered")
    private boolean vehicleRegistered;
    @SerializedName("hasVehicleValidInsurance")
    private boolean vehicleValidInsurance;
    @SerializedName("hasVehicleTechnicallyReviewed")
    private boolean vehicleTechnicallyReviewed;
    @SerializedName("hasVehiclePrivateInsurance")
    private boolean vehiclePrivateInsurance;
    /**
     * Costs are doubles taken as plain numbers; this class does no rounding or currency handling.
     */
    @SerializedName("estimatedCost")
    private double estimatedCost;
    /**
     * Keeps the m prefix, so its accessors are getmTimeBaseDiscountedCost and
     * setmTimeBaseDiscountedCost.
     */
    @SerializedName("timeBaseDiscountedCost")
    private double mTimeBaseDiscountedCost;
    @SerializedName("locationHint")
    private String locationHint;
    @SerializedName("user")
    private User user;
    @SerializedName("userId")
    private String userId;
    @SerializedName("rideCode")
    private String rideCode;
    @SerializedName("bookedAt")
    private String bookedAt;
    /**
     * Filled from the JSON "status" key as a raw string; this class checks no set of allowed
     * values.
     */
    @SerializedName("status")
    private String rideStatus;
    @SerializedName("updatedAt")
    private String updatedAt;
    @SerializedName("createdAt")
    private String createdAt;
    /**
     * Filled from the "_v" key and stored as a String, unlike RideWrapper's int version.
     */
    @SerializedName("_v")
    private String version;
    /**
     * The expiry fields stay unparsed strings; any date arithmetic on them happens outside this
     * class.
     */
    @SerializedName("rideRequestExpiryTimestamp")
    private String rideRequestExpiryTimestamp;
    @SerializedName("freeWaitingExpiryTimestamp")
    private String freeWaitingExpiryTimestamp;
    @SerializedName("paidWaitingExpiryTimestamp")
    private String paidWaitingExpiryTimestamp;
    /**
     * The JSON key is "meta". It holds a PaidWaitingCost object, exposed through
     * getPaidWaitingCostMeta.
     */
    @SerializedName("meta")
    private PaidWaitingCost paidWaitingCostMeta;
    @SerializedName("waitingCost")
    private double waitingCost;
    @SerializedName("actualCost")
    private double actualCost;
    @SerializedName("cancelCost")
    private double cancelCost;
    @SerializedName("finalWaitingCost")
    private double finalWaitingCost;
    @SerializedName("driverEarning")
    private double driverEarning;
    /**
     * Taxes object from the partnership model package; it goes through writeParcelable, so
     * TotalTaxes has to be Parcelable.
     */
    @SerializedName("taxes")
    private TotalTaxes taxes;
    /**
     * Read from the snake_case key current_time and exposed through getCurrent_time.
     */
    @SerializedName("current_time")
    private String current_time;
    /**
     * Filled from the JSON key pickupTime.
     */
    @SerializedName("pickupTime")
    private String scheduledTime;
    @SerializedName("rideType")
    private String rideType;
    @SerializedName("startLocationAddress")
    private String startLocationAddress;
    @SerializedName("endLocationAddress")
    private String endLocationAddress;
    @SerializedName("clientName")
    private String clientName;

    public String getClientName() {
        return clientName;
    }

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    public boolean isScheduled() {
        return scheduled;
    }

    public void setScheduled(boolean scheduled) {
        this.scheduled = scheduled;
    }

    public double getmTimeBaseDiscountedCost() {
        return mTimeBaseDiscountedCost;
    }

    public void setmTimeBaseDiscountedCost(double mTimeBaseDiscountedCost) {
        this.mTimeBaseDiscountedCost = mTimeBaseDiscountedCost;
    }

    public String getStartLocationAddress() {
        return startLocationAddress;
    }

    public void setStartLocationAddress(String startLocationAddress) {
        this.startLocationAddress = startLocationAddress;
    }

    public String getEndLocationAddress() {
        return endLocationAddress;
    }

    public void setEndLocationAddress(String endLocationAddress) {
        this.endLocationAddress = endLocationAddress;
    }

    public String getRideType() {
        return rideType;
    }

    public void setRideType(String rideType) {
        this.rideType = rideType;
    }

    public String getScheduledTime() {
        return scheduledTime;
    }

    public void setScheduledTime(String scheduledTime) {
        this.scheduledTime = scheduledTime;
    }

    public String getCurrent_time() {
        return current_time;
    }

    public void setCurrent_time(String current_time) {
        this.current_time = current_time;
    }

    public double getCancelCost() {
        return cancelCost;
    }

    public void setCancelCost(double cancelCost) {
        this.cancelCost = cancelCost;
    }

    public double getFinalWaitingCost() {
        return finalWaitingCost;
    }

    public void setFinalWaitingCost(double finalWaitingCost) {
        this.finalWaitingCost = finalWaitingCost;
    }

    public TotalTaxes getTaxes() {
        return taxes;
    }

    public void setTaxes(TotalTaxes taxes) {
        this.taxes = taxes;
    }

    public double getActualCost() {
        return actualCost;
    }

    public void setActualCost(double actualCost) {
        this.actualCost = actualCost;
    }

    public double getDriverEarning() {
        return driverEarning;
    }

    public void setDriverEarning(double driverEarning) {
        this.driverEarning = driverEarning;
    }

    public PaidWaitingCost getPaidWaitingCostMeta() {
        return paidWaitingCostMeta;
    }

    public void setPaidWaitingCostMeta(PaidWaitingCost paidWaitingCostMeta) {
        this.paidWaitingCostMeta = paidWaitingCostMeta;
    }

    public double getWaitingCost() {
        return waitingCost;
    }

    public void setWaitingCost(double waitingCost) {
        this.waitingCost = waitingCost;
    }

    public String getFreeWaitingExpiryTimestamp() {
        return freeWaitingExpiryTimestamp;
    }

    public void setFreeWaitingExpiryTimestamp(String freeWaitingExpiryTimestamp) {
        this.freeWaitingExpiryTimestamp = freeWaitingExpiryTimestamp;
    }

    public String getPaidWaitingExpiryTimestamp() {
        return paidWaitingExpiryTimestamp;
    }

    public void setPaidWaitingExpiryTimestamp(String paidWaitingExpiryTimestamp) {
        this.paidWaitingExpiryTimestamp = paidWaitingExpiryTimestamp;
    }

    public String getRideRequestExpiryTimestamp() {
        return rideRequestExpiryTimestamp;
    }

    public void setRideRequestExpiryTimestamp(String rideRequestExpiryTimestamp) {
        this.rideRequestExpiryTimestamp = rideRequestExpiryTimestamp;
    }

    public List<RequestedDriver> getRequestedDrivers() {
        return requestedDrivers;
    }

    public void setRequestedDrivers(List<RequestedDriver> requestedDrivers) {
        this.requestedDrivers = requestedDrivers;
    }

    /**
     * Static accessor that returns the same instance as the CREATOR field.
     */
    public static Creator<Ride> getCREATOR() {
        return CREATOR;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public LocationInfo getStartLocation() {
        return startLocation;
    }

    public void setStartLocation(LocationInfo startLocation) {
        this.startLocation = startLocation;
    }

    public LocationInfo getEndLocation() {
        return endLocation;
    }

    public void setEndLocation(LocationInfo endLocation) {
        this.endLocation = endLocation;
    }

    public LocationInfo getCurrentLocation() {
        return currentLocation;
    }

    public void setCurrentLocation(LocationInfo currentLocation) {
        this.currentLocation = currentLocation;
    }

    public List<AssignedDrivers> getAssignedDriversList() {
        return assignedDriversList;
    }

    public void setAssignedDriversList(List<AssignedDrivers> assignedDriversList) {
        this.assignedDriversList = assignedDriversList;
    }


    public String getRideId() {
        return rideId;
    }

    public void setRideId(String rideId) {
        this.rideId = rideId;
    }

    public String getCarId() {
        return carId;
    }

    public void setCarId(String carId) {
        this.carId = carId;
    }

    public String getCardId() {
        return cardId;
    }

    public void setCardId(String cardId) {
        this.cardId = cardId;
    }

    public boolean isVehicleRegistered() {
        return vehicleRegistered;
    }

    public void setVehicleRegistered(boolean vehicleRegistered) {
        this.vehicleRegistered = vehicleRegistered;
    }

    public boolean isVehicleValidInsurance() {
        return vehicleValidInsurance;
    }

    public void setVehicleValidInsurance(boolean vehicleValidInsurance) {
        this.vehicleValidInsurance = vehicleValidInsurance;
    }

    public boolean isVehicleTechnicallyReviewed() {
        return vehicleTechnicallyReviewed;
    }

    public void setVehicleTechnicallyReviewed(boolean vehicleTechnicallyReviewed) {
        this.vehicleTechnicallyReviewed = vehicleTechnicallyReviewed;
    }

    public boolean isVehiclePrivateInsurance() {
        return vehiclePrivateInsurance;
    }

    public void setVehiclePrivateInsurance(boolean vehiclePrivateInsurance) {
        this.vehiclePrivateInsurance = vehiclePrivateInsurance;
    }

    public double getEstimatedCost() {
        return estimatedCost;
    }

    public void setEstimatedCost(double estimatedCost) {
        this.estimatedCost = estimatedCost;
    }

    public String getLocationHint() {
        return locationHint;
    }

    public void setLocationHint(String locationHint) {
        this.locationHint = locationHint;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getRideCode() {
        return rideCode;
    }

    public void setRideCode(String rideCode) {
        this.rideCode = rideCode;
    }

    public String getBookedAt() {
        return bookedAt;
    }

    public void setBookedAt(String bookedAt) {
        this.bookedAt = bookedAt;
    }

    public String getRideStatus() {
        return rideStatus;
    }

    public void setRideStatus(String rideStatus) {
        this.rideStatus = rideStatus;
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

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * Plain no-argument constructor; CREATOR uses the protected Parcel constructor instead.
     */
    public Ride() {
    }

    /**
     * Returns 0 because no file descriptors are written into the Parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes all 40 fields in their declaration order with no names or count, so the Parcel
     * constructor must read the same sequence. Swapping the writes of estimatedCost and
     * mTimeBaseDiscountedCost, for example, would silently swap their values on the reading side.
     * Moving a string next to a double would misalign every later read.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each boolean goes out as a single byte, 1 for true and 0 for false, because the reader
        // decodes it with readByte.
        dest.writeByte(this.scheduled ? (byte) 1 : (byte) 0);
        // writeParcelable records the object's class name before its contents, or writes a null
        // marker for a null location, which readParcelable turns back into null.
        dest.writeParcelable(this.startLocation, flags);
        dest.writeParcelable(this.endLocation, flags);
        dest.writeParcelable(this.currentLocation, flags);
        // writeTypedList writes a length and then each element without its class name, or -1 for a
        // null list, so the reader must name the element CREATOR explicitly.
        dest.writeTypedList(this.assignedDriversList);
        dest.writeTypedList(this.requestedDrivers);
        dest.writeString(this.rideId);
        dest.writeString(this.carId);
        dest.writeString(this.cardId);
        dest.writeByte(this.vehicleRegistered ? (byte) 1 : (byte) 0);
        dest.writeByte(this.vehicleValidInsurance ? (byte) 1 : (byte) 0);
        dest.writeByte(this.vehicleTechnicallyReviewed ? (byte) 1 : (byte) 0);
        dest.writeByte(this.vehiclePrivateInsurance ? (byte) 1 : (byte) 0);
        dest.writeDouble(this.estimatedCost);
        dest.writeDouble(this.mTimeBaseDiscountedCost);
        dest.writeString(this.locationHint);
        dest.writeParcelable(this.user, flags);
        dest.writeString(this.userId);
        dest.writeString(this.rideCode);
        dest.writeString(this.bookedAt);
        dest.writeString(this.rideStatus);
        dest.writeString(this.updatedAt);
        dest.writeString(this.createdAt);
        dest.writeString(this.version);
        dest.writeString(this.rideRequestExpiryTimestamp);
        dest.writeString(this.freeWaitingExpiryTimestamp);
        dest.writeString(this.paidWaitingExpiryTimestamp);
        // The meta object is parcelled through PaidWaitingCost's own writeToParcel.
        dest.writeParcelable(this.paidWaitingCostMeta, flags);
        dest.writeDouble(this.waitingCost);
        dest.writeDouble(this.actualCost);
        dest.writeDouble(this.cancelCost);
        dest.writeDouble(this.finalWaitingCost);
        dest.writeDouble(this.driverEarning);
        dest.writeParcelable(this.taxes, flags);
        dest.writeString(this.current_time);
        dest.writeString(this.scheduledTime);
        dest.writeString(this.rideType);
        dest.writeString(this.startLocationAddress);
        dest.writeString(this.endLocationAddress);
        // clientName is written last here and must stay the last read in the constructor too.
        dest.writeString(this.clientName);
    }

    protected Ride(Parcel in) {
        // Any nonzero byte reads as true, matching the 1 or 0 written above.
        this.scheduled = in.readByte() != 0;
        // Each nested Parcelable is read with its own class loader so its CREATOR can be found
        // from the stored class name.
        this.startLocation = in.readParcelable(LocationInfo.class.getClassLoader());
        this.endLocation = in.readParcelable(LocationInfo.class.getClassLoader());
        this.currentLocation = in.readParcelable(LocationInfo.class.getClassLoader());
        // Rebuilds the lists with each element type's CREATOR; a -1 length gives null rather than
        // an empty list.
        this.assignedDriversList = in.createTypedArrayList(AssignedDrivers.CREATOR);
        this.requestedDrivers = in.createTypedArrayList(RequestedDriver.CREATOR);
        this.rideId = in.readString();
        this.carId = in.readString();
        this.cardId = in.readString();
        this.vehicleRegistered = in.readByte() != 0;
        this.vehicleValidInsurance = in.readByte() != 0;
        this.vehicleTechnicallyReviewed = in.readByte() != 0;
        this.vehiclePrivateInsurance = in.readByte() != 0;
        this.estimatedCost = in.readDouble();
        this.mTimeBaseDiscountedCost = in.readDouble();
        this.locationHint = in.readString();
        this.user = in.readParcelable(User.class.getClassLoader());
        this.userId = in.readString();
        this.rideCode = in.readString();
        this.bookedAt = in.readString();
        this.rideStatus = in.readString();
        this.updatedAt = in.readString();
        this.createdAt = in.readString();
        this.version = in.readString();
        this.rideRequestExpiryTimestamp = in.readString();
        this.freeWaitingExpiryTimestamp = in.readString();
        this.paidWaitingExpiryTimestamp = in.readString();
        // Reads meta at the same position it was written, right after the three expiry strings.
        this.paidWaitingCostMeta = in.readParcelable(PaidWaitingCost.class.getClassLoader());
        this.waitingCost = in.readDouble();
        this.actualCost = in.readDouble();
        this.cancelCost = in.readDouble();
        this.finalWaitingCost = in.readDouble();
        this.driverEarning = in.readDouble();
        this.taxes = in.readParcelable(TotalTaxes.class.getClassLoader());
        this.current_time = in.readString();
        this.scheduledTime = in.readString();
        this.rideType = in.readString();
        this.startLocationAddress = in.readString();
        this.endLocationAddress = in.readString();
        this.clientName = in.readString();
    }

    /**
     * Parcel looks up this public static CREATOR field by name when rebuilding a Ride, for
     * instance when RideWrapper calls readParcelable. newArray only allocates an array of nulls.
     */
    public static final Creator<Ride> CREATOR = new Creator<Ride>() {
        @Override
        public Ride createFromParcel(Parcel source) {
            return new Ride(source);
        }

        @Override
        public Ride[] newArray(int size) {
            return new Ride[size];
        }
    };
}
