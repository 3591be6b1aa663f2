/*
 * Stand-in for the WildTangent SDK's purchase client: there is no WildTangent billing here.
 * It binds to a purchase service with an explicit Intent and, once connected, answers every
 * purchase unpaid (onPurchaseCanceled). Only code among the tests may set it to paid.
 */
package com.wildtangent.igp;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

public abstract class PurchaseServiceClient {
    public static final String SERVICE_PACKAGE = "com.wildtangent.games";
    public static final String SERVICE_CLASS = "com.wildtangent.igp.PurchaseService";

    static boolean paid = false;

    private Context context;
    private String name;
    private boolean bound;

    private final ServiceConnection connection = new ServiceConnection() {
        public void onServiceConnected(ComponentName component, IBinder service) {
            if (paid) {
                grantItem(context, "{\"item\":\"" + name + "\"}");
            } else {
                onPurchaseCanceled(context);
            }
        }

        public void onServiceDisconnected(ComponentName component) {
        }
    };

    public PurchaseServiceClient() {
    }

    public PurchaseServiceClient(Context context, String gameName) {
        this.context = context;
        this.name = gameName;
    }

    public boolean bind() {
        Intent intent = new Intent().setClassName(SERVICE_PACKAGE, SERVICE_CLASS);
        bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        return bound;
    }

    public void unbind() {
        if (bound) {
            context.unbindService(connection);
            bound = false;
        }
    }

    public abstract String grantItem(Context context, String itemData);

    public void onPurchaseCanceled(Context context) {
    }

    public void onPurchaseFailed(Context context) {
    }
}
