/*
 * Binds the main layout. The app bar and toolbar are looked up by id, and the included content
 * layout gets its own ContentBinding.
 */
package ro.alroto.restaurant.databinding;

import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.appbar.AppBarLayout;

import ro.alroto.restaurant.R;

/**
 * Binding of layout main, as the data binding compiler makes it.
 */
public class MainBinding extends ViewDataBinding {

    public final AppBarLayout appBarLayout;
    public final ContentBinding content;
    public final Toolbar toolbar;

    private MainBinding(View root) {
        super(root);
        appBarLayout = root.findViewById(R.id.appBarLayout);
        // findViewById(R.id.content) must return the include's root, because ContentBinding
        // searches from that view.
        content = ContentBinding.bind(root.findViewById(R.id.content));
        toolbar = root.findViewById(R.id.toolbar);
    }

    public static MainBinding bind(View view) {
        return new MainBinding(view);
    }
}
