/*
 * Lazily builds one settings page per tab position and caches it in a static map, so later calls
 * with the same position return the same instance.
 */
package com.valbetec.fragment;

import java.util.HashMap;

public class FragmentFactory {
    private static HashMap<Integer, BaseFragmentSetting> mFragmentMap = new HashMap<>();
    /**
     * 根据位置创建不同的Fragment
     */
    public static BaseFragmentSetting createFragment(int pos) {
        BaseFragmentSetting fragment = mFragmentMap.get(pos);
        // Positions other than 0 to 3 leave fragment null. That null is cached and returned, and
        // the switch runs again on every such call.
        if (fragment == null) {
            switch (pos) {
                case 0:
                    fragment = new SettingJoystickFragment();
                    break;
                case 1:
                    fragment = new SettingParamFragment();
                    break;
                case 2:
                    fragment = new SettingMapFragment();
                    break;
                case 3:
                    fragment = new SettingTransferFragment();
                    break;
                default:
                    break;
            }
            mFragmentMap.put(pos, fragment);
        }
        return fragment;
    }
}
