// Stand-in for the two stores' in-app billing services, Google Play billing and Amazon's in-app
// purchasing, which are out of reach here. It answers unpaid: nothing is owned, and a purchase
// ends without payment. Only a test's own call to markBought makes a product owned, and only for
// the running application.
package standin.billing;

import android.content.Context;
import android.util.Log;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public class StoreBilling {
    public static final String GOOGLE_PLAY = "Google Play";
    public static final String AMAZON = "Amazon Appstore";

    public interface PurchaseListener {
        void onPurchaseFinished(String sku, boolean bought);
    }

    /** Products marked bought, as "store/sku", per running application. */
    private static final Map<Context, Set<String>> BOUGHT = new WeakHashMap<>();

    private final Context application;
    private final String store;

    private StoreBilling(Context context, String storeName) {
        application = context.getApplicationContext();
        store = storeName;
    }

    public static StoreBilling connect(Context context, String storeName) {
        return new StoreBilling(context, storeName);
    }

    public boolean owns(String sku) {
        Set<String> bought = BOUGHT.get(application);
        return bought != null && bought.contains(store + "/" + sku);
    }

    public void purchase(String sku, PurchaseListener listener) {
        boolean bought = owns(sku);
        Log.i("StandIn", store + " purchase of " + sku + (bought ? ": bought" : ": ended unpaid"));
        listener.onPurchaseFinished(sku, bought);
    }

    public void disconnect() {
    }

    /** For tests only: the store now reports the product bought. */
    public static void markBought(Context context, String storeName, String sku) {
        Context app = context.getApplicationContext();
        if (!BOUGHT.containsKey(app)) {
            BOUGHT.put(app, new HashSet<String>());
        }
        BOUGHT.get(app).add(storeName + "/" + sku);
    }
}
