/*
 * An activity that does nothing beyond the base creation step and sets no content.
 */
package com.belmenia.sdk;

import android.app.Activity;
import android.os.Bundle;

public class DummyActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
