/*
 * Declares an empty abstract Fragment base that fragments in this package can extend.
 */
package net.fenvidor.c4p.ui.createfundraiser

import androidx.fragment.app.Fragment

abstract class BaseFragment: Fragment()
