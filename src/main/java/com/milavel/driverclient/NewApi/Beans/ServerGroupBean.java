package com.milavel.driverclient.NewApi.Beans;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * A group of services in the catalog, such as passenger or freight transport.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ServerGroupBean {
    public int id;
    public String name;

    public ServerGroupBean() {
    }

    public ServerGroupBean(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
