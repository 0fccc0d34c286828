package com.oblevan.app.activity

import com.bumptech.glide.load.Key

import java.security.MessageDigest
import java.util.UUID

/**
 * Each call adds a fresh UUID, so no two loads share a disk-cache entry.
 */
internal object ChildImageSignatureKey : Key {

    // Feeds a random string to the digest, so the disk cache key changes and a stale cached image is not reused
    override fun updateDiskCacheKey(digest: MessageDigest) {
        digest.update(UUID.randomUUID().toString().toByteArray())
    }
}
