package expo.modules.appupdater

import androidx.core.content.FileProvider

/**
 * A dedicated FileProvider for installing downloaded app updates.
 */
class UpdateFileProvider : FileProvider()
