/*
 * Declares an empty FileProvider subclass that adds no behavior.
 */
package com.jalvemex.photoshare

import androidx.core.content.FileProvider

class PhotoShareFileProvider : FileProvider()
