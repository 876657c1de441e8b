/*
 * Relays firmware upload progress to the view model's event on the main dispatcher, scaling the
 * reported total before passing it on.
 */
package com.renvofen.shhcdvcam.viewmodel

import androidx.lifecycle.viewModelScope
import http.RequestProgressListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class UploadProgressListener(private val viewModel: UpdateFwViewModel) : RequestProgressListener {
    override fun onRequestProgress(
        bytesWritten: Long,
        contentLength: Long,
        done: Boolean
    ) {

        viewModel.viewModelScope.launch(Dispatchers.Main) {
            // The total is divided by 9 before multiplying by 10, with integer division, so 900
            // becomes 1000 and 905 also becomes 1000.
            viewModel.event.onUploadProgress(
                bytesWritten, contentLength / 9 * 10, done
            )

            System.out.println("uploadFile1  bytesWritten=$bytesWritten  contentLength=$contentLength  done=$done")
        }
    }
}
