/*
 * Drives one in-app purchase through the billing helper as a chain of asynchronous callbacks, and
 * reports progress text and a finished receipt to registered listeners. initiatePurchase ends in
 * the purchase listener, which on success has updateState query the inventory. The inventory
 * listener then serves the purchase's JSON and signature to listeners. serveComplete then triggers
 * consumption, which returns to on-sale. checkIncompletePurchases joins this chain at the serving
 * step. ITEM_SKU, purchase and inventory are shared by every step, so each step acts on what the
 * one before it stored.
 */
package com.mirazo.battleforkogo.networkconnect;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.mirazo.battleforkogo.networkconnect.util.IabHelper;
import com.mirazo.battleforkogo.networkconnect.util.IabResult;
import com.mirazo.battleforkogo.networkconnect.util.Inventory;
import com.mirazo.battleforkogo.networkconnect.util.Purchase;

import java.util.ArrayList;

public class PurchaseHandler {
	/**
	 * SKU that later steps act on; replaced by the constructor, by initiatePurchase, and by
	 * checkIncompletePurchases when it finds an owned item.
	 */
	String ITEM_SKU = "android.test.purchased";
	
	public  static final String TAG = "PurchaseHandler";
    public static final boolean DEBUG_BILLING = true;
    IabHelper.OnIabSetupFinishedListener mIABSetupListener;
    IabHelper mHelper;
    private ArrayList<PurchaseListener> purchaseListeners = new ArrayList<PurchaseListener>();
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener;
    IabHelper.QueryInventoryFinishedListener mReceivedInventoryListener;
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener;
    Purchase purchase;
    /**
     * Inventory from the latest query; the consume step looks up ITEM_SKU in it.
     */
    Inventory inventory;
    String[]purchaseOptions;
    /**
     * Current step, one of the STATE_ constants; written by updateState and read only in its debug
     * log.
     */
    int state = STATE_INIT;
    
    public static final int STATE_INIT = 0, STATE_ONSALE = 1, STATE_PURCHASE =2, STATE_CONFIRM_PURCHASE =4, STATE_SERVE_CONSUME=5, STATE_STORE_CONSUME=6;
    
	WebActivity webActivity;
    
    public PurchaseHandler(Context context, WebActivity web_act, String default_sku){
    	webActivity = web_act;
    	ITEM_SKU = default_sku;
        // Codes 0 and 7 both count as success and move on to confirming through an inventory
        // query; every other handled code only sends a message and leaves the state as it was. The
        // stored purchase is replaced before the code is checked, so failures overwrite it too.
        mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener(){
    		@Override
    		public void onIabPurchaseFinished(IabResult result, Purchase purchase){
    			setPurchase(purchase);
    			int res = result.getResponse();
    	    	if (DEBUG_BILLING) Log.d("BFK_Billing", "mPurchaseFinishedListener " + res);
    			switch (res){
    			case 1:
    				sendPLMessage("Purchase Canceled");
    				break;
    			case 0:
    			case 7:
    				updateState(STATE_CONFIRM_PURCHASE);
    				break;
    			case 2:
    				sendPLMessage("Purchase fail - Network unavailable");
    				break;
    			case 3:
    		    	sendPLMessage("Purchase fail - Billing Android version");
    				break;
    			case 4:
    		    	sendPLMessage("Purchase fail - Product unavailable");
    				break;
    			case 5:
    		    	sendPLMessage("Purchase fail - Failure code");
    				break;
    			case 6:
    		    	sendPLMessage("Purchase fail - Unexpected buy failure");
    				break;
    			case 8:
    		    	sendPLMessage("Purchase fail - unowned");
    				break;
    			}

    		}
    	};
    	
    	// On 0 or 7 it serves the purchase, on 8 it returns to on-sale without any message, and
    	// other handled codes send a message.
    	mReceivedInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
    		public void onQueryInventoryFinished(IabResult result, Inventory inv){
    			setInventory(inv);
    			int res = result.getResponse();
    			Purchase p;
    	    	if (DEBUG_BILLING) Log.d("BFK_Billing", "mReceivedInventoryListener " + res);

    			switch (res){
    			case 0:
    			case 7:
    				// ITEM_SKU is the SKU last given to initiatePurchase or the constructor, or last
    				// served by checkIncompletePurchases. If the inventory holds no purchase for it,
    				// the purchase stored earlier is the one served.
    				p = inv.getPurchase(ITEM_SKU);
    				if (p != null){
    					setPurchase(p);
    				}
    				updateState(STATE_SERVE_CONSUME);
    				break;
    			case 1:
				sendPLMessage("Purchase fail - User canceled inv");
				break;
    			case 2:
    				sendPLMessage("Purchase fail - Network unavailable inv");
    				break;
    			case 3:
    		    	sendPLMessage("Purchase fail - Inventory Android version");
    				break;
    			case 4:
    		    	sendPLMessage("Purchase fail - Product unavailable inv");
    				break;
    			case 5:
    		    	sendPLMessage("Purchase fail - Inventory failure code");
    				break;
    			case 6:
    		    	sendPLMessage("Purchase fail - Unexpected inv failure");
    				break;
    			case 8:
    				updateState(STATE_ONSALE);
    				break;
    			}

    			
    		}
    	};
    	
    	// Only 0 reports success and resets to on-sale; 7 and 8 share one failure message, and any
    	// failure leaves the state at the consume step.
    	mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
    	    public void onConsumeFinished(Purchase purchase, IabResult result) {
    	    	setPurchase(purchase);
    			int res = result.getResponse();
    	    	if (DEBUG_BILLING) Log.d("BFK_Billing", "mConsumeFinishedListener " + res);

    			switch (res){
    			case 0:
    		    	 sendPLMessage("Gold credit success");
     				 updateState(STATE_ONSALE);
    				break;
    			case 1:
    				sendPLMessage("Purchase fail - User canceled consume");
    				break;
    			case 2:
    				sendPLMessage("Purchase fail - Network unavailable consume");
    				break;
    			case 3:
    		    	sendPLMessage("Purchase fail - Consume Android version");
    				break;
    			case 4:
    		    	sendPLMessage("Purchase fail - Product not available for consume");
    				break;
    			case 5:
    		    	sendPLMessage("Purchase fail - Consume failure code");
    				break;
    			case 6:
    		    	sendPLMessage("Purchase fail - Unexpected consume failure");
    				break;
    			case 8:
    			case 7:
    				sendPLMessage("Purchase fail - Consume fail");
    				break;
    			}

    	    }
    	};
        
    	// In-app Billing setup
        String base64EncodedPublicKey =
        "YOUR_BASE64_ENCODED_PUBLIC_KEY";
    	mHelper = new IabHelper(context, base64EncodedPublicKey);
    	
    	mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			   public void onIabSetupFinished(IabResult result) 
			   {
			      if (!result.isSuccess()) 
			      {
			         Log.d(TAG, "In-app Billing setup failed: " + result);
			      } else 
			      {
			         Log.d(TAG, "In-app Billing is set up OK");
			      }           
			   }
			});
    }
    
    private void setInventory(Inventory a_inventory){
    	inventory=a_inventory;
    }
    
    private void setPurchase(Purchase a_purchase){
    	purchase = a_purchase;
    }
    
    /**
     * Runs the side effect tied to the target step and then records it; the current state is never
     * checked, so any step may follow any other. For example, STATE_CONFIRM_PURCHASE starts a
     * query whose listener later calls this again with STATE_SERVE_CONSUME.
     */
    private void updateState(int new_state){
    	if (DEBUG_BILLING) Log.d("BFK_Billing", "switch from " + state + " to " + new_state);
    	switch(new_state){
    	case STATE_INIT:
    		break;
    	case STATE_ONSALE:
    		break;
    	case STATE_PURCHASE:
    		mHelper.launchPurchaseFlow(webActivity, ITEM_SKU, 10001, mPurchaseFinishedListener, "mypurchasetoken");
    		break;
    	case STATE_CONFIRM_PURCHASE:
    		mHelper.queryInventoryAsync(mReceivedInventoryListener);
    		break;
    	case STATE_SERVE_CONSUME:
    		// Reads the stored purchase, so an earlier callback must have set one.
    		sendPLComplete(purchase.getOriginalJson(), purchase.getSignature());
    		break;
    	case STATE_STORE_CONSUME:
    		// Consumes the ITEM_SKU purchase from the last stored inventory, so an inventory query
    		// must have finished first.
    		mHelper.consumeAsync(inventory.getPurchase(ITEM_SKU), mConsumeFinishedListener);
    		break;
    	default:
    		
    	}
    	state = new_state;

    }
    
    /**
     * Insertion order is kept and duplicates are allowed, so a listener added twice gets every
     * callback twice.
     */
    public void addPurchaseListener(PurchaseListener a_pl){
    	purchaseListeners.add(a_pl);
    }
    
    private void sendPLMessage(String a_string){
    	for (PurchaseListener p: purchaseListeners){
    		p.purchaseMessage(a_string);
    	}
    }
    
    private void sendPLComplete(String a_receipt, String a_sign){
    	for (PurchaseListener p: purchaseListeners){
    		p.purchaseComplete(a_receipt, a_sign);
    	}
    }
    
    /**
     * Looks for an owned purchase among the given SKUs and, if one is found, makes it the current
     * item and serves it; otherwise it moves to on-sale.
     */
    public void checkIncompletePurchases(String[] skus){
    	this.purchaseOptions=skus;
    	
    	mHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener(){
    		public void onQueryInventoryFinished(IabResult result, Inventory inv){
    			boolean already_have =false;
    			boolean check;
    			Purchase p ;
    			// Stored before the result is checked, so even a failed query replaces the
    			// inventory.
    			setInventory(inv);
    			Log.d("IAB", "Query inventory finished.");

    			// Is it a failure?
    			if (result.isFailure()) {
    				Log.d("IAB", "Failed to query inventory: " + result);
    				return;
    			}
    			else {
    				Log.d("IAB", "Query inventory was successful.");
    			}

    			// Serve the first owned purchase among the given SKUs
    			for (int i =0 ; i < purchaseOptions.length; i++){
        			// Stops after the first match: for skus {"a","b","c"} with b and c owned, only
        			// b is served and ITEM_SKU becomes b, which the later consume step then uses.
        			if (already_have){
        				break;
        			}
	    			String sku = purchaseOptions[i];
	       			
	    			check = inv.hasPurchase(sku);
	        			p = inv.getPurchase(sku);
	        			if (check == true){
	        				if (p != null){
	        					already_have=true;
	        	    			setPurchase(p);
	        	    			ITEM_SKU = sku;
	        					Log.d("IAB PURCHASE STATE", IabHelper.getResponseDesc(p.getPurchaseState()));
	        	    			updateState(STATE_SERVE_CONSUME);
	        				}
	        			}
    			}
    			if (already_have == false){
					updateState(STATE_ONSALE);
					Log.d("IAB PURCHASE STATE", "Purchase is null");
	        	}
    			return;
    		}
    	});
    	
    }
    
    /**
     * Launches the flow directly rather than through updateState, so the state is not set to
     * STATE_PURCHASE; the result arrives in mPurchaseFinishedListener.
     */
    public void initiatePurchase(String sku){
    	ITEM_SKU = sku;
        mHelper.launchPurchaseFlow(webActivity, sku, 10001, mPurchaseFinishedListener, "mypurchasetoken");    	
    }
    
    /**
     * Called after the receipt from sendPLComplete has been handled; starts consuming the ITEM_SKU
     * purchase.
     */
    public void serveComplete(String response){
    	updateState(STATE_STORE_CONSUME);
    	
    }
    
    /**
     * Forwards the activity result so the helper can finish a flow started with request code
     * 10001; the return value tells whether the helper handled it.
     */
    public boolean handleActivityResult (int requestCode, int resultCode, Intent data){
    	return mHelper.handleActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * mHelper is null afterwards, so this handler can make no further billing calls.
     */
    public void onDestroy() {
    	if (mHelper != null) {
    		mHelper.dispose();
    	}
    	mHelper = null;
    }
    
}
