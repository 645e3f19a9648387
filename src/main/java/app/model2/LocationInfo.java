/*
 * Plain holder for a location, filled by parseFrom from JSON keys: coordinates, country code and
 * name, postal code, locality, sub-locality, a location-off flag and a city id. It has no binary
 * form and no validity check of its own.
 */
package app.model2;

import app.json.SafeJsonObject;

public class LocationInfo {
    public long cityId;
    public String countryCode;
    public String countryName;
    public String postalCode;
    public String locality;
    public String subLocality;
    public double longitude;
    public double latitude;
    public boolean locationOff;

    public LocationInfo() {

    }

    public void parseFrom(SafeJsonObject s) {
        longitude = s.readDouble("Longitude");
        latitude = s.readDouble("Latitude");
        countryCode = s.readString("Country_Code");
        countryName = s.readString("Country_Name");
        postalCode = s.readString("Postal_Code");
        locality = s.readString("Locality");
        subLocality = s.readString("Sub_Locality");
        locationOff = s.readFlag("Location_Off");
        cityId = s.readLong("City_ID");
    }
}
