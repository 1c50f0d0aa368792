// Stand-in for CameraX's ExperimentalGetImage marker.
package androidx.camera.core

/**
 * Not marked RequiresOptIn, unlike CameraX's annotation, so no opt-in is enforced.
 */
annotation class ExperimentalGetImage
