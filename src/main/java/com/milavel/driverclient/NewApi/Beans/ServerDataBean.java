/*
 * Top-level container for a server list reply, pairing ServerGroupBean groups with ServerCityBean
 * servers. Both lists stay null until they are set, so callers must check for null before
 * iterating either one.
 */
package com.milavel.driverclient.NewApi.Beans;

import java.util.List;

public class ServerDataBean {

    private List<ServerGroupBean> groups = null;
    private List<ServerCityBean> servers = null;

    public List<ServerGroupBean> getGroups() {
        return groups;
    }

    public void setGroups(List<ServerGroupBean> groups) {
        this.groups = groups;
    }

    public List<ServerCityBean> getServers() {
        return servers;
    }

    public void setServers(List<ServerCityBean> servers) {
        this.servers = servers;
    }

    @Override
    public String toString() {
        return "ServerDataBean{" +
                "groups=" + groups +
                ", servers=" + servers +
                '}';
    }
}
