/*
 * Sign-up screen: when the button is pressed it checks the inputs in a fixed order and shows a
 * toast naming the first rule that fails. The order is all fields filled with a well-formed email,
 * then equal passwords, then the username pattern, then the terms box ticked. When all checks pass
 * it calls RestFunctions.SingUp with the email lowercased, stores the returned user in LocalUser
 * under "user", opens MainActivity and finishes itself. A null reply gives an unknown-error toast.
 * Pressing back leads to the Login activity instead of just closing this screen.
 */
package com.pelvotia.AnimeChart.User

import android.content.Intent
import android.os.Bundle
import android.util.Patterns
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import br.com.simplepass.loadingbutton.customViews.CircularProgressButton
import com.pelvotia.AnimeChart.Classes.Init
import com.pelvotia.AnimeChart.Classes.LocalUser
import com.pelvotia.AnimeChart.MainActivity
import com.pelvotia.AnimeChart.R
import com.pelvotia.AnimeChart.Services.RestFunctions

class Register : AppCompatActivity() {
    /**
     * One leading ASCII letter or character from the first listed range, then 4 to 20 letters,
     * digits, underscores or characters from the listed ranges, so a name is 5 to 21 characters
     * long. Example: "anime_1" matches, "anim" is too short, and "1anime" fails because the first
     * character cannot be a digit.
     */
    private val USER_NAME_REGEX = "^[A-Za-z\u0621-\u064a][\u0621-\u064aA-Za-z0-9\u0660-\u0669_]{4,20}$"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)
        title = getString(R.string.register)
        val term = findViewById<TextView>(R.id.text_terms)
        term.setOnClickListener {
            // Hands a fixed address to Init().OpenBrowser when the terms text is tapped.
            Init().OpenBrowser(this, "https://app-host.example/tosC.html")
        }
        val username= findViewById<EditText>(R.id.username_register)
        val email= findViewById<EditText>(R.id.email_register)
        val password = findViewById<EditText>(R.id.password_register)
        val confirm_pass = findViewById<EditText>(R.id.confirm_password_register)
        val terms= findViewById  <CheckBox>(R.id.checkbox_register)
        val btn = findViewById<CircularProgressButton>(R.id.register_btn)

        btn.setOnClickListener {

            // Lowercasing does not change the length, so the first two tests only check that the
            // fields are non-empty; the email must also match the platform's EMAIL_ADDRESS
            // pattern.
            if(username.text.toString().lowercase().count() >0 &&
                email.text.toString().lowercase().count() >0 && Patterns.EMAIL_ADDRESS.matcher(email.text.toString()).matches() &&
                password.text.toString().count() >0 && confirm_pass.text.toString().count() >0 ){

                // The comparison is exact, so "Secret" and "secret" do not match.
                if (password.text.toString() == confirm_pass.text.toString()) {
                    // The username is checked only after the passwords agree, so a password
                    // mismatch is reported first.
                    if(isValidUsername(username.text.toString()))
                    {
                        if(terms.isChecked)
                        {
                            val rest = RestFunctions()
                            rest.SingUp(username.text.toString(),email.text.toString().lowercase(),
                                password.text.toString(),confirm_pass.text.toString(),btn,this
                            ) {userResponse ->
                                if (userResponse != null) {
                                    val pref = LocalUser(this)
                                    pref.setPrefObj("user", userResponse.user)
                                    // Replaces the activity's own intent property before starting
                                    // MainActivity; finish then removes the sign-up screen from
                                    // the back stack.
                                    intent = Intent(this, MainActivity::class.java)
                                    startActivity(intent)
                                    finish()
                                }else
                                {
                                    Toast.makeText(
                                        this,
                                        getString(R.string.unknownError),
                                        Toast.LENGTH_SHORT
                                    ).show()
                                }


                            }
                        }else
                        {
                            Toast.makeText(
                                this,
                                getString(R.string.terms),
                                Toast.LENGTH_SHORT
                            ).show()
                        }


                    }else
                    {
                        Toast.makeText(
                            this,
                            getString(R.string.invalid_username),
                            Toast.LENGTH_SHORT
                        ).show()
                    }

                }else
                {
                    Toast.makeText(
                        this,
                        getString(R.string.prompt_password_confirm),
                        Toast.LENGTH_SHORT
                    ).show()
                }

            }else{
                Toast.makeText(
                    this,
                    getString(R.string.empty_values),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }
    private fun isValidUsername(userName:String): Boolean {
        return Regex(USER_NAME_REGEX).matches(userName)
    }

    /**
     * After the default back handling, the transition animation is turned off and Login is started
     * explicitly, then this activity finishes.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(0, 0)
        startActivity(Intent(this, Login::class.java))
        finish()

    }
}
