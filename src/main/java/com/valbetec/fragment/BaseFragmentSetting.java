/*
 * Empty Fragment subclass that gives every settings page one common type for FragmentFactory.
 */
package com.valbetec.fragment;

import android.support.v4.app.Fragment;

public class BaseFragmentSetting extends Fragment {
}
