/*
 * Wraps each backend endpoint in a method that builds a string map of request parameters, gets a
 * fresh Retrofit service from createService and enqueues the call asynchronously. Most requests
 * carry the app version from Init. The schedule and calendar requests also add a UTC offset chosen
 * from the stored timeZone setting. Responses are delivered on the main thread, so the inline
 * callbacks can hide a ProgressBar directly before passing a list, or null, to the caller's
 * onResult lambda. The remaining methods hand onResult, and sometimes a button and Context, to
 * separate callback classes that decide what the caller receives.
 */
package com.pelvotia.AnimeChart.Services

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ProgressBar
import br.com.simplepass.loadingbutton.customViews.CircularProgressButton
import com.pelvotia.AnimeChart.Classes.AnimeModel
import com.pelvotia.AnimeChart.Classes.Init
import com.pelvotia.AnimeChart.Classes.TV
import com.pelvotia.AnimeChart.Classes.TinyDB
import com.pelvotia.AnimeChart.Models.CustomResponseBody
import com.pelvotia.AnimeChart.Models.EpisodesModelArray
import com.pelvotia.AnimeChart.Models.ScheduleJsonModel
import com.pelvotia.AnimeChart.Models.SeasonsJsonModel
import com.pelvotia.AnimeChart.Models.Videos
import com.pelvotia.AnimeChart.Models.affilatesModel
import com.pelvotia.AnimeChart.Models.episodes
import com.pelvotia.AnimeChart.Models.newsModel
import com.pelvotia.AnimeChart.Models.promo
import com.pelvotia.AnimeChart.Models.rssModel
import com.pelvotia.AnimeChart.Models.watchModel
import com.pelvotia.AnimeChart.User.model.UserResponse
import okhttp3.OkHttpClient
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.TimeUnit

@Suppress("DEPRECATION")
class RestFunctions {
    /**
     * Builds a new OkHttpClient and Retrofit instance on every call, so each worker method gets
     * its own client and nothing is shared between requests through this class. Connect, read and
     * write timeouts are each 120 seconds, so a stalled request can wait up to two minutes per
     * phase before onFailure runs. Gson turns JSON bodies into the model types declared on
     * ApiService.
     */
    public fun createService(): ApiService {
        val client: OkHttpClient = OkHttpClient().newBuilder()
            .writeTimeout(120L, TimeUnit.SECONDS)
            .readTimeout(120L, TimeUnit.SECONDS)
            .connectTimeout(120L, TimeUnit.SECONDS)
            .build()

        // Retrofit rejects a base URL whose path does not end in a slash, so Init().server must
        // satisfy that or build throws here.
        val retorfitt: Retrofit = Retrofit.Builder()
            .client(client)
            .baseUrl(Init().server)
            // Callbacks run on the main thread, as Retrofit does by itself only when it detects Dalvik.
            .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
            .addConverterFactory(GsonConverterFactory.create())
            .build()
        return retorfitt.create(ApiService::class.java)
    }


    /**
     * Sends version, day and a timezone offset, so the server can place each show's airing time in
     * the chosen offset before filtering by day.
     */
    fun ScheduleWorker(progressBar: ProgressBar, day: String, context: Context,onResult: (ArrayList<AnimeModel>?) -> Unit) {
        val params = HashMap<String, String>()
        params["version"] = Init().version
        params["day"] = day
        // The timeZone preference defaults to "local" when nothing is stored, and any other stored
        // value selects the fixed offset below.
        if(TinyDB(context).getString("timeZone","local").equals("local")){
            // The offset is taken at the current instant, so it reflects whatever daylight saving
            // is in effect now, not on the requested day.
            params["timezone"] = SimpleDateFormat("ZZZZZ", Locale.getDefault()).format(System.currentTimeMillis())
        }else{
            params["timezone"] = "+09:00"
        }
        createService().ScheduleService(params).enqueue(object :
            Callback<ScheduleJsonModel> {
            override fun onFailure(call: Call<ScheduleJsonModel>, t: Throwable) {
                hidePrgss(progressBar)
                onResult(null)
            }

            override fun onResponse(call: Call<ScheduleJsonModel>, response: retrofit2.Response<ScheduleJsonModel>) {
                // onResult gets the list for a 200 whose list is non-empty, and null, as for a
                // transport failure, for any other status code. A 200 with an empty or null list
                // only hides the progress bar and produces no callback.
                hidePrgss(progressBar)
                if (response.code() == 200) {
                    // On a 200 the body is asserted non-null, and only its data list is checked
                    // for null or emptiness.
                    val models:ArrayList<AnimeModel>? = response.body()!!.data
                    if (models != null && models.size > 0) {
                        onResult(models)
                    }

                } else {
                    onResult(null)
                }
            }
        })
    }

    /**
     * Sends version and season, then follows the same outcome rules as ScheduleWorker: a non-empty
     * list on 200, null on failure or any other status, and no callback for an empty or null list
     * on 200.
     */
    fun SeasonsWorker(progressBar: ProgressBar,season:String,onResult: (ArrayList<AnimeModel>?) -> Unit) {
        val params = HashMap<String, String>()
        params["version"] = Init().version
        params["season"] = season

        createService().SeasonsService(params).enqueue(object :
            Callback<SeasonsJsonModel> {
            override fun onFailure(call: Call<SeasonsJsonModel>, t: Throwable) {
                hidePrgss(progressBar)
                onResult(null)
            }

            override fun onResponse(call: Call<SeasonsJsonModel>, response: Response<SeasonsJsonModel>) {
                hidePrgss(progressBar)
                if (response.code() == 200) {
                    val models:ArrayList<AnimeModel>? = response.body()!!.data
                    if (models != null && models.size > 0) {
                        onResult(models)
                    }
                } else {
                    onResult(null)
                }
            }
        })
    }

    /**
     * Sends only the version and applies the same outcome rules as SeasonsWorker, parsing into the
     * same SeasonsJsonModel.
     */
    fun LaterSeasonsWorker(progressBar: ProgressBar,onResult: (ArrayList<AnimeModel>?) -> Unit) {
        val params = HashMap<String, String>()
        params["version"] = Init().version
        createService().LaterSeasonsService(params).enqueue(object :
            Callback<SeasonsJsonModel> {
            override fun onFailure(call: Call<SeasonsJsonModel>, t: Throwable) {
                hidePrgss(progressBar)
                onResult(null)
            }

            override fun onResponse(call: Call<SeasonsJsonModel>, response: Response<SeasonsJsonModel>) {
                hidePrgss(progressBar)
                if (response.code() == 200) {
                    val models:ArrayList<AnimeModel>? = response.body()!!.data
                    if (models != null && models.size > 0) {
                        onResult(models)
                    }
                } else {
                    onResult(null)
                }
            }
        })
    }

    /**
     * Unlike the schedule and season workers, every outcome here ends in exactly one onResult
     * call. An empty or null episode list on a 200 also reports null, so callers cannot tell it
     * apart from a network failure or an error status.
     */
    fun TvEpisodesWorker(mal_id:String,progressBar: ProgressBar,onResult: (ArrayList<episodes>?) -> Unit) {
        val params = HashMap<String, String>()
        params["version"] = Init().version
        params["mal_id"] = mal_id

        createService().getEpisodes(params).enqueue(object :
            Callback<EpisodesModelArray> {
            override fun onFailure(call: Call<EpisodesModelArray>, t: Throwable) {
                hidePrgss(progressBar)
                onResult(null)
            }

            override fun onResponse(
                call: Call<EpisodesModelArray>,
                response: retrofit2.Response<EpisodesModelArray>
            ) {
                hidePrgss(progressBar)
                if (response.code() == 200) {
                    val episodeList:ArrayList<episodes>? = response.body()!!.episodesList
                    if (episodeList != null && episodeList.size > 0) {
                        onResult(episodeList)
                    }else {
                        onResult(null)
                    }
                } else {
                    onResult(null)
                }
            }
        })
    }

    /**
     * Same shape as TvEpisodesWorker: one onResult call per outcome, with null for failure, a
     * non-200 status or an empty promo list.
     */
    fun TvVideosWorker(mal_id:String,progressBar: ProgressBar,onResult: (ArrayList<promo>?) -> Unit) {
        val params = HashMap<String, String>()
        params["version"] = Init().version
        params["mal_id"] = mal_id

        createService().VideosApi(params).enqueue(object :
            Callback<Videos> {
            override fun onFailure(call: Call<Videos>, t: Throwable) {
                hidePrgss(progressBar)
                onResult(null)
            }

            override fun onResponse(
                call: Call<Videos>,
                response: Response<Videos>
            ) {
                hidePrgss(progressBar)
                if (response.code() == 200) {
                    val promoList:ArrayList<promo>? = response.body()!!.promoList
                    if (promoList != null && promoList.size > 0) {
                        onResult(promoList)
                    }else {
                        onResult(null)
                    }
                } else {
                    onResult(null)
                }
            }
        })
    }


    /**
     * offest is sent unchanged as the paging offset. The list holds filters by position: genres,
     * type, rating, then status, and each extra entry adds the next filter while keeping the
     * earlier ones.
     */
    fun TvWorker(offest: String, progressBar: ProgressBar,list: ArrayList<String>,onResult: (ArrayList<AnimeModel>?) -> Unit
    ) {
        val params = HashMap<String, String>()
        params["version"] = Init().version
        params["offset"] = offest
        // For example, the list ["Action", "TV"] sends genres=Action and type=TV, while rating and
        // status are left out of the request.
        if(list.isNotEmpty()){
            // There is no else branch, so a list of five or more entries sends no filters at all,
            // the same as an empty list.
            when(list.size){
                1 -> {
                    params["genres"] = list[0]
                }
                2 -> {
                    params["genres"] = list[0]
                    params["type"] = list[1]

                }
                3 -> {
                    params["genres"] = list[0]
                    params["type"] = list[1]
                    params["rating"] = list[2]
                }
                4 -> {
                    params["genres"] = list[0]
                    params["type"] = list[1]
                    params["rating"] = list[2]
                    params["status"] = list[3]
                }
            }
        }
        createService().TVService(params).enqueue(object :
            Callback<TV> {
            override fun onFailure(call: Call<TV>, t: Throwable) {
                hidePrgss(progressBar)
                onResult(null)
            }

            // As in ScheduleWorker, a 200 with an empty or null anime list hides the bar but calls
            // onResult not at all.
            override fun onResponse(call: Call<TV>, response: retrofit2.Response<TV>) {
                hidePrgss(progressBar)
                if (response.code() == 200) {
                    val models:ArrayList<AnimeModel>? = response.body()!!.anime
                    if (models != null && models.size > 0) {
                        onResult(models)
                    }
                } else {
                    onResult(null)
                }
            }
        })
    }

    /**
     * Genre, type and score are sent exactly as passed, with no check for empty values. What
     * onResult receives is decided by RecCallback.
     */
    fun RecWorker(
        genre: String,
        type: String,
        score: String,
        onResult: (ArrayList<AnimeModel>?) -> Unit
    ) {
        val params = HashMap<String, String>()
        params["version"] = Init().version
        params["genre"] = genre
        params["type"] = type
        params["score"] = score
        createService().RecService(params).enqueue(RecCallback(onResult))
    }

    /**
     * Sends only the version; the parsed feed reaches onResult through RssCallback.
     */
    fun getRss(onResult: (ArrayList<rssModel>?) -> Unit) {
        val params = HashMap<String, String>()
        params["version"] = Init().version
        createService().RssFeeder(params).enqueue(RssCallback(onResult))
    }

    fun getNews(onResult: (ArrayList<newsModel>?) -> Unit){
        val params = HashMap<String, String>()
        params["version"] = Init().version
        createService().RssNews(params).enqueue(NewsCallback(onResult))
    }

    /**
     * Sends only lang, with no version parameter, unlike the list requests above.
     */
    fun getBanner(lang: String, onResult: (affilatesModel?) -> Unit) {
        val params = HashMap<String, String>()
        params["lang"] = lang
        createService().affilatesService(params).enqueue(BannerCallback(onResult))
    }

    /**
     * Sends only mal_id, with no version parameter; AvailableStreamsCallback decides what onResult
     * receives.
     */
    fun getAvailableStreams(mal_id: String, onResult: (ArrayList<watchModel>?) -> Unit) {
        val params = HashMap<String, String>()
        params["mal_id"] = mal_id
        createService().getStreams(params).enqueue(AvailableStreamsCallback(onResult))
    }

    /**
     * Each getTop method sends only the version and differs from the others only in the ApiService
     * endpoint it calls and the callback class that delivers its result.
     */
    fun getTopAiring(onResult: (ArrayList<AnimeModel>?) -> Unit){
        val params = HashMap<String, String>()
        params["version"] = Init().version
        createService().getTopAiring(params).enqueue(TopAiringCallback(onResult))
    }

    fun getTopAiringMovies(onResult: (ArrayList<AnimeModel>?) -> Unit){
        val params = HashMap<String, String>()
        params["version"] = Init().version
        createService().getTopAiringMovies(params).enqueue(TopAiringMoviesCallback(onResult))
    }

    fun getTopMovies(onResult: (ArrayList<AnimeModel>?) -> Unit){
        val params = HashMap<String, String>()
        params["version"] = Init().version
        createService().getTopAMovies(params).enqueue(TopMoviesCallback(onResult))
    }

    fun getTopAnime(onResult: (ArrayList<AnimeModel>?) -> Unit){
        val params = HashMap<String, String>()
        params["version"] = Init().version
        createService().getTopAnime(params).enqueue(TopAnimeCallback(onResult))
    }

    fun getTopUpcoming(onResult: (ArrayList<AnimeModel>?) -> Unit){
        val params = HashMap<String, String>()
        params["version"] = Init().version
        createService().getTopUpcoming(params).enqueue(TopUpcomingCallback(onResult))
    }

    fun getTopOva(onResult: (ArrayList<AnimeModel>?) -> Unit){
        val params = HashMap<String, String>()
        params["version"] = Init().version
        createService().getTopOva(params).enqueue(TopOvaCallback(onResult))
    }

    fun getTopOna(onResult: (ArrayList<AnimeModel>?) -> Unit){
        val params = HashMap<String, String>()
        params["version"] = Init().version
        createService().getTopOna(params).enqueue(TopOnaCallback(onResult))
    }

    fun getTopSpecial(onResult: (ArrayList<AnimeModel>?) -> Unit){
        val params = HashMap<String, String>()
        params["version"] = Init().version
        createService().getTopSpecial(params).enqueue(TopSpecialCallback(onResult))
    }

    /**
     * Sends no parameters; the String passed to OnResults comes from GoogleCallback.
     */
    fun google(OnResults: (String) -> Unit) {
        createService().googleFonts().enqueue(GoogleCallback(OnResults))
    }

    /**
     * Sends no parameters; the Int or null passed to OnResults comes from ServerStatusCallback.
     */
    fun checkServerStatus(OnResults: (Int?) -> Unit) {
        createService().ServerStatus().enqueue(ServerStatusCallback(OnResults))
    }

    /**
     * Sends the credentials with the stored FCM_TOKEN, or an empty string when none is stored. The
     * button's animation starts before the request is enqueued, and the button and Context go to
     * LoginCallback together with onResult.
     */
    fun Login(
        email: String,
        password: String,
        btn: CircularProgressButton,
        context: Context,
        onResult: (UserResponse?) -> Unit
    ) {
        val params = HashMap<String, String>()
        params["email"] = email
        params["password"] = password
        params["FCM"] = TinyDB(context).getString("FCM_TOKEN","")
        btn.startAnimation()
        createService().Login(params).enqueue(LoginCallback(onResult,btn,context))
    }

    /**
     * Password and confirm are both sent unchanged with no local comparison, and the request
     * otherwise matches Login: the FCM token is attached, the button animation starts first, and
     * SignUpCallback receives the button and Context.
     */
    fun SingUp(username:String,email: String,password: String,confirm:String,btn: CircularProgressButton,context: Context,onResult: (UserResponse?) -> Unit){
        val params = HashMap<String, String>()
        params["username"] = username
        params["email"] = email
        params["password"] = password
        params["confirm"] = confirm
        params["FCM"] = TinyDB(context).getString("FCM_TOKEN","")
        btn.startAnimation()
        createService().Register(params).enqueue(SignUpCallback(onResult,btn,context))
    }

    /**
     * The utoken argument is sent under the key "token", alongside mal_id and user_id.
     */
    fun addCalendar(mal_id:String,user_id:String,utoken:String,onResult: (Boolean?) -> Unit) {
        val params = HashMap<String, String>()
        params["mal_id"] = mal_id
        params["user_id"] = user_id
        params["token"] = utoken
        createService().addCalendar(params).enqueue(AddCalendarCallback(onResult))
    }

    /**
     * Picks the offset the same way as ScheduleWorker, the device's current offset or +09:00, but
     * sends it under the key "tz" instead of "timezone".
     */
    fun getCalendar(user_id:String,token: String,context: Context,onResult: (ArrayList<AnimeModel>?) -> Unit){
        val params = HashMap<String, String>()
        params["token"] = token
        params["user_id"] = user_id
        if(TinyDB(context).getString("timeZone","local").equals("local")){
            params["tz"] = SimpleDateFormat("ZZZZZ", Locale.getDefault()).format(System.currentTimeMillis())
        }else{
            params["tz"] = "+09:00"
        }
        createService().getCalendar(params).enqueue(GetCalendarCallback(onResult))
    }

    /**
     * Sends the same three fields as addCalendar, but the result arrives as a CustomResponseBody
     * rather than a Boolean.
     */
    fun removeCal(
        mal_id: String,
        user_id: String,
        utoken: String,
        onResult: (CustomResponseBody?) -> Unit
    ) {
        val params = HashMap<String, String>()
        params["mal_id"] = mal_id
        params["user_id"] = user_id
        params["token"] = utoken
        createService().removeCalendar(params).enqueue(RemoveCalCallback(onResult))
    }

    /**
     * Sends only the email; CheckEmailCallback turns the response into the Boolean or null given
     * to onResult.
     */
    fun checkEmail(email:String,onResult: (Boolean?) -> Unit){
        val params = HashMap<String, String>()
        params["email"] = email
        createService().CheckMail(params).enqueue(CheckEmailCallback(onResult))
    }

    /**
     * Sends the email and token together; SendCodeCallback decides the Boolean or null passed to
     * onResult.
     */
    fun sendCode(
        email: String,
        token: String,
        onResult: (Boolean?) -> Unit
    ) {
        val params = HashMap<String, String>()
        params["email"] = email
        params["token"] = token
        createService().RequestCode(params).enqueue(SendCodeCallback(onResult))
    }

    /**
     * Password and confirm are sent unchanged with the email and token, without a local check that
     * they match.
     */
    fun updatePass(email:String,password: String,confirm: String,token: String,onResult: (Boolean?) -> Unit) {
        val params = HashMap<String, String>()
        params["email"] = email
        params["password"] = password
        params["confirm"] = confirm
        params["token"] = token
        createService().UpdatePass(params).enqueue(UpdatePassCallback(onResult))
    }

    /**
     * INVISIBLE keeps the bar's layout space, so surrounding views do not shift when it hides. The
     * workers call this before onResult, and because the callback executor posts to the main
     * looper, the view is touched on the main thread.
     */
    fun hidePrgss(progressBar: ProgressBar) {
        progressBar.visibility = View.INVISIBLE
    }

}
