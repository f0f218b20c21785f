package com.pelvotia.AnimeChart.Classes

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Calls onLoadMore once when the grid is scrolled to within a few rows of its end. The next call
 * waits until the item count has grown, i.e. the requested page has arrived; a list that shrinks
 * (cleared for a new filter) starts again from page 0.
 */
abstract class EndlessRecyclerViewScrollListener(private val layoutManager: GridLayoutManager) :
    RecyclerView.OnScrollListener() {

    private val threshold = THRESHOLD_ROWS * layoutManager.spanCount
    private var page = 0
    private var knownCount = 0
    // The owner asks for the first page itself before the listener is attached.
    private var waiting = true

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        val count = layoutManager.itemCount
        if (count < knownCount) {
            page = 0
            knownCount = count
            waiting = count == 0
        }
        if (waiting && count > knownCount) {
            waiting = false
            knownCount = count
        }
        if (!waiting && layoutManager.findLastVisibleItemPosition() + threshold >= count) {
            waiting = true
            page++
            onLoadMore(page, count, recyclerView)
        }
    }

    abstract fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView)

    companion object {
        private const val THRESHOLD_ROWS = 3
    }
}
