/*
 * Second step of password recovery: it takes the code the user typed and sends it, with the email
 * from the fragment arguments, through RestFunctions.sendCode. A true reply hands the email and
 * code to Recovery3 through the host activity's Communicator. A false reply shows an invalid-code
 * alert, and a null reply shows a short unknown-error toast; both appear only while the fragment
 * is still attached. Each click starts the button's progress animation, and every outcome reverts
 * it, including an empty code.
 */
package com.pelvotia.AnimeChart.User

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Toast
import androidx.fragment.app.Fragment
import br.com.simplepass.loadingbutton.customViews.CircularProgressButton
import com.pelvotia.AnimeChart.Classes.Alert
import com.pelvotia.AnimeChart.R
import com.pelvotia.AnimeChart.Services.Communicator
import com.pelvotia.AnimeChart.Services.RestFunctions

/**
 * Bundle keys written by newInstance and read back in onCreate; the recovery flow itself passes
 * its data under "email".
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"


class Recovery2 : Fragment() {
    private var param1: String? = null
    private var param2: String? = null
    /**
     * Stays empty when the arguments carry no "email" entry, and that empty string is then what
     * sendCode and the next step receive.
     */
    var email: String = ""
    lateinit var comm: Communicator
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_recovery2, container, false)
        val code = view.findViewById<EditText>(R.id.code_recovery)
        val next_code = view.findViewById<CircularProgressButton>(R.id.send_code)
        // The host activity must implement Communicator, or this cast throws while the view is
        // being created.
        comm = activity as Communicator
        val args_email = arguments?.getString("email")

        if (args_email != null) {
            email = args_email
        }

        next_code.setOnClickListener {
            next_code.startAnimation()
            // An empty code sends no request and shows no message; it only stops the spinner.
            if (code.text.toString().count() > 0) {
                val rest = RestFunctions()
                rest.sendCode(
                    email, code.text.toString()
                ) { res ->
                    if (res != null) {
                        if (res) {
                            val bundle = Bundle()
                            bundle.putString("email", email)
                            // The verified code is forwarded under the key "token", which
                            // Recovery3 reads together with "email" and sends back with the new
                            // password.
                            bundle.putString("token", code.text.toString())
                            comm.passDataCom(bundle, Recovery3())

                            next_code.revertAnimation()
                        } else {
                            next_code.revertAnimation()
                            // The reply can arrive after the fragment has been detached, when
                            // requireActivity and requireContext would throw, so the alert is
                            // skipped in that case.
                            if (isAdded) {
                                val alert = Alert()
                                alert.showToasterError(
                                    requireActivity(),
                                    this@Recovery2.requireContext().getString(
                                        R.string.error
                                    ),
                                    this@Recovery2.requireContext().getString(
                                        R.string.invalid_code
                                    )
                                )
                            }
                        }
                    } else {
                        next_code.revertAnimation()
                        if (isAdded) {
                            Toast.makeText(
                                requireContext(), getString(
                                    R.string.unknownError
                                ), Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                }
            } else {
                next_code.revertAnimation()
            }
        }
        return view
    }

    companion object {
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            Recovery2().apply {
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                }
            }
    }
}
