/*
 * Declares the app's backend HTTP endpoints as a Retrofit interface. Retrofit builds the
 * implementation, and each method returns a Call that sends nothing until it is executed or
 * enqueued, and that can run only once. Most methods are form-encoded POSTs: the entries of the
 * HashMap become form fields, and the callers choose the keys. Every path starts with a slash, so
 * Retrofit resolves it from the host root and drops any path in the base URL. Several endpoints
 * share one response model, such as SeasonsJsonModel for the season and top lists.
 */
package com.pelvotia.AnimeChart.Services

import com.pelvotia.AnimeChart.Classes.TV
import com.pelvotia.AnimeChart.Models.CustomResponseBody
import com.pelvotia.AnimeChart.Models.EpisodesModelArray
import com.pelvotia.AnimeChart.Models.ScheduleJsonModel
import com.pelvotia.AnimeChart.Models.SeasonsJsonModel
import com.pelvotia.AnimeChart.Models.Videos
import com.pelvotia.AnimeChart.Models.affilatesModel
import com.pelvotia.AnimeChart.Models.rss
import com.pelvotia.AnimeChart.Models.rssNews
import com.pelvotia.AnimeChart.Models.watchArray
import com.pelvotia.AnimeChart.User.model.UserResponse

import java.util.HashMap

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST

interface ApiService {
    @FormUrlEncoded
    @POST("/tv/api.php")
    fun TVService(@FieldMap params:HashMap<String,String>):Call<TV>

    /**
     * Reuses the TV model, so this reply must have the same JSON shape as the one from TVService.
     */
    @FormUrlEncoded
    @POST("/rec/apiAc.php")
    fun RecService(@FieldMap params:HashMap<String,String>):Call<TV>

    @FormUrlEncoded
    @POST("/tracer/episodes.json")
    fun RssFeeder(@FieldMap params:HashMap<String,String>):Call<rss>

    @FormUrlEncoded
    @POST("/tracer/news.json")
    fun RssNews(@FieldMap params:HashMap<String,String>):Call<rssNews>

    @FormUrlEncoded
    @POST("/Api/tv/episodes.php")
    fun getEpisodes(@FieldMap params:HashMap<String, String>): Call<EpisodesModelArray>

    @FormUrlEncoded
    @POST("/tv/videos.php")
    fun VideosApi(@FieldMap params:HashMap<String,String>):Call<Videos>

    @FormUrlEncoded
    @POST("/tv/getStreams.php")
    fun getStreams(@FieldMap params:HashMap<String, String>): Call<watchArray>

    @FormUrlEncoded
    @POST("/aff/api.php")
    fun affilatesService(@FieldMap params:HashMap<String,String>):Call<affilatesModel>

    @FormUrlEncoded
    @POST("/schedule/api.php")
    fun ScheduleService(@FieldMap params:HashMap<String,String>):Call<ScheduleJsonModel>

    @FormUrlEncoded
    @POST("/later.php")
    fun LaterSeasonsService(@FieldMap params:HashMap<String,String>):Call<SeasonsJsonModel>

    @FormUrlEncoded
    @POST("/seasons/api_seasons.php")
    fun SeasonsService(@FieldMap params:HashMap<String,String>):Call<SeasonsJsonModel>

    /**
     * With no form annotation and no parameters, Retrofit sends this POST with an empty body and
     * returns the raw ResponseBody unparsed.
     */
    @POST("/google/api.php")
    fun googleFonts():Call<ResponseBody?>

    /**
     * A plain GET of the host root that returns the raw body. The ResponseBody keeps its
     * connection until the caller reads or closes it.
     */
    @GET("/")
    fun ServerStatus(): Call<ResponseBody>

    @FormUrlEncoded
    @POST("/top/top_airing.json")
    fun getTopAiring(@FieldMap params:HashMap<String,String>):Call<SeasonsJsonModel>

    @FormUrlEncoded
    @POST("/top/top_airing_movies.json")
    fun getTopAiringMovies(@FieldMap params:HashMap<String,String>):Call<SeasonsJsonModel>

    @FormUrlEncoded
    @POST("/top/top_upcoming.json")
    fun getTopUpcoming(@FieldMap params:HashMap<String,String>):Call<SeasonsJsonModel>

    @FormUrlEncoded
    @POST("/top/top_anime.json")
    fun getTopAnime(@FieldMap params:HashMap<String,String>):Call<SeasonsJsonModel>

    @FormUrlEncoded
    @POST("/top/top_ova.json")
    fun getTopOva(@FieldMap params:HashMap<String,String>):Call<SeasonsJsonModel>

    @FormUrlEncoded
    @POST("/top/top_ona.json")
    fun getTopOna(@FieldMap params:HashMap<String,String>):Call<SeasonsJsonModel>

    @FormUrlEncoded
    @POST("/top/top_movies.json")
    fun getTopAMovies(@FieldMap params:HashMap<String,String>):Call<SeasonsJsonModel>

    @FormUrlEncoded
    @POST("/top/top_special.json")
    fun getTopSpecial(@FieldMap params:HashMap<String,String>):Call<SeasonsJsonModel>

    /**
     * These three account calls return a raw ResponseBody, so Retrofit applies no converter and
     * callers get the bytes exactly as sent.
     */
    @FormUrlEncoded
    @POST("/user/verify.php")
    fun CheckMail(@FieldMap params:HashMap<String,String>):Call<ResponseBody>

    @FormUrlEncoded
    @POST("/user/token.php")
    fun RequestCode(@FieldMap params:HashMap<String,String>):Call<ResponseBody>

    @FormUrlEncoded
    @POST("/user/update.php")
    fun UpdatePass(@FieldMap params:HashMap<String, String>):Call<ResponseBody>

    @FormUrlEncoded
    @POST("/user/loginv2.php")
    fun Login(@FieldMap params:HashMap<String, String>):Call<UserResponse>

    @FormUrlEncoded
    @POST("/user/signUpv2.php")
    fun Register(@FieldMap params:HashMap<String, String>):Call<UserResponse>

    @FormUrlEncoded
    @POST("/user/fav/addCalendar.php")
    fun addCalendar(@FieldMap params:HashMap<String, String>):Call<CustomResponseBody>

    /**
     * Fetching the saved calendar reuses ScheduleJsonModel, while the add and remove calls reply
     * with CustomResponseBody.
     */
    @FormUrlEncoded
    @POST("/user/fav/getCalendar.php")
    fun getCalendar(@FieldMap params:HashMap<String, String>):Call<ScheduleJsonModel>

    @FormUrlEncoded
    @POST("/user/fav/removeCal.php")
    fun removeCalendar(@FieldMap params:HashMap<String, String>):Call<CustomResponseBody>
}
