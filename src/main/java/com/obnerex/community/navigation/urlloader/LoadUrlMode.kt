/*
 * Describes what to load, either the home page or a given URL, and what each load returns.
 */
package com.obnerex.community.navigation.urlloader

import java.net.URL

sealed class LoadUrlMode {
    object Home : LoadUrlMode()
    data class Url(val url: URL) : LoadUrlMode()
}

data class LoadUrlResult(val url: URL)

data class OpenRecordResult(val url: URL)
