package com.wildtangent.igp;

/** Test-only switch of the billing stand-in: purchases are unpaid unless a test sets them paid. */
public final class TestBilling {
    public static void setPaid(boolean paid) {
        PurchaseServiceClient.paid = paid;
    }
}
