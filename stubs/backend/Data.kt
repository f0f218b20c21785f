// Stands in for the app's server (which cannot be had): the shape of its data file, data.json.
// Image paths in the file are relative ("/images/<id>.png"); StubBackend makes them absolute.
package backend

class Data(
    val studios: List<String> = emptyList(),
    val services: List<Service> = emptyList(),
    val banners: Map<String, Banner> = emptyMap(),
    val fonts: List<Map<String, String>> = emptyList(),
    val news: List<News> = emptyList(),
    val anime: List<Entry> = emptyList()
)

class Service(val name: String = "", val url: String = "", val icon: String = "")
class Banner(val img: String = "", val url: String = "")
class News(val title: String = "", val date: String = "", val link: String = "", val img: String = "")
class Promo(val title: String = "", val video: String = "")

/**
 * One show. `from` is the JST date of its first airing, `day` + `time` its weekly broadcast in JST
 * (24-hour "HH:mm"), `eps` absent while unknown, `score` absent when unrated, `season` absent when
 * not yet dated; `studios` and `streams` index the top-level lists.
 */
class Entry(
    val id: Int = 0,
    val title: String = "",
    val jp: String? = null,
    val type: String = "",
    val source: String? = null,
    val eps: Int? = null,
    val status: String = "",
    val dur: Int = 0,
    val rating: String? = null,
    val score: Double? = null,
    val season: String? = null,
    val from: String? = null,
    val day: String? = null,
    val time: String? = null,
    val genres: List<String> = emptyList(),
    val studios: List<Int> = emptyList(),
    val img: String = "",
    val promos: List<Promo> = emptyList(),
    val streams: List<Int> = emptyList(),
    val synopsis: String? = null
)

/** Genre ids of the names the data file may use. */
val GENRE_IDS = mapOf(
    "Action" to 1, "Adventure" to 2, "Comedy" to 4, "Mystery" to 7, "Drama" to 8, "Fantasy" to 10,
    "Horror" to 14, "Romance" to 22, "Sci-Fi" to 24, "Sports" to 30, "Slice of Life" to 36, "Supernatural" to 37
)
