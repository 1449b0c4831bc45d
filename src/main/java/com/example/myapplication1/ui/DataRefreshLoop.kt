package com.example.myapplication1.ui

import com.example.myapplication1.data.DistributorChannel
import com.example.myapplication1.data.MessageBoard
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/** Refreshes the message board and the distributor channel at once, then again every five
 *  minutes for as long as the coroutine runs. */
internal class DataRefreshLoop {
    suspend operator fun CoroutineScope.invoke() {
        MessageBoard.refresh()
        DistributorChannel.refresh()
        while (true) {
            // 5 * 60 * 1000 = 300,000 ms; delay is cancellable, so cancelling the coroutine ends
            // the loop here.
            delay(5 * 60 * 1000L)
            MessageBoard.refresh()
            DistributorChannel.refresh()
        }
    }
}
