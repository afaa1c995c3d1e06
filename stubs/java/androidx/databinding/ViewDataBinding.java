/*
 * Stand-in for the androidx data binding runtime, which no registry here serves: the part the app
 * calls. A binding holds the root view of the layout it was made for.
 */
package androidx.databinding;

import android.view.View;

public abstract class ViewDataBinding {

    private final View root;

    protected ViewDataBinding(View root) {
        this.root = root;
    }

    public View getRoot() {
        return root;
    }
}
