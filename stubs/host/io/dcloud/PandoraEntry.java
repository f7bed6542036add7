/*
 * Stand-in for the uni-app host's page Activity, the app's launcher entry. The real host renders
 * the JS pages in it; this one is a plain Activity.
 */
package io.dcloud;

import android.app.Activity;

public class PandoraEntry extends Activity {
}
