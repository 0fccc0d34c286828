// Stand-in for android.arch.lifecycle.ViewModelStoreOwner (Android Architecture Components, not on Maven Central):
// only the type, so that the support library's FragmentActivity, which Glide 3.7 checks for, can load.
package android.arch.lifecycle;

public interface ViewModelStoreOwner {
}
