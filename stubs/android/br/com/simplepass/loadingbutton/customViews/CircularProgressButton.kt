// Stand-in for br.com.simplepass:loading-button-android (not served by any registry here): a button that
// shows itself busy and disabled between startAnimation() and revertAnimation().
package br.com.simplepass.loadingbutton.customViews

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatButton

class CircularProgressButton(context: Context, attrs: AttributeSet?) : AppCompatButton(context, attrs) {

    private var idleText: CharSequence? = null

    fun startAnimation() {
        if (idleText == null) idleText = text
        text = "…"
        isEnabled = false
    }

    fun revertAnimation() {
        idleText?.let { text = it }
        idleText = null
        isEnabled = true
    }
}
