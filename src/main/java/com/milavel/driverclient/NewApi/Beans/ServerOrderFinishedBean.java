/*
 * Response type that adds nothing to ServerBean except a constructor delegating to it.
 */
package com.milavel.driverclient.NewApi.Beans;

public class ServerOrderFinishedBean extends ServerBean {

    public ServerOrderFinishedBean(){
        super();
    }
}
