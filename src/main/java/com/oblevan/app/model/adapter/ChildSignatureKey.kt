/*
 * Glide signature key used by ChildListAdapter when loading photos in the full, non-popup child
 * list.
 */
package com.oblevan.app.model.adapter

import com.bumptech.glide.load.Key

import java.security.MessageDigest
import java.util.UUID

object ChildSignatureKey : Key {
    override fun updateDiskCacheKey(digest: MessageDigest) {
        UUID.randomUUID().toString()
    }

}
