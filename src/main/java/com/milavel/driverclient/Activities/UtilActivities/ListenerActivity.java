/*
 * Activity that receives socket-worker callbacks. A "message" event becomes a non-cancelable
 * dialog titled by its message type, and pressing OK sends a read packet for that message through
 * the state service. The other callbacks are empty here for subclasses to override.
 */
package com.milavel.driverclient.Activities.UtilActivities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.milavel.driverclient.Model.Order;
import com.milavel.driverclient.NewApi.Beans.ServerEventBean;
import com.milavel.driverclient.NewApi.Beans.ServerEventMessageBean;
import com.milavel.driverclient.NewApi.ClientMessageReadPacket;
import com.milavel.driverclient.Utils.SocketWorkerHandler;

import java.util.ArrayList;

public class ListenerActivity extends SliderActivity implements SocketWorkerHandler {

    public static final int MENU_BALANCE = 2000;
    public static final int MENU_OPEN_ORDER = 2001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onNewEvent(ServerEventBean eventBean) {
        // Events with any other name are ignored; the cast requires every "message" event to be a
        // ServerEventMessageBean.
        if(eventBean.event.equals("message")) {
            final ServerEventMessageBean bean = (ServerEventMessageBean)eventBean;
            if(!isFinishing()) {
                String title = "";
                // An unknown message type leaves the title empty.
                if(bean.data.msg.type.equals("message")) title = "Сообщение";
                else if(bean.data.msg.type.equals("leader")) title = "Лидер";
                else if(bean.data.msg.type.equals("notice")) title = "Уведомление";
                String text = bean.data.msg.message;

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(text).setTitle(title)
                        .setCancelable(false)
                        .setPositiveButton("O\u041a", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The dialog cannot be cancelled, so OK is the only way out, and
                                // the read receipt is sent only then.
                                getStateService().sendPacket(new ClientMessageReadPacket(bean.data.msg.id),null);
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
                // Called right after the dialog is shown, not when it is read.
                getCurrentApplication().notifyReceiveEvent();
            }
        }
    }

    @Override
    public void onActiveOrderPackageReceived(int orderCount) {

    }

    @Override
    public void onViewOrderPackageReceived(ArrayList<Order> orders) {

    }

    @Override
    public void onLocationChanged() {

    }

    @Override
    public void onCacheCleared() {

    }
}
