/*
 * Holds one server entry as Jackson reads it, and convert() turns it into a TaxiService for the
 * app. Most JSON keys are snake_case and are mapped to camelCase fields through @JsonProperty.
 * showInformation and flashParking have no getters or setters, so those annotations are the only
 * way they get filled. convert() replaces each missing value with a default before calling the
 * TaxiService constructor, and it also passes App.PROTOCOL_VERSION.
 */
package com.milavel.driverclient.NewApi.Beans;

import com.milavel.driverclient.App;
import com.milavel.driverclient.Model.TaxiService;

import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

public class ServerCityBean {

    /**
     * cityId is a primitive int, so a missing city_id stays 0; getCityId boxes it into an Integer.
     */
    @JsonProperty("city_id")
    private int cityId;
    private Integer id;
    @JsonProperty("group_id")
    private Integer groupId;
    private String name;
    private String host;
    private Integer port;
    @JsonProperty("can_pay_card")
    private Boolean canPayCard;
    @JsonProperty("map_center")
    private List<Double> mapCenter = null;
    @JsonProperty("show_information")
    private Boolean showInformation;
    @JsonProperty("flash_parking")
    private Boolean flashParking;

    public Integer getCityId() {
        return cityId;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getGroupId() {
        return groupId;
    }

    public void setGroupId(Integer groupId) {
        this.groupId = groupId;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public List<Double> getMapCenter() {
        return mapCenter;
    }

    public void setMapCenter(List<Double> mapCenter) {
        this.mapCenter = mapCenter;
    }

    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public Boolean getCanPayCard() {
        return canPayCard;
    }

    public void setCanPayCard(Boolean canPayCard) {
        this.canPayCard = canPayCard;
    }

    /**
     * Example: a null port gives 0; map_center [55.7, 37.6] gives lat 55.7 and lon 37.6, while a
     * null list, or a list of one or three items, gives coordinates 0.0, 0.0.
     */
    public TaxiService convert() {
        List<Double> mapCenter = getMapCenter();
        //Port
        int port = getPort() != null ? getPort() : 0;

        Double lat = null;
        Double lon = null;
        // Only a list of exactly two items is read, as latitude then longitude.
        if (mapCenter != null && mapCenter.size() == 2) {
            lat = mapCenter.get(0);
            lon = mapCenter.get(1);
        }
        // A null flag counts as false, so an entry without can_pay_card, show_information or
        // flash_parking passes false for it.
        boolean isPaymentAvailable = canPayCard != null && canPayCard;
        boolean isInformationAvailable = showInformation != null && showInformation;
        boolean isFlashAvailable = flashParking != null && flashParking;
        // A two-item map_center that contains a null item also takes this branch and falls back to
        // 0.0, 0.0.
        if (lat == null || lon == null) {
            return new TaxiService(
                    getId(),
                    getName(),
                    getHost(),
                    port,
                    App.PROTOCOL_VERSION,
                    0.0,
                    0.0,
                    isPaymentAvailable, isInformationAvailable, isFlashAvailable
                    , cityId);
        } else {
            // Both branches pass the same arguments and differ only in the two coordinates.
            return new TaxiService(
                    getId(),
                    getName(),
                    getHost(),
                    port,
                    App.PROTOCOL_VERSION,
                    lat,
                    lon,
                    isPaymentAvailable,
                    isInformationAvailable,
                    isFlashAvailable,
                    cityId);
        }
    }

    /**
     * Leaves out cityId, port and the three flags.
     */
    @Override
    public String toString() {
        return "ServerCityBean{" +
                "id=" + id +
                ", groupId=" + groupId +
                ", name='" + name + '\'' +
                ", host='" + host + '\'' +
                ", mapCenter=" + mapCenter +
                '}';
    }
}
