/*
 * Callback interface that receives the timetable entry the user long-pressed.
 */
package com.pelvotia.AnimeChart.mintable.tableinterface

import com.pelvotia.AnimeChart.mintable.model.ScheduleEntity

interface OnScheduleLongClickListener {
    fun scheduleLongClicked(entity: ScheduleEntity)
}
