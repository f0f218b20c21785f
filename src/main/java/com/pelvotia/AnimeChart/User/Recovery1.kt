/*
 * First password-recovery step. The user enters an email, and RestFunctions.checkEmail checks the
 * lowercased address. On a true result, the fragment hands the email to its host through
 * Communicator so that Recovery2 is shown next. The button's progress animation starts on every
 * tap and is reverted on each outcome, including empty input.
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

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

class Recovery1 : Fragment() {
    private var param1: String? = null
    private var param2: String? = null
    lateinit var comm: Communicator
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // PasswordRecovery creates this fragment without arguments, so there this block is skipped
        // and both fields stay null.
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
        val view = inflater.inflate(R.layout.fragment_recovery1, container, false)

        val email: EditText = view.findViewById(R.id.email_recovery)
        val btn: CircularProgressButton = view.findViewById(R.id.next_btn)

        // The host activity must implement Communicator, or this cast throws ClassCastException
        // when the view is created.
        comm = activity as Communicator

        btn.setOnClickListener {
            btn.startAnimation()
            if (email.text.toString().isNotEmpty()) {
                val rest = RestFunctions()
               // The callback yields true, false or null. Null means there was no usable answer
               // and shows a generic toast, while false shows an invalid-username alert.
               rest.checkEmail(email.text.toString().lowercase()){
                   if(it != null){
                       if(it == true){
                           val bundle = Bundle()
                           // The bundle carries the email as typed, not the lowercased form that
                           // was checked.
                           bundle.putString("email", email.text.toString())
                           comm.passDataCom(bundle, Recovery2())

                           btn.revertAnimation()
                       }else{
                           btn.revertAnimation()
                          // The reply can arrive after the fragment is detached, when
                          // requireActivity and requireContext would throw, so the error is shown
                          // only while the fragment is added.
                          if(isAdded){
                              Alert().showToasterError(
                                  requireActivity(), requireContext()
                                      .getString(R.string.error), requireContext()
                                      .getString(R.string.invalid_username)
                              )
                          }
                       }


                       }else{
                           btn.revertAnimation()
                       if(isAdded){
                           Toast.makeText(requireContext(), getString(R.string.unknownError), Toast.LENGTH_SHORT).show()
                       }
                   }
                }
            } else {
                // Empty input only stops the animation and shows no message.
                btn.revertAnimation()
            }
        }
        return view
    }

    companion object {
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            Recovery1().apply {
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                }
            }
    }
}
