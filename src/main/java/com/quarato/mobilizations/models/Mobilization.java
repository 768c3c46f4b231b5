/*
 * Describes one mobilization as Gson reads it from JSON: company and rate, origin and destination
 * with coordinates, money amounts, photos, timing, status and vehicle data. The string in each
 * annotation, not the Java field name, is the JSON key, so fields can be renamed freely but the
 * annotation strings must match the server's keys exactly. The getters and setters only read and
 * write the fields.
 */
package com.quarato.mobilizations.models;

import com.google.gson.annotations.SerializedName;

public class Mobilization {

    /**
     * A company also arrives nested inside companyXRate, so the object can hold two company values
     * that are filled independently.
     */
    @SerializedName("company")
    Company company;
    @SerializedName("companyXRate")
    CompanyXRate companyXRate;
    @SerializedName("costCenterName")
    String costCenterName;
    /**
     * Dates and times are kept as the raw JSON strings; nothing here parses or checks their
     * format.
     */
    @SerializedName("creationDate")
    String creationDate;
    @SerializedName("destinationAddress")
    String destinationAddress;
    /**
     * Coordinates are boxed Doubles, so a missing latitude or longitude stays null instead of
     * becoming 0, which would be a real point on the map.
     */
    @SerializedName("destinationLat")
    Double destinationLat;
    @SerializedName("destinationLon")
    Double destinationLon;
    /**
     * distance and all the money amounts are also boxed and can be null when their keys are
     * absent.
     */
    @SerializedName("distance")
    Double distance;
    @SerializedName("driverValue")
    Double driverValue;
    @SerializedName("endPhoto")
    String endPhoto;
    @SerializedName("extrasValue")
    Double extrasValue;
    @SerializedName("goValue")
    Double goValue;
    /**
     * Primitive ints such as id, time and vehicleQty read as 0 when their key is missing, so a 0
     * cannot be told apart from an absent value.
     */
    @SerializedName("id")
    int id;
    @SerializedName("lastUpdate")
    String lastUpdate;
    @SerializedName("mobilizationDatetime")
    String mobilizationDatetime;
    /**
     * The key is "movilizationType" as written, and the getter and setter keep the same spelling.
     */
    @SerializedName("movilizationType")
    MobilizationType movilizationType;
    @SerializedName("observations")
    String observations;
    @SerializedName("originAddress")
    String originAddress;
    @SerializedName("originLat")
    Double originLat;
    @SerializedName("originLon")
    Double originLon;
    /**
     * Photos are carried as strings; how a string becomes an image is decided elsewhere.
     */
    @SerializedName("startPhoto")
    String startPhoto;
    /**
     * The status is a free string, and no allowed values are enforced here.
     */
    @SerializedName("status")
    String status;
    @SerializedName("time")
    int time;
    @SerializedName("vehicle")
    String vehicle;
    @SerializedName("vehicleQty")
    int vehicleQty;
    /**
     * The key "vehicleSegmet" must stay spelled exactly this way for Gson to fill this field.
     */
    @SerializedName("vehicleSegmet")
    VehicleSegment vehicleSegmet;

    public Company getCompany() {
        return company;
    }

    public void setCompany(Company company) {
        this.company = company;
    }

    public CompanyXRate getCompanyXRate() {
        return companyXRate;
    }

    public void setCompanyXRate(CompanyXRate companyXRate) {
        this.companyXRate = companyXRate;
    }

    public String getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(String creationDate) {
        this.creationDate = creationDate;
    }

    public String getDestinationAddress() {
        return destinationAddress;
    }

    public void setDestinationAddress(String destinationAddress) {
        this.destinationAddress = destinationAddress;
    }

    public Double getDestinationLat() {
        return destinationLat;
    }

    public void setDestinationLat(Double destinationLat) {
        this.destinationLat = destinationLat;
    }

    public Double getDestinationLon() {
        return destinationLon;
    }

    public void setDestinationLon(Double destinationLon) {
        this.destinationLon = destinationLon;
    }

    public Double getDistance() {
        return distance;
    }

    public void setDistance(Double distance) {
        this.distance = distance;
    }

    public Double getDriverValue() {
        return driverValue;
    }

    public void setDriverValue(Double driverValue) {
        this.driverValue = driverValue;
    }

    public String getEndPhoto() {
        return endPhoto;
    }

    public void setEndPhoto(String endPhoto) {
        this.endPhoto = endPhoto;
    }

    public Double getExtrasValue() {
        return extrasValue;
    }

    public void setExtrasValue(Double extrasValue) {
        this.extrasValue = extrasValue;
    }

    public Double getGoValue() {
        return goValue;
    }

    public void setGoValue(Double goValue) {
        this.goValue = goValue;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(String lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public String getMobilizationDatetime() {
        return mobilizationDatetime;
    }

    public void setMobilizationDatetime(String mobilizationDatetime) {
        this.mobilizationDatetime = mobilizationDatetime;
    }

    public MobilizationType getMovilizationType() {
        return movilizationType;
    }

    public void setMovilizationType(MobilizationType movilizationType) {
        this.movilizationType = movilizationType;
    }

    public String getObservations() {
        return observations;
    }

    public void setObservations(String observations) {
        this.observations = observations;
    }

    public String getCostCenterName() {
        return costCenterName;
    }

    public void setCostCenterName(String costCenterName) {
        this.costCenterName = costCenterName;
    }

    public String getOriginAddress() {
        return originAddress;
    }

    public void setOriginAddress(String originAddress) {
        this.originAddress = originAddress;
    }

    public Double getOriginLat() {
        return originLat;
    }

    public void setOriginLat(Double originLat) {
        this.originLat = originLat;
    }

    public Double getOriginLon() {
        return originLon;
    }

    public void setOriginLon(Double originLon) {
        this.originLon = originLon;
    }

    public String getStartPhoto() {
        return startPhoto;
    }

    public void setStartPhoto(String startPhoto) {
        this.startPhoto = startPhoto;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getTime() {
        return time;
    }

    public void setTime(int time) {
        this.time = time;
    }

    public String getVehicle() {
        return vehicle;
    }

    public void setVehicle(String vehicle) {
        this.vehicle = vehicle;
    }

    public VehicleSegment getVehicleSegmet() {
        return vehicleSegmet;
    }

    public void setVehicleSegmet(VehicleSegment vehicleSegmet) {
        this.vehicleSegmet = vehicleSegmet;
    }

    public int getVehicleQty() {
        return vehicleQty;
    }

    public void setVehicleQty(int vehicleQty) {
        this.vehicleQty = vehicleQty;
    }
}
