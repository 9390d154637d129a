/*
 * Application subclass whose constructor only calls the base constructor.
 */
package com.evdatec.mercury;

import android.app.Application;

public class HGApplication extends Application {

	public HGApplication() {
		super();
	}
}
