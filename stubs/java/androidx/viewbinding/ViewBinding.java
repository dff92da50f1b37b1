// Stand-in for androidx.viewbinding's ViewBinding (the registry serves no viewbinding artifact).
package androidx.viewbinding;

import android.view.View;

import androidx.annotation.NonNull;

public interface ViewBinding {
  @NonNull
  View getRoot();
}
