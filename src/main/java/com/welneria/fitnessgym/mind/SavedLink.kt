/*
 * Holds a titled link and derives its YouTube video id from the URL.
 */
package com.welneria.fitnessgym.mind

import com.welneria.fitnessgym.core.YouTube

/**
 * videoId is recomputed from url on every read, not stored.
 */
data class SavedLink(val title: String, val url: String) { val videoId: String? get() = YouTube.videoId(url) }
