/*
 * Forwards the TextureView's surface texture to the player's media manager, both when the texture
 * becomes available and on every frame update; size changes are ignored.
 */
package org.gallalia.crosswords.widget

import android.graphics.SurfaceTexture
import android.view.TextureView

class VideoSurfaceListener internal constructor(private val player: VideoPlayerView) : TextureView.SurfaceTextureListener {
    override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) {
        // If peekMediaManager returns null, the texture is not forwarded.
        VideoPlayerView.peekMediaManager(player)?.setSurfaceTexture(player, texture)
    }

    override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, width: Int, height: Int) {
    }

    override fun onSurfaceTextureDestroyed(texture: SurfaceTexture): Boolean {
        // Returning false tells TextureView not to release the texture itself.
        return false
    }

    override fun onSurfaceTextureUpdated(texture: SurfaceTexture) {
        VideoPlayerView.peekMediaManager(player)?.setSurfaceTexture(player, texture)
    }
}
