// Stand-in for react-native-screens' fragment factory: the app has no screens fragments to restore.
package com.swmansion.rnscreens.fragment.restoration;

import androidx.fragment.app.FragmentFactory;

public class RNScreensFragmentFactory extends FragmentFactory {}
