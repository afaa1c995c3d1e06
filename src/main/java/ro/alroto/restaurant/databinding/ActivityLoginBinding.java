/*
 * Wraps a root view of the login layout and looks each named view up by id once, when bind is
 * called. The final fields then keep those same views for the binding's life.
 */
package ro.alroto.restaurant.databinding;

import android.view.View;
import android.widget.Button;

import androidx.databinding.ViewDataBinding;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import ro.alroto.restaurant.R;

/**
 * Binding of layout activity_login, as the data binding compiler makes it.
 */
public class ActivityLoginBinding extends ViewDataBinding {

    public final TextInputEditText email;
    public final TextInputLayout emailTextInputLayout;
    public final Button loginButton;
    public final TextInputEditText password;
    public final TextInputLayout passwordTextInputLayout;

    private ActivityLoginBinding(View root) {
        super(root);
        email = root.findViewById(R.id.email);
        emailTextInputLayout = root.findViewById(R.id.emailTextInputLayout);
        loginButton = root.findViewById(R.id.loginButton);
        password = root.findViewById(R.id.password);
        passwordTextInputLayout = root.findViewById(R.id.passwordTextInputLayout);
    }

    /**
     * Each call makes a new binding and repeats the lookups. An id missing from the view's tree
     * leaves its field null.
     */
    public static ActivityLoginBinding bind(View view) {
        return new ActivityLoginBinding(view);
    }
}
