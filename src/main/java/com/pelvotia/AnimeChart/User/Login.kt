/*
 * Sign-in screen. It checks that both fields are filled, then sends the lowercased email and the
 * password as typed through RestFunctions. On a non-null reply it stores the returned user in
 * LocalUser under the key "user" and opens MainActivity. Links lead to PasswordRecovery and
 * Register, and back always lands on MainActivity.
 */
package com.pelvotia.AnimeChart.User

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import br.com.simplepass.loadingbutton.customViews.CircularProgressButton

import com.pelvotia.AnimeChart.Classes.LocalUser
import com.pelvotia.AnimeChart.MainActivity
import com.pelvotia.AnimeChart.R
import com.pelvotia.AnimeChart.Services.RestFunctions

class Login : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        setTitle(getString(R.string.title_activity_login))

        val email:EditText = findViewById(R.id.email_login)
        val password:EditText = findViewById(R.id.password_login)
        val login:CircularProgressButton = findViewById(R.id.login_btn)
        val register:Button = findViewById(R.id.login_register_btn)
        val forget:TextView = findViewById(R.id.forget_pass)

        forget.setOnClickListener {
            val intent = Intent(this,PasswordRecovery::class.java)
            startActivity(intent)
        }

        register.setOnClickListener {
            intent = Intent(this, Register::class.java).apply {  }
            startActivity(intent)
            // finish() drops this screen, so it is not kept beneath Register on the back stack.
            finish()
        }

        login.setOnClickListener {
            // Only emptiness is checked, so whitespace-only input still reaches the server;
            // lowercasing does not change the result of this test.
            if(email.text.toString().lowercase().isNotEmpty() && password.text.toString().isNotEmpty()){

                val rest = RestFunctions()
                rest.Login(email.text.toString().lowercase(),password.text.toString(),login,this){
                    // A null result counts as a failed request and only shows a generic error; any
                    // non-null result is treated as a successful login.
                    if(it != null){
                        val localUser = LocalUser(this)
                        localUser.setPrefObj("user", it.user)
                        intent = Intent(this, MainActivity::class.java).apply { }
                        startActivity(intent)
                        finish()
                    }else{
                        Toast.makeText(this, getString(R.string.unknownError), Toast.LENGTH_SHORT).show()
                    }
                }
            }else{
                Toast.makeText(this, getString(R.string.empty_values), Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(0, 0);
        // Back opens MainActivity and finishes this screen, with the transition animation turned
        // off.
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }
}
