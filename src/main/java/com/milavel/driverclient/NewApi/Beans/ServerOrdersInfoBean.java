/*
 * Response type that adds no fields or behaviour to ServerBean.
 */
package com.milavel.driverclient.NewApi.Beans;

public class ServerOrdersInfoBean extends ServerBean {

}
