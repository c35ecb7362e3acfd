/*
 * Plain WebChromeClient subclass that adds no behavior of its own.
 */
package com.obnerex.community.webview

import android.webkit.WebChromeClient

class CommunityWebChromeClient : WebChromeClient()
