package com.pelvotia.AnimeChart.mintable

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ScrollView
import android.widget.TextView
import com.pelvotia.AnimeChart.mintable.model.ScheduleEntity
import com.pelvotia.AnimeChart.mintable.tableinterface.OnScheduleClickListener
import com.pelvotia.AnimeChart.mintable.tableinterface.OnScheduleLongClickListener

/**
 * A week timetable: a header row with the day names, an hour column on the left and one TextView
 * per schedule entry, placed in its day's column from its start to its end time. The grid fills the
 * view and scrolls vertically when its hours do not fit.
 */
class MinTimeTableView(context: Context, attrs: AttributeSet?) : ScrollView(context, attrs) {

    // column -1 is the hour column; start -1 marks a header cell; start/end are minutes of the day
    private class Slot(val column: Int, val start: Int, val end: Int)

    private val dp = resources.displayMetrics.density
    private var days: Array<String> = emptyArray()
    private var schedules: List<ScheduleEntity> = emptyList()
    private var clickListener: OnScheduleClickListener? = null
    private var longClickListener: OnScheduleLongClickListener? = null
    private val grid = Grid(context)

    init {
        isFillViewport = true
        addView(grid, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }

    fun initTable(days: Array<String>) {
        this.days = days
        grid.rebuild()
    }

    fun updateSchedules(schedules: ArrayList<ScheduleEntity>) {
        this.schedules = ArrayList(schedules)
        grid.rebuild()
    }

    fun setOnScheduleClickListener(listener: OnScheduleClickListener) {
        clickListener = listener
    }

    fun setOnScheduleLongClickListener(listener: OnScheduleLongClickListener) {
        longClickListener = listener
    }

    /** Minutes of the day of "HH:mm" / "H:m" (anything around the digits is ignored), or null. */
    private fun minutes(time: String): Int? {
        val match = Regex("(\\d{1,2})\\s*:\\s*(\\d{1,2})").find(time) ?: return null
        val value = match.groupValues[1].toInt() * 60 + match.groupValues[2].toInt()
        return if (value <= 24 * 60) value else null
    }

    private fun parseColor(color: String, fallback: Int): Int =
        try {
            Color.parseColor(color.trim())
        } catch (e: IllegalArgumentException) {
            fallback
        }

    private inner class Grid(context: Context) : ViewGroup(context) {

        private val headerHeight = (32 * dp).toInt()
        private val hourColumnWidth = (28 * dp).toInt()
        private val defaultHourHeight = 56 * dp
        private var hourHeight = defaultHourHeight
        private var firstHour = 9
        private var lastHour = 18
        private val slots = LinkedHashMap<View, Slot>()
        private val gridPaint = Paint().apply { color = Color.argb(90, 128, 128, 128); strokeWidth = dp }

        init {
            setWillNotDraw(false)
        }

        fun rebuild() {
            removeAllViews()
            slots.clear()
            val placed = schedules.mapNotNull { entity ->
                val start = minutes(entity.startTime)
                if (start == null || entity.scheduleDay !in days.indices) return@mapNotNull null
                var end = minutes(entity.endTime) ?: (start + 60)
                // An end at or before the start is past midnight: the entry runs to the end of the day.
                if (end <= start) end = 24 * 60
                Pair(entity, Slot(entity.scheduleDay, start, minOf(end, 24 * 60)))
            }
            firstHour = minOf(9, placed.minOfOrNull { it.second.start / 60 } ?: 9)
            lastHour = maxOf(18, placed.maxOfOrNull { (it.second.end + 59) / 60 } ?: 18)

            days.forEachIndexed { i, day ->
                add(label(day, 13f).apply { setTypeface(typeface, Typeface.BOLD) }, Slot(i, -1, -1))
            }
            for (hour in firstHour until lastHour) {
                add(label(hour.toString(), 10f).apply { gravity = Gravity.CENTER_HORIZONTAL or Gravity.TOP },
                    Slot(-1, hour * 60, hour * 60 + 60))
            }
            for ((entity, slot) in placed) {
                val view = TextView(context)
                view.text = "${entity.scheduleName}\n${entity.roomInfo}"
                view.textSize = 11f
                view.setTextColor(parseColor(entity.textColor, Color.BLACK))
                view.setBackgroundColor(parseColor(entity.backgroundColor, Color.LTGRAY))
                view.setPadding((2 * dp).toInt(), (2 * dp).toInt(), (2 * dp).toInt(), (2 * dp).toInt())
                view.setOnClickListener { clickListener?.scheduleClicked(entity) }
                view.setOnLongClickListener {
                    longClickListener?.scheduleLongClicked(entity)
                    longClickListener != null
                }
                add(view, slot)
            }
            requestLayout()
            invalidate()
        }

        private fun label(text: String, size: Float): TextView {
            val view = TextView(context)
            view.text = text
            view.textSize = size
            view.gravity = Gravity.CENTER
            view.maxLines = 1
            return view
        }

        private fun add(view: View, slot: Slot) {
            slots[view] = slot
            addView(view)
        }

        private fun columnX(column: Int): Int =
            hourColumnWidth + (measuredWidth - hourColumnWidth) * column / maxOf(days.size, 1)

        private fun timeY(minute: Int): Int = headerHeight + ((minute - firstHour * 60) * hourHeight / 60).toInt()

        private fun rectOf(slot: Slot): Rect = when {
            slot.start < 0 -> Rect(columnX(slot.column), 0, columnX(slot.column + 1), headerHeight)
            slot.column < 0 -> Rect(0, timeY(slot.start), hourColumnWidth, timeY(slot.end))
            else -> Rect(columnX(slot.column), timeY(slot.start), columnX(slot.column + 1), timeY(slot.end)).apply {
                inset(dp.toInt(), dp.toInt())
            }
        }

        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            val width = if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
                (360 * dp).toInt()
            } else {
                MeasureSpec.getSize(widthMeasureSpec)
            }
            val hours = lastHour - firstHour
            // The scroll view asks for the natural height first and, if that is shorter than the
            // view, again with the view's height: the hours then share all of it.
            val height = if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
                MeasureSpec.getSize(heightMeasureSpec)
            } else {
                headerHeight + (hours * defaultHourHeight).toInt()
            }
            hourHeight = maxOf(1f, (height - headerHeight).toFloat() / hours)
            setMeasuredDimension(width, height)
            for ((view, slot) in slots) {
                val rect = rectOf(slot)
                view.measure(
                    MeasureSpec.makeMeasureSpec(maxOf(rect.width(), 0), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(maxOf(rect.height(), 0), MeasureSpec.EXACTLY)
                )
            }
        }

        override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
            for ((view, slot) in slots) {
                val rect = rectOf(slot)
                view.layout(rect.left, rect.top, rect.left + view.measuredWidth, rect.top + view.measuredHeight)
            }
        }

        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)
            val bottom = timeY(lastHour * 60).toFloat()
            for (hour in firstHour..lastHour) {
                val y = timeY(hour * 60).toFloat()
                canvas.drawLine(0f, y, width.toFloat(), y, gridPaint)
            }
            for (column in 0..days.size) {
                val x = columnX(column).toFloat()
                canvas.drawLine(x, 0f, x, bottom, gridPaint)
            }
        }
    }
}
