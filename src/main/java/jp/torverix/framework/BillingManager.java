/*
 * Wraps one Play Billing client for one-time in-app products and reports finished purchases back
 * to the game's JavaScript. initialize reads product IDs from the config's "skus" array and calls
 * onCreate, which builds a BillingClient and starts connecting. When setup succeeds,
 * onBillingSetupFinished requests product details and then owned purchases. Product details land
 * in skuDetailsLiveData, which getSkuDetailsJson, getSkuPrice and launchBillingFlow read, so those
 * need a details response first. Purchases from queryPurchases or from a purchase flow pass
 * through processPurchases to handlePurchase, which consumes each one and, on success, calls
 * window.onInAppPurchaseFinished through Native.evalJavascript.
 */
package jp.torverix.framework;

import android.app.Application;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.MutableLiveData;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own connection, purchase-update and product-details listener, so every callback from
 * billingClient arrives back in this one object.
 */
public class BillingManager implements BillingClientStateListener, PurchasesUpdatedListener, SkuDetailsResponseListener {

    private static final String TAG = "BillingLifecycle";

    /**
     * volatile so that the double-checked locking in getInstance never hands another thread a
     * partly built instance.
     */
    private static volatile BillingManager sharedInstance;

    /**
     * Creates the instance lazily on first call. The second null check, made under the class lock,
     * stops two threads that both saw null from each building one.
     */
    public static BillingManager getInstance() {
        if (sharedInstance == null) {
            synchronized(BillingManager.class) {
                if (sharedInstance == null) {
                    sharedInstance = new BillingManager();
                }
            }
        }

        return sharedInstance;
    }

    private Application application;
    private JSONObject config;
    private List<String> skuList;

    /**
     * Must run after Native.initialize, because it takes the Application from Native's activity.
     * If "skus" is missing, the empty catch leaves skuList as it was (null on the first call), and
     * onCreate still runs. If reading fails part way, the list keeps only the entries read before
     * the failure.
     */
    public void initialize(JSONObject config)
    {
        this.application = Native.getActivity().getApplication();
        this.config = config;
        try {
            JSONArray array = config.getJSONArray("skus");
            skuList = new ArrayList<String>();
            for(int i = 0; i < array.length(); i++)
            {
                skuList.add( array.getString(i));
            }
        } catch (JSONException e) {
        }

        onCreate();
    }

    /**
     * Holds the last list given to processPurchases, possibly null. Each update replaces it rather
     * than merging into it.
     */
    public List<Purchase> purchases = new ArrayList<>();
    public MutableLiveData<List<Purchase>> purchasesLiveData = new MutableLiveData<List<Purchase>>();
    /**
     * Maps product ID to its SkuDetails and is filled only by onSkuDetailsResponse. It holds null
     * until the first response, so the getters and launchBillingFlow need that response to have
     * arrived.
     */
    public MutableLiveData<Map<String, SkuDetails>> skuDetailsLiveData = new MutableLiveData<Map<String, SkuDetails>>();

    //region -> 課金処理


    private BillingClient billingClient;

    /**
     * Each call replaces billingClient with a new client and starts connecting. The earlier client
     * is not ended here; onDestroy ends it. The outcome arrives in onBillingSetupFinished or
     * onBillingServiceDisconnected.
     */
    public void onCreate()
    {
        Log.d(TAG, "ON_CREATE");
        // Create a new BillingClient in onCreate().
        // Since the BillingClient can only be used once, we need to create a new instance
        // after ending the previous connection to the Google Play Store in onDestroy().
        billingClient = BillingClient.newBuilder(application).setListener(this).enablePendingPurchases().build();
        if (!billingClient.isReady()) {
            Log.d(TAG, "BillingClient: Start connection...");
            billingClient.startConnection(this);
        }
    }

    /**
     * Ends the connection to the billing service if it is ready.
     */
    public void onDestroy()
    {
        Log.d(TAG, "ON_DESTROY");
        // Acts only when the client is ready, so a client still connecting is left alone.
        // billingClient is not reset, so onCreate must run again before further billing calls.
        if (billingClient.isReady()) {
            Log.d(TAG, "BillingClient can only be used once -- closing connection");
            // BillingClient can only be used once.
            // After calling endConnection(), we must create a new BillingClient.
            billingClient.endConnection();
        }
    }

    /**
     * Inform the billing library that the connection was successful.
     * @param billingResult Result of the setup
     */
    @Override
    public void onBillingSetupFinished(BillingResult billingResult)
    {
        int responseCode = billingResult.getResponseCode();
        Log.d(TAG, "onBillingSetupFinished: " + responseCode + " " + billingResult.getDebugMessage());
        // Details and purchases are requested only on OK. Any other code is only logged and
        // nothing retries, so skuDetailsLiveData stays unset.
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            // The billing client is ready. You can query purchases here.
            // This doesn't mean that your app is set up correctly in the console -- it just
            // means that you have a connection to the Billing service.
            querySkuDetails(skuList);
            queryPurchases();
        }
    }

    /**
     * Called when the app loses connection to the Google Play Billing Library.
     */
    @Override
    public void onBillingServiceDisconnected() {
        // Only logs. No reconnect happens here, so the client stays unusable until onCreate builds
        // a new one.
        Log.d(TAG, "onBillingServiceDisconnected");
    }

    /**
     * Inform the listener when the purchase flow finishes.
     * @param billingResult Result of the flow
     * @param purchases List of Purchases
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases)
    {
        // A null result is logged as an impossible state and dropped, with no purchase processing.
        if (billingResult == null) {
            Log.wtf(TAG, "onPurchasesUpdated: null BillingResult");
            return;
        }

        int response = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        Log.d(TAG,"onPurchasesUpdated: $responseCode $debugMessage");

        // Only OK leads to processing. Cancel, already-owned and developer-error codes are only
        // logged, and any other code matches no case and does nothing.
        switch ( response) {
            case BillingClient.BillingResponseCode.OK:
                // Both branches end in processPurchases, so an OK update with no list still
                // publishes null to purchasesLiveData.
                if (purchases == null) {
                    Log.d(TAG, "onPurchasesUpdated: null purchase list");
                    processPurchases( null );
                } else {
                    processPurchases(purchases);
                }
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                Log.i(TAG, "onPurchasesUpdated: User canceled the purchase");
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                Log.i(TAG, "onPurchasesUpdated: The user already owns this item");
                break;
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                Log.e(TAG, "onPurchasesUpdated: Developer error means that Google Play " +
                        "does not recognize the configuration. If you are just getting started, " +
                        "make sure you have configured the application correctly in the " +
                        "Google Play Console. The SKU product ID must match and the APK you " +
                        "are using must be signed with release keys."
                );
                break;

        }
    }

    /**
     * Queries owned in-app purchases synchronously and feeds them to processPurchases. A null
     * result and a null list both become null, so observers see "nothing owned" in either case.
     */
    public void queryPurchases() {

        if ( !billingClient.isReady() ) {
            Log.e(TAG, "queryPurchases: BillingClient is not ready");
        }
        Log.d(TAG, "queryPurchases: INAPPS");
        Purchase.PurchasesResult result = billingClient.queryPurchases( BillingClient.SkuType.INAPP );

        if( result == null ) {
            Log.i(TAG, "queryPurchases: null purchase result");
            processPurchases( null );
        } else {
            if (result.getPurchasesList() == null) {
                Log.i(TAG, "queryPurchases: null purchase list");
                processPurchases( null );
            } else {
                processPurchases(result.getPurchasesList());
            }
        }

    }

    /**
     * Send purchases to LiveData and consume and acknowledge them.
     * @param purchases List of Purchases
     */
    private void processPurchases(List<Purchase> purchases)
    {
        if(purchases != null ) {
            Log.d(TAG, "processPurchases: " + purchases.size() + " purchase(s)");
        } else {
            Log.d(TAG, "processPurchases: with no purchases");
        }

        // hasPurchasesChanged always returns false, so this early return is never taken. Every
        // list, even one identical to the last, is stored, published and handled again.
        if (hasPurchasesChanged(purchases)) {
            Log.d(TAG, "processPurchases: Purchase list has not changed");
            return;
        }

        // The caller's list is stored as given, so this field and the LiveData value refer to the
        // same list object.
        this.purchases = purchases;

        // LiveData.setValue must be called on the main thread, so queryPurchases and the billing
        // callbacks that reach here must run there.
        purchasesLiveData.setValue(purchases);

        if( purchases != null ) {
            logAcknowledgementStatus(purchases);
        }

        // Every purchase in the list goes to handlePurchase, which acts only on those whose state
        // equals 1.
        if ( purchases != null && purchases.size() > 0 ) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
        }
    }

     /**
      * For a purchase in state 1, this starts an async consume and, if the purchase is not yet
      * acknowledged, an async acknowledge. Both use the same token and neither waits for the
      * other. Purchases in any other state are ignored. The game is told only after the consume
      * reports OK.
      */
     private void handlePurchase(@NonNull Purchase purchase)
    {

        if (purchase.getPurchaseState() == 1) {
            // Captured as a final local so that the consume callback can embed it in the script
            // after this method has returned.
            final String purchaseData = purchase.getOriginalJson();

            ConsumeParams consumeParams =
                    ConsumeParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();

            billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
                @Override
                public void onConsumeResponse(BillingResult billingResult, String outToken) {
                    // A null or non-OK consume result stops here, so the game receives no
                    // completion call for that purchase.
                    if (billingResult == null
                            || billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        Log.e(TAG, "onConsumeResponse: consume failed");
                        return;
                    }
                    // Escape the data so it stays inside the single-quoted script literal
                    String script = "window.onInAppPurchaseFinished('completed','"
                            + purchaseData.replace("\\", "\\\\").replace("'", "\\'") + "')";
                    // Backslashes are doubled before quotes are escaped: the data a\b'c becomes
                    // a\\b\'c. In the reverse order, the quote would become \\' and end the
                    // literal early. The script runs later, on the GL thread, through
                    // Native.evalJavascript.
                    Native.evalJavascript( script );
                }
            });


            // Acknowledgement is requested only for purchases not yet acknowledged. Its result
            // goes to an empty listener and is ignored.
            if(!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams ackPurchase =
                        AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();

                billingClient.acknowledgePurchase(ackPurchase, new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {

                    }
                });
            }
        }
    }

    /**
     * Counts acknowledged and unacknowledged purchases for the debug log only; it changes no
     * state.
     */
    private void logAcknowledgementStatus(List<Purchase> purchases)
    {
        int ack_yes = 0;
        int ack_no = 0;
        for (Purchase purchase : purchases) {
            if (purchase.isAcknowledged()) {
                ack_yes += 1;
            } else {
                ack_no += 1;
            }
        }
        Log.d(TAG, "logAcknowledgementStatus: acknowledged=" + ack_yes +
                " unacknowledged=" + ack_no);
    }

    /**
     * In order to make purchases, you need the [SkuDetails] for the item or subscription.
     * This is an asynchronous call that will receive a result in [onSkuDetailsResponse].
     * [BillingClient.SkuType.INAPP] - used for in-app items which only need to be bought once.
     * @param skuList product(s) to query
     */
    private void querySkuDetails(final List<String> skuList)
    {
        Log.d(TAG, "querySkuDetails");
        // skuList comes from initialize and is null if the config had no "skus" array.
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setType(BillingClient.SkuType.INAPP)
                .setSkusList(skuList)
                .build();

        Log.i(TAG, "querySkuDetailsAsync");
        // The answer comes back to this object's onSkuDetailsResponse, which replaces
        // skuDetailsLiveData.
        billingClient.querySkuDetailsAsync(params, this);
    }

    /**
     * Scans the product IDs for an exact, case-sensitive match and returns that product's original
     * JSON. An unknown ID returns the literal text "{}". Needs skuDetailsLiveData to already hold
     * a map.
     */
    public String getSkuDetailsJson(String skuName)
    {
        for( String sku : skuDetailsLiveData.getValue().keySet() )
        {
            if( skuName.equals(sku) )
            {
                return skuDetailsLiveData.getValue().get( sku ).getOriginalJson();
            }
        }

        return "{}";
    }

    /**
     * Uses the same lookup as getSkuDetailsJson but returns the formatted price string. An unknown
     * ID returns the literal text "NULL" rather than null, so callers must compare against that
     * text.
     */
    public String getSkuPrice(String skuName)
    {
        for( String sku : skuDetailsLiveData.getValue().keySet() )
        {
            if( skuName.equals(sku) )
            {
                return skuDetailsLiveData.getValue().get( sku ).getPrice();
            }
        }

        return "NULL";
    }

    /**
     * Looks skuName up directly in the map, so it must be an ID from the last details response.
     * Returns the launch's response code, which Native.launchBillingFlow discards. The purchase
     * outcome arrives later in onPurchasesUpdated.
     */
    public int launchBillingFlow(String skuName) {
        BillingFlowParams params = BillingFlowParams.newBuilder()
            .setSkuDetails( skuDetailsLiveData.getValue().get( skuName ))
            .build();

         Log.i(TAG, "launchBillingFlow: sku: "+ params.getSku()+", oldSku: " + params.getOldSku());
        if (!this.billingClient.isReady()) {
            Log.e(TAG, "launchBillingFlow: BillingClient is not ready");
        }
        BillingResult billingResult = this.billingClient.launchBillingFlow(Native.getActivity(), params);
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        Log.d(TAG, "launchBillingFlow: BillingResponse " + responseCode + " " + debugMessage);
        return responseCode;
    }

    /**
     * Returns true when the purchase list is unchanged; currently never does.
     * @param purchases List of Purchases
     */
    private boolean hasPurchasesChanged(List<Purchase> purchases)
    {
        return false;
    }

    /**
     * Receives the result of querySkuDetailsAsync.
     * @param skuDetailsList List of SkuDetails
     */
    @Override
    public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> skuDetailsList) {
        // A null result is logged and dropped, leaving the previous skuDetailsLiveData value in
        // place.
        if(result == null) {
            Log.wtf(TAG, "onSkuDetailsResponse: null BillingResult");
            return;
        }

        int responseCode = result .getResponseCode();
        String debugMessage = result.getDebugMessage();
        // Every code except OK is only logged, at a severity matching how expected it is, and
        // leaves the previous map untouched.
        switch (responseCode) {
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
            case 4:   // ITEM_UNAVAILABLE
            case 5:   // DEVELOPER_ERROR
            case 6:   // ERROR
                Log.e(TAG, "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                Log.i(TAG, "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                break;
            // These response codes are not expected.
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
            default:
                Log.wtf(TAG, "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                break;

            // This case sits after default, but a Java switch matches by value, so OK still
            // reaches it.
            case BillingClient.BillingResponseCode.OK:
                Log.i(TAG,"onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                if (skuDetailsList == null ) {
                    Log.w(TAG, "onSkuDetailsResponse: null SkuDetails list");
                    // An empty map makes the getters return "{}" or "NULL" for every ID.
                    skuDetailsLiveData.setValue(Collections.emptyMap());
                } else {

                    // Keyed by getSku, so a duplicate ID keeps its last entry. The new map
                    // replaces the old one wholesale, and a product absent from this response
                    // drops out of lookups.
                    Map<String, SkuDetails> newSkuDetailsList = new HashMap<>();

                    for ( SkuDetails details : skuDetailsList ) {
                        newSkuDetailsList.put(details.getSku(), details);
                    }

                    skuDetailsLiveData.setValue(newSkuDetailsList);

                    Log.i(TAG, "onSkuDetailsResponse: count " + newSkuDetailsList.size() );
                }
                break;

        }
    }

    //endregion

}
