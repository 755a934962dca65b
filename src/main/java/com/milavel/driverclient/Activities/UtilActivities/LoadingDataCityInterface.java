/*
 * Callbacks around loading city data: one before loading starts, one receiving the loaded server
 * data.
 */
package com.milavel.driverclient.Activities.UtilActivities;

import com.milavel.driverclient.NewApi.Beans.ServerDataBean;

public interface LoadingDataCityInterface {
    public void onLoadingDataPreExecute();
    public void onLoadingDataPostExecute(ServerDataBean serverDataBean);
}
