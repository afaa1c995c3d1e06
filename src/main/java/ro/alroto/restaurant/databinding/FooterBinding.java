package ro.alroto.restaurant.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import ro.alroto.restaurant.R;

/**
 * Binding of layout footer, as the data binding compiler makes it.
 */
public class FooterBinding extends ViewDataBinding {

    public final TextView versionTextView;

    private FooterBinding(View root) {
        super(root);
        versionTextView = root.findViewById(R.id.versionTextView);
    }

    public static FooterBinding bind(View view) {
        return new FooterBinding(view);
    }
}
