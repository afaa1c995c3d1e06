package ro.alroto.restaurant.databinding;

import android.view.View;

import androidx.databinding.ViewDataBinding;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import ro.alroto.restaurant.R;

/**
 * Binding of layout activity_main, as the data binding compiler makes it; each include with an id
 * is bound with its own layout's binding.
 */
public class ActivityMainBinding extends ViewDataBinding {

    public final DrawerLayout drawerLayout;
    public final FooterBinding footer;
    public final MainBinding main;
    public final NavigationView navigationView;

    private ActivityMainBinding(View root) {
        super(root);
        drawerLayout = (DrawerLayout) root;
        footer = FooterBinding.bind(root.findViewById(R.id.footer));
        main = MainBinding.bind(root.findViewById(R.id.main));
        navigationView = root.findViewById(R.id.navigationView);
    }

    public static ActivityMainBinding bind(View view) {
        return new ActivityMainBinding(view);
    }
}
