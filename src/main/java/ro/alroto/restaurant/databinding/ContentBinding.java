/*
 * Gives the content layout's scroll container, no-network text and web view, each found by id once
 * when bind wraps the include's root view.
 */
package ro.alroto.restaurant.databinding;

import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.databinding.ViewDataBinding;

import ro.alroto.restaurant.R;

/**
 * Binding of layout content, as the data binding compiler makes it.
 */
public class ContentBinding extends ViewDataBinding {

    public final NestedScrollView contentLayout;
    public final TextView noNetworkTextView;
    public final WebView webView;

    private ContentBinding(View root) {
        super(root);
        contentLayout = root.findViewById(R.id.contentLayout);
        noNetworkTextView = root.findViewById(R.id.noNetworkTextView);
        webView = root.findViewById(R.id.webView);
    }

    /**
     * Called from MainBinding with the view whose id is content. Each call makes a new binding.
     */
    public static ContentBinding bind(View view) {
        return new ContentBinding(view);
    }
}
