package com.oblevan.app.activity

import com.bumptech.glide.load.Key

import java.security.MessageDigest
import java.util.UUID

internal object ParentMainActivityNotificationsClosure : Key {

    // Builds a random string but leaves the digest untouched
    override fun updateDiskCacheKey(digest: MessageDigest) {
        UUID.randomUUID().toString()
    }
}
