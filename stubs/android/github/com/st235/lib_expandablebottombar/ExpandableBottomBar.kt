// Stand-in for com.github.st235:expandablebottombar (not served by any registry here): a horizontal bar
// with one item per entry of the menu named by app:exb_items; a tap selects the item and reports it.
package github.com.st235.lib_expandablebottombar

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.MenuInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView

class ExpandableBottomBar(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    var onItemSelectedListener: ((View, MenuItem, Boolean) -> Unit)? = null

    private val itemViews = ArrayList<TextView>()

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        val a = context.obtainStyledAttributes(attrs, R.styleable.ExpandableBottomBar)
        val menuRes = a.getResourceId(R.styleable.ExpandableBottomBar_exb_items, 0)
        a.recycle()
        if (menuRes != 0) {
            val menu = PopupMenu(context, this).menu
            MenuInflater(context).inflate(menuRes, menu)
            val dp = resources.displayMetrics.density
            val accent = TypedValue().let {
                if (context.theme.resolveAttribute(android.R.attr.colorAccent, it, true)) it.data else Color.GRAY
            }
            for (i in 0 until menu.size()) {
                val entry = menu.getItem(i)
                val item = MenuItem(entry.itemId)
                val view = TextView(context)
                view.text = entry.title
                view.gravity = Gravity.CENTER
                view.setCompoundDrawablesWithIntrinsicBounds(null, entry.icon, null, null)
                view.compoundDrawablePadding = (2 * dp).toInt()
                view.setPadding((8 * dp).toInt(), (6 * dp).toInt(), (8 * dp).toInt(), (6 * dp).toInt())
                view.background = GradientDrawable().apply {
                    cornerRadius = 16 * dp
                    setColor(Color.argb(80, Color.red(accent), Color.green(accent), Color.blue(accent)))
                }
                view.isClickable = true
                // Every item shows its title at all times, and a tap only changes its highlight
                // here. The library's bar instead expands the selected item to show its title. A
                // tap on the item that is already selected also calls onItemSelectedListener here,
                // whereas the library reports reselection through a separate listener.
                view.setOnClickListener {
                    select(view)
                    onItemSelectedListener?.invoke(view, item, true)
                }
                val params = LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)
                params.setMargins((4 * dp).toInt(), (4 * dp).toInt(), (4 * dp).toInt(), (4 * dp).toInt())
                addView(view, params)
                itemViews.add(view)
            }
            if (itemViews.isNotEmpty()) select(itemViews[0])
        }
    }

    // The selected item gets its highlight and bold title; the others are dimmed.
    private fun select(selected: TextView) {
        for (view in itemViews) {
            val on = view === selected
            view.isSelected = on
            view.background.alpha = if (on) 255 else 0
            view.alpha = if (on) 1f else 0.6f
            view.setTypeface(null, if (on) Typeface.BOLD else Typeface.NORMAL)
        }
    }
}
