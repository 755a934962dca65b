/*
 * Shows the account balance and lets the user top it up. The displayed value comes from
 * app.balance, which is shared across screens; it is fetched through the state service only when
 * nothing is cached, or when the balance view is tapped. The payment button appears only if the
 * current taxi service allows payments, and its reply carries a payment whose url opens in
 * PaymentActivity. The host must be a BasicFragmentActivity, whose stopRequest is called on each
 * reply.
 */
package com.milavel.driverclient.Fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.milavel.driverclient.Activities.PaymentActivity;
import com.milavel.driverclient.Activities.UtilActivities.BasicFragmentActivity;
import com.milavel.driverclient.App;
import com.milavel.driverclient.Model.TaxiService;
import com.milavel.driverclient.NewApi.Beans.ServerBalanceBean;
import com.milavel.driverclient.NewApi.Beans.ServerBean;
import com.milavel.driverclient.NewApi.Beans.ServerPaymentBean;
import com.milavel.driverclient.NewApi.ClientBalancePacket;
import com.milavel.driverclient.NewApi.ClientPaymentPacket;
import com.milavel.driverclient.NewApi.Model.Payment;
import com.milavel.driverclient.R;
import com.milavel.driverclient.Services.StateService;

/**
 * Фрагмент, предназначенный для пополнения баланса и просмотра текущего баланса
 */
public class ZebraFragment extends Fragment implements View.OnClickListener {
    private BasicFragmentActivity activity;
    private App app;

    private TextView currentBalance;

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_zebra, container, false);

        // Сохраняем ссылку на приложение и активность
        app = (App) getActivity().getApplicationContext();
        // This cast throws unless the host is a BasicFragmentActivity.
        activity = (BasicFragmentActivity) getActivity();

        currentBalance = (TextView) rootView.findViewById(R.id.current_balance);
        View balance = rootView.findViewById(R.id.balance);
        View payment = rootView.findViewById(R.id.payment);

        balance.setOnClickListener(this);
        payment.setOnClickListener(this);

        TaxiService currentTaxiService = app.currentTaxiService;

        // A missing taxi service also hides the payment button.
        if(currentTaxiService != null && currentTaxiService.isPaymentAvailable) {
            payment.setVisibility(View.VISIBLE);
        } else {
            payment.setVisibility(View.GONE);
        }

        showBalance();

        // With a cached balance no request is sent, so the value shown is the last one stored on
        // App.
        if(app.balance == null) {
            requestBalance();
        }

        return rootView;
    }

    private void showBalance() {
        if(app.balance == null) {
            currentBalance.setText("-");
        } else {
            String str = "руб";
            // For example, a balance of 150 is shown as "150 руб".
            currentBalance.setText(String.format("%s " + str, String.valueOf(app.balance)));
        }
    }

    private void showPayment(Payment payment) {
        // A null payment opens nothing, nor does a reply that comes after the screen was left; the
        // progress indicator has already been stopped by the caller.
        if(payment != null && getActivity() != null) {
            Intent intent = new Intent(getActivity(), PaymentActivity.class);
            intent.putExtra("url", payment.url);
            getActivity().startActivity(intent);
        }
    }

    @Override public void onClick(View view) {
        if (view.getId() == R.id.balance) {
            // The progress indicator is started here because requestBalance itself only stops it
            // when the reply arrives.
            activity.startRequest("Получение баланса", "Невозможно получить баланс");
            requestBalance();
        } else if(view.getId() == R.id.payment) {
            requestPayment();
        }
    }

    private void requestBalance() {
        // The reply is cast to ServerBalanceBean and cached on App, so later openings of this
        // screen skip the request.
        app.getStateService().sendPacket(new ClientBalancePacket(), new StateService.PacketResultListener() {
            @Override public void onResult(ServerBean bean) {
                ServerBalanceBean b = (ServerBalanceBean) bean;

                activity.stopRequest();
                app.balance = b.balance;
                showBalance();
            }
        });
    }

    private void requestPayment() {
        activity.startRequest("Пополнение баланса", "Невозможно пополнить баланс");

        // Without a state service no packet is sent.
        if(app.getStateService() != null) {
            app.getStateService().sendPacket(new ClientPaymentPacket(), new StateService.PacketResultListener() {
                @Override public void onResult(ServerBean bean) {
                    // The reply is cast to ServerPaymentBean, and its payment, which may be null,
                    // goes to showPayment.
                    ServerPaymentBean b = (ServerPaymentBean) bean;

                    activity.stopRequest();
                    showPayment(b.payment);
                }
            });
        }
    }
}
