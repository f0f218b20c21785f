/*
 * Final step of password recovery: it reads the email and token that Recovery2 put in the
 * arguments and checks that the two password fields are filled and identical. It then sends both
 * fields with the token through RestFunctions.updatePass. A true reply opens the Login activity, a
 * false reply shows an alert with the password-confirm prompt, and a null reply shows a short
 * unknown-error toast; the last two appear only while the fragment is attached. Each click starts
 * the button's progress animation, and every branch reverts it.
 */
package com.pelvotia.AnimeChart.User

import android.content.Intent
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
import com.pelvotia.AnimeChart.Services.RestFunctions

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

class Recovery3 : Fragment() {
    private var param1: String? = null
    private var param2: String? = null
    /**
     * Email and token are set together or not at all: if either argument is missing, both stay
     * null.
     */
    private var email: String? = null
    private var token: String? = null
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

        val view = inflater.inflate(R.layout.fragment_recovery3, container, false)
        val password = view.findViewById<EditText>(R.id.pass_recovery)
        val confirm_pass= view.findViewById<EditText>(R.id.confirm_pass_recovery)
        val btn_update= view.findViewById<CircularProgressButton>(R.id.update_pass)
        val args_email= arguments?.getString("email")
        val args_token= arguments?.getString("token")
        if (args_email != null && args_token != null) {
            email= args_email
            token= args_token
        }

        btn_update.setOnClickListener {
            btn_update.startAnimation()
            // Empty input sends no request and shows no message; it only reverts the button.
            if(password.text.toString().count() > 0 && confirm_pass.text.toString().count() > 0){
                // Example: "abc1" and "abc1" pass and go to the server, while "abc1" and "Abc1"
                // fail here and show the alert below without any request.
                if ( password.text.toString() ==  confirm_pass.text.toString()){
                    val rest = RestFunctions()
                    // Both fields are sent even though they are equal, so the server receives the
                    // password and its confirmation exactly as typed.
                    rest.updatePass(
                        email!!, password.text.toString(),
                        confirm_pass.text.toString(), token!!
                    ) { res ->
                        if(res != null){
                            // On success, while still attached, the Login activity is started from
                            // this fragment's context. The fragment itself is not removed here.
                            if(res){
                                if (isAdded) requireContext().startActivity(
                                    Intent(requireActivity(),
                                    Login::class.java))
                                // The revert runs whether or not the fragment was still attached,
                                // so the spinner stops in both cases.
                                btn_update.revertAnimation()
                            }else {
                                btn_update.revertAnimation()
                                if (isAdded) {
                                    val alert = Alert()
                                    alert.showToasterError(
                                        requireActivity(),
                                        this@Recovery3.requireContext().getString(
                                            R.string.error
                                        ),
                                        this@Recovery3.requireContext().getString(
                                            R.string.prompt_password_confirm
                                        )
                                    )
                                }
                            }
                        }else{
                            btn_update.revertAnimation()
                            if (isAdded) {
                                Toast.makeText(
                                    requireContext(), getString(
                                        R.string.unknownError
                                    ), Toast.LENGTH_SHORT
                                ).show()
                            }

                        }
                    }
                }
                else{
                    // Unlike the server-reply branches, this runs directly in the click handler
                    // rather than in a later callback, so it has no isAdded guard.
                    btn_update.revertAnimation()
                    val alert = Alert()
                    alert.showToasterError(
                        requireActivity(),
                        "X",
                        this@Recovery3.requireContext().getString(R.string.prompt_password_confirm)
                    )
                }
            } else {
                btn_update.revertAnimation()
            }
        }
        return view
    }

    /**
     * Sets only the two generic arguments and not "email" or "token", which onCreateView reads; in
     * the recovery flow those come from the bundle that Recovery2 passes on.
     */
    companion object {
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            Recovery3().apply {
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                }
            }
    }
}
