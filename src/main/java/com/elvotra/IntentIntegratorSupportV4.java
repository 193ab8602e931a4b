package com.elvotra;

import android.app.Fragment;

import com.google.zxing.integration.android.IntentIntegrator;

/**
 * Starts a barcode scan from a fragment, so that the result comes back to the fragment's
 * onActivityResult.
 */
public class IntentIntegratorSupportV4 extends IntentIntegrator {

	public IntentIntegratorSupportV4(Fragment fragment) {
		super(fragment);
	}

}
