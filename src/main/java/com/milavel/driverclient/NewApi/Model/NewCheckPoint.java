/*
 * Deserialised route point with an address and coordinates that can render itself as a display
 * string. getFullAddress joins the non-empty address parts. getAddressWithParking puts in front of
 * that the parking name that the app's state service finds for parking_id.
 */
package com.milavel.driverclient.NewApi.Model;

import android.text.TextUtils;

import com.milavel.driverclient.App;
import com.milavel.driverclient.Model.Parking;
import com.milavel.driverclient.Utils.StringUtil;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown=true)
public class NewCheckPoint {

    public int parking_id;
    public int time;
    // a missing gps is replaced with zero coordinates
    @JsonProperty("gps")
    public void setGps(NewGps gps) {
        // Jackson calls this setter only when the gps key is present. An explicit null therefore
        // yields zero coordinates, while an absent key leaves gps null.
        if (gps == null) {
            this.gps = new NewGps();
            this.gps.y = 0;
            this.gps.x = 0;

        } else {
            this.gps = gps;
        }
    }
    public String house;
    public int id;
    public String flat;
    public String street;
    public String comment;
    public NewGps gps;

    public String getFullAddress() {

        StringBuilder sb = new StringBuilder();

        // Example: street "Main", house "5", flat "12" and comment "gate" give "Main, д.5, 12
        // (gate)". With no street the result starts with ", д.5".
        if (!StringUtil.isEmpty(street))
            sb.append(street);

        if (!StringUtil.isEmpty(house))
            sb.append(", д." + house);

        if (!StringUtil.isEmpty(flat))
            sb.append(", " + flat);

        if (!StringUtil.isEmpty(comment))
            sb.append(" (" + comment + ")");

        return sb.toString();
    }

    public String getAddressWithParking(App app){
        String addr = "";

        Parking park = app.getStateService().getParkingById(this.parking_id);

        // With a parking named Center the result is "[Center] Main, д.5"; when no parking is found
        // it is just the address.
        if (park != null)
            addr += "[" + park.name + "] ";

        if(!TextUtils.isEmpty(getFullAddress())){
            addr += getFullAddress();
        }

        return addr;
    }
}
