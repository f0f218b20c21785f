/*
 * Lets a fragment ask its host to show another fragment with arguments.
 */
package com.pelvotia.AnimeChart.Services

import android.os.Bundle

import androidx.fragment.app.Fragment

interface Communicator {
    fun passDataCom(bundle:Bundle,fragment: Fragment)
}
