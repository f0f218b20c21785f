/*
 * Callback interface that receives the timetable entry the user tapped.
 */
package com.pelvotia.AnimeChart.mintable.tableinterface

import com.pelvotia.AnimeChart.mintable.model.ScheduleEntity

interface OnScheduleClickListener {
    fun scheduleClicked(entity: ScheduleEntity)
}
