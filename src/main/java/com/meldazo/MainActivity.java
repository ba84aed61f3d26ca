/*
 * Declares an activity that adds nothing of its own and inherits all of its behavior from
 * BaseActivity.
 */
package com.meldazo;

import tormeto.com.mobilewrapper.BaseActivity;

public class MainActivity extends BaseActivity {

}
