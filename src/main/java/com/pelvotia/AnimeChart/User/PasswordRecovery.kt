package com.pelvotia.AnimeChart.User

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction

import com.pelvotia.AnimeChart.R
import com.pelvotia.AnimeChart.Services.Communicator

class PasswordRecovery : AppCompatActivity(), Communicator {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_password_recovery)

        // The first step is committed without a back-stack entry, so back from it leaves the
        // activity. State loss is allowed on this commit.
        LoadFragment(Recovery1())
    }

    fun LoadFragment(fragment: Fragment) {
        supportFragmentManager.beginTransaction()
            .replace(R.id.container_recovery, fragment)
            .commitAllowingStateLoss()
    }

    /**
     * Later steps go on the back stack, so back returns to the previous step. The arguments are
     * attached before the commit. State loss is allowed, as the server's reply may come while the
     * app is in the background.
     */
    override fun passDataCom(bundle: Bundle, fragment: Fragment) {
        val transaction = supportFragmentManager.beginTransaction()
        fragment.arguments = bundle
        transaction.replace(R.id.container_recovery, fragment)
        transaction.addToBackStack(null)
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
        transaction.commitAllowingStateLoss()
    }
}
