/*
 * A fragment screen with one button that starts a barcode scan through ZXing's IntentIntegrator
 * and acts on the text returned in onActivityResult. Text beginning with "http" in any case opens
 * a custom-URL screen built on the spot, with the scanned text as its dataURL. Any other text is
 * matched case-insensitively against the item ids of the app's screens, and the first match is
 * loaded. Text that matches no screen loads nothing.
 */
package com.elvotra;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.util.Log;
import android.util.StateSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.elvotra.swanviewhs.R;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Cr_rr_qrreader extends BT_fragment {


    public ImageButton  qrButton = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        BT_debugger.showIt(fragmentName + ":onCreateView JSON itemId: \"" + screenData.getItemId() + "\" itemType: \"" + screenData.getItemType()  + "\" itemNickname: \"" + screenData.getItemNickname() + "\"");


        View thisScreensView = inflater.inflate(R.layout.cr_screen_qr_reader, container, false);
        qrButton = (ImageButton)thisScreensView.findViewById(R.id.qrButton);

        Drawable imageUp = BT_fileManager.getDrawableByName("cr_qr_up.png");
        Drawable imageDown = BT_fileManager.getDrawableByName("cr_qr_down.png");

// Set the background
        StateListDrawable stateListDrawable = new StateListDrawable();
        // Order matters: StateListDrawable uses the first state that matches, and the wildcard
        // matches every state, so the pressed image must be added before it.
        stateListDrawable.addState(new int[] {android.R.attr.state_pressed}, imageDown);
        stateListDrawable.addState(StateSet.WILD_CARD, imageUp);
        qrButton.setBackgroundDrawable(stateListDrawable);

        qrButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                qrButtonPressed();
            }
        });


        return thisScreensView;
    }


    public void qrButtonPressed() {
        BT_debugger.showIt(fragmentName + ": qrButtonPresed");

        // Built with this fragment so the scan result comes back to this fragment's
        // onActivityResult.
        IntentIntegrator scanIntegrator = new IntentIntegrator(this);
        scanIntegrator.initiateScan();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        BT_debugger.showIt(fragmentName + ": onActivityResult");
        Log.w("ZZ", fragmentName + ": onActivityResult ... requestCode=" + requestCode + " ... resultCode=" + resultCode);

        // Only a RESULT_OK result is handled; a cancelled scan returns without a toast.
        if (resultCode == Activity.RESULT_OK) {

            // parseActivityResult gives null when the request code is not the scanner's.
            IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
            if (scanningResult != null) {

                String scanContent = scanningResult.getContents();
                if (scanContent != null && scanContent.length() > 0) {
                    doSomethingWithResult(scanContent);
                } else {
                    showToast("No scan data received!", "short");
                }

            } else {
                showToast("No scan data received!", "short");

            }

        }
    }

    public void doSomethingWithResult(String result) {
        BT_debugger.showIt(fragmentName + ": doSomethingWithResult:" + result);

        String firstFour = result.length() >= 4 ? result.substring(0,4) : result;
        BT_debugger.showIt(fragmentName + ": firstFour = " + firstFour);

        if (firstFour.equalsIgnoreCase("http")) {
            BT_debugger.showIt(fragmentName + ": foundURL - loading screen");
            BT_item screenToLoad = new BT_item();
            screenToLoad.setItemId("customURLscreen");
            screenToLoad.setItemNickname("customURLscreen");
            screenToLoad.setItemType("BT_screen_customURL");

            // The JSON repeats the item's id, nickname and type, and adds the scanned text as
            // dataURL.
            JSONObject theJson = new JSONObject();
            try {
                theJson.put("itemId","customURLscreen");
                theJson.put("itemNickname","customURLscreen");
                theJson.put("itemType","BT_screen_customURL");
                theJson.put("dataURL",result);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            screenToLoad.setJsonObject(theJson);
            loadScreenObject(null, screenToLoad);



        } else {
            //Lets check if we can link to an internal BT_screen by the item id provided
            ArrayList<BT_item> allScreens = community2go_appDelegate.rootApp.getScreens();
            // The loop stops at the first screen whose id matches.
            for (int i = 0; i < allScreens.size(); i++) {

                BT_item thisScreen = allScreens.get(i);
                if (thisScreen.getItemId().equalsIgnoreCase(result)) {
                    loadScreenObject(null,thisScreen);
                    break;
                }

            }

        }

    }
}
