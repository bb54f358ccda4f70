// Stand-in for the analytics service's event logger: no analytics service is reached; it accepts the
// calls and sends nothing.
package analytics;

import android.content.Context;

import java.math.BigDecimal;
import java.util.Currency;

public class EventLogger {

    public static EventLogger newLogger(Context context) {
        return new EventLogger();
    }

    public void logPurchase(BigDecimal purchaseAmount, Currency currency) {
    }

    public void flush() {
    }
}
