package com.jalvanor.scanner.control.ui.effect;

import android.support.v4.app.Fragment;

/**
 * The effect screen of a page; PreviewPage keeps a reference to it and this version shows none.
 */
public class EffectFragment extends Fragment {
}
