package com.quarato.fragment_interface;

import androidx.fragment.app.Fragment;

/**
 * Implemented by the host activity: replaces the shown fragment and records its name.
 */
public interface IChangeFragment {
    void changeFragment(Fragment fragment, String fragmentName);
}
