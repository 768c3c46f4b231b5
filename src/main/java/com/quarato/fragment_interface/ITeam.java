package com.quarato.fragment_interface;

import androidx.fragment.app.Fragment;

/**
 * Implemented by the host activity: shows a partnership screen.
 */
public interface ITeam {
    void teamFrag(Fragment fragment, String fragmentName);
}
