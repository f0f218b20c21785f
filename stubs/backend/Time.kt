// Stands in for the app's server (which cannot be had): moving JST broadcast slots to a caller's
// UTC offset, and the airing dates derived from an entry's first airing.
package backend

import java.time.DayOfWeek
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.util.Locale

val JST: ZoneOffset = ZoneOffset.ofHours(9)
val H12: DateTimeFormatter = DateTimeFormatter.ofPattern("hh:mm a", Locale.ENGLISH)
val H24: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm", Locale.ENGLISH)

/** A weekly slot: weekday and time of day. */
data class Slot(val day: DayOfWeek, val time: LocalTime)

/** "+05:30", "-04:00", "+0530", "Z"; a leading "+" lost to form decoding (" 05:30") is restored. */
fun parseOffset(tz: String): ZoneOffset {
    val t = tz.trim()
    return ZoneOffset.of(if (t.firstOrNull()?.isDigit() == true) "+$t" else t)
}

/** Moves a slot given in JST to the same instant at `offset`, wrapping around the week. */
fun Slot.moveTo(offset: ZoneOffset): Slot {
    val week = 7 * 24 * 60
    val m = ((day.value - 1) * 1440 + time.hour * 60 + time.minute +
            (offset.totalSeconds - JST.totalSeconds) / 60).mod(week)
    return Slot(DayOfWeek.of(m / 1440 + 1), LocalTime.of(m % 1440 / 60, m % 60))
}

fun dayName(d: DayOfWeek): String = d.getDisplayName(TextStyle.FULL, Locale.ENGLISH)

/** The entry's weekly broadcast in JST, or null when it has none. */
fun Entry.slot(): Slot? =
    if (day == null || time == null) null else Slot(DayOfWeek.valueOf(day.uppercase()), LocalTime.parse(time))

/** First airing: `from` at the broadcast time (midnight without one), in JST. */
fun Entry.firstAir(): ZonedDateTime? =
    from?.let { LocalDate.parse(it).atTime(slot()?.time ?: LocalTime.MIDNIGHT).atZone(JST) }

/** Latest aired episode at `now` (weekly from the first airing, capped at `eps`) and when it aired. */
fun Entry.latest(now: Instant = Instant.now()): Pair<Int, ZonedDateTime>? {
    val first = firstAir() ?: return null
    if (now.isBefore(first.toInstant())) return null
    val n = minOf((Duration.between(first.toInstant(), now).toDays() / 7 + 1).toInt(), eps ?: Int.MAX_VALUE)
    return n to first.plusWeeks(n - 1L)
}

/** Jikan-style "Oct 5, 2026 to ?" / "Jan 8, 2026 to Mar 26, 2026" / "Aug 14, 2026". */
fun Entry.airedString(): String {
    val first = firstAir() ?: return "Not available"
    val f = DateTimeFormatter.ofPattern("MMM d, yyyy", Locale.ENGLISH)
    return when {
        status == "Finished Airing" && (eps ?: 1) > 1 -> "${first.format(f)} to ${first.plusWeeks(eps!! - 1L).format(f)}"
        status == "Finished Airing" || eps == 1 -> first.format(f)
        else -> "${first.format(f)} to ?"
    }
}
