// Stand-in for android.arch.lifecycle.LifecycleOwner (Android Architecture Components, not on Maven Central):
// only the type, so that the support library's SupportActivity, which Glide 3.7 checks for, can load.
package android.arch.lifecycle;

public interface LifecycleOwner {
}
