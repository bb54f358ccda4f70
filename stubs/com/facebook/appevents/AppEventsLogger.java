// Stand-in for the Facebook SDK's app events logger: no analytics service is reached; it accepts the
// calls and sends nothing.
package com.facebook.appevents;

import android.content.Context;

import java.math.BigDecimal;
import java.util.Currency;

public class AppEventsLogger {

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logPurchase(BigDecimal purchaseAmount, Currency currency) {
    }

    public void flush() {
    }
}
